/*
 * Circular image view whose setPressedBackground builds a two-state background. The circle
 * resource is tinted with the given color for the normal state, and the unchanged circle_pressed
 * resource is used while the view is pressed. The constructors only pass their arguments to
 * ImageView.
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

public class BigCircleView extends ImageView {
    public BigCircleView(Context context) {
        super(context);
    }

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPressedBackground(int color) {
        // simple circle view with background changer but with hard-coded circle_pressed styler
        GradientDrawable gd = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        if (gd != null) {
            gd.setColor(color);

            GradientDrawable gdPressed = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);

            // the order is important
            StateListDrawable states = new StateListDrawable();
            // A StateListDrawable uses the first matching entry, and WILD_CARD matches every
            // state, so the pressed entry must come first.
            states.addState(new int[] {android.R.attr.state_pressed}, gdPressed);
            states.addState(StateSet.WILD_CARD, gd);

            // setBackground exists only from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                setBackground(states);
            } else {
                setBackgroundDrawable(states);
            }
        }
    }
}
