/*
 * Saves world 1 progress with characters 0 and 1 open and maxLevel 4, opens the records screen
 * from the title menu, and checks its pages by the colours drawn on them and by menuCursor. The
 * character page shows only the open characters, and the score pages hold no character at all.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9: the stage reached by each open character, then challenge best scores three to a page. */
public class RecordsTest {
    @Test
    public void pagesShowEachOpenCharacterThenTheBestScores() throws Exception {
        int[] scores = {90, 57, 81, 12, -1, -1, -1, -1, -1};
        Phone.startWith(Phone.progress(1, 4, new int[] {5, 2, 0, 0}, scores), Phone.progress(0, 0, new int[4], scores));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(21);
        int[] screen = Phone.screen();
        // Each character is recognised by its own colour. Character 2's colour must be absent
        // because maxCharacter is 1.
        assertTrue("character 0", Phone.shows(screen, 0x28a028));
        assertTrue("character 1", Phone.shows(screen, 0x2878c8));
        assertFalse("character 2 is not open", Phone.shows(screen, 0xc83ca0));
        for (int n = 0; n < 4; n++) Phone.press(Phone.RIGHT);
        // With maxLevel 4 the last page is 4 / 3 + 1 = 2, so the fourth right press stays on page
        // 2 rather than wrapping.
        assertEquals("pages 0 to maxLevel / 3 + 1", 2, Phone.getInt("menuCursor"));
        assertFalse("no characters on the score pages", Phone.shows(Phone.screen(), 0x28a028));
        // Three left presses from page 2 end on 0, so paging stops at the first page too.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.getInt("menuCursor"));
        // Leaving with the right soft key puts the title cursor back on item 1, the item that
        // opened the records.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        assertEquals(1, Phone.getInt("menuCursor"));
    }
}
