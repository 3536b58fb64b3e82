/*
 * Robolectric tests that drive the settings tab of MainActivity and check what each preference
 * stores and shows. Before each test, the tab is opened and the window is measured and laid out at
 * 1080×8000, so every preference row and dialog list has real views and widths. Tests click a
 * preference by key, idle the main looper, then act on the latest dialog. Results are checked
 * through RotationPrefs, the rotation database table tab1, the service's foreground notification
 * or system settings.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import database.RotationDatabase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String P = "dorsalia.kim.rotationcontrol.";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private SettingFragment fragment;

    /**
     * Opens the settings tab the way a user does, via the settings button, and keeps the activity
     * and fragment for the tests.
     */
    @Before
    public void openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.btn_setting).performClick();
        // The fragment is added after a delay, so the clock is advanced 300 ms before looking it
        // up by tag.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        fragment = (SettingFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingFragment");
        View root = activity.getWindow().getDecorView();
        // The tall exact height lets every preference row be laid out at once, so texts() sees all
        // summaries and width checks read non-zero values.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        idle();
    }

    @Test
    public void settingsButtonOpensTabWithSummaries() {
        assertTrue(fragment.isResumed());
        assertEquals("Rotation Control Settings", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        // Collects every TextView text in the preference list, including titles and summaries.
        List<String> shown = texts(fragment.getListView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("All buttons", "Start in Auto mode",
                "Button size: Large", "Notification", "200 ms")));
    }

    @Test
    public void statusLayoutChoiceIsSavedAndSummarized() {
        click("prefStatusLayout");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RotationDialog2);
        dialog.findViewById(R.id.layout_type2).performClick();
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
        // The second layout choice is stored as the int 2.
        assertEquals(2, RotationPrefs.getInt(app, "prefStatusLayout", 0));
        assertEquals("One row of buttons", pref("prefStatusLayout").getSummary().toString());
    }

    @Test
    public void notificationButtonsReorderAndHideThenServiceFollows() throws Exception {
        // Grants overlay and notification permissions, then starts OrientationService with the
        // AUTO action. It also registers the service with the shadow ActivityManager so it is
        // reported as running.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ServiceController<OrientationService> service = Robolectric.buildService(OrientationService.class,
                new Intent(P + "AUTO")).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OrientationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        idle();

        click("prefNotify_Button");
        Dialog dialog = ShadowDialog.getLatestDialog();
        DragSortListView list = dialog.findViewById(R.id.listView);
        // the list hands a finished drag to its DropListener as drop(from, to)
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(list)).drop(6, 0);
        assertEquals(app.getString(R.string.auto_force), rowTitle(list, 0));
        // Clicking row 1 unchecks it, hiding that action from the notification.
        list.performItemClick(null, 1, 0);
        assertFalse(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.chk)).isChecked());
        assertEquals(app.getString(R.string.current_fixed), rowTitle(list, 1));
        dialog.findViewById(R.id.btnOk).performClick();
        idle();

        // The visible actions in their new order. tab1 additionally keeps CURRENT_FIXED at
        // position 1, marked hidden by the "-" suffix.
        List<String> expected = Arrays.asList(P + "AUTO_FORCE", P + "AUTO", P + "PORTRAIT",
                P + "LANDSCAPE", P + "REVERSE_PORTRAIT", P + "REVERSE_LANDSCAPE");
        List<String> rows = new ArrayList<>(expected);
        rows.add(1, P + "CURRENT_FIXED-");
        assertEquals(rows, tab1());
        assertEquals(expected, RotationPrefs.getVisibleActions(app));
        // Inflates the last foreground notification's remote views to check that the buttons
        // follow the new order and number only the 6 visible ones.
        View shown = shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, null);
        ViewGroup buttons = shown.findViewById(R.id.btn_container);
        assertEquals(6, buttons.getChildCount());
        assertEquals(R.id.btnAuto_Force, buttons.getChildAt(0).getId());
        assertEquals(R.id.btnAuto, buttons.getChildAt(1).getId());
    }

    @Test
    public void rotationMethodBothItemsStoresThreeAndJoinsSummary() {
        click("pref_rotation_method");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Only the first method is checked initially, and selecting the second as well is stored
        // as 3.
        assertTrue(items.isItemChecked(0));
        items.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, RotationPrefs.getInt(app, "pref_rotation_method", 0));
        assertEquals("Notification + Floating button", pref("pref_rotation_method").getSummary().toString());
    }

    @Test
    public void helpListsSixModesWithoutTitle() {
        click("prefHelp");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RotationDialog);
        // The help dialog hides its title and lists six modes in a fixed order.
        assertEquals(View.GONE, dialog.findViewById(R.id.textView_title).getVisibility());
        ListView list = dialog.findViewById(R.id.listView);
        assertTrue(list.getChildCount() > 0);
        // A non-zero width depends on the layout pass done in openSettings.
        assertTrue(list.getChildAt(0).findViewById(R.id.title).getWidth() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(rowTitle(list, i));
        // a row reused for an odd position loses the even rows' shade
        assertNull(list.getAdapter().getView(3, list.getAdapter().getView(0, null, list), list).getBackground());
        assertEquals(Arrays.asList(app.getString(R.string.auto), app.getString(R.string.portrait),
                app.getString(R.string.landscape), app.getString(R.string.reverse_portrait),
                app.getString(R.string.reverse_landscape), app.getString(R.string.auto_force)), titles);
        // Tapping a help row leaves the dialog open.
        list.performItemClick(null, 2, 2);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void updateHistoryShowsEnglishAsset() {
        assertHistory("Update history", "First release");
    }

    @Test
    @Config(qualifiers = "ko")
    public void updateHistoryShowsKoreanAssetForKoreanLocale() {
        assertHistory("업데이트 이력", "첫 출시");
    }

    @Test
    public void rotationRecoveryResetsUserRotation() {
        // Allows write-settings through app ops and sets user rotation to 1. Clicking recovery
        // must start the admin activity, which resets the rotation to 0 and finishes during
        // create.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.USER_ROTATION, 1);
        click("prefRotationRecovery");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(P + "admin.AdjustmentUserRotate", started.getComponent().getClassName());
        android.app.Activity recovery = Robolectric.buildActivity(
                dorsalia.kim.rotationcontrol.admin.AdjustmentUserRotate.class, started).create().get();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION, -1));
        assertTrue(recovery.isFinishing());
    }

    /**
     * Opens the update history and checks the dialog title exactly and the body by substring.
     */
    private void assertHistory(String title, String body) {
        click("pref_update_history");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains(body));
    }

    /**
     * Reads tab1 in display order and appends "-" to each row whose _show is not 1.
     */
    private List<String> tab1() {
        RotationDatabase db = new RotationDatabase(app);
        db.open(false);
        Cursor c = db.rawQuery("select _action, _show from tab1 order by _order;");
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) rows.add(c.getString(0) + (c.getInt(1) == 1 ? "" : "-"));
        c.close();
        db.close();
        return rows;
    }

    private static String rowTitle(ListView list, int position) {
        // Passes a null convertView so each call inflates a fresh row and reads its title.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private void click(String key) {
        pref(key).performClick();
        idle();
    }

    /**
     * Walks the view tree depth first, adding the text of every TextView to out, and returns out.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static void idle() {
        // Runs all tasks queued on the main looper so clicks and dialog handlers complete.
        shadowOf(getMainLooper()).idle();
    }
}
