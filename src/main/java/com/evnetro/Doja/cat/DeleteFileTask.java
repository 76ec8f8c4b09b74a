/*
 * Runs File.delete for paths[0] on an AsyncTask worker and hands the boolean to the optional
 * callback on the main thread. Only the first path given to execute is used.
 */
package com.evnetro.Doja.cat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteFileCallback {
		void onResult(boolean deleted);
	}

	private final DeleteFileCallback callback;

	public DeleteFileTask(DeleteFileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// File.delete returns false for a missing file or for a folder that is not empty.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) { callback.onResult(deleted); }
	}
}
