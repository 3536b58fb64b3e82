/*
 * Builds the app's settings screen from R.xml.preference, wiring listeners in onCreateView and
 * refreshing summaries in onResume. Some user choices go straight into SharedPreferences, where
 * onSharedPreferenceChanged updates summaries and notifies the orientation service. Others go
 * through dialogs and system screens whose results are read when they close or in activity-result
 * callbacks. Changes that affect a running OrientationService reach it as a broadcast to this
 * package, with an action taken from the stored orientation mode; applyRotationMode also starts
 * the service when it is not running. The context saved in onAttach and the preferences looked up
 * in onCreateView are shared by almost every method, so those two callbacks must run before the
 * rest.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import database.RotationDatabase;
import dorsalia.kim.rotationcontrol.admin.AdjustmentUserRotate;

/**
 * Serves as the listener for its own preferences and for SharedPreferences. Which callback fires
 * depends on whether a preference was given this fragment as its click or change listener in
 * onCreateView.
 */
public class SettingFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private static final String TAG = "devlog";

    /**
     * Request code for the app chooser started from the chooseApps preference; onActivityResult
     * acts only on this code.
     */
    private final int ACTIVITY_CHOOSE_APPS_ROTATE = 0;
    /**
     * Request code used when opening the system accessibility settings; onActivityResult has no
     * case for it, so that return is only logged.
     */
    private final int ACTIVITY_ACCESSIBILITY_SETTING = 2;

    /**
     * Saved in onAttach and used by the launcher callback, dialogs, preference setup and static
     * helper calls, so none of them may run before attach.
     */
    Context context;
    /**
     * Both are set in onCreateView and read by the summary updates that onResume runs, so
     * onCreateView must come first.
     */
    private Preference rotationMethodPref;
    private Preference statusLayoutPref;
    /**
     * Created in the constructor because activity-result launchers must be registered before the
     * fragment is created; the battery-optimization switch launches it.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> batteryOptimizationLauncher;
    /**
     * Shared between onCreateView and the launcher callback, which resets its checked state after
     * the system screen closes.
     */
    SwitchPreference ignoreBatteryPref;

    public SettingFragment() {
        // Refresh the battery optimization switch when returning from the system settings
        batteryOptimizationLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
            @Override
            public void onActivityResult(androidx.activity.result.ActivityResult result) {
                // The result code is ignored and the exemption is read from PowerManager, so the
                // switch shows whatever state the system now holds, whatever the user did there.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                ignoreBatteryPref.setChecked(pm.isIgnoringBatteryOptimizations(context.getPackageName()));
            }
        });
    }

    /**
     * The dismiss listener is attached after show; the dialog's result field is only read once it
     * closes, in onNotifyDialogDismissed.
     */
    private void showNotifyDialog() {
        NotificationButtonDialog dialog = new NotificationButtonDialog(context);
        dialog.show();
        dialog.setOnDismissListener(dialogInterface -> onNotifyDialogDismissed(dialog, dialogInterface));
    }

    private void onNotifyDialogDismissed(NotificationButtonDialog dialog, DialogInterface dialogInterface) {
        // Any non-positive close changes nothing. After OK, applyRotationMode runs only if the
        // service is already running, so closing this dialog never starts the service.
        if (dialog.result != Dialog.BUTTON_POSITIVE) return;
        if (OrientationService.isServiceRunning(context)) applyRotationMode(context);
    }

    /**
     * Returns false in both branches, so a tap never toggles the switch itself; its state is set
     * only by the launcher callback. If the app is already exempt, the general
     * battery-optimization settings list is opened. Otherwise the exemption request for this
     * package is launched, using a package: URI.
     */
    private boolean onBatteryOptimizationChange(PowerManager pm, String pkg, Preference preference, Object newValue) {
        if (pm.isIgnoringBatteryOptimizations(pkg)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            batteryOptimizationLauncher.launch(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + pkg));
            batteryOptimizationLauncher.launch(intent);
        }
        return false;
    }

    private void openAccessibilitySettings() {
        startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), ACTIVITY_ACCESSIBILITY_SETTING);
    }

    /**
     * On OK with the service running, the current orientation mode's action is rebroadcast to this
     * package only, so the running service receives the mode again after the layout change. The
     * summary refresh is wrapped so that a failure there is only printed.
     */
    private void onStatusLayoutDialogDismissed(RotationDialog2 dialog, DialogInterface dialogInterface) {
        if (dialog.result != Dialog.BUTTON_POSITIVE) return;
        AppUtils.logDebug(TAG, "SettingFragment OnActivityResult ACTIVITY_STATUS_LAYOUT called");
        if (OrientationService.isServiceRunning(context)) {
            String action = OrientationService.prefValueToAction(RotationPrefs.getOrientationMode(context));
            AppUtils.logDebug(TAG, "SettingFragment OnActivityResult ACTIVITY_STATUS_LAYOUT [%s]", action);
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
        try {
            updateStatusLayoutSummary();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onRotationMethodItemClick(DialogInterface dialogInterface, int i, boolean b) {
    }

    /**
     * Packs the two checkboxes into a bitmask, with the first item as bit 1 and the second as bit
     * 2. Example: both checked gives 1|2 = 3, only the second gives 2, none gives 0. The
     * AlertDialog writes each toggle into the array passed to setMultiChoiceItems, which is why
     * this method can read it directly.
     */
    private void saveRotationMethod(boolean[] checked, DialogInterface dialogInterface, int i) {
        int rotationMethod = 0;
        rotationMethod |= checked[0] ? 1 : 0;
        rotationMethod |= checked[1] ? 2 : 0;
        RotationPrefs.putInt(context, "pref_rotation_method", rotationMethod);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Fires after every close, including after saveRotationMethod on OK, so the value read here is
     * already the saved one. The broadcast goes out only when the service is running and the
     * bitmask really changed; cancel leaves it equal to oldRotationMethod.
     */
    private void onRotationMethodDialogDismissed(int oldRotationMethod, DialogInterface dialogInterface) {
        if (!OrientationService.isServiceRunning(context)) return;
        final int rotationMethod = RotationPrefs.getInt(context, "pref_rotation_method", 1);
        if (oldRotationMethod == rotationMethod) return;
        String action = OrientationService.prefValueToAction(RotationPrefs.getOrientationMode(context));
        AppUtils.logDebug(TAG, "SettingFragment OnActivityResult ACTIVITY_STATUS_LAYOUT [%s]", action);
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * When getActivity() returns null, the context saved in onAttach is cast to Activity instead.
     */
    Activity getHostActivity() {
        Activity activity = getActivity();
        if (activity == null) activity = (Activity) context;
        return activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences already exist here because onCreatePreferences runs during onCreate, before
        // onCreateView. This key must be in the XML, since the result is used without a null
        // check.
        ignoreBatteryPref = findPreference("pref_ignore_battery_optimization");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String pkg = context.getPackageName();

        // The initial state comes from PowerManager, not from a stored value, and the change
        // listener returns false so the tap is never saved.
        ignoreBatteryPref.setChecked(pm.isIgnoringBatteryOptimizations(pkg));
        ignoreBatteryPref.setOnPreferenceChangeListener((preference, newValue) -> onBatteryOptimizationChange(pm, pkg, preference, newValue));

        SeekBarPreference pref_delay_run = findPreference("pref_delay_run");
        if (pref_delay_run != null) {
            // The stored delay counts units of 100 ms. For example, 2 (the default) shows "200 ms"
            // and 5 shows "500 ms"; 0 or below shows the string8 text instead.
            int delay = RotationPrefs.getInt(context, "pref_delay_run", 2);
            if (delay > 0) {
                pref_delay_run.setSummary(String.format("%d ms", 100 * delay));
            } else {
                pref_delay_run.setSummary(R.string.string8);
            }
            pref_delay_run.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference pref, Object newVal) {
                    // Applies the same formatting to the new seek bar value; returning true lets
                    // the value be saved.
                    int delay = (int) newVal;
                    if (delay > 0) {
                        pref.setSummary(String.format("%d ms", 100 * delay));
                    } else {
                        pref.setSummary(R.string.string8);
                    }
                    return true;
                }
            });
        }

        // On API levels above O (26), the status-bar icon option is removed from its category, so
        // it is not shown there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            PreferenceCategory categoryStatusbar = findPreference("category_status_bar");
            Preference prefStatusBarIcon = findPreference("prefStatusBarIcon");
            if (categoryStatusbar != null && prefStatusBarIcon != null) {
                categoryStatusbar.removePreference(prefStatusBarIcon);
            }
        }

        PreferenceScreen prefHelp = findPreference("prefHelp");
        if (prefHelp != null) prefHelp.setOnPreferenceClickListener(this);
        Preference prefNotifyButton = findPreference("prefNotify_Button");
        if (prefNotifyButton != null) prefNotifyButton.setOnPreferenceClickListener(this);
        PreferenceScreen chooseApps = findPreference("chooseApps");
        if (chooseApps != null) chooseApps.setOnPreferenceClickListener(this);



        // Title and summary go through Html.fromHtml so the red font spans render; changes are
        // handled by this fragment's onPreferenceChange.
        CheckBoxPreference enableAppConnect = findPreference("enableAppConnect");
        if (enableAppConnect != null) {
            enableAppConnect.setOnPreferenceChangeListener(this);
            enableAppConnect.setTitle(Html.fromHtml(getString(R.string.string37) + "(<font color='red'>ACCESSIBILITY</font>)"));
            enableAppConnect.setSummary(Html.fromHtml(getString(R.string.string38) + "<br><font color='red'>" + getString(R.string.string39) + "</font>"));
        }

        statusLayoutPref = findPreference("prefStatusLayout");
        if (statusLayoutPref != null) statusLayoutPref.setOnPreferenceClickListener(this);

        Preference recoveryPref = findPreference("prefRotationRecovery");
        if (recoveryPref != null) recoveryPref.setOnPreferenceClickListener(this);

        Preference updateHistoryPref = findPreference("pref_update_history");
        if (updateHistoryPref != null) updateHistoryPref.setOnPreferenceClickListener(this);

        // Where AppUtils.isSpecialManufacturer is true, the notification button, status layout and
        // button size options are disabled, and the first gets an extra lang1 line. The try covers
        // the whole block, so any exception is printed and the remaining setup still runs.
        try {
            if (AppUtils.isSpecialManufacturer()) {
                if (null != prefNotifyButton) {
                    prefNotifyButton.setEnabled(false);
                    prefNotifyButton.setSummary(getString(R.string.notify_button_summary) + "\n" + getString(R.string.lang1));
                }

                statusLayoutPref.setEnabled(false);
                Preference prefBtnSize = findPreference("prefButtonSize");
                if (null != prefBtnSize) prefBtnSize.setEnabled(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        rotationMethodPref = findPreference("pref_rotation_method");
        if (null != rotationMethodPref) rotationMethodPref.setOnPreferenceClickListener(this);

        // The list view itself is built by the superclass; the setup above only touches the
        // preference objects.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume. The two must stay paired, or the listener gets
        // registered more than once across resumes.
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String prefKey = preference.getKey();
        AppUtils.logDebug(TAG, "SettingFragment onPreferenceChange key[%s] newValue[%s]", prefKey, newValue.toString());
        // Only the accessibility checkbox is intercepted, and its value is never stored: every
        // path returns false. refreshAppConnectState then sets the box from the real service state
        // on the next onResume. If the request already matches that state, nothing is shown.
        // Otherwise a confirm dialog opens, and confirming in either direction opens the system
        // accessibility settings.
        if ("enableAppConnect".equals(prefKey)) {
            boolean enabled = AppUtils.isAccessibilityServiceEnabled(context);
            Runnable success = () -> openAccessibilitySettings();
            String msg;
            if ((boolean) newValue) {
                if (enabled) return false;
                msg = String.format("%s\n\n%s\n%s", getString(R.string.string13, getString(R.string.app_name)), getString(R.string.string14), getString(R.string.string15, getString(R.string.app_name)));
                AppUtils.showConfirmHtmlDialog(getHostActivity(), getString(R.string.string17), msg, getString(R.string.string55), getString(R.string.btn_cancel), success, null);
            } else {
                if (!enabled) return false;
                msg = String.format("%s\n%s\n%s", getString(R.string.string20, getString(R.string.app_name)), getString(R.string.string21), getString(R.string.string16, getString(R.string.app_name)));
                AppUtils.showConfirmHtmlDialog(getHostActivity(), getString(R.string.string17), msg, getString(R.string.btn_ok), getString(R.string.btn_cancel), success, null);
            }
            return false;
        }
        // Any other preference that uses this listener keeps its new value.
        return true;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        AppUtils.logDebug(TAG, "SettingFragment::onActivityResult [%d]", reqCode);
        switch (reqCode) {
            case ACTIVITY_CHOOSE_APPS_ROTATE:
                // After the chooser returns OK, each row of tab2 is written to the file at
                // LinkAppRegistry's path as package/,/name/,/action, one per line. For example, a
                // row (com.a, A, PORTRAIT) becomes "com.a/,/A/,/PORTRAIT". FileWriter replaces the
                // previous contents, so zero rows leave an empty file.
                if (resultCode == Activity.RESULT_OK) {
                    // Write the rotation setting apps to the file
                    String rotationFilePath = LinkAppRegistry.getAccessibilityFilePath(context);
                    File rotationFile = new File(rotationFilePath);
                    RotationDatabase dbSession = new RotationDatabase(context);
                    dbSession.open(false);
                    Cursor cursor = dbSession.rawQuery(String.format("select %s, %s, %s from %s;", "_pkg_name", "_app_name", "_action", "tab2"));

                    // A write failure is printed and stops the loop. The writer is still closed in
                    // finally, and the cursor and database are closed afterwards in either case.
                    BufferedWriter out = null;
                    try {
                        out = new BufferedWriter(new FileWriter(rotationFile));
                        while (cursor.moveToNext()) {
                            String pkgName = AppUtils.getStringByColumn(cursor, "_pkg_name");
                            String appName = AppUtils.getStringByColumn(cursor, "_app_name");
                            String action = AppUtils.getStringByColumn(cursor, "_action");
                            out.write(String.format("%s/,/%s/,/%s\n", pkgName, appName, action));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (null != out) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    cursor.close();
                    dbSession.close();
                }
                break;
            default:

        }
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new androidx.preference.PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public androidx.preference.PreferenceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                androidx.preference.PreferenceViewHolder holder = super.onCreateViewHolder(viewGroup, viewType);
                Object obj = holder.findViewById(android.R.id.title);
                if (obj instanceof TextView) {
                    TextView tv = (TextView) obj;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.9f * MainActivity.scaleTextSize(MainActivity.FontSize.medium));
                }
                obj = holder.findViewById(android.R.id.summary);
                if (obj instanceof TextView) {
                    TextView tv = (TextView) obj;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.9f * MainActivity.scaleTextSize(MainActivity.FontSize.normal));
                }

                return holder;
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logDebug(TAG, "SettingFragment::onResume()");

        // Summaries are rebuilt on every onResume because the values may have changed on other screens.
        // The listener is registered after that rebuild.
        updateStatusLayoutSummary();
        refreshAppConnectState();

        updateLastModeSummary();
        updateButtonSizeSummary();
        updateRotationMethodSummary();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Needed because onPreferenceChange never stores this checkbox; here its state is set from
     * whether the accessibility service is enabled.
     */
    private void refreshAppConnectState() {
        CheckBoxPreference enableAppConnect = findPreference("enableAppConnect");
        if (enableAppConnect != null) {
            enableAppConnect.setChecked(AppUtils.isAccessibilityServiceEnabled(context));
        }
    }

    /**
     * The button size is formatted into the prefButtonSize_summary resource, and
     * special-manufacturer devices get the lang1 line appended. If that check throws, the summary
     * is set without the extra line.
     */
    private void updateButtonSizeSummary() {
        String summary = getString(R.string.prefButtonSize_summary, RotationPrefs.getButtonSize(context));

        ListPreference prefBtnSize = findPreference("prefButtonSize");
        try {
            if (AppUtils.isSpecialManufacturer())
                summary += "\n" + getString(R.string.lang1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (null != prefBtnSize) prefBtnSize.setSummary(summary);
    }

    private void updateLastModeSummary() {
        CheckBoxPreference prefLastMode = findPreference("prefLastMode");
        if (prefLastMode != null) {
            // Chooses summary2 when last mode is on and summary1 otherwise.
            int stringId = (RotationPrefs.isLastMode(context)) ?
                    R.string.prefLastMode_summary2 : R.string.prefLastMode_summary1;
            prefLastMode.setSummary(getString(stringId));
        }
    }

    /**
     * Layout 1 maps to summary3, 2 to summary2 and 4 to summary4. Every other value, including 0
     * and 3, shows summary1. Needs statusLayoutPref set in onCreateView.
     */
    private void updateStatusLayoutSummary() {
        int layoutType = RotationPrefs.getStatusLayout(context);
        int stringId;
        switch (layoutType) {
            case 1:
                stringId = R.string.prefStatusLayout_summary3;
                break;
            case 2:
                stringId = R.string.prefStatusLayout_summary2;
                break;
            case 4:
                stringId = R.string.prefStatusLayout_summary4;
                break;
            default:
                stringId = R.string.prefStatusLayout_summary1;
        }

        String summary = getString(stringId);
        try {
            if (AppUtils.isSpecialManufacturer()) {
                summary += "\n" + getString(R.string.lang1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        statusLayoutPref.setSummary(summary);
    }

    /**
     * Reads the same bitmask that saveRotationMethod writes, defaulting to 1. Example: 3 gives the
     * string2 text, " + ", then the string3 text; 2 gives only the string3 text, with no
     * separator; 0 gives an empty summary.
     */
    private void updateRotationMethodSummary() {
        int value = RotationPrefs.getInt(context, "pref_rotation_method", 1);
        String summary = "";
        if ((value & 1) == 1) {
            summary += getString(R.string.string2);
        }

        if ((value & 2) == 2) {
            if (!"".equals(summary)) summary += " + ";
            summary += getString(R.string.string3);
        }

        rotationMethodPref.setSummary(summary);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String prefKey = preference.getKey();
        switch (prefKey) {
            case "prefStatusLayout":
                showStatusLayoutDialog();
                break;
            case "prefHelp":
                // Help is shown by RotationDialog in its "help" mode, with null as its second
                // argument.
                RotationDialog dialog = new RotationDialog(context, null);
                dialog.mode = "help";
                dialog.show();
                break;
            case "prefNotify_Button":
                showNotifyDialog();
                break;
            case "chooseApps":
                // Started with ACTIVITY_CHOOSE_APPS_ROTATE so that onActivityResult can export the
                // chosen apps afterwards.
                Intent chooseAppsIntent = new Intent(context, AppInfoActivity.class);
                this.startActivityForResult(chooseAppsIntent, ACTIVITY_CHOOSE_APPS_ROTATE);
                break;
            case "pref_update_history":
                // The Korean asset and title are the defaults; any other locale language switches
                // to the English asset and title. A failure reading the locale keeps the Korean
                // choice.
                String htmlFile = "history_ko";
                String title = "업데이트 이력";
                try {
                    String language = context.getResources().getConfiguration().locale.getLanguage();
                    if (!"ko".equals(language)) {
                        htmlFile = "history_en";
                        title = "Update history";
                    }
                } catch (Exception ignored) {
                }

                // Any error opening or reading the asset leaves html null. A missing or empty file
                // therefore shows no dialog at all.
                AssetManager assets = context.getAssets();
                InputStream is;
                String html = null;
                try {
                    is = assets.open(htmlFile);
                    html = AppUtils.readStreamToString(is);
                    is.close();
                } catch (Exception ignored) {
                }
                if (html != null && !html.isEmpty())
                    AppUtils.showTitledHtmlAlert(context, title, html);
                break;
            case "pref_rotation_method":
                showRotationMethodDialog();
                break;
            case "prefRotationRecovery":
                // Opens the rotation recovery screen; nothing is read back from it.
                startActivity(new Intent(context, AdjustmentUserRotate.class));
                break;
        }

        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "prefStatusLayout":
                updateStatusLayoutSummary();
                break;
            case "pref_rotation_method":
                updateRotationMethodSummary();
                break;
            case "prefStatusBarIcon":
                if (!OrientationService.isServiceRunning(context)) break;
                applyRotationMode(context);
                break;
            case "prefButtonSize":
                updateButtonSizeSummary();
                if (!OrientationService.isServiceRunning(context)) break;
                applyRotationMode(context);
                break;
            case "prefLastMode":
                updateLastModeSummary();
                break;
            case "pref_floating_button_transparency":
                if (!OrientationService.isServiceRunning(context)) break;
                String action = OrientationService.prefValueToAction(RotationPrefs.getOrientationMode(context));
                AppUtils.logDebug(TAG, "SettingFragment OnActivityResult ACTIVITY_STATUS_LAYOUT [%s]", action);
                Intent intent = new Intent(action);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                break;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference);
    }

    /**
     * The checks run in order, and the first two can end the call. Without overlay permission it
     * asks for it and returns; on API 33 and later without notification permission it asks for
     * that and returns. A missing battery-optimization exemption is requested, but the mode is
     * still applied.
     */
    static void applyRotationMode(Context ctx) {
        if (!Settings.canDrawOverlays(ctx)) {
            App.requireOverlayPermission(ctx);
            return;
        }

        if (Build.VERSION_CODES.TIRAMISU <= android.os.Build.VERSION.SDK_INT) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                App.requireNotificationPermission(ctx);
                return;
            }
        }

        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isIgnoringBatteryOptimizations(ctx.getPackageName()))
            App.requireBatteryOptimizationExemption(ctx);

        // 모드 (화면 회전시 모드)
        String modeValue = RotationPrefs.getOrientationMode(ctx);
        String action;
        // Maps the stored mode to an action in this package; "sensor_landscape", for example,
        // becomes the SENSOR_LANDSCAPE action. Any value not listed falls back to AUTO.
        switch (modeValue) {
            case "current_fixed":
                action = "dorsalia.kim.rotationcontrol.CURRENT_FIXED";
                break;
            case "sensor_landscape":
                action = "dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE";
                break;
            case "user_landscape":
                action = "dorsalia.kim.rotationcontrol.USER_LANDSCAPE";
                break;
            case "reverse_landscape":
                action = "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE";
                break;
            case "sensor_portrait":
                action = "dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT";
                break;
            case "auto_force":
                action = "dorsalia.kim.rotationcontrol.AUTO_FORCE";
                break;
            case "reverse_portrait":
                action = "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT";
                break;
            case "portrait":
                action = "dorsalia.kim.rotationcontrol.PORTRAIT";
                break;
            case "user_portrait":
                action = "dorsalia.kim.rotationcontrol.USER_PORTRAIT";
                break;
            case "landscape":
                action = "dorsalia.kim.rotationcontrol.LANDSCAPE";
                break;
            default:
                action = "dorsalia.kim.rotationcontrol.AUTO";
                break;
        }

        // A running service gets the action as a broadcast limited to this package. Otherwise the
        // service is started with the action on its intent; on O and later this is a foreground
        // start, which obliges the service to call startForeground soon after.
        if (OrientationService.isServiceRunning(ctx)) {
            Intent intent = new Intent(action);
            intent.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intent);
        } else {
            Intent serviceIntent = new Intent(ctx, OrientationService.class);
            serviceIntent.setAction(action);
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                ctx.startForegroundService(serviceIntent);
            } else {
                ctx.startService(serviceIntent);
            }
        }
    }

    /**
     * The dialog's result field is read only on dismissal, so a listener attached after show still
     * sees the final choice.
     */
    private void showStatusLayoutDialog() {
        RotationDialog2 dialog = new RotationDialog2(context);
        dialog.show();
        dialog.setOnDismissListener(dialogInterface -> onStatusLayoutDialogDismissed(dialog, dialogInterface));
    }

    private void showRotationMethodDialog() {
        // The value before editing is captured here and compared on dismissal to decide whether to
        // rebroadcast the mode. Example: a stored 2 preselects only the second item.
        int oldRotationMethod = RotationPrefs.getInt(context, "pref_rotation_method", 1);
        String captionItems[] = {getString(R.string.string2), getString(R.string.string3)};
        boolean[] checkedItems = {false, false};

        if ((oldRotationMethod & 1) == 1) {
            checkedItems[0] = true;
        }
        if ((oldRotationMethod & 2) == 2) {
            checkedItems[1] = true;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.string1));
        builder.setMultiChoiceItems(captionItems, checkedItems, (dialogInterface, i, b) -> onRotationMethodItemClick(dialogInterface, i, b));
        builder.setPositiveButton(getString(R.string.btn_ok), (dialogInterface, i) -> saveRotationMethod(checkedItems, dialogInterface, i));
        // Cancel only dismisses, so the stored value stays equal to oldRotationMethod and no
        // broadcast follows.
        builder.setNegativeButton(getString(R.string.btn_cancel), (dialogInterface, i) -> dismissDialog(dialogInterface, i));

        Dialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setOnDismissListener(dialogInterface -> onRotationMethodDialogDismissed(oldRotationMethod, dialogInterface));
    }
}
