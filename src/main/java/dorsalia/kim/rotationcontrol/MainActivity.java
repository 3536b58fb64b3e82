/*
 * Hosts the app's main screen: a title bar, a back button, an ad-status panel and a fragment
 * container that switches between a main tab and a settings tab. When TrialManager reports the
 * trial as expired, an adaptive banner is loaded, and it asks for a collapsible banner once a
 * stored request time has passed. Tapping the ad panel opens a choice dialog that either loads a
 * rewarded video or opens the store page for the pro package. Ad callbacks and broadcasts reach
 * the activity through two static helpers, a Handler and a BroadcastReceiver, that hold it only
 * weakly and forward into handleAdMessage and handleBroadcast.
 */
package dorsalia.kim.rotationcontrol;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    AdView bannerAdView = null;
    FrameLayout adContainer;
    private RewardedAd rewardedAd;
    /**
     * The what code that every ad message carries, from both the rewarded-ad load callback and
     * onRewardEarned; handleAdMessage ignores any other code.
     */
    final int MESSAGE_BASE = 	1;
    final int TAB_MAIN =  0;
    final int TAB_SETTINGS = 1;
    /**
     * Tab shown now, read by the back handling: any tab other than TAB_MAIN goes back to main
     * before the app can close.
     */
    int  currentTab = TAB_MAIN;
    MainActivity.TabReceiver tabReceiver;
    MainActivity.MessageHandler messageHandler;
    ProgressDialog progressDialog;
    TextView adInfoText,  adInfoButton, titleText;
    /**
     * Time of the last back press that showed the exit toast; a second press within 1200 ms of it
     * finishes the activity.
     */
    long lastBackPressTime = 0;

    /**
     * arg1 codes for MESSAGE_BASE messages. RESULT_ONE has the same value as REWARD_ONE, so
     * handleAdMessage can only tell 0, 1 and 2 apart.
     */
    final int REWARD_ONE = 1;
    final int REWARD_NONE = 0;
    final int RESULT_ONE = 1;
    final int RESULT_TWO = 2;

    /**
     * Builds an anchored adaptive banner size from the display width in dp. For example, 1080 px
     * at density 2.75 gives an ad width of 392 dp.
     */
    private AdSize getBannerAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Shared base size in dp that scaleTextSize multiplies; it is set in onCreate before any text
     * size is applied, so a size read earlier would be built from zero.
     */
    static private float baseTextSize;

    static void setBaseTextSize(float size) {
        baseTextSize = size;
    }

    public enum FontSize {
        activity_title_bar,
        button,
        large,
        medium,
        normal,
        small,
    };

    /**
     * Returns baseTextSize times a fixed ratio for the given role. With a base of 20 dp, small
     * gives 14 dp, button 15 dp and large or the title bar 22 dp.
     */
    public static float scaleTextSize(FontSize sz){
        float scaleRatio = 1;

        switch(sz){
            case large: 			scaleRatio = 1.1f; break;
            case medium: 			scaleRatio = 1f; break;
            case normal:  			scaleRatio = 0.8f; break;
            case small:  			scaleRatio = 0.7f; break;
            case button: 			scaleRatio = 0.75f; break;
            case activity_title_bar: 		scaleRatio = 1.1f; break;
        }
        return baseTextSize * scaleRatio;
    }

    /**
     * Runs when the user earns the rewarded video's reward; it only posts RESULT_TWO, so the trial
     * is extended later on the handler rather than inside the ad SDK callback.
     */
    private void onRewardEarned(RewardItem reward) {
        Message msg = this.messageHandler.obtainMessage(MESSAGE_BASE);
        msg.arg1 = this.RESULT_TWO;
        messageHandler.sendMessage(msg);
    }

    /**
     * Sends HIDE_BANNER_AD to this app's own package, where TabReceiver passes it to
     * handleBroadcast to tear down the banner.
     */
    private void broadcastHideBanner() {
        Intent intent = new Intent("HIDE_BANNER_AD");
        intent.setPackage(getPackageName());   		// 명시적 브로드캐스트
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppUtils.logDebug("RotationDebug", "MainActivity::onActivityResut requestCode[%d]", requestCode);

    }

    @Override
    public void onClick(View view) {
        // The ad panel opens the remove-ads dialog. The on-screen back button follows the same
        // three-step rule as the hardware back key in onKeyDown.
        switch (view.getId()) {
            case R.id.layout_ad:
                showAdChoiceDialog();
                break;

            case R.id.btn_go_back:
                // On a tab other than main, back returns to main. On main, a press more than 1200
                // ms after the last toasted press shows the exit hint and restarts the window; a
                // press within it finishes the activity.
                if (currentTab != TAB_MAIN  ) {
                    selectTab(TAB_MAIN);
                } else if (120 * 10 <  System.currentTimeMillis() - lastBackPressTime) {
                    lastBackPressTime = System.currentTimeMillis();
                    AppUtils.showToast(this, getString(R.string.pressbackbuttontwo));
                } else {
                    finish();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logDebug("RotationDebug", "MainActivity onCrate()");

        setContentView(R.layout.activity_main);

        // The base text size scales with the shorter screen side, so every scaled font grows with
        // the device; it has to be set before the scaleTextSize calls below.
        MainActivity.setBaseTextSize( AppUtils.pxToDp(this, AppUtils.getScreenMinSize(this) / 21) * 1.2f);
        tabReceiver = new TabReceiver(this);
        // Created here on the main thread, so the handler's messages, including those sent from
        // the ad SDK's callbacks, are handled on that thread.
        messageHandler = new  MessageHandler(this);
        MobileAds.initialize(this);

        titleText =  findViewById(R.id.txt_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextSize( FontSize.activity_title_bar));

        adContainer = findViewById(R.id.ad_view_container);
        // A banner is only built once the trial has expired; otherwise the container is collapsed
        // and bannerAdView stays null, which the lifecycle methods check for.
        if  (TrialManager.isTrialExpired(this)) {
            bannerAdView = new AdView(this);
            bannerAdView.setAdUnitId(this.getString (R.string.banner_ad_unit_id));
            adContainer.addView( bannerAdView);
            bannerAdView.setAdSize(getBannerAdSize());

            // Ask for a collapsible banner once the stored request time has passed
            Bundle extras = new Bundle();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREAN);
            String nextRequestTime = dateFormat.format(new Date(System.currentTimeMillis() + (1000 * 60 * 60 * 48)));
            Date currentTime = new Date(System.currentTimeMillis());

            String prevRequestTime = RotationPrefs.getString(this, "pref_collapsible", null);
            if (null == prevRequestTime) {
                RotationPrefs.putString(this, "pref_collapsible", nextRequestTime);
            } else {
                Date prevDate;
                try {
                    prevDate = dateFormat.parse(prevRequestTime);

                    if (0 < currentTime.compareTo(prevDate)) {
                        extras.putString("collapsible", "bottom");
                        // 다음 시간을 4시간씩 변경
                        nextRequestTime = dateFormat.format(new Date(System.currentTimeMillis() + (1000 * 60 * 60 * 4)));
                        RotationPrefs.putString(this, "pref_collapsible", nextRequestTime);
                    }
                } catch (ParseException e) {
                    // A stored value that no longer parses as the date pattern stops onCreate with
                    // a RuntimeException.
                    throw new RuntimeException(e);
                }
            }

            AdRequest adRequest =  new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            bannerAdView.loadAd(adRequest);
        } else {
            adContainer.setVisibility(View.GONE);
        }

        AppUtils.logDebug("RotationDebug", "MainActivity onCreate() current tab[%d]", currentTab);

        // If the trial data file is missing, extendTrial is called with zero days, leaving it to
        // TrialManager to set up its data.
        String fName =  TrialManager.getDataFilePath(this);
        File f  = new File( fName  );
        if ( ! f.exists() ) {
            TrialManager.extendTrial(this, 0);
        }

        adInfoText = findViewById(R.id.txt_ad_info);
        View adInfo = findViewById(R.id.layout_ad);
        adInfo.setOnClickListener(this);
        adInfoButton = findViewById(R.id.btn_ad_info);
        adInfoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextSize(FontSize.normal));
        adInfoButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextSize(FontSize.button));

        View btnBack = findViewById(R.id.btn_go_back);
        titleText = findViewById(R.id.txt_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextSize(FontSize.activity_title_bar));
        btnBack.setOnClickListener(this);
        // Shows the main tab at start, since currentTab starts as TAB_MAIN.
        selectTab(currentTab);
    }

    @Override
    protected void onDestroy() {
        AppUtils.logDebug("RotationDebug", "MainActivity onDestroy()");

        if  (null  != bannerAdView)  {
            try {
                bannerAdView.destroy();
            } catch (Exception ignore) {
            }
            bannerAdView = null;
        }
        if (null != adContainer) {
            adContainer.removeAllViews();
            adContainer = null;
        }

        if  (null != tabReceiver)  {
            // The receiver is registered in onResume and unregistered only here, so it can still
            // get broadcasts while the activity is paused.
            tabReceiver.clearAbortBroadcast();
            unregisterReceiver(tabReceiver);
        }

        // Drops any pending ad messages and delayed posts for this handler, so none of them runs
        // after the activity is gone.
        messageHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so the system's own back handling never runs for
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentTab != TAB_MAIN  ) {
                selectTab(TAB_MAIN);
            } else if (120 * 10 <  System.currentTimeMillis() - lastBackPressTime) {
                lastBackPressTime = System.currentTimeMillis();
                AppUtils.showToast(this, getString(R.string.pressbackbuttontwo));
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        AppUtils.logDebug("RotationDebug", "MainActivity onPause()");
        if  (null != bannerAdView) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateAdInfo();
        IntentFilter tabFilter = new IntentFilter();
        tabFilter.addAction("HIDE_BANNER_AD");
        tabFilter.addAction("dorsalia.kim.rotationcontrol.GO_SETTING");
        // The receiver is not exported, so only broadcasts from this app arrive. It handles
        // HIDE_BANNER_AD and GO_SETTING.
        ContextCompat.registerReceiver(this, tabReceiver, tabFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (null != bannerAdView) {
            bannerAdView.resume();
        }

    }

    /**
     * Registered receiver that keeps only a weak reference to the activity. Broadcasts with no
     * action, or that arrive after the activity has been collected, are dropped, and any exception
     * thrown by handleBroadcast is swallowed.
     */
    static class TabReceiver extends BroadcastReceiver {
        final WeakReference activityRef;

        TabReceiver(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent  == null) { return;	}
            String act = intent.getAction();
            if (act == null || act.isEmpty()) { return; }

            MainActivity mainActivity = (MainActivity) activityRef.get();
            if  (null != mainActivity) {
                try {
                    mainActivity.handleBroadcast(act);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Handler that forwards messages to handleAdMessage through a weak reference, so a queued
     * message does not keep the activity alive, and any exception it throws is swallowed.
     */
    static class MessageHandler extends Handler {
        final WeakReference activityRef;

        MessageHandler(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            MainActivity mainActivity = (MainActivity) activityRef.get();
            if  (null != mainActivity) {
                try {
                    mainActivity.handleAdMessage(message);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Clears the field only after a successful dismiss; if the dialog is not showing, the field is
     * left as is.
     */
    void dismissProgressDialog() {
        try {
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch(Exception ignore) {
        }
    }

    /**
     * Dispatches arg1 of MESSAGE_BASE messages. Code 1 arrives when the rewarded ad failed to
     * load: the dialog closes and the trial gets one day. Code 0 arrives when the ad loaded: it is
     * shown, with onRewardEarned as the reward listener. Code 2 arrives after the reward was
     * earned.
     */
    void handleAdMessage(Message msg) {
        int minVideoAdFreeDays=30;

        switch(msg.what) {
            case MESSAGE_BASE:
                switch (msg.arg1) {
                    case REWARD_ONE:
                        dismissProgressDialog();
                        AppUtils.showToast(this, this.getString(R.string.txt23));

                        TrialManager.extendTrial(this, 1);

                        try {
                            new Handler().postDelayed( this::updateAdInfo, 10 );
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                        AppUtils.showToast(this, String.format("%s\n%s", this.getString(R.string.txt23),this.getString(R.string.txt1, 1 )), 1);
                        break;
                    case REWARD_NONE:
                        dismissProgressDialog();
                        if (null != this.rewardedAd) {
                            rewardedAd.show(this,  reward -> onRewardEarned(reward));
                        }
                        break;
                    case RESULT_TWO:
                        // Grants the days that bring the trial up to 30, capped at 7. With 25 days
                        // left this gives 5, and with 10 left it gives 7. With 30 or more left it
                        // gives zero or less, but loadRewardedAd already refuses to load an ad in
                        // that case.
                        int remainDays =  Math.min(minVideoAdFreeDays - TrialManager.getRemainingDays( this) ,  7) ;
                        AppUtils.logDebug("RotationDebug", "onRewardedVideoAdClosed() add[%d]" , remainDays) ;
                        TrialManager.extendTrial(this, remainDays); // 7일까지만 한정하자.
                        AppUtils.showToast(this, this.getString(R.string.txt1, remainDays ), 1);
                        MainActivity activity = this;
                        // The banner is hidden half a second later through a broadcast rather than
                        // right away.
                        new Handler().postDelayed( () -> activity.broadcastHideBanner(), 500 );
                        try {
                            updateAdInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
        }
    }

    void showAdChoiceDialog() {

        RemoveAdsDialog dlg = new RemoveAdsDialog(this);
        dlg.show();

        dlg.setOnDismissListener(d-> onChoiceDialogDismissed(dlg, d));
    }

    private void onChoiceDialogDismissed(RemoveAdsDialog dlg, DialogInterface dialog) {
        // clickedId is the button the dialog recorded. Button 1 loads a rewarded video, button 3
        // opens the store page, and any other dismissal does nothing.
        if (dlg.clickedId == R.id.btn_ads_1) {
            loadRewardedAd();
        } else if (dlg.clickedId == R.id.btn_ads_3) {
            openMarketPage();
        }
    }


    /**
     * Needs a network connection and fewer than 30 remaining trial days; otherwise it shows an
     * alert and returns. The progress dialog cannot be cancelled and stays until handleAdMessage
     * dismisses it.
     */
    void loadRewardedAd() {
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showTitledHtmlAlert(this,   getString(R.string.check_nextwork), getString(R.string.disconnect_nextwork));
            return;
        }

        int remainDays = TrialManager.getRemainingDays( this);
        int minVideoAdFreeDays = 30;

        if (minVideoAdFreeDays <= remainDays) {
            AppUtils.showTitledHtmlAlert(this, getString(R.string.txt21), getString(R.string.txt22, minVideoAdFreeDays));
            return;
        }

        this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.loading_video_ad), true, false);
        progressDialog.show();
        // Both load callbacks only store the ad and post a message, so showing the ad and changing
        // the trial happen in handleAdMessage. A failed load posts REWARD_ONE, which in
        // handleAdMessage grants one trial day.
        RewardedAd.load(this, this.getString (R.string.movie_ad_unit_id), (new AdRequest.Builder()).build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                rewardedAd = null;
                Message msg = messageHandler.obtainMessage(MESSAGE_BASE);
                msg.arg1 = REWARD_ONE;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                super.onAdLoaded(ad);
                rewardedAd = ad;
                Message msg = messageHandler.obtainMessage(MESSAGE_BASE);
                msg.arg1 = REWARD_NONE;
                messageHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Opens the market details page of the pro package in a new, cleared task. If no app can
     * handle market URIs, a toast is shown instead.
     */
    void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse(String.format("market://details?id=%s", "dorsalia.kim.rotationcontrol_pro")));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(this, this.getString(R.string.string6), Toast.LENGTH_LONG);
        }
    }

    /**
     * HIDE_BANNER_AD destroys the banner, hides its container and nulls both fields, so onPause,
     * onResume and onDestroy skip them afterwards. GO_SETTING switches to the settings tab.
     */
    void handleBroadcast(String action) {
        if ("HIDE_BANNER_AD".equals( action )) {
            if  ( null != bannerAdView )  {
                try {
                    bannerAdView.destroy();
                } catch (Exception ignore) {
                }
                bannerAdView.setVisibility(View.GONE);
                bannerAdView = null;
            }

            if (null != adContainer) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
                adContainer = null;
            }
        } else if ("dorsalia.kim.rotationcontrol.GO_SETTING".equals( action )) {
            selectTab(TAB_SETTINGS);
        }
    }


    /**
     * Fills the ad panel from the remaining trial days: with days left it shows the end date and
     * one button label, otherwise another message and label. The button's tag is set to 2 or 1 to
     * match the branch.
     */
    void updateAdInfo() {
        String msg = null;
        String buttonTxt = null;

        int remainDays = TrialManager.getRemainingDays(this);

        if ( 0 < remainDays) {
            String date = null;
            Calendar c =   Calendar.getInstance();
            c.setTimeInMillis( System.currentTimeMillis());
            c.add(Calendar.DAY_OF_MONTH, remainDays);
            // The end date is today plus the remaining days. The month gets +1 because Calendar
            // months start at zero; for example, 10 days from Mar 25 gives 2024-4-4.
            date = String.format("%d-%d-%d", c.get(Calendar.YEAR),  c.get(Calendar.MONTH) + 1,  c.get(Calendar.DAY_OF_MONTH));
            msg = getString(R.string.txt11, date) + "\n" + getString(R.string.txt12);
            buttonTxt = getString(R.string.txt13);
            adInfoText.setText(msg);
            adInfoButton.setText(
                    Html.fromHtml(String.format("<font color='blue'><b><U>%s</U></b></font>",buttonTxt)));
            adInfoButton.setTag(2);
        }  else  {
            msg = getString(R.string.txt17);
            buttonTxt = getString(R.string.txt18);
            adInfoText.setText(msg);
            adInfoButton.setText(
                    Html.fromHtml(String.format("<font color='blue'><b><U>%s</U></b></font>",buttonTxt)));
            adInfoButton.setTag(1);
        }
    }

    /**
     * Looks up the tab's fragment by tag and adds it only if it is missing. The replace then
     * leaves only this fragment in the container, and each switch is pushed onto the back stack
     * under that tag.
     */
    void selectTab(int tab) {
        currentTab = tab;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = null;
        String tag = "";
        AppUtils.logDebug("RotationDebug", "MainActivity selectTab(%d)", tab);
        switch(tab) {
            case TAB_MAIN:
                titleText.setText(getString(R.string.app_name));
                tag = "MainFragment";
                fragment = fm.findFragmentByTag(tag );
                if (fragment == null) {
                    fragment = new MainFragment();
                    ft.add(R.id.fragment_container, fragment , tag);
                }
                break;

            case TAB_SETTINGS:
                titleText.setText( String.format( "%s Settings", getString(R.string.app_name)));
                tag = "SettingFragment";
                fragment = fm.findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new SettingFragment();
                    ft.add(R.id.fragment_container, fragment , tag);
                }
                break;
        }
        if (fragment != null) {
            ft.replace(R.id.fragment_container, fragment ).addToBackStack(tag);
            ft.commit();
        }
    }
}
