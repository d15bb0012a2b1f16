/*
 * Wraps a native section filter created by DtvDemux.createFilter from mask, match and negate byte
 * arrays. A filter is associated with a DtvChannel and can be detached from it, and setParameter
 * replaces the three arrays later. Equality and hashing use the native handle value.
 */
package com.ralrelix.dtv;

public class DtvFilter {
    
    /**
     * Private because no other class hands a filter's handle to native code.
     */
    private final int mJniPtr;

    DtvFilter(int ptr) {
        mJniPtr = ptr;
    }

    public void release() {
        nativeRelease(mJniPtr);
    }

    public void associateChannel(DtvChannel channel) {
        // Reads the channel's handle directly, so a null channel throws NullPointerException.
        nativeAssociateChannel(mJniPtr, channel.mJniPtr);
    }

    public void disassociateChannel(DtvChannel channel) {
        nativeDisassociateChannel(mJniPtr, channel.mJniPtr);
    }

    public void setParameter(byte[] mask, byte[] match, byte[] negate) {
        nativeSetParameter(mJniPtr, mask, match, negate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DtvFilter))
            return false;
        DtvFilter d = (DtvFilter) o;
        if (mJniPtr == d.mJniPtr)
            return true;
        // Different wrapper handles still compare equal when native code reports the same handle
        // value.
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

    private static native void nativeAssociateChannel(int ptr, int channelPtr);
    private static native void nativeDisassociateChannel(int ptr, int channelPtr);
    private static native void nativeSetParameter(int ptr, byte[] mask, byte[] match, byte[] negate);
    private static native int  nativeGetHandle(int ptr);
    private static native void nativeRelease(int ptr);
    private static native void nativeDestroy(int ptr);
}

///////////////////////////////////////////////////////////////////////////////////
// End of file DtvFilter.java
///////////////////////////////////////////////////////////////////////////////////
