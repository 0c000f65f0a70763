/* Stand-in for QuickBlox's avatar helper (no registry here serves QuickBlox): a circle in a colour
   chosen by the user's id. */
package com.quickblox.a.a.e;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class n {
    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFFE53935};

    public static Drawable a(int id) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(COLORS[id % COLORS.length]);
        return circle;
    }
}
