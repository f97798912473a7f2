/*
 * Opens the help from the title and checks that the first page is drawn. It then shows that paging
 * stops at both ends instead of wrapping, and that keypad 4 turns back like left.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: the help pages from StageData.helpPages, paged left and right. */
public class HelpTest {
    @Test
    public void pagesTurnWithinTheHelp() throws Exception {
        Phone.start(false);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(23);
        assertTrue("the page's lines are drawn", Phone.inked(Phone.screen(), 20, 40, 200, 220, Phone.SKY) > 300);
        // One press more than there are pages, so the last page has to hold against the extra
        // press.
        for (int n = 0; n <= StageData.helpPageCount; n++) Phone.press(Phone.RIGHT);
        assertEquals(StageData.helpPageCount - 1, Phone.getInt("menuCursor"));
        Phone.press('4');
        assertEquals(StageData.helpPageCount - 2, Phone.getInt("menuCursor"));
        for (int n = 0; n <= StageData.helpPageCount; n++) Phone.press(Phone.LEFT);
        assertEquals(0, Phone.getInt("menuCursor"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        // Leaving puts the title cursor back on the help item, 2.
        assertEquals(2, Phone.getInt("menuCursor"));
    }
}
