/*
 * Checks that a section on PID 0x60, sent with scrambling control 2, reaches the buffer only while
 * a CSA2 descrambler on demux 0 covers that PID and has an even key. The binding is tried three
 * ways: by demux and PID, by channel, and by demux index and PID.
 */
package com.ralrelix.dtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DtvDescramblerTest extends DeviceTest {

    @Test
    public void scrambledSectionsAreReadOnlyThroughABoundDescramblerWithTheKey() {
        DtvTsInjecter tsi = keep(manager.createTsInjecter(4 * 188));
        DtvDemux demux = keep(manager.getDemux(0));
        demux.linkTsInjecter(tsi);
        DtvBuffer buffer = keep(demux.createBuffer(4096));
        DtvChannel channel = keep(demux.createChannel(DtvChannel.SECTION, DtvDemux.DEMUX_CHANNEL_CRC_FORBID, 4096));
        channel.setPid(0x60);
        channel.linkBuffer(buffer);
        channel.start();
        byte[] section = Ts.section(0x80, 1, new byte[] { 5, 6 });
        // Scrambling control value 2 selects the even key, so the odd key set below is not enough
        // on its own.
        byte[] even = Ts.packet(0x60, true, 2, Ts.concat(new byte[1], section));
        DtvDescrambler descrambler = keep(demux.createDescrambler(DtvDescrambler.CA_NORMAL, DtvDescrambler.CSA2, 0));
        descrambler.setOddKey(new byte[8]);

        tsi.putBuffer(even);
        descrambler.associatePid(demux, 0x60);
        tsi.putBuffer(even);
        // Neither the unbound put nor the put bound with only an odd key delivers anything.
        assertEquals(0, buffer.getDataSize());
        descrambler.setEvenKey(new byte[8]);
        tsi.putBuffer(even);
        assertArrayEquals(section, buffer.readData(4096)[0]);
        descrambler.disassociatePid(demux, 0x60);
        tsi.putBuffer(even);
        assertEquals(0, buffer.getDataSize());

        descrambler.associateChannel(channel);
        tsi.putBuffer(even);
        descrambler.disassociateChannel(channel);
        tsi.putBuffer(even);
        descrambler.associatePid(0, 0x60);
        tsi.putBuffer(even);
        // The channel binding and the index binding each deliver one section, and the put between
        // them is dropped.
        assertEquals(2, buffer.readData(4096).length);
    }
}
