/*
 * Shows one exhibition's statement page, with its cover text, a looping cover video and a cover
 * audio player. The factory methods put the page number and either an exhibition id or an
 * Exhibition into the arguments. onCreate resolves the Exhibition from those arguments, and
 * onCreateView then builds the views from its fields. Each media section is hidden when its source
 * is empty, so the page shows only the parts the exhibition has. onDestroyView releases the audio
 * player that onCreateView set up.
 */
package com.sollavan.android.cobo.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.CoboAudioView;
import com.sollavan.android.cobo.widget.CoboNewsfeedVideoTextureView;

public class ExhibitionStatementFragment extends Fragment {

    public static final String ARG_PAGE = "page";
    public static final String ID = "id";
    public static final String EXHIBITION = "exhibition";

    private static final String TAG = ExhibitionStatementFragment.class.getName();

    private int mPageNumber;

    private ImageLoader mImageLoader;
    private TextView coverText;

    private CoboNewsfeedVideoTextureView coverVideo;
    private RelativeLayout cover_audio, coverVideoLayout;
    private CoboAudioView audioPlayer;
    private ImageView playButton;

    /**
     * Builds a page that knows only the exhibition id. onCreate then looks the Exhibition up in
     * ApiManager under that id.
     */
    public static ExhibitionStatementFragment create(int pageNumber, String id) {
        ExhibitionStatementFragment fragment = new ExhibitionStatementFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putString(ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a page that carries the Exhibition itself as a Parcelable, so no lookup is needed in
     * onCreate.
     */
    public static ExhibitionStatementFragment create(int pageNumber, Exhibition exhibition) {
        ExhibitionStatementFragment fragment = new ExhibitionStatementFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putParcelable(EXHIBITION, exhibition);
        fragment.setArguments(args);
        return fragment;
    }

    private Exhibition mExhibition;
    private String mExhibitionId;

    /**
     * Both fields are static, so every instance shares them, and each onCreateView overwrites them
     * with the current display's values.
     */
    private static int screenWidth;
    /**
     * One density-independent pixel converted to physical pixels, e.g. 3 on a display whose
     * density factor is 3.
     */
    private static int one_dp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mExhibitionId = getArguments().getString(ID);
        mExhibition = getArguments().getParcelable(EXHIBITION);

        // No Parcelable was passed, so the id from the other factory is used. onCreateView reads
        // mExhibition's fields without a null check, so this lookup must find an object.
        if (mExhibition == null) {
            mExhibition = (Exhibition) ApiManager.getInstance(getActivity()).getObjectForKey(mExhibitionId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_exhibition_statement, container, false);

        screenWidth = Util.getScreenWidth(getActivity());
        one_dp = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        Typeface PF_Regular = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/PlayfairDisplay-Regular.otf");
        Typeface AN_DemiBold = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/AvenirNext-DemiBold.ttf");

        mImageLoader = VolleySingleton.getInstance(getActivity()).getImageLoader();

        coverText = (TextView) rootView.findViewById(R.id.exhibition_cover_text);
        coverText.setTypeface(AN_DemiBold);

        coverVideo = (CoboNewsfeedVideoTextureView) rootView.findViewById(R.id.exhibition_cover_video);
        cover_audio = (RelativeLayout) rootView.findViewById(R.id.exhibition_cover_audio);
        coverVideoLayout = (RelativeLayout) rootView.findViewById(R.id.cover_video_layout);
        audioPlayer = (CoboAudioView) rootView.findViewById(R.id.cobo_audio_player);
        playButton = (ImageView) rootView.findViewById(R.id.play_button);

        // show cover page
        String exhibitionCoverText = mExhibition.coverText;
        if (exhibitionCoverText == null || exhibitionCoverText.equals(""))  {
            coverText.setVisibility(View.GONE);
        }
        else {
            coverText.setText(exhibitionCoverText);
        }

        // The permanent cover video URL wins. The temporary file is used only when the URL is null
        // or empty, and null means neither is set.
        String exhibitionCoverVideoUrl = (mExhibition.coverVideoURL != null && !mExhibition.coverVideoURL.equals(""))
                ? mExhibition.coverVideoURL
                : ((mExhibition.tempCoverVideoFile != null && !mExhibition.tempCoverVideoFile.equals(""))
                    ? mExhibition.tempCoverVideoFile
                    : null);
        Log.d(TAG, "cover video URL: " + exhibitionCoverVideoUrl);
        if (exhibitionCoverVideoUrl == null || exhibitionCoverVideoUrl.equals("")) {
            coverVideoLayout.setVisibility(View.GONE);
        }
        else {
            Log.d(TAG, "cover video is shown");
            // Gives the video a 4:3 box as wide as the screen. Multiplying before dividing keeps
            // the integer result exact: width 1080 gives 1080 * 3 / 4 = 810.
            LinearLayout.LayoutParams paramsEx = new LinearLayout.LayoutParams(screenWidth, screenWidth * 3 / 4 );
            coverVideoLayout.setLayoutParams(paramsEx);
            coverVideoLayout.setVisibility(View.VISIBLE);

            coverVideo.setScaleType(CoboNewsfeedVideoTextureView.ScaleType.CENTER_CROP);
            coverVideo.setLooping(true);
            coverVideo.setDataSource(exhibitionCoverVideoUrl);
            // The video is prepared but not started, and the play button shown below invites the
            // first tap.
            coverVideo.setNotToPlayAtStart();
            coverVideo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN toggles playback: a playing video is paused and the play
                    // button is brought back over it. Any other state starts playback and hides
                    // the button.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (coverVideo.getState() == CoboNewsfeedVideoTextureView.State.PLAY) {
                                Log.d(TAG, "touch listener pause");
                                coverVideo.pause();
                                playButton.setVisibility(View.VISIBLE);
                                playButton.bringToFront();
                            } else {
                                Log.d(TAG, "touch listener play");
                                coverVideo.play();
                                playButton.setVisibility(View.INVISIBLE);
                                break;
                            }
                    }
                    // Returning true consumes every touch event, so the view keeps receiving the
                    // rest of each gesture.
                    return true;
                }
            });

            // show play button on cover video
            playButton.setVisibility(View.VISIBLE);
            playButton.bringToFront();

        }
        // The permanent audio URL is preferred, and the temporary file is the fallback. The audio
        // section is hidden only when both are null or empty.
        if (mExhibition.coverAudioURL == null || mExhibition.coverAudioURL.equals(""))  {
            if(mExhibition.tempCoverAudioFile == null || mExhibition.tempCoverAudioFile.equals("")) {
                cover_audio.setVisibility(View.GONE);
            }
            else {
                cover_audio.setVisibility(View.VISIBLE);
                audioPlayer.initPlayer(mExhibition.tempCoverAudioFile);
            }
        }
        else {
            cover_audio.setVisibility(View.VISIBLE);
            audioPlayer.initPlayer(mExhibition.coverAudioURL);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the audio player each time the view hierarchy is torn down. A new view created
        // later calls initPlayer again.
        audioPlayer.destroyPlayer();
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
