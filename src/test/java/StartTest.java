import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the music question, then the loading screen reads image.jah and the records. */
public class StartTest {
    @Test
    public void theAnswerLeadsThroughLoadingToTheTitleMenu() throws Exception {
        Phone.boot();
        assertTrue("the question is drawn", Phone.inked(Phone.screen(), 0, 100, 240, 200, 0) > 100);
        // Saved before: vibration off, and character 1 open in world 1.
        Phone.saveRecords(new byte[] {0, 1, 0}, Phone.progress(1, 0, new int[4], Phone.NO_SCORES), Phone.progress(0, 0, new int[4], Phone.NO_SCORES));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(12);
        assertTrue(IntroScreen.finished);
        assertFalse("music was asked for", GameCanvas.hasSplash);
        assertEquals(0, Phone.getInt("soundOn"));
        Image[] images = (Image[]) Phone.get("tileImages");
        for (int n = 0; n < 39; n++) assertNotNull("image.jah entry " + n, images[n]);
        assertEquals("settings record read", 1, Scene.frameCount);
        assertEquals("progress record read", 1, Phone.getInt("maxStage"));
        assertEquals(0, Phone.getInt("menuCursor"));
    }
}
