/*
 * Pauses the MIDlet through the emulator on the title and during play. It checks that state 9
 * hides the soft-key labels and that only the left soft key resumes. It also checks that the title
 * labels, or the in-game menu label, come back and that the player still moves afterward.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: pausing shows state 9; the left soft key returns to the saved state and soft keys. */
public class PauseTest {
    @Test
    public void pauseAndResumeOnTheTitleAndInPlay() throws Exception {
        Phone.start(false);
        // Let the soft-key labels load first: paint reads the soft keys twice, around the load.
        Phone.tick();
        Phone.tick();
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor(9);
        assertFalse("no soft-key labels while paused", Phone.shows(Phone.screen(), Phone.YES_LABEL));
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("startApp asks for a full redraw", GameCanvas.isPendingResume());
        Phone.press(Phone.FIRE);
        assertEquals("only OK continues", 9, Scene.baseState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(12);
        int[] screen = Phone.screen();
        // The left label is sampled at x 10 and the right at x 230, on row 300 near the bottom of
        // the 320-pixel screen.
        assertEquals(Phone.YES_LABEL, Phone.pixel(screen, 10, 300));
        assertEquals(Phone.NO_LABEL, Phone.pixel(screen, 230, 300));

        Phone.startStage(1, 0, 0, 0);
        // Two ticks, as on the title, so the menu label is loaded before pausing.
        Phone.tick();
        Phone.tick();
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor(9);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(51);
        assertEquals("the menu label is back", Phone.MENU_LABEL, Phone.pixel(Phone.screen(), 10, 300));
        Phone.hold(Phone.RIGHT);
        // x is read after right is already held, so the two ticks that follow must show movement.
        int x = Phone.getInt("playerX");
        Phone.tick();
        Phone.tick();
        assertTrue("play goes on", Phone.getInt("playerX") > x);
    }
}
