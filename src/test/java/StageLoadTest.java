/*
 * Starts world 1's first stage from the menus and polls loadProgress, recording each new value, to
 * check that loading goes through 10, 30, 50, 70, 90 and 100 and that the bar colour is on screen
 * at 50. assertLoaded reads the stage resource directly and compares it with the fields the game
 * filled in.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the stage file is read in slices behind a progress bar. */
public class StageLoadTest {
    @Test
    public void stagesAreReadSliceBySlice() throws Exception {
        Phone.startWith(Phone.progress(0, 0, new int[4], Phone.NO_SCORES), Phone.progress(0, 8, new int[4], Phone.NO_SCORES));
        Phone.press(Phone.FIRE);
        Phone.waitFor(11);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        StringBuffer steps = new StringBuffer();
        boolean bar = false;
        int last = 0;
        long end = System.currentTimeMillis() + 20000;
        // before fails the test if loading has not finished by the 20 second deadline.
        while (Scene.baseState != 51) {
            Phone.before(end, "the stage did not load");
            int progress = Phone.getInt("loadProgress");
            // Repeated readings and 0 are skipped, so each step is listed once, with a space
            // before it.
            if (progress != last && progress != 0) steps.append(' ').append(progress);
            last = progress;
            // Screens are captured only while progress reads 50, and only until the bar colour has
            // been found.
            if (progress == 50 && !bar) bar = Phone.shows(Phone.screen(), 0x17e517);
            Thread.sleep(1);
        }
        assertEquals(" 10 30 50 70 90 100", steps.toString());
        assertTrue("the progress bar is drawn", bar);
        assertLoaded("/1_" + StageData.stageFiles[0]);

        // Back to the title, then world 2's last stage in challenge mode: an odd tile count.
        Phone.waitForPlay();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(55);
        for (int n = 0; n < 3; n++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        // World 2's record has maxLevel 8, which opens the ninth stage in challenge mode.
        Phone.startStage(2, 1, 0, 8);
        assertLoaded("/2_" + StageData.stageFiles[8]);
    }

    /**
     * A stage file holds two start points as shorts, then width and height, then the tiles two to
     * a byte. (width * height + 1) / 2 rounds up, so a 5 by 3 map of 15 tiles takes 8 bytes.
     */
    private static void assertLoaded(String file) throws Exception {
        DataInputStream in = new DataInputStream(StageLoadTest.class.getResourceAsStream(file));
        short[] startX = (short[]) Phone.get("startTilesX"), startY = (short[]) Phone.get("startTilesY");
        for (int n = 0; n < 2; n++) {
            assertEquals(in.readShort(), startX[n]);
            assertEquals(in.readShort(), startY[n]);
        }
        int width = in.readShort(), height = in.readShort();
        assertEquals(width, Phone.getInt("mapWidth"));
        assertEquals(height, Phone.getInt("mapHeight"));
        byte[] tiles = (byte[]) Phone.get("backupTiles");
        for (int n = 0; n < (width * height + 1) / 2; n++) assertEquals(file + " byte " + n, in.readByte(), tiles[n]);
    }
}
