import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Arrows and keypad digits do the same, key codes that stand for no key are dropped, and a held
 * soft key is reported once.
 */
public class KeyMappingTest {
    @Test
    public void arrowsAndDigitsAgreeAndSoftKeysReportOnce() throws Exception {
        Phone.start(false);
        // Key codes 9 to 12 stand for no key: they are dropped, and the keys after them still work.
        for (int code = 9; code <= 12; code++) {
            Phone.hold(code);
            Phone.release(code);
        }
        // On the records screen every tick reads the keys: hold the left soft key and right.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("menuCursor"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(21);
        Phone.hold(Phone.LEFT_SOFT);
        Phone.hold(Phone.RIGHT);
        int softTicks = 0;
        for (int n = 0; n < 6; n++) {
            Phone.tick();
            int keys = Phone.getInt("keyState");
            if (n > 0) assertTrue("a held arrow stays down", (keys & 1 << 14) != 0);
            if ((keys & 1 << 17) != 0) softTicks++;
        }
        Phone.release(Phone.LEFT_SOFT);
        Phone.release(Phone.RIGHT);
        assertEquals("the soft key is reported once", 1, softTicks);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);

        Phone.startStage(1, 0, 0, 0);
        int[] keys = {Phone.RIGHT, '6', Phone.LEFT, '4'};
        for (int n = 0; n < keys.length; n++) {
            int x = Phone.getInt("playerX");
            Phone.hold(keys[n]);
            Phone.tick();
            Phone.tick();
            Phone.tick();
            Phone.release(keys[n]);
            int moved = Phone.getInt("playerX") - x;
            assertTrue("key " + keys[n] + " walks " + (n < 2 ? "right" : "left"), n < 2 ? moved > 0 : moved < 0);
        }
        int[] jumps = {Phone.UP, '2'};
        for (int n = 0; n < jumps.length; n++) {
            int y = Phone.getInt("playerY");
            Phone.hold(jumps[n]);
            Phone.tick();
            Phone.tick();
            Phone.tick();
            Phone.release(jumps[n]);
            assertTrue("key " + jumps[n] + " jumps", Phone.getInt("playerY") < y);
            while (Phone.getBool("falling")) Phone.tick();
        }
    }
}
