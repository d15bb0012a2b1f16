/*
 * Wraps a native demux buffer identified by the int handle in mJniPtr, and each public method
 * forwards that handle to a static native method. A buffer comes from DtvDemux.createBuffer, can
 * be tied to a DtvSignal, and receives data from a DtvChannel through linkBuffer. Both readData
 * overloads and reset lock on the instance, so they never interleave on one buffer. release and
 * the destroy call made from finalize are separate native calls.
 */
package com.ralrelix.dtv;

public class DtvBuffer {
    /**
     * Package-private so DtvChannel.linkBuffer can pass this handle to native code next to its
     * own.
     */
    final int mJniPtr;

    DtvBuffer(int ptr) {
        mJniPtr = ptr;
    }

    public void release() {
        nativeRelease(mJniPtr);
    }

    public void associateSignal(DtvSignal signal) {
        // Reads the signal's package-private handle directly, so a null signal throws
        // NullPointerException before any native call.
        nativeAssociateSignal(mJniPtr, signal.mJniPtr);
    }

    public void disassociateSignal() {
        nativeDisassociateSignal(mJniPtr);
    }

    public int getDataSize() {
        return nativeGetDataSize(mJniPtr);
    }

    public byte[][] readData(int size) {
        synchronized (this) {
            return nativeReadData(mJniPtr, size);
        }
    }

    /**
     * Fills the caller's arrays through native code and returns the native int result unchanged.
     */
    public int readData(byte[][] data, int[] length) {
        synchronized (this) {
            return nativeReadData(mJniPtr, data, length);
        }
    }

    public void reset() {
        synchronized (this) {
            nativeReset(mJniPtr);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DtvBuffer))
            return false;
        DtvBuffer d = (DtvBuffer) o;
        // The same handle is an early match; otherwise the wrappers are equal when native code
        // reports the same handle value for both, the value hashCode returns, so equal buffers
        // hash alike.
        if (mJniPtr == d.mJniPtr)
            return true;
        return nativeGetHandle(mJniPtr) == nativeGetHandle(d.mJniPtr);
    }

    @Override
    public int hashCode() {
        return nativeGetHandle(mJniPtr);
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestroy(mJniPtr);
        super.finalize();
    }

    private static native void nativeAssociateSignal(int ptr, int signalPtr);
    private static native void nativeDisassociateSignal(int ptr);
    private static native void nativeClearAll(int ptr);
    private static native int  nativeGetDataSize(int ptr);
    private static native byte[][] nativeReadData(int ptr, int size);
    private static native int  nativeReadData(int ptr, byte[][] data, int[] length);
    private static native int  nativeGetHandle(int ptr);
    private static native void nativeRelease(int ptr);
    private static native void nativeReset(int ptr);
    private static native void nativeDestroy(int ptr);
}
