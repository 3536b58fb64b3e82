/*
 * Application subclass with static helpers that each check one grant (overlay drawing,
 * system-settings writes, notifications, battery-optimization exemption). When that grant is
 * missing, a helper starts RequirePermissionActivity through a one-shot immutable PendingIntent
 * whose "permission" extra says what to ask for. The helpers share no state, and callers decide
 * when to run them. At process start onCreate opens and closes RotationDatabase once.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import database.RotationDatabase;

public class App extends RotationControlApp {

    /**
     * Settings.canDrawOverlays is an API 23 call; when the grant is already held, nothing happens.
     */
    public static void requireOverlayPermission(Context context) {

        boolean overlayGranted = Settings.canDrawOverlays(context);

        if (!overlayGranted) {
            Intent intent = new Intent(context, RequirePermissionActivity.class);
            intent.putExtra("permission", Manifest.permission.SYSTEM_ALERT_WINDOW);
            // Request code 0 with FLAG_ONE_SHOT lets the intent be sent once, and FLAG_IMMUTABLE
            // is required for PendingIntents from API 31 unless FLAG_MUTABLE is given.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            try {
                // A CanceledException is only printed, so a failed send leaves the grant missing
                // and nothing retries here.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same flow as the overlay check, but for WRITE_SETTINGS, tested with
     * Settings.System.canWrite.
     */
    public static void requireWriteSettings(Context context) {

        boolean granted = Settings.System.canWrite(context);

        if (!granted) {
            AppUtils.logDebug("devuser", "this is called here1!!!");
            Intent intent = new Intent(context, RequirePermissionActivity.class);
            intent.putExtra("permission", Manifest.permission.WRITE_SETTINGS);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public static void requireNotificationPermission(Context context) {

        boolean granted = (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);

        if (!granted) {
            AppUtils.logDebug("devuser", "this is called here1!!!");
            Intent intent = new Intent(context, RequirePermissionActivity.class);
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older
            // releases the method returns without launching anything.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return;
            }

            intent.putExtra("permission", Manifest.permission.POST_NOTIFICATIONS);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }


    public static void requireBatteryOptimizationExemption(Context context) {

        String savedDate;
        Date dtIgnore = null;
        SimpleDateFormat simpleDateFormat;

        // pref_ignore_battery_optimization_dt holds a yyyyMMddHHmmss time; when it is absent, the
        // exemption is checked straight away.
        if ((savedDate = RotationPrefs.getString(context, "pref_ignore_battery_optimization_dt", null)) != null)
        {
            simpleDateFormat =  new SimpleDateFormat("yyyyMMddHHmmss",  Locale.KOREAN);
            try {
                dtIgnore = simpleDateFormat.parse(savedDate);
            }
            catch(ParseException e) {
            }

            // A stored value that does not parse leaves dtIgnore null and the method returns, so a
            // malformed time suppresses the prompt until the preference is rewritten.
            if (dtIgnore == null) {
                return;
            }

            Date dtSystem = new Date(System.currentTimeMillis());
            // Returns while the saved time is later than now, for example one hour ahead; once
            // that time has passed or equals now, the power check runs.
            if (dtIgnore.compareTo(dtSystem) > 0) {
                return;
            }
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(context.getPackageName());

        if (!isIgnoringBatteryOptimizations) {
            Intent intent = new Intent(context, RequirePermissionActivity.class);
            // Here the extra carries a settings action string rather than a permission name, under
            // the same "permission" key RequirePermissionActivity reads.
            intent.putExtra("permission", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Opens and then closes the database once per process start, so whatever open(true) does
        // on first use runs before any activity touches it.
        RotationDatabase dbHelper = new RotationDatabase(this);
        dbHelper.open(true);

        dbHelper.close();
    }

}
