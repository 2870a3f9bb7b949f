package app.keypad;

import android.content.Context;
import android.util.Log;
import android.view.View;
import app.activation.ui.AlertDialogs;

/***
 * KeyPad 를 보여주는 Util.
 */
public class SecureKeyPad extends KeyPadBase {
	/**
	 * Created lazily without synchronization.
	 */
	static SecureKeyPad instance = null;

	private SecureKeyPad() {
	}

	public static SecureKeyPad getInstance() {
		if(instance == null) {
			instance = new SecureKeyPad();
		}

		return instance;
	}

	/**
	 * initialize
	 * 
	 * @param context
	 *            보안키패드를 보여주기 위해 필요한 Context.
	 * @param listener
	 *            KeyPadListener 인터페이스를 구현한 보안키패드 콜백 리스너
	 * @param anchorView
	 *            보안키패드를 띄우고자 하는 대상 View.
	 * @param offsetY
	 *            타이틀 이미지의 y 위치. px 단위.
	 * @param height
	 *            타이틀 이미지 높이. px 단위.
	 * @param cellWidth
	 *            버튼 한 칸의 폭. px 단위.
	 * @param cellHeight
	 *            버튼 한 칸의 높이. px 단위.
	 * 
	 */

	public void initLicensed(final Context context, //
			final KeyPadListener listener, //
			View anchorView, //
			int offsetY, //
			int height, //
			int cellWidth, //
			int cellHeight //
	) {
		// Without an earlier successful LicenseCheck.checkLicense, no settings are stored and an
		// error dialog is shown instead.
		if (!LicenseCheck.isLicensed()) {
			// 라이선스 점검 오류시 처리
			Log.e("KeyPad", "License error");
			AlertDialogs.showError(context,"LICESNE ERROR");
			return;
		}
		
		super.init(context, listener, anchorView, offsetY, height, cellWidth, cellHeight);
	}

	public void start() {
		// Resets the retry counter so that each start gets the full number of retries.
		runCount = 0;
		super.show();
		showing = true;
	}

	public void stop() {
		// Repeated stop calls do nothing until the next start.
		if(showing == false) {
			return;
		}
		showing = false;
		super.dismissPopups();
	}
}
