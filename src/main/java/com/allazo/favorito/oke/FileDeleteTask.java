/*
 * An AsyncTask that deletes every given path in doInBackground, then hands one combined result to
 * the optional callback in onPostExecute.
 */
package com.allazo.favorito.oke;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {

		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {

		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path counts as failed only if it still exists after the delete. A file that was
			// already missing counts as deleted.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		// With no paths the result is true.
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
