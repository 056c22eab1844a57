/*
 * Lets the user compose a new exhibition or edit an existing one: choose collectables, a cover
 * image, a title, a question, and a curatorial statement that is either typed text plus a recorded
 * audio clip or a picked video that ffmpeg shortens and scales. The intent's mode picks the path:
 * creating starts from a blank or draft Exhibition and hands off to the launch screen, while
 * editing starts from a parcelled Exhibition and sends it through ExhibitionController. Form state
 * lives in fields: the selected collectables, cover URL, local audio and video paths and flags for
 * removed server media. updateLocalExhibition copies the form into mTargetExhibition before each
 * handoff, and updateCuratorialStatement redraws the statement area from the same fields. The
 * audio/video panel overlay changes layout through the *Mode methods, and child screens report
 * back through onActivityResult keyed by the request codes.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CollectableHorizontalAdapter;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.controller.ExhibitionController;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.ExhibitionItem;
import com.sollavan.android.cobo.model.Question;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.util.blur.BlurBehind;
import com.sollavan.android.cobo.util.blur.OnBlurCompleteListener;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.CoboAudioRecorder;
import com.sollavan.android.cobo.widget.CoboAudioView;
import com.sollavan.android.cobo.widget.CoboSmallAudioView;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.fontview.FontButton;
import com.sollavan.android.cobo.widget.fontview.FontEditText;
import com.sollavan.android.cobo.widget.fontview.FontTextView;
import com.sollavan.android.cobo.widget.menu.CoboConfirmMenu;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Also acts as the TextureView's surface listener, so the statement's video player gets a Surface
 * only once the view's texture exists.
 */
public class ExhibitionCreateActivity extends Activity implements TextureView.SurfaceTextureListener {
    private static final String TAG = ExhibitionCreateActivity.class.getName();

    /**
     * Read from the "EXHIBITION_MODE" extra; a missing value is treated as MODE_CREATING.
     */
    public enum ExhibitionMode {
        MODE_EDITING,
        MODE_CREATING
    }

    /**
     * Bounds passed to the collectable chooser as its minimum and maximum selection counts.
     */
    public static final int MIN_COLLECTABLES = 2;
    public static final int MAX_COLLECTABLES = 20;
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, so each must be
     * distinct.
     */
    private static final int CHOOSE_COLLECTABLE = 1001;
    private static final int CHOOSE_COVER = 1002;
    private static final int REORDER_COLLECTABLES = 1003;
    private static final int PICK_VIDEO = 1004;
    private static final int LAUNCH_EXHIBITION = 1005;

    /**
     * Collectables in display order; refilled from ApiManager lookups after choosing or
     * reordering, and its ids become mTargetExhibition.collectableIds in updateLocalExhibition.
     */
    private ArrayList<Collectable> mSelectedCollectables = new ArrayList<Collectable>();
    private HListView mCollectableListView;
    private CollectableHorizontalAdapter mCollectableAdapter;
    private SimpleDraweeView mCoverDraweeView;
    /**
     * Fixed in onCreate and read by the close button and by the final check that decides whether
     * to open the chooser straight away.
     */
    private ExhibitionMode mExhibitionMode;

    /**
     * Current cover image URL; null until a draft, an existing exhibition, the cover picker or the
     * first chosen collectable supplies one.
     */
    private String mCoverUrl;
    /**
     * The exhibition being built or edited; every form value is written into it by
     * updateLocalExhibition before it is passed to another screen or to ExhibitionController.
     */
    private Exhibition mTargetExhibition;

    private RelativeLayout avPanel;
    private Button avCancelButton;
    private TextureView curatorialVideoView;
    private Button pickVideoButton;
    private CoboAudioRecorder audioRecorder;
    private Button discardButton;
    private Button saveButton;
    private CoboAudioView audioView;
    private VideoView avPanelVideoView;
    private Button addAVButton;
    private RelativeLayout audioPlayback;
    private RelativeLayout videoPlayback;
    private Button avVideoCancelButton;
    private Button avVideoEditButton;
    private Button avVideoDeleteButton;

    private Button previewVideoButton;
    private CoboSmallAudioView audioPlayButton;
    /**
     * Plays the statement's video into mVideoSurface on the TextureView; created from a draft
     * file, a server URL, or on save of a newly picked video, and released in onDestroy.
     */
    private MediaPlayer mVideoPlayer;
    /**
     * Wraps the TextureView's SurfaceTexture; made in onSurfaceTextureAvailable and released in
     * onDestroy.
     */
    private Surface mVideoSurface;

    /**
     * Local file paths of the statement's recorded audio and trimmed video. Recording, picking a
     * video and the delete menus delete the file on disk when clearing the path.
     */
    private String mAudioFileName;
    private String mVideoFileName;

    private CoboConfirmMenu exhibitionConfirmDeleteMenu;

    /**
     * Set when the user deletes a statement medium that exists only on the server (no local file);
     * passed to updateExhibition and also stop updateCuratorialStatement from showing that server
     * media again.
     */
    private boolean mRemovedVideo = false;
    private boolean mRemovedAudio = false;

    /**
     * Mirrors whether the last updateCuratorialStatement call found any media to show; the panel's
     * cancel button keeps new files only when this is true.
     */
    private boolean mediaSaved = false;

    private Activity mActivity;

    /**
     * True when the intent carries an "EXHIBITION_DRAFT" key, whatever its value; only its
     * presence is checked.
     */
    boolean loadFromDraft = false;

    boolean isShowTutorial = true;

    private CoboConfirmMenu.OnMenuItemSelectedListener onExhibitionAudioConfirmDeleteMenuItemSelectedListener;
    private CoboConfirmMenu.OnMenuItemSelectedListener onExhibitionVideoConfirmDeleteMenuItemSelectedListener;
    private CoboConfirmMenu.OnMenuItemSelectedListener onExhibitionVideoAVPanelConfirmDeleteMenuItemSelectedListener;

