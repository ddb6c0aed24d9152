package com.nordanix.meter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import panel.PanelServer;

/**
 * A new process of the app on a phone without a number, with the panel stand-in (refusing
 * numbers that start with 555) and the contacts-settings stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeterTestCase {

    PanelServer panel;

    @Before
    public void startDevice() throws Exception {
        // Port 80 is bound for each test and released in stopPanel, so tests must not run in
        // parallel.
        panel = new PanelServer(80, Arrays.asList("555"));
        MeterStart.registerContactsSettings();
        // Meter keeps its screen flow in statics, which a new process starts afresh
        for (String name : new String[] {"currentScreen", "registrationTries"}) {
            // Reflection because the fields are private statics that would otherwise keep their
            // values into the next test in this JVM.
            Field field = Meter.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, 0);
        }
        // Reset too, or a tablet test would leave the next phone test asking for a code.
        Field isTablet = Meter.class.getDeclaredField("isTablet");
        isTablet.setAccessible(true);
        isTablet.setBoolean(null, false);
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    void setLine1Number(String number) {
        TelephonyManager tm = (TelephonyManager) MeterStart.application().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(number);
    }
}
