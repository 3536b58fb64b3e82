/*
 * Drives the main screen's buttons: start/stop, settings, rotation mode, share and an admin
 * button. Clicks are not handled directly. onClick turns the view id into an action string, and
 * sendActionDelayed queues it on ActionHandler with a 300 ms delay, where dispatchAction runs it.
 * Between onResume and onPause, StatusReceiver listens for the service's started and stopped
 * broadcasts and passes them through postStatusUpdate to onStatusBroadcast, which shows a toast
 * and refreshes the start button. Both service start paths go through startServiceSafely, which
 * checks permissions first.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class MainFragment extends Fragment implements View.OnClickListener
{
    //*** external class
    static class ActionHandler extends Handler
    {
        final WeakReference<MainFragment> ref;

        ActionHandler(MainFragment fm)
        {
            ref = new WeakReference<MainFragment>(fm);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            MainFragment fm = ref.get();
            if (fm != null) {
                try {
                    Bundle bundle = msg.getData();
                    // Only messages built by sendActionDelayed carry an action string; any other
                    // message stops here.
                    if (bundle == null) return;

                    String action = bundle.getString("action");
                    if (action == null) return;

                	// An exception thrown while running the action is swallowed by the catch
                	// below.
                	fm.dispatchAction(action);
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Forwards non-empty broadcast actions to postStatusUpdate through a WeakReference. Which
     * actions arrive is decided by the filter registered in onResume.
     */
    static class StatusReceiver extends BroadcastReceiver
    {
        final WeakReference<MainFragment> ref;

        StatusReceiver(MainFragment fragment)
        {
            ref = new WeakReference<MainFragment>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null) return;

            String action = intent.getAction();
            if (action != null && !action.isEmpty()) {
                MainFragment fm = ref.get();
                if (fm != null) {
                    try {
                        fm.postStatusUpdate(action);
                    }
                    catch (Exception e) {}
                }
            }
        }
    }

    //*** variable
    final int startMode = 1;
    /**
     * Set in onAttach, which runs before onCreateView, so every later callback can use it.
     */
    Context context;
    MainFragment.StatusReceiver statusReceiver;
    MainFragment.ActionHandler handler;

    //*** view
    View startButton;
    TextView startLabel;
    ImageView startIcon;

    public MainFragment() {}

    /**
     * Runs when the rotation dialog closes. The chosen action is first saved as the orientation
     * preference. A running service gets the action as a broadcast; otherwise the service is
     * started.
     */
    private void onConfigDismissed(RotationDialog dialog, DialogInterface dlg)
    {
        try {
            // 선택하지 않은 경우
            if (dialog.selected == null) return;

            RotationPrefs.setOrientationMode(context, OrientationService.actionToPrefValue(dialog.selected.key));

            // 이미 실행중인경우에는 상태만 변경한다.
            if (OrientationService.isServiceRunning(context)) {
                Intent intent = new Intent(dialog.selected.key);
                // setPackage limits delivery to receivers inside this app.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
            // Action 실행
            else {
                Intent intent = new Intent(context, OrientationService.class);
                // The start action is rebuilt from the just-saved preference, going from
                // actionToPrefValue back through prefValueToAction, so the service starts in the
                // stored mode.
                String action = OrientationService.prefValueToAction(RotationPrefs.getOrientationMode(context));
                AppUtils.logDebug("sjkim", "MainFragment start service(%s)", action);
                intent.setAction(action);
                startServiceSafely(intent);
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        String action = null;

        // Each known id maps to a string action so it can travel inside a message Bundle; an
        // unknown id sends nothing.
        int id = view.getId();
        if (id == R.id.btn_start) {
        	action = "R.id.btn_start";
        }
        else if (id == R.id.btn_setting) {
        	action = "R.id.btn_setting";
        }
        else if (id == R.id.btn_rotation) {
        	action = "R.id.btn_rotation";
        }
        else if (id == R.id.btn_share) {
            action = "R.id.btn_share";
        }
        else if (id == R.id.btn_admin) {
            action = "R.id.btn_admin";
        }

        if (action != null) {
        	// Actions run 300 ms later, and a newer click replaces one still pending.
        	sendActionDelayed(action);
        }
    }

    @Override 
    public void onAttach(Context context)
    { 
        super.onAttach(context);         
        this.context = context;
    } 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	super.onCreateView(inflater, container, savedInstanceState);

        // Handler and receiver are created here, so onResume and onPause depend on onCreateView
        // having run first.
        statusReceiver = new StatusReceiver(this);
        handler = new ActionHandler(this);

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        TextView txtLine1 = (TextView)rootView.findViewById(R.id.txt_line1);
        TextView txtLine2 = (TextView)rootView.findViewById(R.id.txt_line2);
        // Both text lines use the shared normal font scale reduced to 95%.
        txtLine1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.normal) * 0.95f);
        txtLine2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.normal) * 0.95f);

        // admin button
        try {
            // The admin button is wired up only when the admin-mode preference is true, which
            // AdminUnlockTask can set. Otherwise, or if reading the preference fails, the button
            // is hidden.
            boolean admin = RotationPrefs.getBoolean(context, "pref_admin_mode", false);
            View btnAdmin = rootView.findViewById(R.id.btn_admin);
            if (admin) btnAdmin.setOnClickListener(this);
            else btnAdmin.setVisibility(View.GONE);
        }
        catch (Exception e){
            rootView.findViewById(R.id.btn_admin).setVisibility(View.GONE);
        }

        // main functions
        startButton = rootView.findViewById(R.id.btn_start);
        startLabel = (TextView)rootView.findViewById(R.id.txt_start);
        startIcon = (ImageView)rootView.findViewById(R.id.img_start);
        View btnRotation = rootView.findViewById(R.id.btn_rotation);
        View btnSetting = rootView.findViewById(R.id.btn_setting);
        View btnShare = rootView.findViewById(R.id.btn_share);

        startButton.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        btnRotation.setOnClickListener(this);
        btnShare.setOnClickListener(this);

        return rootView;
    }

    /**
     * Pairs with onResume, which registers the receiver that this unregisters. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so the two must stay
     * balanced. Clicks still waiting in the handler are dropped too.
     */
    @Override
    public void onPause()
    { 
    	statusReceiver.clearAbortBroadcast();
    	handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The button is synced from the real service state on each resume, because status
        // broadcasts sent while paused were not received.
        AppUtils.logDebug("sjkim", "MainFragment::onResume()");

        // Button 모양과 Text 변경
        updateStartButton();

        // register broadcast
        IntentFilter filter = new IntentFilter();
        // These two actions are the only ones onStatusBroadcast reacts to. RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts out.
        filter.addAction("dorsalia.kim.rotationcontrol.SettingActivity.STARTED");
        filter.addAction("dorsalia.kim.rotationcontrol.SettingActivity.STOPPED");
        ContextCompat.registerReceiver(context, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    //**** My Functions

    void sendActionDelayed(String action)
    {
    	// Message code 1 is the only one used, so this cancels any click still waiting. For
    	// example, two taps 100 ms apart run only the second, 300 ms after it.
    	handler.removeMessages(1);
    	Message msg = handler.obtainMessage(1);

        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        msg.setData(bundle);

        handler.sendMessageDelayed(msg, 300);
    }

    /**
     * Runs on the handler's thread. Settings is reached through a package-limited broadcast, while
     * admin opens AdminActivity directly. Unknown strings fall through with no effect.
     */
    void dispatchAction(String action)
    {
    	switch (action)
    	{
            case "R.id.btn_start":
                toggleService();
    			break;
    		case "R.id.btn_setting":
    			Intent intent = new Intent("dorsalia.kim.rotationcontrol.GO_SETTING");
    			intent.setPackage(context.getPackageName());
    			context.sendBroadcast(intent);
    			break;
    		case "R.id.btn_rotation":
                showRotationDialog();
    			break;
    		case "R.id.btn_share":
                shareApp();
    			break;
            case "R.id.btn_admin":
                Intent adminIntent = new Intent(context, AdminActivity.class);
                startActivity(adminIntent);
                break;
    	}
    }

    /**
     * Checks run in order. Missing overlay permission, or missing notification permission on
     * Android 13 and later, triggers a request and cancels this start. A missing
     * battery-optimization exemption only triggers a request, and the service still starts.
     */
    void startServiceSafely(Intent intent)
    {
        if (!Settings.canDrawOverlays(context)) {
            App.requireOverlayPermission(context);
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            App.requireNotificationPermission(context);
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
            App.requireBatteryOptimizationExemption(context);
        }

        context.startService(intent);
    }

    void showRotationDialog()
    {
        String prefValue = RotationPrefs.getOrientationMode(context);
        // The dialog's preset item carries the stored action only while the service runs; when it
        // is stopped, it carries null.
        String action = OrientationService.prefValueToAction(prefValue);
        if (!OrientationService.isServiceRunning(context)) {
            action = null;
        }
        final RotationDialog dialog = new RotationDialog(context, new RotationDialog.RotationItem(0, action, "", ""));
        dialog.show();
        // The listener passes the dialog itself to onConfigDismissed so its selected item can be
        // read.
        dialog.setOnDismissListener(dlg -> onConfigDismissed(dialog, dlg));
    }

    void shareApp()
    {
        // The share text joins two formatted strings: the first takes the app name, the second the
        // package name.
        String text = getString(R.string.appshare_msg1, getString(R.string.app_name));
        text += getString(R.string.appshare_msg2, context.getPackageName());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appshare_good));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        startActivity(Intent.createChooser(intent, getString(R.string.appshare_tofriend)));
    }

    /**
     * Chooses start or stop from the label text, not the service state; updateStartButton keeps
     * the two in step. When starting, the stored mode is used only if isLastMode is true. In every
     * other case, and when the stored value is empty, the AUTO action is used.
     */
    void toggleService()
    {
        if (startLabel.getText().toString().equals(getString(R.string.btn_start))) {
            Intent intent = new Intent(context, OrientationService.class);
            String prefResult = "";
            if (RotationPrefs.isLastMode(context)) {
                prefResult = RotationPrefs.getOrientationMode(context);
            }
            String action = prefResult.isEmpty() ? "dorsalia.kim.rotationcontrol.AUTO" : OrientationService.prefValueToAction(prefResult);
            AppUtils.logDebug("sjkim", "MainFragment start service(%s)", action);
            intent.setAction(action);
            startServiceSafely(intent);
        }
        else {
            // The label is not changed here. It changes later through onStatusBroadcast, or
            // through updateStartButton on resume.
            context.stopService(new Intent(context, OrientationService.class));
        }
    }

    void postStatusUpdate(String action)
    {
		// 상태에 따라 Toast meesage, Start Button 변경
    	// A Handler with no arguments binds to the calling thread's Looper. The status update runs
    	// after onReceive returns instead of inside it.
    	Handler handler = new Handler();
    	handler.post(() -> onStatusBroadcast(action));
    }

    /**
     * Sets the label and icon to the opposite of the current state: stop while the service runs,
     * start otherwise.
     */
    void updateStartButton()
    {
        if (OrientationService.isServiceRunning(context)) {
            startLabel.setText(R.string.btn_stop);
            if (startIcon != null) {
                startIcon.setImageResource(R.drawable.main_stop);
            }
        }
        else {
            startLabel.setText(R.string.btn_start);
            if (startIcon != null) {
                startIcon.setImageResource(R.drawable.main_start);
            }
        }
    }

    /**
     * getString throws once the fragment is detached, and the try blocks absorb that, so the
     * button update still runs. Any other action returns without touching the button.
     */
    private void onStatusBroadcast(String action)
    {
        if (action.equals("dorsalia.kim.rotationcontrol.SettingActivity.STARTED")) {
            try {
                String message = getString(R.string.app_name) + " " + getString(R.string.start);
                AppUtils.showToast(context, message, Toast.LENGTH_LONG);
            }catch (Exception ex) {}
        }
        else if (action.equals("dorsalia.kim.rotationcontrol.SettingActivity.STOPPED")) {
            try {
                String message = getString(R.string.app_name) + " " + getString(R.string.stop);
                AppUtils.showToast(context, message, Toast.LENGTH_LONG);
            }catch (Exception ex) {}
        }
        else {
            return;
        }

        // startButton 변경.
        updateStartButton();
    }
}
