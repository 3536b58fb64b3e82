/*
 * Tracks a trial period as an expiry date kept in an encrypted ".data" file in the parent of the
 * files directory, and describes the rotation modes. extendTrial adds days to what remains and
 * rewrites the date; getRemainingDays reads it back and isTrialExpired turns the count into a yes
 * or no. getModeList gives the fixed list of modes with their order, and getModeMap pairs each
 * with its title, help text and icon.
 */
package dorsalia.kim.rotationcontrol;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/* ****************************************
 *
 * 기능 : Trial 정보 관리 보조 Class
 *
 * ****************************************/

public abstract class TrialManager {

    /**
     * Display data for one mode; the defaults stay empty when a mode's action has no case in
     * getModeMap.
     */
    static class ModeDisplay {
        int iconRes     = 0;
        String title    = "";
        String description= "";
    }

    /**
     * One mode: its action string, whether it is enabled and its sort position.
     */
    public static class ModeInfo {
        public String  action;
        public boolean enabled;
        public int     order;
        ModeInfo(String action, boolean enabled, int order) {
            this.action = action;
            this.enabled= enabled;
            this.order  = order;
        }
    }

    //Trial 정보 덮어 쓰기.
    static void extendTrial(Context context, int days) {

        String path = getDataFilePath(context);
        try {
            Date date = new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The extension counts from today plus what is left, so unused days are kept; an
            // expired or missing trial (-1) adds from today. Example: 5 days left and days=7
            // stores the date 12 days from now.
            int remainingDays = getRemainingDays(context);
            calendar.add(Calendar.DATE, ((remainingDays < 0? 0:remainingDays)) + days);
            // Only the date is written, as yyyy-MM-dd, with the package name passed as the last
            // argument; any exception is printed and nothing is reported to the caller.
            AppUtils.writeEncryptedFile(path, new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).getBytes(), context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parent directory as LinkAppRegistry's accessibility file, under the name .data.
     */
    static String getDataFilePath(Context context) {
        return context.getFilesDir().getParent() + File.separator + ".data";
    }

    //남은 Trial 만료 계산
    static int getRemainingDays(Context context) {
        String path         = getDataFilePath(context);
        int remainingDays   = -1;
        try {
            // A null read returns -1, the same value as an expired trial.
            byte[] content = AppUtils.readEncryptedFile(path, context.getPackageName());
            if (content == null) {
                return -1;
            }
            // Only the first ten bytes are used, the length of yyyy-MM-dd; fewer bytes throw, and
            // the catch below leaves the result at -1.
            String dateStr = new String(content, 0, 10);
            AppUtils.logDebug("devlog", dateStr);

            // The expiry is taken as the end of the stored day, 23:59.
            Date expiredDate = new SimpleDateFormat("yyyy-MM-dd hh:mm").parse(dateStr + " 23:59");
            long diffTime = expiredDate.getTime() - System.currentTimeMillis();
            if (diffTime < 0) {
                return -1;
            } else {
                // Whole days are truncated: an expiry at the end of tomorrow, checked at midday
                // today, is about 1.5 days away and gives 1.
                remainingDays = (int) (diffTime / 86400000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A count over 30 is clamped to 0, which isTrialExpired treats as expired.
        if (remainingDays > 30)
            remainingDays = 0;          //30일을 넘으면 0으로 처리

        return remainingDays;
    }

    //Mode Map 생성(Title, Desc, Icon)
    public static Map getModeMap(Context context) {

        ArrayList<ModeInfo> modeList = getModeList();
        // A raw HashMap keyed by action string with ModeDisplay values; since the actions in
        // getModeList are distinct, each mode gives one entry.
        final Map modeMap = new HashMap();

        for (ModeInfo info : modeList) {
            final ModeDisplay display = new ModeDisplay();
            // Each known action fills title, help text and a 24-size icon; an unknown action logs
            // an error and still gets an entry with empty text and icon 0.
            switch (info.action) {
                case "dorsalia.kim.rotationcontrol.CURRENT_FIXED":
                    display.title       = context.getString(R.string.current_fixed);
                    display.description = context.getString(R.string.help_current_fixed);
                    display.iconRes       = R.drawable.lock_select_24;
                    break;
                case "dorsalia.kim.rotationcontrol.AUTO":
                    display.title       = context.getString(R.string.auto);
                    display.description = context.getString(R.string.help_auto);
                    display.iconRes       = R.drawable.auto_select_24;
                    break;
                case "dorsalia.kim.rotationcontrol.PORTRAIT":
                    display.title       = context.getString(R.string.portrait);
                    display.description = context.getString(R.string.help_portrait);
                    display.iconRes       = R.drawable.portrait_select_24;
                    break;
                case "dorsalia.kim.rotationcontrol.LANDSCAPE":
                    display.title       = context.getString(R.string.landscape);
                    display.description = context.getString(R.string.help_landscape);
                    display.iconRes       = R.drawable.landscape_select_24;
                    break;
                case "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT":
                    display.title       = context.getString(R.string.reverse_portrait);
                    display.description = context.getString(R.string.help_reverse_portrait);
                    display.iconRes       = R.drawable.reverse_portrait_select_24;
                    break;
                case "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE":
                    display.title       = context.getString(R.string.reverse_landscape);
                    display.description = context.getString(R.string.help_reverse_landscape);
                    display.iconRes       = R.drawable.reverse_landscape_select_24;
                    break;
                case "dorsalia.kim.rotationcontrol.AUTO_FORCE":
                    display.title       = context.getString(R.string.auto_force);
                    display.description = context.getString(R.string.help_auto_force);
                    display.iconRes       = R.drawable.auto_force_select_24;
                    break;

                case "dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT":
                    display.title       = context.getString(R.string.sensor_portrait);
                    display.description = context.getString(R.string.help_sensor_portrait);
                    display.iconRes       = R.drawable.sensor_portrait_select_24;
                    break;
                case "dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE":
                    display.title       = context.getString(R.string.sensor_landscape);
                    display.description = context.getString(R.string.help_sensor_landscape);
                    display.iconRes       = R.drawable.sensor_landscape_select_24;
                    break;
                case "dorsalia.kim.rotationcontrol.USER_PORTRAIT":
                    display.title       = context.getString(R.string.user_portrait);
                    display.description = context.getString(R.string.help_user_portrait);
                    display.iconRes       = R.drawable.user_portrait_select_24;
                    break;
                case "dorsalia.kim.rotationcontrol.USER_LANDSCAPE":
                    display.title       = context.getString(R.string.user_landscape);
                    display.description = context.getString(R.string.help_user_landscape);
                    display.iconRes       = R.drawable.user_landscape_select_24;
                    break;
                default:
                    AppUtils.logError("devlog", "initMapRotationMode error!!!!!!!!!!!!!!!!!!!");
                    break;
            }

            //Add
            modeMap.put(info.action, display);
        }

        return modeMap;
    }

    //Mode List
    public static ArrayList getModeList() {

        // Seven modes, all enabled; orders 0 to 5 are consecutive and the forced auto mode uses
        // 10.
        ArrayList<ModeInfo> modeList = new ArrayList<>();

        modeList.add(new ModeInfo("dorsalia.kim.rotationcontrol.CURRENT_FIXED", true, 0));     //MODE_FIXED
        modeList.add(new ModeInfo("dorsalia.kim.rotationcontrol.AUTO", true, 1));              //MODE_AUTO

        modeList.add(new ModeInfo("dorsalia.kim.rotationcontrol.PORTRAIT", true, 2));            //MODE_PORTRAIT
        modeList.add(new ModeInfo("dorsalia.kim.rotationcontrol.LANDSCAPE", true, 3));           //MODE_LANDSCAPE

        modeList.add(new ModeInfo("dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT", true, 4));    //MODE_REVERSE_PORTRAIT
        modeList.add(new ModeInfo("dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE", true, 5));   //MODE_REVERSE_LANDSCAPE

        modeList.add(new ModeInfo("dorsalia.kim.rotationcontrol.AUTO_FORCE", true, 10));

        return modeList;
    }

    //Trial 여부 체크.
    static boolean isTrialExpired(Context context) {
        // True when 0 or fewer days remain, so the last day (0 left), a missing file and a clamped
        // count over 30 all read as expired.
        return (0 >= getRemainingDays(context));
    }
}
