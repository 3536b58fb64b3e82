/*
 * Handles the text entered in the admin password prompt: when the first argument equals a fixed
 * string, it shows a toast and sets the admin-mode preference.
 */
package dorsalia.kim.rotationcontrol;

class AdminUnlockTask extends AppUtils.ArgsRunnable
{
    final NotificationButtonDialog dialog;

    AdminUnlockTask(NotificationButtonDialog dlg)
    {
        this.dialog = dlg;
    }

    @Override
    public void run()
    {
        // 입력받은 데이터가 없으면 바로 종료
        if (argCount() < 1) return;

        String pw = "20190609";
        if (((String)getArg(0)).equals(pw)) {
            AppUtils.showToast(dialog.context, "다시 실행하면 admin 메뉴가 추가됩니다..");
            RotationPrefs.putBoolean(dialog.context, "pref_admin_mode", true);
        }
    }
}
