/*
 * Base for the app's Robolectric tests. One local API server runs for the whole class, and its URL
 * goes into the system properties that the tests use to point the app at its server and privacy
 * links. Before each test, the server link, the VPN state and the ad switches are reset, since
 * they live in statics and would otherwise leak between tests. After each test, every activity
 * started through launch is destroyed. waitFor spins the main looper until a condition holds.
 */
package vpn.master;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.InterstitialAd;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

/** Runs the app under Robolectric against the API stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static ApiServer server;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The URL is always read back from server.url() rather than built from the 0 passed here.
        server = new ApiServer(0);
        System.setProperty("PrivacyPolicyLink", server.url() + "privacy");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetSettings() {
        // Reset on every test, because tests point ServerLink at a missing path or at a closed
        // port.
        System.setProperty("ServerLink", server.url());
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        AdLoader.setTestAd(null);
        InterstitialAd.setTestAd(false);
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : launched) {
            // An activity that is already destroyed is skipped, so it is not destroyed twice.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Robolectric's setup runs create, start, postCreate, resume and visible, so the returned
        // activity is already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and idles the main looper on each pass, so posted callbacks and
        // background results get delivered; it fails the test after 60 s.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
