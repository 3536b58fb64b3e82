/*
 * Edits which notification buttons are shown and in what order. loadItems reads rows from table
 * tab1 sorted by _order and dresses each action with the title, description and icon from
 * TrialManager's mode map. Tapping a row toggles its checked flag, and dragging a row reorders it.
 * OK writes the list back through saveItems; Cancel discards the changes. A hidden sequence of row
 * taps, counted in tapCount, opens a password prompt that AdminUnlockTask handles.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import com.mobeta.android.dslv.DragSortListView;

import database.RotationDatabase;

public class NotificationButtonDialog extends Dialog implements View.OnClickListener
{
    /**
     * Maps each action string to its TrialManager.ModeDisplay. It is filled in onCreate before
     * loadItems reads it.
     */
    private Map actionMap;
    private ListView listView;
    private ButtonListAdapter adapter;
    Context context;

    /**
     * Rows 0 and 1 add 10 and 1 to it; row 3 resets it to zero.
     */
    int tapCount = 0;

    /**
     * Becomes Activity.RESULT_OK only when OK is pressed; Cancel leaves it at 0.
     */
    int result = 0;

    /**
     * Owned by the dialog and kept in display order. The adapter holds its own list with the same
     * ButtonItem objects, so reorders need setItems, while in-place edits need only
     * notifyDataSetChanged.
     */
    private final ArrayList<ButtonItem> items = new ArrayList<>();

    private void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The adapter shares this ButtonItem, so notifying it is enough to redraw the checkbox.
        items.get(position).checked = !items.get(position).checked;

        adapter.notifyDataSetChanged();


        // 항목 터치 순서에 따라 카운트
        switch (position) {
            case 0: {
                try {
                    tapCount += 10;
                } catch (Exception e) {
                }
            }
            break;
            case 1: {
                try {
                    tapCount += 1;
                } catch (Exception e) {
                }
            }
            break;
            case 2: {
                try {
                    // This break leaves the switch, so totals such as 20 never match, and tapCount
                    // is kept.
                    if (tapCount % 10 == 0) break;

                    Calendar cal = Calendar.getInstance();
                    int minute = cal.get(Calendar.MINUTE);
                    if (tapCount == minute) {
                        // 항목 터치해서 Admin
                        tapCount = 0;

                        // The task receives this dialog so it can use its context for the toast
                        // and the preference.
                        AdminUnlockTask r = new AdminUnlockTask(this);
                        AppUtils.showInputDialog(context, "비밀번호 입력",
                                "Admin 화면을 실행하려면 비밀번호를 입력해야 합니다.", "", r);
                    }
                } catch (Exception e) {
                }
            }
            break;
            case 3:
            {
                try {
                    tapCount = 0;
                }
                catch (Exception e) {

                }
            }
            break;
        }
    }

    private DragSortListView getListView() {
        return (DragSortListView)listView;
    }

    /**
     * Moves the item within items, moves the list's checked state the same way, and gives the
     * adapter a fresh copy. For example, moving from 0 to 2 in [A,B,C] gives [B,C,A].
     */
    private final DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                DragSortListView list = getListView();

                ButtonItem item = items.get(from);
                items.remove(item);
                items.add(to, item);

                list.moveCheckState(from, to);

                Log.d("DSLV", "Selected item is " + list.getCheckedItemPosition());
                adapter.setItems(items);
            }
        }
    };

    /**
     * Rows whose action is missing from actionMap are skipped. They vanish from the list and,
     * because saveItems rewrites the whole table, from the table on the next save.
     */
    void loadItems()
    {
        items.clear();
        TrialManager.ModeDisplay modeDisplay;

        // DB Open
        final String colspec = "_action, _show, _order";

        String query = String.format("select %s from %s order by %s;", colspec, "tab1", "_order");
        RotationDatabase session = new RotationDatabase(context);
        session.open(false);
        Cursor cursor = session.rawQuery(query);

        while (cursor.moveToNext()) {
            ButtonItem item = new ButtonItem();
            item.action = AppUtils.getStringByColumn(cursor, "_action");
            modeDisplay = (TrialManager.ModeDisplay)actionMap.get(item.action);
            if (modeDisplay == null) continue;

            item.title = modeDisplay.title;
            item.description = modeDisplay.description;
            item.iconRes = modeDisplay.iconRes;

            // A _show value of 1 means checked; any other value means unchecked.
            item.checked = AppUtils.getIntByColumn(cursor, "_show") == 1;
            items.add(item);
        }
        cursor.close();
        session.close();

        adapter.setItems(items);
    }

    /**
     * Deletes every row, then inserts one row per item with _order set to its list index, all in
     * one transaction. If any step throws, setTransactionSuccessful is not reached before
     * endTransaction.
     */
    void saveItems()
    {
        RotationDatabase session = new RotationDatabase(context);
        session.open(true);
        session.beginTransaction();
        try {
            session.execSQL(String.format("delete from %s;", "tab1"));

            ButtonItem item;
            for (int i=0; i<items.size(); i++) {
                item = items.get(i);
                ContentValues cvs = new ContentValues();
                cvs.put("_action", item.action);
                cvs.put("_show", item.checked ? 1 : 0);
                cvs.put("_order", i);

                session.insert("tab1", cvs);
            }
            session.setTransactionSuccessful();
        }
        catch (Exception ex) {}
        session.endTransaction();
        session.close();
    }

    public NotificationButtonDialog(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Only OK saves; Cancel dismisses and leaves the toggles and reorders unsaved.
        if (id == R.id.btnOk)
        {
            saveItems();
            result = Activity.RESULT_OK;
            dismiss();
        }
        else if (id == R.id.btnCancel)
        {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notification_button);

        // 실제 Dialog 크기를 변경시킨다.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The width is five sixths of the screen, so a 1080 px screen gives 900.
        lp.width = AppUtils.getScreenWidth(context) * 5 / 6;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        TextView textTitle = (TextView)findViewById(R.id.textView_title);
        String noti_desc = context.getString(R.string.desc1);
        textTitle.setText(String.format("%s\n%s", context.getString(R.string.notify_button_summary), noti_desc));

        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new ButtonListAdapter(context);
        listView.setAdapter(adapter);

        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        ((DragSortListView)listView).setDropListener(dropListener);
        ((DragSortListView)listView).setDragEnabled(true);

        listView.setOnItemClickListener( (parent, v, position, id) -> onItemClick(parent, v, position, id));

        // Must be set before loadItems, which looks up every row's action in this map.
        actionMap = TrialManager.getModeMap(context);

        setTitle(context.getString(R.string.notify_button_summary));
        loadItems();
    }



    static class ButtonItem
    {
        String title;
        String description;
        String action;
        int iconRes;
        boolean checked;
    }

    static class ButtonListAdapter extends BaseAdapter
    {
        private final Context context;
        private LayoutInflater inflater;
        private final ArrayList<ButtonItem> items = new ArrayList<>();

        ButtonListAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * Copies references, so later reorders in the dialog need another call.
         */
        void setItems(ArrayList<ButtonItem> src)
        {
            items.clear();
            items.addAll(src);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        /**
         * Reuses rows through a view holder stored in the tag. Every field is then rebound,
         * because a recycled row may have shown another item.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            AppUtils.logDebug("sjkim", "NotificationButtonDlg::getView()");
            View v = view;
            ButtonViewHolder h = null;
            if (view == null) {
                h = new ButtonViewHolder();
                if (inflater == null) inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.dialog_notification_button_list, parent, false);

                h.checkBox = (CheckBox) v.findViewById(R.id.chk);
                h.titleView = (TextView) v.findViewById(R.id.title);
                h.descView = (TextView) v.findViewById(R.id.desc);
                h.iconView = (ImageView) v.findViewById(R.id.imageView);

                v.setTag(h);
            }
            else {
                h = (ButtonViewHolder) view.getTag();
            }

            ButtonItem item = items.get(position);
            h.titleView.setText(item.title);
            // Descriptions are HTML; a null description shows empty text.
            h.descView.setText(item.description == null ? "" : Html.fromHtml(item.description));
            h.checkBox.setChecked(item.checked);
            h.iconView.setImageResource(item.iconRes);

            return v;
        }

        static class ButtonViewHolder
        {
            CheckBox checkBox;
            TextView titleView;
            TextView descView;
            ImageView iconView;
        }
    }
}
