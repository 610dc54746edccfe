// Stand-in for Fabric (io.fabric.sdk.android), the crash-report service's starter. It is not rebuilt
// here: with() lets the app's calls run, may be called again, and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
