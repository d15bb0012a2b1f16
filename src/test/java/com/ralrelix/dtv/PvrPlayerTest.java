/*
 * Records three PES frames and three sections on demux 1, then plays the file back through demux
 * 2, where a section channel on PID 0x20 receives what the player feeds. The test checks the file
 * attributes, the user data kept with the recording, and the EOF event. It also checks a frame
 * seek while paused and a switch to 2x fast forward, which plays on from the seek point.
 */
package com.ralrelix.dtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PvrPlayerTest extends DeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsBackARecordingSeeksAndChangesSpeed() {
        String file = folder.getRoot() + "/pvr.ts";
        DtvTsInjecter tsi = keep(manager.createTsInjecter(16 * 188));
        DtvDemux live = keep(manager.getDemux(1));
        live.linkTsInjecter(tsi);
        DvbRecord record = keep(manager.createDvbRecord(live));
        // Records video PID 0x100, indexed by frame, together with section PID 0x20.
        record.start(DvbRecordTest.parameter(file, 0x100, 0x20));
        byte[] section = Ts.section(0x42, 1, new byte[] { 1 });
        for (int i = 0; i < 3; i++) {
            // Each round adds one PES packet of 22 bytes and one section packet, so the file holds
            // six packets.
            tsi.putBuffer(Ts.concat(Ts.packets(0x100, false, Ts.pes(0xe0, i * 3600, new byte[8], false)),
                    Ts.packets(0x20, true, section)));
        }
        record.stop();
        record.setUserData(file, new byte[] { 4 });

        DtvDemux playback = keep(manager.getDemux(2));
        DtvBuffer buffer = keep(playback.createBuffer(4096));
        DtvChannel channel = keep(playback.createChannel(DtvChannel.SECTION, DtvDemux.DEMUX_CHANNEL_CRC_FORBID, 4096));
        channel.setPid(0x20);
        channel.linkBuffer(buffer);
        channel.start();
        PvrPlayer player = keep(manager.createPvrPlayer(playback));
        List<Integer> events = new ArrayList<>();
        player.setOnEventListener((p, what, arg1, arg2) -> events.add(what));
        PvrPlayer.Parameter param = new PvrPlayer.Parameter();
        param.fileName = file;
        // Starting plays the whole file straight away: the three sections reach the buffer and EOF
        // is posted.
        player.start(param);

        PvrPlayer.FileAttribute attribute = player.getFileAttribute();
        assertEquals(3, attribute.frameNum);
        assertEquals(120, attribute.endTimeInMs);
        // Six 188-byte packets.
        assertEquals(6 * 188, attribute.validSizeInByte);
        assertEquals(3, buffer.readData(4096).length);
        // User data set after the recording is read back through the player.
        assertArrayEquals(new byte[] { 4 }, player.getUserData(file, 8));
        idle();
        assertEquals(List.of(DvbRecord.DTV_PVR_EVENT_PLAY_EOF), events);

        player.pause();
        // Frame 1 is the second recorded frame. Each round took two packets, so its position is 2
        // * 188.
        player.seek(PvrPlayer.SEEK_TYPE_FRAME, PvrPlayer.SEEK_WHENCE_SET, 1);
        PvrPlayer.Status status = player.getStatus();
        assertEquals(PvrPlayer.STATE_PAUSE, status.state);
        assertEquals(1, status.curPlayFrame);
        // Frame 1 sits at 40 ms, which fits three frames over 120 ms.
        assertEquals(40, status.curPlayTimeInMS);
        assertEquals(2 * 188, status.curPlayPosition);
        // A seek while paused feeds nothing to the demux.
        assertEquals(0, buffer.getDataSize());
        player.setSpeed(PvrPlayer.SPEED_2X_FAST_FORWARD);
        assertEquals(PvrPlayer.STATE_FF, player.getStatus().state);
        // Fast forward plays on from frame 1, and the two remaining rounds deliver two sections.
        assertEquals(2, buffer.readData(4096).length);
        // The recorder removes the file once playback is done.
        record.removeFile(file);
    }
}
