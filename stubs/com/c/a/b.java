// Stand-in for the analytics SDK, which is not rebuilt here: CameraActivity reports pause (a) and
// resume (b); nothing is recorded.
package com.c.a;

import android.content.Context;

public class b {

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }
}