    /**
     * Reads the mode and target exhibition from the intent, adjusts the header for creating or
     * editing, wires every button of the form and the audio/video panel, fills the form from a
     * draft or an existing exhibition, and in creating mode opens the collectable chooser at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition_create);
        mActivity =this;

        boolean needLoadFromExhibition = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing or non-enum extra leaves mExhibitionMode null, which the next check turns
            // into creating mode.
            mExhibitionMode = (ExhibitionMode)extras.getSerializable("EXHIBITION_MODE");
            if (extras.containsKey("EXHIBITION_DRAFT")) {
                loadFromDraft = true;
            }
        }

        if (mExhibitionMode == null) {
            mExhibitionMode = ExhibitionMode.MODE_CREATING;
        }

        if (mExhibitionMode == ExhibitionMode.MODE_CREATING) {

            // A draft restores the saved form fields; without one the exhibition starts empty.
            if (loadFromDraft) {
                mTargetExhibition = Exhibition.loadDraftExhibition(this);
            } else {
                mTargetExhibition = new Exhibition();
            }

            // The cancel-edit and update buttons belong only to editing, so they are hidden when
            // creating.
            FontButton cancelEditButton = (FontButton)findViewById(R.id.cancel_edit_button);
            cancelEditButton.setVisibility(View.GONE);

            FontButton updateButton = (FontButton)findViewById(R.id.update_exhibition_button);
            updateButton.setVisibility(View.GONE);

        } else {
            // Editing swaps the header: the title reads as an update, and the step progress bar,
            // back and next buttons are hidden in favour of cancel-edit and update.
            FontTextView titleView = (FontTextView)findViewById(R.id.title_create_exhibition);
            titleView.setText(getString(R.string.update_exhibition));

            LinearLayout progressBar = (LinearLayout)findViewById(R.id.create_exhibition_progress_bar);
            progressBar.setVisibility(View.GONE);

            AlphaStateButton backButton = (AlphaStateButton)findViewById(R.id.close_create_exhibition);
            backButton.setVisibility(View.GONE);

            FontButton nextButton = (FontButton)findViewById(R.id.continue_create_exhibition);
            nextButton.setVisibility(View.GONE);

            FontButton cancelEditButton = (FontButton)findViewById(R.id.cancel_edit_button);
            cancelEditButton.setVisibility(View.VISIBLE);
            cancelEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            FontButton updateButton = (FontButton)findViewById(R.id.update_exhibition_button);
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The form is copied into mTargetExhibition first so the update sends the
                    // current text, collectables and media, together with the two removal flags.
                    updateLocalExhibition();
                    ExhibitionController ec = new ExhibitionController();
                    LoadingScreen.getInstance(ExhibitionCreateActivity.this).show(ExhibitionCreateActivity.this);
                    ec.updateExhibition(ExhibitionCreateActivity.this, mTargetExhibition, mRemovedAudio, mRemovedVideo,
                            new ExhibitionController.ExhibitionResultHandler() {
                                @Override
                                public void exhibitionPublished() {
                                    // On success the loading screen is closed and RESULT_OK is
                                    // returned so the calling screen can react to the change.
                                    LoadingScreen.getInstance(ExhibitionCreateActivity.this).close();
                                    Intent returnIntent = new Intent();
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                }

                                @Override
                                public void onError(String msg) {

                                }
                            }
                    );
                }
            });

            // In editing mode the exhibition comes from the "EXHIBITION_OBJECT" parcel, and the
            // form is filled from it further down once all views are wired.
            mTargetExhibition = (Exhibition)extras.getParcelable("EXHIBITION_OBJECT");
            needLoadFromExhibition = true;
        }

        // The close button is wired in both modes but is hidden when editing, so in practice only
        // its creating branch runs.
        AlphaStateButton cancelButton = (AlphaStateButton)findViewById(R.id.close_create_exhibition);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mExhibitionMode == ExhibitionMode.MODE_CREATING) {
                    // Saving the form first means the chooser receives the exhibition with the
                    // latest title, text and media; a cancelled result from it finishes this
                    // screen in onActivityResult.
                    updateLocalExhibition();
                    Intent i = new Intent(ExhibitionCreateActivity.this, CollectableChooserActivity.class);
                    i.putExtra("MINIMUM_COLLECTABLES", MIN_COLLECTABLES);
                    i.putExtra("MAXIMUM_COLLECTABLES", MAX_COLLECTABLES);
                    i.putExtra("CREATE_EXHIBITION", true);
                    i.putExtra("EXIT_MODE", true);
                    i.putExtra("EXHIBITION_OBJECT", mTargetExhibition);
                    startActivityForResult(i, CHOOSE_COLLECTABLE);
                } else {
                    finish();
                }
            }
        });

        Button nextButton = (Button)findViewById(R.id.continue_create_exhibition);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form is saved before the title check, so mTargetExhibition holds the latest
                // values even when launch is refused. An empty title, such as "", shows an alert;
                // whitespace-only text passes.
                updateLocalExhibition();
                EditText titleText = (EditText)findViewById(R.id.create_exhibition_title);
                if (titleText.getText().toString().equals("")) {
                    AlertUtil.showAlert(ExhibitionCreateActivity.this, ExhibitionCreateActivity.this.getString(R.string.field_missing), getString(R.string.exhibition_title_cannot_be_empty));
                } else {
                    Intent i = new Intent(ExhibitionCreateActivity.this, ExhibitionLaunchActivity.class);
                    i.putExtra("EXHIBITION_OBJECT", mTargetExhibition);
                    // ExhibitionLaunchActivity finishing with RESULT_OK closes this screen as
                    // well, see LAUNCH_EXHIBITION in onActivityResult.
                    startActivityForResult(i, LAUNCH_EXHIBITION);
                }
            }
        });

        mCoverDraweeView = (SimpleDraweeView)findViewById(R.id.create_exhibition_image);
        Button editCover = (Button)findViewById(R.id.create_exhibition_edit_cover);
        editCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cover picker gets the ids of the selected collectables in their current
                // order, plus the current cover URL.
                final ArrayList<String> collectableIds = new ArrayList<String>();
                Intent selectCoverIntent = new Intent(ExhibitionCreateActivity.this,
                        ExhibitionSelectCoverActivity.class);
                for (Collectable sc : mSelectedCollectables) {
                    collectableIds.add(sc.id);
                }
                selectCoverIntent.putExtra("COLLECTABLE_IDS", collectableIds);
                selectCoverIntent.putExtra("COVER_URL", mCoverUrl);
                startActivityForResult(selectCoverIntent, CHOOSE_COVER);
            }
        });

        addAVButton=(Button) findViewById(R.id.create_exhibition_curatorial_statement_av_button);
        addAVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAVPanel();
            }
        });

        // Called once with a null event only to drop the keyboard and focus; onTouchEvent never
        // reads the event.
        onTouchEvent(null);

        audioPlayback=(RelativeLayout) findViewById(R.id.create_exhibition_curatorial_statement_audio_playback);
        audioPlayButton = (CoboSmallAudioView) findViewById(R.id.create_exhibition_curatorial_statement_audio_play);

        Button audioDeleteButton = (Button) findViewById(R.id.create_exhibition_curatorial_statement_audio_delete);
        audioDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 builds the audio delete confirmation; showExhibitionConfirmDeleteMenu
                // then toggles it on screen.
                loadExhibitionConfirmDeleteMenu(0);
                showExhibitionConfirmDeleteMenu();
            }
        });

        videoPlayback=(RelativeLayout) findViewById(R.id.create_exhibition_curatorial_statement_video_playback);
        curatorialVideoView = (TextureView) findViewById(R.id.create_exhibition_curatorial_statement_videoview);
        curatorialVideoView.setSurfaceTextureListener(this);

        // Touching the root layout hides the keyboard; returning false lets the touch go on to the
        // view's normal handling.
        findViewById(R.id.activity_exhibition_create_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });


        Button videoPlayButton = (Button) findViewById(R.id.create_exhibition_curatorial_statement_video_play);
        videoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the panel in video review layout on the local mVideoFileName.
                playVideoInAVPanel();
            }
        });

        Button videoDeleteButton = (Button) findViewById(R.id.create_exhibition_curatorial_statement_video_delete);
        videoDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 builds the confirmation that deletes the statement's video from the main
                // form.
                loadExhibitionConfirmDeleteMenu(1);
                showExhibitionConfirmDeleteMenu();
            }
        });

        TextView title = (TextView) findViewById(R.id.create_exhibition_pieces_title);
        title.setTypeface(Util.getInstance().AvenirNextMedium);

        Button reorderItems = (Button)findViewById(R.id.create_exhibition_change_order_button);

        reorderItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Edit cover click");
                // The reorder screen gets the ids in current order and returns them reordered
                // under the same "COLLECTABLE_IDS" key.
                final ArrayList<String> collectableIds = new ArrayList<String>();
                Intent selectCoverIntent = new Intent(ExhibitionCreateActivity.this,
                        ExhibitionReorderCollectableActivity.class);
                for (Collectable sc : mSelectedCollectables) {
                    collectableIds.add(sc.id);
                }
                selectCoverIntent.putExtra("COLLECTABLE_IDS", collectableIds);
                startActivityForResult(selectCoverIntent, REORDER_COLLECTABLES);
            }
        });

        mCollectableListView = (HListView)findViewById(R.id.create_exhibition_pieces_listview);
        mCollectableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.i(TAG, "onItemClick: " + position + " " +
                        mCollectableListView.getItemAtPosition(position));
            }
        });

        avPanel = (RelativeLayout)findViewById(R.id.curatorial_av_panel);
        // Returning true consumes every touch on the panel, so taps on the overlay never reach the
        // form underneath.
        avPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        avPanel.setVisibility(View.INVISIBLE);

        avCancelButton = (Button)findViewById(R.id.av_panel_cancel_button);
        avCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                avPanel.setVisibility(View.INVISIBLE);

                // When the last statement refresh showed no media, files made in this panel visit
                // are deleted, so cancelling leaves nothing behind. The refresh after it redraws
                // the form from whatever paths remain.
                if (mediaSaved == false) {
                    if (mAudioFileName != null) {
                        File file = new File(mAudioFileName);
                        file.delete();
                        mAudioFileName = null;
                    }
                    if (mVideoFileName != null) {
                        File file = new File(mVideoFileName);
                        file.delete();
                        mVideoFileName = null;
                    }
                }

                updateCuratorialStatement();
            }
        });

        discardButton = (Button)findViewById(R.id.av_panel_discard_button);
        discardButton.setTypeface(Util.getInstance().AvenirNextMedium);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Audio is checked before video: with an audio file the recorder is shown again,
                // with a video file the video picker is shown again, and with neither the panel
                // returns to its start layout.
                if (mAudioFileName != null) {
                    File file = new File(mAudioFileName);
                    file.delete();
                    mAudioFileName = null;
                    audioView.destroyPlayer();
                    recordAudioMode();
                } else if (mVideoFileName != null) {
                    File file = new File(mVideoFileName);
                    file.delete();
                    mVideoFileName = null;
                    pickVideoMode();
                } else {
                    recordAudioMode();
                }
            }
        });

        saveButton = (Button) findViewById(R.id.av_panel_save_button);
        saveButton.setTypeface(Util.getInstance().AvenirNextMedium);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the panel and refreshing the statement makes the kept media visible in
                // the form and sets mediaSaved to true when a file path is set.
                avPanel.setVisibility(View.INVISIBLE);
                avPanelVideoView.stopPlayback();
                updateCuratorialStatement();
                // For a kept video the statement player is loaded with the local file; an existing
                // player is reset and reused rather than replaced.
                if (mVideoFileName != null) {

                    try {
                        if (mVideoPlayer == null) {
                            mVideoPlayer = new MediaPlayer();
                        } else {
                            mVideoPlayer.reset();
                        }
                        mVideoPlayer.setDataSource(mVideoFileName);
                        mVideoPlayer.setLooping(false);
                        mVideoPlayer.prepare();
                        // Clips shorter than 100 ms stay at their start; longer ones are moved to
                        // the 100 ms mark, for example a 4000 ms clip shows its frame at 100 ms.
                        mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                if (mediaPlayer.getDuration() < 100) {
                                } else {
                                    mediaPlayer.seekTo(100);
                                }
                            }
                        });
                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, e.getMessage());
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        Log.d(TAG, e.getMessage());
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.d(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });

        avVideoCancelButton = (Button) findViewById(R.id.av_panel_video_cancel_button);
        avVideoCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (avPanelVideoView.isPlaying()) {
                    avPanelVideoView.stopPlayback();
                }

                avPanel.setVisibility(View.INVISIBLE);
            }
        });

        avVideoEditButton = (Button) findViewById(R.id.av_panel_video_edit_button);
        avVideoEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickVideoMode();
            }
        });

        avVideoDeleteButton = (Button) findViewById(R.id.av_panel_video_delete_button);
        avVideoDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadExhibitionConfirmDeleteMenu(2);
                showExhibitionConfirmDeleteMenu();
            }
        });


        audioView = (CoboAudioView) findViewById(R.id.cobo_audio_player);
        audioRecorder = (CoboAudioRecorder) findViewById(R.id.cobo_audio_recorder);
        // The recorder reports its start, its finish and a counter text; the activity reacts by
        // switching panel layouts.
        audioRecorder.initRecorder(new CoboAudioRecorder.DoneRecordingCallback() {
            @Override
            public void onStartRecording() {
                // A new recording replaces any earlier statement media, so both the audio and the
                // video file are deleted before recording starts.
                if (mAudioFileName != null) {
                    File file = new File(mAudioFileName);
                    file.delete();
                    mAudioFileName = null;
                }
                if (mVideoFileName != null) {
                    File file = new File(mVideoFileName);
                    file.delete();
                    mVideoFileName = null;
                }

                recordingAudioMode();
            }

            @Override
            public void onDoneRecording() {
                // The file path is read from the recorder once it finishes; the player and
                // playback layout are shown only if that file exists on disk.
                mAudioFileName = audioRecorder.getAudioFileName();
                File audioFile = new File(mAudioFileName);
                if (audioFile.exists()) {
                    audioView.initPlayer(mAudioFileName);
                    playAudioMode();
                }
            }

            @Override
            public void onUpdateBubbleCount(String count) {
                TextView timerCount = (TextView) findViewById(R.id.timerCount);
                timerCount.setText(count);
            }
        });

        pickVideoButton = (Button) findViewById(R.id.av_panel_pick_video);
        pickVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that returns video content can be picked; the returned URI is resolved
                // and trimmed in the PICK_VIDEO branch of onActivityResult.
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("video/*");
                startActivityForResult(mediaChooser, PICK_VIDEO);
            }
        });

        avPanelVideoView = (VideoView) findViewById(R.id.av_panel_video_view);
        previewVideoButton = (Button) findViewById(R.id.av_panel_video_play);
        previewVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping toggles playback. While playing the button is made fully transparent, so
                // it disappears yet still receives the next tap that pauses and restores it to
                // opaque.
                if (mVideoFileName != null) {
                    if (avPanelVideoView.isPlaying())
                    {
                        previewVideoButton.setAlpha(1.0f);
                        avPanelVideoView.pause();
                    } else {
                        previewVideoButton.setAlpha(0f);
                        avPanelVideoView.start();
                    }
                }
            }
        });

        // Draws the statement area from the current fields before any draft or exhibition is
        // loaded; each load method refreshes it again afterwards.
        updateCuratorialStatement();

        recordAudioMode();

        final FontEditText ExhibitionTitle=(FontEditText) findViewById(R.id.create_exhibition_title);
        final FontEditText text1=(FontEditText) findViewById(R.id.create_exhibition_question_text);
        final FontEditText text2=(FontEditText) findViewById(R.id.create_exhibition_curatorial_statement_text);

        // On the keyboard's done action the title is underlined; returning false keeps the
        // editor's default handling of the action.
        ExhibitionTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Util.getInstance().underlineTextView(ExhibitionTitle);
                }
                return false;
            }
        });

        // Editing fills the form from the parcelled exhibition; a draft fills it from the saved
        // temp fields; a fresh create leaves it empty.
        if (needLoadFromExhibition) {
            loadFromExhibition();
        } else if (loadFromDraft) {
            loadFromDraft();
        }

        findViewById(R.id.create_exhibition_scroll_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(ExhibitionCreateActivity.this);
                return false;
            }
        });

        // In creating mode the list is still empty here, since only loadFromExhibition and
        // onActivityResult fill it, so the chooser opens at once and its result fills the list and
        // records the screen.
        if (mExhibitionMode == ExhibitionMode.MODE_CREATING) {
            if (mSelectedCollectables != null && mSelectedCollectables.size() > 0) {
                GoogleQA.getInstance().recordScreen("Edit Exhibition");
            } else {
                Intent i = new Intent(ExhibitionCreateActivity.this, CollectableChooserActivity.class);
                i.putExtra("EXHIBITION_OBJECT", mTargetExhibition);
                i.putExtra("MINIMUM_COLLECTABLES", MIN_COLLECTABLES);
                i.putExtra("MAXIMUM_COLLECTABLES", MAX_COLLECTABLES);
                i.putExtra("CREATE_EXHIBITION", true);
                i.putExtra("EXIT_MODE", true);
                startActivityForResult(i, CHOOSE_COLLECTABLE);
            }
        } else {
            GoogleQA.getInstance().recordScreen("Edit Exhibition");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        audioView.destroyPlayer();
        audioPlayButton.destroyPlayer();
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        if (mVideoSurface != null) {
            mVideoSurface.release();
            mVideoSurface = null;
        }
    }

    /**
     * Builds the delete confirmation menu for one of three cases, which callers pass as mode: 0
     * for the statement's audio, 1 for the statement's video, 2 for the video shown in the panel's
     * review layout. The menu gets OK and Cancel items, and only OK acts.
     */
    private void loadExhibitionConfirmDeleteMenu(int mode) {
        // On OK, local files are deleted and their paths cleared; where only server media exists,
        // the matching removal flag is set instead. Both audio and video are handled, then the
        // statement area is redrawn.
        onExhibitionAudioConfirmDeleteMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
            @Override
            public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                if (selection.getId() == R.id.menu_collectable_confirm_delete_ok) {
                    audioPlayButton.destroyPlayer();
                    if (mAudioFileName != null) {
                        File file = new File(mAudioFileName);
                        file.delete();
                        mAudioFileName = null;
                        audioView.destroyPlayer();
                    } else if (mTargetExhibition.coverAudioURL != null) {
                        mRemovedAudio = true;
                    }
                    if (mVideoFileName != null) {
                        File file = new File(mVideoFileName);
                        file.delete();
                        mVideoFileName = null;
                    } else if (mTargetExhibition.coverVideoURL != null) {
                        mRemovedVideo = true;
                    }
                    updateCuratorialStatement();
                } else if (selection.getId() == R.id.menu_collectable_confirm_delete_cancel) {
                    // do nothing
                }
            }
        };

        // Same clearing as the audio case, but first stops the statement's video player.
        onExhibitionVideoConfirmDeleteMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
            @Override
            public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                if (selection.getId() == R.id.menu_collectable_confirm_delete_ok) {
                    mVideoPlayer.stop();
                    if (mAudioFileName != null) {
                        File file = new File(mAudioFileName);
                        file.delete();
                        mAudioFileName = null;
                        audioView.destroyPlayer();
                    } else if (mTargetExhibition.coverAudioURL != null) {
                        mRemovedAudio = true;
                    }
                    if (mVideoFileName != null) {
                        File file = new File(mVideoFileName);
                        file.delete();
                        mVideoFileName = null;
                    } else if (mTargetExhibition.coverVideoURL != null) {
                        mRemovedVideo = true;
                    }
                    updateCuratorialStatement();
                } else if (selection.getId() == R.id.menu_collectable_confirm_delete_cancel) {
                    // do nothing
                }
            }
        };
        // From the panel's review layout only the local video is deleted and the panel is hidden;
        // server media flags are untouched.
        onExhibitionVideoAVPanelConfirmDeleteMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
            @Override
            public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                if (selection.getId() == R.id.menu_collectable_confirm_delete_ok) {
                    avPanel.setVisibility(View.INVISIBLE);
                     if (mVideoFileName != null) {
                        File file = new File(mVideoFileName);
                        file.delete();
                        mVideoFileName = null;
                    }
                    updateCuratorialStatement();
                } else if (selection.getId() == R.id.menu_collectable_confirm_delete_cancel) {
                    // do nothing
                }
            }
        };

        // Each call replaces exhibitionConfirmDeleteMenu with a new menu bound to the listener for
        // this mode.
        if (mode == 0) {
            exhibitionConfirmDeleteMenu = new CoboConfirmMenu(this, onExhibitionAudioConfirmDeleteMenuItemSelectedListener,
                    getLayoutInflater());
        } else if (mode == 1) {
            exhibitionConfirmDeleteMenu = new CoboConfirmMenu(this, onExhibitionVideoConfirmDeleteMenuItemSelectedListener,
                    getLayoutInflater());
        } else if (mode == 2) {
            exhibitionConfirmDeleteMenu = new CoboConfirmMenu(this, onExhibitionVideoAVPanelConfirmDeleteMenuItemSelectedListener,
                    getLayoutInflater());

        }
        // The menu closes itself after a choice and lays out one item per line in both
        // orientations.
        exhibitionConfirmDeleteMenu.setHideOnSelect(true);
        exhibitionConfirmDeleteMenu.setItemsPerLineInPortraitOrientation(1);
        exhibitionConfirmDeleteMenu.setItemsPerLineInLandscapeOrientation(1);

        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();

        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.ok));
        cmi.setId(R.id.menu_collectable_confirm_delete_ok);
        menuItems.add(cmi);
        CoboMenuTxtItem cmi1 = new CoboMenuTxtItem();
        cmi1.setCaption(getString(R.string.cancel));
        cmi1.setId(R.id.menu_collectable_confirm_delete_cancel);
        menuItems.add(cmi1);

        // Items and title are set only when the new menu is not already showing; any exception is
        // shown in a plain alert dialog.
        if (!exhibitionConfirmDeleteMenu.isShowing()) {
            try {
                // Set menu items
                exhibitionConfirmDeleteMenu.setMenuTitle(getString(R.string.are_you_sure_to_delete));
                exhibitionConfirmDeleteMenu.setMenuItems(menuItems);

            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Error");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    /**
     * Toggles the menu: hides it when it is showing, otherwise shows it anchored to the discard
     * button.
     */
    private void showExhibitionConfirmDeleteMenu() {
        if (exhibitionConfirmDeleteMenu != null) {

            if (exhibitionConfirmDeleteMenu.isShowing()) {
                exhibitionConfirmDeleteMenu.hide();
            } else {
                exhibitionConfirmDeleteMenu.show(discardButton);
            }
        }
    }

    /**
     * Stores the URL and shows it in the cover view; the URL is parsed as given, so it must not be
     * null.
     */
    private void setCoverURL(String coverURL) {
        mCoverUrl = coverURL;
        mCoverDraweeView.setImageURI(Uri.parse(mCoverUrl));
    }

    /**
     * Restores the form from the draft's title, statement text and temp fields. Empty strings for
     * the temp cover, audio and video count as absent. Collectables are not restored here; they
     * come back from the chooser.
     */
    private void loadFromDraft() {
        EditText titleText = (EditText)findViewById(R.id.create_exhibition_title);
        titleText.setText(mTargetExhibition.title);

        EditText coverText = (EditText)findViewById(R.id.create_exhibition_curatorial_statement_text);
        coverText.setText(mTargetExhibition.coverText);

        if (mTargetExhibition.tempCoverImageURL != null && mTargetExhibition.tempCoverImageURL.length() > 0) {
            setCoverURL(mTargetExhibition.tempCoverImageURL);
        }

        if (mTargetExhibition.tempCoverAudioFile != null && mTargetExhibition.tempCoverAudioFile.length() > 0) {
            mAudioFileName = mTargetExhibition.tempCoverAudioFile;
        } else {
            mAudioFileName = null;
        }

        // A draft video is prepared on a new statement player; the player is attached to the
        // TextureView's Surface when that becomes available.
        if (mTargetExhibition.tempCoverVideoFile != null && mTargetExhibition.tempCoverVideoFile.length() > 0) {
            mVideoFileName = mTargetExhibition.tempCoverVideoFile;

            try {
                mVideoPlayer = new MediaPlayer();
                mVideoPlayer.setDataSource(mVideoFileName);
                mVideoPlayer.setLooping(false);
                mVideoPlayer.prepare();
                mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (mediaPlayer.getDuration() < 100) {
                        } else {
                            mediaPlayer.seekTo(100);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mVideoFileName = null;
        }

        // The draft keeps the question as plain text in tempQuestion, not as a Question object.
        EditText questionText = (EditText)findViewById(R.id.create_exhibition_question_text);
        questionText.setText(mTargetExhibition.tempQuestion);

        updateCuratorialStatement();
    }

    /**
     * Fills the form from an exhibition being edited. Collectables are rebuilt through its
     * exhibition items, the cover comes from coverImageURL, a server video is prepared on the
     * statement player, and the question text is looked up by id.
     */
    private void loadFromExhibition() {
        EditText titleText = (EditText)findViewById(R.id.create_exhibition_title);
        titleText.setText(mTargetExhibition.title);

        EditText coverText = (EditText)findViewById(R.id.create_exhibition_curatorial_statement_text);
        coverText.setText(mTargetExhibition.coverText);


        // Each item id maps to an ExhibitionItem whose collectable is taken, so the list keeps the
        // items' order.
        mSelectedCollectables = new ArrayList<Collectable>();
        ArrayList<ExhibitionItem> eilist = (ArrayList<ExhibitionItem>)ApiManager.getInstance(this).getObjectsForKeys(
                mTargetExhibition.exhibitionItemIds);
        for (int i = 0; i < eilist.size(); i++) {
            mSelectedCollectables.add(eilist.get(i).collectable);
        }
        mCollectableAdapter = new CollectableHorizontalAdapter(getLayoutInflater(), mSelectedCollectables);
        mCollectableListView.setAdapter(mCollectableAdapter);

        setCoverURL(mTargetExhibition.coverImageURL);

        // A server video URL is prepared with prepareAsync, which returns at once and prepares in
        // the background instead of blocking the UI thread on network access.
        if (mTargetExhibition.coverVideoURL != null) {
            try {
                mVideoPlayer = new MediaPlayer();
                mVideoPlayer.setDataSource(this, Uri.parse(mTargetExhibition.coverVideoURL));
                mVideoPlayer.setLooping(false);
                mVideoPlayer.prepareAsync();
                mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (mediaPlayer.getDuration() < 100) {
                        } else {
                            mediaPlayer.seekTo(100);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        EditText questionText = (EditText)findViewById(R.id.create_exhibition_question_text);
        // the parcel carries only the question's id
        mTargetExhibition.question = (Question)ApiManager.getInstance(this).getObjectForKey(mTargetExhibition.questionId);
        if (mTargetExhibition.question != null) {
            if (mTargetExhibition.question.text != null) {
                questionText.setText(mTargetExhibition.question.text);
            }
        }

        updateCuratorialStatement();
    }

    /**
     * Copies the form and media state into mTargetExhibition. Title, statement text and
     * collectable ids go to the real fields; cover, audio, video and question go to the temp
     * fields used by drafts.
     */
    public void updateLocalExhibition()
    {
        EditText titleText = (EditText)findViewById(R.id.create_exhibition_title);
        mTargetExhibition.title = titleText.getText().toString();

        EditText coverText = (EditText)findViewById(R.id.create_exhibition_curatorial_statement_text);
        mTargetExhibition.coverText = coverText.getText().toString();

        // The id list is rebuilt from scratch each time, so it always matches the current order of
        // mSelectedCollectables.
        mTargetExhibition.collectableIds = new ArrayList<String>();
        for (Collectable collectable : mSelectedCollectables) {
            mTargetExhibition.collectableIds.add(collectable.id);
        }

        mTargetExhibition.tempCoverImageURL = mCoverUrl;
        mTargetExhibition.tempCoverAudioFile = mAudioFileName;
        mTargetExhibition.tempCoverVideoFile = mVideoFileName;

        EditText questionText = (EditText)findViewById(R.id.create_exhibition_question_text);
        mTargetExhibition.tempQuestion = questionText.getText().toString();
    }

    /**
     * Runs when the TextureView's texture is ready. Whichever player exists at that moment gets
     * the new Surface, so a player created before this call starts drawing here.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        mVideoSurface = new Surface(surfaceTexture);
        if (mVideoPlayer != null) {
            mVideoPlayer.setSurface(mVideoSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
    }

    /**
     * Returning false tells the TextureView not to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Consumes every touch that reaches the activity. Any exception, such as no view having focus,
     * is swallowed so touches never crash the screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {
        // Make sure keyboard goes down when touching non-edittext views in a window.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        getCurrentFocus().clearFocus();
        } catch (Exception e) {}

        return true;
    }

    /**
     * Shows the panel in whatever layout it was last left in; the *Mode methods pick the layout.
     */
    private void openAVPanel() {
        if (avPanel.getVisibility() != View.VISIBLE) {
            avPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the panel to the video review layout (cancel, edit, delete, player and play button)
     * and loads the local video. Playback is muted, starts at the 100 ms mark for clips of at
     * least 100 ms, and returns there when it ends.
     */
    private void playVideoInAVPanel() {
        audioRecorder.setVisibility(View.GONE);
        audioView.setVisibility(View.GONE);
        pickVideoButton.setVisibility(View.GONE);
        avCancelButton.setVisibility(View.GONE);
        discardButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);

        avVideoCancelButton.setVisibility(View.VISIBLE);
        avVideoEditButton.setVisibility(View.VISIBLE);
        avVideoDeleteButton.setVisibility(View.VISIBLE);
        avPanelVideoView.setVisibility(View.VISIBLE);
        previewVideoButton.setVisibility(View.VISIBLE);
        if (avPanel.getVisibility() != View.VISIBLE) {
            avPanel.setVisibility(View.VISIBLE);
        }

        avPanelVideoView.setVideoPath(mVideoFileName);
        avPanelVideoView.requestFocus();

        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        avPanelVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                return true;
            }
        });

        avPanelVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(0, 0);
                if (mediaPlayer.getDuration() < 100) {
                } else {
                    mediaPlayer.seekTo(100);
                }
                previewVideoButton.setVisibility(View.VISIBLE);
            }
        });

        // After playback ends the clip is set back to the same starting frame and the play button
        // is shown for another run.
        avPanelVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (mp.getDuration() < 100) {
                } else {
                    mp.seekTo(100);
                }
                previewVideoButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Start state of the panel: the recorder, the video picker and cancel are visible.
     */
    private void recordAudioMode() {
        TextView warn = (TextView) findViewById(R.id.activity_exhibition_create_warn_time);
        warn.setVisibility(View.GONE);

        audioRecorder.setVisibility(View.VISIBLE);
        audioView.setVisibility(View.GONE);
        pickVideoButton.setVisibility(View.VISIBLE);
        avCancelButton.setVisibility(View.VISIBLE);
        discardButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);

        avVideoCancelButton.setVisibility(View.GONE);
        avVideoEditButton.setVisibility(View.GONE);
        avVideoDeleteButton.setVisibility(View.GONE);
        avPanelVideoView.setVisibility(View.GONE);
        previewVideoButton.setVisibility(View.GONE);
    }

    /**
     * The recorder layout while recording: as recordAudioMode, without the video picker.
     */
    private void recordingAudioMode() {
        TextView warn = (TextView) findViewById(R.id.activity_exhibition_create_warn_time);
        warn.setVisibility(View.GONE);

        audioRecorder.setVisibility(View.VISIBLE);
        audioView.setVisibility(View.GONE);
        pickVideoButton.setVisibility(View.GONE);
        avCancelButton.setVisibility(View.VISIBLE);
        discardButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);

        avVideoCancelButton.setVisibility(View.GONE);
        avVideoEditButton.setVisibility(View.GONE);
        avVideoDeleteButton.setVisibility(View.GONE);
        avPanelVideoView.setVisibility(View.GONE);
        previewVideoButton.setVisibility(View.GONE);
    }

    /**
     * Layout after a recording: the playback view with discard and save, plus cancel; the recorder
     * and video picker are hidden.
     */
    private void playAudioMode() {
        TextView warn = (TextView) findViewById(R.id.activity_exhibition_create_warn_time);
        warn.setVisibility(View.GONE);

        audioRecorder.setVisibility(View.GONE);
        audioView.setVisibility(View.VISIBLE);
        pickVideoButton.setVisibility(View.GONE);
        avCancelButton.setVisibility(View.VISIBLE);
        discardButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);

        avVideoCancelButton.setVisibility(View.GONE);
        avVideoEditButton.setVisibility(View.GONE);
        avVideoDeleteButton.setVisibility(View.GONE);
        avPanelVideoView.setVisibility(View.GONE);
        previewVideoButton.setVisibility(View.GONE);
    }

    /**
     * Layout for choosing a video: only the picker and cancel, plus the warn_time text that is
     * hidden in every other layout.
     */
    private void pickVideoMode() {
        TextView warn = (TextView) findViewById(R.id.activity_exhibition_create_warn_time);
        warn.setVisibility(View.VISIBLE);

        audioRecorder.setVisibility(View.GONE);
        audioView.setVisibility(View.GONE);
        pickVideoButton.setVisibility(View.VISIBLE);
        avCancelButton.setVisibility(View.VISIBLE);
        discardButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);

        avVideoCancelButton.setVisibility(View.GONE);
        avVideoEditButton.setVisibility(View.GONE);
        avVideoDeleteButton.setVisibility(View.GONE);
        avPanelVideoView.setVisibility(View.GONE);
        previewVideoButton.setVisibility(View.GONE);
    }

    /**
     * Layout while a picked video is being trimmed and previewed: the player and its play button
     * with discard, save and cancel.
     */
    private void previewVideoMode() {
        TextView warn = (TextView) findViewById(R.id.activity_exhibition_create_warn_time);
        warn.setVisibility(View.GONE);

        audioRecorder.setVisibility(View.GONE);
        audioView.setVisibility(View.GONE);
        pickVideoButton.setVisibility(View.GONE);
        avCancelButton.setVisibility(View.VISIBLE);
        discardButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);

        avVideoCancelButton.setVisibility(View.GONE);
        avVideoEditButton.setVisibility(View.GONE);
        avVideoDeleteButton.setVisibility(View.GONE);
        avPanelVideoView.setVisibility(View.VISIBLE);
        previewVideoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the statement's media area from state, taking the first match in this order: local
     * audio, local video, server video not removed, server audio not removed. With none, the add
     * button is shown and mediaSaved becomes false; otherwise it becomes true.
     */
    private void updateCuratorialStatement() {

        // Example: editing an exhibition with a server video, the user deletes it, so
        // mRemovedVideo is true and, with no local files or server audio, the add button comes
        // back.
        if (mAudioFileName != null && mAudioFileName.length() > 0) {
            addAVButton.setVisibility(View.GONE);
            audioPlayback.setVisibility(View.VISIBLE);
            audioPlayButton.initPlayer(mAudioFileName);
            videoPlayback.setVisibility(View.GONE);

            mediaSaved = true;
        } else if (mVideoFileName != null && mVideoFileName.length() > 0) {
            addAVButton.setVisibility(View.GONE);
            audioPlayback.setVisibility(View.GONE);
            videoPlayback.setVisibility(View.VISIBLE);

            mediaSaved = true;
        }
        else if (mTargetExhibition.coverVideoURL != null && mTargetExhibition.coverVideoURL.length() > 0 && !mRemovedVideo) {
            addAVButton.setVisibility(View.GONE);
            audioPlayback.setVisibility(View.GONE);
            videoPlayback.setVisibility(View.VISIBLE);

            mediaSaved = true;
        } else if (mTargetExhibition.coverAudioURL != null && mTargetExhibition.coverAudioURL.length() > 0 && !mRemovedAudio) {
            addAVButton.setVisibility(View.GONE);
            audioPlayback.setVisibility(View.VISIBLE);
            audioPlayButton.initPlayer(mTargetExhibition.coverAudioURL);
            videoPlayback.setVisibility(View.GONE);

            mediaSaved = true;
        } else {
            addAVButton.setVisibility(View.VISIBLE);
            audioPlayback.setVisibility(View.GONE);
            videoPlayback.setVisibility(View.GONE);

            mediaSaved = false;
        }
    }

    /**
     * Handles results from the chooser, cover picker, reorder screen, video picker and launch
     * screen. Other results, and results that are not RESULT_OK, are ignored, except a cancelled
     * chooser, which closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOOSE_COLLECTABLE) {
            if (resultCode == RESULT_OK) {

                GoogleQA.getInstance().recordScreen("Edit Exhibition");
                // showTutorial does nothing after the first time, because it stores a preference
                // flag.
                showTutorial();

                // The extra key is read exactly as "SELETED_COLLECTABLES"; the chooser must send
                // that key.
                ArrayList<String> selectedCollectableIds = (ArrayList<String>)data.getSerializableExtra("SELETED_COLLECTABLES");
                mSelectedCollectables = (ArrayList<Collectable>)ApiManager.getInstance(this).getObjectsForKeys(selectedCollectableIds);
                // The first chosen collectable's image becomes the cover only if none is set yet,
                // so a draft's or user's cover is kept.
                if (mCoverUrl == null) {
                    setCoverURL(mSelectedCollectables.get(0).getTargetImageURL());
                }
                mCollectableAdapter = new CollectableHorizontalAdapter(getLayoutInflater(), mSelectedCollectables);
                mCollectableListView.setAdapter(mCollectableAdapter);
            } else if (resultCode == RESULT_CANCELED) {
                // Backing out of the chooser closes the exhibition screen too, both on the first
                // pick and after the close button.
                finish();
            }

        } else if (requestCode == CHOOSE_COVER) {
            if (resultCode == RESULT_OK) {
                String coverUrl = (String)data.getSerializableExtra("COVER_URL");
                setCoverURL(coverUrl);
            }
        } else if (requestCode == REORDER_COLLECTABLES) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> selectedCollectableIds = (ArrayList<String>)data.getSerializableExtra("COLLECTABLE_IDS");
                mSelectedCollectables = (ArrayList<Collectable>)ApiManager.getInstance(this).getObjectsForKeys(selectedCollectableIds);
                mCollectableAdapter = new CollectableHorizontalAdapter(getLayoutInflater(), mSelectedCollectables);
                mCollectableListView.setAdapter(mCollectableAdapter);
            }
        } else if (requestCode == PICK_VIDEO) {
            if (resultCode == RESULT_OK) {

                if (avPanelVideoView.isPlaying()) {
                    avPanelVideoView.stopPlayback();
                }
                // A picked video replaces all earlier statement media, so any local audio and
                // video files are deleted first.
                if (mAudioFileName != null) {
                    File file = new File(mAudioFileName);
                    file.delete();
                    mAudioFileName = null;
                }
                if (mVideoFileName != null) {
                    File file = new File(mVideoFileName);
                    file.delete();
                    mVideoFileName = null;
                }
                previewVideoButton.setVisibility(View.GONE);

                Uri selectedVideoLocation = data.getData();
                String fileName = getVideoPath(selectedVideoLocation);

                // Output goes to a new file in the cache's VideoRecorder folder, named "trimmed"
                // plus the current time in milliseconds plus ".mp4", so each pick gets its own
                // file.
                mVideoFileName = mActivity.getBaseContext().getCacheDir().getPath() +
                        "/VideoRecorder/trimmed"
                        + System.currentTimeMillis() + ".mp4";
                String filepath = mActivity.getBaseContext().getCacheDir().getPath();
                // ffmpeg does not create missing output folders, so the folder is made before the
                // command runs.
                File folder = new File(filepath, "VideoRecorder");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                //Trim video to 15 seconds and scale it to smaller size
                String[] cmd = new String[] { "-t", "15", "-hwaccel", "auto", "-i",fileName, "-strict",
                        "experimental", "-t", "15", "-preset", "ultrafast", "-r", "24", "-s", "800x600", mVideoFileName };
                // In the command, the "-t 15" before "-i" limits how much input is read, and the
                // one after it limits the output length; "-r 24" and "-s 800x600" set the output
                // frame rate and size.
                FFmpeg ffmpeg = FFmpeg.getInstance(this);
                try {
                    // The library runs only the binary it copied from its assets into the app's
                    // files. The copy and the command are AsyncTasks, which run one at a time in
                    // order, so the copy is done first. If it fails, the command fails and
                    // onFailure tells the user.
                    ffmpeg.loadBinary(new LoadBinaryResponseHandler());
                } catch (FFmpegNotSupportedException e) {
                }
                try {
                    // execute returns at once; the handler's callbacks show and close the loading
                    // screen and, on success, load the result into the panel's VideoView. A
                    // command that is already running makes execute throw, and that case is
                    // ignored.
                    ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                        @Override
                        public void onStart() {
                            LoadingScreen.getInstance(mActivity).show(mActivity);
                            Log.d(TAG, "ffmpeg onStart");
                        }

                        @Override
                        public void onProgress(String message) {
                            Log.d(TAG, "ffmpeg onProgress msg=" + message);
                        }

                        // On failure mVideoFileName is cleared, since the output file was not
                        // produced.
                        @Override
                        public void onFailure(String message) {
                            mVideoFileName = null;
                            LoadingScreen.getInstance(mActivity).close();
                            AlertUtil.showAlert(mActivity, "FFmpeg", "Resize video Failure");
                            Log.d(TAG, "ffmpeg onFailure msg=" + message);
                        }

                        @Override
                        public void onSuccess(String message) {
                            Log.d(TAG, "ffmpeg onSuccess msg=" + message);

                            // On success the trimmed file is loaded into the panel player, muted,
                            // with the same 100 ms start frame and completion handling as
                            // playVideoInAVPanel.
                            LoadingScreen.getInstance(mActivity).close();

                            //play video in exhibition panel
                            avPanelVideoView.setVideoPath(mVideoFileName);
                            avPanelVideoView.requestFocus();

                            avPanelVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                    Log.d(TAG, "setOnErrorListener " + i +"   " +i1);

                                    return true;
                                }
                            });

                            avPanelVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    mediaPlayer.setLooping(false);
                                    mediaPlayer.setVolume(0, 0);
                                    if (mediaPlayer.getDuration() < 100) {
                                    } else {
                                        mediaPlayer.seekTo(100);
                                    }
                                    previewVideoButton.setVisibility(View.VISIBLE);
                                }
                            });

                            avPanelVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    if (mp.getDuration() < 100) {
                                    } else {
                                        mp.seekTo(100);
                                    }
                                    previewVideoButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            Log.d(TAG, "ffmpeg onFinish");
                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException e) {
                }

                // The preview layout is shown right away while ffmpeg still runs; the play button
                // stays hidden until the trimmed file is prepared.
                previewVideoMode();
            }
        } else if (requestCode == LAUNCH_EXHIBITION) {
            // A successful launch ends this screen as well, returning to whatever started it.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Resolves a picked content URI to a file path that ffmpeg can read. The last segment after
     * ":" in the document id is the MediaStore id, for example "video:42" gives "42". That id is
     * then looked up in the external video table's DATA column. A video that is not found there
     * gives "", which ffmpeg then fails to read, and its onFailure tells the user.
     */
    public String getVideoPath(Uri uri) {

        // Column 0 of the first row is taken as the document id; an empty result gives "".
        Cursor cursor = getContentResolver().query(uri,null, null,null,null);
        String document_id = cursor.moveToFirst() ? cursor.getString(0) : "";
        document_id = document_id.substring(document_id.lastIndexOf(":")+1);
        cursor.close();

        // The id is matched against _ID in the external video table, passed as a query argument
        // rather than joined into the selection.
        cursor =  getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media._ID + " = ? ", new String[]{document_id}, null);
        String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)) : "";
        cursor.close();

        return path;
    }

    /**
     * Shows the exhibition tutorial once per install. The flag is written before showing, so later
     * calls skip it even if the tutorial never appears.
     */
    public void showTutorial() {
        SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
        if (!mPrefs.getBoolean("ExhibitionCreateTutorial", false)) {
            // commit writes the flag synchronously, so a quick second call already sees it set.
            mPrefs.edit().putBoolean("ExhibitionCreateTutorial", true).commit();

            Handler handler=new Handler();

            // After a 500 ms delay the current screen is blurred, and only when the blur completes
            // is the tutorial page opened over it.
            handler.postDelayed(new Runnable() {
                public void run() {

                    BlurBehind.getInstance().execute(mActivity, new OnBlurCompleteListener() {

                        @Override
                        public void onBlurComplete() {
                            AppFlowController.openCreateExhibitionTutorialPage(mActivity);
                        }
                    });
                }
            }, 500);
        }
    }
}
