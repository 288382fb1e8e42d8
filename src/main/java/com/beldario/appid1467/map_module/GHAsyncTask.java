package com.beldario.appid1467.map_module;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background work may throw. The error is kept instead of crashing the
 * background thread, and onPostExecute asks hasError and getErrorMessage.
 */
public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    private Throwable error;

    protected abstract C saveDoInBackground(A... params) throws Exception;

    @Override
    protected C doInBackground(A... params) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public String getErrorMessage() {
        return hasError() ? error.getMessage() : "";
    }
}
