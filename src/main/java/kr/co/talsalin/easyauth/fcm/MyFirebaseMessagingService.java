/*
 * Handles incoming push messages and either opens the splash screen at once or posts a
 * notification that opens it. onMessageReceived passes the data map to handleMessage, which builds
 * the launch intent, resets shared state in AuthConstants and then chooses a path from the screen,
 * overlay-permission and keyguard state. showNotification registers the channel on Android O and
 * later, or raises a stored launcher badge count on older versions. onNewToken keeps the refreshed
 * registration token in AuthConstants.currentUserKey, and the wake lock lives in a static field
 * shared by every service instance.
 */
package kr.co.talsalin.easyauth.fcm;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.activitys.SplashActivity;
import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.Utils2;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Static, so every service instance checks the same lock; toggleWakeLock leaves it null again
	 * before returning.
	 */
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Reads the stored count from the "pref" store, adds one, broadcasts the new value with the
	 * package and launcher activity name, and saves it back. A missing, empty or non-numeric value
	 * counts as 0, so a stored "abc" broadcasts and saves 1.
	 */
	private void updateBadgeCount() {
		String badgeCount = Utils2.getPrefValue(this, "pref", "badge_count");
		if (badgeCount == null || badgeCount.isEmpty()) {
			badgeCount = "0";
		}

		int iBadgeCount = 0;
		try {
			iBadgeCount = Integer.parseInt(badgeCount);
		} catch (NumberFormatException ignore) {
		}

		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		iBadgeCount++;
		badgeIntent.putExtra("badge_count", iBadgeCount);
		badgeIntent.putExtra("badge_count_package_name", getPackageName());
		badgeIntent.putExtra("badge_count_class_name", Utils2.getLauncherActivityName(this));
		sendBroadcast(badgeIntent);

		Utils2.savePref(this, "pref", "badge_count", String.valueOf(iBadgeCount));
	}

	/**
	 * The channel id must match the id given to NotificationCompat.Builder in showNotification, or
	 * notifications on O and later are posted to a channel that does not exist.
	 */
	private NotificationChannel createNotificationChannel() {

		NotificationChannel notificationChannel = new NotificationChannel("easyauth_channel", "easyauth", NotificationManager.IMPORTANCE_HIGH);

		notificationChannel.enableVibration(true);
		notificationChannel.enableLights(true);
		notificationChannel.setLightColor(Color.GREEN);
		notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
		// Private visibility hides the title and body on a secure lock screen.
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		return notificationChannel;
	}

	private void showNotification(Intent intent, String title, String body) {

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from O on, so the badge counter below is raised only on older
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(createNotificationChannel());
		} else {
			updateBadgeCount();
		}

		// The current time cut down to an int gives each notification its own request code, so a
		// new PendingIntent does not overwrite the extras of an earlier one that is still shown.
		int requestID = (int) System.currentTimeMillis();
		int flags = PendingIntent.FLAG_UPDATE_CURRENT; // 항상 최근 값으로 셋팅한다.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestID, intent, flags);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		//notification msg
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "easyauth_channel");
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setSmallIcon(R.mipmap.appicon);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(body);
		notificationBuilder.setAutoCancel(true);
		// 2 is the maximum priority, which gives heads-up display on versions before O, where
		// channel importance does not apply.
		notificationBuilder.setPriority(2);
		notificationBuilder.setColor(Color.WHITE);
		notificationBuilder.setSound(soundUri);
		notificationBuilder.setContentIntent(pendingIntent);

		// The fixed id 0 makes each new notification replace the one before instead of stacking.
		manager.notify(0, notificationBuilder.build());

	}

	@SuppressLint("InvalidWakeLockTag")
	private void toggleWakeLock(PowerManager pm) {
		if (MyFirebaseMessagingService.wakeLock == null) {
			MyFirebaseMessagingService.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "hi");
			MyFirebaseMessagingService.wakeLock.acquire();
		}

		if (MyFirebaseMessagingService.wakeLock != null) {
			MyFirebaseMessagingService.wakeLock.release();
			MyFirebaseMessagingService.wakeLock = null;
		}
	}
	@SuppressLint("InvalidWakeLockTag")
	private void handleMessage(Map<String, String> object) {

		String title = object.get("title");
		String body = object.get("body");

		String action = object.get("ACTION");
		String accessToken = object.get("ACCESS_TOKEN");

		Intent intent = new Intent(this, SplashActivity.class);

		// NEW_TASK is needed to start an activity from a service. CLEAR_TOP with SINGLE_TOP reuses
		// a splash instance already on top, and that instance receives these extras.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP // 이동하려는 액티비티 위의 모든 액티비티 제거
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("ACCESS_TOKEN", accessToken);
		intent.putExtra("ACTION", action);

		if ("SIGN".equals(action)) {
			intent.putExtra("TRANSACTION", object.get("TRANSACTION"));
		}

		// Set before either path, so the screen opened from this message starts with failCount 2,
		// the message's access token as currentPolicy and an empty lastPin.
		AuthConstants.failCount = 2;
		AuthConstants.currentPolicy = accessToken;
		AuthConstants.lastPin = "";

		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE );

		boolean isScreenOn = false;

		// isInteractive exists only from API 20 on, so older versions use isScreenOn.
		if (Build.VERSION.SDK_INT < 20) {
			isScreenOn = pm.isScreenOn();
		} else {
			isScreenOn = pm.isInteractive();
		}

		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		boolean isPhoneLocked = mKeyguardManager.inKeyguardRestrictedInputMode();

		// With the screen off, the screen is woken briefly and a notification is still posted.
		// With the screen on, the activity is started directly only if overlays are allowed and
		// the keyguard is not showing; otherwise the code falls through to the notification.
		if(!isScreenOn) {
			toggleWakeLock(pm);
		} else {
			boolean canDrawOverlay = true;
			// From Q on, starting an activity from the background is limited, and overlay
			// permission is what lets the direct launch go ahead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (!Settings.canDrawOverlays(this)) {
					canDrawOverlay = false;
				}
			}

			if (canDrawOverlay && !isPhoneLocked) {
				startActivity(intent);
				return;
			}
		}

		showNotification(intent, title, body);

	}

	@Override
	@SuppressLint("InvalidWakeLockTag")
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		// Messages are only passed on when the data has entries or a notification part is present.
		if (remoteMessage.getData().size() > 0
				|| remoteMessage.getNotification() != null) {
			// With only a notification part the data map is empty, so the notification is shown
			// with null title and body.
			handleMessage(remoteMessage.getData());
		}
	}

	@Override
	public void onNewToken(String refreshedToken) {
		super.onNewToken(refreshedToken);

		AuthConstants.currentUserKey = refreshedToken;
	}
}
