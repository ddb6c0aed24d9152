/*
 * Runs the meter's start-up flow: each worker run reads device and stored settings, may call the
 * registration server, and picks a numbered screen, then posts that number to a Handler that
 * builds the matching layout or dialog on the UI thread. The chosen number is kept in the static
 * currentScreen, and the next run continues from it: 2 or 8 after a phone or code dialog leads to
 * another registration call, 4 leads back to a dialog, and 5 stays at the max-attempts screen.
 * Registration attempts are counted in registrationTries and persisted as REGISTER_TRIES_REG_VALUE
 * through MeterRegInfo, which onCreate (or getDeviceParameters when preferences are missing)
 * supplies with a context and shared preferences. A registered meter opens the panel URL with a
 * server-time token appended, or first asks for usage access when Util requires it.
 */
package com.nordanix.meter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nordanix.meterc.R;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements Runnable so the same activity instance can be handed to each new Thread; run() does
 * the blocking work (settings reads, network calls) off the UI thread and reports back only by
 * posting to handler.
 */
public class Meter extends Activity implements Runnable {

    /**
     * Number typed into the phone or code dialog, read back from CLIENT_PHONE_NUMBER_REG_VALUE by
     * getDeviceParameters; when it is not blank it replaces the device number.
     */
    private static String manualPhoneNumber;  // phone number for device
    /**
     * Number actually sent for registration, set by getDeviceParameters from the device line
     * number, then the override flags, then the manual entry, in that order; it may be null when
     * none of these gives a value.
     */
    private static String phoneNumber;  // phone number for device
    /**
     * 64-symbol alphabet indexed 0..63 by CompressGUID: digits at 0-9, lowercase letters at 10-35,
     * uppercase letters at 36-61, then '$' at 62 and '_' at 63.
     */
    private final String b64list= "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ$_";
    /**
     * Built by setDestinationScreen just before it returns 1 (or 9), and read by the handler on
     * the UI thread to open the panel; being static, it survives between worker runs.
     */
    private static String strURL = null;  // user's panel url
    /**
     * Refreshed on every getDeviceParameters call; setDestinationScreen and mGoListener ask Util
     * directly instead of reading this field.
     */
    private static boolean isOldMeterInstalled = false;
    private static int codeTries = 0;  // number of times a code was attempted to be used for a registration
    private static int maxCodeTries = 3;  // number of attempts to use a code allowed per registration
    /**
     * Loaded from REGISTER_TRIES_REG_VALUE at the start of setDestinationScreen, raised by
     * registerMeter and by both dialogs' negative buttons, and written back each time, so the
     * count outlives the process.
     */
    private static int registrationTries = 0;  // number for valid registration attempts
    /**
     * Compared with < in setDestinationScreen: with the value 3, attempts at counts 0, 1 and 2 go
     * ahead and a count of 3 leads to the max-attempts screen 5.
     */
    private static int maxRegistrationTries = 3;  // number of registration attempts allowed
    /**
     * Set true when the phone type is PHONE_TYPE_NONE, or when the no-radio flag forces that type;
     * it is private and only ever assigned true, so once set it stays true for this process and
     * unregistered runs go to the code dialog (8) instead of a phone-number registration.
     */
    private static boolean isTablet = false;  // determines if the device is a tablet and should be shown a register screen
    /**
     * Last destination stored by setDestinationScreen; the next worker run branches on it, and its
     * initial 0 is what triggers the first automatic registration or panel launch.
     */
    private static int currentScreen = 0;  // number of the current screen displayed to the user
    /**
     * Ids passed to showDialog and switched on in onCreateDialog; the Activity builds each dialog
     * once per id and reshows the same instance on later showDialog calls.
     */
    private final static int DIALOG_PHONENUM_OR_CODE = 0;
    private final static int DIALOG_CODE = 1;
    /**
     * Recomputed by each getDeviceParameters call as INSTALL_DIR_REG_VALUE > 0; a successful
     * registration writes 1 to that key but does not set this field, so the registered state is
     * seen from the next run on.
     */
    private static boolean meterRegistered = false;  // determines if the meter is registered
    /**
     * Fixed value appended after "&token=" by getRegToken whenever the time-check request or the
     * token encoding throws.
     */
    private static final String TOKEN_FAIL = "bsw/nEHHPZUDAQ==";
    ProgressDialog myProgressDialog = null;

