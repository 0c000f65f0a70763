/* Stand-in for the image picker's picked image (the picker is not served by a registry here). */
package com.d.a.a.a;

import java.io.File;

public class b_2 {
    private final File file;

    public b_2(File file) {
        this.file = file;
    }

    public File b() {
        return file;
    }
}
