/* Stand-in for the image-source chooser dialog that no registry here serves: camera, gallery or cancel. */
package com.c;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class c_2 {
    private final Context context;
    private final boolean cancelable;

    private c_2(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
    }

    public void b(a_2 listener) {
        new AlertDialog.Builder(context)
                .setItems(new String[]{"Camera", "Gallery"}, (dialog, which) -> {
                    if (which == 0) {
                        listener.a();
                    } else {
                        listener.b();
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> listener.c())
                .setCancelable(cancelable)
                .show();
    }

    /** a(): camera, b(): gallery, c(): cancel. */
    public interface a_2 {
        void a();

        void b();

        void c();
    }

    public static class b_2 {
        private final Context context;
        private boolean cancelable = true;

        public b_2(Context context) {
            this.context = context;
        }

        public b_2 b(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public c_2 l() {
            return new c_2(context, cancelable);
        }
    }
}