    // onCreate Event Handler
    @Override 
    public void onCreate(Bundle icicle) {
        // Sets up the preferences store and shows the please-wait layout before starting the
        // worker, because run() and the handler both use MeterRegInfo, and the handler's dialog
        // cases look up install_tv, which this layout provides.
        super.onCreate(icicle);

        Context context = getApplicationContext();
        SharedPreferences mPrefs = context.getSharedPreferences("MeterPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit(); 
        // Commits an empty edit; no value is written here.
        ed.commit();

        // MeterRegInfo is given the application context rather than the activity, so the store
        // does not hold this activity.
        MeterRegInfo.setAppContext(context);  // provide context and preferences to the settings store
        MeterRegInfo.setSharedPreferences(mPrefs); 

        // Set the view layout
        setContentView(R.layout.meter); 
        TextView tv = (TextView) findViewById(R.id.install_tv);  
        // Starts with a blank message; cases 2 and 8 of the handler fill it with the install text
        // when a dialog is shown.
        tv.setText("");

        // Every screen decision is made on a fresh thread running this.run(); onCreate, the
        // try-again button and both dialog buttons all start one the same way.
        Thread meterThread = new Thread(null, this, "Registering-Viewing Meter Thread");
        meterThread.start();
    }

    /**
     * Closes this activity; each button path that leaves the meter ends by calling it.
     */
    public void done()
    {
        finish();
    }

    // Define listeners
    private View.OnClickListener mGoListener = new View.OnClickListener() {
        // Shared by the done, exit and notify buttons. With the old meter present it opens a
        // settings page for the package stored in OLD_INSTALLED_PACKAGE; otherwise, when
        // registered and usage access is needed, it opens the usage-access or security settings.
        // Either way the activity then finishes.
        public void onClick(View v) {

            // Created only to read OLD_INSTALLED_PACKAGE when the old meter is found.
            MeterRegInfo mri = new MeterRegInfo();

            if (Util.isOldMeterInstalled()) {   // check for the old Meter and open its settings page if found

                Intent uninstallIntent = null;

                // The app-details settings action exists from API 9 (Gingerbread); older releases
                // get the general application list, where the user must find the package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {  // go directly to the app's details settings page
                    try {  
                        uninstallIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        if (uninstallIntent != null) {
                            uninstallIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The "package:" URI names the app whose details page opens; an empty
                            // stored name gives just "package:".
                            uninstallIntent.setData(Uri.parse("package:"+mri.getStringValue("OLD_INSTALLED_PACKAGE")));
                        }
                    } catch (Exception e) {
                        Log.e("_METER_LOG_","Exception:" +e);
                        uninstallIntent = null;
                    }
                } else {  // use the manage applications page
                    try {
                       uninstallIntent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                    } catch (Exception e) {
                        Log.e("_METER_LOG_","Exception:" +e);
                        uninstallIntent = null;
                    }
                }

                // uninstallIntent stays null only when building it threw; then no page opens but
                // the activity still finishes.
                if(uninstallIntent != null) {
                    // The settings page is launched with NEW_TASK into its own task, since this
                    // activity is finished right after starting it.
                    uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(uninstallIntent);
                }

                done();

            } else {

                boolean isReg = false;

                // Same registered test as getDeviceParameters: INSTALL_DIR_REG_VALUE above 0,
                // which a successful registration sets to 1.
                if (new MeterRegInfo().getValue("INSTALL_DIR_REG_VALUE") > 0) {
                    isReg = true;
                }

                // Unregistered meters, and devices where Util reports no usage permission is
                // needed, skip straight to done().
                if (isReg == true && Util.requiresUsagePermission()) {  // user may not have usage access set for the app
                    // check permissions by registry and/or API level
                    Intent mIntent = null;

                    if (Util.usageAccessMenuWorks()) {  // device API has the proper menu to control access
                        mIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    } else {  // no usage access menu, fall back to the security settings
                        mIntent = new Intent("android.settings.SECURITY_SETTINGS");
                    }

                    if (mIntent != null) {
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mIntent); 
                    }
                }

                done();  // completed
            }
        }
    };

    private View.OnClickListener mChangeRegisterUserListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Resets the registration inputs, sends the user to the signup page in the external
            // browser, stops MxrService and finishes; the flag saved below records that the user
            // left by this route.
            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: - handleMessage  - Pop Browser ");

            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: Register - opening browser ");

            MeterRegInfo regInfo = new MeterRegInfo();

            // reset the code and phone number used for registration so that the user may have to go through dialogs again
            codeTries = 0;
            // Clearing the saved number makes the next getDeviceParameters fall back to the device
            // number, so the user may be asked for a number again.
            regInfo.setStringValue("CLIENT_PHONE_NUMBER_REG_VALUE","");  // clear manually entered phone number
            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: Register - resetting manual entered phoneNumber. ");

            String registerUserUrl = regInfo.getStringValue("INSTALL_UN_REGISTERED_DEVICE_URL");

            if (registerUserUrl.equalsIgnoreCase("")) {  // just in case...
                registerUserUrl = "https://www.meter-panel.example/signup.aspx"; 
            }

            // bring up the default browser with the registration page
            Intent openPage = new Intent(Intent.ACTION_VIEW,Uri.parse(registerUserUrl));

            // ACTION_VIEW hands the URL to whatever app handles it, normally the default browser.
            startActivity(openPage);

            // stop the service
            if (!Build.VERSION.RELEASE.startsWith("1.")) {
                // The stop call is made on every release except those whose version string starts
                // with "1."; on those it is skipped entirely.
                Context appContext = getApplicationContext();
                Intent meterServiceIntent = new Intent(appContext, MxrService.class);
                appContext.stopService(meterServiceIntent); 
            }

            // Stored as 1 in preferences before finishing, so the value is there for any later
            // reader.
            regInfo.setValue("USER_EXITED_TO_REGISTER_IN_BROWSER",1);  // set flag to user following this path...

            done();
        }
    };

    private View.OnClickListener mChangeGoListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Shows the please-wait layout again before restarting the worker, so install_tv
            // exists when the handler answers with the phone (2) or code (8) dialog, both of which
            // write to it.
            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: Register - Clicked Try Again button. ");

            setContentView(R.layout.meter);  // load the meter (please wait screen)

            MeterRegInfo regInfo = new MeterRegInfo();

            // reset the code and phone number used for registration so that the user may have to go through dialogs again
            codeTries = 0;
            regInfo.setStringValue("CLIENT_PHONE_NUMBER_REG_VALUE","");  // clear manually entered phone number
            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: Register - resetting manual entered phoneNumber. ");

            // launch the thread to restart the registration process...
            Thread meterThread = new Thread(null, Meter.this, "Registring-Viewving Meter Thread");
            // When the failure screen came from setDestinationScreen, currentScreen is 4, so this
            // run maps it to 2 or 8 and re-prompts instead of registering straight away.
            meterThread.start();
        }
    };

    private View.OnClickListener mChangeCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Swaps in the cancel notice; its done button goes through mGoListener, which finishes
            // the activity.
            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: Register - Clicked Cancel button. ");

            setContentView(R.layout.cancelnotify);
            Button goButton = (Button) findViewById(R.id.cancelNotifydone);
            goButton.setOnClickListener(mGoListener); 
            goButton.requestFocus();
        }
    };

    // Handles the actions to be taken for each message passed to the event handler 
    private Handler handler = new Handler() 
        {
            // Runs on the UI thread that created the handler; msg.what is the screen number from
            // setDestinationScreen (or 4 when run() failed) and msg.obj is the Meter instance. An
            // exception while building a screen, such as a view missing from the current layout,
            // is logged and that screen is simply not shown.
            public void handleMessage(Message msg) {
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: handleMessage " +msg.what);

                MeterRegInfo regInfo = new MeterRegInfo(); 

                try {
                    switch (msg.what) {
                        case 1:  // registered, open the user's panel
                            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: handleMessage  - go Web  ");

                            TextView tv = (TextView) findViewById(R.id.install_tv);  
                            tv.setText("");

                            // strURL was built on the worker by setDestinationScreen just before
                            // this message was posted.
                            Uri uri = Uri.parse(strURL);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // NO_HISTORY keeps the launched page out of the back stack once the
                            // user leaves it; CLEAR_TOP and SINGLE_TOP reuse an existing instance
                            // of the target if it is already on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // After launching, msg.obj (the Meter passed by run()) is finished, so
                            // the panel replaces this screen.
                            startActivity(intent);

                            ((Activity)msg.obj).finish();
                            break;

                        case 2: // prompt for phone number for registration
                            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: handleMessage  - Need Phone ");
                            TextView tvR = (TextView) findViewById(R.id.install_tv);  
                            // install_tv exists only in the please-wait layout R.layout.meter,
                            // which onCreate and the try-again button set before each worker run.
                            tvR.setText(R.string.meter_defaultinstallmsg);
                            // The first call builds the dialog through onCreateDialog; later calls
                            // show that same instance again.
                            showDialog(DIALOG_PHONENUM_OR_CODE);
                            break;

                        case 3: // registration was okay
                            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: handleMessage  - Registration Done  ");
                            // Completion screen after a successful registration; its done button
                            // leads to mGoListener.
                            setContentView(R.layout.metercompleted);
                            Button goButton = (Button) findViewById(R.id.meterdone);

                            // Extra text is set only when Util says usage access is needed, and it
                            // depends on whether a usage-access settings menu exists, matching the
                            // page mGoListener will open.
                            if (Util.requiresUsagePermission()) { // user must enable app for settings
                                TextView mtv = (TextView) findViewById(R.id.meter_done_tv);  
                                if (Util.usageAccessMenuWorks()) {
                                    mtv.setText(R.string.meter_msg_need_usage);
                                } else {
                                    mtv.setText(R.string.meter_msg_need_usage_no_usage_api);
                                }
                            }
                            goButton.setOnClickListener(mGoListener); 
                            goButton.requestFocus();
                            break;

                        case 7:  // installed but should be uninstalled (no registration)
                            // Old-meter exit screen; its button goes through mGoListener, which
                            // opens settings for the old package.
                            setContentView(R.layout.oldmeter);
                            Button b = (Button) findViewById(R.id.exitButton);
                            b.setOnClickListener(mGoListener);
                            b.requestFocus();
                            break;

                        case 4:  // display failed registration page with options (cancel or try)
                            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: handleMessage  - Registration failed ");   // registration failed
                            // Persists the count as it stands after the failed attempt, so a
                            // restart keeps it.
                            regInfo.setValue("REGISTER_TRIES_REG_VALUE", registrationTries);
                            setContentView(R.layout.register);
                            Button buttonR = (Button) findViewById(R.id.registerButton);
                            buttonR.setOnClickListener(mChangeRegisterUserListener);
                            buttonR.requestFocus();
                            // Try-again requests focus after the register button, so it ends up
                            // holding the focus.
                            final Button goButton4 = (Button) findViewById(R.id.tryagain);
                            goButton4.setOnClickListener(mChangeGoListener); 
                            goButton4.requestFocus();
                            final Button cancelButton = (Button) findViewById(R.id.trycancel);
                            cancelButton.setOnClickListener(mChangeCancelListener);

                            // make both buttons the same height once laid out
                            ViewTreeObserver vto = goButton4.getViewTreeObserver();
                            // Heights are known only after layout, so the equalising runs in the
                            // first global-layout callback: if try-again measures 96 px and cancel
                            // 120 px, iHeight becomes 120 and try-again's layout height is set to
                            // 120. The listener removes itself so the resize is not repeated on
                            // every later layout pass.
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                public void onGlobalLayout() {
                                    int iHeight = 0;
                                    if (goButton4.getHeight() != cancelButton.getHeight()) {
                                        if (goButton4.getHeight() > cancelButton.getHeight()) {
                                            iHeight = goButton4.getHeight();
                                        } else {
                                            iHeight = cancelButton.getHeight();
                                        }
                                        if (cancelButton.getHeight() != iHeight) {
                                            ViewGroup.LayoutParams params = cancelButton.getLayoutParams();
                                            params.height = iHeight;
                                            cancelButton.setLayoutParams(params);
                                        }
                                        if (goButton4.getHeight() != iHeight) {
                                            ViewGroup.LayoutParams params = goButton4.getLayoutParams();
                                            params.height = iHeight;
                                            goButton4.setLayoutParams(params);
                                        }
                                    }
                                    goButton4.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            });
                            break;

                        case 5:  // max attempts for registration reached
                            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: handleMessage  - MAX Registration reached. ");
                            // Final screen once the try limit is reached; its button leads only to
                            // mGoListener and the activity finishing.
                            setContentView(R.layout.notify);
                            Button notifyButton = (Button) findViewById(R.id.notifydone);
                            notifyButton.setOnClickListener(mGoListener); 
                            // Storing 5 keeps the count above maxRegistrationTries (3), so any
                            // later run with currentScreen 0 also lands on this screen.
                            regInfo.setValue("REGISTER_TRIES_REG_VALUE", 5);
                            notifyButton.requestFocus();
                            break;

                        case 6:  // Pop Browser for user registration 
                            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: handleMessage  - Pop Browser ");

                            // retrieve registration url if one was set
                            String registerUserUrl = regInfo.getStringValue("INSTALL_UN_REGISTERED_DEVICE_URL");

                            if (registerUserUrl.equalsIgnoreCase("")) {  // just in case...
                                registerUserUrl = "https://www.meter-panel.example/signup.aspx"; 
                            }

                            // bring up the default browser with the registration page
                            Intent openPage = new Intent(Intent.ACTION_VIEW,Uri.parse(registerUserUrl));

                            // The signup page is opened both in the external browser and in the
                            // embedded WebView set up below.
                            startActivity(openPage);

                            // also show the registration page inside the meter's GUI
                            setContentView(R.layout.webview);

                            // load the url within the meter view
                            WebView webView = (WebView) findViewById(R.id.wv);
                            webView.loadUrl(registerUserUrl);
                            webView.requestFocus(View.FOCUS_DOWN);
                            // Any down or up touch moves focus to the WebView if it lacks it;
                            // returning false still lets the WebView process the event itself.
                            webView.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                        case MotionEvent.ACTION_UP:
                                            if (!v.hasFocus()) {
                                                v.requestFocus();
                                            }
                                            break;
                                    }
                                    return false;
                                } 
                            });
                            break;    

                        case 8:  // prompt for registration code (no radio)
                            // Same as case 2, but shows the code-only dialog used when isTablet is
                            // true.
                            TextView tvC = (TextView) findViewById(R.id.install_tv);
                            tvC.setText(R.string.meter_defaultinstallmsg);
                            showDialog(DIALOG_CODE);
                            break;

                        case 9:
                            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: handleMessage  - Registration Done  ");

                            setContentView(R.layout.metercompleted);
                            final Button goButton9 = (Button) findViewById(R.id.meterdone);
                            // Button and message texts are looked up by key in MeterRegInfo, each
                            // call also given a string resource from this app.
                            goButton9.setText(regInfo.getStringValue("PERMISSION_USAGE_REQ_MESSAGE_BUTTON", getString(R.string.meter_perm_usage_req_button_default)));

                            // Without the permission requirement the layout's own message is left
                            // in place.
                            if (Util.requiresUsagePermission()) {
                                TextView mtv = (TextView) findViewById(R.id.meter_done_tv);  
                                String txtmsg = "";
                                if (Util.usageAccessMenuWorks()) {
                                    txtmsg = regInfo.getStringValue("PERMISSION_USAGE_REQ_MESSAGE", getString(R.string.meter_perm_usage_req_msg_default));
                                } else {
                                    txtmsg = regInfo.getStringValue("PERMISSION_USAGE_REQ_MESSAGE_NO_API", getString(R.string.meter_perm_usage_req_msg_default_no_usage_api));
                                }
                                mtv.setText(txtmsg);
                            }

                            goButton9.setOnClickListener(mGoListener); 
                            goButton9.requestFocus();
                            break;    

                        // Posted whenever Util.isOldMeterInstalled() is true, before any
                        // registration check; the done button then opens the old package's
                        // settings through mGoListener.
                        case 10:  // old meter needs to be uninstalled
                            setContentView(R.layout.metercompleted);
                            goButton = (Button) findViewById(R.id.meterdone);
                            goButton.setText(R.string.mx_done);

                            TextView mtv = (TextView) findViewById(R.id.meter_done_tv);
                            mtv.setText(R.string.meter_uninstall_old_meter);

                            goButton.setOnClickListener(mGoListener); 
                            goButton.requestFocus();
                            break;

                        case 11:
                            setContentView(R.layout.metercompleted);
                            goButton = (Button) findViewById(R.id.meterdone);
                            // Both texts come from FAIL_MSG_BUTTON and FAIL_MSG_TEXT; this screen
                            // follows a registration response of 11.
                            goButton.setText(regInfo.getStringValue("FAIL_MSG_BUTTON"));
                            mtv = (TextView) findViewById(R.id.meter_done_tv); 
                            mtv.setText(regInfo.getStringValue("FAIL_MSG_TEXT"));
                            goButton.setOnClickListener(mGoListener); 
                            goButton.requestFocus();
                            break;

                        default:
                            // Numbers without a case go to Handler's default handleMessage, which
                            // shows nothing.
                            super.handleMessage(msg);
                    }
                } catch (Exception e) {
                    // The catch keeps a failed screen from crashing the activity; the user stays
                    // on whatever layout was already shown.
                    Log.e("_METER_LOG_", " Meter - handleMessage  - got exception  " + e);
                }
            }
        };

    // Thread processing for Meter screen flow, part of main activity, to open UI screens
    public void run() {

        // Worker body started from onCreate, the try-again button and the dialog buttons. It
        // aligns the override flags, refreshes device state, picks a screen and posts exactly one
        // message with this activity attached; if anything throws, the failure screen 4 is posted
        // instead.
        boolean processedRegistration = false;
        int msg = -1;  // message number to send the handler

        // After these two checks set_device_no_phonenum always equals set_device_no_radio,
        // whatever it held before.
        if (MeterRegInfo.set_device_no_radio) {  // no radio means no phone number in this app
            MeterRegInfo.set_device_no_phonenum = true;
        }

        if (MeterRegInfo.set_device_no_radio == false) {  // if the device will have radio, don't show fail messge for reg when phone empty
            MeterRegInfo.set_device_no_phonenum = false;
        }

        // Any of the three override flags turns logging on for the process.
        if (MeterRegInfo.set_device_no_phonenum || 
                MeterRegInfo.set_device_no_radio || 
                MeterRegInfo.set_device_to_have_bad_phone_number) {  // setting for no phone means logging
            MeterRegInfo.setLoggingFlag(true);
        }     	        

        try {
            // Must run before setDestinationScreen, which reads meterRegistered, isTablet and
            // phoneNumber as set here.
            getDeviceParameters();

            msg = setDestinationScreen();

            if (MeterRegInfo.LOGGING_FLAG) {
                Log.d("_METER_LOG_", "chose msg:" + msg);
            }

            // Reached only when both calls returned, so a throw anywhere above leaves this false
            // and forces screen 4.
            processedRegistration = true;
        } catch (Exception e) {
            Log.e("_METER_LOG_", "Exception when setting UI:" +e);
        }

        if (processedRegistration == false) {
            msg = 4;
        }

        // Message.obtain ties the message to handler, so handleMessage runs on the UI thread; obj
        // is this activity, which case 1 finishes.
        Message m = Message.obtain(handler, msg , this);

        handler.sendMessage(m);
    }

    /**
     * Accepts any non-null string of at least two characters; no digit or format check is made
     * here (the dialogs do that). For example "7" fails and "12" passes.
     */
    public boolean isCodeValid(String code)
    {
        if (code == null || code.length() < 2) return false;
        return true;
    }

    /**
     * Refreshes the static device state used by setDestinationScreen: the registered flag,
     * old-meter presence, isTablet and the phoneNumber to register with. On an unregistered
     * install it first copies configuration from the settings provider via loadConfigValues.
     */
    public void getDeviceParameters()
    {
        Context appContext = getApplicationContext();

        // Runs only when MeterRegInfo holds no preferences yet, and sets them up exactly as
        // onCreate does.
        if (MeterRegInfo.getSharedPreferences() == null) 
        {
            // Close it even if no change is made
            SharedPreferences mPrefs = appContext.getSharedPreferences("MeterPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = mPrefs.edit(); 
            ed.commit();

            MeterRegInfo.setAppContext(appContext);  // provide context and preferences to the settings store
            MeterRegInfo.setSharedPreferences(mPrefs); 
        }

        MeterRegInfo regInfo = new MeterRegInfo();


        isOldMeterInstalled = Util.isOldMeterInstalled();

        // Reset first so a stale true from an earlier run cannot survive a cleared
        // INSTALL_DIR_REG_VALUE.
        meterRegistered = false;

        if (regInfo.getValue("INSTALL_DIR_REG_VALUE") > 0) {
            meterRegistered = true;
        }

        // Configuration is copied only before the first registration, so later changes in the
        // settings provider are not picked up once INSTALL_DIR_REG_VALUE is set.
        if (meterRegistered == false) {  // new installation
            loadConfigValues();  
        }

        TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);

        int pType = tm.getPhoneType();

        // Override flag forcing the no-radio path regardless of the real phone type.
        if (MeterRegInfo.set_device_no_radio) {
            pType = TelephonyManager.PHONE_TYPE_NONE;
            if (MeterRegInfo.LOGGING_FLAG) Log.i("_METER_LOG_","radio set to null");
        }

        if (pType == TelephonyManager.PHONE_TYPE_NONE) { // assume tablets and things with no radio vs no phone num
            isTablet = true;
        }

        manualPhoneNumber = regInfo.getStringValue("CLIENT_PHONE_NUMBER_REG_VALUE");  
        // getLine1Number can return null or an empty string when the SIM does not expose a number;
        // registerMeter rejects anything shorter than two characters.
        phoneNumber = tm.getLine1Number();

        // Override flag: a device that does report a number gets MeterRegInfo.bad_phone_number
        // instead.
        if (MeterRegInfo.set_device_to_have_bad_phone_number && phoneNumber != null) {
            phoneNumber = MeterRegInfo.bad_phone_number;
        }

        if (MeterRegInfo.set_device_no_phonenum) {  // set phone to no info
            phoneNumber = null;
            if (MeterRegInfo.LOGGING_FLAG) Log.i("_METER_LOG_","overriding phone number to null");
        }

        // A manual entry wins over every device value and override flag because it is applied
        // last; an all-space entry counts as blank and is ignored.
        if (manualPhoneNumber != null && manualPhoneNumber.trim().length() > 0) {  // user manually entered phone number
            phoneNumber = manualPhoneNumber;
        }
    }

    /**
     * Builds the query suffix "&token=..." appended to the panel URL. It asks the time-check page
     * for its X-ServerTime header, encrypts the header bytes with an RC4 instance keyed by
     * Network.KEY, and Base64-encodes the result so it can travel as URL text. It makes a blocking
     * request and is called from setDestinationScreen on the worker thread.
     */
    public String getRegToken() {
        String strServer = "";
        // Util.isTestEnv() picks the test host; the request uses plain HTTP on the default port.
        if (Util.isTestEnv()) {
            strServer = "test.meter-panel.example";
        } else {
            strServer = "www.meter-panel.example";
        }
        String strResource = "/TimeCheck.aspx";

        String url = "http://" + strServer + strResource;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);

        // The prefix is written first, so every return value starts with "&token=" whether or not
        // a token follows.
        StringBuffer buf = new StringBuffer();
        buf.append("&token=");

        try {
            // Any failure here, such as no response, no X-ServerTime header or an encoding error,
            // jumps to the catch, which appends TOKEN_FAIL instead.
            Header token = httpclient.execute(httpget).getFirstHeader("X-ServerTime");
            String tokenValue = token.getValue();

            // An empty header value appends nothing, leaving the result as just "&token=".
            if( (token != null) && (tokenValue.length() > 0) ) {
                //use the ArC4 encrytor to encrypt the server time
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                RC4 arc4Encrytor = new RC4();
                arc4Encrytor.setKey(Network.KEY);
                // The length passed is the string's character count, which equals the byte count
                // when the header text is plain ASCII.
                arc4Encrytor.encrypt(tokenValue.getBytes(), 0, outputStream, 0, tokenValue.length());
                //Perform a Base64 encoding here to transmit the token as a HTTP URL param
                byte[] encryptedToken = outputStream.toByteArray();
                outputStream.close();
                // Base64 turns the binary ciphertext into text that can be concatenated into the
                // URL string built by setDestinationScreen.
                String encodedToken = new String(Base64.encodeBase64(encryptedToken));
                buf.append(encodedToken);
            }
        } catch (Exception e) {
            Log.e("_METER_LOG_", "Error getting REG token");
            buf.append(TOKEN_FAIL);  // used if the time check fails
        }
        // Reached on both the success path and the caught-failure path, so the client's
        // connections are released either way.
        httpclient.getConnectionManager().shutdown();  // releases the connection

        return buf.toString(); 
    }

    // Determines which screen to start with depending on the state if the meter
    public int setDestinationScreen()
    {
        // Chooses the screen number for the handler from currentScreen, the persisted try count
        // and device state, registering with the server on the way where needed. The checks below
        // each test currentScreen (not destination), so at most one applies; a currentScreen of 11
        // matches none and leaves the default 4. Example on a phone with limit 3: screen 0
        // auto-registers and fails, giving 2; the entered number is tried, giving 4; try again
        // gives 2; after the third counted attempt the result is 5.
        if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Selecting Destination Screen, reg tries=" +registrationTries);

        int destination = -1;

        // Checked before anything else, so an installed old meter overrides all registration
        // state; currentScreen is left unchanged on this path.
        if (Util.isOldMeterInstalled()) {  // requires uninstalling
            destination = 10;
        } else {
            MeterRegInfo regInfo = new MeterRegInfo(); 
            Context appContext = getApplicationContext();  

            // Current screen is selected using persistent data
            destination = 4;  // Register fail screen
            // Re-read from preferences each run, so increments the dialogs' negative buttons made
            // on the UI thread are seen here.
            registrationTries = regInfo.getValue("REGISTER_TRIES_REG_VALUE");

            if (MeterRegInfo.LOGGING_FLAG) {
                Log.d("_METER_LOG_","reg tries=" +registrationTries);
                Log.d("_METER_LOG_","currentScreen=" +currentScreen);
                Log.d("_METER_LOG_","phoneNumber:" +phoneNumber);
                Log.d("_METER_LOG_","manualPhoneNumber:" +manualPhoneNumber);
            }

            if (MeterRegInfo.LOGGING_FLAG) {
                Log.d("_METER_LOG_", "isRegistered:" + meterRegistered);
                Log.d("_METER_LOG_", "registerTryCount:" + registrationTries);
                Log.d("_METER_LOG_", "manualPhoneNumber:" + manualPhoneNumber);
            }

            // 0 is the starting value of currentScreen, so this branch handles the first decision
            // in the process.
            if (currentScreen == 0) {
                // if meter is fully registered, launch user's panel
                if (meterRegistered) {
                    // Built-in panel address, replaced by MOBILE_PANEL_URL_REG_VALUE when that
                    // value starts with "http".
                    String strMemberPage = "https://www.meter-panel.example/sso.aspx?guid=";

                    String tmpMemberPage = regInfo.getStringValue("MOBILE_PANEL_URL_REG_VALUE");

                    if (tmpMemberPage.startsWith("http"))  { 
                        strMemberPage = tmpMemberPage; // use the configured value
                    }

                    String strUserId = regInfo.getStringValue("USER_ID_REG_VALUE");
                    // The user id is appended straight after the page address, which by default
                    // ends in "guid=", then getRegToken's "&token=..." suffix; building it makes a
                    // blocking request.
                    strURL = strMemberPage + strUserId + getRegToken();

                    if (MeterRegInfo.LOGGING_FLAG) {
                        Log.d("_METER_LOG_", "jump to url:" + strURL);
                    }

                    Intent meterServiceIntent = new Intent(appContext, MxrService.class);
                    // The meter service is started on the registered path before the panel is
                    // opened.
                    appContext.startService(meterServiceIntent); 

                    destination = 1;   // MobilePanel URL

                    // 9 replaces 1 when the permission is required but missing, so the user is
                    // sent toward settings instead of the panel.
                    if (Util.requiresUsagePermission()) {
                        if (!Util.hasUsagePermission()) {
                            destination = 9;   // UI for permission requirement popup
                        }
                    } 
                } else {  // meter not registered
                    // Devices without a radio never auto-register; they go to the code dialog
                    // until the try limit is reached.
                    if (isTablet == true) {
                        // no phone so 'must register'
                        if (registrationTries < maxRegistrationTries) {
                            destination = 8;  // Registration code dialog
                        } else {
                            destination = 5;  // max registration attempts
                        }
                    } else { // not a tablet
                        // Attempt registration with current phone number
                        if (MeterRegInfo.LOGGING_FLAG) Log.e("_METER_LOG_", "Attempting initial reg with phone:" +phoneNumber);

                        if (registrationTries < maxRegistrationTries) {
                            // Uses the number prepared by getDeviceParameters; a null or
                            // one-character number returns -1 without counting a try.
                            int registered = registerMeter(phoneNumber);
                            // Responses 0 and 6 both count as success; INSTALL_DIR_REG_VALUE = 1
                            // is what later runs read as registered.
                            if (registered == 0 || registered == 6) {
                                regInfo.setValue("INSTALL_DIR_REG_VALUE", 1);
                                destination = 3;  // Complete
                                Intent meterServiceIntent = new Intent(appContext, MxrService.class);
                                appContext.startService(meterServiceIntent); 
                            } else {
                                // registerMeter counts a try only for a usable number, so for a
                                // typical device number this undoes that increment and the stored
                                // count goes 0, 1, back to 0, leaving this automatic attempt
                                // uncounted.
                                if (phoneNumber != null) {
                                    registrationTries--;  // the initial automatic attempt does not count
                                    regInfo.setValue("REGISTER_TRIES_REG_VALUE", registrationTries);
                                }

                                // Response 11 gets its own message screen; every other failure,
                                // including -1 for a missing number, goes to the phone prompt 2.
                                if (registered == 11) {
                                    destination = 11;  // carrier fail
                                } else {
                                    destination = 2;   // No SIM or other error
                                }
                            }
                        } else {
                            destination = 5;  // Max Attempts
                        }
                    }
                }
            }

            // When a run starts with currentScreen 9, 3 or 1 and the meter is registered, the same
            // panel logic as screen 0 applies.
            if ((currentScreen == 9 || currentScreen == 3 || currentScreen == 1) && meterRegistered) {
                String strMemberPage = "https://www.meter-panel.example/sso.aspx?guid=";

                String tmpMemberPage = regInfo.getStringValue("MOBILE_PANEL_URL_REG_VALUE");

                if (tmpMemberPage.startsWith("http"))  { 
                    strMemberPage = tmpMemberPage; // use the configured value
                }

                String strUserId = regInfo.getStringValue("USER_ID_REG_VALUE");
                strURL = strMemberPage + strUserId + getRegToken();

                if (MeterRegInfo.LOGGING_FLAG) {
                    Log.d("_METER_LOG_", "jump to url:" + strURL);
                }

                Intent meterServiceIntent = new Intent(appContext, MxrService.class);
                appContext.startService(meterServiceIntent); 

                destination = 1;   // MobilePanel URL

                if (Util.requiresUsagePermission()) {
                    if (!Util.hasUsagePermission()) {
                        destination = 9;   // UI for permission requirement popup
                    }
                }
            }

            // After a phone or code dialog (2 or 8) each run makes one counted attempt; the limit
            // is checked after the attempt, so the third failure with a limit of 3 gives 5 rather
            // than 4.
            if (currentScreen == 2 || currentScreen == 8) {
                int registered = registerMeter(phoneNumber);

                if (registered == 0 || registered == 6) {
                    destination = 3;  // Complete
                    // Writing the registered marker here means the next getDeviceParameters sets
                    // meterRegistered and the panel path is taken.
                    regInfo.setValue("INSTALL_DIR_REG_VALUE", 1);
                    Intent meterServiceIntent = new Intent(appContext, MxrService.class);
                    appContext.startService(meterServiceIntent); 
                } else {
                    if (registered == 11) {
                        destination = 11;  // carrier fail
                    } else if (registrationTries < maxRegistrationTries) {
                        destination = 4;   // Register Fail
                    } else {
                        destination = 5;   // Max Attempts
                    }
                }
            }

            if (currentScreen == 4) {
                // The failure screen never registers directly; the next run only re-prompts with
                // the dialog that matches the device type.
                if (isTablet == true) {
                    // no phone so 'must register'
                    destination = 8;  // Registration code dialog
                } else {
                    destination = 2;  // Need phone
                }
            }

            // Once at 5, every later run in this process stays there.
            if (currentScreen == 5) {
                destination = 5;  // Max Attempts
            }	        

            if (currentScreen == 7) {
                destination = 7;  // Previous Install
            }

            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","destination=" +destination);

            // Saved only on this non-old-meter path; the next worker run branches on it.
            currentScreen = destination;
        }

        return destination;
    }


    @Override
        protected void onDestroy()
        {
            super.onDestroy(); 
        }

    @Override
        protected void onResume() {
            super.onResume(); 
        }

    @Override
        protected void onPause() {
            super.onPause(); 
        }

    // Creates the dialog message boxes
    @Override
        protected Dialog onCreateDialog(int id) {
            // Called by the Activity the first time showDialog is used with each id; the returned
            // dialog is cached and reshown, which is why both OK handlers clear the text field
            // after reading it. In both dialogs the negative button counts a try, the positive
            // button stores a valid number, and each starts a new worker run that picks the next
            // screen.
            Dialog dialog = null;

            switch(id) {
                case DIALOG_PHONENUM_OR_CODE:
                    if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Showing DIALOG_PHONENUM_OR_CODE");
                    LayoutInflater factory = LayoutInflater.from(this);
                    // The inflated alert_dialog layout is cast directly, so its root view must be
                    // an EditText.
                    final EditText textEntryView = (EditText) factory.inflate(R.layout.alert_dialog, null);
                    dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.alert_dialog_enter_phonenum_or_code)
                        .setCancelable(false)
                        .setView(textEntryView)
                        .setNegativeButton(R.string.alert_dialog_dont_have_code, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked miss button */
                                    registrationTries++;

                                    // Declining counts as a used try and is persisted before the
                                    // worker rereads it; the rerun sees currentScreen 2 and
                                    // attempts with whatever number getDeviceParameters finds.
                                    // With the count at 2, declining makes it 3 and the next
                                    // result is 5.
                                    MeterRegInfo regInfo = new MeterRegInfo();
                                    regInfo.setValue("REGISTER_TRIES_REG_VALUE", registrationTries);

                                    // Launch the meterThread again to bring up the correct screen
                                    Thread meterThread = new Thread(null, Meter.this, "meter-activity");
                                    meterThread.start(); 
                                }
                                })
                        .setPositiveButton(R.string.mx_done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked OK so do some stuff */
                                    MeterRegInfo regInfo = new MeterRegInfo();

                                    CharSequence phoneNumber = textEntryView.getText();

                                    if (MeterRegInfo.LOGGING_FLAG)  Log.d("_METER_LOG_","Meter: onCreateDialog got text  - " + phoneNumber.toString());

                                    // Accepts only the digits 0-9 and at least 8 of them:
                                    // "12345678" is stored, "1234-5678" stops at the '-', and
                                    // "1234567" is too short. An empty entry passes the character
                                    // loop trivially but fails the length test.
                                    char[] numberChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
                                    StringBuffer phone = new StringBuffer(phoneNumber.toString());

                                    boolean valid = true;
                                    for (int i = 0; i < phone.length(); i++) {
                                        boolean validchar = false;

                                        for (int y = 0; y < numberChars.length; y++) {
                                            if (numberChars[y] == phone.charAt(i)) {
                                                validchar = true;
                                            }
                                        }

                                        if (validchar == false) {
                                            valid = false;
                                            break;
                                        }
                                    }

                                    // Rejected input is discarded without storing; the rerun then
                                    // uses the device number or a number saved earlier.
                                    if (valid == true && phone.length() >= 8) {
                                        regInfo.setStringValue("CLIENT_PHONE_NUMBER_REG_VALUE",phoneNumber.toString());
                                        if (MeterRegInfo.LOGGING_FLAG)  Log.d("_METER_LOG_","Meter: Register - saved phoneNumber " + phoneNumber.toString());
                                        textEntryView.setText(null);
                                    } else { // bad code 
                                        textEntryView.setText(null);
                                    }

                                    // Set on every OK press, whether or not the entry was
                                    // accepted.
                                    regInfo.setValue("MANUAL_PHONE_REG_VALUE", 1);  // mark that a manual entry was made

                                    // Launch the meterThread again to bring up the correct screen
                                    Thread meterThread = new Thread(null, Meter.this, "meter-activity");
                                    // The new run sees currentScreen 2 and attempts registration
                                    // with the number just saved, since getDeviceParameters gives
                                    // a non-blank manual entry priority.
                                    meterThread.start(); 
                                }
                                })
                        .create();
                    break;

                case DIALOG_CODE:  // registration code dialog box (devices without a radio)
                    // Handled like the phone dialog: the entry is validated as digits and saved
                    // under the same CLIENT_PHONE_NUMBER_REG_VALUE key, so a code is registered
                    // exactly like a phone number.
                    LayoutInflater factoryDC = LayoutInflater.from(this);
                    final EditText textEntryViewDC = (EditText) factoryDC.inflate(R.layout.alert_dialog, null);
                    dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.alert_dialog_enter_code)
                        .setView(textEntryViewDC)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_dialog_dont_have_code, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked miss button */
                                    registrationTries++;
                                    // As in the phone dialog, declining uses up a try; with
                                    // currentScreen 8 the rerun goes through the same attempt
                                    // branch as screen 2.
                                    MeterRegInfo regInfo = new MeterRegInfo();
                                    regInfo.setValue("REGISTER_TRIES_REG_VALUE", registrationTries);

                                    // Launch the meterThread again to bring up the correct screen
                                    Thread meterThread = new Thread(null, Meter.this, "meter-activity");
                                    meterThread.start(); 
                                }
                                })
                        .setPositiveButton(R.string.mx_done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked OK so do some stuff */
                                    MeterRegInfo regInfo = new MeterRegInfo();

                                    CharSequence phoneNumber = textEntryViewDC.getText();

                                    if (MeterRegInfo.LOGGING_FLAG)  Log.d("_METER_LOG_","Meter: onCreateDialog got text  - " + phoneNumber.toString());


                                    char[] numberChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
                                    StringBuffer phone = new StringBuffer(phoneNumber.toString());

                                    boolean valid = true;
                                    for (int i = 0; i < phone.length(); i++) {
                                        boolean validchar = false;

                                        for (int y = 0; y < numberChars.length; y++) {
                                            if (numberChars[y] == phone.charAt(i)) {
                                                validchar = true;
                                            }
                                        }

                                        if (validchar == false) {
                                            valid = false;
                                            break;
                                        }
                                    }

                                    // Same rule as the phone dialog: only digits, and at least 8
                                    // of them.
                                    if (valid == true && phone.length() >= 8) {
                                        regInfo.setStringValue("CLIENT_PHONE_NUMBER_REG_VALUE",phoneNumber.toString());
                                        if (MeterRegInfo.LOGGING_FLAG)  Log.d("_METER_LOG_","Meter: Register - saved phoneNumber " + phoneNumber.toString());
                                        textEntryViewDC.setText(null);
                                    } else { // bad code 
                                        textEntryViewDC.setText(null);
                                    }

                                    regInfo.setValue("MANUAL_PHONE_REG_VALUE", 1);  // mark that a manual entry was made

                                    // Launch the meterThread again to bring up the correct screen
                                    Thread meterThread = new Thread(null, Meter.this, "meter-activity");
                                    // Restarts the worker, which now registers with the saved
                                    // code.
                                    meterThread.start(); 
                                }
                                })
                        .create();
                    break;

            }

            // null for any id other than the two dialog constants.
            return dialog;
        }

    /**
     * Boolean variant of the registration call: it takes the number from
     * CLIENT_PHONE_NUMBER_REG_VALUE or, if that has fewer than 2 characters, from the device with
     * the same override flags, and stores a device number for later. Success means a server
     * response of 0 or 6; any exception yields false. It does not touch registrationTries.
     */
    public boolean registerMeter_old()
    {
        boolean registrationStatus = false;

        try {
            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: Register Start ");
            MeterRegInfo regInfo = new MeterRegInfo();
            Context appContext = getApplicationContext();
            String strServer = null; 
            String strServerResource = null;
            int port = 80;
            Network m_network = null;

            String strGUID = regInfo.getStringValue("USER_ID_REG_VALUE");

            // A GUID is made once and kept both in preferences and in the contacts settings
            // provider, so later calls reuse the same id.
            if (strGUID.length() == 0)
            {  
                strGUID = CreateGUID();
                strGUID = CompressGUID(strGUID);
                regInfo.setStringValue("USER_ID_REG_VALUE", strGUID);

                Contacts.Settings.setSetting(getContentResolver(), "Nordanix", "USER_ID_REG_VALUE", strGUID);
            }


            TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber = regInfo.getStringValue("CLIENT_PHONE_NUMBER_REG_VALUE");  // phone value possibly entered manually

            if (phoneNumber == null || phoneNumber.length() < 2) {
                phoneNumber = tm.getLine1Number();  // pull from device

                if (MeterRegInfo.set_device_to_have_bad_phone_number && phoneNumber != null) {
                    phoneNumber = MeterRegInfo.bad_phone_number;
                }

                if (MeterRegInfo.set_device_no_phonenum) {
                    phoneNumber = null;
                    Log.i("_METER_LOG_","phone number set to null");
                }

                if (phoneNumber != null) { // Only store if a phone number is present
                    regInfo.setStringValue("CLIENT_PHONE_NUMBER_REG_VALUE",phoneNumber);
                }
            }

            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: Register - got phoneNumber " + phoneNumber);

            strServerResource = "/meterconfirmphone.aspx";
            // Host selection: an empty value or the first named host becomes the default host, the
            // second named host becomes the test host, and in those three cases port 80 and the
            // default resource are stored with it; any other host keeps its stored resource and
            // port.
            strServer = regInfo.getStringValue("POST_SERVER_HOST_REG_VALUE");

            // need to default to correct values before setting
            if (strServer.length() == 0) {
                strServer = "www.meter-panel.example";
                regInfo.setStringValue("POST_SERVER_HOST_REG_VALUE", strServer);
                regInfo.setValue("POST_SERVER_PORT_REG_VALUE", port);
                regInfo.setStringValue("POST_SERVER_RESOURCE_REG_VALUE", strServerResource);
            } else if (strServer.equalsIgnoreCase("mobile.study-host.example")) {
                strServer = "www.meter-panel.example";
                regInfo.setStringValue("POST_SERVER_HOST_REG_VALUE", strServer);
                regInfo.setValue("POST_SERVER_PORT_REG_VALUE", port);
                regInfo.setStringValue("POST_SERVER_RESOURCE_REG_VALUE", strServerResource);
            } else if (strServer.equalsIgnoreCase("mobile-tst.study-host.example")) {
                strServer = "test.meter-panel.example";
                regInfo.setStringValue("POST_SERVER_HOST_REG_VALUE", strServer);
                regInfo.setValue("POST_SERVER_PORT_REG_VALUE", port);
                regInfo.setStringValue("POST_SERVER_RESOURCE_REG_VALUE", strServerResource);
            } else {  // value set externally
                strServerResource = regInfo.getStringValue("POST_SERVER_RESOURCE_REG_VALUE");
                port = regInfo.getValue("POST_SERVER_PORT_REG_VALUE");
            }

            // Register the user with the server
            m_network = new Network();
            m_network.initialize(MeterRegInfo.POST_ZIP_FLAG);		
            m_network.setConnection(strServer, strServerResource, port);			
            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Registering Meter with guid=" +strGUID + ",num:" +phoneNumber);    	

            // Blocking call made on the caller's thread; the returned code is only compared with 0
            // and 6 below.
            int response = m_network.sendMeterRegistration(strGUID, phoneNumber);

            if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Network: reg response value:" + response);

            if (response == 0 || response == 6) {
                registrationStatus = true;
            } 
        } catch (Exception m) {
            Log.e("_METER_LOG_", "Meter registerMeter : got Exception " + m);
        }

        return registrationStatus;
    }

     /**
      * Builds 32 hex characters from four SecureRandom ints, each left-padded to 8 digits (0x1a2b
      * becomes "00001a2b"), then sets position 12 to '4' and position 16 to '8', the version and
      * variant places in a random UUID's hex text.
      */
     private String CreateGUID() {

         SecureRandom rand = new SecureRandom();
         StringBuffer out = new StringBuffer(32);

         for (int i = 0; i < 4 ; i ++) {
             int randnum = rand.nextInt();
             // Negative ints already give 8 hex digits; only non-negative ones can come out
             // shorter.
             String randHex = Integer.toHexString(randnum);
             while (randHex.length() < 8) {randHex = "0"+randHex;}
             out = out.append(randHex);
         }

         out.setCharAt(12,'4');  // versioning
         out.setCharAt(16,'8');  // versioning

        if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: CreateGUID =  " + out.toString());
 
         return out.toString();
     }

     // packs each group of three hex digits into two characters of b64list
     private String CompressGUID(String inVal) {

         StringBuffer outVal = new StringBuffer();

         int[] vals = new int[3];

         // Walks positions 0, 3, ..., 30, eleven groups in all; for a 32-character input the last
         // group has one real digit and two zero pads, so the output is 22 characters.
         for (int i=0; i<33; i= i+3) {

             for (int j = 0; j<=2; j++) {
                 if(i+j < inVal.length()) {
                     // Input must be hex: Character.digit returns -1 for any other character,
                     // which can make the charAt lookups below throw.
                     vals[j] = Character.digit(inVal.charAt(i+j), 16);
                 } else {
                     vals[j] = 0;
                 }
             }

             // The third digit's top two bits go to bits 4-5 of the first value and its low two
             // bits to bits 4-5 of the second, keeping each in 0..63. Example "abc": 10 + ((12 &
             // 0xc) << 2) = 58, giving 'W', and 11 + ((12 & 0x3) << 4) = 11, giving 'b'.
             vals[0] = vals[0] + ((vals[2] & 0xc) << 2);
             vals[1] = vals[1] + ((vals[2] & 0x3) << 4);
             outVal.append(b64list.charAt(vals[0]));
             outVal.append(b64list.charAt(vals[1]));
         }

         return outVal.toString();
     }

    /**
     * Copies configuration from the contacts settings provider, under one fixed account name, into
     * MeterRegInfo's preferences key by key; a missing or empty setting leaves the stored value as
     * it was. It is called only for unregistered installs. The whole body shares one try, so a
     * non-numeric port, timeout or timer value throws NumberFormatException and the keys after it
     * are skipped.
     */
    private void loadConfigValues() {

        if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues START : ");

        try {		
            MeterRegInfo regInfo = new MeterRegInfo();
            final ContentResolver resolver = getContentResolver();
            String setting = "";  // string value returned from settings provider

            // get meter info values
            //****************************************//
            // get LOGGING_FLAG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "LOGGING_FLAG_VALUE");

            // "1" or "true" in any letter case turns logging on; any other text turns it off.
            if (setting != null) {
                if (setting.equalsIgnoreCase("1")) {
                    Log.d("_METER_LOG_","Meter: Logs");
                    MeterRegInfo.LOGGING_FLAG = true; 
                } else if (setting.equalsIgnoreCase("true")) {
                    Log.d("_METER_LOG_","Meter: Logs");
                    MeterRegInfo.LOGGING_FLAG = true; 
                } else {
                    Log.d("_METER_LOG_","Meter: ! Logs");
                    MeterRegInfo.LOGGING_FLAG = false; 
                }
            } else {
                // A missing setting also turns logging off, overriding an earlier
                // setLoggingFlag(true) from run() for the rest of this process.
                MeterRegInfo.LOGGING_FLAG = false; 
            }

            regInfo.setBooleanValue("MeterRegInfo.LOGGING_FLAG", MeterRegInfo.LOGGING_FLAG); 

            //****************************************//
            // get MOBILE_PANEL_URL_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "MOBILE_PANEL_URL_REG_VALUE");

            // Only values that start with "http" are copied, the same test setDestinationScreen
            // applies before using the panel URL.
            if ((setting != null) && (setting.startsWith("http")))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : MOBILE_PANEL_URL_REG_VALUE with value " +setting);
                regInfo.setStringValue("MOBILE_PANEL_URL_REG_VALUE", setting); 
            }

            //****************************************//
            // get USER_ID_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "USER_ID_REG_VALUE");

            // registerMeter and registerMeter_old write a newly made GUID to this same setting, so
            // a value found here is reused instead of generating another.
            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : USER_ID_REG_VALUE with value " +setting);

                regInfo.setStringValue("USER_ID_REG_VALUE", setting); 
            }

            //****************************************//
            // get POST_SERVER_HOST_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "POST_SERVER_HOST_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : POST_SERVER_HOST_REG_VALUE with value " +setting);

                regInfo.setStringValue("POST_SERVER_HOST_REG_VALUE", setting); 
            }

            //****************************************//
            // get POST_SERVER_RESOURCE_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "POST_SERVER_RESOURCE_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : POST_SERVER_RESOURCE_REG_VALUE with value " +setting);
                regInfo.setStringValue("POST_SERVER_RESOURCE_REG_VALUE", setting); 
            }

            //****************************************//
            // get POST_SERVER_PORT_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "POST_SERVER_PORT_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : POST_SERVER_PORT_REG_VALUE with value " +setting);
                // parseInt accepts only a plain decimal integer: "8080" works, while "8080 "
                // throws and ends the copy for all later keys.
                regInfo.setValue("POST_SERVER_PORT_REG_VALUE", Integer.parseInt(setting)); 
            }

            //****************************************//
            // get CONFIG_SERVER_HOST_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "CONFIG_SERVER_HOST_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : CONFIG_SERVER_HOST_REG_VALUE with value " +setting);
                regInfo.setStringValue("CONFIG_SERVER_HOST_REG_VALUE", setting); 
            }

            //****************************************//
            // get CONFIG_SERVER_RESOURCE_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "CONFIG_SERVER_RESOURCE_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : CONFIG_SERVER_RESOURCE_REG_VALUE with value " +setting);
                regInfo.setStringValue("CONFIG_SERVER_RESOURCE_REG_VALUE", setting); 
            }

            //****************************************//
            // get CONFIG_SERVER_PORT_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "CONFIG_SERVER_PORT_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : CONFIG_SERVER_PORT_REG_VALUE with value " +setting);
                regInfo.setValue("CONFIG_SERVER_PORT_REG_VALUE", Integer.parseInt(setting)); 
            }

            //****************************************//
            // get TIMEOUT_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "TIMEOUT_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : TIMEOUT_REG_VALUE with value " +setting);
                regInfo.setValue("TIMEOUT_REG_VALUE", Integer.parseInt(setting)); 
            }

            //****************************************//
            // get SEND_DATA_TIME_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "SEND_DATA_TIME_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: loadConfigValues processing   : SEND_DATA_TIME_REG_VALUE with value " +setting);
                regInfo.setValue("SEND_DATA_TIME_REG_VALUE", Integer.parseInt(setting)); 
            }

            //****************************************//
            // get BROWSER_EVENT_TIMER_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "BROWSER_EVENT_TIMER_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_"," Meter - loadConfigValues processing   : BROWSER_EVENT_TIMER_REG_VALUE with value " +setting);
                regInfo.setValue("BROWSER_EVENT_TIMER_REG_VALUE", Integer.parseInt(setting)); 
            }

            //****************************************//
            // get BROWSER_EVENT_IDLE_REG_VALUE value      
            //****************************************//
            setting = Contacts.Settings.getSetting(resolver, "Nordanix", "BROWSER_EVENT_IDLE_REG_VALUE");

            if ((setting != null) && (setting.length() > 0))
            {	
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_"," Meter - loadConfigValues processing   : BROWSER_EVENT_IDLE_REG_VALUE with value " +setting);
                regInfo.setValue("BROWSER_EVENT_IDLE_REG_VALUE", Integer.parseInt(setting)); 
            } 

        } catch (Exception e) {
            // A failure leaves every key copied so far in place; nothing is rolled back.
            Log.e("_METER_LOG_","Meter: loadConfigValues got exception : " +e);
        }
    }

    /**
     * Makes one counted registration attempt and returns the server's response code, 4 if the
     * attempt throws, or -1 when pNum is null or shorter than 2 characters (no try counted). The
     * count is raised and persisted before contacting the server, so an attempt that fails on the
     * network still counts. It makes and saves a GUID on first use and resolves host, resource and
     * port as registerMeter_old does.
     */
    public int registerMeter(String pNum) {

        int response = 4; 
        Network m_network = null;
        String strServer = null; 
        String strServerResource = null;
        int port = 80;

        if (pNum != null && isCodeValid(pNum)) {

            try {
                // Raises the shared field that setDestinationScreen compares against
                // maxRegistrationTries right after this returns.
                registrationTries++; // count each valid attempt 

                MeterRegInfo regInfo = new MeterRegInfo();
                // Written before the network call, so the try is recorded even if the request then
                // throws.
                regInfo.setValue("REGISTER_TRIES_REG_VALUE", registrationTries);

                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Meter: Register Start ");

                String strGUID = regInfo.getStringValue("USER_ID_REG_VALUE");

                if (strGUID.length() == 0)
                {  
                    strGUID = CreateGUID();
                    strGUID = CompressGUID(strGUID);
                    regInfo.setStringValue("USER_ID_REG_VALUE", strGUID);
                    // The GUID is also written to the settings provider, where loadConfigValues
                    // looks for it on an unregistered install.
                    Contacts.Settings.setSetting(getContentResolver(), "Nordanix", "USER_ID_REG_VALUE", strGUID);
                }

                strServerResource = "/meterconfirmphone.aspx";
                // Same host mapping as registerMeter_old: empty or the first named host becomes
                // the default host and the second the test host, each saving port 80 and the
                // default resource; any other host uses the stored resource and port.
                strServer = regInfo.getStringValue("POST_SERVER_HOST_REG_VALUE");

                if (MeterRegInfo.LOGGING_FLAG) {
                    Log.d("_METER_LOG_","POST_SERVER_HOST:" + strServer);
                }

                // need to default to correct values before setting
                if (strServer.length() == 0) {
                    strServer = "www.meter-panel.example";
                    regInfo.setStringValue("POST_SERVER_HOST_REG_VALUE", strServer);
                    regInfo.setValue("POST_SERVER_PORT_REG_VALUE", port);
                    regInfo.setStringValue("POST_SERVER_RESOURCE_REG_VALUE", strServerResource);
                } else if (strServer.equalsIgnoreCase("mobile.study-host.example")) {
                    strServer = "www.meter-panel.example";
                    regInfo.setStringValue("POST_SERVER_HOST_REG_VALUE", strServer);
                    regInfo.setValue("POST_SERVER_PORT_REG_VALUE", port);
                    regInfo.setStringValue("POST_SERVER_RESOURCE_REG_VALUE", strServerResource);
                } else if (strServer.equalsIgnoreCase("mobile-tst.study-host.example")) {
                    strServer = "test.meter-panel.example";
                    regInfo.setStringValue("POST_SERVER_HOST_REG_VALUE", strServer);
                    regInfo.setValue("POST_SERVER_PORT_REG_VALUE", port);
                    regInfo.setStringValue("POST_SERVER_RESOURCE_REG_VALUE", strServerResource);
                } else {  // value set externally
                    strServerResource = regInfo.getStringValue("POST_SERVER_RESOURCE_REG_VALUE");
                    port = regInfo.getValue("POST_SERVER_PORT_REG_VALUE");
                }

                if (MeterRegInfo.LOGGING_FLAG) {
                    Log.d("_METER_LOG_","Selected REG URL:" + strServer + strServerResource);
                }

                // Register the user with the server
                m_network = new Network();
                m_network.initialize(MeterRegInfo.POST_ZIP_FLAG);		
                m_network.setConnection(strServer, strServerResource, port);			
                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Registering Meter with guid=" +strGUID + ",num:" +phoneNumber);    	

                // Blocking call on the worker thread; the int it returns is passed back unchanged,
                // and setDestinationScreen treats 0 and 6 as success and 11 as its own failure
                // screen.
                response = m_network.sendMeterRegistration(strGUID, phoneNumber);

                if (MeterRegInfo.LOGGING_FLAG) Log.d("_METER_LOG_","Network: reg response value:" + response);

            } catch (Exception m) {
                // A thrown exception leaves response at its starting value 4, which callers handle
                // as an ordinary failure.
                Log.e("_METER_LOG_", "Meter registerMeter : got Exception " + m);
            }
        } else {
            // -1 marks an attempt that was never made; callers send it to the phone prompt or the
            // failure screen without a try having been counted.
            response = -1;
        }

        return response;
    }
}
