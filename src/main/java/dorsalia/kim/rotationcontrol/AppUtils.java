/*
 * Utility methods shared across the app: encrypted file read and write, alert, confirm and input
 * dialogs, a single reusable toast, debug and error logging, cursor reads that fall back to
 * defaults, dp and pixel conversion, screen size queries, and checks for accessibility,
 * manufacturer and network state. The methods are static and mostly independent. The toast field
 * is shared by showToast and cancelToast, and the screen-size cache is shared by getScreenMinSize
 * and showToast. readEncryptedFile undoes writeEncryptedFile only when both use the same key
 * string, because both derive the 32-byte key the same way and work in 16-byte blocks.
 */
package dorsalia.kim.rotationcontrol;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public abstract class AppUtils {

    /**
     * Gates logDebug only; logError always writes.
     */
    public static boolean debugEnabled;
    /**
     * The toast currently shown, kept so the next showToast or cancelToast can cancel it before
     * another appears.
     */
    private static Toast toast;
    /**
     * Stays -1 until getScreenMinSize reads a real display size; any positive value is returned
     * from then on without querying the display again.
     */
    static int cachedScreenMinSize = -1;

    /**
     * A Runnable whose run() reads values handed in by runWithArgs through argCount and getArg, so
     * dialog callbacks can pass results such as the entered text.
     */
    public static abstract class ArgsRunnable implements Runnable {
        Object[] args;

        int argCount() {
            // Returns 0 when no arguments were ever set; runWithArgs() with no arguments stores an
            // empty array, which also gives 0.
            return args == null ? 0 : args.length;
        }

        Object getArg(int index) {
            return args[index];
        }

        /**
         * Arguments are stored before run() so the subclass's run can read them; they stay set
         * until the next call replaces them.
         */
        public void runWithArgs(Object... args) {
            setArgs(args);
            run();
        }

        void setArgs(Object... args) {
            this.args = args;
        }

        ArgsRunnable() {}
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private static void runOnPositive(Runnable runOnPositive, DialogInterface dialog, int id) {
        if (runOnPositive != null) {
            runOnPositive.run();
        }
    }

    private static void runOnNegative(Runnable runOnNegative, DialogInterface dialog, int id) {
        if (runOnNegative != null) {
            runOnNegative.run();
        }
    }

    /**
     * Hands the edited text to the callback as its single argument, readable as getArg(0).
     */
    private static void submitText(EditText editText, ArgsRunnable submitTo, DialogInterface dialog, int id) {
        submitTo.runWithArgs(editText.getText().toString());
    }

    /**
     * Returns the file's bytes, decrypted when keyStr is non-null, or null when the file is
     * missing, over the size limit, or reading fails.
     */
    static byte[] readEncryptedFile(String path, String keyStr) {
        if (!new File(path).exists())
            return null;

        byte[] result;
        File file = new File(path);
        // files over 3 MB are not read
        if (file.length() > 3*1024*1024)
            return null;
        // The result is sized to the whole file, so decrypted output keeps any padding the writer
        // added to fill the last block.
        result = new byte[(int) file.length()];

        try(InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            if (keyStr != null) {
                try {
                    int offset = 0;
                    byte[] iBlock = new byte[16];
                    byte[] oBlock = new byte[16];

                    // key: bytes of keyStr laid over the sequence 0..31
                    byte[] key = new byte[32];
                    for (int i=0; i<key.length; i++) key[i] = (byte)i;
                    byte[] temp = keyStr.getBytes();
                    for (int i=0; i<key.length && i<temp.length; i++) key[i] = temp[i];

                    CipherEngine c = new CipherEngine(256);
                    c.setKey(key);
                    c.prepare();
                    int n = iBlock.length;
                    // Reads 16 bytes at a time and stops after a short read or at end of stream;
                    // each block is decrypted as a full 16 bytes, but only the n bytes read are
                    // copied into the result.
                    while (n == iBlock.length) {
                        n = is.read(iBlock, 0, iBlock.length);
                        if (n <= 0) break;
                        c.decryptBlock(iBlock, 0, oBlock, 0);
                        System.arraycopy(oBlock, 0, result, offset, n);
                        offset += n;
                    }
                } catch (InvalidKeyException e) {
                    // On a key error the partly filled array is still returned rather than null.
                    e.printStackTrace();
                }
            } else {
                // Without a key, the file is read with a single read call into the array.
                is.read(result);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = null;
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Percentages are of the screen size: width 1080 px at 90 gives 972 px. A zero or negative
     * percent leaves that dimension unchanged. Values are written into the window's attribute
     * object.
     */
    static void setActivitySizePercent(Activity activity, int widthPercent, int heightPercent) {
        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);

        if (wm == null)
            return;

        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        ViewGroup.LayoutParams params = activity.getWindow().getAttributes();
        if (widthPercent > 0) params.width = (int)(getScreenWidth(activity) * widthPercent * 1.0f / 100);
        if (heightPercent > 0) params.height = (int)(getScreenHeight(activity) * heightPercent * 1.0f / 100);
    }

    /**
     * Sizes are in pixels; zero or negative leaves that dimension as it was.
     */
    static void setDialogSize(Dialog dlg, int w, int h) {
        Window window = dlg.getWindow();
        if (window == null)
            return;

        ViewGroup.LayoutParams params = window.getAttributes();
        if (w > 0) params.width = w;
        if (h > 0) params.height = h;
    }

    /**
     * defValue must be non-null, since its length is used to preselect the whole default text. OK
     * sends the current text to submitTo; the "no" button only closes the dialog.
     */
    static void showInputDialog(Context context, String title, String body, String defValue, ArgsRunnable submitTo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(body);

        final EditText editText = new EditText(context);
        editText.setText(defValue);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        editText.setSingleLine(true);
        editText.setSelection(0, defValue.length());
        builder.setView(editText);
        builder.setPositiveButton("ok", (dialog, id) -> submitText(editText, submitTo, dialog, id));
        builder.setNegativeButton("no", (dialog, id) -> {});
        builder.show();
    }

    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes data to path, encrypted in 16-byte blocks when keyStr is non-null. Errors are printed
     * and the stream is closed in the finally block.
     */
    static void writeEncryptedFile(String path, byte[] data, String keyStr) {
        File file = new File(path);
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            int offset = 0;
            if (keyStr != null) {
                try {
                    byte[] iBlock = new byte[16];
                    byte[] oBlock = new byte[16];

                    // key: bytes of keyStr laid over the sequence 0..31
                    byte[] key = new byte[32];
                    for (int i=0; i<key.length; i++) key[i] = (byte)i;
                    byte[] temp = keyStr.getBytes();
                    for (int i=0; i<key.length && i<temp.length; i++) key[i] = temp[i];

                    CipherEngine c = new CipherEngine(256);
                    c.setKey(key);
                    c.prepare();
                    int n = 16;
                    // Each pass writes a full 16-byte block even when fewer bytes remain, so 20
                    // bytes of data become 32 bytes on disk. Empty data writes an empty file.
                    while (offset < data.length) {
                        // Only the last block is shorter: with 20 bytes, n is 16 and then 4.
                        if (offset + n > data.length) n = data.length - offset;
                        System.arraycopy(data, offset, iBlock, 0, n);
                        c.encryptBlock(iBlock, 0, oBlock, 0);
                        os.write(oBlock, 0, 16);
                        offset += n;
                    }
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
            } else {
                os.write(data, 0, data.length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static void showHtmlAlert(Context context, String html) {
        // Newlines become <br> because HTML parsing would otherwise fold them into spaces.
        showAlertDialog(context, null, Html.fromHtml(html.replace("\n", "<br>")));
    }

    /**
     * Shows the shared alert layout with an OK button that dismisses it. A null title hides the
     * title view instead of leaving it blank.
     */
    private static void showAlertDialog(Context context, String title, Spanned html) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        TextView t = layout.findViewById(R.id.title);
        if (title == null) t.setVisibility(View.GONE);
        else {
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.medium));
            t.setText(title);
        }
        t = layout.findViewById(R.id.message);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.normal));
        t.setText(html);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setPositiveButton(context.getString(R.string.btn_ok), (dialog, id) -> dismissDialog(dialog, id));

        float textSize = MainActivity.scaleTextSize(MainActivity.FontSize.button);
        // Button text sizes are set after show(), because the dialog's button views are looked up
        // only once it has been built; button1 to button3 are the positive, negative and neutral
        // buttons.
        AlertDialog alertDialog = builder.show();
        Button button = alertDialog.findViewById(android.R.id.button1);
        if (button != null) button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        button = alertDialog.findViewById(android.R.id.button2);
        if (button != null) button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        button = alertDialog.findViewById(android.R.id.button3);
        if (button != null) button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    static void showTitledHtmlAlert(Context context, String title, String html) {
        showAlertDialog(context, title, Html.fromHtml(html.replace("\n", "<br>")));
    }

    /**
     * Builds the confirm dialog from the same layout as the alert. If inflation throws, nothing is
     * shown and neither callback runs. btnYes and btnNo must be non-null because they are
     * upper-cased.
     */
    private static void showConfirmDialog(Context context, String title, Spanned html, String btnYes,
                                          String btnNo, Runnable runOnPositive, Runnable runOnNegative) {
        View layout = null;
        try {
            layout = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        } catch (Exception e) {
        }

        if (layout == null)
            return;

        TextView t = layout.findViewById(R.id.title);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.medium));
        t.setText(title);
        t = layout.findViewById(R.id.message);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.normal));
        t.setText(html);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        // Either callback may be null; the button then only closes the dialog.
        builder.setPositiveButton(btnYes.toUpperCase(), (dialog, id) -> runOnPositive(runOnPositive, dialog, id));
        builder.setNegativeButton(btnNo.toUpperCase(), (dialog, id) -> runOnNegative(runOnNegative, dialog, id));

        float textSize = MainActivity.scaleTextSize(MainActivity.FontSize.button);
        AlertDialog alertDialog = builder.show();
        Button button = alertDialog.findViewById(android.R.id.button1);
        if (button != null)
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        button = alertDialog.findViewById(android.R.id.button2);
        if (button != null)
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        button = alertDialog.findViewById(android.R.id.button3);
        if (button != null)
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    static void showConfirmHtmlDialog(Context context, String title, String html, String btnYes,
                                      String btnNo, Runnable runOnPositive, Runnable runOnNegative) {
        showConfirmDialog(context, title, Html.fromHtml(html.replace("\n", "<br>")), btnYes, btnNo,
                runOnPositive, runOnNegative);
    }

    public static void logDebug(String tag, String fmt, Object... args) {
        if (!debugEnabled)
            return;

        // The builder's capacity is a guess of the format length plus 10 characters per argument:
        // "x=%d y=%d" with two arguments gives 9 + 20 = 29.
        int length = fmt.length();
        if (args != null) length += args.length * 10;
        // Formats with the default locale, so numbers follow the device's language settings.
        Log.d(tag, new Formatter(new StringBuilder(length), Locale.getDefault()).format(fmt, args).toString());
    }

    static void logError(String tag, String fmt, Object... args) {
        int length = fmt.length();
        if (args != null) length += args.length * 10;
        Log.e(tag, new Formatter(new StringBuilder(length), Locale.getDefault()).format(fmt, args).toString());
    }

    /**
     * Only one toast is visible at a time because the previous one is cancelled first. duration is
     * optional and defaults to LENGTH_SHORT. Any failure is swallowed, so no toast appears.
     */
    public static void showToast(Context context, String msg, Integer... duration) {
        cancelToast();
        try {
            View toastView = View.inflate(context, R.layout.dialog_toast, null);
            TextView toastMessage = toastView.findViewById(R.id.message);
            toastMessage.setText(msg);
            int size = getScreenMinSize(context);
            toast = new Toast(context);
            toast.setDuration(duration.length > 0 ? duration[0] : Toast.LENGTH_SHORT);
            toast.setView(toastView);
            // Text size scales with the shorter screen side: 1080 px / 23 = 46 px, which at
            // density 3.0 becomes 15 dp.
            toastMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pxToDp(context, size/23));
            toastMessage.setGravity(Gravity.CENTER);
            toastMessage.setTextColor(Color.rgb(255, 255, 255));
            // Side padding is about 1/35 of the shorter screen side, for example 30 px for 1080.
            toastMessage.setPadding(size/35, 0, size/35, 0);
            toast.show();
        } catch (Exception e) {
        }
    }

    public static void cancelToast() {
        try {
            if (toast != null)
                toast.cancel();
        } catch (Exception e) {
        }
    }

    /**
     * Any exception thrown by the read yields 0 instead of propagating.
     */
    private static int getIntSafe(Cursor ret, int column) {
        int r;
        try {
            r = ret.getInt(column);
        } catch (Exception e) {
            r = 0;
        }
        return r;
    }

    public static int getIntByColumn(Cursor ret, String columnName) {
        return getIntSafe(ret, ret.getColumnIndex(columnName));
    }

    /**
     * Any exception yields an empty string; a null value returned by the cursor passes through
     * unchanged.
     */
    private static String getStringSafe(Cursor ret, int column) {
        String r;
        try {
            r = ret.getString(column);
        } catch (Exception e) {
            r = "";
        }
        return r;
    }

    public static String getStringByColumn(Cursor ret, String columnName) {
        return getStringSafe(ret, ret.getColumnIndex(columnName));
    }

    static int dpToPx(Context context, double dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // The added 0.5 rounds to the nearest pixel: 10 dp at density 2.625 is 26.25 + 0.5, which
        // truncates to 26.
        return (int)(dp*density+0.5);
    }

    public static int pxToDp(Context context, int px){
        float density = context.getResources().getDisplayMetrics().density;
        Log.d("appdebug", "density = " + density);
        // Truncates rather than rounds: 46 px at density 3.0 gives 15 dp. Each call also logs the
        // density.
        int dp = (int)(px/density);

        return dp;
    }

    /**
     * Falls back to 1280 px when there is no context or window manager; otherwise returns the
     * display height from getSize.
     */
    static int getScreenHeight(final Context context) {
        if (context == null) return 1280;

        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return 1280;
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int getScreenMinSize(Context context) {
        if (cachedScreenMinSize > 0) return cachedScreenMinSize;

        // 800 is the fallback when no display is found. It is returned but not cached, so later
        // calls query the display again.
        int w = 800, h = 800;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                Point size = new Point();
                display.getSize(size);
                h = size.y;
                w = size.x;
                // Example: a 1080 x 2340 display caches 1080.
                cachedScreenMinSize = Math.min(w, h);
            }
        }
        return Math.min(w, h);
    }

    /**
     * Falls back to 800 px when there is no context or window manager; otherwise returns the
     * display width.
     */
    static int getScreenWidth(final Context context) {
        if (context == null) return 800;

        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return 800;
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Every line gets "\n" appended, so the result ends with a newline even if the input did not,
     * and "\r\n" endings become "\n". Closing the reader also closes the input stream.
     */
    static String readStreamToString(InputStream in) {
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer.toString();
    }

    /**
     * Matches by substring against the text form of the enabled-services list rather than
     * comparing each entry's component name.
     */
    static boolean isAccessibilityServiceEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        String packageName = context.getPackageName() + "/.MyAssessibilityService";
        return runningServices.toString().contains(packageName);
    }

    /**
     * True only when the lower-cased manufacturer exactly equals one of the three listed names.
     */
    static boolean isSpecialManufacturer() {
        String[] manufacturers = {"xiaomi", "huawei", "acer"};
        String androidManufacturer = Build.MANUFACTURER.toLowerCase();
        for (int i=0; i<manufacturers.length; i++) {
            if (manufacturers[i].equals(androidManufacturer))
                return true;
        }
        return false;
    }

    /**
     * Only mobile and Wi-Fi networks are checked, in that order; a connection over any other
     * transport reports false.
     */
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;

        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected())
            return true;

        networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected())
            return true;

        return false;
    }
}
