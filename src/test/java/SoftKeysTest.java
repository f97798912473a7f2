/*
 * Reads single pixels at the left (10, 300) and right (230, 300) corners. The title shows the yes
 * and no labels, the exit prompt shows its own two colours, and in play only the menu label is
 * left.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 18: the canvas draws the label images of the current soft keys. */
public class SoftKeysTest {
    @Test
    public void labelsFollowTheScreen() throws Exception {
        Phone.start(false);
        int[] screen = Phone.screen();
        assertEquals("yes on the title", Phone.YES_LABEL, Phone.pixel(screen, 10, 300));
        assertEquals("no on the title", Phone.NO_LABEL, Phone.pixel(screen, 230, 300));
        Phone.press(Phone.RIGHT_SOFT);
        screen = Phone.screen();
        assertEquals("the exit prompt's own labels", 0xc8c83c, Phone.pixel(screen, 10, 300));
        assertEquals(0x3cc8c8, Phone.pixel(screen, 230, 300));
        // The left soft key closes the exit prompt before the stage is started.
        Phone.press(Phone.LEFT_SOFT);
        Phone.startStage(1, 0, 0, 0);
        screen = Phone.screen();
        assertEquals("the menu label in play", Phone.MENU_LABEL, Phone.pixel(screen, 10, 300));
        // The whole screen is searched, so the no label may appear nowhere in play.
        assertFalse("no right label in play", Phone.shows(screen, Phone.NO_LABEL));
    }
}
