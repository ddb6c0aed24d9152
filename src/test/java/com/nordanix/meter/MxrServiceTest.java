/*
 * Robolectric tests of what MxrService leaves in the record store. Each test registers a phone
 * through a launch, starts the service from the intent that launch produced, and then either
 * advances the main looper's clock or destroys the service. The checks then read module and
 * network rows back through a MonitorDataManager on the same database.
 */
package com.nordanix.meter;

import static com.nordanix.meter.MeterStart.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

// The meter service packs the network monitor's events into module records.
public class MxrServiceTest extends MeterTestCase {

    /**
     * Matches the yyyy-MM-ddTHH:mm:ss form that Util.formatDateTime writes.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d";

    /**
     * The service is built from the intent that Meter started, so it runs as registration left it.
     */
    private ServiceController<MxrService> startServiceAfterRegistration() throws InterruptedException {
        setLine1Number("4441234567");
        MeterStart.launch();
        return Robolectric.buildService(MxrService.class, shadowOf(application()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void serviceLeavesNetworkModulesAtItsIntervalAndWhenDestroyed() throws Exception {
        ServiceController<MxrService> service = startServiceAfterRegistration();
        MonitorDataManager store = new MonitorDataManager(application());
        // With no interval configured the service waits its default 60 minutes, so advancing the
        // clock by 60 minutes runs persistTask exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        List<MeterEvent> modules = store.fetchEventByType("module");
        assertEquals(1, modules.size());
        assertTrue(modules.get(0).text, modules.get(0).text.matches("<module type=\"network\" section=\"1\" start=\"" + TIME
                + "\" stop=\"" + TIME + "\"><data><node type=\"\\d+\" st=\"" + TIME + "\" seq=\"\\d+\" et=\"" + TIME + "\"/></data></module>"));
        // Packing a module deletes the network events it was made of.
        assertTrue(store.fetchEventByType("network").isEmpty());
        service.destroy();
        // Destroying the service persists once more, which adds a second module.
        assertEquals(2, store.fetchEventByType("module").size());
    }

    @Test
    public void dataPastTheDistributionSizeComesInSections() throws Exception {
        ServiceController<MxrService> service = startServiceAfterRegistration();
        MonitorDataManager store = new MonitorDataManager(application());
        // Sixty copies of this padded event are well past the size of one section, so the data is
        // split.
        String event = String.format("<node type=\"19\" st=\"x\" et=\"y\"/>%66s", "");  // 100 characters
        for (int i = 0; i < 60; i++) {
            store.addEvent(i, "network", event);
        }
        service.destroy();
        List<MeterEvent> modules = store.fetchEventByType("module");
        assertEquals(2, modules.size());
        // The first section stays within a bound of 3800 characters plus 200 for the module around
        // its data.
        assertTrue(modules.get(0).text.contains("section=\"1\"") && modules.get(0).text.length() < 3800 + 200);
        assertTrue(modules.get(1).text.contains("section=\"2\""));
        assertTrue(store.fetchEventByType("network").isEmpty());
    }

    @Test
    public void eventsOfASectionThatCannotBeStoredAreKept() throws Exception {
        ServiceController<MxrService> service = startServiceAfterRegistration();
        MonitorDataManager store = new MonitorDataManager(application());
        store.addEvent(0, "network", "<node type=\"19\" st=\"x\" et=\"y\"/>");
        // The trigger aborts every insert of a module row, just as a full disk would fail it.
        store.getWritableDatabase().execSQL("CREATE TRIGGER full BEFORE INSERT ON events WHEN NEW.type = 'module'"
                + " BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
        service.destroy();
        // The network rows are left in place when their module cannot be stored, so nothing is
        // lost.
        assertEquals(2, store.fetchEventByType("network").size());  // with the monitor's last span
    }
}
