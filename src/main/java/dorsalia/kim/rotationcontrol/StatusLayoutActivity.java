/*
 * Opens as a window four fifths of the screen wide and checks the button that matches the stored
 * layout type. Clicking a row moves the check to that row. OK saves and returns RESULT_OK, while
 * Cancel returns RESULT_CANCELED without saving.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

/**
 * Picker for status layout type 1 to 4; the choice is stored through RotationPrefs only when OK is
 * pressed.
 */
public class StatusLayoutActivity extends Activity implements View.OnClickListener {

	RadioButton	type1Button, type2Button, type3Button, type4Button;
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.layout_type1:
		case R.id.layout_type2:
		case R.id.layout_type3:
		case R.id.layout_type4:
			// Each row click checks its own button and unchecks the other three, so at most one
			// stays checked.
			type1Button.setChecked(v.getId() == R.id.layout_type1);
			type2Button.setChecked(v.getId() == R.id.layout_type2);
			type3Button.setChecked(v.getId() == R.id.layout_type3);
			type4Button.setChecked(v.getId() == R.id.layout_type4);
			break;
		case R.id.btnOk:
			// 3 is the fallback when no button is checked. For example, a stored value outside 1
			// to 4 leaves all four unchecked, and pressing OK then saves 3.
			int	type	= 3;
			if(type1Button.isChecked()) {
				type	= 1;
			}
			else if(type2Button.isChecked()) {
				type	= 2;
			}
			else if(type3Button.isChecked()) {
				type	= 3;
			}
			else if(type4Button.isChecked()) {
				type	= 4;
			}
			RotationPrefs.setStatusLayout(this, type);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btnCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_status_layout);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window width is set to 4/5 of the screen in integer math. For example, 1080 px gives
		// 864 px.
		lp.width = AppUtils.getScreenWidth(this)*4/5;
		getWindow().setAttributes(lp);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnOk).setOnClickListener(this);
		type1Button = (RadioButton) findViewById(R.id.rdoType1);
		type2Button = (RadioButton) findViewById(R.id.rdoType2);
		type3Button = (RadioButton) findViewById(R.id.rdoType3);
		type4Button = (RadioButton) findViewById(R.id.rdoType4);

		findViewById(R.id.layout_type1).setOnClickListener(this);
		findViewById(R.id.layout_type2).setOnClickListener(this);
		findViewById(R.id.layout_type3).setOnClickListener(this);
		findViewById(R.id.layout_type4).setOnClickListener(this);
		// Only a stored value of 1 to 4 checks a button; any other value leaves the row choice
		// empty until the user taps one.
		int type = RotationPrefs.getStatusLayout(this);
		type1Button.setChecked(type == 1);
		type2Button.setChecked(type == 2);
		type3Button.setChecked(type == 3);
		type4Button.setChecked(type == 4);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RotationControlApp.setCurrentActivity(this);
	}
}
