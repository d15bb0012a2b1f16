/*
 * Exposes a native recorder to Java through an int handle. Each public operation forwards that
 * handle and its arguments to a static native method, and adds no checks or state of its own.
 * Events travel the other way. The constructor builds an EventHandler on a Looper and registers a
 * WeakReference to itself with native code. postEventFromNative then turns each posted event into
 * a Message, and the handler passes it to whichever OnEventListener is set when the Message is
 * handled.
 */
package com.ralrelix.dtv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class DvbRecord {
	
	/* Record index type */
	public static final int PVR_REC_INDEX_TYPE_NONE = 0;
	public static final int PVR_REC_INDEX_TYPE_VIDEO = 1;
	public static final int PVR_REC_INDEX_TYPE_AUDIO = 2;
	
	/* Input stream type */
	public static final int PVR_STREAM_TYPE_TS = 0;
	public static final int PVR_STREAM_TYPE_PES = 1;
	public static final int PVR_STREAM_TYPE_ALL_TS = 2;
	
	/* Cipher algorithm type */
	public static final int CIPHER_ALG_DES = 0;
	public static final int CIPHER_ALG_3DES = 1;
	public static final int CIPHER_ALG_AES = 2;
	
	/* PVR secure mode type */
	public static final int PVR_SECURE_MODE_NONE = 0;
	public static final int PVR_SECURE_MODE_TEE = 1;
	
	/* PVR record status */
	public static final int PVR_REC_STATE_INVALID = 0;
	public static final int PVR_REC_STATE_INIT = 1;
	public static final int PVR_REC_STATE_RUNNING = 2;
	public static final int PVR_REC_STATE_PAUSE = 3;
	public static final int PVR_REC_STATE_STOPPING = 4;
	public static final int PVR_REC_STATE_STOP = 5;
	
	/* PVR event enum */
	public static final int DTV_PVR_EVENT_PLAY_EOF = 1;
	public static final int DTV_PVR_EVENT_PLAY_SOF = 2;
	public static final int DTV_PVR_EVENT_PLAY_ERROR = 3;
	public static final int DTV_PVR_EVENT_PLAY_REACH_REC = 4;
	
	public static final int DTV_PVR_EVENT_REC_DISKFULL = 16;
	public static final int DTV_PVR_EVENT_REC_ERROR = 17;
	public static final int DTV_PVR_EVENT_REC_OVER_FIX = 18;
	public static final int DTV_PVR_EVENT_REC_REACH_PLAY = 19;
	/**
	 * Disk speed is slow
	 */
	public static final int DTV_PVR_EVENT_REC_DISK_SLOW = 20;
	
	/**
	 * Called on the handler's Looper thread, not on the posting thread; what, arg1 and arg2 are
	 * the three ints given to postEventFromNative, and EventHandler ignores the boolean result.
	 */
	public interface OnEventListener
	{
		boolean onEvent(DvbRecord dvbrecord, int what, int arg1, int arg2);
	};
	
	/**
	 * Mutable holder handed as-is to setParameter or start; Java does no validation, so nulls or
	 * out-of-range type codes reach native code unchanged.
	 */
	public static class Parameter {
		public String fileName;
		public int usrDataInfoSize;
		public boolean isClearStream;
		public long maxTimeInMs;
		public long maxFileSize;
		public boolean rewind;
		public int streamType;
		public int indexType;
		public int indexVideoType;
		public int indexPid;
		public int[] pid;
		
		public boolean doCipher;
		public int cipherType;
		public byte[] cipherKey;
		
		public int secureMode;
	}
	
	public static class Status {
		public int state;
		//current record file write position in byte
		public long curWritePos;
		public int curWriteFrame;
		//milli seconds
		public int curTimeInMs;
		public int endTimeInMs;
		public int startTimeInMs;
		//tsm buffer size
		public int bufSize;
		//used size in tsm buffer
		public int usedSize;
		
		/**
		 * Assigns each argument to the field of the same name; most arguments are ints, so
		 * swapping two of them in a call compiles but silently exchanges their values.
		 */
		public Status(int state, long curWritePos, int curWriteFrame, int curTimeInMs, int endTimeInMs, int startTimeInMs, int bufSize, int usedSize) {
			this.state = state;
			this.curWritePos = curWritePos;
			this.curWriteFrame = curWriteFrame;
			this.curTimeInMs = curTimeInMs;
			this.endTimeInMs = endTimeInMs;
			this.startTimeInMs = startTimeInMs;
			this.bufSize = bufSize;
			this.usedSize = usedSize;
		}
	}

	
	/**
	 * Handle received from the creator and passed unchanged as the first argument of every native
	 * call; this class never allocates or checks it.
	 */
	private final int mJniPtr;
	/**
	 * Null only when neither the creating thread nor the main thread has a Looper, in which case
	 * postEventFromNative drops every event.
	 */
	private EventHandler mEventHandler;
	/**
	 * Read when each message is handled, not when it is posted, so replacing or clearing the
	 * listener also affects events already queued.
	 */
	private OnEventListener mOnEventListener;
	
	public DvbRecord(int jniPtr) {
		this.mJniPtr = jniPtr;
		
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
		
		// Runs after mEventHandler is assigned, so an event posted right after registration finds
		// a handler; a WeakReference keeps native code from holding this object alive.
		nativeSetOnEventListener(mJniPtr, new WeakReference<DvbRecord>(this));
	}
	
	/**
	 * Runs only when the collector reclaims this object, independent of release, so one handle can
	 * see nativeRelease and then nativeDestroy.
	 */
	protected void finalize() throws Throwable {
		nativeDestroy(mJniPtr);
		super.finalize();
    }
	
	/**
	 * Leaves the handler and listener in place, so messages already queued are still delivered
	 * afterwards.
	 */
	public void release() {
		nativeRelease(mJniPtr);
	}
	
	private class EventHandler extends Handler {
		private DvbRecord mDvbRecord;
		
		public EventHandler(DvbRecord dr, Looper looper) {
			super(looper);
			mDvbRecord = dr;
		}
		
		public void handleMessage(Message msg) {
			if(mOnEventListener != null) {
				mOnEventListener.onEvent(mDvbRecord,msg.what, msg.arg1,msg.arg2);
			}
		}
	}
	
	public void setOnEventListener(OnEventListener listener) {
		mOnEventListener = listener;
	}
	
	/**
	 * No Java code calls this; get() returns null once the recorder has been collected, and the
	 * event is dropped. ext1 becomes arg1 and ext2 becomes arg2, so a post of (ref, 16, 0, 0)
	 * later reaches onEvent(recorder, 16, 0, 0). sendMessage only queues, so the listener runs on
	 * the Looper thread.
	 */
	private static void postEventFromNative(Object dvbrecord_ref, int what, int ext1, int ext2) {
    	DvbRecord dr = (DvbRecord) ((WeakReference) dvbrecord_ref).get();
        if (dr == null) {
            return;
        }

        if (dr.mEventHandler != null) {
            Message m = dr.mEventHandler.obtainMessage(what, ext1, ext2);
            dr.mEventHandler.sendMessage(m);
        }
    }
	
	public void setParameter(Parameter param) {
		nativeSetParameter(mJniPtr, param);
	}
	
	public void addPid(int pid) {
		nativeAddPid(mJniPtr, pid);
	}
	
	public void deletePid(int pid) {
		nativeDeletePid(mJniPtr, pid);
	}
	
	public void clearAllPid() {
		nativeClearAllPid(mJniPtr);
	}
	
	public void start(Parameter param) {
		nativeStart(mJniPtr,param);
	}
	
	public void stop() {
		nativeStop(mJniPtr);
	}
	
	public void pause() {
		nativePause(mJniPtr);
	}
	
	public void resume() {
		nativeResume(mJniPtr);
	}
	
	public void removeFile(String fileName) {
		nativeRemoveFile(mJniPtr,fileName);
	}
	
	public Status getStatus() {
		return nativeGetStatus(mJniPtr);
	}
	
	public void setUserData(String fileName, byte[] userData) {
		nativeSetUserData(mJniPtr,fileName,userData);
	}
	
	public byte[] getUserData(String fileName, int bufferLength) {
		return nativeGetUserData(mJniPtr,fileName,bufferLength);
	}
	
	//native methods
	private static native void nativeSetParameter(int jniPtr, Parameter param);
	private static native void nativeAddPid(int jniPtr, int pid);
	private static native void nativeDeletePid(int jniPtr, int pid);
	private static native void nativeClearAllPid(int jniPtr);
	private static native void nativeStart(int jniPtr, Parameter param);
	private static native void nativeStop(int jniPtr);
	private static native void nativePause(int jniPtr);
	private static native void nativeResume(int jniPtr);
	private static native void nativeRemoveFile(int jniPtr, String fileName);
	private static native Status nativeGetStatus(int jniPtr);
	private static native void nativeSetUserData(int jniPtr, String fileName, byte[] userData);
	private static native byte[] nativeGetUserData(int jniPtr,String fileName, int bufferLength);
	private static native void nativeSetOnEventListener(int jniPtr, Object dvbrecord_ref);
	private static native void nativeRelease(int jniPtr);
	private static native void nativeDestroy(int jniPtr);
}
