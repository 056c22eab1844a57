/*
 * Owns one MediaPlayer and a Surface made from the TextureView. setDataSource and
 * onSurfaceTextureAvailable open the player, and onPrepared moves PREPARING to PAUSE, then applies
 * mPlayWhenPrepared. onSurfaceTextureDestroyed releases both and remembers whether playback should
 * resume. mState lets play() and pause() touch only a prepared player, and updateTransform
 * reshapes the picture when the view or video size changes.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a video from a URL on a TextureView with a MediaPlayer. setDataSource prepares it in the
 * background; once prepared it plays at once unless setNotToPlayAtStart was called (play() then
 * starts it). The same URL set again (a list row bound again) keeps the running player. The
 * player is released when the view's surface goes away, and made again if the surface comes back.
 */
public class CoboNewsfeedVideoTextureView extends TextureView
        implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = CoboNewsfeedVideoTextureView.class.getName();

    /** FIT_XY stretches the video over the view; CENTER_CROP fills it, keeping the proportions. */
    public enum ScaleType { FIT_XY, CENTER_CROP }

    /**
     * UNINITIALIZED means no player, PREPARING means prepareAsync is pending, and PLAY and PAUSE
     * mean prepared and running or still.
     */
    public enum State { UNINITIALIZED, PREPARING, PLAY, PAUSE }

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private String mUrl;
    private ScaleType mScaleType = ScaleType.FIT_XY;
    private State mState = State.UNINITIALIZED;
    private boolean mLooping = false;
    /**
     * Whether onPrepared starts playback; play() and pause() before preparation set this instead
     * of touching the player.
     */
    private boolean mPlayWhenPrepared = true;

    public CoboNewsfeedVideoTextureView(Context context) {
        this(context, null);
    }

    public CoboNewsfeedVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        updateTransform();
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void setDataSource(String url) {
        if (url.equals(mUrl) && mMediaPlayer != null) return;
        release();
        mUrl = url;
        // Reset here, so setNotToPlayAtStart only takes effect when called after setDataSource.
        mPlayWhenPrepared = true;
        openPlayer();
    }

    /** Keeps the video still once prepared, until play() is called. */
    public void setNotToPlayAtStart() {
        mPlayWhenPrepared = false;
    }

    public State getState() {
        return mState;
    }

    public void play() {
        // Only a prepared player may start; earlier calls just arrange for onPrepared to start it.
        if (mMediaPlayer != null && mState != State.PREPARING && mState != State.UNINITIALIZED) {
            mMediaPlayer.start();
            mState = State.PLAY;
        } else {
            mPlayWhenPrepared = true;
        }
    }

    public void pause() {
        if (mState == State.PLAY) {
            mMediaPlayer.pause();
            mState = State.PAUSE;
        }
        // Cleared even when not playing, so a pause during preparation stops onPrepared from
        // starting playback.
        mPlayWhenPrepared = false;
    }

    private void openPlayer() {
        // If the surface arrives before any URL, nothing opens here; setDataSource opens the
        // player later.
        if (mUrl == null) return;
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(mUrl);
        } catch (IOException e) {
            Log.w(TAG, "cannot open " + mUrl, e);
            release();
            return;
        }
        mMediaPlayer.setLooping(mLooping);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        // Without a surface the player prepares anyway; onSurfaceTextureAvailable attaches one
        // later.
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        mState = State.PREPARING;
        mMediaPlayer.prepareAsync();
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = State.UNINITIALIZED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Prepared but not started counts as PAUSE, which lets play() below start it.
        mState = State.PAUSE;
        updateTransform();
        if (mPlayWhenPrepared) {
            play();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        updateTransform();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    /** TextureView stretches the video over the view; CENTER_CROP scales it back to its proportions. */
    private void updateTransform() {
        Matrix matrix = new Matrix();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Without a prepared player or a laid-out view, the matrix stays identity, giving FIT_XY
        // stretching.
        if (mScaleType == ScaleType.CENTER_CROP && mMediaPlayer != null && mState != State.PREPARING
                && viewWidth > 0 && viewHeight > 0) {
            int videoWidth = mMediaPlayer.getVideoWidth();
            int videoHeight = mMediaPlayer.getVideoHeight();
            if (videoWidth > 0 && videoHeight > 0) {
                // Example: for a 1000x500 view and 640x480 video, scale = max(1.5625, 1.0417) =
                // 1.5625; the matrix scales (1.0, 1.5) about the centre, so 125 px are cropped at
                // the top and bottom.
                float scale = Math.max((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
                matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                        viewWidth / 2f, viewHeight / 2f);
            }
        }
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            // A kept player gets the new surface; otherwise one is opened for the stored URL.
            mMediaPlayer.setSurface(mSurface);
        } else {
            openPlayer();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Resumes later if it was playing, or was preparing with playback still wanted.
        mPlayWhenPrepared = mState == State.PLAY || (mState == State.PREPARING && mPlayWhenPrepared);
        release();
        mSurface.release();
        mSurface = null;
        // true lets TextureView free the SurfaceTexture now, since the Surface on it was released
        // above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
