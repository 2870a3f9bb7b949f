/*
 * Runs HttpUtil.delete on a worker with url, space-separated headers and body, and exposes the
 * result and a finished flag through volatile fields for a thread that polls it.
 */
package kr.co.talsalin.easyauth.util;

import android.os.AsyncTask;

class DeleteTask  extends AsyncTask<String, Integer, String>{
	
	private volatile String result = null;
	private volatile boolean finished = false;

	@Override
	protected String doInBackground(String... params) {
		result = HttpUtil.delete(params[0], params[1], params[2]);
		// Set here on the worker, not only in onPostExecute, because that runs on the main thread,
		// which a poller there would be blocking.
		finished = true;
		return result;
	}

	public String getResult() {
		return result;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	@Override
     protected void onPostExecute(String result) {
		// 결과 값 저장
		this.result = result;
		finished = true;
    }
}
