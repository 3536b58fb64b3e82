/*
 * Gathers the app's settings behind static getters and setters that go through a
 * MultiprocessPreferences reader, each setter opening an editor, putting its values and
 * committing. Keys and defaults are fixed per method, such as auto for the orientation mode and
 * Large for the button size. getVisibleActions instead reads a RotationDatabase table of actions
 * marked as shown.
 */
package dorsalia.kim.rotationcontrol;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;

import java.util.ArrayList;

import database.RotationDatabase;

public abstract class RotationPrefs {

    /**
     * These boolean switches default to false, except the status bar icon, which defaults to true
     * when never saved.
     */
    static boolean isAutoStart(Context context) {
        return getPrefs(context).getBoolean("prefAutoStart", false);
    }
    static boolean isLastMode(Context context) {
        return getPrefs(context).getBoolean("prefLastMode", false);
    }
    static boolean isStatusBarIcon(Context context) {
        return getPrefs(context).getBoolean("prefStatusBarIcon", true);
    }
    static int getStatusLayout(Context context) {

        final MultiprocessPreferences.Reader prefs = getPrefs(context);
        // On a manufacturer flagged by AppUtils.isSpecialManufacturer the stored value is ignored
        // and layout 4 is returned; otherwise the stored value, or 3 if none was saved.
        if (AppUtils.isSpecialManufacturer()) {
            return 4;
        }
        return prefs.getInt("prefStatusLayout", 3);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }
    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    /**
     * The generic put methods commit one key each; a caller writing several related keys gets one
     * commit per key.
     */
    public static void putInt(Context context, String key, int value) {
        MultiprocessPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }
    public static void putBoolean(Context context, String key, Boolean value) {
        MultiprocessPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    public static void putString(Context context, String key, String value) {
        MultiprocessPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    static int getNativeAdCount(Context context) {
        return getPrefs(context).getInt("prefNativeAdCnt", 30);
    }
    static void setNativeAdCount(Context context, int value) {
        MultiprocessPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("prefNativeAdCnt", value);
        editor.commit();
    }

    static String getLastAction(Context context) {
        return getPrefs(context).getString("prefAccessibility_LastAction", "");
    }

    static void setLastAction(Context context, String action) {
        AppUtils.logDebug("devlog", "setAccessibility_LastAction(%s)", action);
        MultiprocessPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("prefAccessibility_LastAction", action);
        editor.commit();
    }

    static String getButtonSize(Context context) {
        return getPrefs(context).getString("prefButtonSize", "Large");
    }

    /**
     * Holds the orientation as a preference value string; RotationActivity converts it to and from
     * an action with OrientationService.prefValueToAction and actionToPrefValue.
     */
    static String getOrientationMode(Context context) {
        return getPrefs(context).getString("prefOrientationMode", "auto");
    }

    static void setOrientationMode(Context context, String value) {
        MultiprocessPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("prefOrientationMode", value);
        editor.commit();
    }

    static void setStatusLayout(Context context, int value) {
        MultiprocessPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("prefStatusLayout", value);
        editor.commit();
    }

    //Top Window 위치.
    public static Point getTopWindowPosition(Context context, Point defaultPoint) {

        final MultiprocessPreferences.Reader prefs = getPrefs(context);
        final Point point = new Point();

        // Each coordinate falls back separately, so if only the left was saved the result mixes
        // the stored x with defaultPoint.y. A new Point is returned and defaultPoint is not
        // changed.
        final int x = prefs.getInt("prefTopWindowLeft", defaultPoint.x);
        final int y = prefs.getInt("prefTopWindowTop", defaultPoint.y);

        point.x = x;
        point.y = y;

        return point;
    }
    /**
     * Both coordinates are put on one editor before commit() is called, unlike two separate putInt
     * calls.
     */
    public static void setTopWindowPosition(Context context, Point point) {
        MultiprocessPreferences.Editor  editor = getPrefs(context).edit();
        editor.putInt("prefTopWindowLeft", point.x);
        editor.putInt("prefTopWindowTop", point.y);
        editor.commit();
    }

    //Rotation에 표시할 Action List(DB 관리)
    static ArrayList getVisibleActions(Context context) {

        // Builds "select _action from tab1 where _show=1 order by _order;", so the list holds only
        // shown actions, in their stored order.
        final String sql = String.format("select %s from %s where %s=1 order by %s;",
                "_action", "tab1",
                "_show",
                "_order");

        final RotationDatabase DB = new RotationDatabase(context);
        DB.open(false);

        Cursor      cursor  = DB.rawQuery(sql);

        ArrayList<String> actionList = new ArrayList<>();

        // Column 0 is _action, the only selected column; an empty result yields an empty list.
        while (cursor.moveToNext()) {
            actionList.add(cursor.getString(0));
        }

        // The cursor is closed before DB.close() is called.
        cursor.close();
        DB.close();

        return actionList;
    }

    /**
     * Every read and edit in this class goes through MultiprocessPreferences.reader with the given
     * context.
     */
    private static MultiprocessPreferences.Reader getPrefs(Context context) {
        return MultiprocessPreferences.reader(context);
    }
}
