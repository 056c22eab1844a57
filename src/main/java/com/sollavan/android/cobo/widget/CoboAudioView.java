/*
 * A compact audio player for a file path, with a play/pause button, a progress bar and
 * elapsed/total time labels inflated from audio_view. initPlayer wires the views and a fresh
 * MediaPlayer. Depending on the mode, it either prepares the file at once or waits for the first
 * click. startPlaying does a synchronous prepare and starts a Runnable that refreshes the labels
 * and bar every 100 ms. mPreparedAudio and mErrorOccurred are shared by the click handler, the
 * error paths and initPlayer. destroyPlayer releases the player and stops the repeating refresh.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.util.mp3recvoice.RecMicToMp3;

import java.io.IOException;

public class CoboAudioView extends RelativeLayout {
	private Handler mHandler = new Handler();
	private final static String TAG = CoboAudioView.class.getName();
	
	// flags 
	private boolean mPreparedAudio = false;
	private boolean mErrorOccurred = false;
	/**
	 * Mode values for initPlayer. Any other value keeps the loading mode set by an earlier call,
	 * which is load-on-click initially.
	 */
	public static int LOAD_MEDIA_PLAYER_AT_INIT = 2;
	public static int LOAD_MEDIA_PLAYER_AT_CLICK = 1;
	private boolean mLoadMediaPlayerAtInit = false;

	private ProgressBar progressBar;
	private TextView totalTime;
	private TextView currentTime;
	private ImageButton playButton;

	private MediaPlayer mPlayer;
	private RecMicToMp3 mp3Recorder = null;
	
	// set filepath
	private String mAudioFileName;
	
	private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";

	private static final String AUDIO_RECORDER_FILE_EXT_MP3 = ".mp3";
	private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
	private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";

	// index into output_formats and file_exts
	private int currentFormat = 2;
	private int[] output_formats = { MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.OutputFormat.MPEG_4};
	private String[] file_exts = { AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP, AUDIO_RECORDER_FILE_EXT_MP3 };

	
	// layout inflater
	LayoutInflater mInflater;
	
	public CoboAudioView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Prepares the file immediately, because initPlayer(String) uses LOAD_MEDIA_PLAYER_AT_INIT.
	 */
	public CoboAudioView(Context context, String pAudioFileName) {
		this(context, null, 0);
		
		// initiate the player after setting the file path
		mAudioFileName = pAudioFileName;
		initPlayer(pAudioFileName);
	}

	public CoboAudioView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoboAudioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mInflater = LayoutInflater.from(context);
		
		mInflater.inflate(R.layout.audio_view, this, true);
	}

	public void initPlayer(String pAudioFileName, int mode){
		if( mode == CoboAudioView.LOAD_MEDIA_PLAYER_AT_CLICK){
			mLoadMediaPlayerAtInit = false;
		}
		else if (mode == CoboAudioView.LOAD_MEDIA_PLAYER_AT_INIT){
			mLoadMediaPlayerAtInit = true;
		}
		mAudioFileName = pAudioFileName;
		// Releases the previous player so that re-initialising with another file drops it. The
		// flags below are reset to match the new player.
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		mErrorOccurred = false;
		mPreparedAudio = false;

		currentTime = (TextView) findViewById(R.id.current_time);
		totalTime = (TextView) findViewById(R.id.total_time);
		currentTime.setVisibility(View.INVISIBLE);
		totalTime.setVisibility(View.INVISIBLE);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		playButton = (ImageButton) findViewById(R.id.play_audio_button);
		playButton.setImageResource(R.drawable.play_small);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first click in click mode prepares the file synchronously, then falls
				// through and starts playback in the same click. If prepare failed, mErrorOccurred
				// skips the toggle.
				if (!mPreparedAudio){
					playButton.setEnabled(false);
					startPlaying();
					mPreparedAudio = true;
				}
						
				if (mPlayer != null && !mErrorOccurred){
					if (mPlayer.isPlaying()){
						mPlayer.pause();
						((ImageButton) v).setImageResource(R.drawable.play_small);
					} else {
						mPlayer.start();
						((ImageButton) v).setImageResource(R.drawable.pause_small);
					}
				}
					
			}
		});
		
		if ( mLoadMediaPlayerAtInit ){
		  playButton.setEnabled(false);
          startPlaying();
          mPreparedAudio = true;			
		} else {
			playButton.setEnabled(true);
		}
	}
	
	public void initPlayer ( String pAudioFileName ){
	   initPlayer(pAudioFileName, LOAD_MEDIA_PLAYER_AT_INIT);	   
	}

    public void destroyPlayer(){
    	if( mPlayer != null){
    		mPlayer.release();
    	}
    	
    	mHandler.removeCallbacks(mUpdateTimeTask);
    }
    
    private void startPlaying() {
    	if (mPlayer == null){
    		mPlayer = new MediaPlayer();
    	}
    	
    	try {
    		// Reset returns the player to its idle state, so setDataSource is allowed even if the
    		// player was used before.
    		mPlayer.reset();
    		
    		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					// On completion the player is restarted, rewound and paused. This leaves it at
					// position 0, ready to play again, with the play icon shown.
					mPlayer.start();
					mPlayer.seekTo(0);
					mPlayer.pause();
					playButton.setImageResource(R.drawable.play_small);
				}
    		});
    		
    		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled. The player is released and, when
					// it is the current one, set to null so that later clicks skip it.
					mp.release();
					mHandler.removeCallbacks(mUpdateTimeTask);
					if (mPlayer == mp) mPlayer = null;
					playButton.setImageResource(R.drawable.play_small);
					mErrorOccurred = true;
					return true;
				}
    		});
    		
    		Log.w(TAG,"audio source: "+ mAudioFileName);
			mPlayer.setDataSource(mAudioFileName);
			// Blocking prepare on the calling thread. On success, the button that the caller
			// disabled is enabled again below.
			mPlayer.prepare();
			
			progressBar.setProgress(0);
			progressBar.setMax(100);
			
			updateTimeInfo();
			playButton.setEnabled(true);
			
		} catch (IOException e) {
			Log.e(TAG, "start playing audio prepare() failed");
			// On failure the button stays disabled, and mErrorOccurred makes later clicks do
			// nothing.
			mPlayer.release();
			mPlayer = null;
			totalTime.setText("0:00");
			currentTime.setText("0:00");
			mErrorOccurred = true;
		}
    }
    
    /**
     * Reschedules itself every 100 ms with no end condition. Only removeCallbacks stops it, in
     * updateTimeInfo, destroyPlayer or the error listener.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			long totalDuration = mPlayer.getDuration();
			long currentDuration = mPlayer.getCurrentPosition();
			
			totalTime.setText(getTimeString(totalDuration));
			currentTime.setText(getTimeString(currentDuration));
			
			// Get progress 
			int progress = getProgressPercentage(currentDuration, totalDuration);
			progressBar.setProgress(progress);
			
			// Running this; update timer every 100 ms
			mHandler.postDelayed(this, 100);
		}
    };

	private void updateTimeInfo(){
		currentTime.setVisibility(View.VISIBLE);
		totalTime.setVisibility(View.VISIBLE);
	
		// Removing first keeps a single copy of the task queued when startPlaying runs again.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	private int getProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;
		
		// Works in whole seconds: 45,300 ms of 90,800 ms gives 45/90, which is 50 percent.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
		
		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;
		
		// return percentage
		return percentage.intValue();
	}
	
	/**
	 * Function to convert milliseconds time to Timer formated
	 * */
	private String getTimeString(long millis) {
		StringBuffer buf = new StringBuffer();
		
		// Example: 3,723,000 ms gives 1 h, and the remainder of 123,000 ms gives 2 min 3 s, shown
		// as "01:02:03".
		int hours = (int) (millis / (1000 * 60 * 60));

		int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
		int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

		buf.append(String.format("%02d", hours)).append(":").append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));

		return buf.toString();

	}
}
