/*
 * Robolectric tests for choosing per-app rotation rules. They cover saving the rules to the
 * database and the link file, filtering and unchecking apps in the chooser, parsing and reloading
 * the link file, the activity cache, and the accessibility service that starts or stops
 * OrientationService as linked apps come and go. setUp installs three fake apps and makes async
 * tasks run inline. Each test then drives the real activities and services through the main
 * looper.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import database.RotationDatabase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {
    /**
     * Action strings carried by intents, stored in tab2 and written as the third field of
     * link-file lines.
     */
    private static final String LANDSCAPE = "dorsalia.kim.rotationcontrol.LANDSCAPE";
    private static final String PORTRAIT = "dorsalia.kim.rotationcontrol.PORTRAIT";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Async tasks run on the calling thread, so the chooser's app list is loaded before idle()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.camera", "Camera", 0);
        install("com.example.notes", "Notes", 0);
        install("com.example.video", "Video", 0);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Registers a package with one launcher-style activity named pkg + ".Main". The flags let a
     * test mark an app as a system app.
     */
    private void install(String pkg, String label, int flags) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.flags = flags;
        ai.packageName = pkg;
        ai.name = label;
        ai.nonLocalizedLabel = label;
        ai.sourceDir = pkg + ".apk";
        ActivityInfo act = new ActivityInfo();
        act.packageName = pkg;
        act.name = pkg + ".Main";
        act.applicationInfo = ai;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pi.activities = new ActivityInfo[] {act};
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * Runs every task queued on the main looper, so posted UI work and dialogs settle before
     * assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File linkFile() {
        return new File(LinkAppRegistry.getAccessibilityFilePath(app));
    }

    private void writeLinks(String text) throws Exception {
        Files.write(linkFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the chooser through its full lifecycle with the given intent, then drains the looper
     * so the list is filled.
     */
    private AppInfoActivity openChooser(Intent intent) {
        AppInfoActivity chooser = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
        idle();
        return chooser;
    }

    /**
     * Reads the app_name text of each adapter row, in adapter order, so assertions also check
     * ordering.
     */
    private static List<String> listed(AppInfoActivity chooser) {
        ListView list = chooser.findViewById(R.id.listView1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }

    private static void search(AppInfoActivity chooser, String query) {
        ((EditText) chooser.findViewById(R.id.editText_query)).setText(query);
        idle();
    }

    private static void tap(AppInfoActivity chooser, int position) {
        shadowOf((ListView) chooser.findViewById(R.id.listView1)).performItemClick(position);
        idle();
    }

    /**
     * End to end: settings → chooser → mode dialog → database → link file. The 400 ms idle lets
     * the settings fragment appear before it is looked up by its tag.
     */
    @Test
    public void chooseAppsSavesRulesAndSettingsWritesLinkFile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_setting).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("SettingFragment");
        settings.findPreference("chooseApps").performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppInfoActivity.class.getName(), started.intent.getComponent().getClassName());

        AppInfoActivity chooser = openChooser(started.intent);
        assertTrue(listed(chooser).containsAll(List.of("Camera", "Notes", "Video")));
        search(chooser, "cam");
        assertEquals(List.of("Camera"), listed(chooser));
        // Tapping the only filtered row opens the mode dialog. Item 2 there is expected to store
        // LANDSCAPE and dismiss the dialog.
        tap(chooser, 0);
        Dialog modes = ShadowDialog.getLatestDialog();
        shadowOf((ListView) modes.findViewById(R.id.listView)).performItemClick(2);
        idle();
        assertFalse(modes.isShowing());
        chooser.findViewById(R.id.btnConfirm).performClick();

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        RotationDatabase db = new RotationDatabase(app);
        db.open(false);
        Cursor c = db.rawQuery("select _pkg_name, _app_name, _action from tab2;");
        assertTrue(c.moveToNext());
        // Joining the three columns with "|" lets one assertion check the whole tab2 row.
        assertEquals("com.example.camera|Camera|" + LANDSCAPE, c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        assertFalse(c.moveToNext());
        c.close();
        db.close();

        // Only after main receives the chooser's result is the link file expected to hold the
        // rule, as "pkg/,/name/,/action" plus a newline.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("com.example.camera/,/Camera/,/" + LANDSCAPE + "\n",
                new String(Files.readAllBytes(linkFile().toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Notes is preloaded as a checked rule, and a system-flagged app is installed whose package
     * also matches "EXAMPLE.VID".
     */
    @Test
    public void chooserShowsCheckedAppsWhateverTheQueryAndDropsUnchecked() throws Exception {
        writeLinks("com.example.notes/,/Notes/,/" + PORTRAIT + "\n");
        install("com.example.videosystem", "Video System", ApplicationInfo.FLAG_SYSTEM);
        // An executor that drops tasks keeps the app list unloaded; the confirm button is expected
        // to stay hidden until loading finishes.
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        assertFalse(openChooser(new Intent()).findViewById(R.id.btnConfirm).isShown());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppInfoActivity chooser = openChooser(new Intent());
        assertEquals("Notes", listed(chooser).get(0));
        // The query is upper case and matches package names, so matching is expected to ignore
        // case. The checked Notes stays first even though it does not match, and the system app is
        // left out.
        search(chooser, "EXAMPLE.VID");
        assertEquals(List.of("Notes", "Video"), listed(chooser));
        search(chooser, "zzz");
        assertEquals(List.of("Notes"), listed(chooser));
        // Row 0 is the checked Notes. Tapping it unchecks it, so confirming should leave tab2
        // empty.
        tap(chooser, 0);
        chooser.findViewById(R.id.btnConfirm).performClick();
        RotationDatabase db = new RotationDatabase(app);
        db.open(false);
        Cursor c = db.rawQuery("select count(*) from tab2;");
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        db.close();
    }

    @Test
    public void linkRegistryParsesLinesAndReloadsOnChange() throws Exception {
        // Lines are split on "/,/". "bad line" and the two-field line are expected to be skipped.
        // Of the two com.a lines, the later one wins, and its action keeps everything after the
        // second separator, so "x/,/y".
        writeLinks("bad line\ncom.a/,/only two\ncom.a/,/A/,/" + PORTRAIT + "\ncom.a/,/A2/,/x/,/y\n");
        LinkAppRegistry registry = new LinkAppRegistry(app);
        LinkAppRegistry.LinkApp a = registry.getLink("com.a");
        assertEquals("A2", a.appName);
        assertEquals("x/,/y", a.action);
        assertEquals(1, registry.links.size());

        writeLinks("com.b/,/B/,/" + LANDSCAPE + "\n");
        // Pushing the modification time 5 s ahead makes the change visible to the registry. The
        // next lookup is expected to reload, so com.a is gone and com.b is present.
        linkFile().setLastModified(linkFile().lastModified() + 5000);
        assertNull(registry.getLink("com.a"));
        assertEquals(LANDSCAPE, registry.getLink("com.b").action);
    }

    @Test
    public void activityFilterReadsCacheFileAndKeepsNewLookups() throws Exception {
        // The cache file sits beside the files directory. Each key is the package name joined
        // directly to the activity name, followed by "/,/" and a flag. The video key appears twice
        // (1, then 0), the camera line has an extra field, and "nothing" has no separator.
        Files.write(new File(app.getFilesDir().getParent(), "activityinfo").toPath(),
                ("com.example.videocom.example.video.Main/,/1\ncom.example.videocom.example.video.Main/,/0\n"
                + "com.example.cameracom.example.camera.Main/,/0/,/0\nnothing\n").getBytes(StandardCharsets.UTF_8));
        LinkApp filter = new LinkApp(app);
        // Expected answers: video false, camera true (its Main activity is installed in setUp),
        // and the uninstalled notes.Late false.
        assertFalse(filter.isActivity(app, "com.example.video", "com.example.video.Main"));
        assertTrue(filter.isActivity(app, "com.example.camera", "com.example.camera.Main"));
        assertFalse(filter.isActivity(app, "com.example.notes", "com.example.notes.Late"));
        ActivityInfo late = new ActivityInfo();
        late.packageName = "com.example.notes";
        late.name = "com.example.notes.Late";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(late);
        // Even after notes.Late is added to the package manager, a fresh filter still answers
        // false. The test name ties this to the earlier lookup having been kept.
        assertFalse(new LinkApp(app).isActivity(app, "com.example.notes", "com.example.notes.Late"));
    }

    /**
     * Builds a window-state event whose class name matches the activity that install() registers
     * for pkg.
     */
    private static AccessibilityEvent windowOf(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(pkg + ".Main");
        return e;
    }

    /**
     * Overlay, notification and battery-optimisation grants are set up front, so the accessibility
     * service can start OrientationService directly.
     */
    @Test
    public void appConnectStartsServiceForLinkedAppAndRestoresOnLeave() throws Exception {
        writeLinks("com.example.video/,/Video/,/" + LANDSCAPE + "\n");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        MyAssessibilityService service = Robolectric.buildService(MyAssessibilityService.class).create().get();
        service.onServiceConnected();

        // Entering the linked app is expected to start OrientationService with the link's action
        // and the app's name and package as extras.
        service.onAccessibilityEvent(windowOf("com.example.video"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OrientationService.class.getName(), started.getComponent().getClassName());
        assertEquals(LANDSCAPE, started.getAction());
        assertEquals("Video", started.getStringExtra("app_name"));
        assertEquals("com.example.video", started.getStringExtra("pkg_name"));

        // Leaving for an unlinked app stops the service.
        service.onAccessibilityEvent(windowOf("com.example.notes"));
        assertEquals(OrientationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With PORTRAIT stored as the last action, leaving the linked app is expected to broadcast
        // that action to the app's own package instead. getNextStoppedService returning null shows
        // that no second stop was queued.
        RotationPrefs.setLastAction(app, PORTRAIT);
        service.onAccessibilityEvent(windowOf("com.example.video"));
        service.onAccessibilityEvent(windowOf("com.example.notes"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent restore = sent.get(sent.size() - 1);
        assertEquals(PORTRAIT, restore.getAction());
        assertEquals(app.getPackageName(), restore.getPackage());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
