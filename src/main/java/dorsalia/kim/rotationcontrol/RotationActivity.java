/*
 * Shows a list of six screen-rotation modes and applies the one the user taps. onCreate sizes the
 * text, reads the saved mode into mSelected, attaches RotationAdapter and calls populateItems,
 * which marks the saved mode with its selected icon. A tap saves the mode, then either broadcasts
 * its action to the running OrientationService or, once overlay and notification permissions are
 * in place, starts the service with it, and the screen closes half a second later. The close
 * button leaves without saving.
 */
package dorsalia.kim.rotationcontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/* ****************************************
 *
 * 기능 : 회전 모드 선택 액티비티
 *
 * ****************************************/
public class RotationActivity extends Activity {

    /**
     * One row of the list: icon resource, the action string sent to the service, and the title and
     * HTML help text.
     */
    static class ActionItem {
        int     icon;
        String  action;
        String  title;
        String  description;

        ActionItem(int icon, String action, String title, String description) {
            this.icon       = icon;
            this.action      = action;
            this.title      = title;
            this.description= description;
        }
    }

    /**
     * Seeded in onCreate with only the saved action, used to pick the highlighted icon, and
     * replaced by the tapped row.
     */
    public  ActionItem                  mSelected   = null;
    private RotationAdapter             mAdapter    = null;
    private final ArrayList<ActionItem> mItems      = new ArrayList<>();

    //"help"인 경우 타이틀 숨김
    public  String                      mLaunchMode = "";

    /**
     * Rebuilds the six rows in fixed order; a row gets its select icon only when its action equals
     * mSelected.action, otherwise the deselect icon. mAdapter must already exist, so this runs at
     * the end of onCreate.
     */
    private void populateItems() {

        mItems.clear();

        mItems.add(new ActionItem(
                ((mSelected != null && mSelected.action != null)  && (mSelected.action.equals("dorsalia.kim.rotationcontrol.AUTO"))) ? R.drawable.auto_select_44:R.drawable.auto_deselect_44,
                "dorsalia.kim.rotationcontrol.AUTO",
                getString(R.string.auto),
                getString(R.string.help_auto)));

        mItems.add(new ActionItem(
                ((mSelected != null && mSelected.action != null)  && (mSelected.action.equals("dorsalia.kim.rotationcontrol.PORTRAIT"))) ? R.drawable.portrait_select_44:R.drawable.portrait_deselect_44,
                "dorsalia.kim.rotationcontrol.PORTRAIT",
                getString(R.string.portrait),
                getString(R.string.help_portrait)));

        mItems.add(new ActionItem(
                ((mSelected != null && mSelected.action != null)  && (mSelected.action.equals("dorsalia.kim.rotationcontrol.LANDSCAPE"))) ? R.drawable.landscape_select_44:R.drawable.landscape_deselect_44,
                "dorsalia.kim.rotationcontrol.LANDSCAPE",
                getString(R.string.landscape),
                getString(R.string.help_landscape)));

        mItems.add(new ActionItem(
                ((mSelected != null && mSelected.action != null)  && (mSelected.action.equals("dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT"))) ? R.drawable.reverse_portrait_select_44:R.drawable.reverse_portrait_deselect_44,
                "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT",
                getString(R.string.reverse_portrait),
                getString(R.string.help_reverse_portrait)));

        mItems.add(new ActionItem(
                ((mSelected != null && mSelected.action != null)  && (mSelected.action.equals("dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE"))) ? R.drawable.reverse_landscape_select_44:R.drawable.reverse_landscape_deselect_44,
                "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE",
                getString(R.string.reverse_landscape),
                getString(R.string.help_reverse_landscape)));

        mItems.add(new ActionItem(
                ((mSelected != null && mSelected.action != null)  && (mSelected.action.equals("dorsalia.kim.rotationcontrol.AUTO_FORCE"))) ? R.drawable.auto_force_select_44:R.drawable.auto_force_deselect_44,
                "dorsalia.kim.rotationcontrol.AUTO_FORCE",
                getString(R.string.auto_force),
                getString(R.string.help_auto_force)));

        // The adapter copies the list into its own, so later changes to mItems need another
        // setItems call to show.
        mAdapter.setItems(mItems);
    }

