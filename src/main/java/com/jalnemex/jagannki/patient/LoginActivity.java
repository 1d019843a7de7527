/*
 * Runs a phone-number sign-in screen. A returning user whose login is saved in the "Login"
 * preferences goes straight on to MainActivity. A new user picks a country, enters a name and
 * number, and is checked with a Firebase SMS code. Pressing send builds the full number and starts
 * PhoneAuthProvider verification; its callbacks either sign in at once on instant verification,
 * report a failed customer record to the REST service, or reveal the code field. A typed code is
 * combined with the stored verification id and signed in through FirebaseAuth, and each successful
 * sign-in ends in completeSignIn, which logs the user, saves the login and starts MainActivity.
 */
package com.jalnemex.jagannki.patient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.jalnemex.jagannki.patient.util.RestUtil;
import com.jalnemex.jagannki.patient.vo.CustomerRequestVO;
import com.jalnemex.jagannki.patient.vo.CustomerVO;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    /**
     * Keys in the "Login" preferences file. LOGIN_INDICATOR is stored as its own value, and
     * onCreate compares against it to decide whether a user is already signed in.
     */
    public static final String LOGIN_INDICATOR = "LOGGED_IN";
    public static final String LOGIN_USER_ID = "USER_ID";
    public static final String LOGIN_USER_NAME = "USER_NAME";
    public static final String LOGIN_USER_PHONE = "USER_PHONE";
    /**
     * 3,600,000 ms, the window disableSendCodeButton uses to decide between the send section and
     * the code section.
     */
    private static final long ONE_HOUR_MILLI = 60 * 60 * 1000;
    private static final String TAG = "FirebasePhoneNumAuth";
    /**
     * Used both as the preferences file name and as the key inside it for the installation id.
     */
    private static final String UNIQUE_ID ="UNIQUE_ID";
    /**
     * Static, so once loaded or generated the id is shared by every instance for the life of the
     * process.
     */
    private static String uniqueIdentifier;

    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;

    /**
     * Set by onCodeSent and read by verifyPhoneNumberCode to build the credential, so a typed code
     * only matches after a code has been sent.
     */
    private String mVerificationId;
    private PhoneAuthProvider.ForceResendingToken mToken;
    private ProgressDialog mProgressDialog;
    private EditText phoneNum, verifyCodeET, nameText;
    private String phoneNumber;
    private String name;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;
    private Button sendCodeButton, verifyCodeButton;

    private Button helpButton;

    private String countryName;
    private String customerIdInstance;

    private Spinner countryCodes;

    /**
     * Country code and name kept in step with the spinner; selectedCode is prefixed to the typed
     * number in verifyPhoneNumberAndNameInit.
     */
    private String selectedCode;

    private FirebaseAnalytics mFirebaseAnalytics;

    private static String token;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set external connection like crashlytics and fabric
        Fabric.with(this, new Crashlytics());
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting counts as online, so the form is shown without
        // waiting for the connection to finish.
        boolean networkFlag = networkInfo != null && networkInfo.isConnectedOrConnecting();
        if (!networkFlag) {
            // No layout is set on this path; the dialog's OK button closes the activity.
            showDialogForInternetConnection();
        } else {
            setContentView(R.layout.activity_login);
            Toolbar mainToolBar = findViewById(R.id.toolbar);
            setSupportActionBar(mainToolBar);
            helpButton = findViewById(R.id.help_button);
            helpButton.setOnClickListener(view -> startActivity(new Intent(this, HelpActivity.class)));

            // The "Login" file name must match the one used in storeSharedPreferences.
            SharedPreferences pref = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String loggedInData = pref.getString(LOGIN_INDICATOR, "NONE");
            String uname = pref.getString(LOGIN_USER_NAME, "DEFAULT");
            // Both the indicator and a stored name are needed. For example, if the indicator is
            // saved but the name key is missing, the name reads "DEFAULT" and the registration
            // form is shown instead.
            if (loggedInData.equalsIgnoreCase(LOGIN_INDICATOR) && !"DEFAULT".equals(uname)) {
                name = uname;
                customerIdInstance = pref.getString(LOGIN_USER_ID, "DEFAULT");
                phoneNumber = pref.getString(LOGIN_USER_PHONE, "DEFAULT");
                Toast.makeText(this, "Already registered. Logging you in soon", Toast.LENGTH_SHORT).show();
                // false is passed on as the "sign_up" extra, marking a returning user. Firebase is
                // not touched on this path.
                completeSignIn(false);
            } else {

                countryCodes = findViewById(R.id.country_code);
                // CountryDetails.country and CountryDetails.code are read by the same index, so
                // the two arrays must stay parallel and the same length.
                ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, CountryDetails.country);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                countryCodes.setAdapter(adapter);
                countryCodes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        selectedCode = CountryDetails.code[position];
                        countryName = CountryDetails.country[position];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Reads the current selection directly so selectedCode and countryName are set
                // even before the listener fires its first selection event.
                selectedCode = CountryDetails.code[countryCodes.getSelectedItemPosition()];
                countryName = (String) countryCodes.getSelectedItem();
                sendCodeButton = findViewById(R.id.send_code_b);
                nameText = findViewById(R.id.cust_name);

                verifyCodeButton = findViewById(R.id.verify_code_b);
                phoneNum = findViewById(R.id.phone);
                phoneNum.setCursorVisible(true);
                verifyCodeET = findViewById(R.id.phone_auth_code);

                // The listeners are attached before firebaseAuth and callbacks exist. This only
                // works because they run on later clicks, after onCreate has finished.
                addOnClickListeners();


                // Initialize Firebase Auth
                firebaseAuth = FirebaseAuth.getInstance();

                // Must run before any send-code click, because verifyPhoneNumber passes the
                // callbacks field to Firebase.
                createCallback();
                // The returned value is ignored here; the call makes sure an installation id is
                // created and saved on first launch.
                getInstallationIdentifier();

                // Initialize the buttons view
                resetButtons();
            }

        }
    }

    private void showDialogForInternetConnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Internet Connectivity Required");
        builder.setMessage("Please check if WIFI or mobile data is enabled for internet connectivity. If not manually enable internet connectivity");
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                finish();
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling with finishing this activity; any exception thrown by
        // finish is dropped.
        try {
            finish();
        } catch (Exception e) {
            //do nothing
        }
    }

    private void addOnClickListeners() {
        sendCodeButton.setOnClickListener(view -> {
            verifyPhoneNumberAndNameInit();
        });


        verifyCodeButton.setOnClickListener(view -> {
            verifyPhoneNumberCode();
        });

    }


    private void createCallback() {
        // The callbacks are bound to this activity in verifyPhoneNumber and run on the main
        // thread. mProgressDialog has already been assigned by then, which is why each callback
        // can dismiss it.
        callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Called when Firebase verifies the number without a typed code. The customer
                // record is created and sign-in starts right away.
                Toast.makeText(LoginActivity.this, "Logging you in.", Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
                CustomerRequestVO customerRequestVO = new CustomerRequestVO();
                customerRequestVO.setMobileNumber(phoneNumber);
                customerRequestVO.setName(name);
                customerRequestVO.setRegistered(true);

                Bundle bundle = new Bundle();
                // The analytics METHOD parameter carries "phone_name", for example
                // "+15550100_Ann".
                bundle.putString(FirebaseAnalytics.Param.METHOD, phoneNumber+"_"+name);
                if (mFirebaseAnalytics != null)
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

                // Both calls are asynchronous and neither waits for the other. If sign-in finishes
                // first, completeSignIn hands on whatever customerIdInstance holds at that moment,
                // and the REST answer stores the id later.
                createCustomerService(customerRequestVO);
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // The default reason applies to FirebaseAuthInvalidCredentialsException; the other
                // branches replace it with a throttling message or the exception's own message.
                String failureReason = "Invalid phone number.";
                mProgressDialog.dismiss();
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    phoneNum.setError("Invalid phone number.");
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Toast.makeText(LoginActivity.this, "Trying too many timeS", Toast.LENGTH_SHORT).show();
                    failureReason = "Too many times.";
                } else {
                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    failureReason = e.getMessage();
                }
                //Making sure the customer name is within 12 characters.
                if (name != null && name.length() > 13) {
                    name = name.substring(0, 12);
                }
                // Records a failed attempt with registered=false. Unlike the success path, this
                // request also carries the country.
                CustomerRequestVO customerRequestVO = new CustomerRequestVO();
                customerRequestVO.setMobileNumber(phoneNumber);
                customerRequestVO.setName(name);
                customerRequestVO.setRegistered(false);
                customerRequestVO.setFailureReason(failureReason);
                customerRequestVO.setCountry(countryName);
                createCustomerService(customerRequestVO);
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The resending token is stored alongside the verification id. The code-entry
                // section is revealed only now, so the user cannot type a code before one exists.
                mVerificationId = verificationId;
                mToken = token;
                mProgressDialog.dismiss();
                findViewById(R.id.phone_auth_code_items).setVisibility(View.VISIBLE);

            }
        };

    }

    /**
     * Sends the customer record asynchronously. A non-null body supplies the customer id, which is
     * kept in memory and also written to the preferences; a null body or a network failure only
     * shows a toast.
     */
    private void createCustomerService(CustomerRequestVO customerRequestVO) {
        Call<CustomerVO> responseCall = RestUtil.createCustomerService(customerRequestVO);
        responseCall.enqueue(new retrofit2.Callback<CustomerVO>() {
            @Override
            public void onResponse(Call<CustomerVO> call, Response<CustomerVO> response) {
                if (response.body() != null) {
                    customerIdInstance = response.body().getId();
                    // The sign-in may have stored the login before this answer: keep the id there.
                    getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString(LOGIN_USER_ID, customerIdInstance).commit();
                } else {
                    Toast.makeText(LoginActivity.this, "Unable to create customer. Please contact support", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CustomerVO> call, Throwable t) {
                Toast.makeText(LoginActivity.this, "Unable to create customer. Please try after sometime", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Updates an existing customer asynchronously. On a non-null body it stores the login and
     * starts MainActivity with the phone and name only, without the "id" and "sign_up" extras that
     * completeSignIn adds.
     */
    private void updateCustomerService(String customerId, CustomerRequestVO customerRequestVO) {
        Call<CustomerVO> responseCall = RestUtil.updateCustomerService(customerId, customerRequestVO);
        responseCall.enqueue(new retrofit2.Callback<CustomerVO>() {
            @Override
            public void onResponse(Call<CustomerVO> call, Response<CustomerVO> response) {
                if (response.body() != null) {
                    storeSharedPreferences();
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("phone", phoneNumber);
                    // The same cut as in completeSignIn applies here, after the preferences are
                    // stored. Names over 10 characters become their first 9.
                    if (name.length() > 10) {
                        name = name.substring(0, 9);
                    }
                    intent.putExtra("name", name);
                    startActivity(intent);
                } else {
                    Toast.makeText(LoginActivity.this, "Unable to create customer. Please try after sometime", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CustomerVO> call, Throwable t) {
                Toast.makeText(LoginActivity.this, "Unable to create customer. Please try after sometime", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Receives the number with the country code already prefixed and spaces removed, so it checks
     * that combined string rather than the text field alone.
     */
    private boolean validatePhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNum.setError("Invalid phone number.");
            return false;
        }
        return true;
    }

    private boolean validateName(String name) {
        if (TextUtils.isEmpty(name)) {
            nameText.setError("Enter your name.");
            return false;
        }
        return true;
    }

    private boolean validateCountry(String country) {
        // Rejects an empty selection and the "SELECT COUNTRY" placeholder entry.
        if (TextUtils.isEmpty(country) || country.equals("SELECT COUNTRY")) {
            Toast.makeText(this, "Error. Please Select your country", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void verifyPhoneNumberAndNameInit() {


        // For example, code "+1" and typed " 555 0100" give "+1 555 0100", which the next line
        // turns into "+15550100".
        phoneNumber = selectedCode + phoneNum.getText().toString();
        phoneNumber = phoneNumber.replaceAll("\\s+", "");

        name = nameText.getText().toString();


        // Checks run in the order phone, name, country, and the first failure returns, so only one
        // error is shown per click.
        if (!validatePhoneNumber(phoneNumber)) {
            return;
        }

        if (!validateName(name)) {
            return;
        }
        if (!validateCountry((String) countryCodes.getSelectedItem()))
            return;
        verifyPhoneNumber(phoneNumber);
    }

    private void verifyPhoneNumber(String mobileNumber) {
        // Firebase waits up to 120 seconds for automatic code retrieval. Its outcome arrives
        // through the callbacks created in createCallback.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                mobileNumber, // Phone number to verify
                120,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                callbacks);        // OnVerificationStateChangedCallbacks

        // A new dialog is created on each send and dismissed by whichever callback fires.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Sending verification code...");
        mProgressDialog.show();
    }

    private void verifyPhoneNumberCode() {

        String smsCode = verifyCodeET.getText().toString();
        if (TextUtils.isEmpty(smsCode)) {
            verifyCodeET.setError("Invalid code.");
            return;
        }

        // mVerificationId stays null until onCodeSent has run. This path sends no customer request
        // of its own.
        createCredentialSignIn(mVerificationId, smsCode);
    }


    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // The listener is tied to this activity, so it is not delivered after the activity stops.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(LoginActivity.this, "Code verified successfully", Toast.LENGTH_SHORT).show();
                            // Sign in success
                            firebaseUser = task.getResult().getUser();
                            // true becomes the "sign_up" extra, marking a user who has just
                            // verified their number.
                            completeSignIn(true);
                        } else {
                            // Sign in failed
                            Toast.makeText(LoginActivity.this, "Code verification failed. Please retry", Toast.LENGTH_LONG).show();
                            // Sign in failed, display a message
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                verifyCodeET.setError("Invalid code.");
                            }

                        }
                    }
                });
    }

    private void createCredentialSignIn(String verificationID, String verificationCode) {
        // Verify code and sign in the user
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationID, verificationCode);
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * Ends the Firebase session and returns the screen to the send-code section.
     */
    private void signOut() {
        // Sign out the user.
        firebaseAuth.signOut();

        // Show the send code button
        showSendCodeButton();
    }

    /*
    Resets the button view display to show the send code section.
     */
    private void resetButtons() {

        // Hides both sections first, then shows only the send section, so the code field starts
        // hidden.
        initButtons();
        showSendCodeButton();
    }


    /**
     * Returns a globally unique identifier for this app installation.
     **/
    public synchronized String getInstallationIdentifier() {
        // The preferences are read only on first use in the process; afterwards the cached static
        // value is returned.
        if (uniqueIdentifier == null) {
            SharedPreferences sharedPrefs = getSharedPreferences(
                    UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueIdentifier = sharedPrefs.getString(UNIQUE_ID, null);
            if (uniqueIdentifier == null) {
                // A random UUID is generated once and committed synchronously, so later launches
                // read the same value back.
                uniqueIdentifier = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(UNIQUE_ID, uniqueIdentifier);
                editor.commit();
            }
        }
        return uniqueIdentifier;
    }

    private void disableSendCodeButton(long lastSentTimeInMillis) {
        // Strictly greater, so the send section returns only after more than an hour. A send 30
        // minutes ago keeps the code section showing; one 61 minutes ago shows the send section
        // again.
        if (System.currentTimeMillis() - lastSentTimeInMillis > ONE_HOUR_MILLI) {
            showSendCodeButton();
        } else {
            findViewById(R.id.phone_auth_items).setVisibility(View.GONE);
            findViewById(R.id.phone_auth_code_items).setVisibility(View.VISIBLE);
        }
    }

    private void showSendCodeButton() {
        findViewById(R.id.phone_auth_items).setVisibility(View.VISIBLE);
        findViewById(R.id.phone_auth_code_items).setVisibility(View.GONE);
    }

    /**
     * Shared end of both the stored-login and the verified-code paths. Hiding both auth sections
     * leaves nothing to click while MainActivity starts.
     */
    private void completeSignIn(Boolean firstTimeUser) {
        Crashlytics.setUserName(name+"_"+phoneNumber);

        Crashlytics.log("User logged in :"+phoneNumber);

        Bundle loginBundle = new Bundle();
        loginBundle.putString(FirebaseAnalytics.Param.METHOD, phoneNumber+"_"+name);

        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, loginBundle);

        findViewById(R.id.phone_auth_items).setVisibility(View.GONE);
        findViewById(R.id.phone_auth_code_items).setVisibility(View.GONE);

        // Runs before the cut below, so the preferences keep the full name. For example, an
        // 11-character name is stored whole but passed to MainActivity as its first 9 characters.
        storeSharedPreferences();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("phone", phoneNumber);
        intent.putExtra("id", customerIdInstance);
        intent.putExtra("sign_up", firstTimeUser);
        if (name.length() > 10) {
            name = name.substring(0, 9);
        }
        intent.putExtra("name", name);
        startActivity(intent);
    }

    /**
     * commit writes synchronously, so onCreate reads these values on the next launch. A null value
     * removes its key, and onCreate then reads its "DEFAULT" fallback.
     */
    private void storeSharedPreferences() {


        SharedPreferences pref = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        editor.putString(LOGIN_INDICATOR, LOGIN_INDICATOR); // Storing string
        editor.putString(LOGIN_USER_NAME, name); // Storing string
        editor.putString(LOGIN_USER_PHONE, phoneNumber); // Storing string
        editor.putString(LOGIN_USER_ID, customerIdInstance); // Storing string
        Log.e("CustomerTrack1", "shared pref store " + phoneNumber + "," + name);
        editor.commit(); // commit changes


    }

    /*
    Hide both phone auth sections.
     */
    private void initButtons() {
        // Leaves both the send section and the code section hidden; callers then decide which one
        // to show.
        findViewById(R.id.phone_auth_items).setVisibility(View.GONE);
        findViewById(R.id.phone_auth_code_items).setVisibility(View.GONE);


    }


    private void addVerificationDataToFirestore(String uniqueId, String verificationId) {
    }
}
