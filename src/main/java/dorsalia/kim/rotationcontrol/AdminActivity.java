/*
 * Admin screen with three buttons: one turns off the admin-mode preference, one flips the
 * process-wide logcat debug flag in AppUtils, and one deletes the trial data file whose path
 * TrialManager supplies. All clicks go through onClick, which shows an HTML alert after the first
 * and last actions and only relabels the button for the logcat toggle.
 */
package dorsalia.kim.rotationcontrol;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;

public class AdminActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    TextView logcatButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        findViewById(R.id.btn_remove_admin_menu).setOnClickListener(this);

        logcatButton =  findViewById(R.id.btn_logcat_on);
        logcatButton.setOnClickListener(this);
        updateLogcatLabel();

        findViewById(R.id.btn_remove_free_ad).setOnClickListener(this);
    }


    /**
     * The label is picked from AppUtils.debugEnabled, so it has to be called after every toggle to
     * stay in step with the flag.
     */
    void updateLogcatLabel()
    {
        logcatButton.setText(AppUtils.debugEnabled ? "현재(LOGCAT ON) LOGCAT OFF로 변경" : "현재(LOGCAT OFF) LOGCAT ON로 변경");
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        String trialFilePath;
        File trialFile;
        String msg;

        switch(id) {
            case R.id.btn_remove_admin_menu:
                RotationPrefs.putBoolean(this, "pref_admin_mode", false);
                msg = "Admin 메뉴가 삭제되었습니다.\n재 시작 필요";
                break;
            case R.id.btn_logcat_on:

                // The flag is a static field shared by the whole process; returning here skips the
                // alert, and the new button label is the only feedback.
                AppUtils.debugEnabled =  !AppUtils.debugEnabled;
                updateLogcatLabel();

                return;

            case R.id.btn_remove_free_ad:
                trialFilePath = TrialManager.getDataFilePath(this);
                trialFile = new File(trialFilePath);
                // The boolean result of delete is ignored, so the same message shows whether or
                // not a file was there.
                trialFile.delete();
                msg = "광고제거 관련 파일이 삭제되었습니다.";
                break;

            default:
                return;
        }

        AppUtils.showHtmlAlert(this, msg);
    }

}