    /**
     * Called from a delayed Handler post; any exception from finish() at that point is printed
     * rather than thrown.
     */
    private void finishSafely() {
        try {
            finish();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //회전 액션 리스트 선택 시.
    private void selectAction(AdapterView parent, View clickedView, int position, long id) {

        // position indexes mItems directly, which matches the adapter's rows because setItems
        // copied them in the same order.
        mSelected = mItems.get(position);
        String action = mSelected.action;
        // The mode is saved before any permission check, so it stays stored even if the service is
        // not started below.
        RotationPrefs.setOrientationMode(this, OrientationService.actionToPrefValue(action));
        AppUtils.logDebug("devlog", "RotationActivity mSelected.action[%s]", action);

        if (OrientationService.isServiceRunning(RotationActivity.this)) {
            // setPackage limits the broadcast to this app's own receivers.
            Intent intent = new Intent(action);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        else {

            //APP 실행 권한 체크 : Draw, Show Notification(Api33 이상), 배터리 사용제한 해제 여부
            if (!(Settings.canDrawOverlays(this))) {         //Draw 권한 없는 경우
                // Without overlay permission, or from API 33 without notification permission, the
                // request is made and the method returns, so the screen stays open and the service
                // is not started; the user must tap again after granting it.
                App.requireOverlayPermission(this);
                return;
            }
            else if ((Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) && (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS))) {                           //Show Notification 권한 없는 경우
                App.requireNotificationPermission(this);
                return;
            }
            else if (!((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {       //배터리 사용제한 해제 여부 : True인경우만 정상
                // No return here: the battery exemption is requested but the service still starts.
                App.requireBatteryOptimizationExemption(this);
            }

            Intent intent = new Intent(this, OrientationService.class);
            // The service receives the chosen mode as the intent's action.
            intent.setAction(mSelected.action);
            this.startService(intent);
        }

        //액티비티를 종료
        // Closes 500 ms after the choice. The no-argument Handler posts to the calling thread,
        // which is the UI thread for a click.
        new Handler().postDelayed(this::finishSafely, 500);
    }

    private void onCancelClicked(View clickedView) {
        // Clears the selection and finishes at once; nothing is saved.
        mSelected = null;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The close-system-dialogs broadcast is only sent up to API 30.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(intent);
        }

        setContentView(R.layout.dialog_rotation);

        //Main과 동일하게 Text Size 적용.(screen 사이즈 * 비율)
        final int width = AppUtils.getScreenMinSize(this) / 21;
        // Text size follows the screen's shorter side: for a 1080 px side, width is 1080 / 21 = 51
        // px, converted to dp by pxToDp, and the base size is that times 1.2.
        final float textSize =  AppUtils.pxToDp(this, width);

        // setBaseTextSize is static on MainActivity, so this changes the base that every later
        // scaleTextSize call uses, including calls made outside this screen.
        MainActivity.setBaseTextSize(textSize * 1.2f);
        final TextView dummy1 = findViewById(R.id.txt_dummy1);
        dummy1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.medium));

        // Icon 0 and the empty texts are never shown; this item only carries the saved action into
        // populateItems.
        mSelected = new ActionItem(0, OrientationService.prefValueToAction(RotationPrefs.getOrientationMode(this)), "", "");

        if (mLaunchMode.equals("help")) {
            findViewById(R.id.textView_title).setVisibility(View.GONE);
        }

        final ListView    listView    = findViewById(R.id.listView);

        mAdapter    = new RotationAdapter(this);

        //리스트 어댑터
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, clicked, position, id) -> selectAction(parent, clicked, position, id));

        final TextView    cancelButton= findViewById(R.id.btnCancel);

        cancelButton.setText(getString(R.string.btn_close));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.button));
        cancelButton.setOnClickListener(clicked -> onCancelClicked(clicked));

        populateItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private static class RotationAdapter extends BaseAdapter {

        @SuppressWarnings("WeakerAccess")
        static class ViewHolder {
            ImageView    icon;
            TextView     title;
            TextView     description;
        }

        private final LayoutInflater inflater;
        private final ArrayList<ActionItem> items = new ArrayList<>();

        //아이템 추가.
        void setItems(ArrayList<ActionItem> items) {
            // Copies the given items rather than keeping the caller's list, then tells the
            // ListView to refresh.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        RotationAdapter(RotationActivity ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {

            // A recycled view reuses its ViewHolder from the tag; text sizes are set only when a
            // row is first inflated, so they follow the base size at that moment.
            ViewHolder holder;

            if (view == null) {
                holder = new ViewHolder();
                view                = inflater.inflate(R.layout.dialog_rotation_list, viewgroup, false);
                holder.icon         = view.findViewById(R.id.imgView);
                holder.title        = view.findViewById(R.id.title);
                holder.description  = view.findViewById(R.id.desc);

                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.medium) * 0.8f);
                holder.description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.small));

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final ActionItem item = items.get(i);

            holder.icon.setImageResource(item.icon);

            holder.title.setText(item.title);
            // Descriptions are parsed as HTML; a null description shows as empty text.
            holder.description.setText((item.description == null) ? "" : Html.fromHtml(item.description));

            // Even positions get the darker grey background; a recycled odd row loses it.
            if (i % 2 == 0)
                view.setBackgroundColor(Color.rgb(67, 70, 71));
            else
                view.setBackground(null);

            return view;
        }
    }
}
