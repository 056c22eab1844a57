/*
 * A hold-to-record control that records microphone audio to an MP3 file while its button is held,
 * capped at fifteen seconds. initRecorder must be called after construction. It looks up the
 * inflated child views, installs the touch handler and builds the countdown timer. Recording
 * starts on touch-down and stops either 800 ms after the finger lifts or when the countdown ends.
 * The isRecording and hasStoppedRecording flags are shared by the touch handler, the delayed stop
 * and the timer, so that a recording is not stopped twice. Start, stop and countdown text are
 * reported through DoneRecordingCallback.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.util.mp3recvoice.RecMicToMp3;

import java.io.File;

public class CoboAudioRecorder extends RelativeLayout {
	private Handler mHandler = new Handler();
	private final static String TAG = CoboAudioRecorder.class.getName();
	
	// parent callback
	private DoneRecordingCallback mCallback;

	private Button recordButton;
	private TextView currentTimeLeft;
	private RelativeLayout bubbleText;

	private CountDownTimer mCountDownTimer;
	
	/**
	 * Path of the latest recording. It is set when recording starts, so it names the file even
	 * while capture is still running.
	 */
	private String mAudioFileName;
	public String getAudioFileName() {
		return mAudioFileName;
	}
	
	private RecMicToMp3 mp3Recorder = null;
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
	
	// to determine if really recording. Since the touch logic is a bit sketchy
	private boolean isRecording = false;
	/**
	 * Set by whichever runs first, the delayed stop or the timer's finish, so that the other one
	 * skips its stop.
	 */
	private boolean hasStoppedRecording = false;
	
	public CoboAudioRecorder(Context context) {
		this(context, null, 0);
	}

	public CoboAudioRecorder(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoboAudioRecorder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mInflater = LayoutInflater.from(context);
		
		mInflater.inflate(R.layout.audio_recorder, this, true);
	}
	
	/**
	 * The callback may be null; every place that uses it checks for null first.
	 */
	public void initRecorder ( DoneRecordingCallback callback ){

		currentTimeLeft = (TextView) findViewById(R.id.current_time_left);
		bubbleText = (RelativeLayout) findViewById(R.id.bubble_timer_background);
		bubbleText.setVisibility(View.GONE);
		recordButton = (Button) findViewById(R.id.play_audio_button);
		recordButton.setText(R.string.hold_to_record);

		recordButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.w(TAG,"Start Recording");
					// A second touch-down while a recording is still running starts nothing new.
					// This includes a touch in the 800 ms before a pending stop fires.
					if (!isRecording){
						isRecording = true;
						hasStoppedRecording = false;
						startMp3Record();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					Log.w(TAG,"Stop Recording in 0.8 seconds");
					// The stop is deferred 800 ms, so capture continues briefly after release. The
					// flag check turns it into a no-op if the countdown already finished.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!hasStoppedRecording){
								isRecording = false;
								hasStoppedRecording = true;
								stopMp3Recording();								
							}
						}
					}, 800);
					break;
				}
				// Returning false leaves the event unconsumed, so the button's own press and click
				// handling still run.
				return false;
			}
		});

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Click Listener");
			}
		});
		
		// Counts down 15 s in 1 s ticks. The label has no zero padding for seconds, so 9,000 ms
		// left reads "00:9".
		mCountDownTimer = new CountDownTimer(15 * 1000, 1000) {
			@Override
			public void onTick( long millisUntilFinished ){
				currentTimeLeft.setText("00:" + millisUntilFinished / 1000);
				if ( mCallback != null ){
					mCallback.onUpdateBubbleCount("00:" + millisUntilFinished / 1000);
				}
			}

			@Override
			public void onFinish(){
				// Marks the recording as stopped before stopping it, so a delayed stop from a
				// later finger lift does nothing.
				hasStoppedRecording = true;
				isRecording = false;
				stopMp3Recording();
				currentTimeLeft.setText("");
				if ( mCallback != null ){
					mCallback.onUpdateBubbleCount("");
				}
			}
		};

		mCallback = callback;
		
	}

	private String getFilename() {

		// Files go in an AudioRecorder folder on external storage, created on demand. Each file is
		// named with the current epoch milliseconds plus the chosen extension.
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);

		if (!file.exists()) {
			file.mkdirs();
		}
		
		return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + file_exts[currentFormat]);
	}

	private void startMp3Record() {
		// Listeners hear about the start before the file path is chosen or capture begins.
		if ( mCallback != null ){
			mCallback.onStartRecording();
		}
		
		mAudioFileName = getFilename();
		mp3Recorder = new RecMicToMp3(mAudioFileName, 8000);
		mp3Recorder.start();

		mCountDownTimer.start();
	}

	private void stopMp3Recording() {
		// The timer is cancelled first, so no further tick rewrites the label after it is cleared
		// below.
		mCountDownTimer.cancel();
		// The recorder is dropped after stopping, so the next start builds a fresh one.
		if (mp3Recorder != null) {
			mp3Recorder.stop();
			mp3Recorder = null;
		}
		
		if ( mCallback != null ){
			mCallback.onDoneRecording();
		}
		
		currentTimeLeft.setText("");
		if ( mCallback != null ){
			mCallback.onUpdateBubbleCount("");
		}
		
    }

	private void zoomInBubble(){
		bubbleText.setVisibility(View.VISIBLE);
	    // Scales from zero to full size over 250 ms, pivoting at the bubble's horizontal centre
	    // and bottom edge.
	    ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
	    animation.setDuration(250);
	    bubbleText.startAnimation(animation);
	}
	
	private void zoomOutBubble(){
		bubbleText.setVisibility(View.GONE);
	    ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
	    animation.setDuration(250);
	    animation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					bubbleText.setVisibility(View.GONE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
	    });	    
	    bubbleText.startAnimation(animation);	    
	}
	
	/**
	 * Implemented by the hosting screen. onStartRecording is called before capture and
	 * onDoneRecording after the recorder stops. onUpdateBubbleCount receives the "00:ss" label, or
	 * an empty string when the label is cleared.
	 */
	public interface DoneRecordingCallback {
		public void onStartRecording ();
		public void onDoneRecording ();
		public void onUpdateBubbleCount ( String pTimeLeft );
	}
	
}
