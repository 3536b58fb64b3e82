/*
 * Dialog-style screen that lists installed apps, lets the user mark which ones get a rotation
 * action, and saves the marks to the tab2 table. onResume starts LoadAppsTask, which builds
 * AppEntry objects off the UI thread into allApps; onPostExecute then calls applyFilter.
 * applyFilter sorts allApps by name or install time with checked apps first, and copies the
 * entries matching the search box into visibleApps, the list AppListAdapter draws. allApps is
 * guarded by the activity lock, which loadApps and the synchronized applyFilter both take. Tapping
 * a row either clears its mark or opens RotationDialog to pick an action, and Confirm rewrites
 * tab2 from allApps.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import database.RotationDatabase;

public class AppInfoActivity extends Activity implements View.OnClickListener
{
    private final static String LOG_TAG = "AppInfoActivity";
    private View loadingContainer;
    private View contentContainer;

    private PackageManager packageManager;

    /**
     * These are the sortMode values, matching spinner positions 0 and 1.
     */
    private final int sortByName = 0;
    private final int sortByDate = 1;
    /**
     * filterMode starts at 1, the same value as filterUser, so loadApps applies
     * AppEntry.userAppFilter; the value filterAll would leave appFilter null and pass every
     * package.
     */
    private int filterMode = sortByDate;

    private final int filterAll = 0;
    private final int filterUser = 1;

    private int sortMode = sortByName;

    private AppListAdapter adapter = null;

    /**
     * The rows the adapter shows; only applyFilter rebuilds it, and getCount and getView read it
     * on the UI thread.
     */
    private final ArrayList<AppEntry> visibleApps = new ArrayList<AppEntry>();

    /**
     * Every loaded entry, including those the query hides; loadApps replaces its contents under
     * the activity lock, and Confirm saves from it.
     */
    private final ArrayList<AppEntry> allApps = new ArrayList<AppEntry>();

    /**
     * Non-null while a load is running; startLoad checks it to avoid a second task, and
     * onPostExecute clears it.
     */
    LoadAppsTask loadTask = null;

    Spinner sortSpinner;

    EditText queryEditText;

    private class AppListAdapter extends BaseAdapter
    {
        /**
         * Filled from getInstalledApplications on the first load and reused afterwards, so later
         * reloads refresh links and modification times but not the set of packages.
         */
        private List installedApps = null;

        /**
         * The swapped arguments to Long.compare put the newest first: with times 200 and 100 the
         * result is negative, so the 200 entry comes first.
         */
        private static int compareByModifiedDesc(AppEntry a1, AppEntry a2)
        {
            return Long.compare(a2.lastModified, a1.lastModified);
        }

        /**
         * Puts checked entries before unchecked ones and treats equal marks as ties, so after a
         * stable sort it keeps the earlier order inside each group.
         */
        private static int compareByCheckedFirst(AppEntry a1, AppEntry a2) {
            if (a1.checked == a2.checked)
            {
                return 0;
            }
            else if (a1.checked){
                return -1;
            }
            else {
                return 1;
            }
        }

        /**
         * This runs on the LoadAppsTask background thread. It builds a new list and swaps it into
         * allApps under the activity's lock, and leaves visibleApps to applyFilter on the UI thread.
         */
        void loadApps()
        {
            if (installedApps == null) {
                Log.d(LOG_TAG, "Is Empty Application List");
                packageManager = getPackageManager();
                installedApps = packageManager.getInstalledApplications(0);
            }

            // A null filter means no package is dropped by this check; notifyChanged is called on
            // the filter before the loop uses it.
            AppEntry.AppFilter appFilter = null;

            if (filterMode == filterUser) {
                appFilter = AppEntry.userAppFilter;
            }

            if (appFilter != null) {
                appFilter.notifyChanged();
            }

            ArrayList<AppEntry> loadedApps = new ArrayList<AppEntry>();
            ApplicationInfo appInfo;
            String packageName = AppInfoActivity.this.getPackageName();

            LinkAppRegistry linkAppRegistry = new LinkAppRegistry(AppInfoActivity.this);

            for (Object obj : installedApps) {
                appInfo = (ApplicationInfo) obj;
                // 기본 설치 앱은 로딩 제외
                if (appInfo.packageName == null || appInfo.packageName.equals("android") ||
                        appInfo.packageName.contains(".systemui") || appInfo.packageName.contains(".messaging") ||
                        appInfo.packageName.contains(".inputmethod")
                ) {
                    continue;
                }
                if (appFilter != null && !appFilter.accept(appInfo)) {
                    continue;
                }

                AppEntry appEntry = new AppEntry();

                LinkAppRegistry.LinkApp linkApp = linkAppRegistry.getLink(appInfo.packageName);
                appEntry.extra = (linkApp != null) ? linkApp.action : null;
                // An app counts as checked exactly when a link with an action exists for its
                // package.
                appEntry.checked = (appEntry.extra != null);
                appEntry.icon = appInfo.loadIcon(packageManager);
                appEntry.label = appInfo.loadLabel(packageManager).toString();
                appEntry.packageName = appInfo.packageName;

                // This app's own package is left out of the list.
                if (appEntry.packageName.equals(packageName)) {
                    continue;
                }

                try {
                    File apk = new File(appInfo.sourceDir);
                    // File.lastModified returns 0 for a missing file, so such apps sort last in
                    // date order.
                    appEntry.lastModified = apk.lastModified();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                loadedApps.add(appEntry);
            }

            // Same ordering that applyFilter uses, so allApps is already sorted when the first
            // filter pass runs.
            Collections.sort(loadedApps, (sortMode == sortByName) ?
                    AppEntry.labelComparator : (o1, o2) -> compareByModifiedDesc(o1, o2));

            // Collections.sort is stable, so this pass keeps the name or date order within each
            // group: Alpha, Beta (checked), Gamma (checked) by name becomes Beta, Gamma, Alpha.
            Collections.sort(loadedApps, (o1, o2) -> compareByCheckedFirst(o1, o2));
            // This locks the same monitor the synchronized applyFilter holds, so applyFilter never
            // sees allApps half replaced.
            synchronized (AppInfoActivity.this) {
                allApps.clear();
                allApps.addAll(loadedApps);
            }
        }

        /**
         * The count comes from visibleApps, so the list changes only after applyFilter rebuilds it
         * and calls notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return visibleApps.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {

            View rowView = view;

            AppViewHolder viewHolder;

            if (rowView == null) {
                viewHolder = new AppViewHolder();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_app_info, parent, false);

                viewHolder.checkBox = rowView.findViewById(R.id.check_select);
                viewHolder.iconView = rowView.findViewById(R.id.app_icon);

                viewHolder.nameView = rowView.findViewById(R.id.app_name);
                viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        MainActivity.scaleTextSize(MainActivity.FontSize.normal));

                viewHolder.packageView = rowView.findViewById(R.id.app_package);
                // The package name is still bound on every row but stays hidden.
                viewHolder.packageView.setVisibility(View.GONE);

                viewHolder.modeIcon =  rowView.findViewById(R.id.icon_mode);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (AppViewHolder) rowView.getTag();
            }
            AppEntry appEntry = visibleApps.get(pos);

            if (appEntry.icon != null) {
                viewHolder.iconView.setImageDrawable(appEntry.icon);
            }

            viewHolder.nameView.setText(appEntry.label);
            viewHolder.packageView.setText(appEntry.packageName);
            viewHolder.checkBox.setChecked(appEntry.checked);

            // A checked row shows the icon for its action key, while an unknown key or an
            // unchecked row clears the image so a recycled row does not keep another app's icon.
            if (appEntry.checked) {
                int resId = -1;
                if (appEntry.extra == null) {
                    return rowView;
                }
                // Each known action string maps to its deselect drawable, and -1 marks no match.
                switch (appEntry.extra) {
                    case "dorsalia.kim.rotationcontrol.PORTRAIT":
                        resId = R.drawable.portrait_deselect_44;
                        break;
                    case "dorsalia.kim.rotationcontrol.LANDSCAPE":
                        resId = R.drawable.landscape_deselect_44;
                        break;
                    case "dorsalia.kim.rotationcontrol.AUTO":
                        resId = R.drawable.auto_deselect_44;
                        break;
                    case "dorsalia.kim.rotationcontrol.SENSOR_LANDSCAPE":
                        resId = R.drawable.sensor_landscape_deselect_44;
                        break;

                    case "dorsalia.kim.rotationcontrol.SENSOR_PORTRAIT":
                        resId = R.drawable.sensor_portrait_deselect_44;
                        break;

                    case "dorsalia.kim.rotationcontrol.USER_LANDSCAPE":
                        resId = R.drawable.user_landscape_deselect_44;
                        break;

                    case "dorsalia.kim.rotationcontrol.USER_PORTRAIT":
                        resId = R.drawable.user_portrait_deselect_44;
                        break;

                    case "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE":
                        resId = R.drawable.reverse_landscape_deselect_44;
                        break;

                    case "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT":
                        resId = R.drawable.reverse_portrait_deselect_44;
                        break;
                    case "dorsalia.kim.rotationcontrol.AUTO_FORCE":
                        resId = R.drawable.auto_force_deselect_44;
                        break;
                    default:
                        resId = -1;
                        break;
                }
                if (resId == -1) {
                    viewHolder.modeIcon.setImageBitmap(null);
                }
                else  {
                    viewHolder.modeIcon.setImageResource(resId);
                }
            }
            else {
                viewHolder.modeIcon.setImageBitmap(null);
            }

            return rowView;
        }
    }

    private static int compareByModifiedDesc(AppEntry a1, AppEntry a2)
    {
        return Long.compare(a2.lastModified, a1.lastModified);
    }

    private static int compareByCheckedFirst(AppEntry a1, AppEntry a2) {
        if (a1.checked == a2.checked)
        {
            return 0;
        }
        else if (a1.checked){
            return -1;
        }
        else {
            return 1;
        }
    }

    /**
     * Tapping a checked row only unmarks it and keeps its extra, so marking it again seeds the
     * dialog with that action. An unchecked row opens RotationDialog with its current extra, and
     * the mark is set only once the dialog closes with a choice.
     */
    private void onAppItemClick(AdapterView parent, View view, final int position, long id) {

        AppEntry item = visibleApps.get(position);

        if (item.checked) {
            visibleApps.get(position).checked =  !visibleApps.get(position).checked;
            this.adapter.notifyDataSetChanged();
        }
        else {
            RotationDialog rotationDialog = new RotationDialog(this, new RotationDialog.RotationItem(0, item.extra, "", ""));

            rotationDialog.show();

            // The listener captures the dialog and the entry so that onRuleDialogDismissed can
            // read the dialog's selection after it closes.
            rotationDialog.setOnDismissListener(dialogInterface -> onRuleDialogDismissed(rotationDialog, item, dialogInterface));
        }
    }

    private void onRuleDialogDismissed(RotationDialog rotationDialog, AppEntry appEntry, DialogInterface dialog)
    {
        RotationDialog.RotationItem selectedItem = rotationDialog.selected;

        // A dismissal without a selection leaves the entry as it was.
        if (selectedItem == null) {
            return;
        }

        // This is reached only from an unchecked entry, so the toggle sets checked to true and the
        // chosen key becomes the row's action.
        appEntry.checked = !appEntry.checked;
        appEntry.extra = selectedItem.key;

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread from the search watcher, the sort spinner and
     * LoadAppsTask.onPostExecute; being synchronized, it shares the activity lock with loadApps's
     * swap of allApps.
     */
    synchronized void applyFilter()
    {
        try
        {
            if (sortMode == sortByName) {
                Collections.sort(allApps, AppEntry.labelComparator);
            }
            else {
                Collections.sort(allApps, (o1, o2) -> compareByModifiedDesc(o1, o2));
            }

            Collections.sort(allApps, (o1, o2) -> compareByCheckedFirst(o1, o2));

            // The query and each label and package are all lowercased, giving a case-insensitive
            // substring match: the query "map" matches the label "Maps".
            String query = queryEditText.getText().toString().toLowerCase();
            AppUtils.logDebug("devuser", "query[%s]", query);

            visibleApps.clear();
            for (AppEntry app: allApps) {
                String appLabel = app.label.toLowerCase();
                String appPackage = app.packageName.toLowerCase();

                //.. 검색어가 없거나 선택된 앱이면 항상 표시한다.
                if (query.isEmpty() || app.checked) {
                    visibleApps.add(app);
                    continue;
                }

                // The label is tried first and the package second, and the continue keeps an app
                // that matches both from being added twice.
                if (appLabel.contains(query)) {
                    visibleApps.add(app);
                    continue;
                }

                if (appPackage.contains(query)) {
                    visibleApps.add(app);
                }
            }

            adapter.notifyDataSetChanged();
        }
        catch(Exception e) {
            // Any exception is only printed, and visibleApps keeps whatever it held at that point
            // without the adapter being notified.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // Confirm replaces tab2 with one row per checked entry in allApps, so marks on apps
            // hidden by the search are saved too.
            case R.id.btnConfirm:
                RotationDatabase dbHelper = new RotationDatabase(this);
                dbHelper.open(true);
                dbHelper.beginTransaction();

                // The table is emptied first, so unchecking an app removes its row on save.
                dbHelper.execSQL(String.format("delete from %s;", "tab2"));

                for (AppEntry a : allApps) {
                    if (a.checked) {

                        ContentValues cv = new ContentValues();
                        cv.put("_pkg_name", a.packageName);
                        cv.put("_app_name", a.label);
                        // A checked entry with no action is stored with an empty string rather
                        // than null.
                        cv.put("_action" , a.extra != null ? a.extra : "");

                        dbHelper.insert("tab2", cv);
                    }
                }

                // Marking success before endTransaction commits the delete and all the inserts as
                // one unit.
                dbHelper.setTransactionSuccessful();
                dbHelper.endTransaction();
                dbHelper.close();

                // With no break, saving with RESULT_OK falls through to finish, while Cancel
                // finishes with the default RESULT_CANCELED.
                setResult(RESULT_OK, getIntent());
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_app_info);

        TextView textView = (TextView)findViewById(R.id.txt_dummy1);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                MainActivity.scaleTextSize(MainActivity.FontSize.medium));

        AppUtils.setActivitySizePercent(this, 90, 90);

        loadingContainer = findViewById(R.id.loading_container);
        contentContainer = findViewById(R.id.content_container);

        ListView listView = findViewById(R.id.listView1);
        adapter = new AppListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onAppItemClick(parent, view, position, id);
        });

        TextView tv = findViewById(R.id.btnCancel);
        tv.setOnClickListener(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                MainActivity.scaleTextSize(MainActivity.FontSize.button));

        tv = findViewById(R.id.btnConfirm);
        tv.setOnClickListener(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                MainActivity.scaleTextSize(MainActivity.FontSize.button));

        queryEditText = (EditText)findViewById(R.id.editText_query);
        queryEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                MainActivity.scaleTextSize(MainActivity.FontSize.normal));

        // Search stays disabled until the first load finishes; onPostExecute enables it.
        queryEditText.setEnabled(false);

        queryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                AppUtils.logDebug("devuser", "beforeTextChanged!!");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.logDebug("devuser", "onTextChanged!!");
            }

            // Only afterTextChanged refilters, and each edit reruns the full sort and scan of
            // allApps.
            @Override
            public void afterTextChanged(Editable s) {
                AppUtils.logDebug("devuser", "afterTextChanged!!");
                applyFilter();
            }
        });


        sortSpinner = (Spinner)findViewById(R.id.spinner_sort);
        setupSortSpinner();
    }

    /**
     * Spinner position 0 means name order and 1 install time, matching the keys array; a selection
     * only re-sorts and refilters allApps and does not reload.
     */
    void setupSortSpinner() {


        String []keys = new String[] {"Name", "Installed"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, keys)  {

            // Centers the closed spinner's text and lets its height wrap the content.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView)view;
                tv.setGravity(Gravity.CENTER);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);

                return view;
            }

        };

        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        sortSpinner.setAdapter(adapter);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                sortMode = (i == 0) ? sortByName : sortByDate;
                applyFilter();
            }
            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });

    }

    private void showLoading(boolean show) {

        if (show) {
            loadingContainer.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while a task is running, so repeated onResume calls cannot start two loads at
     * once.
     */
    private void startLoad() {
        if (loadTask != null) {
            return;
        }
        loadTask = new LoadAppsTask(this);
        loadTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen reloads the list and rebuilds checked
        // states from LinkAppRegistry, replacing marks that were not yet confirmed.
        startLoad();
    }

    /**
     * Holds the activity only weakly so a pending task does not keep a closed screen alive; each
     * step checks for null and skips its work if the activity is gone.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<AppInfoActivity> activityRef;

        LoadAppsTask(AppInfoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            AppInfoActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    activity.showLoading(true);
                }
                catch(Exception e) {

                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            AppInfoActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    // Loading errors are swallowed; onPostExecute still runs and shows whatever
                    // allApps holds, which stays unchanged if the swap was not reached.
                    activity.adapter.loadApps();
                }
                catch( Exception e) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AppInfoActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    activity.applyFilter();

                    activity.showLoading(false);
                    activity.queryEditText.setEnabled(true);

                    // Cleared last, so startLoad can begin a new load only after this one has
                    // shown its results.
                    activity.loadTask = null;
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Caches the subviews of one row, kept in the row's tag so they are not looked up again on
     * reuse.
     */
    private static class AppViewHolder {
        TextView packageView;
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;

        ImageView modeIcon;
    }
}
