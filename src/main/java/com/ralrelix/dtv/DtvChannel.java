/*
 * Wraps a native demux channel created by DtvDemux.createChannel with one of the SECTION, PES or
 * TS type codes. A channel is given a PID, linked to a DtvBuffer that receives its output, then
 * started and stopped. DtvFilter and DtvDescrambler read mJniPtr to associate themselves with it.
 * Equality and hashing go through the native handle value, so two wrappers around one native
 * channel compare equal.
 */
package com.ralrelix.dtv;

public class DtvChannel {
    /**
     * Type codes for the type argument of DtvDemux.createChannel.
     */
    public static final int SECTION = 0;
    public static final int PES     = 1;
    public static final int TS      = 2;

    /**
     * Package-private so filters and descramblers can hand this channel's handle to their own
     * native calls.
     */
    final int mJniPtr;

    DtvChannel(int ptr) {
        mJniPtr = ptr;
    }

    public void release() {
        nativeRelease(mJniPtr);
    }

    public void linkBuffer(DtvBuffer buffer) {
        // Reads the buffer's handle directly, so a null buffer throws NullPointerException here.
        nativeLinkBuffer(mJniPtr, buffer.mJniPtr);
    }

    public void unlinkBuffer() {
        nativeUnlinkBuffer(mJniPtr);
    }

    public void setPid(int pid) {
        nativeSetPid(mJniPtr, pid);
    }

    public int getPid() {
        return nativeGetPid(mJniPtr);
    }

    public void start() {
        nativeStart(mJniPtr);
    }

    public void stop() {
        nativeStop(mJniPtr);
    }

    public int getHandle() {
        return nativeGetHandle(mJniPtr);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DtvChannel))
            return false;
        DtvChannel d = (DtvChannel) o;
        if (mJniPtr == d.mJniPtr)
            return true;
        // Different wrapper handles can still name one native channel, so the native handle values
        // decide.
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

    private static native void nativeLinkBuffer(int ptr, int bufferPtr);
    private static native void nativeUnlinkBuffer(int ptr);

    private static native void nativeSetPid(int ptr, int pid);
    private static native int  nativeGetPid(int ptr);
    private static native void nativeStart(int ptr);
    private static native void nativeStop(int ptr);
    private static native int  nativeGetHandle(int ptr);
    private static native void nativeRelease(int ptr);
    private static native void nativeDestroy(int ptr);
}

///////////////////////////////////////////////////////////////////////////////////
// End of file DtvChannel.java
///////////////////////////////////////////////////////////////////////////////////
