/*
 * Loads one native ad when the service is created and shows it in a centered overlay window once
 * an internal broadcast says loading has ended. onCreate registers a non-exported receiver for
 * showAdAction and prepares the window parameters. It then calls createView, which starts the load
 * and inflates the layout. The loader stores the ad through setNativeAd. onAdLoaded, or the last
 * failed retry, broadcasts showAdAction, and ActionReceiver passes it to handleAction.
 * handleAction fills the asset views, adds the overlay, stores a random count in preferences and
 * runs a 2.5 s progress bar before the close button appears. onDestroy releases the receiver, the
 * timer, the window and the ad.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.WeakReference;
import java.util.Random;

public class NativeAdViewService extends Service implements View.OnClickListener {
    /**
     * Sent only with setPackage to this app and received by the receiver registered in onCreate.
     * The same action signals both a loaded ad and a final load failure.
     */
    public static String showAdAction = "com.example.rotationcontrol.SHOW_NATIVE_AD";
    ActionReceiver receiver;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    View rootView;
    View closeButton;
    ProgressBar progressBar;

    NativeAd nativeAd = null;
    /**
     * Counts load requests. It starts at 1 and is post-incremented on each failure in
     * onAdFailedToLoad.
     */
    int loadAttemps = 1;

    /**
     * In milliseconds. It is also used as the progress bar maximum, so bar progress is measured in
     * elapsed milliseconds.
     */
    final int timerDuration = 2500;
    private CountDownTimer progressTimer;

    static class ActionReceiver extends BroadcastReceiver {
        /**
         * Holds the service only weakly, so onReceive does nothing once the service object has
         * been collected.
         */
        final WeakReference serviceRef;

        ActionReceiver(NativeAdViewService service) {
            serviceRef =  new WeakReference(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            if ((null == action) || (action.isEmpty())) {
                return;
            }
            NativeAdViewService owner = (NativeAdViewService) serviceRef.get();
            if (null != owner) {
                try {
                    // Any exception thrown while showing the ad, such as from
                    // windowManager.addView, ends the service instead of leaving it running
                    // without a window.
                    owner.handleAction(action);
                } catch (Exception exc ) {
                    owner.stopSelf();
                }
            }

        }
    }

    /**
     * Only starts the load. The loader callbacks are posted later on the main thread, after the
     * layout below has been inflated, and handleAction depends on rootView and closeButton
     * existing by then.
     */
    void createView() {
        loadNativeAd();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the view becomes the root of its own overlay window.
        rootView = inflater.inflate(R.layout.service_native_ad, null);

        closeButton = rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        rootView.findViewById(R.id.btnMarket).setOnClickListener(this);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar1);
        // Doubles the bar's drawn thickness without changing its layout width.
        progressBar.setScaleY(2f);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels and replaces any previous timer but does not start it, so callers must call start()
     * afterwards. Each 50 ms tick sets progress to the elapsed time: with a duration of 2500 and
     * 1000 ms left, progress is 1500. On finish the close button appears and the bar is removed.
     */
    private void startProgressTimer(long timerDuration) {
        if (null != progressTimer) {
            progressTimer.cancel();
            progressTimer = null;
        }
        final long duration = timerDuration;
        final long interval = 50;
        progressTimer = new CountDownTimer(duration, interval) {
            @Override
            public void onFinish() {
                closeButton.setEnabled(true);
                closeButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                progressBar.setProgress((int)(duration - millisUntilFinished));
            }
        };
    }

    /**
     * Called from the loader's forNativeAd callback, before onAdLoaded sends the show broadcast.
     */
    private void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * Reads each asset view back from the getters set in handleAction and handles it the same way.
     * A view the layout lacks is skipped. A missing asset hides its view with INVISIBLE, which
     * keeps its space, and a present asset makes the view visible and fills it. setNativeAd on the
     * ad view comes last, after every asset is in place.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {

        AppUtils.logDebug("NativeAd", "NativeAdViewService::populateNativeAdView()");

        final MediaView mediaView = adView.getMediaView();
        final TextView headlineView = (TextView)adView.getHeadlineView();
        final TextView bodyView = (TextView)adView.getBodyView();
        final TextView callToActionView = (TextView)adView.getCallToActionView();
        final ImageView iconView = (ImageView)adView.getIconView();
        final TextView priceView = (TextView)adView.getPriceView();
        final RatingBar starRatingView = (RatingBar)adView.getStarRatingView();
        final TextView storeView = (TextView)adView.getStoreView();
        final TextView advertiserView = (TextView)adView.getAdvertiserView();

        if (null != mediaView) {
            if (null == nativeAd.getMediaContent()) {
                mediaView.setVisibility(View.INVISIBLE);
            } else {
                mediaView.setVisibility(View.VISIBLE);
                mediaView.setMediaContent(nativeAd.getMediaContent());
            }
        }
        if (null != headlineView) {
            if (null == nativeAd.getHeadline()) {
                headlineView.setVisibility(View.INVISIBLE);
            } else {
                headlineView.setVisibility(View.VISIBLE);
                headlineView.setText(nativeAd.getHeadline());
            }
        }
        if (null != bodyView) {
            if (null == nativeAd.getBody()) {
                bodyView.setVisibility(View.INVISIBLE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
                bodyView.setText(nativeAd.getBody());
            }
        }
        if (null != callToActionView)  {
            if (null == nativeAd.getCallToAction()) {
                callToActionView.setVisibility(View.INVISIBLE);
            } else {
                callToActionView.setVisibility(View.VISIBLE);
                callToActionView.setText(nativeAd.getCallToAction());
            }
        }
        if (null != iconView) {
            if (null == nativeAd.getIcon()) {
                iconView.setVisibility(View.INVISIBLE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            }
        }
        if (null != priceView) {
            if (null == nativeAd.getPrice()) {
                priceView.setVisibility(View.INVISIBLE);
            } else {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(nativeAd.getPrice());
            }
        }
        if (null != starRatingView) {
            if (null == nativeAd.getStarRating()) {
                starRatingView.setVisibility(View.INVISIBLE);
            } else {
                starRatingView.setVisibility(View.VISIBLE);
                starRatingView.setRating(nativeAd.getStarRating().floatValue());
            }
        }
        if (null != storeView) {
            if (null == nativeAd.getStore()) {
                storeView.setVisibility(View.INVISIBLE);
            } else {
                storeView.setVisibility(View.VISIBLE);
                storeView.setText(nativeAd.getStore());
            }
        }
        if (null != advertiserView) {
            if (null == nativeAd.getAdvertiser()) {
                advertiserView.setVisibility(View.INVISIBLE);
            } else {
                advertiserView.setVisibility(View.VISIBLE);
                advertiserView.setText(nativeAd.getAdvertiser());
            }
        }

        adView.setNativeAd(nativeAd);
    }


    void loadNativeAd() {
        // Once an ad is stored, no further load starts. Retries only happen after failures, when
        // nativeAd is still null.
        if (null != nativeAd){
            return;
        }

        AppUtils.logDebug("NativeAd", "NativeAdViewService::loadNativeAd()");

        String adUnitId = getString(R.string.native_advanced_ad_unit_id);

        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(this, adUnitId);
        // Stores the ad so handleAction can find it when the show broadcast arrives.
        adLoaderBuilder.forNativeAd((NativeAd nativeAd) -> setNativeAd(nativeAd));

        VideoOptions adOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adManagerAdOptions = new NativeAdOptions.Builder().setVideoOptions(adOptions).build();
        adLoaderBuilder.withNativeAdOptions(adManagerAdOptions);

        AdLoader adLoader = adLoaderBuilder.withAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // A Handler built without a looper uses the current thread's looper. The service
                // stops itself 1.5 s after the ad is opened or closed.
                new Handler().postDelayed(() -> stopServiceAfterOpen(), 1500);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                new Handler().postDelayed(() -> stopServiceAfterClose(), 1500);
            }

            private void stopServiceAfterOpen() {
                NativeAdViewService.this.stopSelf();
            }
            private void stopServiceAfterClose() { NativeAdViewService.this.stopSelf(); }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                AppUtils.logDebug("NativeAd", loadAdError.toString());

                // 최대 3회까지 재시도, 그 이후에는 광고 표시 요청을 보낸다
                if (loadAttemps++ < 3){
                    // Blocks the calling thread for 500 ms before the next request.
                    AppUtils.sleepMillis(500);
                    NativeAdViewService.this.loadNativeAd();
                } else {
                    // The broadcast is sent even after the last failure. handleAction then finds
                    // nativeAd null and stops the service.
                    Intent i = new Intent(showAdAction);
                    i.setPackage(getPackageName());
                    NativeAdViewService.this.sendBroadcast(i);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                Intent i = new Intent(showAdAction);
                i.setPackage(getPackageName());
                NativeAdViewService.this.sendBroadcast(i);
            }
        }).build();

        AdRequest adRequest = new AdRequest.Builder().build();

        adLoader.loadAd(adRequest);
    }

    void handleAction(String action) {
        AppUtils.logDebug("NativeAd", "NativeAdViewService::Receiver::onReceive() action[%s]", action);
        // The receiver is registered for this action only, but other strings are still ignored
        // here.
        if (!action.equals(showAdAction)) {
            return ;
        }
        if (null == nativeAd) {
            stopSelf();
            return;
        }

        // Asset views must be registered on the NativeAdView here, because populateNativeAdView
        // reads them back through its getters.
        NativeAdView adView = rootView.findViewById(R.id.native_ad_view);
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        populateNativeAdView(nativeAd, adView);

        // The layout is added as an overlay window. A failure here propagates to ActionReceiver,
        // which stops the service.
        windowManager.addView(rootView, layoutParams);

        Random rand = new Random();
        // nextInt(30) gives 0 to 29, so count ends between 31 and 60. For example, 12 becomes 13
        // and then 43.
        int count = rand.nextInt(30) + 1;
        count += 30;
        AppUtils.logDebug("NativeAd", "Native Ad cnt[%d]", count);
        RotationPrefs.setNativeAdCount(this, count);

        // The close button stays hidden until the progress timer's onFinish makes it visible.
        closeButton.setVisibility(View.INVISIBLE);
        progressBar.setMax(timerDuration);
        startProgressTimer(timerDuration);
        // Must follow startProgressTimer, which only builds the timer.
        progressTimer.start();
    }

    @Override
    public void onClick(View v) {

        // The close button just stops the service. The market button first opens the store page of
        // the named package and ignores a missing store app. Any other view id returns without
        // stopping the service.
        switch (v.getId()) {
            case R.id.btn_close:
                break;

            case R.id.btnMarket:
                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                // Needed because the activity is started from a service context, which has no task
                // of its own.
                marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketLaunch.setData(Uri.parse(String.format("market://details?id=%s", "dorsalia.kim.rotationcontrol_pro")));
                try {
                    startActivity(marketLaunch);
                } catch (ActivityNotFoundException exc) {}
                break;

            default:
                return;
        }
        stopSelf();

    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.logDebug("NativeAd", "NativeAdViewService::onCreate()");

        // Initializes the ads SDK before createView starts the first load.
        MobileAds.initialize(this);

        receiver = new ActionReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(showAdAction);
        // Only broadcasts from this app's package are delivered. ContextCompat applies this flag
        // on API levels that support it.
        int flags = Context.RECEIVER_NOT_EXPORTED;
        ContextCompat.registerReceiver(this, receiver, filter, flags);

        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Before API 26 the overlay uses TYPE_SYSTEM_ALERT. From API 26 on, only
        // TYPE_APPLICATION_OVERLAY is accepted for app overlays.
        int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // FLAG_NOT_FOCUSABLE leaves key input and focus with the windows behind the overlay, while
        // touches on the overlay still reach its buttons.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;

        createView();

    }
    @Override
    public void onDestroy() {
        AppUtils.logDebug("NativeAd", "NativeAdViewService::onDestroy()");

        receiver.clearAbortBroadcast();
        unregisterReceiver(receiver);
        if (null != progressTimer) {
            progressTimer.cancel();
        }
        // rootView is only added in handleAction. If the service stops before that, removeView
        // throws for the unattached view, and the exception is ignored.
        try {
            if (null != rootView) {
                windowManager.removeView(rootView);
                rootView = null;
            }
        } catch (Exception exc) {}

        // Releases the loaded ad's resources. The ad is only fetched once per service instance.
        if (null != nativeAd) {
            nativeAd.destroy();
            nativeAd = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ignores the intent. START_STICKY asks the system to recreate the service after it is
        // killed, and onCreate then loads a new ad.
        return Service.START_STICKY;
    }


}
