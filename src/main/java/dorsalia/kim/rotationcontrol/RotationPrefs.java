package dorsalia.kim.rotationcontrol;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;

import java.util.ArrayList;

import n3.c_2;

public abstract class RotationPrefs {

    static boolean isAutoStart(Context context) {
        return getPrefs(context).b("prefAutoStart", false);
    }
    static boolean isLastMode(Context context) {
        return getPrefs(context).b("prefLastMode", false);
    }
    static boolean isStatusBarIcon(Context context) {
        return getPrefs(context).b("prefStatusBarIcon", true);
    }
    static int getStatusLayout(Context context) {

        final MultiprocessPreferences.c_2 prefs = getPrefs(context);
        // When this device check is true, the stored layout is ignored and 4 is always returned.
        // Otherwise the default is 3.
        if (AppUtils.isSamsungDevice()) {
            return 4;
        }
        return prefs.c("prefStatusLayout", 3);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPrefs(context).c(key, defaultValue);
    }
    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).d(key, defaultValue);
    }
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).b(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        MultiprocessPreferences.b_2 editor = getPrefs(context).a();
        editor.c(key, value);
        editor.a();
    }
    public static void putBoolean(Context context, String key, Boolean value) {
        MultiprocessPreferences.b_2 editor = getPrefs(context).a();
        editor.b(key, value);
        editor.a();
    }
    public static void putString(Context context, String key, String value) {
        MultiprocessPreferences.b_2 editor = getPrefs(context).a();
        editor.d(key, value);
        editor.a();
    }

    static int getNativeAdCount(Context context) {
        return getPrefs(context).c("prefNativeAdCnt", 30);
    }
    static void setNativeAdCount(Context context, int value) {
        MultiprocessPreferences.b_2 editor = getPrefs(context).a();
        editor.c("prefNativeAdCnt", value);
        editor.a();
    }

    static String getLastAction(Context context) {
        return getPrefs(context).d("prefAccessibility_LastAction", "");
    }

    static void setLastAction(Context context, String action) {
        AppUtils.logDebug("devlog", "setAccessibility_LastAction(%s)", action);
        MultiprocessPreferences.b_2 editor = getPrefs(context).a();
        editor.d("prefAccessibility_LastAction", action);
        editor.a();
    }

    static String getButtonSize(Context context) {
        return getPrefs(context).d("prefButtonSize", "Large");
    }

    static String getOrientationMode(Context context) {
        return getPrefs(context).d("prefOrientationMode", "auto");
    }

    static void setOrientationMode(Context context, String value) {
        MultiprocessPreferences.b_2 editor = getPrefs(context).a();
        editor.d("prefOrientationMode", value);
        editor.a();
    }

    static void setStatusLayout(Context context, int value) {
        MultiprocessPreferences.b_2 editor = getPrefs(context).a();
        editor.c("prefStatusLayout", value);
        editor.a();
    }

    //Top Window 위치.
    public static Point getTopWindowPosition(Context context, Point defaultPoint) {

        final MultiprocessPreferences.c_2 prefs = getPrefs(context);
        // A new Point is always returned, so the caller may change it without touching
        // defaultPoint. defaultPoint must not be null.
        final Point point = new Point();

        final int x = prefs.c("prefTopWindowLeft", defaultPoint.x);
        final int y = prefs.c("prefTopWindowTop", defaultPoint.y);

        point.x = x;
        point.y = y;

        return point;
    }
    /**
     * Both coordinates are put on one editor before a() is called, unlike two separate putInt
     * calls.
     */
    public static void setTopWindowPosition(Context context, Point point) {
        MultiprocessPreferences.b_2  editor = getPrefs(context).a();
        editor.c("prefTopWindowLeft", point.x);
        editor.c("prefTopWindowTop", point.y);
        editor.a();
    }

    //Rotation에 표시할 Action List(DB 관리)
    static ArrayList getVisibleActions(Context context) {

        final String sql4 = String.format("select %s from %s where %s=1 order by %s;",
                "_action", "tab1",
                "_show",
                "_order");

        final c_2 DB = new c_2(context);
        DB.g(false);

        Cursor      cursor  = DB.h(sql4);

        ArrayList<String> actionList = new ArrayList<>();

        while (cursor.moveToNext()) {
            actionList.add(cursor.getString(0));
        }

        // The cursor is closed before DB.b() is called.
        cursor.close();
        DB.b();

        return actionList;
    }

    private static MultiprocessPreferences.c_2 getPrefs(Context context) {
        return MultiprocessPreferences.g(context);
    }
}
