import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sideways bumper (4) throws the player over deadly ground; the upward one (5) up a cliff. */
public class BumperTest {
    @Test
    public void bumpersLaunchThePlayer() throws Exception {
        Phone.start(false);
        Phone.startStage(2, 0, 0, 0);
        boolean sideways = false, upward = false;
        int x = Phone.getInt("playerX") >> 8, y = Phone.getInt("playerY") >> 8;
        Phone.hold(Phone.RIGHT);
        // Stage 2-1: a sideways bumper at column 13 before deadly ground at 15-18, an upward one
        // at 38 before a cliff three tiles high at 40.
        long end = System.currentTimeMillis() + 60000;
        while ((x >> 4) < 42) {
            Phone.before(end, "stuck at column " + (x >> 4));
            Phone.tick();
            assertFalse("never touches the deadly ground", Phone.getBool("dying"));
            int nx = Phone.getInt("playerX") >> 8, ny = Phone.getInt("playerY") >> 8;
            if (Phone.getBool("moving") && (x >> 4) >= 13 && (x >> 4) <= 18) sideways = sideways || nx - x == 8 && ny - y == -3;
            if (Phone.getBool("moving") && (x >> 4) >= 38 && (x >> 4) <= 40) upward = upward || ny - y == -8;
            x = nx;
            y = ny;
        }
        Phone.release(Phone.RIGHT);
        assertTrue("8 px forward and 3 up per tick", sideways);
        assertTrue("8 px up per tick", upward);
        while (Phone.getBool("falling")) Phone.tick();
        assertEquals("on top of the cliff, three rows up", (9 - 3) * 16, Phone.getInt("playerY") >> 8);
    }
}
