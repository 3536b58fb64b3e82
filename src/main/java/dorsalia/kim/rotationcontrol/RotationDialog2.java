/*
 * Dialog for choosing one of four status layout types, read from and saved to RotationPrefs.
 * onCreate sizes the window and preselects the stored type; tapping a row checks its radio button
 * and clears the other three. OK saves the checked type and sets result to BUTTON_POSITIVE; Cancel
 * leaves result at 0.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

public class RotationDialog2 extends Dialog implements View.OnClickListener {

    Context context;
    RadioButton type1Button, type2Button, type3Button, type4Button;
    /**
     * Stays 0 unless OK was pressed, so callers can tell a saved choice apart from a cancel after
     * dismissal.
     */
    int result = 0;

    public RotationDialog2(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_type1:
            case R.id.layout_type2:
            case R.id.layout_type3:
            case R.id.layout_type4:
                // The rows act as one radio group: exactly the tapped row's button ends up
                // checked.
                type1Button.setChecked(v.getId() == R.id.layout_type1);
                type2Button.setChecked(v.getId() == R.id.layout_type2);
                type3Button.setChecked(v.getId() == R.id.layout_type3);
                type4Button.setChecked(v.getId() == R.id.layout_type4);
                break;
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnOk:
                int type = 1;
                if(type1Button.isChecked()) type = 1;
                else if(type2Button.isChecked()) type = 2;
                else if(type3Button.isChecked()) type = 3;
                else if(type4Button.isChecked()) type = 4;
                else type = 3;

                RotationPrefs.setStatusLayout(context, type);
                result = Dialog.BUTTON_POSITIVE;
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_status_layout);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is 90% of the screen width: 1080 px gives 972 px.
        params.width = (int) (AppUtils.getScreenWidth(context)*0.9);

        getWindow().setAttributes(params);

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

        int type = RotationPrefs.getStatusLayout(context);
        type1Button.setChecked(type==1);
        type2Button.setChecked(type==2);
        type3Button.setChecked(type==3);
        type4Button.setChecked(type==4);
    }
}
