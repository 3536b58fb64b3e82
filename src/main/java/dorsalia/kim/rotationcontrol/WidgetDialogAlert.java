/*
 * Shows a title-less alert dialog whose title and message come as HTML from the launching intent's
 * "title" and "msg" extras. A "preference" extra decides whether the checkbox is shown. The submit
 * button opens MainActivity when launchMain is 1, and then the dialog closes.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class WidgetDialogAlert extends Activity implements OnClickListener {
	/**
	 * Stays 1 in this class, so submit always opens MainActivity.
	 */
	int launchMain = 1;
	
	@Override
	public void onClick(View v) {
		// Only the submit button registers this listener; the checkbox has its own.
		if(v.getId() == R.id.submit && launchMain == 1){
			Intent intent = new Intent(WidgetDialogAlert.this, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touches outside do not dismiss the dialog, so it closes only through onClick.
		setFinishOnTouchOutside(false);
		
		// Requires the launching intent to carry extras.
		Bundle extras = getIntent().getExtras();
		final String title = extras.getString("title");
		final String msg = extras.getString("msg");
		final String preference = extras.getString("preference");
		
		setContentView(R.layout.widget_dialog_alert);
		TextView textview_title = (TextView) findViewById(R.id.textview_title);
		textview_title.setText(Html.fromHtml(title));
		TextView message = (TextView) findViewById(R.id.message);
		message.setText(Html.fromHtml(msg));
		
		CheckBox chk_dontopenthismsg = (CheckBox) findViewById(R.id.chk_dontopenthismsg);
		// With no preference extra, the checkbox is hidden.
		if(preference != null){
			chk_dontopenthismsg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
		}else {
			chk_dontopenthismsg.setVisibility(View.GONE);
		}
		

		Button submit_button = (Button) findViewById(R.id.submit);
		submit_button.setOnClickListener(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	
	}

}
