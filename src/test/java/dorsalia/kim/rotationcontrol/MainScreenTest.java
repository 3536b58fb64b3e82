/*
 * Robolectric tests for the main screen and its dialogs. They cover the first launch and the ad
 * line, starting and stopping OrientationService, the rotation picker, sharing, removing ads
 * through rewards or the pro app, and back navigation. Each test launches MainActivity, clicks
 * real views, drains the main looper, then checks started intents, broadcasts, stored preferences
 * and visible text. Shared state such as the trial length and the running-service list is set
 * through TrialManager, RotationPrefs and Robolectric shadows before launching.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String P = "dorsalia.kim.rotationcontrol.";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launch_showsMainTab_adLineFollowsTrial_andCreatesDatabase() {
        // The database file exists before any activity runs, so it is expected to be created while
        // the application starts.
        assertTrue(app instanceof App);
        assertTrue(app.getDatabasePath("rotation.db").exists());
        MainActivity a = launch();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("MainFragment").isResumed());
        assertEquals("Rotation Control", text(a, R.id.txt_title));
        // With no trial, the ad line shows txt17 and the banner container stays visible.
        assertEquals(app.getString(R.string.txt17), text(a, R.id.txt_ad_info));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_view_container).getVisibility());

        // Five trial days switch the ad line to the expiry text and hide the banner on the next
        // launch.
        TrialManager.extendTrial(app, 5);
        a = launch();
        assertEquals(adFreeText(5), text(a, R.id.txt_ad_info));
        assertEquals(View.GONE, a.findViewById(R.id.ad_view_container).getVisibility());

        List<?> rows = RotationPrefs.getVisibleActions(app);
        // Seven mode buttons are visible by default, with CURRENT_FIXED first and AUTO_FORCE last.
        assertEquals(7, rows.size());
        assertEquals(P + "CURRENT_FIXED", rows.get(0));
        assertEquals(P + "AUTO_FORCE", rows.get(6));
    }

    @Test
    public void start_startsServiceInAutoOrLastMode_stopStops_noOverlayAsksPermission() {
        grantAll();
        MainActivity a = launch();
        click(a, R.id.btn_start);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OrientationService.class.getName(), started.getComponent().getClassName());
        // With no saved mode choice, Start is expected to use AUTO.
        assertEquals(P + "AUTO", started.getAction());

        // With prefLastMode on, the stored "landscape" mode is used instead: LANDSCAPE.
        RotationPrefs.putBoolean(app, "prefLastMode", true);
        RotationPrefs.setOrientationMode(app, "landscape");
        click(a, R.id.btn_start);
        assertEquals(P + "LANDSCAPE", shadowOf(app).getNextStartedService().getAction());

        // Without overlay permission, nothing starts. RequirePermissionActivity is opened and told
        // which permission to request.
        ShadowSettings.setCanDrawOverlays(false);
        click(a, R.id.btn_start);
        assertNull(shadowOf(app).getNextStartedService());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(RequirePermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Manifest.permission.SYSTEM_ALERT_WINDOW, ask.getStringExtra("permission"));

        // Once ActivityManager reports the service running, a relaunch labels the button "Stop",
        // and a click stops the service.
        setServiceRunning();
        a = launch();
        assertEquals("Stop", text(a, R.id.txt_start));
        click(a, R.id.btn_start);
        assertEquals(OrientationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void rotationDialog_pickStoresModeAndStarts_orBroadcastsWhenRunning_cancelKeepsMode() {
        grantAll();
        MainActivity a = launch();
        // Row 2 of the rotation list maps to "landscape". While the service is not running,
        // picking it stores the mode and starts the service.
        pickRotation(a, 2);
        assertEquals("landscape", RotationPrefs.getOrientationMode(app));
        assertEquals(P + "LANDSCAPE", shadowOf(app).getNextStartedService().getAction());

        // While the service is running, the pick is sent as a package-restricted broadcast, and no
        // new start is queued.
        setServiceRunning();
        pickRotation(a, 1);
        assertEquals("portrait", RotationPrefs.getOrientationMode(app));
        assertNull(shadowOf(app).getNextStartedService());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(P + "PORTRAIT", last.getAction());
        assertEquals(app.getPackageName(), last.getPackage());

        // Cancel must leave both the stored mode and the broadcast count unchanged.
        click(a, R.id.btn_rotation);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("portrait", RotationPrefs.getOrientationMode(app));
        assertEquals(sent.size(), shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void share_sendsChooserWithAppText() {
        MainActivity a = launch();
        click(a, R.id.btn_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the failure message, so a mismatch prints the actual text.
        assertTrue(body, body.contains("Rotation Control") && body.endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void removeAds_videoRewardAddsDaysAndHidesBanner_proOpensMarket() {
        MainActivity a = launch();
        // The video reward (btn_ads_1) grants 7 days. The banner is hidden only after a 500 ms
        // idle, so its hiding is delayed.
        chooseInAdDialog(a, R.id.btn_ads_1);
        assertEquals(7, TrialManager.getRemainingDays(app));
        assertEquals(adFreeText(7), text(a, R.id.txt_ad_info));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, a.findViewById(R.id.ad_view_container).getVisibility());

        // btn_ads_3 opens the store page of the pro package.
        chooseInAdDialog(a, R.id.btn_ads_3);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=dorsalia.kim.rotationcontrol_pro", market.getDataString());
    }

    @Test
    public void removeAds_rewardCapsAtThirtyDays_refusedWhenFullOrOffline() {
        // 25 days plus a 7-day reward would make 32, which is expected to be capped at 30.
        TrialManager.extendTrial(app, 25);
        MainActivity a = launch();
        chooseInAdDialog(a, R.id.btn_ads_1);
        assertEquals(30, TrialManager.getRemainingDays(app));
        assertEquals(adFreeText(30), text(a, R.id.txt_ad_info));

        // At 30 days, another reward is refused with the txt21 alert, and the days stay at 30.
        chooseInAdDialog(a, R.id.btn_ads_1);
        assertEquals(app.getString(R.string.txt21), alertTitle());
        assertEquals(30, TrialManager.getRemainingDays(app));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected mobile network with no Wi-Fi info counts as offline, giving the
        // check_nextwork alert.
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, off);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        chooseInAdDialog(a, R.id.btn_ads_1);
        assertEquals(app.getString(R.string.check_nextwork), alertTitle());
    }

    @Test
    public void back_fromSettingsReturnsToMain_twiceOnMainFinishes() {
        MainActivity a = launch();
        click(a, R.id.btn_setting);
        assertEquals("Rotation Control Settings", text(a, R.id.txt_title));
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("SettingFragment").isResumed());

        // The header back button returns to the main fragment and restores its title.
        a.findViewById(R.id.btn_go_back).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Rotation Control", text(a, R.id.txt_title));
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("MainFragment").isResumed());

        // The first back key on the main screen must not finish, and the second one must.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    /**
     * setup() runs create/start/resume. The idle runs fragment transactions posted during launch.
     */
    private MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /**
     * The 300 ms idle also runs work posted with short delays after the click.
     */
    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Grants overlay drawing, notification posting and the battery-optimisation exemption, so none
     * of them is missing when Start is pressed.
     */
    private void grantAll() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Makes ActivityManager list OrientationService among running services, which the screen reads
     * as "service running".
     */
    private void setServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OrientationService.class);
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>(Collections.singletonList(info));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /**
     * Calls performItemClick with a null view, which invokes the dialog list's item listener
     * directly for the given position.
     */
    private static void pickRotation(MainActivity a, int position) {
        click(a, R.id.btn_rotation);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof RotationDialog);
        ((ListView) d.findViewById(R.id.listView)).performItemClick(null, position, 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The ad line opens RemoveAdsDialog, and the given button is then clicked inside it.
     */
    private static void chooseInAdDialog(MainActivity a, int button) {
        a.findViewById(R.id.layout_ad).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof RemoveAdsDialog);
        d.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the title of the newest dialog, used for the alert dialogs.
     */
    private static String alertTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    /**
     * Today plus the given days, as year-month-day without zero padding. Calendar.MONTH counts
     * from 0, hence the +1: month index 2 prints as 3.
     */
    private String adFreeText(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        String date = String.format("%d-%d-%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return app.getString(R.string.txt11, date) + "\n" + app.getString(R.string.txt12);
    }
}
