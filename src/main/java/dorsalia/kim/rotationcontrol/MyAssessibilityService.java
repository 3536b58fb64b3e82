/*
 * Watches accessibility window changes and drives OrientationService from them. When a window of a
 * package that appLookup links comes to the front, it starts the service or, if the service is
 * already running, broadcasts the linked app's action to it. When a window of a package with no
 * link comes to the front while a link is active, it stops the service or broadcasts the last
 * saved action. onServiceConnected builds appLookup and windowFilter and sets the event types.
 * onAccessibilityEvent filters events down to windows that windowFilter accepts and passes each
 * package to handlePackage. The static lastPackage and the serviceActive flag suppress repeated
 * handling of the same package.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

public class MyAssessibilityService extends AccessibilityService {
    /**
     * Static, so it is shared by every instance in the process. It is never cleared when
     * serviceActive drops, so the repeat check below also needs serviceActive to be true.
     */
    private static String lastPackage = "";
    private static String lastAction = "";

    LinkAppRegistry appLookup = null;
    LinkApp windowFilter = null;
    /**
     * Set to true after a linked package is handled, whether the service was started or sent a
     * broadcast. Set to false after an unlinked package is handled, so the close branch runs once
     * per switch away.
     */
    private boolean serviceActive = false;

    private void handlePackage(String packageName) {

        // Windows of this app, and of any package whose name contains this package name, leave
        // serviceActive and lastPackage unchanged.
        if (packageName.contains(getPackageName())) {
            return;
        }
        // The same linked package coming to the front again while active causes no new delay,
        // start or broadcast.
        if (lastPackage.equals(packageName) && serviceActive) {
            return;
        }

        AppUtils.logDebug("MyAssessibility", "MyAssessibility find(%s)", packageName);
        LinkAppRegistry.LinkApp linkApp = appLookup.getLink(packageName);
        if (null != linkApp) {
            // The preference is in tenths of a second. A value of 3 gives a 300 ms wait, the
            // default of 2 gives 200 ms, and 0 or a negative value falls back to 50 ms.
            int runDelay = RotationPrefs.getInt(this, "pref_delay_run", 2);
            runDelay = (runDelay > 0) ? runDelay * 100 : 50;
            AppUtils.sleepMillis(runDelay);

            // A running service is not restarted. The linked app's action is broadcast,
            // limited to this package.
            if (OrientationService.isServiceRunning(this)) {
                Intent i = new Intent(linkApp.action);
                i.putExtra("app_name", linkApp.appName);
                i.putExtra("pkg_name", linkApp.packageName);
                i.setPackage(getPackageName());
                sendBroadcast(i);
            } else {
                // Returning here skips setting serviceActive and lastPackage, so the next window
                // event for the same package tries again.
                if (!Settings.canDrawOverlays(this)) {
                    // 다른 앱 위에 그리기 설정이 되어 있지 않은 경우 권한을 요청한다.
                    App.requireOverlayPermission(this);
                    return;
                }
                if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        // Push Notification 허용 안되어있는 경우 Push Notification 허용 설정하도록 한다.
                        App.requireNotificationPermission(this);
                        return;
                    }
                }
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Unlike the two checks above, this one does not return, so the service is still
                // started after the exemption request.
                if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    // 배터리 설정 최적화가 설정되어 있지 않은 경우 배터리 설정 최적화 설정 요청
                    App.requireBatteryOptimizationExemption(this);
                }
                Intent i = new Intent(this, OrientationService.class);
                i.setAction(linkApp.action);
                i.putExtra("app_name", linkApp.appName);
                i.putExtra("pkg_name", linkApp.packageName);


                // From API 26 a background start needs startForegroundService.
                if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }
            }
            serviceActive = true;
            lastPackage = packageName;
        } else if (serviceActive) {
            try {
                // An empty saved action means the service is stopped outright. Otherwise the saved
                // action is broadcast and the in-memory copy is cleared.
                lastAction = RotationPrefs.getLastAction(this);
                AppUtils.logDebug("MyAssessibility", "---Accessibility close orientation service....  last_action[%s]", lastAction);
                if (lastAction.isEmpty()) {
                    AppUtils.logDebug("MyAssessibility", "Accessibility stop service!!");
                    stopService(new Intent(this, OrientationService.class));
                } else {
                    AppUtils.logDebug("MyAssessibility", "sendBroadcast(new Intent(last_action[%s]))", lastAction);
                    Intent i = new Intent(lastAction);
                    i.putExtra("pkg_name", "aa");
                    i.setPackage(getPackageName());
                    sendBroadcast(i);
                    lastAction = "";
                }
            } catch (Exception exc) { }
            // Reached even when the block above throws, so a failed close still clears the active
            // state.
            serviceActive = false;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }

        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }

        CharSequence cs = event.getPackageName();
        if (cs == null) {
            return;
        }

        CharSequence cn = event.getClassName();
        if (cn == null) {
            return;
        }

        String packageName = cs.toString();
        if (packageName.isEmpty()) {
            return;
        }
        String className = cn.toString();
        if (className.isEmpty()) {
            return;
        }

        // Only package and class pairs that windowFilter accepts reach handlePackage.
        if (!windowFilter.isActivity(this, packageName, className)) {
            return;
        }
        handlePackage(packageName);
        AppUtils.logDebug("MyAssessibility", event.toString());
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // onAccessibilityEvent and handlePackage dereference these fields, so they rely on this
        // method having run first.
        appLookup = new LinkAppRegistry(this);
        windowFilter = new LinkApp(this);

        Log.d("jdoe", "onServiceConnected: ");

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Limits delivery to window-state changes, matching the type check in
        // onAccessibilityEvent. The 100 ms timeout groups bursts of events.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 100;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        setServiceInfo(info);
    }
}
