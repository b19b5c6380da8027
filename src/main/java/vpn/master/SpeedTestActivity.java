/*
 * Runs a download-then-upload network speed test against a server address fetched at startup, and
 * shows interstitial and native ads along with rate and share prompts. onCreate requests the
 * server through Retrofit and enables Start once a URL arrives. Each Start click launches
 * DownloadTask, whose completion starts UploadTask, whose completion re-enables Start. The enabled
 * state of Start doubles as the "test running" flag: onPause stops both testers and onResume
 * restarts from the download when Start is still disabled. Persistent Hawk flags decide whether
 * the rate or share dialog is offered again.
 */
package vpn.master;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.IRepeatListener;

import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.orhanobut.hawk.Hawk;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Locale;

import vpn.master.Native.App;
import vpn.master.api.ServerApi;
import vpn.master.model.ServerResponse;
import vpn.master.net.ServerApiFactory;
import vpn.master.util.AppRater;

import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

public class SpeedTestActivity extends AppCompatActivity {

    /**
     * Static, so the last formatted results (Mbit/s text, or "0") outlive this activity instance.
     */
    static String uploadSpeed;
    static String downloadSpeed;
    PointerSpeedometer speedometer;
    TextView upSpeedText;
    TextView downSpeedText;
    Button startButton;
    RelativeLayout adContainer;

    /**
     * Both stay null until the server request succeeds, and onStartClick refuses to test while
     * either is null.
     */
    String uploadUrl;
    String downloadUrl;
    InterstitialAd interstitialAd;
    Dialog rateDialog;
    Dialog shareDialog;
    /**
     * A new tester replaces each field on every run, so onPause can only stop the most recent
     * download and upload.
     */
    SpeedTestSocket downloadTester;
    SpeedTestSocket uploadTester;
    AdLoader nativeAdLoader;

