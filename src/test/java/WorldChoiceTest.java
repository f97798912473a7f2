/*
 * Saves world 1 with maxCharacter 1 and maxLevel 2 and world 2 with 3 and 5, and opens the world
 * choice. Each move must reload maxCharacter and maxLevel from the chosen world's record. Down and
 * up wrap between the two worlds, and the keys 2 and 8 switch worlds as well.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Job 3: up and down pick world 1 or 2 and load that world's progress record, and backing out of
 * the mode choice returns to world 1 with its own progress.
 */
public class WorldChoiceTest {
    @Test
    public void eachWorldLoadsItsOwnProgress() throws Exception {
        Phone.startWith(Phone.progress(1, 2, new int[4], Phone.NO_SCORES), Phone.progress(3, 5, new int[4], Phone.NO_SCORES));
        Phone.press(Phone.FIRE);
        Phone.waitFor(11);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.getInt("worldNum"));
        assertEquals(3, Phone.getInt("maxCharacter"));
        assertEquals(5, Phone.getInt("maxLevel"));
        Phone.press(Phone.DOWN);
        assertEquals("wraps to world 1", 1, Phone.getInt("worldNum"));
        assertEquals(1, Phone.getInt("maxCharacter"));
        Phone.press(Phone.UP);
        assertEquals("wraps to world 2", 2, Phone.getInt("worldNum"));
        // The key 2 takes world 2 back to world 1, with world 1's maxLevel 2.
        Phone.press('2');
        assertEquals(1, Phone.getInt("worldNum"));
        assertEquals(2, Phone.getInt("maxLevel"));
        Phone.press('8');
        Phone.press(Phone.FIRE);
        Phone.waitFor(20);
        assertEquals(2, Phone.getInt("worldNum"));
        // Backing out of the mode choice returns to world 1 although world 2 was chosen, and world
        // 1's limits are read again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(11);
        assertEquals(1, Phone.getInt("worldNum"));
        assertEquals("world 1's progress again", 1, Phone.getInt("maxCharacter"));
        assertEquals(2, Phone.getInt("maxLevel"));
    }
}
