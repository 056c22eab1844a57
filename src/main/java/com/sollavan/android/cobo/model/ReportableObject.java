/*
 * Contract for reportable models: report from an Activity, with a success callback.
 */
package com.sollavan.android.cobo.model;

import android.app.Activity;

public interface ReportableObject {
	void Report(Activity activity, final ReportableObject.Callback callback);


	public static interface Callback {
		void onSuccess();
	}
}
