/*
 * Wraps one native DVB player, identified by the int in mJniPtr that every native call receives
 * first. Callers set video and audio PIDs with decoder types, the PCR PID and the sync reference.
 * They then start and stop playback and adjust window, audio channel, audio weight, z-order and
 * aspect ratio. getStatus returns a Status snapshot with nested buffer and sync data. Native
 * events enter the static postEventFromNative, which resolves a weak reference and posts a Message
 * to EventHandler. Its handleMessage forwards only a fixed set of event codes to the listener.
 */
package com.ralrelix.dtv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class DvbPlayer {
	/**
	 * Log tag for the finalize and per-message log lines.
	 */
	private static final String TAG = "DvbPlayer";
	// audio decoder type
    public static final int AUDIO_DECODER_TYPE_PCM = 0;
    /**
     * Audio codes run from 0 through 20 in steps of one.
     */
    public static final int AUDIO_DECODER_TYPE_MP2 = 1;
    public static final int AUDIO_DECODER_TYPE_MP3 = 2;
    public static final int AUDIO_DECODER_TYPE_AAC = 3;
    public static final int AUDIO_DECODER_TYPE_BLYRAYLPCM = 4;
    public static final int AUDIO_DECODER_TYPE_COOK = 5;
    public static final int AUDIO_DECODER_TYPE_DRA = 6;
    public static final int AUDIO_DECODER_TYPE_WMA9STD = 7;
    public static final int AUDIO_DECODER_TYPE_AMRNB = 8;
    public static final int AUDIO_DECODER_TYPE_AMRWB = 9;
    public static final int AUDIO_DECODER_TYPE_G711 = 10;
    public static final int AUDIO_DECODER_TYPE_G722 = 11;
    public static final int AUDIO_DECODER_TYPE_TRUEHD = 12;
    public static final int AUDIO_DECODER_TYPE_AC3PASSTHROUGH       = 13;
    public static final int AUDIO_DECODER_TYPE_DTSPASSTHROUGH       = 14;
    public static final int AUDIO_DECODER_TYPE_DOLBY_PLUS           = 15;
    public static final int AUDIO_DECODER_TYPE_DOLBY_TRUEHD         = 16;
    public static final int AUDIO_DECODER_TYPE_DTSHD                = 17;
    public static final int AUDIO_DECODER_TYPE_DTSM6                = 18;
    public static final int AUDIO_DECODER_TYPE_FFMPEG_DECODE        = 19;
    public static final int AUDIO_DECODER_TYPE_FFMPEG_WMAPRO        = 20;
    /**
     * The custom codes continue the sequence: 0x15 is 21 and 0x16 is 22, directly after
     * FFMPEG_WMAPRO at 20.
     */
    public static final int AUDIO_DECODER_TYPE_CUSTOM_0    = 0x15;
    public static final int AUDIO_DECODER_TYPE_CUSTOM_1    = 0x16;
    
    // Video decoder type
    public static final int VIDEO_DECODER_TYPE_MPEG2    = 0 ;
    /**
     * Video codes run from 0 through 37 in steps of one.
     */
    public static final int VIDEO_DECODER_TYPE_MPEG4    = 1 ;
    public static final int VIDEO_DECODER_TYPE_AVS      = 2 ;
    public static final int VIDEO_DECODER_TYPE_H263     = 3 ;
    public static final int VIDEO_DECODER_TYPE_H264     = 4 ;
    public static final int VIDEO_DECODER_TYPE_REAL8    = 5 ;
    public static final int VIDEO_DECODER_TYPE_REAL9    = 6 ;
    public static final int VIDEO_DECODER_TYPE_VC1      = 7 ;
    public static final int VIDEO_DECODER_TYPE_VP6      = 8 ;
    public static final int VIDEO_DECODER_TYPE_VP6F     = 9 ;
    public static final int VIDEO_DECODER_TYPE_VP6A     = 10;
    public static final int VIDEO_DECODER_TYPE_MJPEG    = 11;
    public static final int VIDEO_DECODER_TYPE_SORENSON = 12;
    public static final int VIDEO_DECODER_TYPE_DIVX3    = 13;
    public static final int VIDEO_DECODER_TYPE_RAW      = 14;
    public static final int VIDEO_DECODER_TYPE_JPEG     = 15;
    public static final int VIDEO_DECODER_TYPE_VP8      = 16;        
    public static final int VIDEO_DECODER_TYPE_MSMPEG4V1   = 17;
    public static final int VIDEO_DECODER_TYPE_MSMPEG4V2   = 18;
    public static final int VIDEO_DECODER_TYPE_MSVIDEO1    = 19;
    public static final int VIDEO_DECODER_TYPE_WMV1        = 20;    
    public static final int VIDEO_DECODER_TYPE_WMV2        = 21;
    public static final int VIDEO_DECODER_TYPE_RV10        = 22;
    public static final int VIDEO_DECODER__TYPE_RV20        = 23;
    public static final int VIDEO_DECODER_TYPE_SVQ1        = 24;
    public static final int VIDEO_DECODER_TYPE_SVQ3        = 25;
    public static final int VIDEO_DECODER_TYPE_H261        = 26;
    public static final int VIDEO_DECODER_TYPE_VP3         = 27;
    public static final int VIDEO_DECODER_TYPE_VP5         = 28;
    public static final int VIDEO_DECODER_TYPE_CINEPAK     = 29;
    public static final int VIDEO_DECODER_TYPE_INDEO2      = 30;
    public static final int VIDEO_DECODER_TYPE_INDEO3      = 31;
    public static final int VIDEO_DECODER_TYPE_INDEO4      = 32;
    public static final int VIDEO_DECODER_TYPE_INDEO5      = 33;
    public static final int VIDEO_DECODER_TYPE_MJPEGB      = 34;
    public static final int VIDEO_DECODER_TYPE_MVC         = 35;
    public static final int VIDEO_DECODER_TYPE_HEVC        = 36;
    public static final int VIDEO_DECODER_TYPE_DV          = 37;
    
    /**
     * 38 is one past the last code, DV at 37, so it equals the number of video codes listed.
     */
    public static final int VIDEO_DECODER_TYPE_BUTT        = 38;

    // stop mode
    public static final int STOP_MODE_STILL = 0;
    public static final int STOP_MODE_BLACK = 1;
    
    // Audio Sound Channel
    public static final int SOUND_CHANNLE_LEFT = 0;
    public static final int SOUND_CHANNLE_RIGHT = 1;
    public static final int SOUND_CHANNLE_STEREO = 2;
    public static final int SOUND_CHANNEL_MONO = 3;
    
    // Aspect ratio
    public static final int ASPECT_RATIO_4_3 = 0;
    public static final int ASPECT_RATIO_16_9 = 1;
    
    // event type
    public static final int DVBPLAYER_EVENT_EOS = 0;
    /**
     * These codes arrive from native as the what argument of postEventFromNative and become the
     * msg.what that handleMessage switches on.
     */
    public static final int DVBPLAYER_EVENT_STOP = 1;

    public static final int DVBPLAYER_EVENT_RNG_BUF_STATE = 2 ;
    public static final int DVBPLAYER_EVENT_NORM_SWITCH   = 3 ;
    public static final int DVBPLAYER_EVENT_FRAMEPACKING_CHANGE = 4 ;
    
    public static final int DVBPLAYER_EVENT_NEW_VID_FRAME = 5 ;
    public static final int DVBPLAYER_EVENT_NEW_AUD_FRAME = 6 ;

    public static final int DVBPLAYER_EVENT_NEW_USER_DATA = 7 ;
    public static final int DVBPLAYER_EVENT_GET_AUD_ES    = 8 ;


    public static final int DVBPLAYER_EVENT_IFRAME_ERR    = 9 ;
    public static final int DVBPLAYER_EVENT_SYNC_PTS_JUMP = 10 ;
    public static final int DVBPLAYER_EVENT_SYNC_STAT_CHANGE = 11 ;

    public static final int DVBPLAYER_EVENT_VID_BUF_STATE = 12 ;
    public static final int DVBPLAYER_EVENT_AUD_BUF_STATE = 13 ;
    public static final int DVBPLAYER_EVENT_VID_UNSUPPORT = 14 ;
    public static final int DVBPLAYER_EVENT_VID_ERR_RATIO = 15 ;

    public static final int DVBPLAYER_EVENT_AUD_INFO_CHANGE = 16 ;
    public static final int DVBPLAYER_EVENT_AUD_UNSUPPORT = 17 ;
    public static final int DVBPLAYER_EVENT_AUD_FRAME_ERR = 18 ;

    public static final int DVBPLAYER_EVENT_VID_ERR_TYPE = 19 ;
    /**
     * 20 is one past the last event code, VID_ERR_TYPE at 19.
     */
    public static final int DVBPLAYER_EVENT_BUTT          = 20 ;

    /**
     * These negative codes sit outside the 0 to 20 range and are not among the cases handleMessage
     * forwards, so they are only logged.
     */
    public static final int DVBPLAYER_EVENT_SERVICE_REMOVED = -2;
    public static final int DVBPLAYER_EVENT_SERVICE_CHANGED = -3;

    // AV sync reference
    public static final int SYNC_REF_NONE = 0;
    public static final int SYNC_REF_AUDIO = 1;
    public static final int SYNC_REF_VIDEO = 2;
    public static final int SYNC_REF_PCR = 3;
    public static final int SYNC_REF_SCR = 4;

    // video zorder control
    public static final int ZORDER_MOVE_UP = 0; 
    public static final int ZORDER_MOVE_DOWN = 1;
    public static final int ZORDER_MOVE_TOP = 2;
    public static final int ZORDER_MOVE_BOTTOM = 3;

	/**
	 * Called on the EventHandler's looper thread; ext1 and ext2 are the native arg1 and arg2, and
	 * handleMessage does not use the returned boolean.
	 */
	public interface OnEventListener {
		boolean onEvent(DvbPlayer player, int messageId, int ext1, int ext2);
	}

	public static class SyncRegion {
		public int vidPlusTime;
		public int vidNegativeTime;
		public boolean smoothPlay;
	}
	
	/**
	 * Buffer figures nested in Status; there is no constructor logic, so every field defaults to 0
	 * or false until set.
	 */
	public static class BufferStatus {
		public int bufSize; 
		public int usedSize; 
		public int bufRptr; 
		public int bufWptr; 
		public int frameBufTime; 
		public int frameBufNum; 
		public int bufId; 
		public boolean endOfStream; 
	}
	
	/**
	 * Timing figures nested in Status alongside BufferStatus.
	 */
	public static class SyncStatus {
		public int diffAvPlayTime; 
		public int playTime; 
		public int localTime; 
		public int firstAudPts; 
		public int firstVidPts; 
		public int lastAudPts; 
		public int lastVidPts;
	}
	
	/**
	 * Snapshot returned by getStatus through nativeGetStatus; the nested objects are references
	 * and stay null until assigned.
	 */
	public static class Status {
        public static final int STATUS_STOP = 0;
        public static final int STATUS_PLAY = 1;
		public int runStatus; // STATUS_STOP or STATUS_PLAY
		public BufferStatus bufferStatus;
		public SyncStatus syncStatus;
		public int vidFrameCount;
		public int auddFrameCount;
		public int vidErrorFrameCount;
	}
	
	/**
	 * Final, so one player object always addresses the same native instance.
	 */
	private final int mJniPtr;
	/**
	 * Null only when no looper is found; postEventFromNative then drops every event.
	 */
	private EventHandler mEventHandler;
	/**
	 * Read by handleMessage on the handler's thread each time a forwarded event arrives; null
	 * means forwarded events are discarded.
	 */
	private OnEventListener mOnEventListener;

	/**
	 * Unlike the tuner's, this constructor is public, so any code may wrap an existing native
	 * pointer.
	 */
	public DvbPlayer(int jniPtr) {
		mJniPtr = jniPtr;
		/*
		 * setup event handler
		 */
        Looper looper;
        // Looper.myLooper is non-null only on a thread that prepared a looper; otherwise events go
        // to the main looper.
        if ((looper = Looper.myLooper()) != null) {
        	mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
        	mEventHandler = new EventHandler(this, looper);
        } else {
        	mEventHandler = null;
        }
		// Registered after mEventHandler is assigned so postEventFromNative can use it; the weak
		// reference alone does not keep the player reachable.
		nativeSetOnEventListener(mJniPtr, new WeakReference<DvbPlayer>(this));	
	}

    protected void finalize() throws Throwable {
    	Log.v(TAG, "finalized = " + mJniPtr);
        // Runs when the collector finalizes the object; calling release beforehand, which invokes
        // nativeRelease, does not prevent this call.
        nativeDestroy(mJniPtr);
        super.finalize();
    }
    
    public void release() {
		nativeRelease(mJniPtr);
	}

    /**
     * pid and type reach native unchanged; nothing on the Java side checks type against the
     * decoder constants.
     */
    public void setVideoParameter(int pid, int type) {
    	nativeSetVideoParameter(mJniPtr, pid, type);
    }

    public void setAudioParameter(int pid, int type) {
    	nativeSetAudioParameter(mJniPtr, pid, type);
    }

    public void setPcrPid(int pcrPid) {
    	nativeSetPcrPid(mJniPtr, pcrPid);
    }
    
    public void setSyncMode(int refSrc, boolean syncAverage) {
    	nativeSetSyncMode(mJniPtr, refSrc, syncAverage);
    }

    public void start() throws PlayerException {
    	nativeStart(mJniPtr);
    }

    /**
     * stopMode reaches nativeStop unchanged, with no range check on the Java side.
     */
    public void stop(int stopMode) throws PlayerException {
    	nativeStop(mJniPtr, stopMode);
    }
    
    public Status getStatus() {
    	return nativeGetStatus(mJniPtr);
    }
    
    public void setVideoWindow(boolean fullscreen, int x, int y, int width, int height) {
    	if (fullscreen) {
    		// fullscreen is passed to native as an all-zero window
    		fullscreen = false;
    		x = y = width = height = 0;
    	}
    	// Example: setVideoWindow(true, 10, 20, 640, 480) reaches native as (false, 0, 0, 0, 0),
    	// so the flag native receives is always false and a zero window marks fullscreen.
    	nativeSetVideoWindow(mJniPtr, fullscreen, x, y, width, height);
    }
    
    
    public void setAudioMode(int soundChannel) {
    	nativeSetAudioMode(mJniPtr, soundChannel);
    }

    public void setAudioWeight(int weight) {
    	nativeSetAudioWeight(mJniPtr, weight);
    }
    
    public void setZorder(int zorderCmd) {
        nativeSetZorder(mJniPtr, zorderCmd);
    }
    
    public void setVideoAspectRatio(int ratioType) {
    	nativeSetVideoAspectRatio(mJniPtr, ratioType);
    }
    
	public void setOnEventListener(OnEventListener l) {
		mOnEventListener = l;
	}
	
	// for JNI use
	private static void postEventFromNative(Object player_ref, int what, int arg1, int arg2) {
		// player_ref must be the WeakReference handed to nativeSetOnEventListener; any other type
		// makes this cast throw ClassCastException.
		DvbPlayer dp = (DvbPlayer)((WeakReference<?>)player_ref).get();
		// The player has already been collected, so the event is dropped.
		if (dp == null)
			return;
		if (dp.mEventHandler != null) {
            // what, arg1 and arg2 travel in the Message and come back as onEvent's messageId, ext1
            // and ext2.
            Message m = dp.mEventHandler.obtainMessage(what, arg1, arg2);
            dp.mEventHandler.sendMessage(m);
		}
	}

	private static native void nativeSetVideoParameter(int jniPtr, int pid, int type);
	private static native void nativeSetAudioParameter(int jniPtr, int pid, int type);
	private static native void nativeSetPcrPid(int jniPtr, int pcrPid);
	private static native void nativeSetSyncMode(int jniPtr, int refSrc, boolean syncAverage);
	
	private static native void nativeStart(int jniPtr);
	private static native void nativeStop(int jniPtr, int stopMode);
    
    private static native Status nativeGetStatus(int jniPtr);
    private static native void nativeSetVideoWindow(int jniPtr, boolean fullscreen, int x, int y, int width, int height);
    private static native void nativeSetAudioMode(int jniPtr, int audioMode);
    private static native void nativeSetAudioWeight(int jniPtr, int audioWeight);
    private static native void nativeSetZorder(int jniPtr, int zorderCmd);
    private static native void nativeSetVideoAspectRatio(int jniPtr, int aspect);

	private static native void nativeSetOnEventListener(int jniPtr, Object player_ref);
	private static native void nativeRelease(int jniPtr);
	private static native void nativeDestroy(int jniPtr);
	
   /**
    * Inner class, so it reads the enclosing player's mOnEventListener at delivery time; a listener
    * set after an event was posted still receives that event.
    */
   private class EventHandler extends Handler {
		private DvbPlayer mDvbPlayer;
		public EventHandler(DvbPlayer dp, Looper looper) {
            super(looper);
            mDvbPlayer = dp;
        }
		
		@Override
		public void handleMessage(Message msg) {
            
            // Every event is logged, including those the switch does not forward.
            Log.v(TAG, "message type "+msg.what);
            switch (msg.what) {
            case DVBPLAYER_EVENT_EOS:
            case DVBPLAYER_EVENT_STOP:
            case DVBPLAYER_EVENT_VID_UNSUPPORT:
            case DVBPLAYER_EVENT_AUD_UNSUPPORT:
            case DVBPLAYER_EVENT_AUD_FRAME_ERR:
            // These six codes share one body; all other codes, such as buffer-state and frame
            // events, fall out of the switch unforwarded.
            case DVBPLAYER_EVENT_VID_ERR_TYPE: {
            	if (mOnEventListener != null) {
            		mOnEventListener.onEvent(mDvbPlayer, msg.what, msg.arg1, msg.arg2);
            	}
			}
            	// The listener's return value is not used.
            	break; 
            }
		}
	}	
}
