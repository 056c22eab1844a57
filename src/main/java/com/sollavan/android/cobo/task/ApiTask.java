/*
 * Subclass of AsyncTask whose background step does no work and simply returns a constant string.
 */
package com.sollavan.android.cobo.task;

import android.os.AsyncTask;

public class ApiTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
        return "";
    }
}
