/* Stand-in for the throwable reporter that ChooseAccount calls under this name: it logs the throwable. */
package com.a.b.c;

import android.util.Log;

public final class j {

    private j() {
    }

    public static void a(Throwable t) {
        Log.e("com.galnevel.asfedash", "Reported", t);
    }
}
