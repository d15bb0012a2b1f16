/*
 * Feeds packets into an injecter linked to demux 0 and checks what each channel's buffer receives.
 * Setup links the injecter before each test, and channel() creates, links and starts a buffer and
 * channel for one PID. The tests cover a section split across packets, the CRC handling modes,
 * section filters with negated bytes, and PES and TS channels. They also cover signal timeouts and
 * abort, bytes held in an injecter until it is linked, and the channel pool of demux 2.
 */
package com.ralrelix.dtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DtvDemuxTest extends DeviceTest {
    private DtvTsInjecter tsi;
    private DtvDemux demux;

    @Before
    public void linkDemuxToInjecter() {
        // Room for eight 188-byte packets.
        tsi = keep(manager.createTsInjecter(8 * 188));
        demux = keep(manager.getDemux(0));
        // Because the injecter is linked before each test, every putBuffer below reaches the demux
        // straight away; bytesWaitFor... unlinks it to test the opposite case.
        demux.linkTsInjecter(tsi);
    }

    /**
     * The PID and buffer are set before start. Both objects are kept for release, and the buffer
     * is returned so the test can read what the channel delivers.
     */
    private DtvBuffer channel(int type, int crc, int pid) {
        DtvBuffer buffer = keep(demux.createBuffer(16384));
        DtvChannel channel = keep(demux.createChannel(type, crc, 4096));
        channel.setPid(pid);
        channel.linkBuffer(buffer);
        channel.start();
        return buffer;
    }

    @Test
    public void sectionSplitOverTwoPacketsIsReadWholeOnce() {
        DtvBuffer buffer = channel(DtvChannel.SECTION, DtvDemux.DEMUX_CHANNEL_CRC_FORCE_AND_DISCARD, 0x20);
        DtvSignal signal = keep(demux.createSignal());
        buffer.associateSignal(signal);
        // The section is 8 header bytes, 280 data bytes and 4 CRC bytes, 292 bytes in all. With
        // the pointer_field it needs 293 bytes, which is more than one 184-byte payload, so it
        // takes two packets.
        byte[] section = Ts.section(0x42, 7, new byte[280]);
        byte[] stream = Ts.packets(0x20, true, section);
        assertEquals(2 * 188, stream.length);

        tsi.putBuffer(stream);
        // The later 10 ms wait returns false, which shows the signal is not raised again after the
        // buffer has been drained.
        assertTrue(signal.wait(100));
        byte[][] units = buffer.readData(4096);
        assertEquals(1, units.length);
        assertArrayEquals(section, units[0]);
        assertEquals(0, buffer.getDataSize());
        assertFalse(signal.wait(10));
    }

    @Test
    public void crcDiscardDropsBadSectionsAndSendPassesThem() {
        // This overload takes a boolean instead of a CRC mode. The test expects it to keep the
        // good and short-form sections and drop the bad one.
        DtvChannel bySyntax = keep(demux.createChannel(DtvChannel.SECTION, true, 4096));
        DtvBuffer discarded = keep(demux.createBuffer(4096));
        bySyntax.setPid(0x30);
        bySyntax.linkBuffer(discarded);
        bySyntax.start();
        DtvBuffer sent = channel(DtvChannel.SECTION, DtvDemux.DEMUX_CHANNEL_CRC_FORCE_AND_SEND, 0x30);
        byte[] good = Ts.section(0x42, 1, new byte[] { 1, 2, 3 });
        byte[] bad = good.clone();
        // Flipping one bit of the last CRC byte makes the section fail its CRC-32 check.
        bad[bad.length - 1] ^= 1;
        // A table_id of 0x70 with section_syntax_indicator 0 and a length of 2 makes a short-form
        // section, which has no CRC and is expected to pass.
        byte[] shortForm = { 0x70, 0x00, 0x02, 9, 9 };

        // Both channels use PID 0x30, so each one sees all three sections.
        tsi.putBuffer(Ts.concat(Ts.packets(0x30, true, bad), Ts.packets(0x30, true, good),
                Ts.packets(0x30, true, shortForm)));
        byte[][] kept = discarded.readData(4096);
        assertEquals(2, kept.length);
        assertArrayEquals(good, kept[0]);
        assertArrayEquals(shortForm, kept[1]);
        // The send mode delivers the section with the bad CRC instead of dropping it.
        assertArrayEquals(bad, sent.readData(4096)[0]);
    }

    @Test
    public void filtersMatchTableIdAndNegatedBytes() {
        DtvChannel channel = keep(demux.createChannel(DtvChannel.SECTION, DtvDemux.DEMUX_CHANNEL_CRC_FORBID, 4096));
        DtvBuffer buffer = keep(demux.createBuffer(4096));
        channel.setPid(0x40);
        channel.linkBuffer(buffer);
        channel.start();
        // Mask 0xff and value 0x42 on filter byte 0 select table_id 0x42. The all-zero negate
        // array makes this a plain match.
        DtvFilter filter = keep(demux.createFilter(new byte[] { (byte) 0xff }, new byte[] { 0x42 }, new byte[1]));
        filter.associateChannel(channel);
        byte[] a7 = Ts.section(0x42, 7, new byte[0]);
        byte[] a8 = Ts.section(0x42, 8, new byte[0]);
        byte[] b8 = Ts.section(0x46, 8, new byte[0]);
        byte[] stream = Ts.concat(Ts.packets(0x40, true, a7), Ts.packets(0x40, true, a8), Ts.packets(0x40, true, b8));

        tsi.putBuffer(stream);
        // a7 and a8 pass with table_id 0x42, while b8, with 0x46, is dropped.
        assertEquals(2, buffer.readData(4096).length);
        // table_id 0x42 and filter byte 2 (section byte 4, the extension's low byte) not 7
        filter.setParameter(new byte[] { (byte) 0xff, 0, (byte) 0xff }, new byte[] { 0x42, 0, 7 },
                new byte[] { 0, 0, (byte) 0xff });
        tsi.putBuffer(stream);
        byte[][] units = buffer.readData(4096);
        assertEquals(1, units.length);
        // a7 is rejected by the negated byte because the low byte of its extension is 7, and b8
        // still fails on table_id.
        assertArrayEquals(a8, units[0]);
        filter.disassociateChannel(channel);
        // Once the filter is disassociated, the channel takes all three sections again.
        tsi.putBuffer(stream);
        assertEquals(3, buffer.readData(4096).length);
    }

    @Test
    public void pesAndTsChannelsGetTheirUnits() {
        // Both channels use PID 0x100, so they receive the same four packets.
        DtvBuffer pes = channel(DtvChannel.PES, 0, 0x100);
        DtvBuffer ts = channel(DtvChannel.TS, 0, 0x100);
        // 250 data bytes plus the 14-byte PES header make 264 bytes, which fill two packets.
        byte[] first = Ts.pes(0xe0, 9000, new byte[250], false);
        // The 14-byte header plus 170 data bytes make exactly one 184-byte payload. With
        // PES_packet_length 0, the test expects the unit to end where the next unit starts.
        byte[] open = Ts.pes(0xe0, 12600, new byte[184 - 14], true);
        // 24 bytes, one packet, which brings the stream to four packets.
        byte[] last = Ts.pes(0xe0, 16200, new byte[10], false);
        byte[] stream = Ts.concat(Ts.packets(0x100, false, first), Ts.packets(0x100, false, open),
                Ts.packets(0x100, false, last));

        tsi.putBuffer(stream);
        byte[][] units = pes.readData(4096);
        assertEquals(3, units.length);
        assertArrayEquals(first, units[0]);
        assertArrayEquals(open, units[1]);
        assertArrayEquals(last, units[2]);
        byte[][] packets = new byte[8][];
        int[] lengths = new int[8];
        // The TS channel returns whole 188-byte packets, four in all.
        assertEquals(4, ts.readData(packets, lengths));
        assertEquals(188, lengths[3]);
        // Packet index 3 is the fourth one, the packet that carries last.
        assertArrayEquals(java.util.Arrays.copyOfRange(stream, 3 * 188, 4 * 188), packets[3]);
    }

    @Test
    public void signalTimesOutAndAbortWakesWaiter() throws Exception {
        DtvSignal signal = keep(demux.createSignal());
        long t0 = System.nanoTime();
        assertFalse(signal.wait(50));
        // The check allows 10 ms less than the 50 ms timeout.
        assertTrue(System.nanoTime() - t0 >= 40_000_000L);
        // An array lets the lambda store its result. It starts as true, so a false value shows
        // that the wait really returned false.
        boolean[] result = { true };
        Thread waiter = new Thread(() -> result[0] = signal.wait(10_000));
        waiter.start();
        // Gives the waiting thread time to block before abort is called.
        Thread.sleep(100);
        signal.abort();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        // abort makes the pending wait return false long before its 10 s timeout.
        assertFalse(result[0]);
    }

    @Test
    public void bytesWaitForALinkAndGetBufferIsRefusedWhenFull() {
        // With demux 0 unlinked, bytes put into the new port stay there until it is linked.
        demux.unlink();
        DtvTsInjecter port = keep(manager.createTsInjecter(2 * 188));
        DtvBuffer ts = channel(DtvChannel.TS, 0, 0x50);
        byte[] packet = Ts.packet(0x50, true, 0, new byte[] { 1 });
        // 3 stray bytes, one whole packet and the first 10 bytes of a second packet make 201
        // bytes.
        port.putBuffer(Ts.concat(new byte[] { 1, 2, 3 }, packet, java.util.Arrays.copyOf(packet, 10)));
        assertEquals(201, port.getStatus().mUsedSize);
        // Only 376 - 201 = 175 bytes are free, so a request for 188 returns -1 while a request for
        // exactly 175 succeeds.
        assertEquals(-1, port.getBuffer(188, 20));
        assertEquals(175, port.getBuffer(175, 0));

        demux.linkTsInjecter(port);
        // Linking drains the port: the stray bytes are skipped, the whole packet reaches the TS
        // channel, and only the 10-byte partial packet is left.
        assertArrayEquals(packet, ts.readData(188)[0]);
        assertEquals(10, port.getStatus().mUsedSize);
        port.reset();
        // reset empties the port, so the full 376 bytes can be requested again.
        assertEquals(2 * 188, port.getBuffer(2 * 188, 0));
    }

    @Test
    public void channelPoolEmptiesAndIsRefilledByRelease() {
        DtvDemux other = manager.getDemux(2);
        // Creating this many channels should use up the pool.
        int free = other.getFreeChannelCount();
        DtvChannel last = null;
        for (int i = 0; i < free; i++) {
            last = keep(other.createChannel(DtvChannel.TS, DtvDemux.DEMUX_CHANNEL_CRC_FORBID, 0));
        }
        assertEquals(0, other.getFreeChannelCount());
        // When the pool is empty the call still returns a channel, but with mJniPtr 0. That
        // channel is not kept.
        assertEquals(0, other.createChannel(DtvChannel.TS, DtvDemux.DEMUX_CHANNEL_CRC_FORBID, 0).mJniPtr);
        last.release();
        // Releasing one channel returns its slot to the pool.
        assertEquals(1, other.getFreeChannelCount());
        assertTrue(keep(other.createChannel(DtvChannel.TS, DtvDemux.DEMUX_CHANNEL_CRC_FORBID, 0)).mJniPtr != 0);
    }
}
