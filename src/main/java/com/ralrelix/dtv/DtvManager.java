/*
 * Entry point to the native DTV layer. Initialising the class loads the dtvmanager_jni library,
 * then builds one shared instance whose constructor gets a manager handle from nativeInit. With
 * that handle it reports tuner, demux and smart card capabilities and returns wrappers for the
 * tuner, demux or smart card at an index. It also creates players, recorders and TS injecters
 * bound to a demux's handle. Each getter makes a fresh wrapper, so callers must compare results
 * with equals, not ==.
 */
package com.ralrelix.dtv;

public class DtvManager {
    static {
        // Static initialisers run in textual order, so the library is loaded before the shared
        // instance below calls nativeInit.
        System.loadLibrary("dtvmanager_jni");
    }

    private final int mJniPtr;
    private static final DtvManager mDtvManagerInstance = new DtvManager();

    public static DtvManager getInstance() {
        return mDtvManagerInstance;
    }

    public int getPtr() {
    	return mJniPtr;
    }
    
    @Deprecated
    public DtvManager() {
        // Each use of this public constructor makes a separate native manager, apart from the
        // shared one getInstance returns.
        mJniPtr = nativeInit();
    }

    @Deprecated
    public void release() {
        nativeRelease(mJniPtr);
    }

    public int[] getTunerCapability() {
        // A raw int array whose layout is defined by native code.
        return nativeGetTunerCapability(mJniPtr);
    }

    public DtvDemux.Capability getDemuxCapability() {
        return nativeGetDemuxCapability(mJniPtr);
    }
    
    public DtvSmartCard.Capability getSmartCardCapability() {
    	return nativeGetSmartCardCapability(mJniPtr);
    }

    public DtvTuner getTuner(int index) {
        // Each call creates a new DtvTuner wrapper, even for an index already requested.
        int tuner = nativeGetTuner(mJniPtr, index);
        return new DtvTuner(tuner);
    }

    public DtvDemux getDemux(int index) {
        int demux = nativeGetDemux(mJniPtr, index);
        return new DtvDemux(demux);
    }
    
    public DtvSmartCard getSmartCard(int index) {
    	int sc = nativeGetSmartCard(mJniPtr, index);
    	return new DtvSmartCard(sc);
    }

    public DvbPlayer createDvbPlayer(DtvDemux demux) {
        // A null demux throws NullPointerException at getPtr before native code is reached.
        int ptr = nativeCreateDvbPlayer(mJniPtr, demux.getPtr());
        return new DvbPlayer(ptr);
    }

    public DvbRecord createDvbRecord(DtvDemux demux) {
        int ptr = nativeCreateDvbRecord(mJniPtr, demux.getPtr());
        return new DvbRecord(ptr);
    }

    public PvrPlayer createPvrPlayer(DtvDemux demux) {
        int ptr = nativeCreatePvrPlayer(mJniPtr, demux.getPtr());
        return new PvrPlayer(ptr);
    }
    
    /**
     * maxCount is passed through; the injecter can then feed a demux through
     * DtvDemux.linkTsInjecter.
     */
    public DtvTsInjecter createTsInjecter(int maxCount) {
    	int ptr = nativeCreateTsInjecter(mJniPtr, maxCount);
    	return new DtvTsInjecter(ptr);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DtvManager))
            return false;
        DtvManager d = (DtvManager) o;
        if (mJniPtr == d.mJniPtr)
            return true;
        // Native code decides whether two different handles refer to the same manager.
        return nativeEquals(mJniPtr, d.mJniPtr);
    }

    @Override
    public int hashCode() {
        // Equality is the native side's to decide, so every manager shares one hash.
        return DtvManager.class.hashCode();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestroy(mJniPtr);
        super.finalize();
    }

    private static native int[] nativeGetTunerCapability(int ptr);
    private static native DtvDemux.Capability nativeGetDemuxCapability(int ptr);
    private static native DtvSmartCard.Capability nativeGetSmartCardCapability(int ptr);
    private static native int  nativeGetTuner(int ptr, int index);
    private static native int  nativeGetDemux(int ptr, int index);
    private static native int  nativeGetSmartCard(int ptr, int index);
    private static native int  nativeCreateDvbPlayer(int ptr, int demuxPtr);
    private static native int  nativeCreateDvbRecord(int ptr, int demuxPtr);
    private static native int  nativeCreatePvrPlayer(int ptr, int demuxPtr);
    private static native int  nativeCreateTsInjecter(int ptr, int maxCount);
    private static native void nativeRelease(int ptr);
    private static native boolean nativeEquals(int ptr, int ptr2);

    private static native int  nativeInit();
    private static native void nativeDestroy(int ptr);
}

///////////////////////////////////////////////////////////////////////////////////
// End of file DtvManager.java
///////////////////////////////////////////////////////////////////////////////////
