/*
 * Opens the in-game menu (state 55) during stage 1-1 and checks each route. Fire on item 0 resumes
 * play. Items 1 and 2 open screens 22 and 23, whose right soft key returns to the menu. The title
 * item asks before leaving. The quit item asks, then passes through the title before ending the
 * MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: the left soft key during play opens the menu: resume, options, help, title, quit. */
public class InGameMenuTest {
    @Test
    public void theMenuLeadsBackToPlayAndOnToItsScreens() throws Exception {
        Phone.start(false);
        Phone.startStage(1, 0, 0, 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(55);
        Phone.press(Phone.FIRE);
        Phone.waitFor(51);

        int[] screens = {22, 23};
        for (int item = 1; item <= 2; item++) {
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor(55);
            // At most five down presses, stopping as soon as the cursor reaches the item.
            for (int n = 0; n < 5 && Phone.getInt("menuCursor") != item; n++) Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitFor(screens[item - 1]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(55);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(51);
        }

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(55);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // From 0, two up presses land on 3, so the five items wrap from the top to the bottom.
        assertEquals("items wrap", 3, Phone.getInt("menuCursor"));
        Phone.press(Phone.FIRE);
        assertTrue("asks first", GameScreen.exitPending);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameScreen.exitPending);
        assertEquals(55, Scene.baseState);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        assertFalse(GameScreen.exitPending);

        Phone.startStage(1, 0, 0, 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(55);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.exitPending);
        // Confirming quit first shows the title, where one more right soft key destroys the
        // MIDlet.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForExit();
    }
}
