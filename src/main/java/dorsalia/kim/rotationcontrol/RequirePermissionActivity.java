/*
 * Dialog-style activity that explains one requirement, chosen by the "permission" extra, and on OK
 * sends the user to the matching system screen or runtime request. onCreate picks the message,
 * whether Cancel shows, and whether the "don't show" box shows. onClick launches the overlay
 * (request 100), write-settings (200), notification (300) or battery-exemption (0) flow.
 * onActivityResult and onRequestPermissionsResult recheck the grant, call
 * SettingFragment.applyRotationMode when it holds, and finish. On the battery screen, Cancel with
 * the box checked saves a deadline 30 days ahead.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RequirePermissionActivity extends Activity implements View.OnClickListener {
    /**
     * Holds either a Manifest permission name or the battery-optimization settings action string.
     * null is handled like the overlay permission.
     */
    String permission = "";
    TextView messageView;
    CheckBox dontShowCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        permission = intent.getStringExtra("permission");

        setContentView(R.layout.activity_require_permission);

        // Touching outside the dialog does not close it, so only the buttons or a result can
        // finish it.
        setFinishOnTouchOutside(false);


        int screenMinSize = AppUtils.getScreenMinSize(this);
        // Integer division: a 1080 px shorter side gives 51 px, which is then converted to dp and
        // scaled by 1.2 to form the base text size.
        int dpSize = screenMinSize / 21;
        dpSize = AppUtils.pxToDp(this, dpSize);

        float baseSize = dpSize * 1.2f;
        // Called before the scaleTextSize calls below.
        MainActivity.setBaseTextSize(baseSize);

        TextView titleView = (TextView)findViewById(R.id.txt_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.medium));

        messageView = (TextView)findViewById(R.id.message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.small));

        TextView okButton = (TextView)findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.small));


        TextView cancelButton = (TextView)findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.small));

        dontShowCheckBox = (CheckBox)findViewById(R.id.chk_dont_open);
        dontShowCheckBox.setVisibility(View.GONE);

        // The overlay and notification cases hide Cancel, leaving OK as the only way out.
        // Write-settings shows both buttons. The battery case also shows the checkbox. Any other
        // value keeps the layout's default message.
        if ((this.permission == null) || (this.permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW))) {
            messageView.setText(getString(R.string.require_permission_confirm1));
            cancelButton.setVisibility(View.GONE);
        } else if (this.permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
            // The rationale check is true after an earlier denial, and the message switches
            // accordingly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                messageView.setText(getString(R.string.require_permission_confirm3_2));
            } else {
                messageView.setText(getString(R.string.require_permission_confirm3_1));
            }
            cancelButton.setVisibility(View.GONE);
        } else if (this.permission.equals(Manifest.permission.WRITE_SETTINGS)) {
            messageView.setText(getString(R.string.require_permission_confirm2));
        } else if (this.permission.equals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) {
            dontShowCheckBox.setVisibility(View.VISIBLE);
            messageView.setText(getString(R.string.battery_string01));
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean check = false;
        // The codes match those used in onClick. The battery request uses 0, so check stays false
        // and the activity just finishes.
        if (requestCode == 100) {
            check = Settings.canDrawOverlays(this);
        } else if (requestCode == 200) {
            check = Settings.System.canWrite(this);
        } else if (requestCode == 300) {
            // Below API 33 no runtime notification permission exists, so check stays false.
            if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                check = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (check) {
            SettingFragment.applyRotationMode(this);
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean check = false;


        // Only the notification request uses this path. Any other code leaves the activity open.
        if (requestCode == 300) {
            if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                check = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            }

            if (check) {
                SettingFragment.applyRotationMode(this);
            }
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Starts as the displayed text. It is replaced by the fallback alert text in the overlay
        // and write-settings branches, and by the deadline string in the battery Cancel branch.
        String message = messageView.getText().toString();

        switch (view.getId()) {
            case R.id.btnOk:
                if ((this.permission == null) || this.permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                    message = getString(R.string.string4);
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    try {
                        // Returns without finishing, leaving onActivityResult to finish. If no
                        // settings screen can be opened, the code falls through to the alert
                        // below, and the activity stays open.
                        startActivityForResult(intent, 100);
                        return;
                    } catch (Exception exc) {
                    }
                    AppUtils.showTitledHtmlAlert(this, "Required Permission", message);
                    return;
                } else if (this.permission.equals(Manifest.permission.WRITE_SETTINGS)) {
                    message = getString(R.string.string5);
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                    try {
                        startActivityForResult(intent, 200);
                        return;
                    } catch (Exception exc) { }
                    AppUtils.showTitledHtmlAlert(this, "Required Permission", message);
                    return;
                } else if (this.permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT)  {
                        // After an earlier denial, the app's notification settings screen is
                        // opened, because the system dialog may no longer appear. Otherwise the
                        // runtime dialog is requested. Below API 33 nothing is launched, and the
                        // return keeps the activity open.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.POST_NOTIFICATIONS)) {
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivityForResult(intent, 300);
                        } else {
                            String[] permissions = { Manifest.permission.POST_NOTIFICATIONS };
                            ActivityCompat.requestPermissions(this, permissions, 300);
                        }
                    }
                    return;
                } else if (this.permission.equals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    String packageName = getPackageName();
                    // If the exemption is already granted, nothing is launched and the activity
                    // stays open. Otherwise the result comes back with code 0, and
                    // onActivityResult finishes.
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, 0);
                    }
                    return;
                }
                // Reached only for a permission value that matches no branch, and the activity
                // then finishes.
                break;

            case R.id.btnCancel:
                if (this.permission.equals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) {
                    boolean checked = dontShowCheckBox.isChecked();

                    if (checked) {

                        // 30일 동안 다시 묻지 않도록 기한을 저장한다
                        String key = "pref_ignore_battery_optimization_dt";
                        long timeInMillis = System.currentTimeMillis();
                        // 24 * 3600000 = 86,400,000 fits in an int. MILLISPERDAY is a long, so 30
                        // * MILLISPERDAY = 2,592,000,000 is computed in long arithmetic without
                        // overflow.
                        long MILLISPERDAY = (24 * 3600000);
                        timeInMillis += (30 * MILLISPERDAY);
                        // Produces a 14-digit timestamp in the device's time zone, stored under
                        // the key above as the date until which the battery prompt is not
                        // repeated.
                        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREAN);
                        Date timestamp = new Date(timeInMillis);
                        message = format.format(timestamp);
                        RotationPrefs.putString(this, key, message);
                    }

                }
                // Cancel on any other screen just finishes without saving anything.
                break;

            default:
                return;
        }

        finish();
    }
}
