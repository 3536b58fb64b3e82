/*
 * Shows the six rotation modes in a list dialog, each row with an icon, a title and an HTML
 * description. The row whose key matches the key of the item passed in gets its "select" icon, and
 * every other row gets "deselect". Tapping a row stores it in selected and closes the dialog,
 * unless mode is "help"; Cancel stores null and closes. populateItems builds the list and hands a
 * copy to RotationAdapter, which reuses row views through a holder kept in each view's tag.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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

import java.util.ArrayList;

class RotationDialog extends Dialog {

	static class RotationItem {
		int iconRes;
		String key;
		String title;
		String description;

		RotationItem(int iconRes, String key, String title, String description) {
			this.iconRes = iconRes;
			this.key = key;
			this.title = title;
			this.description = description;
		}
	}

	/**
	 * Rebuilt by populateItems in the same order as the adapter's copy, so a list position indexes
	 * straight into this list.
	 */
	private final ArrayList<RotationItem> items = new ArrayList<RotationItem>();
	/**
	 * Holds the starting choice before the dialog is shown and the picked item afterwards, or null
	 * after Cancel. Only its key is compared.
	 */
	public RotationItem selected;
	/**
	 * "help" is the only value the code checks. It must not be null, since equals is called on it.
	 * It must be set before the dialog is first shown to hide the title, and it is read again on
	 * every pick.
	 */
	public String mode = "";
	private RotationAdapter adapter;

	/**
	 * Needs adapter to be non-null, which is why onCreate calls this only after creating the
	 * adapter.
	 */
	private void populateItems() {
		items.clear();

		// Example: when selected has the key ending in PORTRAIT, only the second row gets its
		// select icon. A null selected or key gives every row its deselect icon.
		items.add(new RotationItem((selected != null && selected.key != null && selected.key.equals("dorsalia.kim.rotationcontrol.AUTO")) ? R.drawable.auto_select_44 : R.drawable.auto_deselect_44, "dorsalia.kim.rotationcontrol.AUTO", this.context.getString(R.string.auto), this.context.getString(R.string.help_auto)));
		items.add(new RotationItem((selected != null && selected.key != null && selected.key.equals("dorsalia.kim.rotationcontrol.PORTRAIT")) ? R.drawable.portrait_select_44 : R.drawable.portrait_deselect_44, "dorsalia.kim.rotationcontrol.PORTRAIT", this.context.getString(R.string.portrait), this.context.getString(R.string.help_portrait)));
		items.add(new RotationItem((selected != null && selected.key != null && selected.key.equals("dorsalia.kim.rotationcontrol.LANDSCAPE")) ? R.drawable.landscape_select_44 : R.drawable.landscape_deselect_44, "dorsalia.kim.rotationcontrol.LANDSCAPE", this.context.getString(R.string.landscape), this.context.getString(R.string.help_landscape)));
		items.add(new RotationItem((selected != null && selected.key != null && selected.key.equals("dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT")) ? R.drawable.reverse_portrait_select_44 : R.drawable.reverse_portrait_deselect_44, "dorsalia.kim.rotationcontrol.REVERSE_PORTRAIT", this.context.getString(R.string.reverse_portrait), this.context.getString(R.string.help_reverse_portrait)));
		items.add(new RotationItem((selected != null && selected.key != null && selected.key.equals("dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE")) ? R.drawable.reverse_landscape_select_44 : R.drawable.reverse_landscape_deselect_44, "dorsalia.kim.rotationcontrol.REVERSE_LANDSCAPE", this.context.getString(R.string.reverse_landscape), this.context.getString(R.string.help_reverse_landscape)));
		items.add(new RotationItem((selected != null && selected.key != null && selected.key.equals("dorsalia.kim.rotationcontrol.AUTO_FORCE")) ? R.drawable.auto_force_select_44 : R.drawable.auto_force_deselect_44, "dorsalia.kim.rotationcontrol.AUTO_FORCE", this.context.getString(R.string.auto_force), this.context.getString(R.string.help_auto_force)));

		// The adapter copies the list, so it only sees changes made to items if populateItems runs
		// again.
		this.adapter.setItems(items);
	}

	private void onItemPicked(AdapterView<?> parent, View view, int position, long id) {
		selected = items.get(position);

		// in help mode the dialog stays open
		if(!mode.equals("help"))
			dismiss();
	}

	private void onCancel(View view) {
		// Null tells whoever reads selected that nothing was picked.
		selected = null;
		dismiss();
	}

	public RotationDialog(Context context, RotationItem selected_) {
		super(context);

		this.context = context;
		selected = selected_;
	}

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_rotation);

		// The title is hidden in help mode.
		if(mode.equals("help")) {
			findViewById(R.id.textView_title).setVisibility(View.GONE);
		}

		TextView txtVw = (TextView) findViewById(R.id.txt_dummy1);
		txtVw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.medium));

		final ListView listView = (ListView) findViewById(R.id.listView);
		// The adapter is assigned inline so that populateItems can reach it later in this method.
		listView.setAdapter(this.adapter = new RotationAdapter(context));
		listView.setOnItemClickListener((parent, view, position, id) -> RotationDialog.this.onItemPicked(parent, view, position, id));

		TextView button = (TextView) findViewById(R.id.btnCancel);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.button));
		button.setOnClickListener(v -> RotationDialog.this.onCancel(v));

		populateItems();
	}

	private static class RotationAdapter extends BaseAdapter {
		static class ItemViewHolder {
			ImageView icon;
			TextView titleView;
			TextView descView;
		}

		Context context;

		private final ArrayList<RotationItem> items = new ArrayList<RotationItem>();
		/**
		 * Replaces the contents with a copy and then refreshes the list.
		 */
		void setItems(ArrayList<RotationItem> items) {
			this.items.clear();
			this.items.addAll(items);

			notifyDataSetChanged();
		}

		RotationAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Created on the first newly inflated row and reused for every later one.
		 */
		private LayoutInflater inflater;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder itemViewHolder;

			// Text sizes are set only when a row is first inflated. A reused view keeps its sizes
			// and gets its holder back from the tag.
			if (convertView == null) {
				itemViewHolder = new ItemViewHolder();

				if (inflater == null)
					inflater = LayoutInflater.from(this.context);

				convertView = inflater.inflate(R.layout.dialog_rotation_list, parent, false);
				itemViewHolder.icon = (ImageView) convertView.findViewById(R.id.imgView);

				itemViewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.medium) * 0.8f);

				itemViewHolder.descView = (TextView) convertView.findViewById(R.id.desc);
				itemViewHolder.descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.scaleTextSize(MainActivity.FontSize.small));

				convertView.setTag(itemViewHolder);
			} else
				itemViewHolder = (ItemViewHolder) convertView.getTag();

			RotationItem item = items.get(position);

			itemViewHolder.icon.setImageResource(item.iconRes);
			itemViewHolder.titleView.setText(item.title);
			// A null description shows as empty; any other description is parsed as HTML.
			itemViewHolder.descView.setText((item.description == null ? "" : Html.fromHtml(item.description)));

			// shade even rows
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.rgb(67, 70, 71));
			} else
				convertView.setBackground(null);

			return convertView;
		}
	}
}
