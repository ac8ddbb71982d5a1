/*
 * Replaces Activity.navigateUpTo for tests: it keeps the Up intent in a static field for
 * assertions, finishes the real activity and reports success.
 */
package com.dortenia.oleg.PranayamaTimer;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The system's part of Up, which Robolectric leaves out: it finishes the screen above the parent. */
@Implements(Activity.class)
public class SystemUp extends ShadowActivity {
    /**
     * Static, so it keeps the latest Up intent across tests until the next Up overwrites it.
     */
    static Intent up;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        up = upIntent;
        ((Activity) ReflectionHelpers.getField(this, "realActivity")).finish();
        return true;
    }
}
