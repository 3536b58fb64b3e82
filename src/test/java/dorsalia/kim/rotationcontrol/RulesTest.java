/*
 * Robolectric tests for the app's small pure rules. They cover trial-day counting from an
 * encrypted date file, the size and round trip of that encrypted file, the two-way mapping between
 * orientation actions and stored preference values, and typed preference reads and writes with
 * their defaults. Trial dates are written through the same encrypted file that TrialManager reads,
 * so remaining-day results follow from each date written.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Application;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Package prefix that makes a full action string, e.g. P + "AUTO".
     */
    private static final String P = "dorsalia.kim.rotationcontrol.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trialDays_missingPastOrBeyondThirtyCountAsExpired_extendCountsFromToday() {
        // With no trial file, remaining days is -1 and the trial counts as expired.
        assertEquals(-1, TrialManager.getRemainingDays(app));
        assertTrue(TrialManager.isTrialExpired(app));

        writeTrialDate("2000-01-01");
        assertEquals(-1, TrialManager.getRemainingDays(app));
        // Extending counts from today, not from the stored past date, so 3 gives exactly 3.
        TrialManager.extendTrial(app, 3);
        assertEquals(3, TrialManager.getRemainingDays(app));
        assertFalse(TrialManager.isTrialExpired(app));

        // A date 40 days ahead exceeds the 30-day limit, so it yields 0 remaining and is treated
        // as expired.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 40);
        writeTrialDate(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        assertEquals(0, TrialManager.getRemainingDays(app));
        assertTrue(TrialManager.isTrialExpired(app));
    }

    @Test
    public void trialFile_isEncryptedAndRoundTrips() throws Exception {
        String path = TrialManager.getDataFilePath(app);
        AppUtils.writeEncryptedFile(path, "2030-12-31".getBytes(), app.getPackageName());
        byte[] raw = Files.readAllBytes(new File(path).toPath());
        // The 10-byte date becomes one 16-byte block on disk, and the plain text does not appear
        // in it.
        assertEquals(16, raw.length);
        assertFalse(new String(raw, "ISO-8859-1").contains("2030"));
        // Only the first 10 bytes are compared, since the decrypted array may carry padding after
        // the date.
        assertEquals("2030-12-31", new String(AppUtils.readEncryptedFile(path, app.getPackageName()), 0, 10));

        // Nineteen bytes span two 16-byte blocks, checking that data past the first block
        // survives.
        byte[] twoBlocks = "0123456789abcdefXYZ".getBytes();
        AppUtils.writeEncryptedFile(path, twoBlocks, app.getPackageName());
        byte[] back = AppUtils.readEncryptedFile(path, app.getPackageName());
        assertEquals("0123456789abcdefXYZ", new String(back, 0, twoBlocks.length));
        // A file that does not exist reads as null.
        assertNull(AppUtils.readEncryptedFile(path + ".missing", app.getPackageName()));
    }

    @Test
    public void modeMapping_roundTripsEveryAction_unknownFallsBackToAuto() {
        String[] actions = {"AUTO", "AUTO_FORCE", "PORTRAIT", "LANDSCAPE", "SENSOR_PORTRAIT", "SENSOR_LANDSCAPE",
                "REVERSE_PORTRAIT", "REVERSE_LANDSCAPE", "USER_PORTRAIT", "USER_LANDSCAPE", "CURRENT_FIXED"};
        for (String action : actions) {
            assertEquals(P + action, OrientationService.prefValueToAction(OrientationService.actionToPrefValue(P + action)));
        }
        // PAUSE has no stored value of its own and is saved as "auto". An unknown stored value
        // maps back to the AUTO action.
        assertEquals("auto", OrientationService.actionToPrefValue(P + "PAUSE"));
        assertEquals(P + "AUTO", OrientationService.prefValueToAction("no_such_mode"));
    }

    @Test
    public void prefs_typesRoundTripThroughProvider_missingKeysGiveDefaults() {
        // Defaults when nothing has been stored: "auto" mode, status bar icon on, native ad count
        // 30, and the caller's point.
        assertEquals("auto", RotationPrefs.getOrientationMode(app));
        assertTrue(RotationPrefs.isStatusBarIcon(app));
        assertEquals(30, RotationPrefs.getNativeAdCount(app));
        assertNull(RotationPrefs.getString(app, "k_str", null));
        assertEquals(new Point(5, 6), RotationPrefs.getTopWindowPosition(app, new Point(5, 6)));

        RotationPrefs.putInt(app, "k_int", 7);
        RotationPrefs.putBoolean(app, "k_bool", true);
        RotationPrefs.putString(app, "k_str", "v");
        RotationPrefs.setTopWindowPosition(app, new Point(3, 4));
        assertEquals(7, RotationPrefs.getInt(app, "k_int", 0));
        assertTrue(RotationPrefs.getBoolean(app, "k_bool", false));
        assertEquals("v", RotationPrefs.getString(app, "k_str", null));
        assertEquals(new Point(3, 4), RotationPrefs.getTopWindowPosition(app, new Point(5, 6)));

        RotationPrefs.putBoolean(app, "k_bool", false);
        // Storing null removes the key, so the caller's default comes back.
        RotationPrefs.putString(app, "k_str", null);
        assertFalse(RotationPrefs.getBoolean(app, "k_bool", true));
        assertEquals("gone", RotationPrefs.getString(app, "k_str", "gone"));
    }

    private void writeTrialDate(String date) {
        AppUtils.writeEncryptedFile(TrialManager.getDataFilePath(app), date.getBytes(), app.getPackageName());
    }
}
