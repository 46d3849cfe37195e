package com.jalsavan;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jalsavan.util.ApiCrypter;

/**
 * Sends one server request (built by WebApi) in the background and hands the plain JSON text of the reply to
 * the callback: onTaskCompleted(what, json), or onTaskCompleted(what, bundle, json) when built with a Bundle.
 * The text is "" when the server could not be reached or the reply did not decrypt; the receivers check it with
 * WebInterface.validateJSON. An empty request ("") sends nothing and hands back "1".
 */
public class AsyncApiCall extends AsyncTask<String, Void, String> {

	private final int what;
	private final Bundle bundle;
	private final AsyncApiCallOnTaskCompleted callback;
	private final boolean showProgress;
	private final String progressMessage;
	private Dialog progressDialog;

	public AsyncApiCall(int what, AsyncApiCallOnTaskCompleted callback, boolean showProgress) {
		this(what, null, callback, showProgress, null);
	}

	public AsyncApiCall(int what, AsyncApiCallOnTaskCompleted callback, boolean showProgress, String progressMessage) {
		this(what, null, callback, showProgress, progressMessage);
	}

	public AsyncApiCall(int what, Bundle bundle, AsyncApiCallOnTaskCompleted callback, boolean showProgress) {
		this(what, bundle, callback, showProgress, null);
	}

	private AsyncApiCall(int what, Bundle bundle, AsyncApiCallOnTaskCompleted callback, boolean showProgress,
			String progressMessage) {
		this.what = what;
		this.bundle = bundle;
		this.callback = callback;
		this.showProgress = showProgress;
		this.progressMessage = progressMessage;
	}

	@Override
	protected void onPreExecute() {
		if (!showProgress || !(callback instanceof Activity)) return;
		Activity activity = (Activity) callback;
		if (activity.isFinishing()) return;
		try {
			if (progressMessage != null && progressMessage.length() > 0)
				progressDialog = new MyProgressDialogNew(activity, progressMessage);
			else
				progressDialog = MyProgressDialog.show(activity, "", "", true);
		} catch (Exception e) {
			L.debug("AsyncApiCall", "no progress dialog: " + e);
			progressDialog = null;
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String request = (params == null || params.length == 0 || params[0] == null) ? "" : params[0];
		if (request.isEmpty()) return "1";

		try {
			String response = WebInterface.getUrl(WebApi.encryptedUrl(request));
			return new String(new ApiCrypter().decrypt(response), "UTF-8");
		} catch (Exception e) {
			L.debug("AsyncApiCall", "request " + what + " failed: " + e);
			return "";
		}
	}

	@Override
	protected void onPostExecute(String json) {
		dismissProgress();
		if (callback == null) return;
		if (bundle != null) callback.onTaskCompleted(what, bundle, json);
		else callback.onTaskCompleted(what, json);
	}

	@Override
	protected void onCancelled() {
		dismissProgress();
	}

	private void dismissProgress() {
		if (progressDialog == null) return;
		try {
			if (progressDialog.isShowing()) progressDialog.dismiss();
		} catch (Exception e) {
			// the activity's window is already gone
			L.debug("AsyncApiCall", "progress dialog: " + e);
		}
		progressDialog = null;
	}
}
