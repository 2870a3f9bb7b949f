/*
 * Serves as the app's entry screen. It checks app integrity through VelneRen and a verification
 * server, compares the installed version with the app-store listing and checks the network. It
 * then sets up the WebView, fetches a Firebase push token and, once overlay permission is settled,
 * picks the web page to load from the stored or passed-in policy. Each stage is started from the
 * previous stage's callback: onCreate, startVelneRenAuth, runVelneRenProcess,
 * checkOverlayPermission, launchAuthenticatedActivity, then processRegistrationState. State is
 * shared through the static appContext and webView fields and through AuthConstants values such as
 * failCount, currentPolicy and currentUserKey.
 */
package kr.co.talsalin.easyauth.activitys;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.aap.AapService;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.velneren.VelneRenAuth;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.DeviceIdProvider;
import kr.co.talsalin.easyauth.util.HttpUtil;
import kr.co.talsalin.easyauth.util.RestApi;
import kr.co.talsalin.easyauth.util.UserInfoHelper;
import kr.co.talsalin.easyauth.util.Utils2;
import kr.co.talsalin.easyauth.util.WebViewInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 메인 화면.
 */
public class MainActivity extends AppCompatActivity {
	/***********************************************************************************************************************
	 * 변수 정의 START
	 ***********************************************************************************************************************/

	private static final String TAG = MainActivity.class.getSimpleName();

	//Context
	public static Context appContext;

	//WebView
	public static WebView webView;

	// 안드로이드 SDK 버전 구분
	private int sdkVersion = Build.VERSION.SDK_INT;
	//백버튼 카운트
	private long lastBackPressTime = 0;
	//다이얼로그
	private Dialog dialog;
	/**
	 * The dialog built in onCreate is reused by showMessageDialog; messageView and okButton are
	 * its text and button, looked up once so each message only swaps the text and click listener.
	 */
	private TextView messageView;
	private Button okButton;

