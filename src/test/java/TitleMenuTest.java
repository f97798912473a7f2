/*
 * Checks title menu movement and picks. Left from item 0 wraps to item 6, and the keys 4 and 6
 * move left and right. Items 0 to 5 are picked in turn with FIRE, 5 and the left soft key in
 * rotation, and each must reach its own base state before the right soft key returns to the title.
 * Picking item 6, or the right soft key on the title, raises the exit prompt.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: seven items that wrap, each picked item opens its screen, and the right soft key asks to exit. */
public class TitleMenuTest {
    @Test
    public void itemsWrapAndOpenTheirScreens() throws Exception {
        Phone.start(false);
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.getInt("menuCursor"));
        Phone.press('6');
        assertEquals(0, Phone.getInt("menuCursor"));
        Phone.press('4');
        assertEquals(6, Phone.getInt("menuCursor"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.getInt("menuCursor"));

        int[] states = {11, 21, 23, 57, 22, 57};
        int[] pickKeys = {Phone.FIRE, '5', Phone.LEFT_SOFT};
        for (int item = 0; item < states.length; item++) {
            // Seven right presses are enough to reach any item, since the seven items wrap.
            for (int n = 0; n < 7 && Phone.getInt("menuCursor") != item; n++) Phone.press(Phone.RIGHT);
            Phone.press(pickKeys[item % 3]);
            Phone.waitFor(states[item]);
            // Items 3 and 5 both wait for state 57, so the menuCursor value there tells the link
            // prompt from the about text.
            if (item == 3) assertEquals("link prompt", 1, Phone.getInt("menuCursor"));
            if (item == 5) assertEquals("about text", 0, Phone.getInt("menuCursor"));
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(12);
        }
        // After returning, the cursor stays on item 5, so one right press reaches item 6.
        assertEquals(5, Phone.getInt("menuCursor"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue("exit prompt", GameScreen.exitPending);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(false, GameScreen.exitPending);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("the right soft key asks to exit", GameScreen.exitPending);
    }
}
