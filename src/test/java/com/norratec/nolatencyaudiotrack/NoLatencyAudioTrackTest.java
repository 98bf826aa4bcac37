/*
 * Exercises NoLatencyAudioTrack under Robolectric by loading ramp clips, playing them and
 * comparing what reaches the shadow AudioTrack with the clip converted here to 16-bit PCM. A
 * Recorder listener captures each write and can hold the first one. That freezes the writer at a
 * known chunk, so pause, stop, seek and time reads happen mid-play. awaitWriter relies on the
 * write tasks running on AsyncTask's serial executor. The @After hook releases and unregisters any
 * recorder a test left, because the listener list is static.
 */
package com.norratec.nolatencyaudiotrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class NoLatencyAudioTrackTest
{
	// collects the PCM bytes written to the AudioTrack; with hold set, the first write waits until release(),
	// or until pause() or stop() interrupts its thread
	static class Recorder implements ShadowAudioTrack.OnAudioDataWrittenListener
	{
		/**
		 * Guarded by its own lock, since the writer thread appends while the test thread takes.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		/**
		 * Counted down on the first write, which is what awaitHeld waits for.
		 */
		final CountDownLatch entered = new CountDownLatch(1);
		final CountDownLatch gate;

		Recorder(boolean hold)
		{
			// A count of 0 makes await return at once, so an unheld recorder never blocks. Once
			// released, the gate stays open for all later writes.
			gate = new CountDownLatch(hold ? 1 : 0);
			// The listener list is static, so the recorder must be removed afterwards or it keeps
			// recording in later tests.
			ShadowAudioTrack.addAudioDataListener(this);
		}

		public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format)
		{
			synchronized(bytes)
			{
				// Bytes are stored before the wait, so a held write's data is already visible to
				// take().
				bytes.write(data, 0, data.length);
			}
			entered.countDown();
			try
			{
				gate.await();
			}
			catch(InterruptedException ex)
			{
				Thread.currentThread().interrupt();		// kept, as a blocking write keeps it
			}
		}

		// waits until the first write is held
		void awaitHeld() throws InterruptedException
		{
			assertTrue(entered.await(5, TimeUnit.SECONDS));
		}

		void release()
		{
			gate.countDown();
		}

		// the bytes written so far, and a fresh start
		byte[] take()
		{
			synchronized(bytes)
			{
				byte[] res = bytes.toByteArray();
				// Resetting means a later take() returns only what was written after this one.
				bytes.reset();
				return res;
			}
		}
	}

	Recorder recorder;

	@After
	public void removeRecorder()
	{
		if(recorder != null)
		{
			// Releasing first unblocks a write that is still held, so the writer thread is not
			// left waiting after the test.
			recorder.release();
			ShadowAudioTrack.removeAudioDataListener(recorder);
		}
	}

	static NoLatencyAudioTrack newTrack(int frames, boolean stereo)
	{
		return new NoLatencyAudioTrack(RuntimeEnvironment.getApplication(), frames, 44100, stereo);
	}

	// loads the clip through the float[] task and waits for its callback
	static NoLatencyAudioTrack load(float[] clip, boolean stereo) throws InterruptedException
	{
		// For stereo, the track's frame count is half the interleaved sample count.
		NoLatencyAudioTrack track = newTrack(stereo ? clip.length / 2 : clip.length, stereo);
		Callback callback = new Callback();
		track.loadDataAsync(clip, callback);
		assertTrue(callback.await());
		return track;
	}

	static class Callback implements PluginCallback
	{
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written by the thread that calls onFinish and read by the test thread.
		 */
		volatile boolean success;

		public void onFinish(boolean res)
		{
			success = res;
			done.countDown();
		}

		boolean await() throws InterruptedException
		{
			assertTrue(done.await(5, TimeUnit.SECONDS));
			return success;
		}
	}

	// waits until every write task queued so far has ended
	static void awaitWriter() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this one starts only after every
		// task queued before it has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	// a ramp from -1.2 to 1.2, so both ends clip
	static float[] clip(int samples)
	{
		float[] res = new float[samples];
		// Sample 0 is -1.2 and sample samples-1 is 1.2.
		for(int i = 0; i < samples; i++) res[i] = -1.2f + 2.4f * i / (samples - 1);
		return res;
	}

	// the clip's samples from the given one on, as little-endian 16-bit PCM
	static byte[] pcm(float[] clip, int from)
	{
		byte[] res = new byte[(clip.length - from) * 2];
		for(int i = from; i < clip.length; i++)
		{
			// Scales by 32768 and clamps; the cast truncates toward zero. -1.2 gives -39321,
			// clamped to -32768, and 1.2 gives 39321, clamped to 32767.
			int s = Math.max(-32768, Math.min(32767, (int)(clip[i] * 32768.0f)));
			// Low byte first, then the high byte from the shift, for little-endian order.
			res[(i - from) * 2] = (byte)s;
			res[(i - from) * 2 + 1] = (byte)(s >> 8);
		}
		return res;
	}

	static long micros(int frame)
	{
		// Truncates: micros(441) is 10000 and micros(100) is 2267.
		return 1000000L * frame / 44100;
	}

	@Test
	public void playWritesTheClipAsClippedPcmAndEndsStopped() throws Exception
	{
		float[] clip = clip(1500);
		NoLatencyAudioTrack track = load(clip, false);
		recorder = new Recorder(false);

		track.play();
		// With nothing held, the writer runs through the whole clip, so everything is recorded
		// once awaitWriter returns.
		awaitWriter();

		byte[] written = recorder.take();
		assertArrayEquals(pcm(clip, 0), written);
		assertEquals(0x00, written[0] & 0xff);				// -1.2 clips to -32768
		assertEquals(0x80, written[1] & 0xff);
		assertEquals(0x7f, written[written.length - 1] & 0xff);	// 1.2 clips to 32767
		assertTrue(track.stopped());
	}

	@Test
	public void loadsFromNativeMemoryAndFailsOnZeroAddress() throws Exception
	{
		float[] clip = clip(700);
		Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
		long ptr = unsafe.allocateMemory(clip.length * 4L);
		for(int i = 0; i < clip.length; i++) unsafe.putFloat(ptr + i * 4L, clip[i]);

		NoLatencyAudioTrack track = newTrack(clip.length, false);
		Callback callback = new Callback();
		track.loadDataAsync(ptr, clip.length, callback);
		assertTrue(callback.await());
		// Freed before playing, so a match below shows the samples were taken during the load.
		unsafe.freeMemory(ptr);

		recorder = new Recorder(false);
		track.play();
		awaitWriter();
		assertArrayEquals(pcm(clip, 0), recorder.take());

		NoLatencyAudioTrack failing = newTrack(clip.length, false);
		callback = new Callback();
		// Address 0 must fail the load through the callback and leave the track uninitialized.
		failing.loadDataAsync(0L, clip.length, callback);
		assertFalse(callback.await());
		assertFalse(failing.initialized());
	}

	@Test
	public void stereoPausesAndResumesFromTheHead() throws Exception
	{
		float[] clip = clip(1200);		// 600 stereo frames, a 1024-byte chunk holds 256
		NoLatencyAudioTrack track = load(clip, true);
		recorder = new Recorder(true);

		track.play();
		recorder.awaitHeld();
		assertTrue(track.playing());
		track.pause();
		assertTrue(track.paused());
		recorder.release();
		awaitWriter();
		byte[] first = recorder.take();

		track.play();
		awaitWriter();
		// Resuming must continue at the sample after the last one written. first.length / 2 turns
		// bytes into a sample index, as each sample takes 2 bytes.
		assertArrayEquals(java.util.Arrays.copyOf(pcm(clip, 0), first.length), first);
		assertArrayEquals(pcm(clip, first.length / 2), recorder.take());
	}

	@Test
	public void stopRewindsToTheFirstFrame() throws Exception
	{
		float[] clip = clip(1500);
		NoLatencyAudioTrack track = load(clip, false);
		recorder = new Recorder(true);

		track.seekTo(300);
		track.play();
		recorder.awaitHeld();
		// Stopping while a write is held must reset the time to 0 at once, before the writer
		// thread has ended.
		track.stop();
		assertTrue(track.stopped());
		assertEquals(0, track.getTrackTime());
		recorder.release();
		awaitWriter();
		// Discards the first run's output so the next take holds only the replay.
		recorder.take();

		track.play();
		awaitWriter();
		assertArrayEquals(pcm(clip, 0), recorder.take());
	}

	@Test
	public void seekMovesTheStartAndIgnoresFramesOutOfRange() throws Exception
	{
		float[] clip = clip(1500);
		NoLatencyAudioTrack track = load(clip, false);

		track.seekTo(100);
		assertEquals(micros(100), track.getTrackTime());
		// The double overload takes seconds: 0.01 s at 44100 Hz is frame 441.
		track.seekTo(0.01);
		assertEquals(micros(441), track.getTrackTime());
		// 1500 equals the frame count and -1 is negative; both must leave the position at 441.
		track.seekTo(1500);
		track.seekTo(-1);
		assertEquals(micros(441), track.getTrackTime());

		recorder = new Recorder(false);
		track.play();
		awaitWriter();
		assertArrayEquals(pcm(clip, 441), recorder.take());
	}

	@Test
	public void seekWhilePlayingGoesOnFromTheNewFrame() throws Exception
	{
		float[] clip = clip(1500);
		NoLatencyAudioTrack track = load(clip, false);
		recorder = new Recorder(true);

		track.play();
		recorder.awaitHeld();
		// Drops the held first chunk, so only writes after the seek are compared.
		recorder.take();
		track.seekTo(1000);
		assertTrue(track.playing());
		recorder.release();
		awaitWriter();

		assertArrayEquals(pcm(clip, 1000), recorder.take());
	}

	@Test
	public void pausedTimeStaysAtTheLastTimeReadWhilePlaying() throws Exception
	{
		NoLatencyAudioTrack track = load(clip(1500), false);
		recorder = new Recorder(true);

		track.play();
		recorder.awaitHeld();
		long playingTime = track.getTrackTime();
		assertEquals(micros(512) - 20000, playingTime);	// head after one chunk, less the system's 0 ms and the granularity
		track.pause();
		// The reported time must not move on pause, even though the writer is still held
		// mid-chunk.
		assertEquals(playingTime, track.getTrackTime());
	}

	@Test
	public void volumeReachesTheAudioTrack() throws Exception
	{
		NoLatencyAudioTrack track = load(clip(100), false);

		track.setVolume(0.25f);

		// Reads the wrapped AudioTrack and the framework's private left-volume field by
		// reflection.
		Object audioTrack = ReflectionHelpers.getField(track, "audioTrack");
		Field left = android.media.PlayerBase.class.getDeclaredField("mLeftVolume");
		left.setAccessible(true);
		assertEquals(0.25f, left.getFloat(audioTrack), 0f);
	}

	@Test
	public void misuseBeforeAnyLoadOnlyWarns() throws Exception
	{
		NoLatencyAudioTrack track = newTrack(100, false);

		track.play();
		track.seekTo(5);
		track.seekTo(1.5);		// reads the clip's rate, not the missing track's
		track.setVolume(1f);

		assertFalse(track.initialized());
		// One warning is expected for each of the four calls.
		assertEquals(4, ShadowLog.getLogsForTag("NoLatencyAudioTrack").stream().filter(log -> log.type == android.util.Log.WARN).count());
	}
}
