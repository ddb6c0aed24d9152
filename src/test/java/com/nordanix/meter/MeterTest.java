/*
 * Robolectric tests of the screens Meter picks at launch, each starting from the fresh state
 * MeterTestCase sets up. A test prepares the phone's number, type, settings, packages or usage
 * access, calls launch, which waits for Meter's thread and the main looper, and then clicks or
 * types through dialogs and buttons. The checks read the panel server's recorded registrations,
 * the MeterPrefs settings, the texts of the shown views and the activities and services that were
 * started or stopped.
 */
package com.nordanix.meter;

import static com.nordanix.meter.MeterStart.application;
import static com.nordanix.meter.MeterStart.awaitScreen;
import static com.nordanix.meter.MeterStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nordanix.meterc.R;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import panel.PanelServer;

public class MeterTest extends MeterTestCase {

    // A first start reads the provisioning from the contacts settings and picks a screen.
    @Test
    public void firstStartReadsTheProvisioning() throws Exception {
        // Written to the contacts settings, where a first start reads its provisioning.
        Contacts.Settings.setSetting(application().getContentResolver(), "Nordanix", "USER_ID_REG_VALUE", "provisionedGuid");
        Contacts.Settings.setSetting(application().getContentResolver(), "Nordanix", "SEND_DATA_TIME_REG_VALUE", "15");
        setLine1Number("4441234567");
        Meter meter = launch();
        assertEquals("4441234567", panel.registrations().get("provisionedGuid"));
        // The provisioned "15" is read back from the preferences as the int 15.
        assertEquals(15, new MeterRegInfo().getValue("SEND_DATA_TIME_REG_VALUE"));
        assertNotNull(meter.findViewById(R.id.meterdone));
    }

    @Test
    public void settingsFileIsPrivateSoAndroidSevenAllowsIt() throws Exception {
        // From target SDK 24 on, the platform throws on world-readable or world-writable
        // preference files, so this launch only reaches the done screen if the settings file is
        // opened as private.
        application().getApplicationInfo().targetSdkVersion = 24;  // refuses world-writable files
        setLine1Number("4441234567");
        assertNotNull(launch().findViewById(R.id.meterdone));
    }

