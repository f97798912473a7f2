/*
 * Drives the title menu into the mode, character and stage choice for world 1, whose progress has
 * maxCharacter 1 and maxLevel 2, and checks that each cursor stops at those limits. Phase 0 is the
 * mode choice and phase 1 the character and stage choice, and the right soft key steps back from 1
 * to 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 4: normal or challenge mode, a character up to maxCharacter, and in challenge a stage up to maxLevel. */
public class SelectionTest {
    @Test
    public void modeCharacterAndStageStayWithinWhatIsOpen() throws Exception {
        int[] scores = {90, 57, -1, -1, -1, -1, -1, -1, -1};
        Phone.startWith(Phone.progress(1, 2, new int[4], scores), Phone.progress(0, 0, new int[4], scores));
        Phone.press(Phone.FIRE);
        Phone.waitFor(11);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("challenge mode", 1, Phone.getInt("challengeMode"));
        assertEquals(1, Phone.getInt("phase"));
        // Two up presses end on character 1, the highest open one.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("only characters 0 and 1 are open", 1, Phone.getInt("characterIndex"));
        // Four right presses stop at stage 2 because maxLevel is 2.
        for (int n = 0; n < 4; n++) Phone.press(Phone.RIGHT);
        assertEquals("stages up to maxLevel", 2, Phone.getInt("selectedIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.getInt("selectedIndex"));
        // The values shown come from the saved scores, so stage 1 shows 57.
        int[] shown = (int[]) Phone.get("bestScores");
        assertEquals("its best score", 57, shown[1]);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.getInt("phase"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("normal mode", 0, Phone.getInt("challengeMode"));
        Phone.press(Phone.RIGHT);
        // In normal mode right does not move the stage off 0, unlike in challenge mode.
        assertEquals("normal mode starts at the first stage", 0, Phone.getInt("selectedIndex"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(51);
        // The chosen character and stage 0 are still set after the stage has been started.
        assertEquals(1, Phone.getInt("characterIndex"));
        assertEquals(0, Phone.getInt("selectedIndex"));
    }
}
