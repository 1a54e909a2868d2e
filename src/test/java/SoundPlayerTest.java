/*
 * Checks SoundPlayer's state reports through play, pause, resume, stop and close, and that only
 * one clip plays at a time. The host starts the game first, but its sound is turned off and the
 * test waits for the game's music to go idle. That way only the players made here use the output.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** SoundPlayer on MicroEmulator's MIDI player, with the null sound output of stubs/asound.conf. */
public class SoundPlayerTest {

    @BeforeClass
    public static void startHostWithTheGameSilent() throws Exception {
        SharpShooterCanvas c = Phone.start();
        c.soundEnabled = false;
        Phone.waitFor("the main menu", () -> c.state == 3);
        Phone.waitFor("the game's music to stop", () -> c.bgmSound.getState() == SoundPlayer.STATE_IDLE);
    }

    @Test
    public void playPauseResumeStopAndCloseReportTheirState() {
        SoundPlayer music = new SoundPlayer("/sound/bgm.mid", SoundPlayer.TYPE_MIDI, true);
        assertEquals(SoundPlayer.STATE_IDLE, music.getState());
        music.play();
        assertEquals("playing", SoundPlayer.STATE_STARTED, music.getState());
        music.pause();
        assertEquals("paused", SoundPlayer.STATE_STOPPED, music.getState());
        music.pause();
        assertEquals(SoundPlayer.STATE_STOPPED, music.getState());
        music.resume();
        assertEquals(SoundPlayer.STATE_STARTED, music.getState());
        // After 700 ms a looping clip still reports started.
        Phone.sleep(700);
        assertEquals("a looping clip plays on", SoundPlayer.STATE_STARTED, music.getState());
        music.stop();
        assertEquals(SoundPlayer.STATE_IDLE, music.getState());
        music.play();
        assertEquals(SoundPlayer.STATE_STARTED, music.getState());
        // Closing a playing clip reports idle and frees the output for the next clip.
        music.close();
        assertEquals(SoundPlayer.STATE_IDLE, music.getState());
        SoundPlayer shot = new SoundPlayer("/sound/fire.mid", SoundPlayer.TYPE_MIDI, false);
        shot.play();
        assertEquals("closing a playing clip lets another play", SoundPlayer.STATE_STARTED, shot.getState());
        shot.stop();
    }

    @Test
    public void oneClipPlaysAtATimeUntilItEnds() {
        SoundPlayer shot = new SoundPlayer("/sound/fire.mid", SoundPlayer.TYPE_MIDI, false);
        SoundPlayer boom = new SoundPlayer("/sound/boom.mid", SoundPlayer.TYPE_MIDI, false);
        shot.play();
        // Started while shot plays, so it is refused and stays idle.
        boom.play();
        assertEquals(SoundPlayer.STATE_STARTED, shot.getState());
        assertEquals("waits while another clip plays", SoundPlayer.STATE_IDLE, boom.getState());
        // fire.mid is made without looping, so it goes idle by itself within 5 s.
        Phone.waitFor("the clip to reach its end", () -> shot.getState() == SoundPlayer.STATE_IDLE, 5000);
        // A second start of the clip that ran to its end fails in this host and leaves it idle.
        shot.play();
        assertEquals("a start that fails leaves the clip idle", SoundPlayer.STATE_IDLE, shot.getState());
        // With shot idle, boom now gets the output.
        boom.play();
        assertEquals(SoundPlayer.STATE_STARTED, boom.getState());
        boom.stop();
    }
}
