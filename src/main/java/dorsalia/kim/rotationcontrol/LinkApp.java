/*
 * Caches, for each package and class pair, whether PackageManager knows that activity. The answers
 * are kept in a sorted map and persisted as one line per answer in a file next to the app's files
 * directory. The constructor rebuilds the map from that file. isActivity answers from the map when
 * it can; otherwise it queries PackageManager, stores the answer and appends it to the file.
 */
package dorsalia.kim.rotationcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

class LinkApp
{
    private Map entries = new TreeMap();
    private final String filePath;
    private long lastModified;
    Context context;

    /**
     * Writes one line such as key/,/1 in append mode, creating the file first if needed. This is
     * the format reloadActivityInfo splits on. IO errors are only printed; the in-memory entry is
     * kept.
     */
    private void appendRecord(String key, boolean link)
    {
        File file = new File(filePath);
        PrintWriter pw = null;
        try {
            if (!file.exists()) file.createNewFile();

            pw = new PrintWriter(new FileOutputStream(filePath, true));
            if (pw != null) pw.write(String.format("%s/,/%s%s", key, link ? "1" : "0", LINE_SEPARATOR));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * The file is named activityinfo and sits in the parent directory of getFilesDir().
     */
    private static String buildFilePath(Context context)
    {
        StringBuilder path = new StringBuilder();
        path.append(context.getFilesDir().getParent());
        path.append("/");
        path.append("activityinfo");
        return path.toString();
    }

    /**
     * Returns null for an unknown component, which isActivity records as false.
     */
    private ActivityInfo findActivityInfo(Context context, ComponentName componentName)
    {
        try {
            return context.getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    boolean isActivity(Context context, String pkg, String cls)
    {
        // Package and class are joined with no separator, the same key form written to the file.
        String key = pkg + cls;

        // 없는 경우는 없는걸로 간주한다.
        if (entries.containsKey(key)) {
            Boolean link = (Boolean) entries.get(key);
            return link != null ? link : false;
        }

        Boolean link = findActivityInfo(context, new ComponentName(pkg, cls)) != null;
        entries.put(key, link);
        appendRecord(key, link);
        return link;
    }

    LinkApp(Context context)
    {
        this.context = context;
        filePath = buildFilePath(context);

        reloadActivityInfo(new File(filePath));
    }

    private void reloadActivityInfo(File src)
    {
        AppUtils.logDebug("sjkim", "LinkApp::reloadActivityInfo() called");

        lastModified = src.lastModified();
        entries.clear();

        BufferedReader reader = null;
        try {
            // A missing file makes FileReader throw; the empty catch then leaves the map empty.
            reader = new BufferedReader(new FileReader(src));
            String line;
            String[] split;

            while ((line = reader.readLine()) != null) {
                // The limit of 3 lets a line with extra separators produce three parts, which are
                // skipped. Only two-part lines count, and any value other than 1 reads as false.
                // Later lines for a key overwrite earlier ones.
                split = line.split("/,/", 3);
                 AppUtils.logDebug("sjkim", "split[%d] [%s]", split.length, line);
                if (split.length == 2) {
                    entries.put(split[0], split[1].equals("1"));
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
        }
    }
}
