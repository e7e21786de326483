/*
 * Circular image view that stores its context in init and offers setPressedBackground. That method
 * builds a state list with a pressed circle and a tinted normal circle and sets it as the
 * background. Every constructor passes its arguments to ImageView and then calls init.
 */
package com.beldario.appid1028.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.appid1028.R;

public class SmallCircleView extends ImageView {
    final String tag = "SmallCircleView";
    Context context;

    public SmallCircleView(Context context) {
        super(context);
        init(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Keeps the context passed in, so it is available in a field after construction.
        this.context = context;
    }

    /**
     * color is a color int, as taken by GradientDrawable.setColor. Only the normal circle is tinted;
     * the pressed circle keeps its resource color.
     */
    public void setPressedBackground(int color) {
        // simple circle view with background changer
        GradientDrawable gd = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        if (gd != null) {
            gd.setColor(color);

            GradientDrawable gdPressed = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);

            // the order is important
            StateListDrawable states = new StateListDrawable();
            // The first matching state wins, and WILD_CARD matches every state, so placing it
            // first would hide the pressed circle.
            states.addState(new int[] {android.R.attr.state_pressed}, gdPressed);
            states.addState(StateSet.WILD_CARD, gd);

            // API 16 added setBackground; below it, the older setBackgroundDrawable does the same
            // job.
            if (Build.VERSION.SDK_INT >= 16) {
                setBackground(states);
            } else {
                setBackgroundDrawable(states);
            }
        }
    }
}
