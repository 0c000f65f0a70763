/* Stand-in for the image picker's result (the picker is not served by a registry here): the caller,
   the picked image and the result code. */
package com.d.a.a.a;

public class f_2 {
    private final Object caller;
    private final b_2 image;
    private final int resultCode;

    public f_2(Object caller, b_2 image, int resultCode) {
        this.caller = caller;
        this.image = image;
        this.resultCode = resultCode;
    }

    public Object a() {
        return caller;
    }

    public b_2 b() {
        return image;
    }

    public int c() {
        return resultCode;
    }
}
