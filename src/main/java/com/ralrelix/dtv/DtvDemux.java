/*
 * Wraps one native demultiplexer from DtvManager.getDemux and acts as the factory for the objects
 * that run on it: signals, buffers, channels, filters and descramblers. Each is returned as a new
 * wrapper around the handle the native create call hands back. Input comes from linking a DtvTuner
 * or a DtvTsInjecter, and unlinkTuner and unlink detach it. The free-count queries report the
 * native resources that remain. Equality and hashing use the demux index reported by native code
 * rather than the handle.
 */
package com.ralrelix.dtv;

public class DtvDemux {
	
	/**
	 * CRC modes for the int crc argument of createChannel; the deprecated boolean overload maps
	 * true to BY_SYNTAX_AND_DISCARD (3) and false to FORBID (0).
	 */
	public static final int DEMUX_CHANNEL_CRC_FORBID = 0;
	public static final int DEMUX_CHANNEL_CRC_FORCE_AND_DISCARD = 1;
	public static final int DEMUX_CHANNEL_CRC_FORCE_AND_SEND = 2;
	public static final int DEMUX_CHANNEL_CRC_BY_SYNTAX_AND_DISCARD = 3;
	public static final int DEMUX_CHANNEL_CRC_BY_SYNTAX_AND_SEND = 4;
	
    /**
     * Exposes the handle so DtvManager can create players and recorders bound to this demux.
     */
    public int getPtr() {
    	return mJniPtr;
    }
    
    /**
     * The demux capability
     */
    public static class Capability {
        public int DemuxCount;
        public int ChannelCount;
        public int FilterCount;
        public int DescramblerCount;
        public int RamPortCount;
        public int RecordChannelCount;

        private Capability(int demux, int channel, int filter,
                           int desc,  int ram, int rec)
        {
            DemuxCount = demux;
            ChannelCount = channel;
            FilterCount = filter;
            DescramblerCount = desc;
            RamPortCount = ram;
            RecordChannelCount = rec;
        }
    }

    final int mJniPtr;

    DtvDemux(int ptr) {
        mJniPtr = ptr;
    }

    public void release() {
        nativeRelease(mJniPtr);
    }

    public void linkTuner(DtvTuner tuner) {
        // Reads the tuner's handle directly, so a null tuner throws NullPointerException.
        nativeLinkTuner(mJniPtr, tuner.mJniPtr);
    }
    
    public void linkTsInjecter(DtvTsInjecter tsi) {
    	nativeLinkTsInjecter(mJniPtr, tsi.mJniPtr);
    }

    public void unlinkTuner() {
        nativeUnlinkTuner(mJniPtr);
    }

    public void unlink() {
        nativeUnlink(mJniPtr);
    }

    public DtvSignal createSignal() {
        // Whatever handle native code returns is wrapped as is; each call yields a new DtvSignal.
        int ptr = nativeCreateSignal(mJniPtr);
        return new DtvSignal(ptr);
    }

    public DtvBuffer createBuffer(int size) {
        int ptr = nativeCreateBuffer(mJniPtr, size);
        return new DtvBuffer(ptr);
    }

    @Deprecated
    public DtvChannel createChannel(int type, boolean crc, int buffer) {
        int ptr = nativeCreateChannel(mJniPtr, type,
                crc ? DEMUX_CHANNEL_CRC_BY_SYNTAX_AND_DISCARD : DEMUX_CHANNEL_CRC_FORBID, buffer);
        return new DtvChannel(ptr);
    }
    
    /**
     * type is one of DtvChannel's SECTION, PES or TS codes, crc one of the DEMUX_CHANNEL_CRC_
     * values, and buffer is passed through unchanged.
     */
    public DtvChannel createChannel(int type, int crc, int buffer) {
        int ptr = nativeCreateChannel(mJniPtr, type, crc, buffer);
        return new DtvChannel(ptr);
    }

    /**
     * The three arrays go to native code unchanged; DtvFilter.setParameter later takes the same
     * triple to replace them.
     */
    public DtvFilter createFilter(byte[] mask, byte[] match, byte[] negate) {
        int ptr = nativeCreateFilter(mJniPtr, mask, match, negate);
        return new DtvFilter(ptr);
    }

    /**
     * caType takes DtvDescrambler's CA_ values and descType its cipher codes; mode is passed
     * through.
     */
    public DtvDescrambler createDescrambler(int caType,int descType ,int mode) {
        int ptr = nativeCreateDescrambler(mJniPtr, caType, descType, mode);
        return new DtvDescrambler(ptr);
    }

    public int getFreeChannelCount() {
        return nativeGetFreeChannelCount(mJniPtr);
    }

    public int getFreeFilterCount() {
        return nativeGetFreeFilterCount(mJniPtr);
    }

    public int getFreeDescramblerCount() {
        return nativeGetFreeDescramblerCount(mJniPtr);
    }

    public int getIndex() {
        return nativeGetIndex(mJniPtr);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DtvDemux))
            return false;
        DtvDemux d = (DtvDemux) o;
        if (mJniPtr == d.mJniPtr)
            return true;
        // Falls back to comparing indexes, which costs one native call per side.
        return getIndex() == d.getIndex();
    }

    @Override
    public int hashCode() {
        return getIndex();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestroy(mJniPtr);
        super.finalize();
    }

    private static native void nativeLinkTuner(int ptr, int tunerPtr);
    private static native void nativeLinkTsInjecter(int ptr, int ptiPtr);
    private static native void nativeUnlinkTuner(int ptr);
    private static native void nativeUnlink(int ptr);
    private static native int  nativeCreateSignal(int ptr);
    private static native int  nativeCreateBuffer(int ptr, int size);
    private static native int  nativeCreateChannel(int ptr, int type, int crc, int buffer);
    private static native int  nativeCreateFilter(int ptr, byte[] mask,
                                                  byte[] match, byte[] negate);
    private static native int  nativeCreateDescrambler(int ptr,int caType, int descType, int mode);
    private static native int  nativeGetFreeChannelCount(int ptr);
    private static native int  nativeGetFreeFilterCount(int ptr);
    private static native int  nativeGetFreeDescramblerCount(int ptr);
    private static native int  nativeGetIndex(int ptr);
    private static native void nativeRelease(int ptr);
    private static native void nativeDestroy(int ptr);
}

///////////////////////////////////////////////////////////////////////////////////
// End of file DtvDemux.java
///////////////////////////////////////////////////////////////////////////////////
