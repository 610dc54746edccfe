// Stand-in for Crashlytics (com.crashlytics.android), a crash-report kit that is not rebuilt here:
// the app only hands a new one to Fabric.with.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
