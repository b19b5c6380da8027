/*
 * Drives MainActivity under Robolectric against the local API server. It covers server loading and
 * selection, failure and retry, the server chooser with its ads, connecting through the VPN
 * service, the privacy link, and how the disconnect broadcast and the lifecycle keep the controls
 * in step. Each test switches the ServerLink property between the working server, a missing path
 * and a closed port. waitFor idles the main looper until background results arrive. Values saved
 * through Hawk carry over between launches within a test, which the last-connected check relies
 * on.
 */
package vpn.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.orhanobut.hawk.Hawk;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

public class MainActivityTest extends AppTestCase {

    /**
     * Returns only once a server is selected, which means the server list has loaded.
     */
    private MainActivity launchAndLoad() throws InterruptedException {
        MainActivity activity = launch(MainActivity.class, null);
        waitFor(() -> activity.selectedServer != null);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startSelectsTheNearestServerAndPlacesAPlaceholderAfterEverySeventh() throws Exception {
        MainActivity activity = launchAndLoad();
        assertFalse(activity.isFinishing());
        // Amsterdam and Milan are nearest (3.2), Amsterdam has fewer clients; London (3.4) has fewest
        assertEquals("Amsterdam", activity.countryText.getText().toString());
        assertEquals("Milan", activity.servers.get(1).getName());
        assertEquals("London", activity.servers.get(2).getName());
        // 17 entries, with placeholders at 7 and 15, leaves 15 server rows.
        assertEquals(17, activity.servers.size());
        assertTrue(activity.servers.get(7).isSelected());
        assertTrue(activity.servers.get(15).isSelected());
        assertEquals("Connect", activity.connectButton.getText().toString());
        assertFalse(activity.disconnectButton.isEnabled());

        // A saved last-connected address makes the next launch pick that server instead of the
        // nearest; this address belongs to Paris in the server data.
        Hawk.put("last_connected", "198.51.100.12");
        assertEquals("Paris", launchAndLoad().countryText.getText().toString());
    }

    @Test
    public void aFailedServerListIsRetriedOrOffersARefreshAndAFailedConnectOffersConnectAgain() throws Exception {
        // Binding and then closing a loopback socket yields a port that refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String refused = "https://localhost:" + closed.getLocalPort() + "/";
        closed.close();
        System.setProperty("ServerLink", refused);
        MainActivity activity = launch(MainActivity.class, null);
        // The progress bar going away marks the first, failed attempt as over.
        waitFor(() -> activity.serverProgressBar.getVisibility() == View.GONE);
        System.setProperty("ServerLink", server.url());
        // After the link is restored, 500 ms of main-looper time lets the retry run against the
        // working server.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(() -> activity.selectedServer != null);

        // a failed connect request is reported and offers Connect again
        System.setProperty("ServerLink", server.url() + "missing/");
        // The server has nothing at this path, so the connect request fails.
        activity.connectButton.performClick();
        waitFor(() -> activity.connectButton.isEnabled());
        // Then comes a refused connection; after each failure the button is enabled again.
        System.setProperty("ServerLink", refused);
        activity.connectButton.performClick();
        waitFor(() -> activity.connectButton.isEnabled());
        assertEquals("Connect", activity.connectButton.getText().toString());
        assertEquals(activity.getString(R.string.we_face_an_issue_in_the_main_server), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, the next launch skips loading and its label offers a refresh.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = launch(MainActivity.class, null);
        waitFor(() -> offline.countryText.getVisibility() == View.VISIBLE);
        assertEquals("Click to refresh", offline.countryText.getText().toString());
        assertEquals(offline.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChooserReloadsAnEmptyListShowsAdsAndConnectsToTheTappedServer() throws Exception {
        UnifiedNativeAd ad = new UnifiedNativeAd();
        ad.headline = "Stand-in ad";
        // From here every AdLoader load delivers this ad.
        AdLoader.setTestAd(ad);
        System.setProperty("ServerLink", server.url() + "missing/");
        MainActivity activity = launch(MainActivity.class, null);
        // The missing path leaves the list empty, so the label becomes the refresh prompt.
        waitFor(() -> "Click to refresh".equals(activity.countryText.getText().toString()));
        assertEquals(activity.getString(R.string.we_face_an_issue_in_the_main_server), ShadowToast.getTextOfLatestToast());
        // With no server selected, Connect only shows a toast and its label stays Connect.
        activity.connectButton.performClick();
        assertEquals("Please select server first.", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", activity.connectButton.getText().toString());

        System.setProperty("ServerLink", server.url());
        // Opening the chooser while the list is empty reloads it, now from the restored link.
        activity.serversLayout.performClick();
        waitFor(() -> activity.selectedServer != null);
        // 10 ms of looper time runs the posted ad delivery that fills the banner.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals("Stand-in ad", text(activity.bannerAdLayout, R.id.ad_headline));
        ListView list = activity.serversDialog.findViewById(R.id.servers_list);
        assertEquals(17, list.getAdapter().getCount());
        // Row 2 is London; the assertion reads its country code gb from the flag view's content
        // description.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("London", text(row, R.id.country));
        assertEquals("gb", row.findViewById(R.id.flag).getContentDescription());
        // Row 7 is a placeholder; with one ad, 7/8 % 1 = 0 picks it.
        ViewGroup placeholder = (ViewGroup) list.getAdapter().getView(7, null, list);
        assertEquals("Stand-in ad", text(placeholder, R.id.ad_headline));

        SwipeRefreshLayout pull = activity.serversDialog.findViewById(R.id.pullToRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(pull.isRefreshing());
        waitFor(() -> !pull.isRefreshing());

        // Tapping London saves its address, shows it, closes the chooser and starts connecting.
        list.performItemClick(row, 2, 2);
        assertEquals("198.51.100.13", Hawk.get("last_connected"));
        assertEquals("London", activity.countryText.getText().toString());
        assertFalse(activity.serversDialog.isShowing());
        assertEquals("Connecting…", activity.connectButton.getText().toString());
    }

    @Test
    public void connectFetchesTheSelectedServersConfigAndDisconnectStopsTheEngine() throws Exception {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), OpenVPNService.class);
        // The created service is registered as the answer to bindService, so the activity's
        // binding reaches this engine.
        ServiceController<OpenVPNService> engine = Robolectric.buildService(OpenVPNService.class, bind).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OpenVPNService.class), engine.get().onBind(bind));
        MainActivity activity = launchAndLoad();
        // Consuming this intent leaves the one that connect starts as the next started service.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // onResume's bind
        activity.connectButton.performClick();
        assertEquals("Connecting…", activity.connectButton.getText().toString());
        // vpnProfile is set once the selected server's config has been fetched.
        waitFor(() -> activity.vpnProfile != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(70, consent.requestCode);
        // Returning RESULT_OK to the request with code 70 answers the VPN consent and lets the
        // connect go on.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals("198.51.100.11", activity.vpnProfile.remoteHost);
        assertEquals("user1", activity.vpnProfile.mUsername);
        assertTrue(activity.vpnProfile.mAllowedAppsVpn.contains(activity.getPackageName()));

        // Running the started intent through the service moves VpnStatus to connected, which the
        // screen follows.
        engine.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        assertEquals("Connected", activity.connectButton.getText().toString());
        assertTrue(activity.disconnectButton.isEnabled());
        VpnStatus.updateByteCount(1000, 2000);
        long transmitted = Hawk.get("total_transmitted", 0L);
        // Totals go from 1000 in / 2000 out to 3048 / 6096. The up totals show as 6.0 kB and the
        // down totals as 3.0 kB. The differences, 4096 out and 2048 in, show as 2.0 and 1.0 kB/s.
        VpnStatus.updateByteCount(3048, 6096);
        assertEquals("2.0 kB/s", activity.upstreamText.getText().toString());
        assertEquals("6.0 kB", activity.upBandwidthText.getText().toString());
        assertEquals("1.0 kB/s", activity.downstreamText.getText().toString());
        assertEquals("3.0 kB", activity.downBandwidthText.getText().toString());
        // 9144 is 3048 + 6096, the second update's totals.
        assertEquals(transmitted + 9144, (long) Hawk.get("total_transmitted", 0L));

        // the connect click showed the rate prompt; its button opens the store page
        Dialog rate = ShadowDialog.getLatestDialog();
        // The rate button opens the market URI, records is_rating and closes the prompt.
        rate.findViewById(R.id.rate_app).performClick();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(Hawk.get("is_rating", false));
        assertFalse(rate.isShowing());

        activity.disconnectButton.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancel only closes the confirm dialog, and the VPN stays connected.
        confirm.findViewById(R.id.cancel_button).performClick();
        assertFalse(confirm.isShowing());
        assertEquals("CONNECTED", VpnStatus.getLastState());
        activity.disconnectButton.performClick();
        // Confirming stops the engine: the state goes to NOPROCESS, the buttons reset and the
        // rates read zero.
        confirm.findViewById(R.id.disconnect_button).performClick();
        assertEquals("NOPROCESS", VpnStatus.getLastState());
        assertEquals("Connect", activity.connectButton.getText().toString());
        assertFalse(activity.disconnectButton.isEnabled());
        assertEquals("0 B/s", activity.upstreamText.getText().toString());
        // the rate prompt was taken, so the share prompt follows
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.share_dialog).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser; the intent it wraps carries the text, and has_shared
        // is saved.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I use VPN Master, a fast and free VPN. Try it too!", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(Hawk.get("has_shared", false));
    }

    @Test
    public void privacyPolicyOpensTheLinkInABrowser() throws Exception {
        MainActivity activity = launch(MainActivity.class, null);
        // No waiting is needed, because the link comes from PrivacyPolicyLink, set once in
        // startServer.
        activity.privacyPolicyText.performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(server.url() + "privacy", browse.getDataString());
    }

    @Test
    public void theDisconnectBroadcastAndTheLifecycleKeepTheControlsInStep() throws Exception {
        // Makes the interstitial ready; AppTestCase turns it off again before the next test.
        InterstitialAd.setTestAd(true);
        // Built directly rather than through launch, so this test drives pause, stop and destroy
        // itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The resume inside setup binds exactly one service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // Setting the state in VpnStatus is enough for the screen to show connected, with no
        // engine running.
        VpnStatus.updateStateString("CONNECTED", "", R.string.connected, ConnectionStatus.LEVEL_CONNECTED);
        activity.disconnectButton.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.disconnect_button).performClick();
        // the interstitial is shown in place of the rate prompt
        assertEquals(confirm, ShadowDialog.getLatestDialog());
        assertFalse(activity.disconnectButton.isEnabled());

        VpnStatus.updateStateString("CONNECTED", "", R.string.connected, ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(activity.disconnectButton.isEnabled());
        activity.sendBroadcast(new Intent(MainActivity.DISCONNECT_ACTION));
        // The broadcast is delivered on the main looper, hence the idle before checking.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.disconnectButton.isEnabled());
        assertEquals("Connect", activity.connectButton.getText().toString());

        // VpnStatus still says CONNECTED after the broadcast, so resuming reads it and brings the
        // label back to Connected.
        controller.pause().resume();
        assertEquals("Connected", activity.connectButton.getText().toString());
        controller.pause().stop().destroy();
        // After destroy, state changes no longer reach the activity, and all its receivers have
        // been unregistered.
        VpnStatus.updateStateString("NOPROCESS", "", R.string.connect, ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals("Connected", activity.connectButton.getText().toString());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
