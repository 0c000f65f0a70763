/* Stand-in for the image picker's options (the picker is not served by a registry here): its colours. */
package com.d.a.a.a;

public class d_2 {
    int toolbarColor, statusBarColor, accentColor;

    public void k(int color) {
        toolbarColor = color;
    }

    public void l(int color) {
        statusBarColor = color;
    }

    public void m(int color) {
        accentColor = color;
    }
}
