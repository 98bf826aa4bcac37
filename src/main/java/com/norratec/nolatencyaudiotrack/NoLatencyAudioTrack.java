package com.norratec.nolatencyaudiotrack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.lang.reflect.Method;

public class NoLatencyAudioTrack
{
	// granularity of the reported playback head position, in microseconds
	private static final long AUDIOTRACK_HEAD_GRANULARITY = 20000; 	// 20 ms
	
	private AudioTrack audioTrack;
	private WriteTask writeTask = new WriteTask();
	private int sampleRate = 0;
	private long latency = 100000;					// in microseconds
	private int startFrame = 0;						// index at which to start playback when we start playing	
	private long frames = 0;						// number of frames
	private boolean isStereo = false;				// whether the audio data contains stereo tracks
	
	private float[] buffer = null;					// buffer to load floats for play()
	private byte[] chunk = null;					// buffer to convert floats to PCM data
	
	private AudioTimeStampWrapper timeStampHandler = null;			// time stamp handler
	private long systemSyncTime = 0;								// time when the system started playing, in microseconds
	
	// values for smoothed play head offset
	private Long syncTimeToTrackOffsetSmoothed = null;				// offset between playhead and current time, smoothed
	private Long systemTime = null;									// current system time, in microseconds
	
	
	// constructor
	// pass in the current activity context, the number of frames we will expect in clips
	// and the samplerate of the audioclips, then determine the latency
	public NoLatencyAudioTrack(Context uAndroidActivityContext, int uFrames, int uSampleRate, boolean uIsStereo)
	{
		System.loadLibrary("gchandle_array_access");
		Log.i("NoLatencyAudioTrack", "entering constructor");
		
		sampleRate = uSampleRate;					// samplerate of incoming clips
		frames = uFrames;							// number of frames
		isStereo = uIsStereo;						// whether we have stereo data
		
		boolean hasLowLatencyFeature =	uAndroidActivityContext.getPackageManager().hasSystemFeature(
										 PackageManager.FEATURE_AUDIO_LOW_LATENCY);
		boolean hasProFeature =			uAndroidActivityContext.getPackageManager().hasSystemFeature(
										 PackageManager.FEATURE_AUDIO_PRO);
		
		Long systemReportedLatency = null;
		
		try
		{
			//get audio manager
			AudioManager am = (AudioManager) uAndroidActivityContext.getSystemService(Context.AUDIO_SERVICE);
			
			//get method for querying audio latency
		    Method m = am.getClass().getMethod("getOutputLatency", int.class);
		    
		    //invoke method to ask for latency and convert to microseconds
		    systemReportedLatency = ((Integer) m.invoke(am, AudioManager.STREAM_MUSIC)).intValue() * 1000L;
		}
		catch(Exception ex)
		{
		}
		
		// A system-reported value always wins; otherwise the estimate comes from the audio
		// features, falling back to 116500 us.
		if(systemReportedLatency != null)	latency = systemReportedLatency;						// if we got the latency from the system, store it for later use
	    else if(hasProFeature)				latency = AUDIOTRACK_HEAD_GRANULARITY;					// if the machine has the pro audio feature
	    else if(hasLowLatencyFeature)		latency = AUDIOTRACK_HEAD_GRANULARITY * 2;				// if the machine has the low latency feature
	    else								latency = 116500;										// if the machine has neither feature
		
		Log.i("NoLatencyAudioTrack","machine has low latency feature: " + hasLowLatencyFeature + 
									", pro audio: " 					+ hasProFeature +
									", computer latency: " 				+ latency);		

	    latency += AUDIOTRACK_HEAD_GRANULARITY;	// in order to account for the graining in getPlaybackHeadPosition
	    
	    // if the sdk is KitKat or bigger, we can use getTimestamp()
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    {
	    	// getTimestamp() exists from API 19; below that getTrackTime relies only on the
	    	// smoothed playback head.
	    	timeStampHandler = new NewAudioTimeStamp();		// set the handler
			Log.i("NoLatencyAudioTrack", "machine has support for time stamps");
	    }
	    else
	    {
	    	timeStampHandler = null;
	    	Log.i("NoLatencyAudioTrack","machine does not support time stamps");		
	    }
	}
	
	
	//creates and initializes the audiotrack with the specific samplerate and channel count
	private void createAudioTrack()
	{
		int chunkSize = AudioTrack.getMinBufferSize(sampleRate, (isStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO), AudioFormat.ENCODING_PCM_16BIT);
		
		// Each 16-bit sample takes two bytes, so an odd minimum size is rounded up, e.g. 3841
		// becomes 3842, and the converter's x + 1 index never runs past the chunk.
		chunkSize += chunkSize % 2; // make sure it's an even number of bytes
		
		chunk = new byte[chunkSize]; 
		
		if(!isStereo)	audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,   AudioFormat.ENCODING_PCM_16BIT, chunkSize, AudioTrack.MODE_STREAM);
		else			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, chunkSize, AudioTrack.MODE_STREAM);
		
		Log.i("NoLatencyAudioTrack","intialized audiotrack with samplerate: " + sampleRate + " and clip length: " + frames);
	}
	
	
	// method used to load float array data asynchronously
	public void loadDataAsync(long dataPtr, int dataLength, PluginCallback pluginCallback)
	{
		// The pointer and length are boxed to Long and Integer, which LoadDataTask casts back in
		// the same order.
		new LoadDataTask().execute(dataPtr, dataLength, pluginCallback);
	}
	
	
	// method used to load float array data asynchronously, using the given array directly
	public void loadDataAsync(float[] data, PluginCallback pluginCallback)
	{
		new LoadDataTaskCopy().execute(data, pluginCallback);
	}

	
	// load audio data into the buffer so we may later stream it. Create the audiotrack if need be
	protected boolean loadAudioData(long dataPtr, int dataLength)
	{
		boolean res;
	
		// The track and the conversion chunk are created lazily on the first load, so writeBuffer
		// needs a prior successful load.
		if(audioTrack == null) createAudioTrack(); 
	
		try
		{
			buffer = retrieveFloatArray(dataPtr, dataLength);
			
			res = true;											
		}
		catch(Exception ex)
		{
			Log.e("NoLatencyAudioTrack","exception while writing audio data", ex);	
			res = false;
		}
	
		return res;
	}

	protected boolean loadAudioData(float[] data)
	{
		if(audioTrack == null) createAudioTrack(); 			
	
		buffer = data;
		
		return true;
	}


	// play, or resume playing
	public void play()
	{
		if(!initialized())
		{
			Log.w("NoLatencyAudioTrack","trying to play an audiotrack without data");
		}
		else if(!playing())
		{
			// Reference point for the smoothed estimate and for rejecting stale hardware stamps.
			systemSyncTime = getSystemTime();
			
			resetSmoothedPlayHeadOffset();
			resetHardwareTimeStamp();
			
			if(paused())
			{
				// Must run before flush() below, while the head still reflects how far the paused
				// run got.
				startFrame += audioTrack.getPlaybackHeadPosition();	// ...since the playback head restarts at zero after flush()
			}
	
			// Discards anything still queued from the previous position, so audio resumes exactly
			// at startFrame.
			audioTrack.flush();
			audioTrack.play();			
	
			// A new task is needed on every play, because an AsyncTask instance can only be
			// executed once.
			writeTask = new WriteTask(); 
			writeTask.execute(startFrame);
		}
	}


	// called when we want to queue up data on the buffer
	private void writeBuffer(int startingFrame)
	{
		int x = 0, writtenBytes = 0;
		// Stereo data is interleaved, two floats per frame, so frame 100 starts at float index
		// 200.
		int currentFloat = (isStereo ? startingFrame * 2 : startingFrame);
		
		while(currentFloat < buffer.length && playing() && !Thread.currentThread().isInterrupted()) 
		{	
			for(x = 0; x < chunk.length && (x/2) + currentFloat < buffer.length; x += 2)
			{
				// convert float to 16 bits
				float f = buffer[(x/2) + currentFloat] * 32768.0f;
				
				if (f > Short.MAX_VALUE) 	f = Short.MAX_VALUE;
				if (f < Short.MIN_VALUE)	f = Short.MIN_VALUE;
				
				short shortNum = (short) f;
				
				// little endian byte order
				chunk[x] = (byte) shortNum;
				chunk[x + 1] = (byte) (shortNum >> 8);
			}
			 
			// The last chunk may be partial: with 300 floats left, only 600 bytes are written.
			writtenBytes = Math.min(chunk.length, (buffer.length - currentFloat) * 2);
			audioTrack.write(chunk, 0, writtenBytes);
			 
	    	currentFloat += x/2;
		}
		
		// we reached the end of the clip, so we have to close the audio stream
		if(currentFloat == buffer.length)
		{
			audioTrack.stop();
			int lastWriteMillis = 0;
			
			// The duration in milliseconds of the last write: bytes over
			// bytes per frame, times 1000, over the rate. E.g. 3528 stereo bytes at 44100 Hz is
			// 882 frames, 20 ms.
			if(isStereo)	lastWriteMillis = ((writtenBytes/ 4) * 1000) / sampleRate;
			else			lastWriteMillis = ((writtenBytes/ 2) * 1000) / sampleRate;
			
			try
			{
				Thread.sleep(lastWriteMillis);
			}
			catch(Exception ex)
			{
			}

			stop();
		}
	}
	
	
	// pause audio playback
	public void pause()
	{
		if(!initialized() || stopped())
		{
			Log.w("NoLatencyAudioTrack","trying to pause a stopped audiotrack");
		}
		else if(!paused())
		{
			audioTrack.pause();
			// Interrupts the write loop, which writes no further chunk once its thread is interrupted.
			writeTask.cancel(true); 
	
			try
			{
				synchronized(writeTask) {}	// give thread time to cleanup: the task holds its monitor until the write loop ends
			}
			catch(Exception ex)
			{
			}
		}
	}
	
	
	// stop audio playback
	public void stop()
	{
		if(!initialized())
		{
			Log.w("NoLatencyAudioTrack","trying to stop an audiotrack without data");
		}
		else
		{
			audioTrack.stop(); //need to stop, otherwise playbackhead does not reset
			writeTask.cancel(true); 
			
			try
			{
				synchronized(writeTask) {} // give thread time to cleanup: the task holds its monitor until the write loop ends
			}
			catch(Exception ex)
			{
			}
			
			systemSyncTime = 0;		// so that we know we have stopped
			startFrame = 0;			// reset the count, so that play() doesn't start at the wrong time
			
			resetSmoothedPlayHeadOffset();	// reset offset
			resetHardwareTimeStamp();		// reset time stamp
		}
	}
	
	// seek to a time in track
	// time in seconds
	public void seekTo(double sec)
	{        
	    // E.g. 1.5 s at 44100 Hz is frame 66150; the fraction is truncated.
	    seekTo((int)(sec * sampleRate));
	}
	
	
	// set the given frame as the start frame
	// stops the current track if there is one
	public void seekTo(int frame)
	{
		// Valid frames are 0 to frames - 1.
		if(!initialized())
		{
			Log.w("NoLatencyAudioTrack","tried to seek an audiotrack without data");
		}
		else if(frame < 0 || frame >= frames)
		{
			Log.w("NoLatencyAudioTrack","tried to seek a position out of the bounds of the current audio track");
		}
		else
		{
			boolean resume = false;
			if(playing())
			{
				resume = true;
			}
			
			// stop() resets startFrame to 0, so the new frame must be assigned after it.
			stop();
			startFrame = frame;
			
			if(resume)	play(); // automatically resume audio playback if we were playing before
		}
	}
	
	
	// set audiotrack volume
	// values each channel: 0.0 to 1.0
	public void setVolume(float vol)
	{
		if(!initialized())
		{
			Log.w("NoLatencyAudioTrack","tryng to stop an audiotrack without data");
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)	audioTrack.setVolume(vol);					// lollipop and up
			else										audioTrack.setStereoVolume(vol, vol);		// everything else
		}
	}
	

	// returns true if we have audiotrack data to play
	public boolean initialized()
	{
		// a track without loaded data also counts as uninitialized
		return (audioTrack != null) && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) && buffer != null;
	}

	
	// returns true if track is playing
	public boolean playing()
	{
		return initialized() && (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}
	
	
	// returns true if the track is paused
	public boolean paused()
	{
		return initialized() && (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
	}

	
	// returns true if the track has been stopped
	public boolean stopped()
	{
		return initialized() && (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
	}
	
	
	// get the track's time in microseconds (us)
	public long getTrackTime()
	{
		long res = 0;
		
		if(!initialized())
		{	}					// do nothing if we don't have a clip
		else if(stopped())
		{
			// When stopped, the time is the position play() will start from, e.g. after seekTo.
			res = framesToDuration(startFrame);
		}
		else if(playing())
		{
			systemTime = getSystemTime();
			
			// Timestamp frames are already presented frames, so this branch subtracts no latency.
			if(queryHardwareTimeStamp())	// both returned values are absolutes
			{
		    	// the hardware is reporting the time elapsed since the first frame that was 
				// passed into audiotrack.write() since the audiotrack's creation or flush()
				// so we need to substract systems time elapsed since the first call to write() 
				// to get the time since the the startFrame was played at systemSyncTime
				long systemOffset = systemTime - timeStampHandler.getTime();
		    	// E.g. stamp at frame 44100 at 44100 Hz, startFrame 0, taken 5000 us ago: 1000000
		    	// + 5000 = 1005000 us.
		    	long playHeadOffset = framesToDuration(timeStampHandler.getFrameNum() + startFrame);
		    	
		    	// return interpolated time based on length of track and current time elapsed
		    	res = playHeadOffset + systemOffset;	
			}
			else
			{
				// get time elapsed since we pressed on play
				long systemElapsedTime = systemTime - systemSyncTime;
				
				// get smoothed offset between system time and reported frame position to avoid jitter
				// add smoothed playhead offset to the time we started the clip at
				long smoothedPlayHeadTime = systemElapsedTime 
											+ getSmoothedPlayHeadOffset(systemElapsedTime)
											+ framesToDuration(startFrame);
				
				// return position minus latency
				res = smoothedPlayHeadTime - latency;
			}
		}
		
		
		else if(paused() && systemTime != null) // if paused, but we have a previous system time
		{
			// systemTime is not refreshed while paused, so the reported time stays near the value
			// from the last query made while playing.
			if(timeStampHandler == null || timeStampHandler.initialized() == false || timeStampHandler.getTime() < systemSyncTime)
			{
				// get time elapsed since we pressed on play
				long systemElapsedTime = systemTime - systemSyncTime;
				
				// get smoothed offset between system time and reported frame position to avoid jitter
				// add smoothed playhead offset to the time we started the clip at
				long smoothedPlayHeadTime = systemElapsedTime 
											+ getSmoothedPlayHeadOffset(systemElapsedTime)
											+ framesToDuration(startFrame);
				
				// return position minus latency
				res = smoothedPlayHeadTime - latency;
				
			}
			else
			{
				long systemOffset = systemTime - timeStampHandler.getTime();
		    	long playHeadOffset = framesToDuration(timeStampHandler.getFrameNum() + startFrame);
		    	
		    	res = playHeadOffset + systemOffset;
			}
		}
		
		return res;
	}
	
	// get time content in seconds
	public double getTrackTimeSeconds()
	{
		return getTrackTime() / 1000000.0;
    }
	
	
	
	
	
	//--- LOAD DATA TASKS ---//
	private class LoadDataTaskCopy extends AsyncTask<Object, Integer, Boolean>
	{
		protected Boolean doInBackground(Object... params)
		{
			boolean res;
			float[] data = (float[])params[0];
			PluginCallback pluginCallback = (PluginCallback)params[1];
			res = loadAudioData(data);
			
			// The callback runs on the background thread, not the UI thread.
			pluginCallback.onFinish(res);
			return res;
		}
	}
	
	private class LoadDataTask extends AsyncTask<Object, Integer, Boolean>
	{
		protected Boolean doInBackground(Object... params)
		{
			boolean res;
			long dataPtr = (Long)params[0];
            int dataLength = (Integer)params[1];
            PluginCallback pluginCallback = (PluginCallback)params[2];

            res = loadAudioData(dataPtr, dataLength);

            pluginCallback.onFinish(res);
            return res;
		}
	}
	
	
	//--- WRITE DATA TASK ---//
	
	private class WriteTask extends AsyncTask<Integer,Integer, Boolean>
	{	
		protected Boolean doInBackground(Integer... startingFrames)
		{
			// held while writing, so that pause() and stop() wait for the loop to end
			synchronized(this)
			{
				writeBuffer(startingFrames[0]);
			}
			return true;
		}
	}
	
	
	//--- CALLED BY LOAD DATA TASKS ---//
	public native float[] retrieveFloatArray(long dataPtr, int dataLength);
	
	
	//--- SMOOTHED PLAYHEAD POSITION IN TIME OFFSET ---//
	
	// starts a smoothed offset of play head time with system time
	private void resetSmoothedPlayHeadOffset()
	{
		syncTimeToTrackOffsetSmoothed = null;	// our player just started
	}
	
	
	// equivalent to synctime + offset, both of which are times, not frames
	private long getSmoothedPlayHeadOffset(long systemDurationTime)
	{
		// offset is a time, not a frame
		long currentOffset = framesToDuration(audioTrack.getPlaybackHeadPosition()) - systemDurationTime; // get instantaneous offset	
		
		// initialize smoothing
		if(syncTimeToTrackOffsetSmoothed == null)
		{
			// just started playing the clip, so start smoothed at the current offset
        	syncTimeToTrackOffsetSmoothed = currentOffset;
		}
		
		else	// smooth with the previous offset
		{
			// Exponential moving average weighting the old offset 24/25 and the new one 1/25; e.g.
			// old 1000, new 2000 gives (24000 + 2000) / 25 = 1040 us. Integer division truncates.
			syncTimeToTrackOffsetSmoothed = (syncTimeToTrackOffsetSmoothed * 24 + currentOffset) / (24+1);		// average out jitter
		}
		return syncTimeToTrackOffsetSmoothed;
	}

	
	
	//--- HELPER FUNCTIONS ---//
	
	// if we want to get frames from a duration ( constant time value in microseconds )
	private long durationToFrames(long durationMicroseconds)
	{
		// Multiplying before dividing keeps precision; e.g. 20000 us at 44100 Hz gives 882 frames.
		return ((sampleRate * durationMicroseconds) / 1000000);		// to convert to seconds, x 10^-6
	}
	
	// if we want to get a duration ( constant time value in microseconds ) from frame number
	private long framesToDuration(long frameNum)
	{        
	    // E.g. 44100 frames at 44100 Hz is 1000000 us.
	    return 1000000 * frameNum / sampleRate;                   // in seconds, x 10^-6
	}
	
	
	// returns true if it has an available hardware timestamp, false otherwise
	// will generate a new time stamp if we don't have one
	private boolean queryHardwareTimeStamp()
	{
		boolean res = true;
		
		if(timeStampHandler == null) return false;	// null object
		
		if(!timeStampHandler.initialized())
		{
			timeStampHandler.initialize(audioTrack);		// query the system for the first time stamp
		}
		else
		{
			timeStampHandler.update(audioTrack);			// periodically query the hardware for timestamps
		}
		
		// A stamp taken before the last play() belongs to the previous run, so it is rejected and
		// getTrackTime falls back to the smoothed estimate.
		if(!timeStampHandler.initialized() || timeStampHandler.getTime() < systemSyncTime)
		{
			res = false;
		}
		
		return res;
	}
	
	
	// reset Timestamp
	private void resetHardwareTimeStamp()
	{
		if(timeStampHandler != null)
		{
			timeStampHandler.reset();
		}
	}
	
	// get system time, in microseconds
	private long getSystemTime()
	{
		// Same clock as AudioTimestamp.nanoTime, so the two can be subtracted directly.
		return System.nanoTime() / 1000;
	}
	
	
	//--- TIME STAMP HANDLER ---//
	
	// interface to get interface to hardware timestamp
	private interface AudioTimeStampWrapper
	{
		public boolean initialize(AudioTrack audioTrack);
		public void reset();
		public boolean update(AudioTrack audioTrack);
		public boolean initialized();
		public long getTime();		// in microseconds
		public long getFrameNum();
	}
	
	// implementation of AudioTimeStampWrapper
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private final class NewAudioTimeStamp implements AudioTimeStampWrapper
	{
		private AudioTimestamp timeStamp = null;

		public boolean initialize(AudioTrack audioTrack)
		{
			boolean res = false;
			timeStamp = new AudioTimestamp();				// generate a new time stamp
			
			// On failure the stamp is dropped, so initialized() stays false and the next query
			// tries initialize again.
			if(audioTrack.getTimestamp(timeStamp))
				res = true;									// will have a timestamp, so we're happy
			else
				timeStamp = null;
			
			return res;
		}

		public void reset()
		{
			timeStamp = null;
		}
		
		public boolean update(AudioTrack audioTrack)
		{
			// On success the same AudioTimestamp object is refilled with the newer position.
			return audioTrack.getTimestamp(timeStamp);		// returns false if no timestamp
		}
		
		public boolean initialized()
		{
			return timeStamp != null;
		}
		
		/* the nano time is the time, as it comes from System.nanoTime(), when the given audio frame was presented to the audio renderer.
		 * nanoTime is expressed in nanoseconds.
		  */
		public long getTime() // in microseconds
		{
			return initialized() ? (timeStamp.nanoTime / 1000) : 0; // value in  microseconds
		}

		public long getFrameNum()
		{
			return initialized() ? timeStamp.framePosition : 0;
		}
	}
	
	//--- END TIME STAMP HANDLER ---//
	
	
	static
	{
		// Needed before retrieveFloatArray, the native call that reads the float data behind
		// dataPtr.
		System.loadLibrary("gchandle_array_access");
	}
}
