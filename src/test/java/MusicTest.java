import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 16: with the music on, bgm2.mid loops, except while an exit prompt is up; the closed player
 * can't hold up the game.
 */
public class MusicTest {
    @Test
    public void theTuneLoopsAndPausesForTheExitPrompt() throws Exception {
        Phone.start(true);
        Phone.waitForMusic(true);
        Thread.sleep(6000);
        assertTrue("still playing after the tune's length", MidiPlayer.isPlaying(0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMusic(false);
        Thread.sleep(500);
        assertFalse("silent while the exit prompt is up", MidiPlayer.isPlaying(0));
        // Playing the player that MidiPlayer.stop closed fails at once and leaves it silent.
        Thread play = new Thread() {
            public void run() {
                MidiPlayer.play(0, 0);
            }
        };
        play.start();
        play.join(2000);
        assertFalse("play returns", play.isAlive());
        assertFalse(MidiPlayer.isPlaying(0));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMusic(true);
    }
}
