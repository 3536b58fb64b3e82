/*
 * Robolectric tests for three flows. The permission request screen has a text and button layout
 * for each permission kind. The battery-optimization prompt is put off through a stored date
 * preference. Admin mode is unlocked by a tap pattern plus password in the notification-button
 * dialog and then driven from the admin screen. The tests share the application instance and the
 * JVM default time zone. The tap-pattern helper changes that zone, so tearDown restores it after
 * each test.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionAdminTest {
    /**
     * A settings action, not a manifest permission, but it is passed as the "permission" extra
     * like the real permissions, and the screen switches on it.
     */
    private static final String BATTERY = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
    /**
     * Preference key for the date after which the battery prompt may reappear, stored as
     * yyyyMMddHHmmss text as the parse below expects.
     */
    private static final String DT_KEY = "pref_ignore_battery_optimization_dt";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction so tearDown can undo the zone shift made by
     * tapPatternForCurrentMinute.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        // Without this, later tests in the same JVM would read a clock shifted by a minute.
        TimeZone.setDefault(zone);
    }

    /**
     * Runs every task queued on the main looper, so posted clicks, dialogs and preference writes
     * finish before asserting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the screen with the kind in the "permission" extra and takes it through setup, so its
     * views are laid out and ready for clicks.
     */
    private RequirePermissionActivity permissionScreen(String kind) {
        Intent intent = new Intent(app, RequirePermissionActivity.class).putExtra("permission", kind);
        return Robolectric.buildActivity(RequirePermissionActivity.class, intent).setup().get();
    }

    /**
     * Pops the next intent recorded by the shadow application; null means nothing was started,
     * which the tests use to prove a prompt was suppressed.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void permissionScreenShowsEachKindAndBatteryCancelPostponesPrompt() throws Exception {
        // Each row holds the permission kind, the message expected on screen and whether the
        // cancel button is shown.
        String[][] kinds = {
                {Manifest.permission.SYSTEM_ALERT_WINDOW, app.getString(R.string.require_permission_confirm1), "GONE"},
                {Manifest.permission.WRITE_SETTINGS, app.getString(R.string.require_permission_confirm2), "VISIBLE"},
                {Manifest.permission.POST_NOTIFICATIONS, app.getString(R.string.require_permission_confirm3_1), "GONE"},
                {BATTERY, app.getString(R.string.battery_string01), "VISIBLE"}};
        for (String[] k : kinds) {
            RequirePermissionActivity screen = permissionScreen(k[0]);
            assertEquals(k[1], ((TextView) screen.findViewById(R.id.message)).getText().toString());
            assertEquals(k[0], k[2].equals("GONE") ? View.GONE : View.VISIBLE, screen.findViewById(R.id.btnCancel).getVisibility());
            // Only the battery kind shows the "don't open" checkbox.
            assertEquals(k[0], k[0].equals(BATTERY) ? View.VISIBLE : View.GONE, screen.findViewById(R.id.chk_dont_open).getVisibility());
        }

        // With no extra at all, OK opens the overlay settings, so a missing kind behaves like
        // SYSTEM_ALERT_WINDOW.
        RequirePermissionActivity noExtra = Robolectric.buildActivity(RequirePermissionActivity.class).setup().get();
        noExtra.findViewById(R.id.btnOk).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(noExtra).getNextStartedActivity().getAction());

        // No date is stored yet, so the first call starts the battery screen.
        App.requireBatteryOptimizationExemption(app);
        Intent prompt = nextStarted();
        assertEquals(BATTERY, prompt.getStringExtra("permission"));
        RequirePermissionActivity screen = Robolectric.buildActivity(RequirePermissionActivity.class, prompt).setup().get();
        ((CheckBox) screen.findViewById(R.id.chk_dont_open)).setChecked(true);
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(screen.isFinishing());
        long stored = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREAN)
                .parse(RotationPrefs.getString(app, DT_KEY, null)).getTime();
        // 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
        long thirtyDays = 30L * 24 * 3600 * 1000;
        // The stored text keeps only whole seconds, so the parsed time may be up to a second
        // earlier than before + 30 days. For example, before = …12.900 s is stored as …12 s, and
        // the 2000 ms margin absorbs that.
        assertTrue(stored > before + thirtyDays - 2000 && stored <= System.currentTimeMillis() + thirtyDays);

        // The stored date is now in the future, so no prompt is started.
        App.requireBatteryOptimizationExemption(app);
        assertNull(nextStarted());
    }

    @Test
    public void batteryPromptReturnsAfterDateAndNeverForBadDateOrExemptApp() {
        // A date long past lets the prompt come back.
        RotationPrefs.putString(app, DT_KEY, "20000101000000");
        App.requireBatteryOptimizationExemption(app);
        assertEquals(RequirePermissionActivity.class.getName(), nextStarted().getComponent().getClassName());

        // An unparsable date suppresses the prompt altogether rather than re-prompting.
        RotationPrefs.putString(app, DT_KEY, "not a date");
        App.requireBatteryOptimizationExemption(app);
        assertNull(nextStarted());

        RotationPrefs.putString(app, DT_KEY, "20000101000000");
        // Once the app is reported as exempt, even a past date starts nothing.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        App.requireBatteryOptimizationExemption(app);
        assertNull(nextStarted());
    }

    /**
     * Taps row 3 to begin, row 0 once per tens digit of the current minute, row 1 once per units
     * digit, then row 2 to finish. At minute 37 that is 3, 0×3, 1×7, 2. It returns the password
     * dialog if it appeared. Otherwise it tries once more, in case the minute rolled over
     * mid-pattern, and returns null.
     */
    private static AlertDialog tapPatternForCurrentMinute(ListView rows) {
        for (int attempt = 0; attempt < 2; attempt++) {
            // minutes ending in 0 cannot be tapped: shift the clock zone by one minute then
            boolean round = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.MINUTE) % 10 == 0;
            // For example, at GMT minute 40 the zone GMT+00:01 makes the local minute 41, so the
            // units digit is non-zero.
            TimeZone.setDefault(TimeZone.getTimeZone(round ? "GMT+00:01" : "GMT"));
            shadowOf(rows).performItemClick(3);
            // Read after setDefault, so the digits match the shifted local clock the dialog sees.
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            for (int i = 0; i < minute / 10; i++) shadowOf(rows).performItemClick(0);
            for (int i = 0; i < minute % 10; i++) shadowOf(rows).performItemClick(1);
            shadowOf(rows).performItemClick(2);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (prompt != null && prompt.isShowing()) return prompt;
        }
        return null;
    }

    private static void enterPassword(ListView rows, String password) {
        AlertDialog prompt = tapPatternForCurrentMinute(rows);
        // The password field is taken as the first child of the dialog's custom view container.
        EditText input = (EditText) ((ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0);
        input.setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the positive-button handler's work finish before the caller reads the admin flag.
        idle();
    }

    @Test
    public void adminUnlockByTapPatternAndAdminScreenButtons() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The admin button stays hidden until admin mode is stored.
        assertEquals(View.GONE, main.findViewById(R.id.btn_admin).getVisibility());
        main.findViewById(R.id.btn_setting).performClick();
        // The settings tab opens after a delay, so the clock is advanced 400 ms before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("SettingFragment");
        settings.findPreference("prefNotify_Button").performClick();
        Dialog buttons = ShadowDialog.getLatestDialog();
        assertTrue(buttons instanceof NotificationButtonDialog);
        ListView rows = buttons.findViewById(R.id.listView);

        // A wrong password leaves admin mode off, and only the accepted one sets it.
        enterPassword(rows, "12345678");
        assertFalse(RotationPrefs.getBoolean(app, "pref_admin_mode", false));
        enterPassword(rows, "20190609");
        assertTrue(RotationPrefs.getBoolean(app, "pref_admin_mode", false));

        // A freshly built MainActivity is used to observe the stored flag as the visible admin
        // button.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        View adminButton = again.findViewById(R.id.btn_admin);
        assertEquals(View.VISIBLE, adminButton.getVisibility());
        adminButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent adminIntent = shadowOf(again).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), adminIntent.getComponent().getClassName());

        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, adminIntent).setup().get();
        TextView logcat = admin.findViewById(R.id.btn_logcat_on);
        // debugEnabled is static state shared across tests, so it is toggled twice to end where it
        // started, and the label text changes with each toggle.
        boolean debug = AppUtils.debugEnabled;
        String label = logcat.getText().toString();
        logcat.performClick();
        assertEquals(!debug, AppUtils.debugEnabled);
        assertNotEquals(label, logcat.getText().toString());
        logcat.performClick();
        assertEquals(debug, AppUtils.debugEnabled);

        // The trial data file exists at this point; the remove-free-ad button deletes it and shows
        // a dialog.
        File trial = new File(TrialManager.getDataFilePath(app));
        assertTrue(trial.exists());
        admin.findViewById(R.id.btn_remove_free_ad).performClick();
        assertFalse(trial.exists());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Leaving admin mode clears the flag, and a new MainActivity hides the button again.
        admin.findViewById(R.id.btn_remove_admin_menu).performClick();
        assertFalse(RotationPrefs.getBoolean(app, "pref_admin_mode", false));
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btn_admin).getVisibility());
    }
}
