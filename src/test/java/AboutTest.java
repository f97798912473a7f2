/*
 * Reaches the about screen from the title with two left presses and fire, checks that its text is
 * drawn, then leaves with the right soft key.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 12: the about text (state 57 with cursor 0) from GameScreen.helpLines. */
public class AboutTest {
    @Test
    public void theAboutTextIsShownAndLeft() throws Exception {
        Phone.start(false);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(57);
        assertEquals(0, Phone.getInt("menuCursor"));
        assertTrue("the lines are drawn", Phone.inked(Phone.screen(), 10, 0, 200, 200, Phone.SKY) > 300);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the left soft key does nothing here", 57, Scene.baseState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        // Leaving puts the title cursor on item 5.
        assertEquals(5, Phone.getInt("menuCursor"));
    }
}
