/*
 * Holds one app row for a list: selection flag, icon, label, package name and modification time.
 * userAppFilter decides from ApplicationInfo flags which installed apps are kept, and
 * labelComparator orders entries by label using the locale's Collator.
 */
package dorsalia.kim.rotationcontrol;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;

/* ****************************************
 *
 * 기능 : 앱 목록 구성요소
 *
 * ****************************************/

class AppEntry {

    boolean checked     = false;                   //checked
    Drawable icon       = null;                   //icon
    String label        = null;                   //label
    String packageName  = null;                   //pkg_name
    String extra        = null;
    long lastModified   = 0;

    //User App : 무조건 Scan 대상.
    public interface AppFilter {
        void notifyChanged();
        boolean accept(ApplicationInfo info);
    }

    //UserApp : flegs로 판단.
    static final AppFilter userAppFilter = new AppFilter() {

        public void notifyChanged() {
        }

        // Accepts an app if it is an updated system app or lacks FLAG_SYSTEM; a preinstalled
        // system app that was never updated is rejected.
        public boolean accept(ApplicationInfo info) {
            //User App 및 업데이트된 System App은 True, 그 외 System App은 False
            return (((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) || (!((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)));
        }
    };

    //Comparator
    static final Comparator labelComparator = new Comparator() {
        private final Collator  collator = Collator.getInstance();

        int compareLabels(AppEntry object1, AppEntry object2) {
            return collator.compare(object1.label, object2.label);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The Comparator is raw, so any element that is not an AppEntry fails this cast with a
            // ClassCastException.
            return compareLabels((AppEntry) o1, (AppEntry) o2);
        }
    };
}
