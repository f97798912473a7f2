/*
 * Starts world 1 with maxCharacter 1 and eight stages at 100 gems, then plays the missing first
 * challenge stage. The saved progress must get the new gem count and maxCharacter 2. It then plays
 * all nine normal stages with character 2, and character 3 must be opened and saved.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Results in challenge mode: the best gem count is saved, and 80 or more in all nine stages opens
 * character 2. Clearing the nine normal stages with character 2 then opens character 3.
 */
public class UnlockTest {
    @Test
    public void challengeOpensCharacterTwoAndItsEndingOpensCharacterThree() throws Exception {
        int[] scores = {-1, 100, 100, 100, 100, 100, 100, 100, 100};
        Phone.startWith(Phone.progress(1, 8, new int[4], scores), Phone.progress(0, 0, new int[4], scores));
        Phone.startStage(1, 1, 1, 0);
        Phone.playToGoal();
        Phone.waitFor(54);
        int gems = Phone.getInt("collectedCount");
        // With the other eight stages at 100, at least 80 here puts every stage at the bar.
        assertTrue(gems >= 80);
        int[] saved = Phone.savedProgress(2);
        // Index 6 is scores[0], after maxCharacter, maxLevel and the four-entry array, in the
        // order progress takes them.
        assertEquals("best score saved", gems, saved[6]);
        assertEquals("character 2 opened", 2, saved[0]);
        assertEquals(2, Phone.getInt("characterIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(20);
        assertEquals("back to the character choice", 2, Phone.getInt("menuCursor"));

        // These presses pick normal mode and character 2, which the loop checks each time a stage
        // begins.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        for (int stage = 0; stage < 9; stage++) {
            Phone.waitForPlay();
            assertEquals(2, Phone.getInt("characterIndex"));
            Phone.playToGoal();
            Phone.waitFor(54);
            // FIRE after each finished stage moves on to the next one.
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(56);
        assertEquals(3, Phone.getInt("characterIndex"));
        assertEquals("character 3 opened and saved", 3, Phone.savedProgress(2)[0]);
    }
}
