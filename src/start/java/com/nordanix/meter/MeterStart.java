package com.nordanix.meter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import device.ContactsSettingsProvider;
import panel.PanelServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: a phone, hosted by Robolectric, launches Meter as its launcher would, with the panel
 * stand-in listening on port 80 and the contacts-settings stand-in registered, and prints each
 * screen the app picks. Run as the README says; it takes these properties:
 * line1 (the device's number), phoneType (a TelephonyManager.PHONE_TYPE_* value, 0 for a tablet),
 * provision (KEY=value,... stored in the contacts settings of account "Nordanix"),
 * refuse (number prefixes the panel refuses, comma-separated), launches (how often, default 1).
 */
@RunWith(RobolectricTestRunner.class)
public class MeterStart {

    @Test
    public void start() throws Exception {
        // Started first and stopped in finally, so a failed launch still frees port 80 for the
        // next run.
        PanelServer panel = new PanelServer(80, list(System.getProperty("refuse", "")));
        try {
            // Registered before the settings are written, since setSetting goes through this
            // provider.
            registerContactsSettings();
            for (String setting : list(System.getProperty("provision", ""))) {
                // Split at the first '=' only, so a value may itself hold '='. An item without '='
                // makes kv[1] throw ArrayIndexOutOfBoundsException.
                String[] kv = setting.split("=", 2);
                Contacts.Settings.setSetting(application().getContentResolver(), "Nordanix", kv[0], kv[1]);
            }
            TelephonyManager tm = (TelephonyManager) application().getSystemService(Context.TELEPHONY_SERVICE);
            // Without the line1 property this sets null, a phone that reports no number.
            shadowOf(tm).setLine1Number(System.getProperty("line1"));
            if (System.getProperty("phoneType") != null) {
                shadowOf(tm).setPhoneType(Integer.parseInt(System.getProperty("phoneType")));
            }
            // Each launch builds a new Meter in the same process, so statics, preferences and the
            // database carry over from the launch before.
            int launches = Integer.parseInt(System.getProperty("launches", "1"));
            for (int i = 1; i <= launches; i++) {
                System.out.println("== launch " + i);
                System.out.print(describe(launch()));
            }
        } finally {
            panel.stop();
        }
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    static List<String> list(String commaSeparated) {
        List<String> items = new ArrayList<>();
        // Empty items are dropped, so an empty property gives an empty list and "a,,b" gives [a,
        // b].
        for (String item : commaSeparated.split(",")) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    static void registerContactsSettings() {
        Robolectric.setupContentProvider(ContactsSettingsProvider.class, "contacts");
    }

    /** Launches Meter as the launcher does and waits for the screen that it picks. */
    static Meter launch() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(application(), Meter.class.getName());
        // setup drives the activity through create, start and resume before the wait.
        Meter meter = Robolectric.buildActivity(Meter.class, intent).setup().get();
        awaitScreen();
        return meter;
    }

    /** Waits for Meter's thread to pick a screen and lets the main thread show it. */
    static void awaitScreen() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();  // runs a click that a dialog posted
        // Joins every thread whose name contains "meter", waiting up to 60 seconds for each. A
        // thread that runs longer leaves the screen unsettled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().toLowerCase().contains("meter")) {
                thread.join(60000);
            }
        }
        // Idled again so that whatever the thread posted to the main thread is shown before it is
        // described.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's text views and buttons, an open dialog's title, and the intents started. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describeViews(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append('\n');
        }
        Intent started;
        // The started intents are consumed as they are printed, so the next launch lists only its
        // own.
        while ((started = shadowOf(application()).getNextStartedActivity()) != null) {
            out.append("started activity: ").append(started.getAction()).append(' ').append(started.getData()).append('\n');
        }
        while ((started = shadowOf(application()).getNextStartedService()) != null) {
            out.append("started service: ").append(started.getComponent().getClassName()).append('\n');
            // Robolectric only records startService, so each started service is built and started
            // here.
            Robolectric.buildService(MxrService.class, started).create().startCommand(0, 1);
        }
        if (activity.isFinishing()) {
            out.append("finished\n");
        }
        return out.toString();
    }

    private static void describeViews(View view, StringBuilder out) {
        // Hidden views and all their children are skipped, so only what the user would see is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Button is tested first because Button extends TextView.
            out.append(view instanceof Button ? "button: " : "text: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describeViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
