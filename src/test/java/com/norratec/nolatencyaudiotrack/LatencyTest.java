/*
 * Checks the output latency that the track subtracts from the time it reports. A Robolectric
 * shadow makes AudioManager.getOutputLatency return a set figure or throw. Each case plays a mono
 * clip and holds its first 512-frame write, so the head sits at a known place. Taking that head
 * away leaves only the latency plus the 20 ms granularity, as negative microseconds.
 */
package com.norratec.nolatencyaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LatencyTest.SystemLatency.class)
public class LatencyTest
{
	// AudioManager whose getOutputLatency gives the figure set here, or fails while it is null
	@Implements(AudioManager.class)
	public static class SystemLatency extends ShadowAudioManager
	{
		/**
		 * Static, so every test in the class shares it; each test sets it before playing.
		 */
		static Integer milliseconds;

		@Implementation
		protected int getOutputLatency(int streamType)
		{
			// Throwing here is the case where the system gives no figure and the expected values
			// come from the package features instead.
			if(milliseconds == null) throw new UnsupportedOperationException();
			return milliseconds;
		}
	}

	// the time read while playing, with the writer held after its first 512 frames
	long playingTime(String feature) throws Exception
	{
		// Features set by an earlier call in the same test stay set. The last call in the first
		// test therefore has both the low-latency and pro features, and still expects the pro
		// figure.
		if(feature != null) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
		NoLatencyAudioTrack track = NoLatencyAudioTrackTest.load(NoLatencyAudioTrackTest.clip(1500), false);
		NoLatencyAudioTrackTest.Recorder recorder = new NoLatencyAudioTrackTest.Recorder(true);
		try
		{
			track.play();
			recorder.awaitHeld();
			return track.getTrackTime() - NoLatencyAudioTrackTest.micros(512);
		}
		finally
		{
			// Stop interrupts the held write and release opens its gate. The listener is then
			// removed and the write task awaited, so the next call starts with no writer running
			// or recording.
			track.stop();
			recorder.release();
			org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(recorder);
			NoLatencyAudioTrackTest.awaitWriter();
		}
	}

	@Test
	public void featuresSetTheLatencyWhenTheSystemGivesNone() throws Exception
	{
		SystemLatency.milliseconds = null;
		// With no system figure and no feature, 116.5 ms of latency is expected.
		assertEquals(-116500 - 20000, playingTime(null));
		assertEquals(-40000 - 20000, playingTime(PackageManager.FEATURE_AUDIO_LOW_LATENCY));
		assertEquals(-20000 - 20000, playingTime(PackageManager.FEATURE_AUDIO_PRO));
	}

	@Test
	public void theSystemFigureWins() throws Exception
	{
		SystemLatency.milliseconds = 50;
		assertEquals(-50000 - 20000, playingTime(PackageManager.FEATURE_AUDIO_PRO));
	}
}
