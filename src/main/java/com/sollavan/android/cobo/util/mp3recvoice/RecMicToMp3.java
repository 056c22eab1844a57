/*
 * Captures microphone sound into an MP3 file. start() launches one worker thread that runs
 * record(), and stop() clears a shared volatile flag and then joins that thread. The worker opens
 * the recorder and encodes each PCM read straight to the file. When the flag drops, it flushes the
 * encoder's tail.
 */
package com.sollavan.android.cobo.util.mp3recvoice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone (16-bit mono PCM at the given rate) on a background thread and writes it
 * to the file as MP3 (32 kbit/s) with the jump3r encoder. stop() returns once the file is
 * complete.
 */
public class RecMicToMp3 {

    private static final String TAG = RecMicToMp3.class.getName();
    private static final int BIT_RATE = 32;

    private final String mFilePath;
    private final int mSampleRate;
    /**
     * Written by the caller's thread and read by the worker's loop; volatile so the loop sees
     * stop() without locking.
     */
    private volatile boolean mRecording = false;
    private Thread mThread;

    public RecMicToMp3(String filePath, int sampleRate) {
        mFilePath = filePath;
        mSampleRate = sampleRate;
    }

    public void start() {
        // A second start() is ignored while a thread is kept; stop() clears mThread, so recording
        // can start again.
        if (mThread != null) return;
        mRecording = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "RecMicToMp3");
        mThread.start();
    }

    public void stop() {
        mRecording = false;
        if (mThread == null) return;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the wait then ends early, and the worker may still be
            // writing the file.
            Thread.currentThread().interrupt();
        }
        mThread = null;
    }

    private void record() {
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 0) * 2);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "the microphone cannot be opened");
            recorder.release();
            return;
        }
        LameEncoder encoder = new LameEncoder(
                new javax.sound.sampled.AudioFormat(mSampleRate, 16, 1, true, false),
                BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        // 0.1 s of sound per read, so stop() waits little
        byte[] pcm = new byte[Math.min(encoder.getPCMBufferSize(), mSampleRate / 5)];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mFilePath);
            recorder.startRecording();
            while (mRecording) {
                int read = recorder.read(pcm, 0, pcm.length);
                if (read > 0) {
                    // encodeBuffer returns how many MP3 bytes it produced, possibly 0 while it
                    // gathers a full frame, so only that many are written.
                    out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
                }
            }
            recorder.stop();
            // encodeFinish flushes the samples still buffered in the encoder; without it, the end
            // of the recording would be lost.
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + mFilePath, e);
        } finally {
            // Reached on success, on a write error or on any exception from the loop, so the
            // microphone and encoder are freed in every case.
            recorder.release();
            encoder.close();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "cannot close " + mFilePath, e);
                }
            }
        }
    }
}
