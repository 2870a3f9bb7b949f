/*
 * Runs HttpUtil.get on a worker with a url and space-separated headers, and exposes the body and a
 * finished flag through volatile fields for a polling thread.
 */
package kr.co.talsalin.easyauth.util;

import android.os.AsyncTask;

class GetTask  extends AsyncTask<String, Integer, String> {

	private volatile String result = null;
	private volatile boolean finished = false;
	
	@Override
	protected String doInBackground(String... params) {
		result = HttpUtil.get(params[0], params[1]);
		// The flag is set on the worker itself, so a main-thread poller is released even though
		// onPostExecute cannot run while it waits.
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
