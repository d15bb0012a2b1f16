/*
 * Shares one manager across device tests and releases, after each test, every object handed to
 * keep. The idle method runs work queued on the main looper so that posted listener events get
 * delivered.
 */
package com.ralrelix.dtv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in's device state lasts from test to test: each test's objects are released after it. */
@RunWith(RobolectricTestRunner.class)
abstract class DeviceTest {
    final DtvManager manager = DtvManager.getInstance();
    private final Deque<Object> kept = new ArrayDeque<>();

    <T> T keep(T o) {
        kept.push(o);
        return o;
    }

    @After
    public void releaseKept() throws Exception {
        while (!kept.isEmpty()) {
            Object o = kept.pop();
            // Objects are released in reverse order, so the last one kept is released first; each
            // kept object must have a public no-argument release method.
            o.getClass().getMethod("release").invoke(o);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
