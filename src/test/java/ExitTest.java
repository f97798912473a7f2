/*
 * On the title, the right soft key raises the exit prompt and the left soft key cancels it. Two
 * more right presses reach the second step, and a third destroys the MIDlet and silences the
 * music.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 14: the two-step exit prompt on the title; the last step destroys the MIDlet. */
public class ExitTest {
    @Test
    public void twoConfirmationsQuit() throws Exception {
        Phone.start(true);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameScreen.exitPending);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse("cancelled", GameScreen.exitPending);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("second step", Phone.getBool("exitShown"));
        // The MIDlet is still running at the second step.
        assertTrue(kaeruten.class.isInstance(org.microemu.MIDletBridge.getCurrentMIDlet()));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForExit();
        assertFalse("the music ends with it", MidiPlayer.isPlaying(0));
    }
}
