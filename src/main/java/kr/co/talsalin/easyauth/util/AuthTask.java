package kr.co.talsalin.easyauth.util;

import android.os.AsyncTask;

/**
 * Runs HttpUtil.post off the calling thread; params must be url, headers and body in that order.
 */
class AuthTask extends AsyncTask<String, Integer, String> {

	private volatile String result = null;
	private volatile boolean done = false;

	@Override
	protected String doInBackground(String... params) {
		result = HttpUtil.post(params[0], params[1], params[2]);
		// Set here, not only in onPostExecute, so a caller polling on the main thread sees completion.
		done = true;
		return result;
	}

	public String getResult() {
		return result;
	}

	public boolean isDone() {
		return done;
	}

	@Override
	protected void onPostExecute(String result) {
		this.result = result;
		done = true;
	}
}
