/*
 * Wraps a native descrambler created by DtvDemux.createDescrambler and loads it with even and odd
 * keys. The traffic it works on is chosen either by associating DtvChannel objects or by naming a
 * PID on a demux, given as a DtvDemux or as a demux index. The constants supply the CA wrapping
 * and cipher type codes used at creation. Equality and hashing go through the native handle value.
 */
package com.ralrelix.dtv;

public class DtvDescrambler {
	//Cawrap Type
	public final static int CA_NORMAL    = 0x00;
	/**
	 * Values for the caType argument of DtvDemux.createDescrambler.
	 */
	public final static int CA_ADVANCED  = 0x01;

	//Descramble Type
	public final static int CSA2       = 0x00;
	/**
	 * Cipher codes 0x00 to 0x10 for the descType argument of DtvDemux.createDescrambler.
	 */
	public final static int CSA3       = 0x01;
	public final static int AES_IPTV   = 0x02;
	public final static int AES_ECB    = 0x03;
	public final static int AES_CI     = 0x04;
	public final static int DES_CI     = 0x05;
	public final static int DES_CBC    = 0x06;
	public final static int AES_NS	   = 0x07;
	public final static int SMS4_NS	   = 0x08;
	public final static int SMS4_IPTV  = 0x09;
	public final static int SMS4_ECB   = 0x0A;
	public final static int SMS4_CBC   = 0x0B;
	public final static int AES_CBC    = 0x0C;
	public final static int DES_IPTV   = 0x0D;
	public final static int TDES_IPTV  = 0x0E;
	public final static int TDES_ECB   = 0x0F;
	public final static int TDES_CBC   = 0x10;
	
	//Entropy Reduction
	public final static int ENTROPY_REDUCTION_CLOSE = 0;
	public final static int ENTROPY_REDUCTION_OPEN  = 1;
	
    /**
     * Private, unlike the channel and demux handles, because no other class passes it to native
     * code.
     */
    private final int mJniPtr;

    DtvDescrambler(int ptr) {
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
    
    /**
     * Names the demux by its wrapper handle; the int overloads below name it by index instead.
     */
    public void associatePid(DtvDemux demux, int pid) {
    	nativeAssociatePid(mJniPtr, demux.mJniPtr ,pid);
    }
    
    public void disassociatePid(DtvDemux demux, int pid) {
    	nativeDisassociatePid(mJniPtr, demux.mJniPtr ,pid);
    }

    /**
     * demuxIndex goes straight to native code, for example the value returned by
     * DtvDemux.getIndex.
     */
    public void associatePid(int demuxIndex, int pid) {
        nativeAssociatePidIndex(mJniPtr, demuxIndex ,pid);
    }

    public void disassociatePid(int demuxIndex, int pid) {
        nativeDisassociatePidIndex(mJniPtr, demuxIndex, pid);
    }
    
    /**
     * The key bytes reach native code unchanged; the even and odd keys are set by separate calls.
     */
    public void setEvenKey(byte[] even) {
        nativeSetEvenKey(mJniPtr, even);
    }

    public void setOddKey(byte[] odd) {
        nativeSetOddKey(mJniPtr, odd);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DtvDescrambler))
            return false;
        DtvDescrambler d = (DtvDescrambler) o;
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

    private static native void nativeAssociateChannel(int ptr, int channelPtr);
    private static native void nativeDisassociateChannel(int ptr, int channelPtr);
    private static native void nativeAssociatePid(int ptr, int demuxPtr, int pid);
    private static native void nativeDisassociatePid(int ptr, int demuxPtr,int pid);
    private static native void nativeAssociatePidIndex(int ptr, int demuxIndex, int pid);
    private static native void nativeDisassociatePidIndex(int ptr, int demuxIndex, int pid);
    private static native void nativeSetEvenKey(int ptr, byte[] even);
    private static native void nativeSetOddKey(int ptr, byte[] odd);
    private static native int  nativeGetHandle(int ptr);
    private static native void nativeRelease(int ptr);
    private static native void nativeDestroy(int ptr);
}

///////////////////////////////////////////////////////////////////////////////////
// End of file DtvDescrambler.java
///////////////////////////////////////////////////////////////////////////////////
