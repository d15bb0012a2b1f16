/*
 * Wraps one native transport-stream injecter, identified by the int in mJniPtr, which every public
 * method passes to a static native call. getBuffer, putBuffer, reset and getStatus forward their
 * arguments unchanged. Equality and hashing rest on the handle from nativeGetHandle, and finalize
 * passes the pointer to nativeDestroy.
 */
package com.ralrelix.dtv;

public class DtvTsInjecter {
	public static class Status {
		public int mBufferSize;
		public int mUsedSize;
		
		Status(int bufferSize, int usedSize) {
			mBufferSize = bufferSize;
			mUsedSize = usedSize;
		}
	}
	
	final int mJniPtr;

	DtvTsInjecter(int ptr) {
		mJniPtr = ptr;
	}

	public void release() {
		nativeRelease(mJniPtr);
	}

	/**
	 * @param timeoutMs timeout in milliseconds
	 */
	public int getBuffer(int reqLen, int timeoutMs) {
		return nativeGetBuffer(mJniPtr, reqLen, timeoutMs);
	}
	
	public void putBuffer(byte[] buff) {
		// Covers the whole array, so a null buff throws NullPointerException here before any
		// native call.
		putBuffer(buff, 0, buff.length);
	}
	
	public void putBuffer(byte[] buff, int offset, int len) {
		nativePutBuffer(mJniPtr, buff, offset, len);
	}
	
	public void reset() {
		nativeReset(mJniPtr);
	}
	
	public Status getStatus() {
		return nativeGetStatus(mJniPtr);
	}
	
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		
		if (!(other instanceof DtvTsInjecter)) {
			return false;
		}
	
		DtvTsInjecter another = (DtvTsInjecter) other;
		if (mJniPtr == another.mJniPtr) {
			return true;
		}
		
		// Distinct pointers still compare equal when both report the same native handle.
		return nativeGetHandle(mJniPtr) == nativeGetHandle(another.mJniPtr);
	}

	@Override
	public int hashCode() {
		// Uses the same handle as the last step of equals, so injecters equal by handle hash
		// alike.
		return nativeGetHandle(mJniPtr);
	}

	protected void finalize() throws Throwable {
		nativeDestroy(mJniPtr);
        super.finalize();
    }
	
	private static native int nativeGetBuffer(int jniPtr, int reqLen, int timeoutMs);
	private static native void nativePutBuffer(int jniPtr, byte[] buff, int offset, int len);
	private static native void nativeReset(int jniPtr);
	private static native Status nativeGetStatus(int jniPtr);
	private static native int nativeGetHandle(int jniPtr);

	private static native void nativeRelease(int jniPtr);
	private static native void nativeDestroy(int jniPtr);
}
