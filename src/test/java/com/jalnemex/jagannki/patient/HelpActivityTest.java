/*
 * Checks the help screen with Robolectric. The about and contact texts must be shown. The call
 * icon must ask for CALL_PHONE and show a toast while that permission is missing. After the
 * permission is granted, the same icon must start an ACTION_CALL to the support number.
 */
package com.jalnemex.jagannki.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void showsAboutAndContactAndCallsSupportOnceAllowed() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.text_about)).getText().toString().startsWith("Welcome to Jalnemex"));
        assertEquals(activity.getString(R.string.support_email), ((TextView) activity.findViewById(R.id.mobile_about)).getText().toString());

        // Nothing is granted yet, so the click only requests the permission and shows the toast;
        // no call is started.
        activity.findViewById(R.id.image_call_about).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Permission not granted. Please dial the number.", ShadowToast.getTextOfLatestToast());

        // Granting through the shadow application lets the second click pass the permission check
        // and place the call.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.image_call_about).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + activity.getString(R.string.support_mobile), call.getDataString());
    }
}
