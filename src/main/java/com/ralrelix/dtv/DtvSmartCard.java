/*
 * Wraps a native smart card interface and delivers its events to Java. The constructor builds an
 * EventHandler on the calling thread's Looper, or on the main Looper, and gives native code a weak
 * reference to the card. postEventFromNative, which no Java code here calls, turns each event into
 * a Message, and handleMessage passes it to the registered OnEventListener. Card I/O goes through
 * reset, write, read and transcode; the overloads that return byte[] trim a fixed buffer to the
 * length actually reported.
 */
package com.ralrelix.dtv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class DtvSmartCard { 
	
	private static final String TAG = "DtvSmartCard";
	
	/**
	 * Size of the reply buffer the two-argument transcode allocates, so that overload returns at
	 * most 256 bytes.
	 */
	public static final int MAX_REPLY_SIZE = 256;
	static {
		// Loads the same library as DtvManager; loading an already loaded library again in the
		// same class loader has no effect.
		System.loadLibrary("dtvmanager_jni");
	}
	
	private final int mJniPtr;
    private OnEventListener mOnEventListener;
    /**
     * Null when no Looper was found; events are then dropped in postEventFromNative.
     */
    private EventHandler mEventHandler;
    
	public static class Status {
		public static final int SCI_PROTOCOL_T0					= 0;
		public static final int SCI_PROTOCOL_T1					= 1;
		public static final int SCI_PROTOCOL_T14				= 2;
		
		public static final int SCI_STATUS_UNINIT               = 0x00;
        public static final int SCI_STATUS_FIRSTINIT            = 0x01;
        public static final int SCI_STATUS_NOCARD               = 0x02;
        public static final int SCI_STATUS_INACTIVECARD         = 0x03;

        public static final int SCI_STATUS_WAITATR              = 0x04;
        public static final int SCI_STATUS_READATR              = 0x05;
        public static final int SCI_STATUS_READY                = 0x06;
        public static final int SCI_STATUS_RX					= 0x07;
        public static final int SCI_STATUS_TX					= 0x08;
        
        public int connectStatus;
		public int scTranscodeType;
		
		public Status(int connectStatus, int scTranscodeType) {
			this.connectStatus = connectStatus;
			this.scTranscodeType = scTranscodeType;
		}
	}
	
	public static class Capability {
		public int count;
		
		public Capability(int count) {
			this.count = count;
		}
	}
	
	/**
	 * Inner rather than static, so it reads the card's current mOnEventListener when the message
	 * is handled; a listener set after an event is posted still receives it.
	 */
	private class EventHandler extends Handler {
		private DtvSmartCard mDtvSmartCard;
		
		public EventHandler(DtvSmartCard ds, Looper looper) {
            super(looper);
            mDtvSmartCard = ds;
        }

        @Override
        public void handleMessage(Message msg) {
        	Log.e(TAG, "message type " + msg.what);
            switch (msg.what) {
            default:
                // The listener's boolean result is ignored, and with no listener set the event is
                // only logged.
                if (mOnEventListener != null) {
                    mOnEventListener.onEvent(mDtvSmartCard, msg.what, msg.arg1, msg.arg2);
                }
                break;
            }
        }		
	}
	
	public DtvSmartCard(int jniPtr) {
		mJniPtr = jniPtr;
        Looper looper;
        // Uses the constructing thread's Looper so listener callbacks run on that thread; built on
        // a thread without one, they run on the main thread.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        // Native code holds only a weak reference, so the card can still be collected and
        // finalized.
        nativeSetOnEventListener(mJniPtr, new WeakReference<DtvSmartCard>(this));
	}
	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "finalized = " + mJniPtr);
		nativeDestroy(mJniPtr);
		super.finalize();
	}
	
    public void release() {
        nativeRelease(mJniPtr);
    }
    
    public Status getStatus() {
    	return nativeGetStatus(mJniPtr);
    }
    
    public int reset(byte[] buffer, int size) {
    	// The argument order differs: Java takes the buffer then the size, and native code takes
    	// the size then the buffer.
    	return nativeReset(mJniPtr, size, buffer);
    }
    
    public int write(byte[] command, int commandLength, int timeOut) {
    	return nativeWrite(mJniPtr, command, commandLength, timeOut);
    }
    
    public int write(String command, int timeOut) {
    	// String.getBytes() uses the platform default charset, so the bytes sent depend on it.
    	byte[] bytes = command.getBytes();
    	return nativeWrite(mJniPtr, bytes, bytes.length, timeOut);
    }
    
    public byte[] read(int length, int timeOut) {
    	byte[] bytes = new byte[length];
    	// The result is trimmed to the reported size: read(10, 500) with 4 bytes received returns
    	// a 4-byte array. A negative size makes Arrays.copyOf throw NegativeArraySizeException.
    	int size = read(length, bytes, timeOut);
    	return Arrays.copyOf(bytes, size);
    }
    
    public int read(int length, byte[] buffer, int timeOut) {
    	return nativeRead(mJniPtr, length, buffer, timeOut);
    }
    
    public byte[] transcode(String command, int timeOut) {
    	byte[] replyTmp = new byte[MAX_REPLY_SIZE];
    	// A 12-byte reply returns a 12-byte array, and replies are capped at MAX_REPLY_SIZE.
    	int replyLength = transcode(command, replyTmp, replyTmp.length, timeOut);
    	return Arrays.copyOf(replyTmp, replyLength);
    }
    
    public int transcode(String commandString, byte[] reply, int bufferLength, int timeOut) {
    	byte[] bytes = commandString.getBytes();
    	return transcode(bytes, bytes.length, reply, bufferLength, timeOut);
    }
    
    public int transcode(byte[] commandCode, int commandLength, byte[] reply, int bufferLength, int timeOut) {
    	return nativeTranscode(mJniPtr, commandCode, commandLength, reply, bufferLength, timeOut);
    }
        
    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }
    
    private static void postEventFromNative(Object dtvSmartCardRef, int what, int arg1, int arg2) {
    	// The card may already have been collected, and then the event is ignored.
    	DtvSmartCard ds = (DtvSmartCard) ((WeakReference) dtvSmartCardRef).get();
    	if (ds == null) {
    		return;
    	}
    	
    	if (ds.mEventHandler != null) {
    		// what, arg1 and arg2 are carried unchanged into the Message fields that handleMessage
    		// passes to the listener.
    		Message m = ds.mEventHandler.obtainMessage(what, arg1, arg2);
    		ds.mEventHandler.sendMessage(m);
    	}
    }
    
    public interface OnEventListener {
        boolean onEvent(DtvSmartCard ds, int what, int arg1, int arg2);
    }
    
    private static native Status  nativeGetStatus(int ptr);
    private static native int  	  nativeReset(int ptr, int length, byte[] atr);
    private static native int 	  nativeWrite(int ptr, byte[] command, int commandLength, int timeOut);
    private static native int 	  nativeRead(int ptr, int length, byte[] reply, int timeOut);
    private static native int  	  nativeTranscode(int ptr, byte[] command, int commandLength, byte[] reply, int bufferLength, int timeOut);
    private static native int  	  nativeGetIndex(int ptr);
    private static native void    nativeSetOnEventListener(int ptr, Object weakReference);
    private static native void    nativeRelease(int ptr);    
    private static native void    nativeDestroy(int ptr);

}
