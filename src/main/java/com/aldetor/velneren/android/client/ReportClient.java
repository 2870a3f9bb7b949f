/*
 * Sends one report at a time to a server: sendReport refuses while the static reporting flag is
 * set, optionally gathers device details into device_Info, sets the flag and schedules a
 * ReportTask 500 ms later on a daemon Timer. The task decodes the server URL and a service id from
 * two Base64 inputs, builds a query string, fetches it with HttpUtil, and clears the flag when
 * done or when decoding fails.
 */
package com.aldetor.velneren.android.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.normerio.hsjpki.toolkit.HSJUtil;

import java.util.Timer;
import java.util.TimerTask;

import pki.crypto.Base64Util;
import app.velneren.request.ApplicationIdMessage;
import app.velneren.request.AuthToken;

public class ReportClient
{
	public static int TYPE_PASS_THRU = 1;
	public static int TYPE_ERROR_REPORT = 2;
	public static boolean reporting = false;
	public static String device_Info = "";

	public static void logDebug(String tag, String content)
	{
		if (AapClient.debugEnabled)
			Log.d(tag, content);

	}

	public static void sendReport(final Context context, int command_type, String requestStr, String authentokenStr, String err_code, String server_nonce_hash, String app_len)
	{
		if (ReportClient.reporting == true)
			return;

		// Only error reports refresh device_Info; pass-through reports leave the last value in
		// place.
		if (TYPE_ERROR_REPORT == command_type)
		{
			String os = "";
			String phone = "";
			String model = "";
			String sim = "";
			String appVersion = "UNKOWN";
			try
			{
				os = Build.VERSION.RELEASE;
				if (os == null || os.length() < 1)
					os = "UNKOWN";
			}
			catch (Exception e)
			{
			}

			try
			{
				model = android.os.Build.MODEL;
				if (model == null || model.length() < 1)
					model = "UNKOWN";
			}
			catch (Exception e)
			{
			}
			try
			{
				TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				phone = tMgr.getLine1Number();
				sim = tMgr.getSimOperatorName();
				// Numbers longer than four characters are cut to their last four.
				if (phone != null && phone.length() > 4)
					phone = phone.substring(phone.length() - 4);
				if (phone == null || phone.length() < 1)
					phone = "UNKOWN";

				if (sim == null || sim.length() < 1)
					sim = "UNKOWN";
			}
			catch (Exception e)
			{
			}
			PackageManager packageManager = context.getPackageManager();
			try
			{
				appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
				if (appVersion == null || appVersion.length() < 1)
					appVersion = "UNKOWN";
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// A missing package gives an empty version rather than UNKOWN.
				appVersion = "";
			}

			// Fields are joined as sim,version,phone,model,os with a trailing comma.
			device_Info = new StringBuffer().append(sim).append(",").append(appVersion).append(",").append(phone).append(",").append(model).append(",").append(os).append(",").toString();
		}

		// Set before scheduling, so a second call during the 500 ms wait is dropped.
		ReportClient.reporting = true;

		Timer rTimer = new Timer(true);
		logDebug("VELNEREN ReportClient:tosend:", server_nonce_hash);
		rTimer.schedule(new ReportTask(context, command_type, requestStr, authentokenStr, err_code, server_nonce_hash, app_len), 500);
	}

	private static class ReportTask extends TimerTask implements Runnable
	{
		int reportType = 0;
		String encodedRequestKey;
		String errorCode;
		String encodedNonceKey;
		String detail;
		String appLength;

		/**
		 * authentokenStr becomes encodedNonceKey, and server_nonce_hash becomes detail, which is
		 * sent as APP_HASH or as REASON.
		 */
		ReportTask(Context context, int command_type, String requestStr, String authentokenStr, String err_code, String server_nonce_hash, String app_len)
		{
			reportType = command_type;
			encodedRequestKey = requestStr;
			errorCode = err_code;
			encodedNonceKey = authentokenStr;
			detail = server_nonce_hash;
			appLength = app_len;

		}

		public void run()
		{
			String req_data = "";
			byte[] response_data = null;
			ReportClient.logDebug("VELNEREN ReportClient: ReportErrorTask:", "run");

			String serv_url = "";
			String serv_b64_nonce = "";
			try
			{
				ApplicationIdMessage appidreq = new ApplicationIdMessage();
				appidreq.parseBytes(Base64Util.decodeBase64(encodedRequestKey));
				// This app path is joined to client_request.jsp with nothing in between, so it
				// serves as the base of the request URL.
				serv_url = appidreq.getAppInfo().getAppPath();

				AuthToken authToken = new AuthToken();
				authToken.parse(Base64Util.decodeBase64(encodedNonceKey));
				serv_b64_nonce = authToken.getAuthTokenInfo().getServiceId();
			}
			catch (Exception ex)
			{
				Log.e("VELNEREN ReportClient", ex.toString());
				// Clearing the flag here lets a later report run after a decode failure.
				ReportClient.reporting = false;
				return;
			}

			try
			{
				if (reportType == TYPE_PASS_THRU)
				{
					// Produces SERVER_NONCE=<service id>&APP_HASH=<detail>&APP_LEN=<length>, which
					// is then bin2str-encoded as req_data.
					req_data = new StringBuffer("SERVER_NONCE=").append(serv_b64_nonce).append("&").append("APP_HASH=").append(detail).append("&").append("APP_LEN=").append(appLength).toString();

					String url = serv_url + "client_request.jsp?command=device_pass_thru&req_data=" + HSJUtil.bin2str(req_data.getBytes());

					response_data = HttpUtil.fetchUrl(url, 8);
				}
				else if (reportType == TYPE_ERROR_REPORT)
				{
					// USER_INFO is device_Info from the last error sendReport, then a comma, then
					// the app length.
					req_data = new StringBuffer("SERVER_NONCE=").append(serv_b64_nonce).append("&").append("ERR_CODE=").append(errorCode).append("&").append("REASON=").append(detail).append("&").append("USER_INFO=").append(device_Info).append(",").append(appLength).toString();
					String url = serv_url + "client_request.jsp?command=device_err_report&req_data=" + HSJUtil.bin2str(req_data.getBytes());

					response_data = HttpUtil.fetchUrl(url, 8);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// A null response from fetchUrl is logged as empty; other report types skip both
			// branches and log an empty request.
			logDebug("VELNEREN", new StringBuilder(req_data).append("==>").append(response_data != null ? new String(response_data) : "").toString());

			ReportClient.reporting = false;
		}
	}
}
