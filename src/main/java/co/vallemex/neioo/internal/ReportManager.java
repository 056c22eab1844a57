/*
 * Collects event counts into one session record at a time and hands finished records to the upload
 * queue. recordEvent creates a record on demand, saves it after each change, and flushes it once
 * it is older than two minutes or its text passes 10000 bytes. A fixed-rate timer also flushes it
 * after two minutes. flushBucket stamps the end time, moves the record from the stored bucket slot
 * into the stored queue, then asks UploadScheduler to upload.
 */
package co.vallemex.neioo.internal;

import android.content.Context;

import co.vallemex.neioo.internal.model.SessionRecord;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportManager {

	/**
	 * A single worker thread runs timed flushes one at a time; flushBucket and recordEvent are
	 * synchronized against the callers' threads.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	private Future<?> flushTask;
    private Runnable flushRunnable = new ReportFlushTask(this);
	
	SessionRecord bucket;
	ReportStorage storage;
	
	private UploadScheduler uploader;
	private static ReportManager instance;

	/**
	 * The context and app key of the first call are kept, and arguments from later calls are
	 * ignored.
	 */
	public static ReportManager getInstance(Context context, String appKey) {
		if (instance == null) {
			instance = new ReportManager(context, appKey);
		}
		return instance;
	}
	
	private ReportManager(Context context, String appKey) {
		this.storage = new ReportStorage(this, context);
        // May be null when no bucket was saved. A restored bucket gets no timer here and is
        // flushed by recordEvent's age and size checks.
        this.bucket = storage.loadBucket();
		this.uploader = new UploadScheduler(this, context, appKey);
		// upload pending first.
		uploader.uploadPending();
		setUploadEnabled(true);
	}

	private void scheduleFlush() {
		long flushPeriodMs = 120000;
        // The first run comes 120000 ms (two minutes) after scheduling, then every 120000 ms until
        // cancelled.
        flushTask = executor.scheduleAtFixedRate(flushRunnable, flushPeriodMs, flushPeriodMs,
                                                 TimeUnit.MILLISECONDS);
	}

	private void cancelFlush() {
        if (flushTask != null) {
            // Passing false lets a flush that is already running finish instead of interrupting
            // it.
            flushTask.cancel(false);
        }
	}

	final synchronized void flushBucket() {
        if (bucket == null) {
            return;
        }

		// The timer served the bucket being closed, and the next recordEvent schedules a new one.
		cancelFlush();
		bucket.setEndTime(Calendar.getInstance().getTimeInMillis());

		JSONObject bucketItem = bucket.getJson();
		storage.clearBucket();
		bucket = null;

		/* add report bucket to queue */
		JSONArray queue = storage.loadQueue();
		queue.put(bucketItem);
		storage.saveQueue(queue);

		/* trigger upload */
		uploader.uploadPending();
	}

	public synchronized void recordEvent(String category, String campaignId) {
		if (bucket == null) {
			bucket = new SessionRecord(storage.getDeviceId());
			scheduleFlush();
		}

		bucket.incrementCounter(category, campaignId);
		storage.saveBucket();

		// Example: for a bucket started at t, an event at t+130000 ms gives 130000 > 120000, so
		// the bucket is flushed right after this event is counted.
		if (Calendar.getInstance().getTimeInMillis() - bucket.getStartTime() > 120000) {
			flushBucket();
		} else {
			try {
				// Size is the UTF-8 byte length of the record's string form; 10001 bytes, for
				// example, triggers a flush.
				if (bucket.toString().getBytes("UTF-8").length > 10000) {
					flushBucket();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public void setUploadEnabled(boolean enabled) {
		uploader.setEnabled(enabled);
	}

}
