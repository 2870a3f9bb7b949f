/*
 * Drives the SecureKeyPad singleton's button grid through Robolectric and checks the
 * SecureInputBuffer it fills by decrypting the buffer's Base64 SEED export with a fixed key and
 * IV. The helpers find digit buttons by view id, which is the digit's own value. The listener
 * records each callback as inputType followed by count.
 */
package app.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pki.crypto.SeedCipher;

/** The keypad past its licence gate: the shuffled grid, the masked buffer and its SEED export. */
@RunWith(RobolectricTestRunner.class)
public class SecureKeyPadTest {
    /**
     * Both are 16 bytes, the SEED key and block size; the second test shows that a 15-byte key is
     * refused.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes(), IV = "fedcba9876543210".getBytes();

    public static class PinActivity extends Activity implements KeyPadListener {
        final List<String> results = new ArrayList<>();

        @Override
        public void onResult(String inputType, int count) {
            results.add(inputType + count);
        }
    }

    /**
     * The MIME decoder tolerates line breaks in the Base64 text, and decryption uses the same KEY
     * and IV that were passed to encryptToBase64.
     */
    static String decrypt(String b64) throws Exception {
        return new String(new SeedCipher().decrypt(Base64.getMimeDecoder().decode(b64), KEY, IV));
    }

    /** The digit buttons in grid order; the last row is shuffle, a digit, delete. */
    static List<View> digits(TableLayout grid) {
        List<View> list = new ArrayList<>();
        // Walks the 4×3 grid, where only ImageButton children count as digits, so the last row's
        // shuffle and delete controls are skipped.
        for (int r = 0; r < 4; r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < 3; c++) {
                if (row.getChildAt(c) instanceof ImageButton) {
                    list.add(row.getChildAt(c));
                }
            }
        }
        return list;
    }

    static View digit(TableLayout grid, int d) {
        for (View v : digits(grid)) {
            if (v.getId() == d) {
                return v;
            }
        }
        throw new AssertionError(d);
    }

    @Test
    public void theButtonsFillTheBufferAndTellTheListener() throws Exception {
        PinActivity activity = Robolectric.setupActivity(PinActivity.class);
        SecureKeyPad pad = SecureKeyPad.getInstance();
        // past the licence gate: the settings that initLicensed stores once the licence passes
        pad.init(activity, activity, activity.findViewById(android.R.id.content), 100, 60, 120, 80);
        pad.start();
        // The grid is a private field of KeyPadBase, so it is read by reflection.
        Field f = KeyPadBase.class.getDeclaredField("container");
        f.setAccessible(true);
        TableLayout grid = (TableLayout) f.get(pad);
        ViewGroup lastRow = (ViewGroup) grid.getChildAt(3);

        List<View> order = digits(grid);
        // Ten distinct buttons, one for each digit from 0 to 9.
        assertEquals(10, new HashSet<>(order).size());
        for (int d : new int[] {2, 0, 2, 6}) {
            digit(grid, d).performClick();
        }
        // A shuffle may by chance keep the same order, so it is pressed up to five times until the
        // order changes.
        for (int i = 0; i < 5 && order.equals(digits(grid)); i++) {
            lastRow.getChildAt(0).performClick();
        }
        assertNotEquals(order, digits(grid));
        lastRow.getChildAt(2).performClick();
        // Each digit press reports "*" and the new count, and delete reports the remaining count
        // with an empty type, giving "3" after four digits.
        assertEquals(List.of("*1", "*2", "*3", "*4", "3"), activity.results);
        // Delete removed the last 6, so the export holds 2, 0, 2.
        assertEquals("202", decrypt(pad.inputBuffer.encryptToBase64(KEY, IV)));

        digit(grid, 5).performClick();
        // After the export emptied the buffer, one more digit is added; a long press on delete
        // then reports count 0, and the next export is an empty string rather than a cipher text.
        lastRow.getChildAt(2).performLongClick();
        assertEquals("0", activity.results.get(activity.results.size() - 1));
        assertEquals("", pad.inputBuffer.encryptToBase64(KEY, IV));
        pad.stop();
    }

    @Test
    public void theBufferKeepsDigitsMaskedAndExportsThemUnderTheAppsKey() throws Exception {
        // The buffer is a singleton shared with the keypad, so it is cleared first.
        SecureInputBuffer buffer = SecureInputBuffer.getInstance();
        buffer.clear();
        for (int d : new int[] {4, 0, 9, 1}) {
            buffer.append(d);
        }
        for (int i = 0; i < 4; i++) {
            // None of the stored values equals its digit's character, so the digits are never held
            // as plain text.
            assertNotEquals("4091".charAt(i), (char) buffer.inputValues[i]);
        }
        buffer.removeLast();
        // Exporting consumes the buffer: once "409" comes back, the count is 0 and a second export
        // is empty.
        assertEquals("409", decrypt(buffer.encryptToBase64(KEY, IV)));
        assertEquals(0, buffer.inputCount);
        assertEquals("", buffer.encryptToBase64(KEY, IV));

        buffer.append(1);
        // With one digit buffered, a 15-byte key and a null IV each make the export throw.
        assertThrows(Exception.class, () -> buffer.encryptToBase64(new byte[15], IV));
        assertThrows(Exception.class, () -> buffer.encryptToBase64(KEY, null));
    }
}
