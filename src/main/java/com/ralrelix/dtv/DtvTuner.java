/*
 * Wraps one native tuner, identified by the int in mJniPtr that each native call receives. Callers
 * tune with a DvbcPamameter and read lock state, a Status snapshot or the tuner index. Native code
 * sends events through the static postEventFromNative. It resolves a weak reference to the tuner
 * and posts a Message to its EventHandler. On that handler's looper thread, handleMessage hands
 * the event to the listener set by setOnEventListener. Equality and hashing rest on the index.
 */
package com.ralrelix.dtv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class DtvTuner {
	/**
	 * Each standard flag is a distinct power of two, from DVBC = 1 up to ISDBT = 1 << 10 = 1024,
	 * so flags can be OR'd into one mask without overlap.
	 */
	public static final int DVBC = 1;
	public static final int DVBC2 = 1 << 1;
	public static final int DVBS = 1 << 2;
	public static final int DVBS2 = 1 << 3;
	public static final int DVBT = 1 << 4;
	public static final int DVBT2 = 1 << 5;
	public static final int ATSCC = 1 << 6;
	public static final int ATSCT = 1 << 7;
	public static final int ISDBC = 1 << 8;
	public static final int ISDBS = 1 << 9;
	public static final int ISDBT = 1 << 10;
	
	/**
	 * QAM values are plain sequential codes from 0 to 8, not bit flags, so they cannot be OR'd
	 * together like the standard flags.
	 */
	public static final int QAM16 = 0;
	public static final int QAM32 = 1;
	public static final int QAM64 = 2;
	public static final int QAM128 = 3;
	public static final int QAM256 = 4;
	public static final int QAM512 = 5;
	public static final int QAM1024 = 6;
	public static final int QAM2048 = 7;
	public static final int QAM4096 = 8;
	
	public static final int SPECTRUM_NORMAL = 0;
	public static final int SPECTRUM_INVERSE = 1;
	public static final int SPECTRUM_AUTO = 2;
	
	/**
	 * Carries one set of tuning values into nativeSetParameter and out of nativeGetDvbcParameter.
	 */
	public static class DvbcPamameter {
		public int frequency;
		public int symbolRate;
		public int qam;
		public int spectrum;
		public DvbcPamameter(int f, int sy, int q, int s) {
			frequency = f;
			symbolRate = sy;
			qam = q;
			spectrum = s;
		}
	}
	
	public static class Status {
		public boolean locked;
		public int strength;
		public int qulity;
		public int power;
		public int snr;
		public int[] ber;
		
		/**
		 * Private, so code outside this class gets Status objects only through getStatus.
		 */
		private Status(boolean lt, int st, int quality, int pw, int snr, int[] ber) {
			locked = lt;
			strength = st;
			qulity = quality;
			power = pw;
			this.snr = snr;
			this.ber = ber;
		}
	}
	
	public interface OnEventListener {
		boolean onEvent(DtvTuner tuner, int what, int ext1, int ext2);
	}

	/**
	 * Final, so one tuner object always addresses the same native instance.
	 */
	final int mJniPtr;
	private OnEventListener mOnEventListener;
	/**
	 * Null only when neither the current nor the main looper is available; postEventFromNative
	 * then drops every event.
	 */
	private EventHandler mEventHandler;

	private class EventHandler extends Handler {
		private DtvTuner mDtvTuner;

		public EventHandler(DtvTuner tuner, Looper looper) {
			super(looper);
			mDtvTuner = tuner;
		}

		@Override
		public void handleMessage(Message msg) {
			// The listener's boolean result is ignored, and with no listener set the message is
			// discarded.
			if (mOnEventListener != null) {
				mOnEventListener.onEvent(mDtvTuner, msg.what, msg.arg1, msg.arg2);
			}
		}
	}

	/**
	 * Package-private, so tuners are created inside this package around an existing native
	 * pointer. Events are handled on the constructing thread's looper if it has one, otherwise on
	 * the main looper.
	 */
	DtvTuner(int ptr) {
		mJniPtr = ptr;
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		// Registered last, after mEventHandler is assigned, so postEventFromNative can already use
		// it; the native side gets only a weak reference, which by itself does not keep the tuner
		// reachable.
		nativeSetOnEventListener(mJniPtr, new WeakReference<DtvTuner>(this));
	}

	public void release() {
		nativeRelease(mJniPtr);
	}

	public boolean setParameter(DvbcPamameter p) {
		return nativeSetParameter(mJniPtr, p);
	}
	
	public DvbcPamameter getDvbcParameter() {
		return nativeGetDvbcParameter(mJniPtr);
	}

	public boolean getLocked() {
		return nativeGetLocked(mJniPtr);
	}
	
	public Status getStatus() {
		return nativeGetStatus(mJniPtr);
	}
	
	public int getIndex() {
		return nativeGetIndex(mJniPtr);
	}
	
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		
		if (!(other instanceof DtvTuner)) {
			return false;
		}
		
		DtvTuner another = (DtvTuner) other;
		if (mJniPtr == another.mJniPtr) {
			return true;
		}
		
		// Different pointers are still equal when both report the same tuner index.
		return getIndex() == another.getIndex();
	}

	@Override
	public int hashCode() {
		// Matches the last step of equals, so tuners equal by index hash alike.
		return getIndex();
	}
	
	public void setOnEventListener(OnEventListener l) {
		mOnEventListener = l;
	}

	/**
	 * Entry point for native events; tunerRef is the WeakReference given to
	 * nativeSetOnEventListener, and what, arg1 and arg2 become onEvent's what, ext1 and ext2.
	 */
	private static void postEventFromNative(Object tunerRef, int what, int arg1, int arg2) {
		DtvTuner tuner = (DtvTuner) ((WeakReference<?>) tunerRef).get();
		// The tuner has already been collected, so the event is dropped.
		if (tuner == null) {
			return;
		}

		if (tuner.mEventHandler != null) {
			Message m = tuner.mEventHandler.obtainMessage(what, arg1, arg2);
			tuner.mEventHandler.sendMessage(m);
		}
	}

	protected void finalize() throws Throwable {
		nativeDestroy(mJniPtr);
        super.finalize();
    }

	private static native boolean nativeSetParameter(int jniPtr, DvbcPamameter param);
	private static native DvbcPamameter nativeGetDvbcParameter(int jniPtr);
	private static native boolean nativeGetLocked(int jniPtr);
	private static native Status nativeGetStatus(int jniPtr);
	private static native int nativeGetIndex(int jniPtr);
	private static native void nativeSetOnEventListener(int jniPtr, Object tunerRef);
	
	private static native void nativeRelease(int jniPtr);
	private static native void nativeDestroy(int jniPtr);
}
