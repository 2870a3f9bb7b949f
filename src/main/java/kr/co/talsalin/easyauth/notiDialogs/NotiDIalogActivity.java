/*
 * Shows a dimmed, untitled dialog-style screen with the "message" extra from its launching intent
 * and closes when OK is pressed.
 */
package kr.co.talsalin.easyauth.notiDialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import kr.co.talsalin.easyauth.R;

public class NotiDIalogActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or the title feature cannot be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // A new LayoutParams replaces the window's attributes, dimming what lies behind by 0.7.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.noti_dlg);
		
		Intent intent = getIntent();
		
		// The launching intent must carry an extras bundle; a bundle without "message" shows empty
		// text.
		String message = intent.getExtras().getString("message");
		
		TextView textNoti = findViewById(R.id.noti_contents);
		textNoti.setText(message);

		Button btnOk = findViewById(R.id.noti_btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
