/*
 * Holds two static contexts: the application context, stored in onCreate, and the activity last
 * registered from an onResume. It also offers two permission requests. Each checks whether drawing
 * overlays or writing system settings is allowed. If not, it opens RequirePermissionActivity with
 * the permission name in the "permission" extra, through a one-shot PendingIntent built on the
 * application context.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class RotationControlApp extends Application {

	private static Context appContext = null;
	private static Context currentActivity;

	public static Context getAppContext() {
		return appContext;
	}
	
	public static void setCurrentActivity(Context context) {
		currentActivity	= context;
	}
	
	public static Context getCurrentActivity() {
		return currentActivity;
	}

	public static void requestOverlayPermission() {
		boolean shouldRequest = false;
		// Below API 23 shouldRequest stays false, so nothing is launched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(appContext)) shouldRequest	= true;
		}
		if(shouldRequest) {
			Intent intent = new Intent(appContext,RequirePermissionActivity.class);
			intent.putExtra("permission", Manifest.permission.SYSTEM_ALERT_WINDOW);
			PendingIntent pi = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			try {
				pi.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void requestWriteSettingsPermission() {
		boolean shouldRequest = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(appContext)) shouldRequest	= true;
		}
		if(shouldRequest) {
			AppUtils.logDebug("jdoe","this is called here1!!!");
			Intent intent = new Intent(appContext,RequirePermissionActivity.class);
			intent.putExtra("permission", Manifest.permission.WRITE_SETTINGS);
			PendingIntent pi = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			try {
				pi.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate() {
		// This is stored before super.onCreate. Until it runs, getAppContext returns null, and
		// both request methods would hand null to Settings and to the Intent and PendingIntent
		// calls.
		appContext = getApplicationContext();
		super.onCreate();
	}
}
