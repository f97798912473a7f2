/*
 * Boots the game, answers the music question with the left soft key, and checks what loading
 * produced. That is 39 images from image.jah, the vibration flag and world 1's progress from saved
 * records, and the title cursor on item 0. It then reads image.jah again through the private
 * readImage by reflection, with a stream that returns at most 10 bytes a read, and checks that
 * each entry still comes out whole with the width loaded at start.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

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
        // The left soft key is the accepting answer, so musicDeclined stays false.
        assertFalse("music was asked for", GameCanvas.musicDeclined);
        assertEquals(0, Phone.getInt("soundOn"));
        Image[] images = (Image[]) Phone.get("tileImages");
        for (int n = 0; n < 39; n++) assertNotNull("image.jah entry " + n, images[n]);
        assertEquals("settings record read", 1, Scene.vibrationOff);
        assertEquals("progress record read", 1, Phone.getInt("maxCharacter"));
        assertEquals(0, Phone.getInt("menuCursor"));

        // A stream that hands out fewer bytes a read than asked still gives every entry whole.
        InputStream jah = new FilterInputStream(GameScreen.class.getResourceAsStream("image.jah")) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 10 bytes means an entry comes out whole only if readImage
                // keeps reading until it has all its bytes.
                return super.read(b, off, Math.min(len, 10));
            }
        };
        // readImage is static, so invoke gets null as its target. Each call takes the next entry
        // from the shared stream.
        Method readImage = GameScreen.class.getDeclaredMethod("readImage", new Class[] {InputStream.class, byte[].class});
        readImage.setAccessible(true);
        // One 27000-byte buffer is passed to all 39 calls.
        byte[] buf = new byte[27000];
        for (int n = 0; n < 39; n++) {
            Image image = (Image) readImage.invoke(null, new Object[] {jah, buf});
            assertNotNull("entry " + n + " read in pieces", image);
            assertEquals(images[n].getWidth(), image.getWidth());
        }
    }
}
