/*
 * Checks the speed test screen. It opens from the main screen's button, shows an error toast when
 * the server link has nothing for it, and otherwise runs a download test and then an upload test,
 * showing both speeds.
 */
package vpn.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SpeedTestActivityTest extends AppTestCase {

    @Test
    public void startRunsTheDownloadThenTheUploadTestAgainstTheServersUrl() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        main.speedTestButton.performClick();
        // This started intent is reused to launch the screen, so it carries whatever the main
        // screen put in it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SpeedTestActivity.class.getName(), open.getComponent().getClassName());

        System.setProperty("ServerLink", server.url() + "missing/");
        SpeedTestActivity unknown = launch(SpeedTestActivity.class, open);
        // Against the missing path, the click only shows the error toast.
        unknown.startButton.performClick();
        assertEquals("Error please try again later.", ShadowToast.getTextOfLatestToast());

        System.setProperty("ServerLink", server.url());
        ActivityController<SpeedTestActivity> controller = Robolectric.buildActivity(SpeedTestActivity.class, open).setup();
        SpeedTestActivity activity = controller.get();
        // The download URL arrives from the server after setup, so Start waits for it.
        waitFor(() -> activity.downloadUrl != null);
        activity.startButton.performClick();
        assertEquals("Testing…", activity.startButton.getText().toString());
        // leaving the screen stops the test; coming back runs it again
        waitFor(() -> activity.downloadTester != null);
        // Pausing mid-test stops it and resuming runs it again; the button is enabled again only
        // after both runs finish.
        controller.pause().resume();
        waitFor(() -> activity.startButton.isEnabled());
        // Speeds are shown as bare numbers, so they parse as floats.
        assertTrue(Float.parseFloat(activity.downSpeedText.getText().toString()) > 0);
        assertTrue(Float.parseFloat(activity.upSpeedText.getText().toString()) > 0);
        assertEquals("Restart", activity.startButton.getText().toString());
        controller.pause().stop().destroy();
    }
}
