/*
 * Plays one audio source inside a small inflated layout whose single button toggles play and pause
 * and shows the time left. initPlayer releases any earlier MediaPlayer and wires the button, then
 * startPlaying prepares the source synchronously and starts a Handler task that refreshes the time
 * every 100 ms. The button is enabled only after a successful prepare. An error or a failed
 * prepare sets mErrorOccurred so taps do nothing, and destroyPlayer releases the player and stops
 * the refresh task.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.widget.fontview.FontButton;

import java.io.IOException;

public class CoboSmallAudioView extends RelativeLayout {

    private static final String TAG = CoboSmallAudioView.class.getName();
    LayoutInflater mInflater;

    private FontButton playButton;

    /**
     * A no-argument Handler binds to the constructing thread's Looper, normally the UI thread, so
     * the refresh task may touch the button.
     */
    private Handler mHandler = new Handler();
    /**
     * Once true, the click listener ignores taps until initPlayer resets it.
     */
    private boolean mErrorOccurred = false;
    private String mAudioFileName;
    private MediaPlayer mPlayer = null;

    // Update time lapse task
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // The time shown counts down as duration minus position. The task reposts itself, so
            // it runs until removeCallbacks is called.
            long timeLeft = mPlayer.getDuration() - mPlayer.getCurrentPosition();
            playButton.setText(getTimeString(timeLeft));
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Inflation happens before any other constructor work, because initPlayer looks up the play
     * button in this layout.
     */
    public CoboSmallAudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.audio_view_small, this, true);
    }

    public CoboSmallAudioView(Context context) {
        this(context, null, 0);
    }

    public CoboSmallAudioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only this constructor starts a player; with the others the caller must call initPlayer.
     */
    public CoboSmallAudioView(Context context, String audioFileName) {
        this(context, null, 0);
        mAudioFileName = audioFileName;
        initPlayer(audioFileName);
    }

    public void initPlayer(String audioFileName) {
        mAudioFileName = audioFileName;
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        mErrorOccurred = false;

        // [Only View] Setup Player Button
        playButton = (FontButton) findViewById(R.id.play_audio_button);
        playButton.setText(R.string.play);
        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPlayer == null || mErrorOccurred) {
                    return;
                }

                // Play & Pause mode
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_small, 0);
                } else {
                    mPlayer.start();
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pause_small, 0);
                }
            }
        });

        // Kept disabled until startPlaying has prepared the source successfully.
        playButton.setEnabled(false);
        startPlaying();
    }

    /**
     * Call this when the view is discarded, so that the player is freed and the 100 ms task stops
     * reposting.
     */
    public void destroyPlayer() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    private void startPlaying() {
        if(mPlayer == null) mPlayer = new MediaPlayer();
        try {
            // reset returns a reused player to the idle state that setDataSource requires.
            mPlayer.reset();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After playback ends, the player is left paused at position 0, so the next
                    // tap plays from the start.
                    mPlayer.start();
                    mPlayer.seekTo(0);
                    mPlayer.pause();
                    playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_small, 0);
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    mp.release(); // Delete and update button text..
                    playButton.setText("0:00");
                    playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.play_small, 0);
                    mErrorOccurred = true;
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            Log.w(TAG, "audio source: " + mAudioFileName);
            mPlayer.setDataSource(mAudioFileName);
            // prepare blocks the calling thread until the source is ready, so the duration is
            // known when the refresh task first runs.
            mPlayer.prepare();
            updateTimeInfo();
            playButton.setEnabled(true);
        } catch (IOException e) {
            // On failure the player is released and set to null, so the click listener's null
            // check blocks later taps.
            Log.e(TAG, "start playing audio prepare() failed");
            mPlayer.release();
            mPlayer = null;
            mErrorOccurred = true;
        }
    }

    private void updateTimeInfo() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        // Hours are dropped: 125000 ms gives 2 minutes and 5 seconds, or "02:05", and 3725000 ms
        // (one hour more) also gives "02:05".
        int minutes = (int) (millis % (1000 * 60 * 60) / (1000 * 60));
        int seconds = (int) (millis % (1000 * 60 * 60) % (1000 * 60) / 1000);

        buf.append(String.format("%02d", minutes)).append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

}
