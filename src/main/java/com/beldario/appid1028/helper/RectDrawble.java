/*
 * A ShapeDrawable whose constructor sets its paint color. With no shape set, it fills its whole
 * bounds in that color.
 */
package com.beldario.appid1028.helper;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable {

    public RectDrawble(int color) {
        Paint paint = getPaint();
        paint.setColor(color);
    }
}