    /**
     * Opens the system share chooser with the share text formatted with the app name.
     */
    private void shareApp(View v){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_app_text), getString(R.string.app)));
        startActivity(Intent.createChooser(shareIntent, "Share VPN Master"));
        // The flag is set once the chooser opens, not when a share completes, so the share dialog
        // is not offered again after this.
        Hawk.put("has_shared", true);
        dismissShareDialog();
    }

    private void onNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        // The ad view is added only when the loader reports no load still in progress. Each call
        // that passes appends one more view to the container.
        if (nativeAdLoader.isLoading()) return;

        Log.i("731my:mainAdLoad", "ads loaded");
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_tiny, null);
        populateNativeAdView(unifiedNativeAd, adView);
        adContainer.addView(adView);
    }

    /**
     * Registers every asset view with the native ad view and fills them in. Optional assets the ad
     * lacks are hidden, so a reused layout shows no stale text.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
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

        // Optional assets are hidden when the ad doesn't provide them.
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

        // Price is the only asset also hidden when it is an empty string, not just when it is
        // null.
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

        // Called after all asset views are registered, so the ads SDK binds the ad to the views
        // already set above.
        adView.setNativeAd(nativeAd);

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
     * Sets the persistent is_rating flag, so onStartClick never offers the rate dialog again and
     * moves on to the share dialog.
     */
    private void onRateAppClick(View v){
        AppRater.rateApp(this);
        Hawk.put("is_rating", true);
        dismissRateDialog();
    }

    /**
     * Tapping the stars behaves exactly like the rate button.
     */
    private void onRatingBarClick(View v){
        AppRater.rateApp(this);
        Hawk.put("is_rating", true);
        dismissRateDialog();
    }

    /**
     * Blanks both results, then shows at most one interruption before testing. A loaded
     * interstitial takes precedence. Otherwise the rate dialog is shown until is_rating is set,
     * and after that the share dialog until has_shared is set.
     */
    private void onStartClick(View v){
        downSpeedText.setText("...");
        upSpeedText.setText("...");
        if(uploadUrl != null && downloadUrl != null) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                if(!Hawk.get("is_rating", false) && !isFinishing()){
                    showRateDialog();
                }else if(!Hawk.get("has_shared", false) && !isFinishing()){
                    showShareDialog();
                }
            }
            // The test starts whether or not an ad or dialog appeared. Disabling Start afterwards
            // marks the test as running, which onResume relies on.
            new DownloadTask().execute();
            setStartButtonEnabled(false);
        }else{
            Toast.makeText(this, "Error please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs nativeAdLoader and interstitialAd to exist, which is why onCreate posts it only after
     * building both.
     */
    private void loadAds(){
        nativeAdLoader.loadAd(new AdRequest.Builder().build());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The label changes together with the enabled state. UploadTask overrides the label right
     * after enabling.
     */
    void setStartButtonEnabled(boolean enabled){
        startButton.setEnabled(enabled);
        if(enabled){
            startButton.setTextColor(getResources().getColor(R.color.blue));
            startButton.setText(getString(R.string.start));
        }else{
            startButton.setTextColor(getResources().getColor(R.color.darker_grey));
            startButton.setText(getString(R.string.testing));
        }
    }

    /**
     * Builds the dialog once in onCreate. showRateDialog and dismissRateDialog only toggle its
     * visibility.
     */
    void createRateDialog(){
        rateDialog = new Dialog(this);
        // It has to be requested before setContentView.
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setContentView(R.layout.rate_us_dialog);

        TextView textView = rateDialog.findViewById(R.id.rate_us_message);
        textView.setText(Html.fromHtml(getString(R.string.rate_us_message)));

        RatingBar ratingBar = rateDialog.findViewById(R.id.ratingBar);
        ratingBar.setOnClickListener(this::onRatingBarClick);

        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // In the rating bar's layered progress drawable, layer 2 is the filled stars (yellow),
        // while layers 1 and 0 are the secondary and background stars (grey).
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP);

        View rate_app = rateDialog.findViewById(R.id.rate_app);
        rate_app.setOnClickListener(this::onRateAppClick);
    }

    void showRateDialog(){
        // Skipped while the activity is finishing, and a dialog already on screen is not shown
        // twice.
        if(rateDialog != null && !isFinishing()){
            if(!rateDialog.isShowing()){
                rateDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);

        // Status and navigation bar colours can only be set from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.blue));
        }

        upSpeedText = findViewById(R.id.up_speed);
        downSpeedText = findViewById(R.id.down_speed);
        startButton = findViewById(R.id.start);
        speedometer = findViewById(R.id.pointerSpeedometer);
        // Both dialogs are built before Start gets its listener, so onStartClick never sees them
        // null.
        createRateDialog();
        createShareDialog();

        // Runs asynchronously. On Android, Retrofit delivers the callback on the main thread,
        // which setStartButtonEnabled needs because it touches views.
        ServerApiFactory.createApiService(this, ICSOpenVPNApplication.getServerLink()).create(ServerApi.class).getSpeedTestServer()
                .enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if(response.isSuccessful()){
                    // Upload and download use the same server URL from the response.
                    uploadUrl = response.body().getData().getServer().getUrl();
                    downloadUrl = response.body().getData().getServer().getUrl();
                    setStartButtonEnabled(true);
                }
            }

            // On failure both URLs stay null, so every Start click shows the error toast.
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

            }
        });

        startButton.setOnClickListener(this::onStartClick);

        adContainer = findViewById(R.id.ad_container);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(App.getSpeedtestInterstitialUnit());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Preloads the next interstitial as soon as one closes, so a later Start click can
                // show it.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // After a failed load, retries every 5000 ms until the activity is destroyed.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!isDestroyed()) interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }, 5000);
            }
        });

        // Native ads use the banner unit id.
        AdLoader.Builder builder = new AdLoader.Builder(this, App.getBannerUnit());
        // The native loader keeps retrying every 5000 ms after each failure, until the activity is
        // destroyed.
        nativeAdLoader = builder.forUnifiedNativeAd(this::onNativeAdLoaded).withAdListener(
                new AdListener() {
                    // The isDestroyed check stops the retry loop once the activity is gone.
                    private void reloadAd(){
                        if (!isDestroyed()) nativeAdLoader.loadAd(new AdRequest.Builder().build());
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Handler handler = new Handler();
                        handler.postDelayed(this::reloadAd, 5000);
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

        Handler handler = new Handler();
        // Posted with a 10 ms delay so ad loading starts only after onCreate has finished.
        handler.postDelayed(this::loadAds, 10);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause. Both testers are stopped so no test keeps running while the
        // activity is in the background; onResume runs a stopped test again.
        if(downloadTester != null){
            // forceStopTask ends the repeat run, and clearListeners stops late reports from
            // touching views. The socket is then closed.
            downloadTester.forceStopTask();
            downloadTester.clearListeners();
            downloadTester.closeSocket();
        }
        if(uploadTester != null){
            uploadTester.forceStopTask();
            uploadTester.clearListeners();
            uploadTester.closeSocket();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start is disabled only while a test runs, so a disabled Start means onPause stopped one.
        if (!startButton.isEnabled()) {
            // The restart always begins with the download, even if it was the upload that was
            // stopped.
            new DownloadTask().execute();
        }
    }

    class DownloadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Each execute uses a new task object, so this lock only guards against the same task
            // instance.
            synchronized (this) {
                downloadTester = new SpeedTestSocket();
                // The repeat run lasts a 15000 ms window and reports every 1000 ms. onReport
                // drives the needle, and onCompletion gives the final average.
                downloadTester.startDownloadRepeat(downloadUrl, 15000, 1000, new IRepeatListener() {
                    @Override
                    public void onCompletion(SpeedTestReport report) {
                        runOnUiThread(() -> {
                            speedometer.speedTo(0.0F);
                            String dlSpeed;
                            // The rate is in bits per second and is shown in units of 1024×1024.
                            // For example, 5,242,880 bit/s becomes 5242880/1024/1024 = 5.00. Rates
                            // of 1024 or below show "0".
                            float speed = report.getTransferRateBit().floatValue();
                            if (speed > 1024) {
                                speed = speed / 1024;
                                speed = speed / 1024;
                                downSpeedText.setText(String.format(Locale.getDefault(), "%.2f", speed));
                                dlSpeed = String.format(Locale.getDefault(), "%.2f", speed);
                            } else {
                                downSpeedText.setText("0");
                                dlSpeed = "0";
                            }
                            downloadSpeed = dlSpeed;
                            // The upload runs only after the download finishes. It starts from
                            // inside runOnUiThread because AsyncTask.execute must be called on the
                            // main thread.
                            new UploadTask().execute();
                        });
                    }

                    @Override
                    public void onReport(SpeedTestReport report) {
                        // Reports arrive off the main thread, so needle updates are posted to the
                        // UI thread. The needle uses the same 1024×1024 scaling as the final
                        // figure.
                        float speed = report.getTransferRateBit().floatValue();
                        if(speed > 1024) {
                            runOnUiThread(() -> speedometer.speedTo(speed / 1024 / 1024));
                        }else{
                            runOnUiThread(() -> speedometer.speedTo(0.0F));
                        }
                    }
                });
            }
            return null;
        }
    }

    class UploadTask extends AsyncTask<Void, Void, String>{

        @Override
        protected String doInBackground(Void... voids) {
            synchronized (this) {
                uploadTester = new SpeedTestSocket();
                // Sets the upload setup time to 5000 ms before the repeat upload starts.
                uploadTester.setUploadSetupTime(5000L);
                // Same 15000 ms window and 1000 ms report interval as the download, sending
                // 100000-byte uploads.
                uploadTester.startUploadRepeat(uploadUrl, 15000, 1000, 100000, new IRepeatListener() {
                    @Override
                    public void onCompletion(SpeedTestReport report) {
                        // Read before posting so the lambda captures a final value.
                        float uploadRate = report.getTransferRateBit().floatValue();
                        runOnUiThread(() -> {

                            speedometer.speedTo(0.0F);
                            String ulSpeed;
                            float speed = uploadRate;
                            if (speed > 1024) {
                                speed = speed / 1024;
                                speed = speed / 1024;
                                upSpeedText.setText(String.format(Locale.getDefault(), "%.2f", speed));
                                ulSpeed = String.format(Locale.getDefault(), "%.2f", speed);
                            } else {
                                upSpeedText.setText("0");
                                ulSpeed = "0";
                            }
                            uploadSpeed = ulSpeed;
                            // Re-enabling Start ends the running state, so onResume will not rerun
                            // the test. The Start label set here is then replaced with the restart
                            // text.
                            setStartButtonEnabled(true);
                            startButton.setText(getString(R.string.restart));
                        });
                    }
                    @Override
                    public void onReport(SpeedTestReport report) {
                        float uploadRate = report.getTransferRateBit().floatValue();
                        runOnUiThread(() -> {
                            if(uploadRate > 1024) {
                                speedometer.speedTo(uploadRate / 1024 / 1024);
                            }else{
                                speedometer.speedTo(0.0F);
                            }
                        });
                    }
                });
            }
            return null;
        }
    }

    void dismissRateDialog(){
        // Guarded like showRateDialog, so it is harmless when the dialog is not showing or the
        // activity is finishing.
        if (rateDialog != null && rateDialog.isShowing() && !isFinishing()) {
            rateDialog.dismiss();
        }
    }

    void createShareDialog(){
        shareDialog = new Dialog(this);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.share_app_dialog);

        // The whole dialog layout acts as the share button.
        RelativeLayout share_app = shareDialog.findViewById(R.id.share_dialog);
        share_app.setOnClickListener(this::shareApp);
    }

    void showShareDialog(){
        if(shareDialog != null && !isFinishing()){
            if(!shareDialog.isShowing()){
                shareDialog.show();
            }
        }
    }

    void dismissShareDialog(){
        if(shareDialog != null && shareDialog.isShowing() && !isFinishing()){
            shareDialog.dismiss();
        }
    }
}
