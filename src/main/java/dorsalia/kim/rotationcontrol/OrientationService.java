/*
 * Keeps a chosen screen orientation in force by attaching an invisible zero-size overlay window
 * whose screenOrientation is set, and offers mode switching through a foreground notification and
 * an optional draggable floating button with an arc menu. Orientation requests arrive either as
 * start commands or as broadcasts to ActionReceiver, and both paths run applyOrientation and then
 * showNotification, which redraws the notification from the mode and from whether an overlay is
 * attached. A per-app request carries a package name and leaves the stored mode alone, while a
 * direct request saves it; PAUSE detaches the overlay. For sensor and reverse portrait the system
 * auto-rotate and user-rotation settings are rewritten, and the backed-up values, when a backup
 * exists, are written back for other modes and on destroy. The floating button and its menu are
 * two overlay windows driven by a Handler with an 800 ms delay, so bursts of show, hide and close
 * commands collapse into the last one.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import dorsalia.kim.rotationcontrol.SateliteMenu.ArcMenu;

import compat.ChannelHelper;

/**
 * ClickableViewAccessibility is suppressed because touchListener handles taps itself and never
 * calls performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class OrientationService extends Service {

    /**
     * Shared by the starting notification and every later notification, so each startForeground
     * call replaces the one shown before.
     */
    private final int notificationId = 10;
    /**
     * Obtained in onCreate and set to null at the end of onDestroy; every overlay add, update and
     * removal goes through it.
     */
    private WindowManager windowManager = null;
    private LayoutInflater inflater;
    /**
     * Overlay window that currently forces the orientation; null while paused or before the first
     * successful apply. Whether it is set decides if the notification shows the mode text and a
     * selected button.
     */
    private View lastOverlayView = null;
    /**
     * Static, so it outlives a single service instance in the process; applyOrientation,
     * onStartCommand and addButtonViews write it, onDestroy resets it to empty, and
     * onConfigChanged reuses it to rebuild the notification.
     */
    private static String currentAction = "";
    /**
     * Package of the last per-app request; a repeated request for the same package is dropped in
     * handleAction and onStartCommand.
     */
    String accessibilityPkgName = "";
    /**
     * App name of the per-app request, appended to the status text when non-empty.
     */
    String accessibilityAppName = "";
    String pendingAction = "";
    ActionReceiver receiver = null;
    /**
     * Last screenOrientation value applied, read by applyOrientation to decide whether the current
     * rotation settings are worth backing up.
     */
    int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Backed-up ACCELEROMETER_ROTATION and USER_ROTATION values; RESET_VALUE_DISABLED (-999) in
     * either means there is nothing to restore for it.
     */
    int savedAccelerometer = 0;
    int savedUserRotation = 0;
    /**
     * Time in milliseconds of the last broadcast that carried source bounds, used by handleAction
     * to drop a boundless duplicate that follows within 60 ms.
     */
    long lastActionTime = 0;

    /**
     * Reads "pref_user_pause" through RotationPrefs, false when unset; handleAction sets it on
     * PAUSE and clears it on any other action, and onStartCommand clears it on every start.
     */
    public static boolean isUserPaused(Context context) {
        return RotationPrefs.getBoolean(context, "pref_user_pause", false);
    }

    /**
     * Scans the running services for this class name. From Android 8.0 getRunningServices lists
     * only the caller's own services, which is enough because only this app's service is looked
     * for. A null ActivityManager counts as not running.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        } else {
            String className = OrientationService.class.getName();
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : runningServices) {
                if (className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scratch list for addButtonViews; it is filled and then cleared within one call, so it is
     * empty between calls.
     */
    ArrayList orientationButtons = new ArrayList();

    /**
     * One notification button: the action it broadcasts, a selected and an unselected icon for
     * each of the three sizes, the view id inside the notification and the layout that holds that
     * view.
     */
    static class OrientationButton {
        String action;
        Intent intent;
        PendingIntent pendingIntent;
        int normalIcon;
        int smallIcon;
        int largeIcon;
        int normalSelectedIcon;
        int smallSelectedIcon;
        int largeSelectedIcon;
        int buttonId;
        int layoutId;

        OrientationButton(Context context, String action, int smallSelectedIcon, int smallIcon, int normalSelectedIcon, int normalIcon,
                          int largeSelectedIcon, int largeIcon, int buttonId, int layoutId) {
            this.action = action;
            intent = new Intent(action);
            // With request code 0 on every button, the PendingIntents still differ per button,
            // since PendingIntent matching compares the intent's action.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            this.normalIcon = normalIcon;
            this.smallIcon = smallIcon;
            this.largeIcon = largeIcon;
            this.normalSelectedIcon = normalSelectedIcon;
            this.smallSelectedIcon = smallSelectedIcon;
            this.largeSelectedIcon = largeSelectedIcon;
            this.buttonId = buttonId;
            this.layoutId = layoutId;
        }
    }

    /**
     * Fills the expanded notification with one button per visible action, in the order given.
     * currentResId is the view id of the button for the mode being shown, and that button's action
     * is copied into currentAction. Strings that match no known action are skipped. Example:
     * visible actions [AUTO, PORTRAIT] with currentResId R.id.btnPortrait sets currentAction to
     * the PORTRAIT action and builds two buttons.
     */
    private void addButtonViews(RemoteViews expandedView, ArrayList visibleActionsStr, int currentResId) {
        // build a button for each visible action
        for (int i = 0; i < visibleActionsStr.size(); i++) {
            String visibleActionStr = (String) visibleActionsStr.get(i);
            OrientationButton button = null;
            switch (visibleActionStr) {
                case "dorsalia.kim.rotationcontrol.CURRENT_FIXED":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.lock_select_24, R.drawable.lock_deselect_24, R.drawable.lock_select_32, R.drawable.lock_deselect_32, R.drawable.lock_select_44, R.drawable.lock_deselect_44, R.id.btnCurrentFixed, R.layout.btn_current_fixed);
                    break;
                case "dorsalia.kim.rotationcontrol.AUTO":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.auto_select_24, R.drawable.auto_deselect_24, R.drawable.auto_select_32, R.drawable.auto_deselect_32, R.drawable.auto_select_44, R.drawable.auto_deselect_44, R.id.btnAuto, R.layout.btn_auto);
                    break;
                case "dorsalia.kim.rotationcontrol.AUTO_FORCE":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.auto_force_select_24, R.drawable.auto_force_deselect_24, R.drawable.auto_force_select_32, R.drawable.auto_force_deselect_32, R.drawable.auto_force_select_44, R.drawable.auto_force_deselect_44, R.id.btnAuto_Force, R.layout.btn_auto_force);
                    break;
                case "dorsalia.kim.rotationcontrol.LANDSCAPE":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.landscape_select_24, R.drawable.landscape_deselect_24, R.drawable.landscape_select_32, R.drawable.landscape_deselect_32, R.drawable.landscape_select_44, R.drawable.landscape_deselect_44, R.id.btnLandscape, R.layout.btn_landscape);
                    break;
                case "dorsalia.kim.rotationcontrol.PORTRAIT":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.portrait_select_24, R.drawable.portrait_deselect_24, R.drawable.portrait_select_32, R.drawable.portrait_deselect_32, R.drawable.portrait_select_44, R.drawable.portrait_deselect_44, R.id.btnPortrait, R.layout.btn_portrait);
                    break;
                case "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.reverse_landscape_select_24, R.drawable.reverse_landscape_deselect_24, R.drawable.reverse_landscape_select_32, R.drawable.reverse_landscape_deselect_32, R.drawable.reverse_landscape_select_44, R.drawable.reverse_landscape_deselect_44, R.id.btnReverseLandscape, R.layout.btn_reverse_landscape);
                    break;
                case "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.reverse_portrait_select_24, R.drawable.reverse_portrait_deselect_24, R.drawable.reverse_portrait_select_32, R.drawable.reverse_portrait_deselect_32, R.drawable.reverse_portrait_select_44, R.drawable.reverse_portrait_deselect_44, R.id.btnReversePortrait, R.layout.btn_reverse_portrait);
                    break;
                case "dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.sensor_landscape_select_24, R.drawable.sensor_landscape_deselect_24, R.drawable.sensor_landscape_select_32, R.drawable.sensor_landscape_deselect_32, R.drawable.sensor_landscape_select_44, R.drawable.sensor_landscape_deselect_44, R.id.btnSensorLandscape, R.layout.btn_sensor_landscape);
                    break;
                case "dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.sensor_portrait_select_24, R.drawable.sensor_portrait_deselect_24, R.drawable.sensor_portrait_select_32, R.drawable.sensor_portrait_deselect_32, R.drawable.sensor_portrait_select_44, R.drawable.sensor_portrait_deselect_44, R.id.btnSensorPortrait, R.layout.btn_sensor_portrait);
                    break;
                case "dorsalia.kim.rotationcontrol.USER_LANDSCAPE":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.user_landscape_select_24, R.drawable.user_landscape_deselect_24, R.drawable.user_landscape_select_32, R.drawable.user_landscape_deselect_32, R.drawable.user_landscape_select_44, R.drawable.user_landscape_deselect_44, R.id.btnUserLandscape, R.layout.btn_user_landscape);
                    break;
                case "dorsalia.kim.rotationcontrol.USER_PORTRAIT":
                    button = new OrientationButton(this, visibleActionStr, R.drawable.user_portrait_select_24, R.drawable.user_portrait_deselect_24, R.drawable.user_portrait_select_32, R.drawable.user_portrait_deselect_32, R.drawable.user_portrait_select_44, R.drawable.user_portrait_deselect_44, R.id.btnUserPortrait, R.layout.btn_user_portrait);
                    break;
                default:
                    break;
            }
            if (button != null) {
                if (button.buttonId == currentResId) {
                    currentAction = button.action;
                }
                orientationButtons.add(button);
            }
        }

        // show layout_row_margin layout
        expandedView.setViewVisibility(R.id.layout_row_margin, View.VISIBLE);
        // add Expanded buttons
        for (OrientationButton button: (ArrayList<OrientationButton>) orientationButtons) {
            // Clears any children under the button's view id before a fresh copy of its layout is
            // appended to btn_container.
            expandedView.removeAllViews(button.buttonId);
            // create button layout view
            RemoteViews childView = new RemoteViews(getPackageName(), button.layoutId);
            // A failed add is only logged; the loop still sets the icon and click handler on that
            // id.
            try {
                expandedView.addView(R.id.btn_container, childView);
            } catch( Exception e) {
                e.printStackTrace();
                AppUtils.logDebug("OrientationService", "expandedView.addView exception!!");
            }
            // Read once per button; values other than Small, Normal and Large leave the icon from
            // the button layout unchanged.
            String buttonSize = RotationPrefs.getButtonSize(this);
            // current mode button
            if (button.buttonId == currentResId) {
                // while an orientation is applied, the current mode button is shown selected and pauses on click
                AppUtils.logDebug("OrientationService", "OrientationService::mLastSettingView is %s", lastOverlayView == null ? "null" : "not null");
                // The selected icon and the PAUSE click are used only while an overlay is
                // attached; while paused, the current button looks like the others and reapplies
                // its own action when clicked.
                if (lastOverlayView != null) {
                    switch (buttonSize) {
                        case "Small":
                            expandedView.setImageViewResource(button.buttonId, button.smallSelectedIcon);
                            break;
                        case "Normal":
                            expandedView.setImageViewResource(button.buttonId, button.normalSelectedIcon);
                            break;
                        case "Large":
                            expandedView.setImageViewResource(button.buttonId, button.largeSelectedIcon);
                            break;
                        default:
                            break;
                    }
                    // set pause pending intent
                    Intent pauseIntent = new Intent("dorsalia.kim.rotationcontrol.PAUSE");
                    PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
                    expandedView.setOnClickPendingIntent(button.buttonId, pausePendingIntent);
                    // Skips the assignment at the end of the loop so the PAUSE intent is not
                    // overwritten by the button's own action.
                    continue;
                } else {
                    switch (buttonSize) {
                        case "Small":
                            expandedView.setImageViewResource(button.buttonId, button.smallIcon);
                            break;
                        case "Normal":
                            expandedView.setImageViewResource(button.buttonId, button.normalIcon);
                            break;
                        case "Large":
                            expandedView.setImageViewResource(button.buttonId, button.largeIcon);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                switch (buttonSize) {
                    case "Small":
                        expandedView.setImageViewResource(button.buttonId, button.smallIcon);
                        break;
                    case "Normal":
                        expandedView.setImageViewResource(button.buttonId, button.normalIcon);
                        break;
                    case "Large":
                        expandedView.setImageViewResource(button.buttonId, button.largeIcon);
                        break;
                    default:
                        break;
                }
            }
            expandedView.setOnClickPendingIntent(button.buttonId, button.pendingIntent);
        }

        // Emptied so the next call does not add these buttons again.
        orientationButtons.clear();
    }

    /**
     * Drag-and-tap handling for the floating button: ACTION_DOWN records the raw touch point and
     * the window origin, ACTION_MOVE shifts the window by the finger's offset from that point, and
     * ACTION_UP treats a release within 15 px of the press on both axes as a tap that opens the
     * arc menu. Returning true consumes every event.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Alpha is refreshed from the transparency setting on each press, so a changed
                    // setting takes effect without recreating the window.
                    floatingParams.alpha = getFloatingAlpha();
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    startX = floatingParams.x;
                    startY = floatingParams.y;
                    try {
                        windowManager.updateViewLayout(floatingButton, floatingParams);
                    } catch (Exception ignored) {
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: pressed at raw (500, 800) with the window at (100, -300), a move to
                    // (530, 760) places the window at (130, -340).
                    int deltaX = (int) (event.getRawX() - touchDownX);
                    int deltaY = (int) (event.getRawY() - touchDownY);
                    floatingParams.x = startX + deltaX;
                    floatingParams.y = startY + deltaY;
                    try {
                        windowManager.updateViewLayout(floatingButton, floatingParams);
                    } catch (Exception ignored) {            // If the button does not exist, ignore.
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    floatingParams.alpha = OrientationService.this.getFloatingAlpha();
                    float offsetX = Math.abs(event.getRawX() - touchDownX);
                    float offsetY = Math.abs(event.getRawY() - touchDownY);
                    // hide the control layout, then show it again if the floating button was tapped without moving
                    try {
                        controlLayout.setVisibility(View.GONE);
                        windowManager.updateViewLayout(floatingButton, floatingParams);
                    } catch (Exception ignored) {
                    }
                    // Example: a release 10 px right and 4 px down from the press is a tap; 20 px
                    // on either axis counts as a drag and leaves the menu closed.
                    if ((offsetX < 15) && (offsetY < 15)) {
                        deltaX = (int) (event.getRawX() - touchDownX);
                        deltaY = (int) (event.getRawY() - touchDownY);
                        floatingParams.x = startX + deltaX;
                        floatingParams.y = startY + deltaY;
                        // The menu window opens where the button sits; handleFloatingMessage
                        // copies this position back to the button on HIDE.
                        controlParams.x = floatingParams.x;
                        controlParams.y = floatingParams.y;
                        String preOrientationMode = RotationPrefs.getOrientationMode(OrientationService.this);
                        ArrayList visibleActionsStr = RotationPrefs.getVisibleActions(OrientationService.this);
                        AppUtils.logDebug("rcdebug", "getPrefOrientationMode()[%s] isPaused[%s]", preOrientationMode, isUserPaused(OrientationService.this));
                        // Two slots beyond the visible actions hold the rotation and stop entries
                        // appended after the loop.
                        int[] images = new int[visibleActionsStr.size() + 2];
                        int buttonCnt = 0;

                        for (int i = 0; i < visibleActionsStr.size(); i++) {
                            String displayAction = (String)visibleActionsStr.get(i);
                            String prefUserOrientation = actionToPrefValue(displayAction);
                            switch (prefUserOrientation) {
                                case PREF_AUTO:
                                    // An icon is drawn selected only when its mode equals the
                                    // stored mode and the user has not paused; onMenuItemClick
                                    // turns a tap on a selected icon into PAUSE. Example: visible
                                    // [AUTO, PORTRAIT], stored mode "portrait", not paused gives
                                    // images [auto_deselect_44_2, portrait_select_44,
                                    // main_rotation_2, main_stop_2] and buttonCnt 4.
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.auto_select_44 : R.drawable.auto_deselect_44_2;
                                    break;
                                case PREF_AUTO_FORCE:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.auto_force_select_44 : R.drawable.auto_force_deselect_44_2;
                                    break;
                                case PREF_PORTRAIT:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.portrait_select_44 : R.drawable.portrait_deselect_44_2;
                                    break;
                                case PREF_LANDSCAPE:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.landscape_select_44 : R.drawable.landscape_deselect_44_2;
                                    break;
                                case PREF_REVERSE_PORTRAIT:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.reverse_portrait_select_44 : R.drawable.reverse_portrait_deselect_44_2;
                                    break;
                                case PREF_REVERSE_LANDSCAPE:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.reverse_landscape_select_44 : R.drawable.reverse_landscape_deselect_44_2;
                                    break;
                                case PREF_SENSOR_PORTRAIT:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.sensor_portrait_select_44 : R.drawable.sensor_portrait_deselect_44_2;
                                    break;
                                case PREF_SENSOR_LANDSCAPE:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.sensor_landscape_select_44 : R.drawable.sensor_landscape_deselect_44_2;
                                    break;
                                case PREF_USER_PORTRAIT:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.user_portrait_select_44 : R.drawable.user_portrait_deselect_44_2;
                                    break;
                                case PREF_USER_LANDSCAPE:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.user_landscape_select_44 : R.drawable.user_landscape_deselect_44_2;
                                    break;
                                case PREF_CURRENT_FIXED:
                                    images[buttonCnt++] = (preOrientationMode.equals(prefUserOrientation) && !isUserPaused(OrientationService.this)) ? R.drawable.lock_select_44 : R.drawable.lock_deselect_44_2;
                                    break;
                                default:
                                    break;
                            }
                        }


                        images[buttonCnt++] = R.drawable.main_rotation_2;
                        images[buttonCnt++] = R.drawable.main_stop_2;


                        ArcMenu menu = controlLayout.findViewById(R.id.btnPopup);
                        menu.setButtonCnt(buttonCnt);
                        menu.clearItems();
                        // add menu items to the circle menu
                        addMenuItems(menu, images);

                        AppUtils.getScreenWidth(OrientationService.this);
                        AppUtils.getScreenHeight(OrientationService.this);
                        // Menu items are a twelfth of the shorter screen side, e.g. 1080 / 12 = 90
                        // px, the same size showFloatingButton gives the button.
                        int sizeItem = AppUtils.getScreenMinSize(OrientationService.this) / 12; // child item size
                        menu.setChildSize(sizeItem);

                        // The button is hidden while the menu is open; handleFloatingMessage
                        // brings it back on HIDE, or on CLOSE once the menu is no longer shown.
                        controlLayout.setVisibility(View.VISIBLE);
                        windowManager.updateViewLayout(controlLayout, controlParams);
                        floatingButton.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Adds one ImageView per entry of images, in order, each tagged with its drawable id and wired
     * to onMenuItemClick.
     */
    private void addMenuItems( ArcMenu menu, int[] images){
        // create an item view for each image
        for (int i = 0; i < images.length; i++) {
            ImageView item = new ImageView(this);
            item.setImageResource(images[i]);
            // save item drawable res id to determine which option was selected
            item.setTag(images[i]);
            menu.addItem(item, v -> onMenuItemClick(v));
        }
    }

    /**
     * Turns the tapped item's drawable id back into a command. Stop and every mode command go out
     * as a broadcast that ActionReceiver handles; the rotation entry opens MainActivity instead
     * and returns without sending a broadcast.
     */
    private void onMenuItemClick(View v){
        Intent intent;
        // start different intents depending on the selected menu option
        switch((int)v.getTag()){
            case R.drawable.main_stop_2:
                intent = new Intent("dorsalia.kim.rotationcontrol.SERVICE_STOP");
                break;
            case R.drawable.main_rotation_2:
                Intent mainIntent = new Intent(this, MainActivity.class);
                // NEW_TASK is required because a Service has no task of its own to start an
                // activity into; SINGLE_TOP reuses an instance already on top.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
                try {
                    mainPendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                return;
            default:
                // Selected icons send PAUSE. Deselected icons apply their own action, and any
                // other tag sends PORTRAIT.
                switch ((int)v.getTag()) {
                    case R.drawable.auto_select_44:
                    case R.drawable.lock_select_44:
                    case R.drawable.portrait_select_44:
                    case R.drawable.landscape_select_44:
                    case R.drawable.reverse_portrait_select_44:
                    case R.drawable.reverse_landscape_select_44:
                    case R.drawable.sensor_portrait_select_44:
                    case R.drawable.sensor_landscape_select_44:
                    case R.drawable.user_portrait_select_44:
                    case R.drawable.user_landscape_select_44:
                    case R.drawable.auto_force_select_44:
                        intent = new Intent("dorsalia.kim.rotationcontrol.PAUSE");
                        break;
                    case R.drawable.auto_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.AUTO");
                        break;
                    case R.drawable.lock_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.CURRENT_FIXED");
                        break;
                    case R.drawable.portrait_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.PORTRAIT");
                        break;
                    case R.drawable.landscape_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.LANDSCAPE");
                        break;
                    case R.drawable.reverse_portrait_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT");
                        break;
                    case R.drawable.reverse_landscape_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE");
                        break;
                    case R.drawable.sensor_portrait_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT");
                        break;
                    case R.drawable.sensor_landscape_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE");
                        break;
                    case R.drawable.user_portrait_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.USER_PORTRAIT");
                        break;
                    case R.drawable.user_landscape_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.USER_LANDSCAPE");
                        break;
                    case R.drawable.auto_force_deselect_44_2:
                        intent = new Intent("dorsalia.kim.rotationcontrol.AUTO_FORCE");
                        break;
                    default:
                        intent = new Intent("dorsalia.kim.rotationcontrol.PORTRAIT");
                        break;
                }
        }
        // A cancelled or failed send is only logged.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default floating button origin, used when no position has been saved. Example: if dpToPx
     * gives 120 for 40 dp on a 1080 x 2400 screen, x = (1080 - 120) / 2 = 480 and y = -2400 / 2 +
     * 120 = -1080. The window params carry no gravity, so x and y are offsets from the screen
     * centre, putting the button near the top right corner.
     */
    private void calcDefaultPosition(Point point) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int topbarHeight = AppUtils.dpToPx(this, 40.0);
        point.x = (screenWidth - topbarHeight) / 2;
        point.y = screenHeight * -1 / 2 + topbarHeight;
    }

    /**
     * Builds the ongoing notification and posts it with startForeground. A non-null action picks
     * the mode shown; null falls back to the stored mode. The layout preference selects title-only
     * (1), one-button (2), popup (4) or the full layout, and buttons are added for every layout
     * except 1 and 4. The text shows the mode, plus the per-app name, only while an overlay is
     * attached; otherwise it is just the app name.
     */
    private void showNotification(final String action) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        String channelName = this.getString(R.string.app_name);
        boolean isStatusBarIndicator = RotationPrefs.isStatusBarIcon(this);
        // Separate channel ids per importance are needed because Android keeps the importance a
        // channel was first created with; creating an existing id again does not change it.
        String channelId = getString(R.string.app_name) + (isStatusBarIndicator ? "_high" : "_min");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = isStatusBarIndicator? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = ChannelHelper.createChannel(channelId, channelName, importance);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        // add onStopped pending intent
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent("dorsalia.kim.rotationcontrol.SERVICE_STOP");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        // CLEAR_TASK starts RotationActivity in a fresh task each time the popup button is
        // pressed.
        Intent popupActivityIntent = new Intent(this, RotationActivity.class);
        popupActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent popupPendingIntent = PendingIntent.getActivity(this, 0, popupActivityIntent, PendingIntent.FLAG_IMMUTABLE);

        int notificationLayout = RotationPrefs.getStatusLayout(this);
        int rotationMethod = RotationPrefs.getInt(this, "pref_rotation_method", 1);
        // without the notification rotation method only the title is shown
        if ((rotationMethod & 1) != 1) {
            notificationLayout = 1;
        }
        RemoteViews expandedView = null;
        // 1: title only, 2: one button, 4: popup button, otherwise all buttons
        switch (notificationLayout) {
            case 1:
                expandedView = new RemoteViews(getPackageName(), R.layout.notification_1_title);
                break;
            case 2:
                expandedView = new RemoteViews(getPackageName(), R.layout.notification_1_button);
                break;
            case 4:
                expandedView = new RemoteViews(getPackageName(), R.layout.notification_1_popup_dialog);
                break;
            default:
                expandedView = new RemoteViews(getPackageName(), R.layout.notification);
                break;
        }

        // create pending intent for all buttons
        expandedView.setOnClickPendingIntent(R.id.button_stop, stopPendingIntent);
        // Only the popup layout gets the RotationActivity launch; the stop broadcast above is set
        // on every layout.
        if (notificationLayout == 4) {
            expandedView.setOnClickPendingIntent(R.id.button_popup, popupPendingIntent);
        }
        // add status message
        String orientationMode = RotationPrefs.getOrientationMode(this);
        if (action != null) {
            // An explicit action overrides the stored mode; PAUSE or any unknown action maps to
            // "auto" here, so after a pause the auto button is laid out as current but, with no
            // overlay attached, is not drawn selected.
            orientationMode = actionToPrefValue(action);
        }
        ArrayList visibleActions = RotationPrefs.getVisibleActions(this);

        String statusMsg;
        switch( orientationMode ) {
            case PREF_AUTO_FORCE:
                statusMsg = "[" + getString(R.string.auto_force) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnAuto_Force);
                }
                break;
            case PREF_PORTRAIT:
                statusMsg = "[" + getString(R.string.portrait) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnPortrait);
                }
                break;
            case PREF_LANDSCAPE:
                statusMsg = "[" + getString(R.string.landscape) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnLandscape);
                }
                break;
            case PREF_SENSOR_PORTRAIT:
                statusMsg = "[" + getString(R.string.sensor_portrait) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnSensorPortrait);
                }
                break;
            case PREF_SENSOR_LANDSCAPE:
                statusMsg = "[" + getString(R.string.sensor_landscape) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnSensorLandscape);
                }
                break;
            case PREF_REVERSE_PORTRAIT:
                statusMsg = "[" + getString(R.string.reverse_portrait) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnReversePortrait);
                }
                break;
            case PREF_REVERSE_LANDSCAPE:
                statusMsg = "[" + getString(R.string.reverse_landscape) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnReverseLandscape);
                }
                break;
            case PREF_USER_PORTRAIT:
                statusMsg = "[" + getString(R.string.user_portrait) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnUserPortrait);
                }
                break;
            case PREF_USER_LANDSCAPE:
                statusMsg = "[" + getString(R.string.user_landscape) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnUserLandscape);
                }
                break;
            case PREF_CURRENT_FIXED:
                statusMsg = "[" + getString(R.string.current_fixed) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnCurrentFixed);
                }
                break;
            // default shares the PREF_AUTO branch, so any unrecognised mode string is shown and
            // laid out as auto.
            default:
            case PREF_AUTO:
                statusMsg = "[" + getString(R.string.auto) + "]";
                if (notificationLayout != 1 && notificationLayout != 4) {
                    addButtonViews(expandedView, visibleActions, R.id.btnAuto);
                }
                break;
        }
        // A per-app request can supply a null app name; normalising it keeps the isEmpty check
        // below from failing.
        if (accessibilityAppName == null) {
            accessibilityAppName = "";
        }
        if (!accessibilityAppName.isEmpty()) {
            statusMsg += String.format(" - %s(%s)", getString(R.string.app_link), accessibilityAppName);
        }
        expandedView.setTextViewText(R.id.textView, lastOverlayView == null ? getString(R.string.app_name) : statusMsg);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_n)
                .setContentIntent(activityPendingIntent)
                .setColor(Color.argb(0xff, 0xff, 0xff, 0xff))
                .setOngoing(true);
        if (!RotationPrefs.isStatusBarIcon(this)) {
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        }
        Notification notification = notificationBuilder.build();

        // The custom RemoteViews is set directly as both the collapsed and the expanded content,
        // replacing what the builder produced.
        notification.contentView = expandedView;
        notification.bigContentView = expandedView;
        // Replaces the starting notification under the same id and keeps the service in the
        // foreground.
        startForeground(notificationId, notification);
    }

    /**
     * Runs on ACTION_CONFIGURATION_CHANGED and redraws the notification for the last applied
     * action; an empty currentAction maps to auto.
     */
    void onConfigChanged() {
        showNotification(currentAction);
    }

    /**
     * Handles SERVICE_STOP from the notification or the floating menu; onDestroy then removes the
     * overlays and restores the settings.
     */
    void onServiceStop() {
        stopSelf();
    }

    /**
     * Minimal notification posted from onCreate so the service is in the foreground before any
     * orientation is applied; it uses the "_min" channel at minimum priority, and showNotification
     * later replaces it under notificationId.
     */
    private void showStartingNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = this.getString(R.string.app_name);
        String channelId = getString(R.string.app_name) + "_min";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ChannelHelper.createChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        String statusMsg = getString(R.string.app_name) + " is starting...";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_n)
                .setContentText(statusMsg)
                .setColor(Color.argb(0xff, 0xff, 0xff, 0xff))
                .setOngoing(true);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        Notification notification = notificationBuilder.build();

        startForeground(notificationId, notification);
    }

    /**
     * Forces the orientation for action and reports whether it took effect. A new zero-size,
     * non-focusable, non-touch-modal overlay window carries the requested screenOrientation; it is
     * attached first and the previous overlay is removed only afterwards, so a forced orientation
     * stays in place throughout. When WRITE_SETTINGS or the overlay permission is lacking it asks
     * for it, stops the service and returns false, and callers then skip the notification update.
     */
    boolean applyOrientation(String action) {
        // Back up accelerometer_rotation and user_rotation before changing orientation,
        // unless the previous orientation was reverse, sensor or user portrait.
        if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                && savedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                && savedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            // Without WRITE_SETTINGS nothing is backed up and the saved values stay as they were,
            // e.g. RESET_VALUE_DISABLED after onStartCommand.
            try {
                    if (Settings.System.canWrite(this)) {
                    savedAccelerometer = Settings.System.getInt(getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION);
                    savedUserRotation = Settings.System.getInt(getContentResolver(),
                            Settings.System.USER_ROTATION);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A fresh view per call lets the new window be attached while the old one is still in
        // place.
        View newOverlayView = new View(this);
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                0,
                0,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        // Stored before the switch, so currentAction reflects the request even if a permission
        // check below stops the service.
        currentAction = action;

        switch (currentAction) {
            case "dorsalia.kim.rotationcontrol.PORTRAIT":
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case "dorsalia.kim.rotationcontrol.LANDSCAPE":
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case "dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE":
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                AppUtils.logDebug("rcdebug", "ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
                break;
            case "dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT":
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            case "dorsalia.kim.rotationcontrol.AUTO_FORCE":
                // AUTO_FORCE uses FULL_SENSOR, which follows the sensor in all four directions
                // even with system auto-rotate off; plain AUTO leaves the orientation unspecified.
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                break;
            case "dorsalia.kim.rotationcontrol.AUTO":
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            case "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE":
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT":
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case "dorsalia.kim.rotationcontrol.USER_LANDSCAPE":
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
            case "dorsalia.kim.rotationcontrol.USER_PORTRAIT":
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            default:
                // Any other string, including a CURRENT_FIXED action that reaches here unresolved
                // from onStartCommand, is treated as unspecified.
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        // Sensor and reverse portrait turn auto-rotation on with a matching user rotation;
        // other orientations restore the saved values.
        switch (params.screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                try {
                    if (Settings.System.canWrite(this)) {
                        // Example: SENSOR_PORTRAIT writes accelerometer rotation 1 and user
                        // rotation ROTATION_0; REVERSE_PORTRAIT writes 1 and ROTATION_180.
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, 1);
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.USER_ROTATION,
                                params.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? Surface.ROTATION_0 : Surface.ROTATION_180);
                    } else {
                        // CLOSE_SYSTEM_DIALOGS is sent only up to Android 11, since later versions
                        // restrict that broadcast for ordinary apps.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                            sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                        }
                        App.requireWriteSettings(this);
                        stopSelf();
                        return false;
                    }
                } catch (Exception e) {
                    // Any exception while writing is handled as a lacking WRITE_SETTINGS
                    // permission.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        App.requireWriteSettings(this);
                        stopSelf();
                        return false;
                    }
                    sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                    App.requireWriteSettings(this);
                    stopSelf();
                    return false;
                }
                break;
            default:
                try {
                    if (Settings.System.canWrite(this)) {
                        // Restores the backed-up values only when a backup exists; write failures
                        // are ignored and the orientation is still applied.
                        if (OrientationService.RESET_VALUE_DISABLED != savedAccelerometer) {
                            Settings.System.putInt(getContentResolver(),
                                    Settings.System.ACCELEROMETER_ROTATION, savedAccelerometer);
                        }
                        if (OrientationService.RESET_VALUE_DISABLED != savedUserRotation) {
                            Settings.System.putInt(getContentResolver(),
                                    Settings.System.USER_ROTATION, savedUserRotation);
                        }
                    }
                } catch (Exception e) {
                }
                break;
        }
        // Recorded before the window is added, so it holds the requested value even when addView
        // fails below.
        savedOrientation = params.screenOrientation;
        // applying orientation
        try {
            // Failure to attach is handled as a lacking overlay permission.
            windowManager.addView(newOverlayView, params);
        } catch (Exception exception) {
            exception.printStackTrace();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
            }
            App.requireOverlayPermission(this);
            stopSelf();
            return false;
        }

        // count down to the next native ad
        if (TrialManager.isTrialExpired(this)) {
            int adCnt = RotationPrefs.getNativeAdCount(this);
            if (AppUtils.debugEnabled) {
                AppUtils.logDebug("rcdebug", String.format("Configuration.getPrefNativeAdCnt()[%d]", adCnt));
            }
            if (adCnt <= 1) {
                // start the native ad service
                Intent adIntent = new Intent(this, NativeAdViewService.class);
                startService(adIntent);
            }
            RotationPrefs.setNativeAdCount(this, --adCnt);
        }
        try {
            // The previous overlay goes only after the new one is attached; a failed removal is
            // logged and the new view still becomes lastOverlayView.
            if (lastOverlayView != null) {
                windowManager.removeView(lastOverlayView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastOverlayView = newOverlayView;
        // Broadcasts "close" so the floating menu collapses after a mode change.
        notifyFloatingClosed();
        return true;
    }

    /**
     * Marker for a rotation setting with no backup; restores in applyOrientation and onDestroy
     * skip a value equal to it, and onStartCommand sets both backups to it on every start.
     */
    final static int RESET_VALUE_DISABLED = -999;

    /**
     * Handles mode broadcasts other than stop, configuration change and floating commands. An
     * empty pkgName marks a direct request, which records the last action and updates the stored
     * mode. A non-empty one is a per-app request, and the call ends if it names the same package
     * as the previous one. PAUSE detaches the overlay and sets the pause flag; any other action
     * clears that flag and applies the orientation, updating the notification only when that
     * succeeded.
     */
    void handleAction(String action, String appName, String pkgName, int flags, final Rect sourceBounds) {
        AppUtils.logDebug("OrientationService", "++++++OrientationService onReceive pkg_name[%s] mAccessibilityPkgName[%s]", pkgName, accessibilityPkgName);
        // get accessibility app name
        if (pkgName.isEmpty()) {
            RotationPrefs.setLastAction(this, action);
            pendingAction = "";
            accessibilityAppName = "";
        } else {
            accessibilityAppName = appName;
            // Repeated per-app requests for the same package are dropped after only the app name
            // has been updated.
            if (accessibilityPkgName.equals(pkgName)) {
                return;
            }
            accessibilityPkgName = pkgName;
        }

        AppUtils.logDebug("OrientationService", "OrientationServiceReceiver onReceive action[%s] getFlags[%x]", action, flags);

        // Example: a broadcast with bounds at t = 1000 ms stamps lastActionTime; one without
        // bounds at t = 1040 ms is dropped (40 < 60), while one at t = 1070 ms proceeds.
        if (sourceBounds != null) {
            lastActionTime = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - lastActionTime < 60) return;
        }

        if (action.equals("dorsalia.kim.rotationcontrol.PAUSE")) {
            // detach current overlay view
            if (lastOverlayView != null) {
                // removeViewImmediate detaches the window at once, so the orientation is released
                // before the notification is rebuilt.
                windowManager.removeViewImmediate(lastOverlayView);
                lastOverlayView = null;
            }
            showNotification(action);
            RotationPrefs.putBoolean(this, "pref_user_pause", Boolean.TRUE);
            notifyFloatingClosed();
            return;
        }
        RotationPrefs.putBoolean(this, "pref_user_pause", Boolean.FALSE);

        // Only direct requests change the stored mode; per-app requests apply an orientation
        // without overwriting it.
        if (pkgName.isEmpty()) {
            String preOrientationMode = "";
            switch (action) {
                case "dorsalia.kim.rotationcontrol.PORTRAIT":
                    preOrientationMode = PREF_PORTRAIT;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.LANDSCAPE":
                    preOrientationMode = PREF_LANDSCAPE;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.AUTO_FORCE":
                    preOrientationMode = PREF_AUTO_FORCE;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.AUTO":
                    preOrientationMode = PREF_AUTO;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE":
                    preOrientationMode = PREF_SENSOR_LANDSCAPE;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT":
                    preOrientationMode = PREF_SENSOR_PORTRAIT;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE":
                    preOrientationMode = PREF_REVERSE_LANDSCAPE;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT":
                    preOrientationMode = PREF_REVERSE_PORTRAIT;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.USER_LANDSCAPE":
                    preOrientationMode = PREF_USER_LANDSCAPE;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.USER_PORTRAIT":
                    preOrientationMode = PREF_USER_PORTRAIT;
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                case "dorsalia.kim.rotationcontrol.CURRENT_FIXED":
                    // fix the orientation the screen has now
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    // The display's current rotation becomes an explicit orientation action, e.g.
                    // ROTATION_90 becomes LANDSCAPE, so both the stored mode and the applied
                    // orientation are that orientation rather than "current_fixed".
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            action = "dorsalia.kim.rotationcontrol.PORTRAIT";
                            break;
                        case Surface.ROTATION_90:
                            action = "dorsalia.kim.rotationcontrol.LANDSCAPE";
                            break;
                        case Surface.ROTATION_180:
                            action = "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT";
                            break;
                        case Surface.ROTATION_270:
                            action = "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE";
                            break;
                    }
                    preOrientationMode = actionToPrefValue(action);
                    RotationPrefs.setOrientationMode(this, preOrientationMode);
                    break;
                default:
                    break;
            }
        }

        if (applyOrientation(action)) {
            showNotification(action);
        }
    }

    /**
     * Routes broadcasts to the service. It holds the service through a WeakReference and drops the
     * broadcast once the service has been collected; null or empty actions are ignored. Exceptions
     * from the handlers are swallowed, so a failing broadcast does not crash the app.
     */
    static class ActionReceiver extends BroadcastReceiver {
        final WeakReference serviceRef;
        ActionReceiver(OrientationService service) {
            serviceRef = new WeakReference(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent)
                return;
            String action = intent.getAction();
            if (null == action || action.isEmpty())
                return;
            AppUtils.logDebug("rcdebug", "OrientatoinServiceReceiver action[%s]", action);
            OrientationService service = (OrientationService)serviceRef.get();
            if (service == null)
                return;
            try {
                if (action.equals(ACTION_FLOATING_BUTTON)) {
                    service.handleFloatingCommand(intent.getStringExtra("action"));
                } else if (action.equals("dorsalia.kim.rotationcontrol.SERVICE_STOP")) {
                    service.onServiceStop();
                } else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                    service.onConfigChanged();
                } else {
                    // A missing pkg_name becomes an empty string, which handleAction reads as a
                    // direct request; app_name may stay null.
                    service.handleAction(action, intent.getStringExtra("app_name"), (intent.getStringExtra("pkg_name") == null) ? "" : intent.getStringExtra("pkg_name"),
                            intent.getFlags(), intent.getSourceBounds());
                }
            } catch (Exception ignored) {}
        }
    }

    // Preference values of the orientation modes,
    // e.g., "dorsalia.kim.rotationcontrol.AUTO" -> "auto"
    static final String PREF_AUTO = "auto";
    static final String PREF_AUTO_FORCE = "auto_force";
    static final String PREF_PORTRAIT = "portrait";
    static final String PREF_LANDSCAPE = "landscape";
    static final String PREF_SENSOR_PORTRAIT = "sensor_portrait";
    static final String PREF_SENSOR_LANDSCAPE = "sensor_landscape";
    static final String PREF_REVERSE_PORTRAIT = "reverse_portrait";
    static final String PREF_REVERSE_LANDSCAPE = "reverse_landscape";
    static final String PREF_USER_PORTRAIT = "user_portrait";
    static final String PREF_USER_LANDSCAPE = "user_landscape";
    static final String PREF_CURRENT_FIXED = "current_fixed";

    /**
     * Maps an action to the string stored as the orientation mode. Anything unrecognised,
     * including PAUSE and the empty string, yields PREF_AUTO. action must not be null, since
     * switching on a null String throws NullPointerException.
     */
    public static String actionToPrefValue(String action) {
        String prefValue = PREF_AUTO;
        switch (action) {
            case "dorsalia.kim.rotationcontrol.AUTO":
            default:
                prefValue = PREF_AUTO;
                break;
            case "dorsalia.kim.rotationcontrol.AUTO_FORCE":
                prefValue = PREF_AUTO_FORCE;
                break;
            case "dorsalia.kim.rotationcontrol.PORTRAIT":
                prefValue = PREF_PORTRAIT;
                break;
            case "dorsalia.kim.rotationcontrol.LANDSCAPE":
                prefValue = PREF_LANDSCAPE;
                break;
            case "dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT":
                prefValue = PREF_SENSOR_PORTRAIT;
                break;
            case "dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE":
                prefValue = PREF_SENSOR_LANDSCAPE;
                break;
            case "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT":
                prefValue = PREF_REVERSE_PORTRAIT;
                break;
            case "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE":
                prefValue = PREF_REVERSE_LANDSCAPE;
                break;
            case "dorsalia.kim.rotationcontrol.USER_PORTRAIT":
                prefValue = PREF_USER_PORTRAIT;
                break;
            case "dorsalia.kim.rotationcontrol.USER_LANDSCAPE":
                prefValue = PREF_USER_LANDSCAPE;
                break;
            case "dorsalia.kim.rotationcontrol.CURRENT_FIXED":
                prefValue = PREF_CURRENT_FIXED;
                break;
        }
        return prefValue;
    }

    /**
     * Inverse of actionToPrefValue; unknown or empty values give the AUTO action, so an
     * unrecognised action taken through both maps ends as AUTO.
     */
    public static String prefValueToAction(String prefValue) {
        String action = "dorsalia.kim.rotationcontrol.AUTO";
        switch (prefValue) {
            case PREF_AUTO:
            default:
                action = "dorsalia.kim.rotationcontrol.AUTO";
                break;
            case PREF_AUTO_FORCE:
                action = "dorsalia.kim.rotationcontrol.AUTO_FORCE";
                break;
            case PREF_PORTRAIT:
                action = "dorsalia.kim.rotationcontrol.PORTRAIT";
                break;
            case PREF_LANDSCAPE:
                action = "dorsalia.kim.rotationcontrol.LANDSCAPE";
                break;
            case PREF_SENSOR_PORTRAIT:
                action = "dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT";
                break;
            case PREF_SENSOR_LANDSCAPE:
                action = "dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE";
                break;
            case PREF_REVERSE_PORTRAIT:
                action = "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT";
                break;
            case PREF_REVERSE_LANDSCAPE:
                action = "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE";
                break;
            case PREF_USER_PORTRAIT:
                action = "dorsalia.kim.rotationcontrol.USER_PORTRAIT";
                break;
            case PREF_USER_LANDSCAPE:
                action = "dorsalia.kim.rotationcontrol.USER_LANDSCAPE";
                break;
            case PREF_CURRENT_FIXED:
                action = "dorsalia.kim.rotationcontrol.CURRENT_FIXED";
                break;
        }
        return action;
    }

    /**
     * Without the overlay permission, or without the notification permission from Android 13, the
     * service stops before registering anything; onStartCommand repeats these checks and asks for
     * the permission. Otherwise it goes into the foreground first, then sets up the handler,
     * window manager and receiver, announces the start and backs up the rotation settings.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                stopSelf();
                return;
            }
        }

        showStartingNotification();
        AppUtils.logDebug("OrientationService", "OrientationService onCreate called!!");
        // Created on the main thread, so its messages run on the main looper, the thread that
        // created and must update the overlay views.
        handler = new FloatingHandler(this);
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("dorsalia.kim.rotationcontrol.CURRENT_FIXED");
        filter.addAction("dorsalia.kim.rotationcontrol.AUTO");
        filter.addAction("dorsalia.kim.rotationcontrol.AUTO_FORCE");
        filter.addAction("dorsalia.kim.rotationcontrol.PORTRAIT");
        filter.addAction("dorsalia.kim.rotationcontrol.LANDSCAPE");
        filter.addAction("dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT");
        filter.addAction("dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE");
        filter.addAction("dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT");
        filter.addAction("dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE");
        filter.addAction("dorsalia.kim.rotationcontrol.USER_PORTRAIT");
        filter.addAction("dorsalia.kim.rotationcontrol.USER_LANDSCAPE");
        filter.addAction("dorsalia.kim.rotationcontrol.PAUSE");
        filter.addAction("dorsalia.kim.rotationcontrol.SERVICE_STOP");
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(ACTION_FLOATING_BUTTON);
        receiver = new ActionReceiver(this);
        // Not exported: apart from system broadcasts such as configuration changes, only this
        // app's broadcasts reach it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Restricted to this package, so only this app's receivers see the start.
        Intent intent = new Intent("dorsalia.kim.rotationcontrol.SettingActivity.STARTED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // Capture initial accelerometer_rotation and user_rotation values
        try {
            // Reading needs no WRITE_SETTINGS; onStartCommand resets these to RESET_VALUE_DISABLED
            // afterwards, so later restores depend on what applyOrientation reads.
            savedAccelerometer = Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
            savedUserRotation = Settings.System.getInt(getContentResolver(),
                    Settings.System.USER_ROTATION);
        } catch (Settings.SettingNotFoundException ignored) {
        }
    }

    /**
     * Tears down in order: overlay, receiver, stop broadcast, notifications, floating windows,
     * then the rotation settings. removeFloatingViews runs before windowManager is set to null
     * because it needs it to remove the windows, and it saves the button position. The last action
     * is cleared only when no per-app name is set.
     */
    @Override
    public void onDestroy() {
        if (accessibilityAppName == null) { accessibilityAppName = ""; }
        AppUtils.logDebug("OrientationService", "OrientationService onDestroy called!! mAccessibilityAppName[%s]", accessibilityAppName);
        if (accessibilityAppName.isEmpty()) {
            RotationPrefs.setLastAction(this, "");
        }
        if (lastOverlayView != null && windowManager != null) {
            windowManager.removeView(lastOverlayView);
            lastOverlayView = null;
        }
        currentAction = "";
        if (receiver != null) {
            receiver.clearAbortBroadcast();
            unregisterReceiver(receiver);
            receiver = null;
        }

        Intent intent = new Intent("dorsalia.kim.rotationcontrol.SettingActivity.STOPPED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        cancelNotifications();

        removeFloatingViews();

        // attempt to restore user auto-rotation settings
        try {
            // Writes fail without WRITE_SETTINGS; the exception is caught so super.onDestroy still
            // runs.
            if (savedAccelerometer != RESET_VALUE_DISABLED) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, savedAccelerometer);
            }
            if (savedUserRotation != RESET_VALUE_DISABLED) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.USER_ROTATION, savedUserRotation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        windowManager = null;
        super.onDestroy();
    }

    /**
     * cancelAll removes every notification this app posted, not only notificationId.
     */
    private void cancelNotifications() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks permissions, then applies the requested mode. A non-empty pkg_name is a per-app
     * request, applied unless it repeats the current package; an empty one with an action stores
     * that action as the last action and the mode, and applies it; no action only redraws the
     * notification. A null intent, as when Android restarts a sticky service, reapplies the stored
     * mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.logDebug("OrientationService", "OrientationService onStartCommand called!!");

        if (!Settings.canDrawOverlays(this)) {
            App.requireOverlayPermission(this);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                App.requireNotificationPermission(this);
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The battery optimisation exemption is requested but not required; the service carries on
        // either way.
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        if (!isIgnoringBatteryOptimizations) {
            App.requireBatteryOptimizationExemption(this);
        }

        // Every start clears the pause flag.
        RotationPrefs.putBoolean(this, "pref_user_pause", Boolean.FALSE);
        // Bit 2 of pref_rotation_method enables the floating button and bit 1 the notification
        // buttons; e.g. 3 enables both, and 2 gives the floating button with a title-only
        // notification.
        if ((RotationPrefs.getInt(this, "pref_rotation_method", 1) & 2) == 2) {
            try {
                showFloatingButton();
            } catch (Exception ignored) {
            }
        }

        // Discards any earlier backup. applyOrientation refills it when WRITE_SETTINGS is granted
        // and the previous orientation is not one of the portrait variants it excludes; otherwise
        // nothing is restored later.
        savedAccelerometer = RESET_VALUE_DISABLED;
        savedUserRotation = RESET_VALUE_DISABLED;

        if (null != intent) {
            String action = intent.getAction();
            String app_name = null;
            String pkg_name = null;
            try {
                app_name = intent.getStringExtra("app_name");
                pkg_name = intent.getStringExtra("pkg_name");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (action == null) {
                action = "";
            }
            if (app_name == null) {
                app_name = "";
            }
            if (pkg_name == null) {
                pkg_name = "";
            }
            AppUtils.logDebug("OrientationService", "OrientationService onStart called!!\naction[%s] app_name[%s] pkg_name[%s] mAccessibilityPkgName[%s]",
                    action, app_name, pkg_name, accessibilityPkgName);

            // a package name comes with a per-app orientation request
            if (!pkg_name.isEmpty()) {
                if (!accessibilityPkgName.equals(pkg_name)) {
                    pendingAction = action;
                    accessibilityAppName = app_name;
                    accessibilityPkgName = pkg_name;
                    if (applyOrientation(action)) {
                        showNotification(pendingAction);
                    }
                } else {
                    // Same package as before: returns without the Service default and without
                    // touching the notification.
                    return START_NOT_STICKY;
                }
            } else {
                if (action.isEmpty()) {
                    // null makes showNotification fall back to the stored mode.
                    showNotification(null);
                } else {
                    currentAction = action;
                    RotationPrefs.setLastAction(this, currentAction);
                    RotationPrefs.setOrientationMode(this, actionToPrefValue(currentAction));
                    if (applyOrientation(currentAction)) {
                        showNotification(currentAction);
                    }
                }
            }
        } else {
            String preOrientationMode = RotationPrefs.getOrientationMode(this);
            String action = prefValueToAction(preOrientationMode);
            if (applyOrientation(action)) {
                showNotification(action);
            }
        }
        // Service's default return value is sticky, so after being killed the service can be
        // restarted with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Not bindable; all control goes through start commands and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // --- Floating button support ---

    View floatingButton;
    /**
     * Overlay window holding the arc menu; it and floatingButton are created together in
     * showFloatingButton and set to null together in removeFloatingViews.
     */
    LinearLayout controlLayout;
    /**
     * Live layout params of the two windows; positions are copied between them when the menu opens
     * and closes.
     */
    WindowManager.LayoutParams floatingParams;
    WindowManager.LayoutParams controlParams;
    FloatingHandler handler;

    /**
     * Raw coordinates of the last ACTION_DOWN and the window origin at that moment, used to
     * compute drag offsets.
     */
    private float touchDownX;
    private float touchDownY;
    private int startX;
    private int startY;

    /**
     * Delivers delayed floating-button messages to handleFloatingMessage through a WeakReference,
     * dropping them once the service is gone and swallowing their exceptions.
     */
    static class FloatingHandler extends Handler {
        final WeakReference serviceRef;

        FloatingHandler(OrientationService service) {
            serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            OrientationService service = (OrientationService)serviceRef.get();
            if (service == null)
                return;
            try {
                service.handleFloatingMessage(message);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Applies a delayed command to the two windows and does nothing if either has been removed.
     * SHOW swaps in the menu, HIDE puts the button back at the menu's position and hides the menu,
     * and CLOSE refreshes alpha and either closes an open menu or shows the button.
     */
    void handleFloatingMessage(Message message) {
        if (floatingButton == null || controlLayout == null)
            return;
        AppUtils.logDebug("rcdebug", "OrientationService::FloatingButtonHandler::hadleMessage what[%d]", message.what);
        switch (message.what) {
            case FLOATING_BUTTON_SHOW:
                controlLayout.setVisibility(View.VISIBLE);
                floatingButton.setVisibility(View.GONE);
                break;
            case FLOATING_BUTTON_HIDE:
                floatingParams.x = controlParams.x;
                floatingParams.y = controlParams.y;
                controlLayout.setVisibility(View.GONE);
                floatingButton.setVisibility(View.VISIBLE);
                windowManager.updateViewLayout(floatingButton, floatingParams);
                break;
            case FLOATING_BUTTON_CLOSE:
                floatingParams.alpha = getFloatingAlpha();
                if (controlLayout.isShown()) {
                    // close the open menu with a simulated touch release
                    ViewGroup group = controlLayout.findViewById(R.id.control_layout);
                    group.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0));
                    break;
                }
                floatingButton.setVisibility(View.VISIBLE);
                windowManager.updateViewLayout(floatingButton, floatingParams);
                break;
            default:
                break;
        }
    }

    /**
     * Broadcast action that ActionReceiver routes to handleFloatingCommand, with "show", "close"
     * or any other string (meaning hide) in the "action" extra.
     */
    public static final String ACTION_FLOATING_BUTTON = "dorsalia.kim.rotationcontrol.ACTION_FLOATING_BUTTON";
    static final int FLOATING_BUTTON_SHOW = 1;
    static final int FLOATING_BUTTON_HIDE = 0;
    static final int FLOATING_BUTTON_CLOSE = 2;

    /**
     * Sent after each successful orientation change and on pause; it reaches handleFloatingCommand
     * through the receiver, which closes the menu about 800 ms later.
     */
    void notifyFloatingClosed() {
        Intent intent = new Intent(ACTION_FLOATING_BUTTON);
        intent.putExtra("action", "close");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Turns a floating command into a delayed message. If pref_rotation_method lacks bit 2 the
     * windows are removed; if they do not exist yet they are created and this command is dropped.
     * Earlier pending messages are discarded, so only the last command within 800 ms runs.
     * Example: "show" at 0 ms then "close" at 300 ms yields a single CLOSE at about 1100 ms.
     */
    void handleFloatingCommand(String action) {
        int method = RotationPrefs.getInt(this, "pref_rotation_method", 1);
        if ((method & 2) != 2) {
            removeFloatingViews();
            return;
        }
        if (floatingButton == null || controlLayout == null) {
            if ((method & 2) == 2) {
                try {
                    showFloatingButton();
                } catch (Exception ignored) {
                }
            }
            return;
        }

        int what = FLOATING_BUTTON_SHOW;
        if (null == action) {
            return;
        }
        if (action.equals("close")) {
            what = FLOATING_BUTTON_CLOSE;
        } else if (action.equals("show")) {
            what = FLOATING_BUTTON_SHOW;
        } else {
            what = FLOATING_BUTTON_HIDE;
        }
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(what, 800);
    }

    /**
     * Creates both overlay windows once, returning early if they exist or the overlay permission
     * is lacking. The button is sized to a twelfth of the shorter screen side and placed at the
     * saved position or calcDefaultPosition's default, and the menu window starts at the same
     * point. Both windows are non-focusable, so key input stays with the app underneath.
     */
    void showFloatingButton() {
        if (floatingButton != null && controlLayout != null) {
            return;
        }

        if (!Settings.canDrawOverlays(this)) {
            return;
        }
        // floating_button must contain an ImageView with id btnPopup; its layout params are
        // resized in place before the view is attached.
        floatingButton = inflater.inflate(R.layout.floating_button, null);
        ImageView imageView = floatingButton.findViewById(R.id.btnPopup);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int buttonSizePx = AppUtils.getScreenMinSize(this) / 12;
        params.width = params.height = buttonSizePx;
        // btn_container must contain the ArcMenu with id btnPopup and the control_layout group
        // that touchListener and handleFloatingMessage look up.
        controlLayout = (LinearLayout) inflater.inflate(R.layout.btn_container, null);
        floatingButton.setOnTouchListener(touchListener);
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        floatingParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        // for the control layout
        controlParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        Point defaultPos = new Point();
        calcDefaultPosition(defaultPos);
        Point pos = RotationPrefs.getTopWindowPosition(this, defaultPos);
        floatingParams.x = pos.x;
        floatingParams.y = pos.y;

        controlParams.x =floatingParams.x;
        controlParams.y = floatingParams.y;

        floatingParams.alpha = getFloatingAlpha();

        windowManager.addView(floatingButton, floatingParams);
        windowManager.addView(controlLayout, controlParams);
        // keep the control layout hidden until the floating button is tapped
        controlLayout.setVisibility(View.GONE);
    }

    /**
     * Cancels pending floating messages, saves the button position for the next showFloatingButton
     * and removes both windows. It may be called when no windows exist; each step checks for null.
     */
    void removeFloatingViews() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (floatingParams != null) {
            RotationPrefs.setTopWindowPosition(this, new Point(floatingParams.x, floatingParams.y));
        }
        if (floatingButton != null && windowManager != null) {
            windowManager.removeView(floatingButton);
            floatingButton = null;
        }
        if (controlLayout != null && windowManager != null) {
            windowManager.removeView(controlLayout);
            controlLayout = null;
        }
    }

    /**
     * Maps the stored transparency level to window alpha by dividing by 10; e.g. the default 3
     * gives 0.3 and 10 gives 1.0, fully opaque.
     */
    float getFloatingAlpha() {
        int transparency = RotationPrefs.getInt(this, "pref_floating_button_transparency", 3);
        return (float) (transparency / 10.0);
    }
}
