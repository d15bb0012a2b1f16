/*
 * Tunes both tuners with DVB-C parameters and checks what is read back. A valid setting locks,
 * reports nonzero strength and SNR, and posts one lock event on the main looper. An invalid QAM
 * value is refused, and the accepted frequency stays in place. Each test releases its own tuner.
 */
package com.ralrelix.dtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtvTunerTest {

    @Test
    public void tunesReadsBackAndPostsLockEvent() {
        DtvTuner tuner = DtvManager.getInstance().getTuner(1);
        List<int[]> events = new ArrayList<>();
        // Each event is stored as {what, ext1, ext2}.
        tuner.setOnEventListener((t, what, ext1, ext2) -> events.add(new int[] { what, ext1, ext2 }));

        assertTrue(tuner.setParameter(new DtvTuner.DvbcPamameter(474000, 6875, DtvTuner.QAM64,
                DtvTuner.SPECTRUM_AUTO)));
        DtvTuner.DvbcPamameter p = tuner.getDvbcParameter();
        assertEquals(474000, p.frequency);
        assertEquals(6875, p.symbolRate);
        assertEquals(DtvTuner.QAM64, p.qam);
        assertTrue(tuner.getLocked());
        DtvTuner.Status status = tuner.getStatus();
        assertTrue(status.locked);
        assertTrue(status.strength > 0 && status.snr > 0);

        // The lock event is posted rather than delivered at once, so the looper has to run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        // what is 1 and ext1 carries the tuned frequency.
        assertEquals(1, events.get(0)[0]);
        assertEquals(474000, events.get(0)[1]);
        assertEquals(1, events.get(0)[2]);
        tuner.release();
    }

    @Test
    public void badQamIsRefusedAndKeepsAcceptedParameters() {
        DtvTuner tuner = DtvManager.getInstance().getTuner(0);
        assertTrue(tuner.setParameter(new DtvTuner.DvbcPamameter(306000, 6900, DtvTuner.QAM256,
                DtvTuner.SPECTRUM_NORMAL)));
        // The test expects 9 to be an invalid QAM value, so setParameter returns false.
        assertFalse(tuner.setParameter(new DtvTuner.DvbcPamameter(322000, 6900, 9, DtvTuner.SPECTRUM_NORMAL)));
        // After the refused call the tuner reads as unlocked, though the earlier parameters are
        // kept.
        assertFalse(tuner.getLocked());
        assertFalse(tuner.getStatus().locked);
        assertEquals(306000, tuner.getDvbcParameter().frequency);
        tuner.release();
    }
}
