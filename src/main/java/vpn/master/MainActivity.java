/*
 * Runs the main screen of a VPN client. It fetches a server list over Retrofit, lets the user pick
 * a server in a full-screen dialog, then fetches that server's OpenVPN config, turns it into a
 * VpnProfile and starts the OpenVPN engine after VPN permission is granted. Engine state comes
 * back through VpnStatus listeners and a DISCONNECT_ACTION broadcast, and both end in
 * setConnectionState, which switches the connect, disconnect and allowed-apps controls. A binding
 * to OpenVPNService, made in onResume and released in onPause, supplies vpnService, which is used
 * to stop the tunnel. Native ads, an interstitial and rate and share prompts are layered on the
 * connect and disconnect flows, and Hawk flags record which prompts the user has already acted on.
 */
package vpn.master;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.haipq.android.flagkit.FlagImageView;
import com.orhanobut.hawk.Hawk;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vpn.master.Native.App;
import vpn.master.adapter.ServerAdapter;
import vpn.master.api.ServerApi;
import vpn.master.util.AppRater;
import vpn.master.model.ServerInfo;
import vpn.master.model.ServerResponse;
import vpn.master.net.ServerApiFactory;
import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

/**
 * Views, dialogs, ad loaders and the server list are created once in onCreate and its init
 * helpers, and every handler below reads them through these fields.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Action of the broadcast that vpnStateReceiver listens for. The receiver is registered in
     * onCreate, so any sender of this action makes the screen show the disconnected state.
     */
    public static String DISCONNECT_ACTION = "vpn.master.disconnect";
    ProgressBar serverProgressBar;
    Button connectButton;
    RelativeLayout statisticsLayout;
    TextView upstreamText, upBandwidthText, downstreamText, downBandwidthText, privacyPolicyText;
    LinearLayout serversLayout;
    Button allowedAppsButton, speedTestButton, disconnectButton;
    /**
     * The same list instance is handed to ServerAdapter in initServersDialog, so loadServers
     * clears and refills it in place rather than replacing it. It holds real servers plus
     * placeholder entries, and list positions index straight into it.
     */
    List<ServerInfo> servers;
    FlagImageView flagImage;
    TextView countryText;
    ListView serversList;
    Dialog serversDialog, disconnectDialog, rateUsDialog, shareAppDialog;
    /**
     * Profile built by the last successful config fetch. onActivityResult reads it when permission
     * is granted, so it must be assigned before requestVpnPermission runs.
     */
    VpnProfile vpnProfile;
    /**
     * Null until a server is picked by the user, auto-selected or restored from last_connected.
     * onConnectClicked refuses to start without it, and its id is what the per-server request
     * sends.
     */
    ServerInfo selectedServer;
    /**
     * Set when the service binding arrives and cleared when it drops, so it may be null. Each use
     * below checks it first.
     */
    private IOpenVPNServiceInternal vpnService;
    /**
     * Stays true only until a load finds servers already in the list. After that, loadServers no
     * longer picks the top-sorted server by itself.
     */
    boolean autoSelect = true;
    boolean hasConnected = false;
    /**
     * Intent that started the activity, read again in onResume. loadServers clears its
     * auto_connect extra after a successful list load.
     */
    private Intent launchIntent;
    private SwipeRefreshLayout swipeRefresh;
    private InterstitialAd interstitialAd;
    RelativeLayout bannerAdLayout;
    AdLoader mainAdLoader;
    AdLoader serverListAdLoader;
    AdLoader disconnectAdLoader;
    /**
     * Shared with ServerAdapter. Ads from both the server-list loader and the main loader are
     * appended here, and the adapter is notified after each one.
     */
    List<UnifiedNativeAd> nativeAds;
    ServerAdapter serverAdapter;

    /**
     * VpnStatus may report byte counts off the main thread, so the figures are handed to
     * updateStatistics on the UI thread. The download pair fills the in arguments and the upload
     * pair fills the out arguments.
     */
    VpnStatus.ByteCountListener byteCountListener = new VpnStatus.ByteCountListener() {
        @Override
        public void updateByteCount(long upbuts, long downbuts, long upKByteCount, long downKBytesCount) {
            MainActivity.this.runOnUiThread(() -> forwardStatistics(downKBytesCount, downbuts, upKByteCount, upbuts));
        }

        private void forwardStatistics(long deltaIn, long speedIn, long deltaOut, long speedOut) {
            updateStatistics(deltaIn, speedIn, deltaOut, speedOut);
        }
    };
    /**
     * On every state change the controls are rebuilt from VpnStatus.isVPNActive(). Only the
     * CONNECTED state also changes the connect button's label.
     */
    VpnStatus.StateListener statusListener = new VpnStatus.StateListener() {
        @Override
        public void setConnectedVPN(String uuid) {
            /* NOOP */
        }

        @Override
        public void updateState(String state, String msg, int resId, ConnectionStatus level) {
            // The controls are refreshed first, so that the Connected label below is not reset.
            runOnUiThread(() -> refreshState());
            if (state.equals("CONNECTED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectButton.setText(getString(R.string.connected));
                    }
                });
            }
        }

        private void refreshState() {
            setConnectionState(VpnStatus.isVPNActive());
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Turns the binder into the AIDL interface that onDisconnectConfirmed and onDestroy
            // use to stop the tunnel.
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };
    /**
     * Registered for DISCONNECT_ACTION in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        private void onDisconnectBroadcast() {
            refreshConnectionState();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that arrives switches the controls to the disconnected state.
            runOnUiThread(() -> onDisconnectBroadcast());
        }
    };
    /**
     * True only when an active network exists and reports itself connected. The failure path of
     * loadServers uses it to choose between retrying and showing an error.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Pulling the list down reloads after the same 500 ms delay that a failed load uses.
     */
    private void onSwipeRefresh() {
        scheduleServerLoad();
    }
    /**
     * Starts the first request of every ad source. The server-list loader asks for 5 native ads in
     * one call, and each one arrives separately through showServerListAd. onCreate posts this call
     * only after all four ad objects exist.
     */
    private void loadAds() {
        serverListAdLoader.loadAds(new AdRequest.Builder().build(), 5);
        mainAdLoader.loadAd(new AdRequest.Builder().build());
        interstitialAd.loadAd(new AdRequest.Builder().build());
        disconnectAdLoader.loadAd(new AdRequest.Builder().build());
    }
    /**
     * Stops the pull-to-refresh spinner so that it is not still spinning the next time the dialog
     * opens.
     */
    private void onServersDialogDismissed(DialogInterface dialogInterface) {
        swipeRefresh.setRefreshing(false);
    }
    /**
     * Opens the system share chooser with the formatted share text, then sets has_shared so the
     * connect and disconnect flows no longer choose the share dialog.
     */
    private void shareApp(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_app_text), getString(R.string.app)));
        startActivity(Intent.createChooser(intent, "Share VPN Master"));
        Hawk.put("has_shared", true);
        hideShareDialog();
    }
    /**
     * A disconnect ad is inflated into the dialog's placeholder only once the loader reports it is
     * no longer loading. The view is added with addView, beside any views already in the
     * placeholder.
     */
    private void showDisconnectAd(final RelativeLayout adPlaceholder, UnifiedNativeAd nativeAd) {
        if (!disconnectAdLoader.isLoading()) {
            UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                    .inflate(R.layout.ad_unified, null);
            populateAdView(nativeAd, adView);
            adPlaceholder.addView(adView);
        }
    }
    /**
     * Each main ad is used in two places: it is added to nativeAds for the server list, and it is
     * inflated as a small layout into the banner area of the main screen.
     */
    private void showMainAd(UnifiedNativeAd nativeAd) {
        if (!mainAdLoader.isLoading()) {
            Log.i("731my:mainAdLoad", "ads loaded");
            nativeAds.add(nativeAd);
            serverAdapter.notifyDataSetChanged();
            UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                    .inflate(R.layout.ad_unified_small, null);
            populateAdView(nativeAd, adView);
            bannerAdLayout.addView(adView);
        }
    }
    /**
     * Registers every asset view with the ad view, fills the assets the ad provides and hides the
     * ones it lacks. A reused layout therefore never shows text left over from another ad.
     * setNativeAd runs only after every asset is in place.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set the media view.
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Hide the optional assets that the ad does not provide.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Price is the only asset that is also hidden when it is present but empty.
        if (nativeAd.getPrice() == null || nativeAd.getPrice().isEmpty()) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);

        // The video controller is fetched for every ad. The callback is attached only when the ad
        // has video, and it just forwards onVideoEnd to the default.
        VideoController vc = nativeAd.getVideoController();

        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }
    /**
     * Opening the picker starts a load only when no list is held yet. After an empty or failed
     * load the list stays empty, so every later opening tries again.
     */
    private void onServersDialogShown(DialogInterface dialogInterface) {
        // Load servers if list is empty
        if (servers.size() == 0) {
            loadServers();
        }
    }
    /**
     * The rate button calls AppRater.rateApp and sets is_rating. From then on, both the connect
     * and disconnect flows skip the rate dialog and offer the share dialog until has_shared is
     * set.
     */
    private void onRateAppClicked(View view) {
        AppRater.rateApp(this);
        Hawk.put("is_rating", true);
        hideRateDialog();
    }
    /**
     * An arriving ad goes into the shared pool only when the loader no longer reports isLoading.
     */
    private void showServerListAd(UnifiedNativeAd nativeAd) {
        if (!serverListAdLoader.isLoading()) {
            Log.i("731my:ServerAdapter", "ads loaded");
            nativeAds.add(nativeAd);
            serverAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Tapping the rating bar behaves exactly like the rate button.
     */
    private void onRatingBarClicked(View view) {
        AppRater.rateApp(this);
        Hawk.put("is_rating", true);
        hideRateDialog();
    }
    /**
     * Clears the saved connected profile, asks the bound service to stop, and resets the controls
     * without waiting for the engine's state callback. The prompt that follows uses the same order
     * as onConnectClicked: the interstitial if one is loaded, otherwise the rate dialog until
     * is_rating is set, then the share dialog until has_shared is set.
     */
    private void onDisconnectConfirmed(View view) {
        hideDisconnectDialog();
        ProfileManager.setConnectedVpnProfileDisconnected(this);
        if (vpnService != null) {
            try {
                vpnService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
        setConnectionState(false);
        // Show ad
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (!Hawk.get("is_rating", false)) {
                showRateDialog();
            } else if (!Hawk.get("has_shared", false)) {
                showShareDialog();
            }
        }
    }
    /**
     * Cancelling requests a fresh disconnect ad, so the dialog may hold another ad the next time
     * it opens.
     */
    private void onDisconnectCancelled(View view) {
        disconnectAdLoader.loadAd(new AdRequest.Builder().build());
        hideDisconnectDialog();
    }
    /**
     * Opens App.PrivacyPolicyLink() in whichever app handles ACTION_VIEW for it.
     */
    private void openPrivacyPolicy(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.PrivacyPolicyLink())));
    }
    private void openSpeedTest(View view) {
        startActivity(new Intent(this, SpeedTestActivity.class));
    }
    private static void doNothing(View view) {
    }
    private void onDisconnectClicked(View view) {
        showDisconnectDialog();
    }
    /**
     * Connects in stages: show a prompt, fetch the selected server's full record by id, parse its
     * config into a VpnProfile, validate and save it, then hand off to requestVpnPermission. The
     * button is disabled right after enqueue, before the asynchronous callback can run. On failure
     * onConnectFailed enables it again; on success the state listener sets the controls once the
     * engine reports.
     */
    private void onConnectClicked(View view) {
        if (selectedServer == null) {
            Toast.makeText(this, "Please select server first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Show ad
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (!Hawk.get("is_rating", false) && !isFinishing()) {
                showRateDialog();
            } else if (!Hawk.get("has_shared", false) && !isFinishing()) {
                showShareDialog();
            }
        }
        // The request goes out whichever prompt was shown. It is keyed by the selected server's
        // id, and the server it returns replaces selectedServer.
        Call<ServerResponse> call = ServerApiFactory.createApiService(this, ICSOpenVPNApplication.getServerLink()).create(ServerApi.class).getServer(String.valueOf(selectedServer.getId()));
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    // Username, password and config all come from this response, not from the list
                    // entry that was tapped.
                    ServerInfo server = response.body().getData().getServer();
                    if (server != null) {
                        selectedServer = server;
                        ConfigParser cp = new ConfigParser();
                        try {
                            cp.parseConfig(new StringReader(selectedServer.getConfig()));
                            VpnProfile profile = cp.convertProfile();
                            // The device model becomes the profile's name.
                            profile.mName = Build.MODEL;
                            if (profile.checkProfile(MainActivity.this) != R.string.no_error_found) {
                                // Any result other than R.string.no_error_found becomes a
                                // RemoteException carrying that string, which the catch below shows.
                                throw new RemoteException(MainActivity.this.getString(profile.checkProfile(MainActivity.this)));
                            }

                            profile.mProfileCreator = getPackageName();
                            profile.mUsername = selectedServer.getUsername();
                            profile.mPassword = selectedServer.getPassword();
                            // The allowed-apps list is rebuilt on every connect. It always
                            // contains this app, plus AppRater.getDefaultAllowedApps() when the
                            // returned server's id is 0.
                            profile.mAllowedAppsVpn.clear();
                            profile.mAllowedAppsVpn.add(getPackageName());
                            if (server.getId() == 0) {
                                profile.mAllowedAppsVpn.addAll(AppRater.getDefaultAllowedApps());
                            }
                            // The profile is saved before permission is asked, so onActivityResult
                            // can mark this same profile as connected.
                            ProfileManager.saveProfile(MainActivity.this, profile);
                            profile.checkProfile(MainActivity.this);
                            vpnProfile = profile;
                            requestVpnPermission();
                        } catch (IOException e) {
                            // Every failure in this block is reported, and the connect button that
                            // is disabled at the end of the method is enabled again.
                            e.printStackTrace();
                            onConnectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
                        } catch (ConfigParser.ConfigParseError de) {
                            de.printStackTrace();
                            onConnectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
                        } catch (RemoteException re) {
                            re.printStackTrace();
                            onConnectFailed(re.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            onConnectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
                        }
                    }
                } else {
                    onConnectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                onConnectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
            }
        });
        setConnectButtonState(false);
    }

    /**
     * Single failure exit of the connect flow: it shows the message and enables the button that
     * onConnectClicked disabled.
     */
    private void onConnectFailed(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setConnectButtonState(true);
    }

    private void onServersClicked(View view) {
        showServers();
    }

    /**
     * Posts loadServers 500 ms later on a Handler tied to the calling thread's looper.
     * Pull-to-refresh uses it, and so do failed loads while a network is up, so repeated failures
     * keep retrying every half second plus the request time.
     */
    public void scheduleServerLoad() {
        new Handler().postDelayed(this::loadServers, 500);
    }

    /**
     * The guard keeps a finishing activity from showing the dialog, and keeps a second show while
     * the dialog is already up from doing anything.
     */
    void showServers() {
        if (!isFinishing() && !serversDialog.isShowing()) {
            serversDialog.show();
        }
    }

    void hideServers() {
        if (serversDialog.isShowing()) {
            serversDialog.dismiss();
        }
    }

    /**
     * Puts a fixed flag code and a click-to-refresh label in the server slot. Tapping the slot
     * opens the picker, and the picker's empty list starts a new load.
     */
    void showServerError() {
        flagImage.setCountryCode("ww");
        countryText.setText(getString(R.string.click_to_refresh));
        flagImage.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.VISIBLE);
    }

    /**
     * VpnService.prepare returns an intent only when the app does not yet hold VPN rights, and the
     * system dialog is then started with request code 70. When it returns null, permission is
     * already held, so onActivityResult is called directly with code 70 and RESULT_OK. Both paths
     * start the tunnel in the same place.
     */
    void requestVpnPermission() {
        Intent intent = VpnService.prepare(MainActivity.this);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);

            try {
                MainActivity.this.startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException nfe) {
                // Devices with no activity for the VPN consent intent only get a logged error, and
                // the connect button stays disabled.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }

        } else {
            onActivityResult(70, RESULT_OK, null);
        }
    }

    /**
     * Always shows the disconnected state, without consulting VpnStatus. Only vpnStateReceiver
     * calls it.
     */
    void refreshConnectionState() {
        setConnectionState(false);
    }

    /**
     * Linear search by IP over the list as stored, placeholders included. It returns the first
     * match or -1. An entry whose getIp() throws NullPointerException is skipped. Example: with a
     * placeholder at index 7, the eighth real server is found at index 8.
     */
    int findServerIndex(String ip) {
        for (int i = 0; i < servers.size(); i++) {
            try {
                if (servers.get(i).getIp().equals(ip)) {
                    return i;
                }
            } catch (NullPointerException e) {
            }
        }
        return -1;
    }

    /**
     * Writes the byte totals, halved, and the per-second rates to the four labels, passing true
     * for totals and false for rates. Both rates are added to the persisted total_transmitted on
     * every call. On disconnect, setConnectionState passes (1, 0, 1, 0): 1 / 2 is 0 in long
     * division, so every label shows zero.
     */
    void updateStatistics(long delta_in, long speed_in, long delta_out, long speed_out) {
        upstreamText.setText(OpenVPNService.humanReadableByteCount(delta_in / 2, true, getResources()));
        upBandwidthText.setText(OpenVPNService.humanReadableByteCount(speed_in, false, getResources()));
        downstreamText.setText(OpenVPNService.humanReadableByteCount(delta_out / 2, true, getResources()));
        downBandwidthText.setText(OpenVPNService.humanReadableByteCount(speed_out, false, getResources()));
        // This is a read-modify-write in Hawk on every update. The reset call from
        // setConnectionState adds 0 + 0, so the total is left unchanged.
        Hawk.put("total_transmitted", Hawk.get("total_transmitted", 0L) + (speed_in + speed_out));
        Log.i("731my:statistics", OpenVPNService.humanReadableByteCount(delta_out / 2, true, getResources()));
    }

    /**
     * Only sets the field, the flag and the label. It neither connects nor saves anything; the
     * list click stores last_connected before calling it.
     */
    void selectServer(ServerInfo server) {
        this.selectedServer = server;
        flagImage.setCountryCode(server.getCountry());
        countryText.setText(server.getName());
        flagImage.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.VISIBLE);
    }

    /**
     * The connected state enables disconnect and allowed apps and disables connect. That shows the
     * connecting label, which the CONNECTED branch of statusListener then replaces. The
     * disconnected state reverses all three and zeroes the statistics.
     */
    void setConnectionState(boolean isConnected) {
        disconnectButton.setEnabled(isConnected);
        setAllowedAppsEnabled(isConnected);
        setConnectButtonState(!isConnected);
        if (isConnected) {
            disconnectButton.setBackgroundResource(R.drawable.disconnect_button_enable);
        } else {
            disconnectButton.setBackgroundResource(R.drawable.disconnect_button_disable);
            updateStatistics(1, 0, 1, 0);
        }
    }

    /**
     * Greys the label text as well as disabling the button, so the two always match.
     */
    void setAllowedAppsEnabled(boolean enabled) {
        allowedAppsButton.setEnabled(enabled);
        allowedAppsButton.setTextColor(getResources().getColor(enabled ? R.color.blue : R.color.darker_grey));
    }

    /**
     * Enabled means ready to connect. Disabled shows the connecting text, which stays until either
     * onConnectFailed or the CONNECTED state replaces it.
     */
    void setConnectButtonState(boolean enabled) {
        if (enabled) {
            connectButton.setTextColor(getResources().getColor(R.color.blue));
            connectButton.setText(getString(R.string.connect));

        } else {
            connectButton.setTextColor(getResources().getColor(R.color.darker_grey));
            connectButton.setText(getString(R.string.connecting));
        }
        connectButton.setEnabled(enabled);
    }

    /**
     * Must run after setContentView and before any code that touches these views. onCreate calls
     * it before listeners, dialogs or loads are set up.
     */
    void bindViews() {
        disconnectButton = findViewById(R.id.disconnect);
        serversLayout = findViewById(R.id.servers);
        connectButton = findViewById(R.id.connect);
        statisticsLayout = findViewById(R.id.statistics);
        upstreamText = findViewById(R.id.upstream);
        upBandwidthText = findViewById(R.id.up_bandwidth);
        downstreamText = findViewById(R.id.downstream);
        downBandwidthText = findViewById(R.id.down_bandwidth);
        countryText = findViewById(R.id.country);
        flagImage = findViewById(R.id.flag);
        serverProgressBar = findViewById(R.id.server_progress_bar);
        allowedAppsButton = findViewById(R.id.allowed_applications);
        speedTestButton = findViewById(R.id.speed_test);
        privacyPolicyText = findViewById(R.id.privacy_policy);
    }

    /**
     * The disconnect click only opens the confirmation dialog; the tunnel is stopped in
     * onDisconnectConfirmed.
     */
    void setClickListeners() {
        serversLayout.setOnClickListener(view -> onServersClicked(view));
        connectButton.setOnClickListener(view -> onConnectClicked(view));
        disconnectButton.setOnClickListener(view -> onDisconnectClicked(view));
        allowedAppsButton.setOnClickListener(view -> doNothing(view));
        speedTestButton.setOnClickListener(view -> openSpeedTest(view));
        privacyPolicyText.setOnClickListener(view -> openPrivacyPolicy(view));
    }


    /**
     * Handles request 70 from requestVpnPermission, whether the system dialog returned it or the
     * code called it directly. On RESULT_OK the profile is marked connected, and any failure there
     * is sent to Crashlytics without stopping the start. On RESULT_CANCELED the state becomes not
     * connected, and on Android 7 and later a warning is also logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 70) {
            if (resultCode == RESULT_OK) {
                try {
                    ProfileManager.setConnectedVpnProfile(this, vpnProfile);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
            } else if (resultCode == RESULT_CANCELED) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                        ConnectionStatus.LEVEL_NOTCONNECTED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    VpnStatus.logError(R.string.nought_alwayson_warning);
                }
            }
        }

    }

    /**
     * The order here matters. Views are bound before anything can write to them. servers is
     * created before initServersDialog hands it to the adapter. initServersDialog runs before
     * loadServers, which needs swipeRefresh. initDisconnectDialog creates its ad loader before
     * loadAds is posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        try {
            // If the native library fails to load, AppRater.rateApp is called and finish is
            // requested. finish only schedules the close, so the rest of onCreate still runs.
            System.loadLibrary("app");
        } catch (UnsatisfiedLinkError ex) {
            AppRater.rateApp(MainActivity.this);
            finish();
        }
        launchIntent = getIntent();
        bindViews();
        setClickListeners();
        // Both listeners are removed in onDestroy. Until then they call into this activity's
        // views.
        VpnStatus.addByteCountListener(byteCountListener);
        VpnStatus.addStateListener(statusListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.blue));
        }
        servers = new ArrayList<>();
        initServersDialog();
        initDisconnectDialog();
        loadServers();
        // The first controls reflect the engine's current state, so reopening the screen while a
        // tunnel runs shows it as connected.
        setConnectionState(VpnStatus.isVPNActive());
        IntentFilter filter = new IntentFilter(DISCONNECT_ACTION);
        registerReceiver(vpnStateReceiver, filter);
        initRateDialog();
        initShareDialog();
        bannerAdLayout = findViewById(R.id.adView);
        // The interstitial is loaded again after each close, so the next connect or disconnect can
        // show a new one.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(App.getInterstitialUnit());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                super.onAdClosed();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed load is retried after 5 s, and again after each further failure, until the
                // activity is destroyed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }, 5000);
            }
        });
        // Every ad that arrives goes to showServerListAd. After a failure a single new ad is
        // requested, not another batch of 5.
        serverListAdLoader = new AdLoader.Builder(this, App.getServerListBannerUnit())
                .forUnifiedNativeAd(nativeAd -> showServerListAd(nativeAd))
                .withAdListener(new AdListener() {
                    private void reloadAd() {
                        if (!isDestroyed()) serverListAdLoader.loadAd(new AdRequest.Builder().build());
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Retries after 5 s on every failure, until the activity is destroyed.
                        new Handler().postDelayed(() -> reloadAd(), 5000);

                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()

                        .build()).build();
        // Uses the same ad unit as disconnectAdLoader. Its ads feed both the banner area and the
        // server-list pool.
        mainAdLoader = new AdLoader.Builder(this, App.getBannerUnit())
                .forUnifiedNativeAd(this::showMainAd)
                .withAdListener(new AdListener() {
                    private void reloadAd() {
                        if (!isDestroyed()) mainAdLoader.loadAd(new AdRequest.Builder().build());
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Retries after 5 s on every failure, until the activity is destroyed.
                        new Handler().postDelayed(() -> reloadAd(), 5000);

                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()

                        .build())
                .build();
        // Posted 10 ms later rather than called here. By the time it runs, every loader field has
        // been assigned.
        new Handler().postDelayed(() -> loadAds(), 10);// to load ads

    }


    /**
     * Stops the tunnel only when the engine's last state is not CONNECTED, so a running connection
     * keeps going after the screen closes. It then unregisters the receiver and both VpnStatus
     * listeners added in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!VpnStatus.getLastState().equals("CONNECTED")){
            ProfileManager.setConnectedVpnProfileDisconnected(this);
            if (vpnService != null) {
                try {
                    vpnService.stopVPN(false);
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                }
            }
        }
        unregisterReceiver(vpnStateReceiver);
        VpnStatus.removeByteCountListener(byteCountListener);
        VpnStatus.removeStateListener(statusListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with bindService in onResume, which binds again on every resume, also when the
        // engine's connection has not arrived yet.
        unbindService(serviceConnection);
    }

    /**
     * Binds to the engine's service with its start action, creating the service if needed. The
     * binding is what gives vpnService.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Restores the connected label when returning to a screen whose tunnel is already up.
        if (VpnStatus.getLastState().equals("CONNECTED")) {
            connectButton.setText(getString(R.string.connected));
        }
        launchIntent = getIntent();
    }

    /**
     * Builds the picker once and connects the adapter to the shared servers and nativeAds lists.
     * It must run before loadServers, which uses swipeRefresh from this dialog.
     */
    void initServersDialog() {
        serversDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
        serversDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        serversDialog.setCancelable(true);
        serversDialog.setContentView(R.layout.servers_dialog);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            serversDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
            serversDialog.getWindow().setNavigationBarColor(getResources().getColor(R.color.blue));
        }
        serversList = serversDialog.findViewById(R.id.servers_list);
        swipeRefresh = serversDialog.findViewById(R.id.pullToRefresh);
        nativeAds = new ArrayList<>();
        serverAdapter = new ServerAdapter(this, servers, nativeAds);
        serversList.setAdapter(serverAdapter);
        serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used directly as an index into servers.
                ServerInfo server = servers.get(position);
                // loadServers uses the stored IP to select this server again on later loads.
                Hawk.put("last_connected", server.getIp());
                selectServer(server);
                hideServers();
                // Choosing a server starts a connection at once, through the connect button's own
                // listener.
                connectButton.performClick();
            }
        });
        serversDialog.setOnShowListener(dialog -> onServersDialogShown(dialog));
        serversDialog.setOnDismissListener(dialogInterface -> onServersDialogDismissed(dialogInterface));
        swipeRefresh.setOnRefreshListener(() -> onSwipeRefresh());
    }

    /**
     * Builds the confirmation dialog and an ad loader whose ads go into the dialog's placeholder.
     * A failed load is retried after 3 s, each time, until the activity is destroyed; the other
     * loaders wait 5 s.
     */
    void initDisconnectDialog() {
        disconnectDialog = new Dialog(this);
        disconnectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        disconnectDialog.setContentView(R.layout.disconnect_dialog);
        Button cancelButton = disconnectDialog.findViewById(R.id.cancel_button);
        Button disconnectButton = disconnectDialog.findViewById(R.id.disconnect_button);
        final RelativeLayout adPlaceHolder = disconnectDialog.findViewById(R.id.adplaceholder);
        disconnectAdLoader = new AdLoader.Builder(this, App.getBannerUnit())
                .forUnifiedNativeAd(nativeAd -> {
                    showDisconnectAd(adPlaceHolder, nativeAd);
                })
                .withAdListener(new AdListener() {
                    private void reloadAd() {
                        if (!isDestroyed()) disconnectAdLoader.loadAd(new AdRequest.Builder().build());
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        new Handler().postDelayed(() -> reloadAd(), 3000);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()


                        .build())
                .build();
        cancelButton.setOnClickListener(view -> onDisconnectCancelled(view));
        disconnectButton.setOnClickListener(view -> onDisconnectConfirmed(view));
    }

    /**
     * Same guard as showServers: nothing happens while the activity is finishing or the dialog is
     * already up.
     */
    void showDisconnectDialog() {
        if (!isFinishing() && !disconnectDialog.isShowing()) {
            disconnectDialog.show();
        }
    }

    void hideDisconnectDialog() {
        if (disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
    }

    /**
     * The message is parsed as HTML. The three layers of the rating bar's progress drawable are
     * tinted separately, which needs that drawable to be a LayerDrawable with at least three
     * layers.
     */
    void initRateDialog() {
        rateUsDialog = new Dialog(this);
        rateUsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateUsDialog.setContentView(R.layout.rate_us_dialog);
        TextView rateMessage = rateUsDialog.findViewById(R.id.rate_us_message);
        rateMessage.setText(Html.fromHtml(getString(R.string.rate_us_message)));
        RatingBar ratingBar = rateUsDialog.findViewById(R.id.ratingBar);
        ratingBar.setOnClickListener(view -> onRatingBarClicked(view));
        LayerDrawable starsStyle = (LayerDrawable) ratingBar.getProgressDrawable();
        starsStyle.getDrawable(2).setColorFilter(
                getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP); // for filled stars
        starsStyle.getDrawable(1).setColorFilter(
                getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP); // for half filled stars
        starsStyle.getDrawable(0).setColorFilter(
                getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP); // for empty stars
        rateUsDialog.findViewById(R.id.rate_app).setOnClickListener(view -> onRateAppClicked(view));
    }

    /**
     * The whole dialog layout is the tap target, so a tap anywhere on it starts shareApp.
     */
    void initShareDialog() {
        shareAppDialog = new Dialog(this);
        shareAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareAppDialog.setContentView(R.layout.share_app_dialog);
        RelativeLayout shareLayout = shareAppDialog.findViewById(R.id.share_dialog);
        shareLayout.setOnClickListener(view -> shareApp(view));
    }

    /**
     * Null, finishing and already-showing checks let the connect and disconnect flows call this
     * without checks of their own.
     */
    void showShareDialog() {
        if (shareAppDialog != null && !isFinishing() && !shareAppDialog.isShowing()) {
            shareAppDialog.show();
        }
    }

    /**
     * Only dismisses a dialog that is showing, and not while the activity is finishing.
     */
    void hideShareDialog() {
        if (shareAppDialog != null && shareAppDialog.isShowing() && !isFinishing()) {
            shareAppDialog.dismiss();
        }
    }

    /**
     * Same guards as showShareDialog.
     */
    void showRateDialog() {
        if (rateUsDialog != null && !isFinishing() && !rateUsDialog.isShowing()) {
            rateUsDialog.show();
        }
    }

    /**
     * Same guards as hideShareDialog.
     */
    void hideRateDialog() {
        if (rateUsDialog != null && rateUsDialog.isShowing() && !isFinishing()) {
            rateUsDialog.dismiss();
        }
    }


    // load servers
    public void loadServers() {
        // Shows both spinners, then requests the full list. The callback clears and refills
        // servers in place, sorted nearest first and then by fewest clients, inserts placeholders,
        // picks a selection and notifies the adapter. Both spinners are turned off on every path
        // through both callbacks.
        swipeRefresh.setRefreshing(true);
        serverProgressBar.setVisibility(View.VISIBLE);
        Call<ServerResponse> call = ServerApiFactory.createApiService(this, ICSOpenVPNApplication.getServerLink()).create(ServerApi.class).getServers();
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                final ServerResponse serverResponse = response.body();
                if (response.isSuccessful()) {
                    if (serverResponse != null && serverResponse.isSuccess()) {
                        // A non-empty list here means this is a reload. Automatic selection is
                        // then switched off, and no shown code switches it back on.
                        if (servers.size() > 0) {
                            autoSelect = false;
                        }
                        servers.clear();
                        List<ServerInfo> tempList = serverResponse.getData().getServers();
                        // Sorts the list from the response in place before it is copied into
                        // servers.
                        Collections.sort(tempList, (first, second) -> compareServers(first, second));
                        if (tempList.size() > 0 && autoSelect) {
                            selectServer(tempList.get(0));
                        }
                        // Example: with 15 servers, placeholders follow the 7th and the 14th,
                        // which gives 17 entries. The eighth server sits at index 8 and the
                        // fifteenth at index 16.
                        int i = 1;
                        for (ServerInfo server : tempList) {
                            servers.add(server);
                            // every seventh server is followed by a placeholder entry
                            if (i % 7 == 0) {
                                ServerInfo placeholder = new ServerInfo();
                                placeholder.setSelected(true);
                                servers.add(placeholder);
                            }
                            i++;
                        }
                        String lastConnectedIp = Hawk.get("last_connected");
                        int lastConnectedIndex = findServerIndex(lastConnectedIp);
                        if (lastConnectedIndex != -1) {
                            // It was found by searching this same list, placeholders included, so
                            // it indexes servers directly. The last tapped server wins over the
                            // automatic pick made above.
                            selectServer(servers.get(lastConnectedIndex));
                        }
                    }
                    serverAdapter.notifyDataSetChanged();
                    // Only resets the auto_connect extra on the launch intent; nothing in this
                    // callback starts a connection.
                    if (launchIntent != null) {
                        if (launchIntent.getBooleanExtra("auto_connect", false)) {
                            launchIntent.putExtra("auto_connect", false);
                        }
                    }
                } else {
                    // This branch runs only when response.isSuccessful() is false. When it is true but the
                    // body is null or not isSuccess, the list is left as it was, the adapter is
                    // still notified and no error is shown.
                    Toast.makeText(MainActivity.this, getString(R.string.we_face_an_issue_in_the_main_server), Toast.LENGTH_SHORT).show();
                    showServerError();
                }
                serverProgressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }

            private int compareServers(ServerInfo first, ServerInfo second) {
                // Distances are compared as floats; only equal distances leave the client count
                // to decide.
                int result = Float.compare(first.getDistance(), second.getDistance());
                if (result == 0) {
                    // The client count decides by subtraction: 10 - 4 = 6 is positive, so the
                    // server with 4 clients sorts first. Both getClients() values must be non-null
                    // here.
                    result = first.getClients().intValue() - second.getClients().intValue();
                }
                return result;
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                serverProgressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                Crashlytics.logException(t);
                if (isNetworkConnected()) {
                    scheduleServerLoad();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
                    showServerError();
                }
            }
        });

    }

}
