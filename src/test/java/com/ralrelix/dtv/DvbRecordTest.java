/*
 * Records packets from an injecter linked to demux 1 into a file in a temporary folder, then
 * checks the file bytes, status counters, user data and events. parameter builds record settings
 * that use the first PID as the video index PID. One test covers adding and deleting PIDs and
 * pausing and resuming; the other covers a missing file name and a size limit that stops the
 * recording.
 */
package com.ralrelix.dtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvbRecordTest extends DeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DtvTsInjecter tsi;
    private DvbRecord record;
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void recorderOnDemux() {
        tsi = keep(manager.createTsInjecter(16 * 188));
        DtvDemux demux = keep(manager.getDemux(1));
        demux.linkTsInjecter(tsi);
        record = keep(manager.createDvbRecord(demux));
        record.setOnEventListener((r, what, arg1, arg2) -> events.add(what));
    }

    static DvbRecord.Parameter parameter(String fileName, int... pids) {
        DvbRecord.Parameter p = new DvbRecord.Parameter();
        p.fileName = fileName;
        p.pid = pids;
        p.indexType = DvbRecord.PVR_REC_INDEX_TYPE_VIDEO;
        // With no PIDs given, the index PID is 0.
        p.indexPid = pids.length > 0 ? pids[0] : 0;
        return p;
    }

    @Test
    public void recordsChosenPidsToAFile() throws Exception {
        String file = folder.getRoot() + "/rec.ts";
        byte[] video = Ts.packet(0x100, true, 0, new byte[] { 1 });
        byte[] audio = Ts.packet(0x101, false, 0, new byte[] { 2 });
        byte[] other = Ts.packet(0x102, true, 0, new byte[] { 3 });
        record.setParameter(parameter(file, 0x100));
        record.addPid(0x101);
        record.addPid(0x102);
        // 0x102 is deleted before start, so only 0x100 and 0x101 are recorded.
        record.deletePid(0x102);
        // null keeps the parameters set above, including the file name.
        record.start(null);
        tsi.putBuffer(Ts.concat(video, audio, other));
        record.pause();
        // Packets put while the recording is paused are not written.
        tsi.putBuffer(video);
        assertEquals(DvbRecord.PVR_REC_STATE_PAUSE, record.getStatus().state);
        record.resume();
        tsi.putBuffer(video);
        record.stop();

        // The file holds the video, audio and post-resume video packets: three 188-byte packets.
        assertArrayEquals(Ts.concat(video, audio, video), Files.readAllBytes(new File(file).toPath()));
        DvbRecord.Status status = record.getStatus();
        assertEquals(DvbRecord.PVR_REC_STATE_STOP, status.state);
        assertEquals(3 * 188, status.curWritePos);
        // The two written video packets that start a unit on the index PID count as two frames.
        assertEquals(2, status.curWriteFrame);
        // Two frames give 80 ms here, just as three frames give 120 ms in the playback test.
        assertEquals(80, status.endTimeInMs);
        record.setUserData(file, new byte[] { 7, 8, 9 });
        // Asking for 2 bytes returns only the first 2 of the 3 stored.
        assertArrayEquals(new byte[] { 7, 8 }, record.getUserData(file, 2));
        record.removeFile(file);
        // removeFile deletes the recording, so the folder is empty and its user data is gone as
        // well.
        assertEquals(0, folder.getRoot().list().length);
        assertNull(record.getUserData(file, 8));
    }

    @Test
    public void maxFileSizeStopsAndANullFileNameIsRefused() {
        // parameter(null) has a null file name and no PIDs, so start throws.
        DvbRecordException e = assertThrows(DvbRecordException.class, () -> record.start(parameter(null)));
        assertEquals("no file name to record to", e.getMessage());

        DvbRecord.Parameter p = parameter(folder.getRoot() + "/fix.ts", 0x100);
        // Room for exactly two packets.
        p.maxFileSize = 2 * 188;
        record.start(p);
        byte[] packet = Ts.packet(0x100, false, 0, new byte[0]);
        tsi.putBuffer(Ts.concat(packet, packet, packet));
        // The third packet would go past the limit, so recording stops at 376 bytes and posts the
        // event checked below.
        assertEquals(DvbRecord.PVR_REC_STATE_STOP, record.getStatus().state);
        assertEquals(2 * 188, record.getStatus().curWritePos);
        idle();
        assertEquals(List.of(DvbRecord.DTV_PVR_EVENT_REC_OVER_FIX), events);
    }
}
