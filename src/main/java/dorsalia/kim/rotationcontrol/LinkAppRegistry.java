/*
 * Keeps a map from package name to a linked app entry, read from the "accessibility" file in the
 * parent of the app's files directory. The constructor loads it once, and getLink reloads it
 * whenever the file's modification time differs from the one recorded at the last load, so callers
 * see the latest contents without building a new registry.
 */
package dorsalia.kim.rotationcontrol;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LinkAppRegistry {

    static class LinkApp {
        String packageName;
        String appName;
        String action;
    }

    Context context;
    String  filePath;
    long    lastModified;

    Map<String,LinkApp>     links   = new HashMap<>();

    public static String getAccessibilityFilePath(Context context) {
        return         context.getFilesDir().getParent() + "/accessibility";
    }

    public LinkApp getLink(String packageName) {

        // File.lastModified() gives 0 for a missing file, and loadLinks records that same 0, so a
        // missing file is not re-read on every call.
        final File file = new File(filePath);

        //파일이 변경된 경우 다시 읽음
        if ( file.lastModified() != lastModified) {
            loadLinks(file);
        }

        return links.get(packageName);
    }

    void loadLinks(File f) {

        AppUtils.logDebug("devlog", "LinkApp::reloadLinkAppInfo() called");
        lastModified    = f.lastModified();

        // The map is cleared before reading, so a missing or unreadable file leaves it empty
        // rather than holding stale entries.
        links.clear();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(f));
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields are separated by the literal "/,/". The limit of 3 lets the action itself
                // contain "/,/". Lines with fewer fields are skipped, and a repeated package name
                // keeps its last line.
                String[] arr = line.split("/,/",3);
                AppUtils.logDebug("devlog", "split[%d] [%s]",arr.length,line);
                if (arr.length == 3) {
                    LinkApp info = new LinkApp();
                    // The chained assignment sets the package name and uses it as the key.
                    // Example: the line "pkg/,/Name/,/act" gives key pkg, name Name and action
                    // act.
                    links.put(info.packageName = arr[0], info);
                    info.appName    = arr[1];
                    info.action     = arr[2];
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public LinkAppRegistry(Context c) {
        context     = c;
        filePath    = getAccessibilityFilePath(c);
        loadLinks(new File(filePath));
    }
}
