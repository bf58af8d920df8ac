/*
 * Plays the module's raw sounds through Robolectric's shadow MediaPlayer, whose media info
 * provider gives every source a length of 100 ms, so advancing the main looper by SOUND_MS plus a
 * margin completes one playback. The tests read the module's static mMediaPlayer to see which
 * player is live: it stays the same object across repeats and becomes null once playback ends or
 * stop is called. The after hook stops sound so a looping player never carries into the next test.
 */
package com.jj.weexhost.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.jj.weexhost.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The page plays the app's raw sounds n times or looped, and stops them. */
@RunWith(RobolectricTestRunner.class)
public class AudioModuleTest {
    private static final int SOUND_MS = 100;
    @Rule
    public final ModulePage page = new ModulePage();

    @Before
    public void soundsLast100Ms() {
        // MediaInfo(100, 0) gives a 100 ms duration and no preparation delay, so playback starts
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
    }

    @After
    public void stopSound() {
        page.call("audio", "stop");
    }

    private static void playFor(int ms) {
        // Advances the main looper's clock, running the completion callbacks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsASoundTheGivenTimesThenStops() {
        // Index 0 with times 2 plays R.raw.qr twice without looping; the module counts the repeats
        // itself.
        page.call("audio", "play", 0, 2);
        MediaPlayer player = AudioModule.mMediaPlayer;
        assertEquals(R.raw.qr, shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying());
        assertFalse(player.isLooping());
        page.call("audio", "play", 1, 1); // still playing: the page's second sound is dropped
        assertSame(player, AudioModule.mMediaPlayer);
        // After the first 100 ms the same player starts its second run.
        playFor(SOUND_MS + 10);
        assertSame(player, AudioModule.mMediaPlayer); // second time
        assertTrue(player.isPlaying());
        // After the second run the count is reached and the module drops the player.
        playFor(SOUND_MS + 10);
        assertNull(AudioModule.mMediaPlayer);
    }

    @Test
    public void loopsUntilStoppedAndAnUnknownSoundPlaysQr() {
        // times 0 means loop until stopped; index 1 selects R.raw.wrong2.
        page.call("audio", "play", 1, 0);
        MediaPlayer player = AudioModule.mMediaPlayer;
        assertEquals(R.raw.wrong2, shadowOf(player).getSourceResId());
        assertTrue(player.isLooping());
        playFor(5 * SOUND_MS);
        assertTrue(player.isPlaying());
        page.call("audio", "stop");
        assertNull(AudioModule.mMediaPlayer);
        // stop releases the player as well as clearing the field: the shadow reports state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        page.call("audio", "play", 2, 1);
        assertEquals(R.raw.test, shadowOf(AudioModule.mMediaPlayer).getSourceResId());
        // Stopped first so the next play is not dropped as overlapping the current one.
        page.call("audio", "stop");
        // Index 7 has no sound of its own and falls back to R.raw.qr.
        page.call("audio", "play", 7, 1);
        assertEquals(R.raw.qr, shadowOf(AudioModule.mMediaPlayer).getSourceResId());
    }
}
