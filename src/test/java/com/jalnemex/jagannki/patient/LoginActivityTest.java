/*
 * Drives the phone sign-in screen with Robolectric against a local backend server started for each
 * test. Each scenario fills in country, name and phone and presses send. The code is then read
 * back from the last "SMS" log line and typed in, or left for the phone to read on its own. The
 * tests assert the started activity and its extras, the saved "Login" preferences, the customer
 * record the backend stored, and the field errors and toasts. They also cover a saved login, no
 * network, and the help button.
 */
package com.jalnemex.jagannki.patient;

import static com.jalnemex.jagannki.patient.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * A new server is started in setUp and stopped in tearDown, so the customers recorded in one
     * test never reach another.
     */
    private BackendServer backend;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private SharedPreferences login() {
        // These are the preferences LoginActivity writes its saved-login keys to; the 0 is
        // Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Login", 0);
    }

    /** Opens the login screen and fills it in: country position (8 is India), name and phone. */
    private void enter(int country, String name, String phone) {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.country_code)).setSelection(country);
        ((EditText) activity.findViewById(R.id.cust_name)).setText(name);
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        // The first idle runs the main-looper work posted by the field changes before the click.
        // The second runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.send_code_b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sentCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        // This needs at least one "SMS" log entry: on an empty list the index is -1 and get
        // throws. The code is the last six characters of the newest message.
        String text = sms.get(sms.size() - 1).msg;
        return text.substring(text.length() - 6);
    }

    private void typeCode(String code) {
        ((EditText) activity.findViewById(R.id.phone_auth_code)).setText(code);
        activity.findViewById(R.id.verify_code_b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newUserSignsInWithTheCodeSentAndOpensTracking() {
        // Position 8 is India, so the number becomes +91 followed by the digits with the space
        // removed: +915550100001.
        enter(8, "Asha Menon Rao", "55501 00001");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.phone_auth_code_items).getVisibility());

        typeCode(sentCode());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+915550100001", next.getStringExtra("phone"));
        // The name extra is cut to its first nine characters, "Asha Meno", while the preference
        // below keeps all fourteen.
        assertEquals("Asha Meno", next.getStringExtra("name"));
        assertTrue(next.getBooleanExtra("sign_up", false));
        assertEquals(LoginActivity.LOGIN_INDICATOR, login().getString(LoginActivity.LOGIN_INDICATOR, null));
        assertEquals("Asha Menon Rao", login().getString(LoginActivity.LOGIN_USER_NAME, null));
    }

    @Test
    public void wrongCodeIsRefused() {
        enter(8, "Asha", "5550100001");
        // An empty code is refused with the field error alone. Appending a digit to the real code,
        // giving seven characters, also brings the failure toast.
        typeCode("");
        assertEquals("Invalid code.", ((EditText) activity.findViewById(R.id.phone_auth_code)).getError().toString());
        typeCode(sentCode() + "1");
        assertEquals("Invalid code.", ((EditText) activity.findViewById(R.id.phone_auth_code)).getError().toString());
        assertEquals("Code verification failed. Please retry", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void phoneThatReadsTheSmsSignsInAsRegisteredCustomer() throws Exception {
        enter(8, "Asha", "5550100001");
        // Advancing the looper clock by SMS_READ_MILLIS lets the sign-in finish without typing a
        // code. The wait ends once a user id has been saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhoneAuthProvider.SMS_READ_MILLIS));
        await(() -> login().getString(LoginActivity.LOGIN_USER_ID, null) != null);

        JsonObject customer = backend.customers().get(0).getAsJsonObject();
        assertTrue(customer.get("registered").getAsBoolean());
        assertEquals("+915550100001", customer.get("mobileNumber").getAsString());
        // The saved user id must be the id the backend gave the customer record.
        assertEquals(customer.get("id").getAsString(), login().getString(LoginActivity.LOGIN_USER_ID, null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedNumberIsRecordedAsUnregisteredCustomer() throws Exception {
        // The number "12" is rejected, yet a customer record is still sent; the wait ends once the
        // backend holds exactly one.
        enter(8, "Asha", "12");
        await(() -> backend.customers().size() == 1);

        JsonObject customer = backend.customers().get(0).getAsJsonObject();
        assertFalse(customer.get("registered").getAsBoolean());
        assertEquals("Invalid phone number.", customer.get("failureReason").getAsString());
        // The country is stored by name, taken from spinner position 8.
        assertEquals("India", customer.get("country").getAsString());
        assertEquals("Invalid phone number.", ((EditText) activity.findViewById(R.id.phone)).getError().toString());
        // The latest dialog must be closed once the rejection is handled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checksStopBeforeAnyCodeIsSent() {
        // Each call builds a new activity. An empty phone fails first, then an empty name, then
        // country position 0, which is no country.
        enter(0, "Asha", "");
        assertEquals("Invalid phone number.", ((EditText) activity.findViewById(R.id.phone)).getError().toString());
        enter(0, "", "5550100001");
        assertEquals("Enter your name.", ((EditText) activity.findViewById(R.id.cust_name)).getError().toString());
        enter(0, "Asha", "5550100001");
        assertEquals("Error. Please Select your country", ShadowToast.getTextOfLatestToast());
        // None of these reach sending, so nothing is logged under "SMS" and the code entry stays
        // hidden.
        assertTrue(ShadowLog.getLogsForTag("SMS").isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.phone_auth_code_items).getVisibility());
    }

    @Test
    public void savedLoginGoesStraightToTracking() {
        login().edit().putString(LoginActivity.LOGIN_INDICATOR, LoginActivity.LOGIN_INDICATOR)
                .putString(LoginActivity.LOGIN_USER_NAME, "Asha").putString(LoginActivity.LOGIN_USER_PHONE, "+915550100001").commit();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Asha", next.getStringExtra("name"));
        assertEquals("+915550100001", next.getStringExtra("phone"));
        // The default passed is true, so this passes only if the extra was set to false.
        assertFalse(next.getBooleanExtra("sign_up", true));
    }

    @Test
    public void withoutNetworkOnlyTheDialogShowsAndOkCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity shows only its dialog on start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click handler is posted, so the looper must run before the activity is seen
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpButtonOpensHelp() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.help_button).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
