package com.ralrevio.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnClockProbeTest {
    @Test public void probe() throws Exception {
        Drive.context();
        System.out.println("PROBE test=" + System.currentTimeMillis() + " real? " + java.time.Instant.now().toEpochMilli());
        System.out.println("PROBE loader test=" + getClass().getClassLoader() + " stubs=" + stubs.Servers.class.getClassLoader());
        System.out.println("PROBE announcements=" + Core.fetch("https://www.nimbus.example/api/announcements"));
        Drive.later(5000);
        System.out.println("PROBE test after=" + System.currentTimeMillis());
    }
}
