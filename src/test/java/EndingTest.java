import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Job 7: each goal saves the progress and leads to the result, normal mode goes on to the next
 * stage, and after the ninth the ending opens character 1. Lives from gems stop at 9.
 */
public class EndingTest {
    @Test
    public void nineStagesInARowReachTheEnding() throws Exception {
        Phone.start(false);
        Phone.startStage(1, 0, 0, 0);
        for (int stage = 0; stage < 9; stage++) {
            Phone.waitForPlay();
            assertEquals(stage, Phone.getInt("selectedIndex"));
            Phone.playToGoal();
            Phone.waitFor(54);
            assertEquals(Math.min(9, 3 + stage), Phone.getInt("remainingLives"));
            int[] saved = Phone.savedProgress(2);
            assertEquals("highest stage open in challenge mode", Math.min(stage + 1, 8), saved[1]);
            assertEquals("stage reached by character 0", Math.min(stage + 1, 8), saved[2]);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(56);
        int[] screen = Phone.screen();
        assertEquals("the yes label on the left soft key", Phone.YES_LABEL, Phone.pixel(screen, 10, 300));
        assertFalse("and not on the right", Phone.pixel(screen, 230, 300) == Phone.YES_LABEL);
        assertEquals(1, Phone.getInt("characterIndex"));
        assertEquals("character 1 opened and saved", 1, Phone.savedProgress(2)[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12);
    }
}
