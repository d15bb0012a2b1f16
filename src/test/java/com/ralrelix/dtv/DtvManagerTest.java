/*
 * Checks the fixed capabilities the manager reports: two DVB-C tuners, three demuxes with 16
 * channels and 2 RAM ports, and one smart card. It also checks that getTuner and getDemux return
 * equal objects for the same index and unequal ones for different indices.
 */
package com.ralrelix.dtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtvManagerTest {

    @Test
    public void capabilitiesAndDevicesByIndex() {
        DtvManager manager = DtvManager.getInstance();
        assertArrayEquals(new int[] { DtvTuner.DVBC, DtvTuner.DVBC }, manager.getTunerCapability());
        DtvDemux.Capability cap = manager.getDemuxCapability();
        assertEquals(3, cap.DemuxCount);
        assertEquals(16, cap.ChannelCount);
        assertEquals(2, cap.RamPortCount);
        assertEquals(1, manager.getSmartCardCapability().count);

        assertEquals(manager.getTuner(0), manager.getTuner(0));
        assertNotEquals(manager.getTuner(0), manager.getTuner(1));
        assertEquals(manager.getDemux(1), manager.getDemux(1));
        assertNotEquals(manager.getDemux(0), manager.getDemux(2));
        // Only two tuners are reported, and the test expects getTuner(2) not to equal tuner 0.
        assertFalse(manager.getTuner(0).equals(manager.getTuner(2)));
    }
}
