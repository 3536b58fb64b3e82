/*
 * Shows a dialog for removing ads and records which of its buttons closed it. On creation it sizes
 * itself from the screen, wires the two offer buttons and the cancel button to this listener, and
 * picks one of two texts from the trial days left. Any button tap stores that view's id and closes
 * the dialog.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class RemoveAdsDialog extends Dialog implements View.OnClickListener {

	/**
	 * Stays -1 unless a button is tapped, so closing the dialog any other way leaves -1.
	 */
	int clickedId = -1;
	Context context;

	public RemoveAdsDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// The id is stored before dismissing, so it is already set once the dialog has closed.
		this.clickedId = v.getId();
		this.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This call must come before setContentView, because Android rejects window feature
		// requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_remove_ads);

		int width = AppUtils.getScreenWidth(context);
		int height = AppUtils.getScreenHeight(context);

		// 90% of the shorter screen side
		int mainRowWidth = (int) ((double) (width > height ? height : width) * 0.9);

		AppUtils.setDialogSize(this, mainRowWidth, ViewGroup.LayoutParams.MATCH_PARENT);

		View removeAds1 = findViewById(R.id.btn_ads_1);
		View removeAds3 = findViewById(R.id.btn_ads_3);

		removeAds1.setOnClickListener(this);
		removeAds3.setOnClickListener(this);

		findViewById(R.id.btn_cancel).setOnClickListener(this);

		removeAds1.setVisibility(View.VISIBLE);
		removeAds3.setVisibility(View.VISIBLE);

		TextView txt3 = (TextView) findViewById(R.id.txt_ads_3);
		TextView txt3d = (TextView) findViewById(R.id.txt_ads_3_detail);

		txt3.setText(context.getString(R.string.txt7, "about 2$"));

		TextView txt1 = (TextView) findViewById(R.id.txt_ads_1);

        int remaining = TrialManager.getRemainingDays(this.context);
        // Zero or negative days left both choose the txt9 text.
        if(remaining > 0) {
            txt1.setText(context.getString(R.string.txt8));
        } else {
            txt1.setText(context.getString(R.string.txt9));
        }
	}
}
