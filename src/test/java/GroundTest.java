import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Walls, step-ups, landings, both slopes and slow ground, met walking right through stage 1-1, and
 * a glide pushed into a wall.
 */
public class GroundTest {
    @Test
    public void theGroundShapesTheWalk() throws Exception {
        Phone.start(false);
        Phone.startStage(1, 0, 0, 0);
        Phone.hold(Phone.LEFT);
        for (int n = 0; n < 6; n++) Phone.tick();
        Phone.release(Phone.LEFT);
        assertEquals("stopped by the left wall, just right of it", 16 + 1 + 4, Phone.getInt("playerX") >> 8);

        boolean stepped = false, landed = false, slopeUp = false, slopeDown = false, slow = false;
        int lastX = Phone.getInt("playerX") >> 8;
        boolean wasFalling = false;
        Phone.hold(Phone.RIGHT);
        long end = System.currentTimeMillis() + 90000;
        while ((lastX >> 4) < 72) {
            Phone.before(end, "stuck at column " + (lastX >> 4));
            if (Phone.deadlyAhead()) Phone.jump();
            Phone.tick();
            int x = Phone.getInt("playerX") >> 8, y = Phone.getInt("playerY") >> 8, col = x >> 4;
            boolean falling = Phone.getBool("falling");
            // Stage 1-1: a one-tile step at column 26, a drop at 35, slopes up at 43-44 and down
            // at 54-55, slow ground at 67-70.
            if (col >= 24 && col <= 26 && y == 136) stepped = true;
            if (col >= 35 && col <= 38 && wasFalling && !falling) landed = y == 144;
            if (col >= 43 && col <= 44 && !falling && y % 16 != 0 && y < 144) slopeUp = true;
            if (col >= 54 && col <= 55 && !falling && y % 16 != 0) slopeDown = true;
            if (col >= 67 && col <= 70 && !falling) slow = slow || x - lastX == 2;
            wasFalling = falling;
            lastX = x;
        }
        Phone.release(Phone.RIGHT);
        assertTrue("climbs the step 8 px at a time", stepped);
        assertTrue("lands on the ground after the drop", landed);
        assertTrue("walks up the slope", slopeUp);
        assertTrue("lands on the falling slope", slopeDown);
        assertTrue("walks at half speed on slow ground", slow);
        assertEquals(51, Scene.baseState);

        // A glide that has lost its speed, pushed into the step at columns 26-34, stops on the near
        // side of it: from the right at 35 * 16 + 1 + 4, from the left at 26 * 16 - 1 - 4.
        int[][] glides = {{566, Phone.LEFT, 565}, {406, Phone.RIGHT, 411}};
        for (int n = 0; n < glides.length; n++) {
            Phone.set("playerX", Integer.valueOf(glides[n][0] << 8));
            Phone.set("playerY", Integer.valueOf(144 << 8));
            Phone.tick();
            Phone.hold(glides[n][1]);
            Phone.set("jumpVelocity", Integer.valueOf(0));
            Phone.set("ascending", Boolean.TRUE);
            for (int t = 0; t < 10 && Phone.getBool("ascending"); t++) Phone.tick();
            assertEquals("the glide stops beside the step", glides[n][2], Phone.getInt("playerX") >> 8);
            Phone.release(glides[n][1]);
        }
    }
}
