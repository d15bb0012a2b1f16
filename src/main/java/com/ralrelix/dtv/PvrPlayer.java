/*
 * Drives native playback of recordings through an int handle, forwarding every public call and its
 * arguments unchanged to a static native method. Speeds use a fixed-point scale where 1024 means
 * normal forward play. Seeks are described by a unit (size, time or frame), a whence origin and an
 * offset. Events flow back as in DvbRecord: postEventFromNative queues them to an EventHandler on
 * the creating or main Looper, which calls the listener set at dispatch time.
 */
package com.ralrelix.dtv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class PvrPlayer {
	
	public static final int SEEK_TYPE_SIZE = 0;
	public static final int SEEK_TYPE_TIME = 1;
	public static final int SEEK_TYPE_FRAME = 2;
	
	/**
	 * The three origins take the values 0, 1 and 2 in the same order as the C SEEK_SET, SEEK_CUR
	 * and SEEK_END constants.
	 */
	public static final int SEEK_WHENCE_SET = 0;
	public static final int SEEK_WHENCE_CUR = 1;
	public static final int SEEK_WHENCE_END = 2;
	
	public static final int STATE_INVALID = 0;
	public static final int STATE_INIT = 1;
	public static final int STATE_PLAY = 2;
	public static final int STATE_PAUSE = 3;
	public static final int STATE_FF = 4;
	public static final int STATE_FB = 5;
	public static final int STATE_SF = 6;
	public static final int STATE_SB = 7;
	public static final int STATE_STEPF = 8;
	public static final int STATE_STEPB = 9;
	public static final int STATE_STOP = 10;
	
	/**
	 * Speed is fixed-point with 1024 as 1x: multiples give fast play, so 4x is 4096, and fractions
	 * give slow play.
	 */
	public static final int SPEED_NORMAL = (1024);
	public static final int SPEED_2X_FAST_FORWARD = (2 * 1024);
	public static final int SPEED_4X_FAST_FORWARD = (4 * 1024);
	public static final int SPEED_8X_FAST_FORWARD = (8 * 1024);
	public static final int SPEED_16X_FAST_FORWARD = (16 * 1024);
	public static final int SPEED_32X_FAST_FORWARD = (32 * 1024);
	public static final int SPEED_64X_FAST_FORWARD = (64 * 1024);
	
	/**
	 * Negative values play backward; -1024 is normal speed in reverse, and -8 * 1024 = -8192 is 8x
	 * backward.
	 */
	public static final int SPEED_1X_FAST_BACKWARD = (- 1 * 1024);
	public static final int SPEED_2X_FAST_BACKWARD = (- 2 * 1024);
	public static final int SPEED_4X_FAST_BACKWARD = (- 4 * 1024);
	public static final int SPEED_8X_FAST_BACKWARD = (- 8 * 1024);
	public static final int SPEED_16X_FAST_BACKWARD = (- 16 * 1024);
	public static final int SPEED_32X_FAST_BACKWARD = (- 32 * 1024);
	public static final int SPEED_64X_FAST_BACKWARD = (- 64 * 1024);
	
	public static final int SPEED_2X_SLOW_FORWARD = (1024 / 2);
	public static final int SPEED_4X_SLOW_FORWARD = (1024 / 4);
	public static final int SPEED_8X_SLOW_FORWARD = (1024 / 8);
	public static final int SPEED_16X_SLOW_FORWARD = (1024 / 16);
	public static final int SPEED_32X_SLOW_FORWARD = (1024 / 32);
	public static final int SPEED_64X_SLOW_FORWARD = (1024 / 64);
	
	/**
	 * Java evaluates -1024 / 2 as -512 with no rounding, since every divisor here is a power of
	 * two that divides 1024 exactly; the slowest, -1024 / 64, is -16.
	 */
	public static final int SPEED_2X_SLOW_BACKWARD = (- 1024 / 2);
	public static final int SPEED_4X_SLOW_BACKWARD = (- 1024 / 4);
	public static final int SPEED_8X_SLOW_BACKWARD = (- 1024 / 8);
	public static final int SPEED_16X_SLOW_BACKWARD = (- 1024 / 16);
	public static final int SPEED_32X_SLOW_BACKWARD = (- 1024 / 32);
	public static final int SPEED_64X_SLOW_BACKWARD = (- 1024 / 64);
	
	/**
	 * Carries only file and stream settings for setParameter or start; video and audio pids and
	 * decoder types go through setVideoParameter and setAudioParameter instead.
	 */
	public static class Parameter {
		public String fileName;
		public boolean doCipher;
		public int cipherType;
		public byte[] cipherKey;
		
		public int streamType;
		public boolean isClearStream;
		public int secureMode;
	}
	
	public static class Status {
		/**
		 * Fields are filled positionally; curPlayTimeInMS is an int, so it tops out at 2147483647
		 * ms, about 24.8 days.
		 */
		public Status(int speed, int state, int curPlayFrame, int curPlayTimeInMS, long curPlayPosition)
		{
			this.speed = speed;
			this.state = state;
			this.curPlayFrame = curPlayFrame;
			this.curPlayTimeInMS = curPlayTimeInMS;
			this.curPlayPosition = curPlayPosition;
		}
		
		public int speed;
		public int state;
		public int curPlayFrame;
		public int curPlayTimeInMS;
		public long curPlayPosition;
	}
	
	public static class FileAttribute {
		/**
		 * Times are int milliseconds while validSizeInByte is a long; a caller wanting the span
		 * subtracts them, e.g. start 1000 and end 61000 give 60000 ms.
		 */
		public FileAttribute(int indexType, int frameNum, int startTimeInMs, int endTimeInMs, long validSizeInByte)
		{
			this.indexType = indexType;
			this.frameNum = frameNum;
			this.startTimeInMs = startTimeInMs;
			this.endTimeInMs = endTimeInMs;
			this.validSizeInByte = validSizeInByte;
		}
		
		public int indexType;
		public int frameNum;
		public int startTimeInMs;
		public int endTimeInMs;
		public long validSizeInByte;
	}
	
	public interface OnEventListener
	{
		boolean onEvent(PvrPlayer pvrplayer, int what, int arg1, int arg2);
	};
	
	
	private final int mJniPtr;
	private EventHandler mEventHandler;
	private OnEventListener mOnEventListener;
	
	public PvrPlayer(int jniPtr) {
		this.mJniPtr = jniPtr;
		
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
		
		// Registered only after mEventHandler is set, and weakly, so native code never keeps this
		// player alive and finalize can run.
		nativeSetOnEventListener(mJniPtr, new WeakReference<PvrPlayer>(this));
	}
	
	/**
	 * Invoked by the collector independently of release, so one handle can see both nativeRelease
	 * and nativeDestroy.
	 */
	protected void finalize() throws Throwable {
		nativeDestroy(mJniPtr);
		super.finalize();
    }
	
	public void release() {
		nativeRelease(mJniPtr);
	}
	
	private class EventHandler extends Handler {
		private PvrPlayer mPvrPlayer;
		
		public EventHandler(PvrPlayer pvr, Looper looper) {
			super(looper);
			mPvrPlayer = pvr;
		}
		
		public void handleMessage(Message msg) {
			if(mOnEventListener != null) {
				mOnEventListener.onEvent(mPvrPlayer,msg.what, msg.arg1,msg.arg2);
			}
		}
	}
	
	public void setOnEventListener(OnEventListener listener) {
		mOnEventListener = listener;
	}
	
	/**
	 * No Java code calls this; a collected player yields null from get() and the event is dropped,
	 * as it is when no Looper was found. Otherwise ext1 and ext2 become arg1 and arg2 of a queued
	 * Message.
	 */
	private static void postEventFromNative(Object pvrplayer_ref, int what, int ext1, int ext2) {
    	PvrPlayer pvr = (PvrPlayer) ((WeakReference) pvrplayer_ref).get();
        if (pvr == null) {
            return;
        }

        if (pvr.mEventHandler != null) {
            Message m = pvr.mEventHandler.obtainMessage(what, ext1, ext2);
            pvr.mEventHandler.sendMessage(m);
        }
    }
	
	public void setParameter(Parameter param) {
		nativeSetParameter(mJniPtr,param);
	}
	
	/**
	 * Nothing checks that seekType or whence is one of the constants above; all three values go to
	 * native code as given.
	 */
	public void seek(int seekType, int whence, long offset) {
		nativeSeek(mJniPtr,seekType,whence,offset);
	}
	
	/**
	 * Any int is forwarded without clamping, so values between the named speeds, such as 3072 (3x
	 * on the 1024 scale), reach native code too.
	 */
	public void setSpeed(int speed) {
		nativeSetSpeed(mJniPtr,speed);
	}
	
	public void start(Parameter param) {
		nativeStart(mJniPtr,param);
	}
	
	public void startLive() {
		nativeStartLive(mJniPtr);
	}
	
	/**
	 * stopType is forwarded as is; this class defines no constants for it.
	 */
	public void stop(int stopType) {
		nativeStop(mJniPtr,stopType);
	}
	
	public void pause() {
		nativePause(mJniPtr);
	}
	
	public void resume() {
		nativeResume(mJniPtr);
	}
	
	public Status getStatus() {
		return nativeGetStatus(mJniPtr);
	}
	
	public void setVideoWindow(boolean isFullScreen, int x, int y, int width, int height) {
		// full screen is passed to native as an all-zero window
		if(isFullScreen) {
			// Native code always receives false here, so full screen and an explicit zero window
			// arrive identically: setVideoWindow(true, 100, 50, 640, 360) sends (false, 0, 0, 0,
			// 0).
			isFullScreen = false;
			x = 0;
			y = 0;
			width = 0;
			height = 0;
		}
		
		nativeSetVideoWindow(mJniPtr,isFullScreen,x,y,width,height);
	}
	
	public void setAudioMode(int mode) {
		nativeSetAudioMode(mJniPtr,mode);
	}
	
	public void setAudioWeight(int weight) {
		nativeSetAudioWeight(mJniPtr,weight);
	}
	
	public void setZorder(int zorder) {
		nativeSetZorder(mJniPtr,zorder);
	}
	
	public void setVideoAspectRatio(int ratio) {
		nativeSetVideoAspectRatio(mJniPtr,ratio);
	}
	
	public void setVideoParameter(int pid, int decoderType) {
		nativeSetVideoParameter(mJniPtr,pid,decoderType);
	}
	
	public void setAudioParameter(int pid, int decoderType) {
		nativeSetAudioParameter(mJniPtr,pid,decoderType);
	}
	
	/**
	 * Reads user data by file name through this player's handle; bufferLength is forwarded
	 * unchanged.
	 */
	public byte[] getUserData(String fileName, int bufferLength) {
		return nativeGetUserData(mJniPtr,fileName,bufferLength);
	}
	
	public void removeFile(String fileName) {
		 nativeRemoveFile(mJniPtr,fileName);
	}
	
	/**
	 * Takes no file name, so the file is whatever native code associates with this handle;
	 * getFileAttributeByName names it explicitly.
	 */
	public FileAttribute getFileAttribute() {
		return nativeGetFileAttribute(mJniPtr);
	}
	
	public FileAttribute getFileAttributeByName(String fileName) {
		return nativeGetFileAttributeByName(mJniPtr,fileName);
	}
	
	//native methods

	private static native void nativeSetParameter(int jniPtr, Parameter param);
	private static native void nativeSeek(int jniPtr, int seekType, int whence, long offset);
	private static native void nativeSetSpeed(int jniPtr, int speed);
	private static native void nativeStart(int jniPtr, Parameter param);
	private static native void nativeStartLive(int jniPtr);
	private static native void nativeStop(int jniPtr, int stopType);
	private static native void nativePause(int jniPtr);
	private static native void nativeResume(int jniPtr);
	private static native Status nativeGetStatus(int jniPtr);
	private static native void nativeSetVideoWindow(int jniPtr, boolean isFullScreen, int x, int y, int width, int height);
	private static native void nativeSetAudioMode(int jniPtr, int mode);
	private static native void nativeSetAudioWeight(int jniPtr, int weight);
	private static native void nativeSetZorder(int jniPtr, int zorder);
	private static native void nativeSetVideoAspectRatio(int jniPtr, int ratio);
	private static native void nativeSetVideoParameter(int jniPtr, int pid, int decoderType);
	private static native void nativeSetAudioParameter(int jniPtr, int pid, int decoderType);
	private static native byte[] nativeGetUserData(int jniPtr,String fileName, int bufferLength);
	private static native void nativeRemoveFile(int jniPtr, String fileName);
	private static native FileAttribute nativeGetFileAttribute(int jniPtr);
	private static native FileAttribute nativeGetFileAttributeByName(int jniPtr, String fileName);
	private static native void nativeSetOnEventListener(int jniPtr, Object pvrplayer_ref);
	private static native void nativeRelease(int jniPtr);
	private static native void nativeDestroy(int jniPtr);
}
