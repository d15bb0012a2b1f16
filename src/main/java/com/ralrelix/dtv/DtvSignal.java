/*
 * Wraps a native signal created by DtvDemux.createSignal; a DtvBuffer passes its package-private
 * handle to native code in associateSignal. wait blocks in native code for up to the given timeout
 * and returns a flag, and abort and release are separate native calls. Equality and hashing use
 * the handle value itself, with no native lookup.
 */
package com.ralrelix.dtv;

public class DtvSignal {

    private static final String TAG = "DtvSignal";
    /**
     * Package-private so DtvBuffer.associateSignal can read it.
     */
    final int mJniPtr;

    DtvSignal(int ptr) {
        mJniPtr = ptr;
    }

    public void release() {
        nativeRelease(mJniPtr);
    }

    /**
     * Overloads Object.wait(long) by parameter type rather than overriding it, so it needs no
     * monitor, and a call with an int argument resolves to this method.
     */
    public boolean wait(int timeout) {
        return nativeWait(mJniPtr, timeout);
    }

    public void abort() {
        nativeAbort(mJniPtr);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DtvSignal))
            return false;
        DtvSignal d = (DtvSignal) o;
        // Unlike the other wrappers, only the handle values are compared, with no native lookup.
        return mJniPtr == d.mJniPtr;
    }

    @Override
    public int hashCode() {
        return mJniPtr;
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestroy(mJniPtr);
        super.finalize();
    }

    private static native boolean nativeWait(int ptr, int timeout);
    private static native void nativeAbort(int ptr);
    private static native void nativeRelease(int ptr);
    private static native void nativeDestroy(int ptr);
}

///////////////////////////////////////////////////////////////////////////////////
// End of file DtvSignal.java
///////////////////////////////////////////////////////////////////////////////////
