/*
 * Builds NotiDIalogActivity with a message extra and checks two things: the noti_contents view
 * shows that text exactly, and a click on noti_btnOk leaves the activity finishing.
 */
package kr.co.talsalin.easyauth.notiDialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.talsalin.easyauth.R;

/** The notice screen shows the message it is given and closes on OK. */
@RunWith(RobolectricTestRunner.class)
public class NotiDIalogActivityTest {

    @Test
    public void showsItsMessageAndClosesOnOk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotiDIalogActivity.class).putExtra("message", "점검 중입니다.");
        // setup() runs create, start, resume and visible, so the views exist before findViewById
        // is called.
        NotiDIalogActivity activity = Robolectric.buildActivity(NotiDIalogActivity.class, intent).setup().get();

        assertEquals("점검 중입니다.", ((TextView) activity.findViewById(R.id.noti_contents)).getText().toString());
        activity.findViewById(R.id.noti_btnOk).performClick();
        assertTrue(activity.isFinishing());
    }
}
