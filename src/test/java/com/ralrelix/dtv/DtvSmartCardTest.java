/*
 * Exercises smart card 0. reset returns the answer to reset and makes the card ready for T=0
 * commands, after which transcode and write/read exchange bytes with it. Status changes reach the
 * listener through the main looper, and commands sent before reset fail with -1.
 */
package com.ralrelix.dtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DtvSmartCardTest extends DeviceTest {
    /**
     * A command with the two data bytes 0x11 and 0x22, which the card returns followed by the
     * status bytes 0x90 0x00.
     */
    private static final byte[] ECHO = { (byte) 0x80, 0x30, 0, 0, 2, 0x11, 0x22 };

    @Test
    public void resetGivesAtrAndCommandsAreAnswered() {
        DtvSmartCard card = keep(manager.getSmartCard(0));
        List<Integer> events = new ArrayList<>();
        card.setOnEventListener((c, what, arg1, arg2) -> events.add(what));
        assertEquals(DtvSmartCard.Status.SCI_STATUS_INACTIVECARD, card.getStatus().connectStatus);

        byte[] atr = new byte[33];
        int n = card.reset(atr, atr.length);
        assertEquals(0x3b, atr[0]);
        // The answer to reset is 4 bytes long, fewer than the 33 offered.
        assertEquals(4, n);
        DtvSmartCard.Status status = card.getStatus();
        assertEquals(DtvSmartCard.Status.SCI_STATUS_READY, status.connectStatus);
        assertEquals(DtvSmartCard.Status.SCI_PROTOCOL_T0, status.scTranscodeType);
        byte[] reply = new byte[16];
        assertEquals(4, card.transcode(ECHO, ECHO.length, reply, reply.length, 100));
        assertArrayEquals(new byte[] { 0x11, 0x22, (byte) 0x90, 0 }, java.util.Arrays.copyOf(reply, 4));

        DeviceTest.idle();
        // Events stay queued until idle runs; only the change to ready has been posted before
        // release.
        assertEquals(List.of(DtvSmartCard.Status.SCI_STATUS_READY), events);
        card.release();
        DeviceTest.idle();
        // Release posts the inactive status as the second event.
        assertEquals(DtvSmartCard.Status.SCI_STATUS_INACTIVECARD, (int) events.get(1));
    }

    @Test
    public void shortLateAndTextCommands() {
        DtvSmartCard card = keep(manager.getSmartCard(0));
        // Before reset the card is not ready, so write and transcode both fail with -1.
        assertEquals(-1, card.write(ECHO, ECHO.length, 100));
        assertEquals(-1, card.transcode(ECHO, ECHO.length, new byte[8], 8, 100));
        card.reset(new byte[8], 8);

        // The three-byte text command gets a two-byte answer.
        assertArrayEquals(new byte[] { 0x67, 0 }, card.transcode("ABC", 100));
        assertEquals(ECHO.length, card.write(ECHO, ECHO.length, 100));
        // The reply is read in pieces: 3 bytes first, the remaining byte next, and then nothing.
        assertArrayEquals(new byte[] { 0x11, 0x22, (byte) 0x90 }, card.read(3, 100));
        assertArrayEquals(new byte[] { 0 }, card.read(64, 100));
        assertEquals(0, card.read(64, 100).length);
        // "é" is two bytes in UTF-8: both reach the card
        assertArrayEquals(new byte[] { (byte) 0xc3, (byte) 0xa9, (byte) 0x90, 0 }, card.transcode("HEAD1\u00e9", 100));
        card.write("HEAD1\u00e9", 100);
        // After the text write, the same 4-byte reply is waiting to be read.
        assertEquals(4, card.read(64, 100).length);
    }
}
