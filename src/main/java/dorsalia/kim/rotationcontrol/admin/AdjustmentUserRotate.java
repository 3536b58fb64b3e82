package dorsalia.kim.rotationcontrol.admin;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Surface;

import dorsalia.kim.rotationcontrol.App;
import dorsalia.kim.rotationcontrol.AppUtils;
import dorsalia.kim.rotationcontrol.R;

/**
 * Rotation recovery: puts the user rotation the service may leave behind (sensor or reverse
 * portrait) back to 0. Without the write settings permission it asks for it instead.
 */
public class AdjustmentUserRotate extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Settings.System.canWrite(this)) {
            Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_0);
            AppUtils.showToast(this, getString(R.string.rotation_recovered));
        } else {
            App.requireWriteSettings(this);
        }
        finish();
    }
}
