/*
 * Robolectric tests for OrientationService. They drive it through start intents,
 * package-restricted broadcasts, notification buttons, the floating button with its arc menu, the
 * native-ad overlay, and the 60 ms repeat guard. Each check reads the windows added to the shadow
 * WindowManager. The window that is a plain View is the orientation overlay, and its
 * screenOrientation is the forced orientation. Every step drains the main looper, so broadcasts
 * and posted work are handled before assertions.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import dorsalia.kim.rotationcontrol.SateliteMenu.ArcMenu;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrientationServiceTest {

    private static final String P = "dorsalia.kim.rotationcontrol.";
    /**
     * Reported when no plain View overlay window is present, meaning no orientation is being
     * forced.
     */
    private static final int NONE = Integer.MIN_VALUE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void modeActionAppliesOverlayAndNotificationButtonsSwitchPauseAndStop() {
        // The service starts in AUTO, then a LANDSCAPE broadcast forces landscape and sets the
        // ic_launcher_n small icon on the foreground notification.
        OrientationService service = start(P + "AUTO").get();
        send(new Intent(P + "LANDSCAPE"));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation());
        assertEquals(R.mipmap.ic_launcher_n, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        // The notification shows 7 mode buttons, matching the default visible modes.
        View content = notificationView(service);
        assertEquals(7, ((ViewGroup) content.findViewById(R.id.btn_container)).getChildCount());

        click(content.findViewById(R.id.btnPortrait));
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, overlayOrientation());
        // The notification is inflated again because it is rebuilt after each change. Tapping the
        // already active portrait button again removes the overlay and sets pref_user_pause.
        click(notificationView(service).findViewById(R.id.btnPortrait));
        assertEquals(NONE, overlayOrientation());
        assertTrue(RotationPrefs.getBoolean(app, "pref_user_pause", false));

        click(notificationView(service).findViewById(R.id.button_stop));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void popupButtonOpensRotationActivityWhosePickIsStored() {
        // Status layout 4 is set before start so the notification carries button_popup. The
        // running-service entry lets RotationActivity treat the service as running.
        RotationPrefs.setStatusLayout(app, 4);
        OrientationService service = start(P + "AUTO").get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OrientationService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));

        click(notificationView(service).findViewById(R.id.button_popup));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(RotationActivity.class.getName(), popup.getComponent().getClassName());

        RotationActivity activity = Robolectric.buildActivity(RotationActivity.class, popup).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Row 1 is rendered into row 0's recycled view and is expected to end with no background,
        // so reused rows must not keep a highlight.
        assertNull(list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list).getBackground());
        // Picking row 2 stores "landscape" and reaches the running service, which forces
        // landscape.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        idle();
        assertEquals("landscape", RotationPrefs.getOrientationMode(app));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation());
    }

    @Test
    public void currentFixedStoresModeOfDisplayRotation() {
        start(P + "AUTO");
        // A display rotated 90° is expected to map CURRENT_FIXED to "landscape".
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(new Intent(P + "CURRENT_FIXED"));
        assertEquals("landscape", RotationPrefs.getOrientationMode(app));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation());
    }

    @Test
    public void floatingButtonOpensArcMenuAndSavesPositionOnStop() {
        // Rotation method 2 adds two windows: the floating ImageView button and the ArcMenu
        // container, each found through its btnPopup view.
        RotationPrefs.putInt(app, "pref_rotation_method", 2);
        ServiceController<OrientationService> controller = start(P + "AUTO");
        View button = windowWith(ImageView.class);
        View container = windowWith(ArcMenu.class);
        assertNotNull(button);
        assertNotNull(container);

        // Dragging from (100,100) to (150,130) moves the button window; its LayoutParams x and y
        // are kept as the dropped position.
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_MOVE, 150, 130);
        touch(button, MotionEvent.ACTION_UP, 150, 130);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        Point dropped = new Point(params.x, params.y);

        tap(button);
        ArcMenu menu = container.findViewById(R.id.btnPopup);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        // One centre control, 7 mode items and two more items make 10 children.
        assertEquals(1 + 7 + 2, menu.getChildCount());

        // Releasing on the centre closes the menu. The 800 ms idle lets the hide finish, after
        // which the button shows again and the container is gone.
        touch(menu.findViewById(R.id.control_layout), MotionEvent.ACTION_UP, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, container.getVisibility());

        tap(button);
        // Mode items are found by their drawable tag; the landscape item forces and stores
        // landscape.
        click(menu.findViewWithTag(R.drawable.landscape_deselect_44_2));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation());
        assertEquals("landscape", RotationPrefs.getOrientationMode(app));

        controller.destroy();
        // Destroying the service saves the button position. The (-1,-1) default would show if
        // nothing was saved.
        assertEquals(dropped, RotationPrefs.getTopWindowPosition(app, new Point(-1, -1)));
    }

    @Test
    public void floatingMethodOffThenOnStillClosesMenuAndSelectedAutoPauses() {
        // The service starts without the floating button. The method is then switched to 2 and an
        // AUTO broadcast is sent, so the button must appear on a later action.
        RotationPrefs.putInt(app, "pref_rotation_method", 1);
        start(P + "AUTO");
        RotationPrefs.putInt(app, "pref_rotation_method", 2);
        send(new Intent(P + "AUTO"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        View button = windowWith(ImageView.class);
        View container = windowWith(ArcMenu.class);
        assertNotNull(button);

        tap(button);
        // The current AUTO item carries its selected drawable tag. Tapping it removes the overlay
        // and sets user pause, and the menu still closes within 1600 ms.
        click(container.findViewWithTag(R.drawable.auto_select_44));
        assertEquals(NONE, overlayOrientation());
        assertTrue(OrientationService.isUserPaused(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void nativeAdOverlayStartsWhenCountdownReachesOneAndCloses() {
        // With the countdown at 1, starting the service is expected to start NativeAdViewService.
        RotationPrefs.putInt(app, "prefNativeAdCnt", 1);
        start(P + "LANDSCAPE");
        Intent adIntent = shadowOf(app).getNextStartedService();
        assertEquals(NativeAdViewService.class.getName(), adIntent.getComponent().getClassName());

        NativeAdViewService ad = Robolectric.buildService(NativeAdViewService.class, adIntent).create().startCommand(0, 1).get();
        idle();
        View overlay = null;
        for (View v : windows()) if (v.findViewById(R.id.native_ad_view) != null) overlay = v;
        assertNotNull(overlay);
        // The close button is expected to be visible only after 2.5 s. Clicking it stops the ad
        // service, while the overlay view stays usable for the market button check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        View close = overlay.findViewById(R.id.btn_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(shadowOf(ad).isStoppedBySelf());
        overlay.findViewById(R.id.btnMarket).performClick();
        assertEquals("market://details?id=dorsalia.kim.rotationcontrol_pro", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(instrumentedPackages = "dorsalia.kim.rotationcontrol") // app's System.currentTimeMillis follows the looper clock
    public void handleActionIgnoresPerAppRepeatAndDropsUnboundedWithin60ms() {
        start(P + "AUTO");
        send(new Intent(P + "LANDSCAPE").putExtra("pkg_name", "com.a").putExtra("app_name", "A"));
        // A second action for the same package com.a is ignored, so landscape stays.
        send(new Intent(P + "PORTRAIT").putExtra("pkg_name", "com.a").putExtra("app_name", "A"));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation());

        send(new Intent(P + "PAUSE"));
        // This PAUSE sets source bounds, which the test name separates from the unbounded intents
        // that get dropped.
        Intent bounded = new Intent(P + "PAUSE");
        bounded.setSourceBounds(new Rect(0, 0, 10, 10));
        send(bounded);
        // Sent right after the pauses, this PORTRAIT is expected to be dropped, leaving no
        // overlay. After 60 ms the same intent is applied.
        send(new Intent(P + "PORTRAIT"));
        assertEquals(NONE, overlayOrientation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        send(new Intent(P + "PORTRAIT"));
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, overlayOrientation());
    }

    private ServiceController<OrientationService> start(String action) {
        Intent intent = new Intent(app, OrientationService.class).setAction(action);
        // startCommand(0, 1) passes flags 0 and start id 1, then the looper is drained.
        ServiceController<OrientationService> controller = Robolectric.buildService(OrientationService.class, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private void send(Intent intent) {
        // Restricting the broadcast to the app's own package matches how the app sends its own
        // actions.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View notificationView(OrientationService service) {
        // Inflates the RemoteViews of the last foreground notification into real views, so its
        // buttons can be clicked.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static List<View> windows() {
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static int overlayOrientation() {
        for (View v : windows()) {
            // An exact class match skips View subclasses such as the ImageView button and layouts.
            if (v.getClass() == View.class) return ((WindowManager.LayoutParams) v.getLayoutParams()).screenOrientation;
        }
        return NONE;
    }

    private static View windowWith(Class<?> popupClass) {
        for (View v : windows()) {
            // btnPopup is an ImageView in the floating-button window and an ArcMenu in the menu
            // window, so the class picks between the two.
            if (popupClass.isInstance(v.findViewById(R.id.btnPopup))) return v;
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    private static void tap(View button) {
        // Down and up at the same point, so the button sees a tap and not a drag.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
    }
}
