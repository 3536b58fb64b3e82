package dorsalia.kim.rotationcontrol.SateliteMenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import dorsalia.kim.rotationcontrol.OrientationService;
import dorsalia.kim.rotationcontrol.R;

/**
 * Floating menu: the centre control_layout with the items spread on a circle around it. A tap on
 * an item runs its listener; a tap on an item or a release on the centre closes the menu.
 */
@SuppressLint("ClickableViewAccessibility")
public class ArcMenu extends ViewGroup {

    private View control;
    private int buttonCnt;
    private int childSize;

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        control = findViewById(R.id.control_layout);
        // A release on the centre, real or simulated by the service, closes the menu.
        control.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) close();
            return true;
        });
    }

    public void setButtonCnt(int cnt) {
        buttonCnt = cnt;
    }

    public void setChildSize(int px) {
        childSize = px;
        requestLayout();
    }

    public void clearItems() {
        removeAllViews();
        addView(control);
    }

    public void addItem(View item, OnClickListener l) {
        item.setOnClickListener(v -> {
            l.onClick(v);
            close();
        });
        addView(item);
    }

    /**
     * The service hides the menu window and shows the floating button where the menu was.
     */
    private void close() {
        Context context = getContext();
        context.sendBroadcast(new Intent(OrientationService.ACTION_FLOATING_BUTTON).putExtra("action", "hide").setPackage(context.getPackageName()));
    }

    /**
     * Twice the item size, or more when the items would not fit around the circle. Example: 9
     * items of 90 px give 180 px, 13 items give 234 px.
     */
    private int radius() {
        return Math.max(2 * childSize, childSize * buttonCnt / 5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
        int size = 2 * radius() + childSize;
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = (r - l - childSize) / 2;
        int top = (b - t - childSize) / 2;
        int radius = radius();
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = left, y = top;
            if (child != control) {
                // Clockwise from the top, evenly over the whole circle.
                double angle = 2 * Math.PI * n++ / buttonCnt - Math.PI / 2;
                x += (int) (radius * Math.cos(angle));
                y += (int) (radius * Math.sin(angle));
            }
            child.layout(x, y, x + childSize, y + childSize);
        }
    }
}
