/*
 * Plays a half-second 440 Hz mono tone through NoLatencyAudioTrack the way a Unity script would,
 * printing the state after each call. It does this twice, once loading from native memory and once
 * from a float[]. A shadow listener stands in for the device: it counts PCM bytes in a shared
 * counter and sleeps as long as each write would take to play. Each round loads, then runs play,
 * pause, play, seek, volume and stop, then plays the clip again until the track reports stopped.
 */
package com.norratec.nolatencyaudiotrack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

// Example, not a test: does what a Unity script does with the plug-in, under Robolectric.
// Run it with: mvn -q test -Dtest=PlayClipExample
@RunWith(RobolectricTestRunner.class)
public class PlayClipExample
{
	static final int RATE = 44100;
	/**
	 * Written by the writer thread through the listener and read by log on the test thread, hence
	 * atomic.
	 */
	static final AtomicInteger bytes = new AtomicInteger();

	// a script's PluginCallback
	static class LoadCallback implements PluginCallback
	{
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Not volatile, yet the read after done.await() still sees it, since counting down a latch
		 * happens-before the await returns.
		 */
		boolean success;

		public void onFinish(boolean res)
		{
			success = res;
			done.countDown();
		}
	}

	static void log(String call, NoLatencyAudioTrack track)
	{
		System.out.printf("%-16s playing=%-5b paused=%-5b stopped=%-5b time=%7.3f s  PCM bytes=%d%n",
			call, track.playing(), track.paused(), track.stopped(), track.getTrackTimeSeconds(), bytes.get());
	}

	@Test
	public void playClip() throws Exception
	{
		// half a second of a 440 Hz tone, mono
		boolean stereo = false;
		float[] clip = new float[RATE / 2];
		for(int i = 0; i < clip.length; i++) clip[i] = 0.5f * (float)Math.sin(2 * Math.PI * 440 * i / RATE);

		// the AudioTrack takes each write in real time, as a device does
		ShadowAudioTrack.OnAudioDataWrittenListener device = (audioTrack, data, format) ->
		{
			bytes.addAndGet(data.length);
			try
			{
				// Bytes over 2 are 16-bit mono frames. A 1024-byte write is 512 frames, and 1000 *
				// 1024 / 2 / 44100 gives 11 ms after truncation.
				Thread.sleep(1000L * data.length / 2 / RATE);
			}
			catch(InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
		};
		ShadowAudioTrack.addAudioDataListener(device);

		// the clip in native memory, as a C# array pinned by a GCHandle
		Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
		// 4 bytes per float; the block is freed only after both rounds have ended.
		long dataPtr = unsafe.allocateMemory(clip.length * 4L);
		for(int i = 0; i < clip.length; i++) unsafe.putFloat(dataPtr + i * 4L, clip[i]);

		for(String from : new String[] { "native memory", "float[]" })
		{
			NoLatencyAudioTrack track = new NoLatencyAudioTrack(RuntimeEnvironment.getApplication(), clip.length, RATE, stereo);
			LoadCallback callback = new LoadCallback();
			if(from.equals("native memory"))	track.loadDataAsync(dataPtr, clip.length, callback);
			else								track.loadDataAsync(clip, callback);
			callback.done.await();
			System.out.println("clip loaded from " + from + ": onFinish(" + callback.success + ")");
			// Reset after the load so the count covers only this round's playback.
			bytes.set(0);

			track.play();				Thread.sleep(150);	log("play()", track);
			track.pause();									log("pause()", track);
			track.play();				Thread.sleep(100);	log("play()", track);
			track.seekTo(0.1);			Thread.sleep(100);	log("seekTo(0.1)", track);
			track.setVolume(0.5f);							log("setVolume(0.5)", track);
			track.stop();									log("stop()", track);

			bytes.set(0);
			// Plays from the first frame again after stop, then polls until the track stops on its
			// own at the clip's end.
			track.play();
			while(!track.stopped()) Thread.sleep(50);
			log("clip played out", track);
			// Mono 16-bit, so 22050 samples make 44100 bytes to compare with the count printed
			// above.
			System.out.println("whole clip: " + clip.length * 2 + " PCM bytes");
		}

		unsafe.freeMemory(dataPtr);
		ShadowAudioTrack.removeAudioDataListener(device);
	}
}