	/***********************************************************************************************************************
	 * 변수 정의 END
	 ***********************************************************************************************************************/
	/**
	 * VelneRen 후처리
	 *
	 * @param token       String
	 * @param clientValue String
	 */
	private void runVelneRenProcess(String token, String clientValue) {
		// Runs from the VelneRen callback only on success, so token and clientValue are what the
		// SDK returned; both are masked in the logs below.
		Log.d(TAG, "velnerenProcess() start");

		Log.d(TAG, "SERVER TOKEN : [" + (token != null ? "****" : null) + "]");
		Log.d(TAG, "CLIENT VALUE : [" + (clientValue != null ? "****" : null) + "]");

		String velnerenServerUrl = "";   // VelneRen 검증 서버 URL
		try {
			// Both values are URL-encoded so any characters in the token cannot break the query
			// string sent to the verification server.
			velnerenServerUrl = "https://signportal.example/app/velneren_svr/velneren_server.jsp?VELNEREN_TOKEN=" + URLEncoder.encode(token, "UTF-8") + "&VELNEREN_CLIENT_VALUE=" + URLEncoder.encode(clientValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "[SplashActivity velnerenProcess] UnsupportedEncodingException " + e.getMessage());
			RestApi.appFailLog("", "", "", "앱 위변조 오류(통신오류)");
			// The true flag makes the dialog finish the activity with RESULT_CANCELED once the
			// user taps OK.
			showMessageDialog(String.format(getResources().getString(R.string.velneren_error), "E2000"), true);
			return;
		}
		try {
			JSONObject jsonObject;
			// The server answers with JSON whose boolean RESULT decides the path; a false RESULT
			// comes with a MESSAGE string that is shown before finishing.
			String resBody = HttpUtil.get(velnerenServerUrl, "Content-Type:application/json");

			jsonObject = new JSONObject(resBody);

			if (jsonObject.getBoolean("RESULT")) {
				// isUpdateAvailable runs inside this try, so a failed store request, an unparsable
				// page or a non-numeric version ends in the E2003 dialog via the catch below.
				if (isUpdateAvailable() == false) {
					//네트워크 체크
					if (isNetworkAvailable() == false) {
						RestApi.appFailLog("", "", "", "앱 네트워크 통신 오류");
						finish();
						return;
					}

					// Cache and history are cleared before any page loads, so the WebView starts
					// with no earlier session content for the back-key logic to return to.
					webView.clearCache(true);
					webView.clearHistory();

					// WebView Setting
					setupWebView();

					//푸시토큰 재발급
					FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
						@Override
						public void onSuccess(InstanceIdResult instanceIdResult) {
							String newToken = instanceIdResult.getToken();
							// The push token is stored before checkOverlayPermission starts the
							// rest of the flow, because processRegistrationState copies
							// currentUserKey into the policy's PUSH_TOKEN.
							AuthConstants.currentUserKey = newToken;
							checkOverlayPermission();
						}
					});
				} else {
					try {
						// A newer store version blocks use: the market app is tried first, and the
						// web store page is the fallback when no activity can handle a market URI.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "kr.co.talsalin.easyauth")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "kr.co.talsalin.easyauth")));
					}
					setResult(RESULT_CANCELED);
					finish();
				}
			} else {
				String message = jsonObject.getString("MESSAGE");
				showMessageDialog(message, true);
			}

		} catch (Exception e) {
			RestApi.appFailLog("", "", "", "앱 위변조 오류(Exception) > " + e.getMessage());
			Log.e(TAG, "[MainActivity velnerenProcess] Exception " + e.getMessage());
			showMessageDialog(String.format(getResources().getString(R.string.velneren_error), "E2003"), true);
		}
	}

	/**
	 * 메시지 다이얼로그 보여주기
	 *
	 * @param message    show message
	 * @param finishFlag true/false
	 */
	private void showMessageDialog(String message, boolean finishFlag) {
		// The listener is replaced on every call, so the finish behaviour always matches the
		// latest message shown.
		messageView.setText(message);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialog = null;

				// With finishFlag false the dialog is only informational and the activity stays
				// open, as processRegistrationState uses it.
				if (finishFlag) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		dialog.show();
	}

	private void launchAuthenticatedActivity() {
		// processRegistrationState runs at once and synchronously; only the decision to open
		// AuthenticatedActivity waits 500 ms.
		final boolean registered = processRegistrationState();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// failCount is set to 2 by processRegistrationState when the policy has IS_PUSH
				// true, so this opens AuthenticatedActivity only when a push authentication is
				// pending and registration returned true.
				if (registered && AuthConstants.failCount != 0) {
					Bundle bundle = getIntent().getExtras();
					String transaction = (bundle != null) ? bundle.getString("TRANSACTION") : "";
					// failCount is reset before starting the activity so a later pass through this
					// flow does not open it again.
					AuthConstants.failCount = 0;
					Intent intent = new Intent(appContext, AuthenticatedActivity.class);
					intent.putExtra("TRANSACTION", transaction);
					// CLEAR_TOP reuses an existing AuthenticatedActivity instance on the back
					// stack instead of stacking another copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					appContext.startActivity(intent);
				}
			}
		}, 500);
	}

	private void requestOverlayPermission() {
		// Both callbacks continue to launchAuthenticatedActivity, so refusing the permission only
		// affects notifications, not the login flow.
		PermissionListener permissionListener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Toast.makeText(MainActivity.this, "권한 허가", Toast.LENGTH_SHORT).show();
				launchAuthenticatedActivity();
			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
				Toast.makeText(MainActivity.this, "권한 거부\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
				launchAuthenticatedActivity();
			}
		};
		TedPermission.Builder permissionBuilder = TedPermission.with(this);
		permissionBuilder.setPermissionListener(permissionListener);
		permissionBuilder.setRationaleMessage("알림 기능을 사용하기 위해서\n[다른 앱 위에 표시] 권한이 필요합니다.");
		permissionBuilder.setDeniedMessage("권한을 거부하면 알림 기능이 정상적으로 작동되지 않습니다.\n\n[설정] > [권한]에서 권한을 설정하십시오.");
		permissionBuilder.setPermissions("android.permission.SYSTEM_ALERT_WINDOW");
		permissionBuilder.check();
	}

	private void checkOverlayPermission() {
		// The request is made only on API 29 (Q) and above and only when drawing over other apps
		// is not yet allowed; every other case continues immediately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
			requestOverlayPermission();
		} else {
			launchAuthenticatedActivity();
		}
	}

	/**
	 * Computes the APK signing key hash with Utils2.getApkKeyHash and only logs it; if the package
	 * lookup fails, facetsID stays null and "null" is logged.
	 */
	private void logPackageSignature() {
		String facetsID = null;
		try {
			PackageManager pm = getPackageManager();
			String packageName = appContext.getPackageName();
			appContext.getPackageManager();
			int flags = PackageManager.GET_SIGNATURES;
			PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
			// FacetsID 생성
			facetsID = Utils2.getApkKeyHash(packageInfo);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		Log.d(TAG, String.format("PackageName: %s, facetsID: %s", appContext.getPackageName(), facetsID));
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A null active network means no connection at all; either case shows a long toast before
		// returning false, so callers need not warn again.
		if (networkInfo == null || !networkInfo.isConnected()) {
			Toast.makeText(appContext, "네트워크가 불안정 합니다. 네트워크 연결 후 다시 이용해 주세요.", Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads the version shown on the Play Store page and returns true only when it is numerically
	 * greater than the installed versionName.
	 */
	private boolean isUpdateAvailable() {
		boolean result = false;

		//서버버전
		String serverVersion = "";
		String url = "https://play.google.com/store/apps/details?id=kr.co.talsalin.easyauth";
		String headers = "User-Agent:Mozilla/5.0";

		Document doc = null;
		String resBody = HttpUtil.get(url, headers);
		doc = Jsoup.parse(resBody);
		// Version text is looked for inside elements carrying the htlgb class; the first element
		// whose trimmed text fits the pattern wins.
		List<Element> elements = doc.getElementsByClass("htlgb");

		for (int i = 0; i < elements.size(); i++) {
			String serverVersionTmp = elements.get(i).text().trim();
			// 3.1.2 패턴의 버전 문자열을 서버 버전으로 사용
			if (Pattern.matches("^[0-9]{1}.[0-9]{1}.[0-9]{1}$", serverVersionTmp)) {
				serverVersion = serverVersionTmp;
				break;
			}
		}
		// No matching text means the store version is unknown, which is treated as no update
		// needed.
		if (serverVersion.isEmpty()) return false;
		String[] hVer = new String[3];
		int velem = 0;
		StringTokenizer strToken = new StringTokenizer(serverVersion, ".");
		while (strToken.hasMoreElements()) {
			String strTmp = strToken.nextToken();
			if (strTmp.length() > 0) {
				// Each dotted part goes into the next slot of a three-slot array, e.g. "3.1.2"
				// gives {"3","1","2"}.
				hVer[velem] = strTmp;
			}
			velem ++;
		}

		//현재버전
		String appVersion = "";
		String[] aVer = new String[3];

		try {
			PackageManager m = appContext.getPackageManager();
			PackageInfo info = m.getPackageInfo(appContext.getPackageName(), 0);
			appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "[MainActivity isMarketUpdate] NameNotFoundException " + e.getMessage());
		}
		velem = 0;
		strToken = new StringTokenizer(appVersion, ".");
		while (strToken.hasMoreElements()) {
			String strTmp = strToken.nextToken();
			if (strTmp.length() > 0)
				aVer[velem] = strTmp;
			velem ++;
		}

		// Parts are joined and parsed as one number, so "3.1.2" becomes 312; against an installed
		// "3.1.1" (311) the result is true.
		int server_ver = Integer.parseInt(hVer[0] + hVer[1] + hVer[2]);
		int app_ver = Integer.parseInt(aVer[0] + aVer[1] + aVer[2]);

		if (server_ver > app_ver)
			result = true;

		return result;
	}

	/**
	 * VelneRen 인증 시작
	 *
	 */
	private void startVelneRenAuth() {
		Log.d(TAG, "startVelneRen() start");
		// The listener is registered before start so the SDK's single onFinish result is routed
		// either to server verification or to the E2002 dialog.
		VelneRenAuth.setListener(new VelneRenAuth.VelneRenCallback() {
			@Override
			public void onFinish(boolean success, String token, String clientValue, String errorMsg) {
				System.out.println("onVelneRenFinish");
				if (success) {
					runVelneRenProcess(token, clientValue);
				} else {
					RestApi.appFailLog("", "", "", "앱 위변조 오류(검증오류)");
					showMessageDialog(String.format(getResources().getString(R.string.velneren_error), "E2002"), true);
				}
			}
		});

		VelneRenAuth.start(this, "VELNEREN_DEMO", null);
	}

	// 인증 상태를 확인하고 결과에 맞는 페이지 로드
	private boolean processRegistrationState() {
		boolean result = false;

		// Login URL
		String url = "https://signportal.example/app/svc/v2/registerPage";
		String responseJson = "";

		Bundle bundle = getIntent().getExtras();

		// Without intent extras no server call is made and no page is loaded here; the method just
		// returns false.
		if (bundle != null) {
			// When failCount is 2 and a policy is already held, that policy is kept instead of
			// being replaced by the intent's ACCESS_TOKEN.
			if (AuthConstants.failCount != 2 || AuthConstants.currentPolicy == null || AuthConstants.currentPolicy.isEmpty()) {
				AuthConstants.currentPolicy = bundle.getString("ACCESS_TOKEN");
			}

			String resultCode, message;
			JSONObject jsonObject;

			String authMainUrl = "https://signportal.example/app/v2/main";
			// A held access token is checked with the server; otherwise the locally stored member
			// record drives a user lookup.
			if (AuthConstants.currentPolicy != null && !AuthConstants.currentPolicy.isEmpty()) {
				responseJson = RestApi.accessTokenCheck(appContext, AuthConstants.currentPolicy);
			} else {
				EasyAuthMemberVO easyAuthMemberVO = new PolicyDbHelper(appContext, "EasyAuth.db", null, 2).loadPolicy();
				// A stored, non-empty user id means an existing user, so the main page is the
				// default; otherwise the register page is.
				if (easyAuthMemberVO != null && easyAuthMemberVO.getUserId() != null && !easyAuthMemberVO.getUserId().isEmpty()) {
					// MAIN PAGE
					authMainUrl = "https://signportal.example/app/v2/main";
				} else {
					// ID Setting Web Page
					authMainUrl = "https://signportal.example/app/svc/v2/registerPage";
				}
				responseJson = RestApi.getUsers(appContext, easyAuthMemberVO.getOidKey(), easyAuthMemberVO.getSid(), easyAuthMemberVO.getUserId());
			}

			// 처리 중 예외가 나면 이 시점까지 정해진 페이지를 로드
			String targetUrl = authMainUrl;
			try {
				if (responseJson != null && !responseJson.isEmpty()) {
					jsonObject = new JSONObject(responseJson);
					//Result Code, Message
					resultCode = jsonObject.getString("RESULT_CODE");
					message = jsonObject.getString("MESSAGE");
					// Result code "016" clears the user's local info and stores the server's
					// policy. A POLICY object must be present for this. The user is then sent to
					// the register page with the message, and the method returns early without
					// reaching the final load.
					if ("016".equals(resultCode)) {
						if (jsonObject.isNull("POLICY") == false) {
							JSONObject syncJsonObject = jsonObject.getJSONObject("POLICY");
							EasyAuthMemberVO easyAuthVo = new EasyAuthMemberVO(syncJsonObject);
							// Device Id Change App Log
							RestApi.appFailLog(easyAuthVo.getSid(), easyAuthVo.getUserId(), easyAuthVo.getDeviceId(), "디바이스 변경 됨.");
							// Policy DB Delete
							UserInfoHelper userInfoHelper = new UserInfoHelper();
							userInfoHelper.clearUserInfo(appContext, easyAuthVo.getUserKey());
							// Policy DB Update
							PolicyDbHelper policyDbHelper2 = new PolicyDbHelper(appContext, "EasyAuth.db", null, 2);
							policyDbHelper2.updatePolicy(easyAuthVo.getUserKey(), easyAuthVo.toJson().toString());
						}
						targetUrl = url;
						showMessageDialog(message, false);
						webView.loadUrl(url);
						return false;
					}
					if (jsonObject.isNull("POLICY") == false) {
						JSONObject policyObject = jsonObject.getJSONObject("POLICY");
						// The push token saved by the Firebase callback and the current device id
						// are merged into the policy before it is stored.
						policyObject.put("PUSH_TOKEN", AuthConstants.currentUserKey);
						policyObject.put("DEVICE_ID", new DeviceIdProvider().getDeviceId(appContext));
						EasyAuthMemberVO member = new EasyAuthMemberVO(policyObject);
						PolicyDbHelper policyDbHelper2 = new PolicyDbHelper(appContext, "EasyAuth.db", null, 2);
						// A user key with no stored policy rows is treated as unregistered: the
						// register page loads and false is returned early.
						if (policyDbHelper2.countPolicies(member.getUserKey()) == 0) {
							targetUrl = url;
							webView.loadUrl(url);
							return false;
						}
						// OLD POLICY AUTH YN UPDATE
						policyDbHelper2.updateAuthYn("N");
						// POLICY INSERT / UPDATE
						policyDbHelper2.updatePolicyAndAuthYn(member.getUserKey(), member.getPolicy(), "Y");
						String nextUrl = "https://signportal.example/app/v2/main";
						// Only code "0" checks the authentication types; when that check is false,
						// a notice is shown and the auth-type management page is chosen instead of
						// the main page.
						if ("0".equals(resultCode)) {
							// TYPE LIST CHECK
							result = new UserInfoHelper().hasUnusedAuthType(appContext, member.getUserKey());
							if (!result) {
								showMessageDialog(getResources().getString(R.string.auth_no_reg), false);
								nextUrl = "https://signportal.example/app/setup/v2/authTypeMgmt";
							}
						} else {
							nextUrl = authMainUrl;
						}
						targetUrl = nextUrl;
						// IS_PUSH is read only when present; true sets failCount to 2, which
						// launchAuthenticatedActivity then uses to open AuthenticatedActivity.
						if (policyObject.isNull("IS_PUSH") == false && policyObject.getBoolean("IS_PUSH")) {
							// PUSH AUTH
							AuthConstants.failCount = 2;
						}
					}
				}
			} catch(JSONException e) {
				Log.e(TAG, e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}

			// Reached on normal completion or after a caught exception; the early-return cases
			// have already loaded their page.
			webView.loadUrl(targetUrl);
		}

		return result;
	}

	/**
	 *  WebView Setting
	 */
	@SuppressLint("JavascriptInterface")
	private void setupWebView() {
		// Must run before any page is loaded, since the clients, cookie policy and JavaScript
		// bridge set here apply only to later navigations.
		WebSettings mWebSettings = webView.getSettings();    // WebView Setting
		mWebSettings.setSaveFormData(true);
		mWebSettings.setSupportZoom(true);
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setDisplayZoomControls(false);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setGeolocationEnabled(true);
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSupportMultipleWindows(true);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// File URLs are kept from reading other files or other origins on API 16 and above, where
		// these settings exist.
		if (sdkVersion >= 16) {
			mWebSettings.setAllowFileAccessFromFileURLs(false);
			mWebSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		// Compatibility mode lets HTTPS pages load some HTTP subresources on API 21 and above.
		if (sdkVersion >= 21) {
			mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// Before API 21 cookies persist through CookieSyncManager, which must be created here
		// before the sync calls in onPageFinished, onPause and onResume; later versions use
		// CookieManager directly.
		if (sdkVersion < 21) {
			CookieSyncManager.createInstance(this);
		} else {
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (sdkVersion < 21) {
					CookieSyncManager.getInstance().sync();
				} else {
					// Cookies are written to storage after each page so session cookies survive
					// the app being closed.
					CookieManager.getInstance().flush();
				}

				Handler handler = new Handler();
				// The splash image stays visible for 500 ms after the first finished page so the
				// WebView is not shown half-rendered.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.splashImage).setVisibility(View.GONE);
						findViewById(R.id.webViewMain).setVisibility(View.VISIBLE);
					}
				}, 500);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			/**
			 * webview receive ssl error
			 */
			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
				// Either button calls handler.cancel(), so a page with a certificate error is
				// never loaded after this dialog.
				final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
				builder.setMessage(R.string.notification_error_ssl_cert_invalid);
				builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						handler.cancel();
					}
				});

				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});

				builder.create().show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				// Any scheme other than http, https or javascript is parsed as an intent URI and
				// its data string is opened with ACTION_VIEW in a new task. Every outcome,
				// including a parse error or no handling app, returns true, so the WebView itself
				// never tries to load such a URL.
				if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")) {
					//intent 처리 추가
					try {
						Intent myIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						String appUri = myIntent.getDataString();
						Uri marketLaunch = Uri.parse(appUri);
						Intent intent = new Intent(Intent.ACTION_VIEW, marketLaunch);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						return true;
					} catch (URISyntaxException e) {
						Log.d(TAG, "URISyntaxException::: " + e.toString());
						return true;
					} catch (ActivityNotFoundException e) {
						Log.d(TAG, "ActivityNotFoundException::: " + e.toString());
						return true;
					} catch (Exception e) {
						Log.d(TAG, "Exception::: " + e.toString());
						return true;
					}
				} else {
					if (url.startsWith("tel:")) {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							return true;
						}
					} else {
						// Web URLs are reloaded here with a Referer header equal to the target
						// URL, and true is returned because the load has already been issued.
						Map<String, String> extraHeaders = new HashMap<>();
						extraHeaders.put("Referer", url);
						view.loadUrl(request.getUrl().toString(), extraHeaders);
					}
					return true;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")) {
					if (sdkVersion < 21) {
						// Below API 21 the current load is stopped before handing the URL to
						// another app.
						webView.stopLoading();
					}

					//intent 처리 추가
					try {
						Intent myIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						String appUri = myIntent.getDataString();
						Uri marketLaunch = Uri.parse(appUri);
						Intent intent = new Intent(Intent.ACTION_VIEW, marketLaunch);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						return true;
					} catch (URISyntaxException e) {
						Log.d(TAG, "URISyntaxException::: " + e.toString());
						return true;
					} catch (ActivityNotFoundException e) {
						Log.d(TAG, "ActivityNotFoundException::: " + e.toString());
						return true;
					} catch (Exception e) {
						Log.d(TAG, "Exception::: " + e.toString());
						return true;
					}
				} else {
					if (url.startsWith("tel:")) {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							return true;
						}
					} else {
						Map<String, String> extraHeaders = new HashMap<>();
						extraHeaders.put("Referer", view.getUrl());
						view.loadUrl(url);
					}
					return true;
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			// Holds the single popup WebView; onCreateWindow clears the parent's child views
			// first, so there is at most one popup at a time.
			private WebView childWebView;

			@Override
			public void onCloseWindow(WebView window) {
				// Called when page script closes the popup; hiding and removing it returns the
				// user to the main page.
				window.setVisibility(View.GONE);
				webView.removeView(window);
			}

			@SuppressLint("JavascriptInterface")
			@Override
			public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				view.removeAllViews();
				// The popup gets JavaScript and the same "app" bridge as the main WebView, so
				// pages opened in it can call the app too.
				childWebView = new WebView(view.getContext());
				childWebView.getSettings().setJavaScriptEnabled(true);

				// Using this same chrome client lets the popup open and close windows and show
				// alerts like the main page.
				childWebView.setWebChromeClient(this);
				childWebView.setWebViewClient(new WebViewClient());
				childWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				childWebView.addJavascriptInterface(new WebViewInterface(MainActivity.this, appContext), "app");

				childWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						// Below API 21 a non-web scheme is stopped as soon as it starts loading,
						// so only shouldOverrideUrlLoading acts on it.
						if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")) {
							if (sdkVersion < 21) {
								childWebView.stopLoading();
							}
						}
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")) {
							//intent 처리 추가
							try {
								Intent myIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
								String appUri = myIntent.getDataString();
								Uri marketLaunch = Uri.parse(appUri);
								Log.d(TAG, "URI_INTENT_SCHEME::: " + "1");
								Intent intent = new Intent(Intent.ACTION_VIEW, marketLaunch);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								return true;
							} catch (URISyntaxException e) {
								Log.d(TAG, "URISyntaxException::: " + e.toString());
								return true;
							} catch (ActivityNotFoundException e) {
								Log.d(TAG, "ActivityNotFoundException::: " + e.toString());
								return true;
							} catch (Exception e) {
								Log.d(TAG, "Exception::: " + e.toString());
								return true;
							}
						}
						// Returning false lets the popup load web URLs itself.
						return false;
					}
				});

				view.addView(childWebView);
				// The new WebView is handed back through the transport in resultMsg; sending the
				// message completes the window creation WebView asked for.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(childWebView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// A JavaScript alert becomes a native dialog that cannot be cancelled, so the page
				// stays paused until OK confirms the result.
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(appContext);
				builder.setTitle("알림");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});

				builder.setCancelable(false);
				builder.create().show();

				// Returning true tells WebView the alert is handled here and it should not show
				// its own.
				return true;
			}
		});

		//HTML 내부 자바스크립트 function 과 맵핑 시키기 위한 Interface 설정
		webView.addJavascriptInterface(new WebViewInterface(this, appContext), "app");
	}

	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		long gapTime = currentTime - lastBackPressTime;
		// Two presses within 2000 ms exit. For example, presses at 10000 and 11500 ms give a gap
		// of 1500 and close the screen. The first press ever, compared with 0, only shows the
		// toast. A negative gap after a clock change also counts as a first press.
		if (0 <= gapTime && 2000 >= gapTime) {
			// failCount and lastPin are cleared on exit so a pending push authentication or
			// entered PIN does not carry over.
			AuthConstants.failCount = 0;
			AuthConstants.lastPin = "";
			super.onBackPressed();
		} else {
			lastBackPressTime = currentTime;
			Toast.makeText(this, "뒤로 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The static appContext and webView must be set before any other step, because the
		// VelneRen, registration and WebView code reach the activity through them.
		appContext = this;

		webView = findViewById(R.id.webViewMain);

		//다이얼로그
		dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.noti_dlg);
		dialog.setCancelable(false);
		messageView = dialog.findViewById(R.id.noti_contents);
		okButton = dialog.findViewById(R.id.noti_btnOk);

		// Runs only for logging; its result is not used by the rest of startup.
		logPackageSignature();

		//Part of VelneRen.
		Log.d(TAG, "MIIBsQSCASowggEmBBBhbmRyb2lkX3Rlc3RfMDA0BBhrci5jby5zdG9uZXBhc3MuZWFzeWF1dGgEDjIwMTgxMjI4MTAxNjA1BDFodHRwczovL2F1dGguc3NlbnN0b25lLmNvbS9BQVBsdXNBZG1pbjQuMy9hYXBsdXMvBIGiMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDWkx66LAPuV+wDiOwHEoCEJ0wdtCEiPtV1IFjOBrHg1ekga+AWTabbq8IMuPGdn7F7uFBi8/6ZOnUO3K3Re0wf6mXQGNX/3dvmb8U9ukrLouczBRSuKosjuBB+AEwVWd8sagpZQhHxTaJMlACpyeezxLEqXlXCdj7ai1WzmUl0IwIDAQABBBBhbmRyb2lkX3Rlc3RfMDA0BIGAZG/gZhhbbnMiH/h0b1H8eYvYqm5eaisGYdA/F9RiyBZMDS8FoVQfV2sLF5tmGK2fuuDaH2xPeddLrbDa67puo60Sbb1OVVAeE/lujiQW8zym6mL+V9aLTTreCVEBeuPZ3DFN0OcKvvUxxr8xCuKMk6ONZhvKPUPy2N6tFo/VE44=");

		// The AAP service is configured and initialized before startVelneRenAuth begins the
		// integrity check that drives the rest of startup.
		AapService.setConfig("MIIBsQSCASowggEmBBBhbmRyb2lkX3Rlc3RfMDA0BBhrci5jby5zdG9uZXBhc3MuZWFzeWF1dGgEDjIwMTgxMjI4MTAxNjA1BDFodHRwczovL2F1dGguc3NlbnN0b25lLmNvbS9BQVBsdXNBZG1pbjQuMy9hYXBsdXMvBIGiMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDWkx66LAPuV+wDiOwHEoCEJ0wdtCEiPtV1IFjOBrHg1ekga+AWTabbq8IMuPGdn7F7uFBi8/6ZOnUO3K3Re0wf6mXQGNX/3dvmb8U9ukrLouczBRSuKosjuBB+AEwVWd8sagpZQhHxTaJMlACpyeezxLEqXlXCdj7ai1WzmUl0IwIDAQABBBBhbmRyb2lkX3Rlc3RfMDA0BIGAZG/gZhhbbnMiH/h0b1H8eYvYqm5eaisGYdA/F9RiyBZMDS8FoVQfV2sLF5tmGK2fuuDaH2xPeddLrbDa67puo60Sbb1OVVAeE/lujiQW8zym6mL+V9aLTTreCVEBeuPZ3DFN0OcKvvUxxr8xCuKMk6ONZhvKPUPy2N6tFo/VE44=");
		new AapService().setTestMode(false);
		AapService.init(this, false, false);

		startVelneRenAuth();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String url = webView.getUrl();
			// With no URL loaded yet, or a tel: URL, the default key handling in super applies.
			if (url != null && !url.startsWith("tel:")) {
				// 서비스 기본 주소(30자) 이후의 경로
				String header = url.length() >= 30 ? url.substring(30) : "";

				// On the main page Back uses the double-press exit; on /easyAuth and /svc pages
				// the key is ignored; elsewhere WebView history is walked before exiting.
				if (header.indexOf("/v2/main") == 0) {
					onBackPressed();
				} else if (header.indexOf("/easyAuth") == 0) {
					return false;
				} else if (header.indexOf("/svc") == 0) {
					return false;
				}
				// 뒤로가기 할 페이지가 있는지 체크하기
				else if (webView.canGoBack() == true) {
					webView.goBack();
					return false;
				} else {
					onBackPressed();
				}
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Below API 21 cookie syncing is paused while the activity is in the background and
		// resumed in onResume.
		if (sdkVersion < 21) {
			CookieSyncManager.getInstance().stopSync();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sdkVersion < 21) {
			CookieSyncManager.getInstance().startSync();
		}
	}
}
