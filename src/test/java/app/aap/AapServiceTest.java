/*
 * Confirms that AapService.start throws with the exact message "strPackageLic is null." when the
 * package licence is null.
 */
package app.aap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The integrity client's licence gate as the app meets it. */
@RunWith(RobolectricTestRunner.class)
public class AapServiceTest {

    @Test
    public void startRefusesTheNullLicenceTheAppPasses() {
        try {
            new AapService().start(RuntimeEnvironment.getApplication(), "VELNEREN_DEMO", null, false);
            // fail throws an AssertionError, which is not an Exception, so the catch below cannot
            // swallow it.
            fail();
        } catch (Exception e) {
            assertEquals("strPackageLic is null.", e.getMessage());
        }
    }
}