    // A phone registers with its own number under a new GUID and starts the service.
    @Test
    public void phoneWithANumberRegistersAutomatically() throws Exception {
        setLine1Number("4441234567");
        Meter meter = launch();
        String guid = new MeterRegInfo().getStringValue("USER_ID_REG_VALUE");
        assertEquals("4441234567", panel.registrations().get(guid));
        assertEquals(guid, Contacts.Settings.getSetting(application().getContentResolver(), "Nordanix", "USER_ID_REG_VALUE"));
        // The done screen's text is the one for a device without the usage API.
        assertEquals(meter.getString(R.string.meter_msg_need_usage_no_usage_api), text(meter, R.id.meter_done_tv));
        // Registration is followed by a start of the meter service.
        assertEquals(MxrService.class.getName(), shadowOf(application()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedCarrierShowsThePanelsMessageAndDoesNotCountTheAttempt() throws Exception {
        // The 555 prefix is one that MeterTestCase has the panel server refuse.
        setLine1Number("5551234567");
        Meter meter = launch();
        assertEquals(PanelServer.REFUSAL_MESSAGE, text(meter, R.id.meter_done_tv));
        assertEquals(PanelServer.REFUSAL_BUTTON, text(meter, R.id.meterdone));
        // A refusal the server answered does not raise REGISTER_TRIES_REG_VALUE, which getValue
        // reads as 0 when it is unset.
        assertEquals(0, new MeterRegInfo().getValue("REGISTER_TRIES_REG_VALUE"));
        assertTrue(panel.registrations().isEmpty());
    }

    // A phone without a number asks for one, and registers with what is entered.
    @Test
    public void enteredNumberRegisters() throws Exception {
        // With no line-1 number set, the launch stops at the dialog that asks for a number or a
        // code.
        Meter meter = launch();
        assertEquals(meter.getString(R.string.alert_dialog_enter_phonenum_or_code), shadowOf(dialog()).getTitle());
        enter("12345678");
        assertEquals("12345678", panel.registrations().get(new MeterRegInfo().getStringValue("USER_ID_REG_VALUE")));
        assertNotNull(meter.findViewById(R.id.meterdone));
    }

    @Test
    public void tabletIsAskedForACode() throws Exception {
        TelephonyManager tm = (TelephonyManager) application().getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE makes the device a tablet, so the dialog asks for a code only.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Meter meter = launch();
        assertEquals(meter.getString(R.string.alert_dialog_enter_code), shadowOf(dialog()).getTitle());
        enter("87654321");
        assertEquals("87654321", panel.registrations().get(new MeterRegInfo().getStringValue("USER_ID_REG_VALUE")));
    }

    @Test
    public void entryOtherThanEightOrMoreDigitsIsCleared() throws Exception {
        Meter meter = launch();
        // One entry has a letter and the other only seven digits, so both are rejected.
        for (String entry : new String[] {"1234567a", "1234567"}) {
            enter(entry);
            assertEquals("", new MeterRegInfo().getStringValue("CLIENT_PHONE_NUMBER_REG_VALUE"));
            // The rejected entry is cleared both from the settings and from the dialog's field.
            assertEquals("", ((EditText) dialog().findViewById(R.id.text_entry_button)).getText().toString());
            click(meter, R.id.tryagain);  // from the registration failed screen
        }
        assertTrue(panel.registrations().isEmpty());
    }

    @Test
    public void threeAttemptsWithoutACodeShowTheMaxAttemptsScreen() throws Exception {
        Meter meter = launch();
        // Each attempt answers the dialog with the negative button. Attempts after the first go
        // back to the dialog through try again, and the third refusal leads to the maximum
        // attempts screen.
        for (int attempt = 1; attempt <= 3; attempt++) {
            if (attempt > 1) {
                click(meter, R.id.tryagain);
            }
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            awaitScreen();
        }
        assertNotNull(meter.findViewById(R.id.notifydone));
    }

    // The registration failed screen.
    @Test
    public void registerOnlineOpensTheSignUpPageAndStopsTheService() throws Exception {
        Meter meter = launchToTheRegistrationFailedScreen();
        click(meter, R.id.registerButton);
        // The sign-up page opens and the service is stopped in the same click, and the activity
        // then finishes.
        assertEquals("https://www.meter-panel.example/signup.aspx", shadowOf(application()).getNextStartedActivity().getDataString());
        assertEquals(MxrService.class.getName(), shadowOf(application()).getNextStoppedService().getComponent().getClassName());
        assertTrue(meter.isFinishing());
    }

    @Test
    public void cancelShowsTheNotInstalledScreenWhoseButtonEndsTheApp() throws Exception {
        Meter meter = launchToTheRegistrationFailedScreen();
        // Cancel leads to the not installed screen, and the button on that screen ends the app.
        click(meter, R.id.trycancel);
        click(meter, R.id.cancelNotifydone);
        assertTrue(meter.isFinishing());
    }

    // A registered device opens the member panel with a token of the server's time.
    @Test
    public void registeredDeviceOpensThePanelWithATimeToken() throws Exception {
        // Writes the settings of an already registered device straight into the preferences, so
        // that the launch skips registration.
        register("panelGuid");
        // Seconds, the unit that the decrypted token is compared in.
        long now = System.currentTimeMillis() / 1000;
        Meter meter = launch();
        String prefix = "https://www.meter-panel.example/sso.aspx?guid=panelGuid&token=";
        String url = shadowOf(application()).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith(prefix));
        // The token is undone the way it was made: Base64 decoding, then RC4 with Network.KEY,
        // giving the server's time in seconds as decimal text.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Network.KEY.getBytes(), "ARCFOUR"));
        long serverTime = Long.parseLong(new String(rc4.doFinal(Base64.getDecoder().decode(url.substring(prefix.length())))));
        // Five seconds leave room for the time between taking now and the server answering.
        assertTrue(Math.abs(serverTime - now) <= 5);
        assertNotNull(shadowOf(application()).getNextStartedService());
        assertTrue(meter.isFinishing());
    }

    @Test
    public void failedTimeCheckGivesTheFailToken() throws Exception {
        register("panelGuid");
        // With the server stopped, the time check fails and the URL carries the fixed token that
        // this assertion expects.
        panel.stop();
        launch();
        assertTrue(shadowOf(application()).getNextStartedActivity().getDataString().endsWith("&token=bsw/nEHHPZUDAQ=="));
    }

    @Test
    public void usageAccessNeededWithoutItsSettingsScreenPointsToSecuritySettings() throws Exception {
        register("panelGuid");
        // Usage access is set to MODE_IGNORED, so hasUsagePermission reads false.
        denyUsageAccess();
        Meter meter = launch();
        assertEquals(meter.getString(R.string.meter_perm_usage_req_msg_default_no_usage_api), text(meter, R.id.meter_done_tv));
        assertEquals(meter.getString(R.string.meter_perm_usage_req_button_default), text(meter, R.id.meterdone));
        click(meter, R.id.meterdone);
        assertEquals("android.settings.SECURITY_SETTINGS", shadowOf(application()).getNextStartedActivity().getAction());
    }

    @Test
    public void usageAccessNeededOpensItsSettingsScreen() throws Exception {
        register("panelGuid");
        denyUsageAccess();
        Intent usageSettings = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
        // Resolving the usage access intent makes usageAccessMenuWorks true, which selects the
        // message that opens that settings screen instead of the security settings.
        shadowOf(application().getPackageManager()).addResolveInfoForIntent(usageSettings, new ResolveInfo());
        Meter meter = launch();
        assertEquals(meter.getString(R.string.meter_perm_usage_req_msg_default), text(meter, R.id.meter_done_tv));
        click(meter, R.id.meterdone);
        assertEquals(usageSettings.getAction(), shadowOf(application()).getNextStartedActivity().getAction());
        assertTrue(meter.isFinishing());
    }

    // An earlier meter still installed is to be uninstalled first.
    @Test
    public void earlierMeterOpensItsAppDetailsToUninstall() throws Exception {
        PackageInfo oldMeter = new PackageInfo();
        oldMeter.packageName = "com.nordanix.meter";
        // A package named like the earlier meter is installed, which isOldMeterInstalled detects.
        shadowOf(application().getPackageManager()).installPackage(oldMeter);
        Meter meter = launch();
        assertEquals(meter.getString(R.string.meter_uninstall_old_meter), text(meter, R.id.meter_done_tv));
        click(meter, R.id.meterdone);
        Intent settings = shadowOf(application()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.nordanix.meter", settings.getDataString());
        assertTrue(meter.isFinishing());
    }

    /**
     * Declines the code dialog once, which leads to the registration failed screen.
     */
    private static Meter launchToTheRegistrationFailedScreen() throws InterruptedException {
        Meter meter = launch();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // "don't have a code"
        awaitScreen();
        return meter;
    }

    /**
     * INSTALL_DIR_REG_VALUE 1 together with a GUID makes the device count as registered.
     */
    private static void register(String guid) {
        application().getSharedPreferences("MeterPrefs", Context.MODE_PRIVATE).edit()
                .putInt("INSTALL_DIR_REG_VALUE", 1).putString("USER_ID_REG_VALUE", guid).commit();
    }

    /**
     * Takes usage access away from this app's own uid and package, the pair that
     * hasUsagePermission checks.
     */
    private static void denyUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) application().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), application().getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    /**
     * The dialog shown most recently, which is the one the current screen opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the dialog's field and confirms it, then waits for the screen that results.
     */
    private static void enter(String entry) throws InterruptedException {
        ((EditText) dialog().findViewById(R.id.text_entry_button)).setText(entry);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitScreen();
    }

    /**
     * Clicks a button on the current screen and waits for Meter's thread and the main looper to
     * settle.
     */
    private static void click(Meter meter, int button) throws InterruptedException {
        meter.findViewById(button).performClick();
        awaitScreen();
    }

    /**
     * The text of a TextView, or of a Button, which is a kind of TextView.
     */
    private static String text(Meter meter, int id) {
        return ((TextView) meter.findViewById(id)).getText().toString();
    }
}
