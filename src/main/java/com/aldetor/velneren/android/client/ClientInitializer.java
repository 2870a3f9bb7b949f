/*
 * Stores the application context in a static field and starts a background thread that initializes
 * AapClient, then passes the files directory path joined to AapClient.getAppHash() to
 * NDK.initHash. hashReady turns true only after that call; if the files directory can't be read,
 * the thread returns and it stays false.
 */
package com.aldetor.velneren.android.client;

import android.content.Context;
import android.util.Log;

public class ClientInitializer
{
	public static Context appContext;
	public static boolean hashReady = false;
	public static boolean reservedFlagC = false;
	public static boolean reservedFlagD = false;

	public ClientInitializer(Context context)
	{
		appContext = context.getApplicationContext();

		InitHashThread initHashThread = new InitHashThread();
		initHashThread.start();
	}

	public static class InitHashThread extends Thread
	{
		public void run()
		{
			AapClient.initialize(appContext);
			String path = null;
			try
			{
				path = appContext.getFilesDir().getAbsolutePath();
			}
			catch (Exception e)
			{
				Log.e("VELNEREN", "m_context.getFilesDir().getAbsolutePath() exception:" + e.toString());
				return;
			}
			NDK ndk = NDK.getInstance();
			Log.d("VELNEREN", "ndk.initHash before:" + path);
			ndk.initHash(path + AapClient.getAppHash());
			Log.d("VELNEREN", "ndk.initHash after");
			hashReady = true;
		}
	}
}
