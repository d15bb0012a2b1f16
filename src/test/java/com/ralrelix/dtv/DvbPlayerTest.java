/*
 * Runs a player on demux 1, fed by its own injecter, and checks frame counts, the first and last
 * video PTS, the run status and posted events. Starting with no PID set throws. An unsupported
 * video type still counts frames but posts VID_UNSUPPORT.
 */
package com.ralrelix.dtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DvbPlayerTest extends DeviceTest {
    private DtvTsInjecter tsi;
    private DvbPlayer player;
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void playerOnDemux() {
        tsi = keep(manager.createTsInjecter(16 * 188));
        DtvDemux demux = keep(manager.getDemux(1));
        demux.linkTsInjecter(tsi);
        player = keep(manager.createDvbPlayer(demux));
        // Events are posted, so the tests call idle before checking this list.
        player.setOnEventListener((p, what, ext1, ext2) -> events.add(what));
    }

    @Test
    public void playsInjectedFramesAndStops() {
        player.setVideoParameter(0x100, DvbPlayer.VIDEO_DECODER_TYPE_H264);
        player.start();
        // Two PES packets on the video PID with PTS 3600 and 7200: 314 bytes over two packets and
        // 34 bytes in one packet, counted as two frames.
        tsi.putBuffer(Ts.concat(Ts.packets(0x100, false, Ts.pes(0xe0, 3600, new byte[300], false)),
                Ts.packets(0x100, false, Ts.pes(0xe0, 7200, new byte[20], false))));

        DvbPlayer.Status status = player.getStatus();
        assertEquals(DvbPlayer.Status.STATUS_PLAY, status.runStatus);
        assertEquals(2, status.vidFrameCount);
        // No audio PID is set, so no audio frames are counted.
        assertEquals(0, status.auddFrameCount);
        assertEquals(3600, status.syncStatus.firstVidPts);
        assertEquals(7200, status.syncStatus.lastVidPts);
        player.stop(DvbPlayer.STOP_MODE_BLACK);
        assertEquals(DvbPlayer.Status.STATUS_STOP, player.getStatus().runStatus);
        idle();
        // Only the stop posts an event; start and the frames post none.
        assertEquals(List.of(DvbPlayer.DVBPLAYER_EVENT_STOP), events);
    }

    @Test
    public void refusedWithoutPidAndUnsupportedTypeIsReported() {
        // start throws when neither PID has been set.
        PlayerException e = assertThrows(PlayerException.class, player::start);
        assertEquals("neither a video nor an audio PID is set", e.getMessage());

        player.setVideoParameter(0x100, DvbPlayer.VIDEO_DECODER_TYPE_BUTT);
        player.start();
        tsi.putBuffer(Ts.packets(0x100, false, Ts.pes(0xe0, 0, new byte[10], false)));
        // The frame is still counted even though the type is unsupported.
        assertEquals(1, player.getStatus().vidFrameCount);
        idle();
        assertEquals(List.of(DvbPlayer.DVBPLAYER_EVENT_VID_UNSUPPORT), events);
    }
}
