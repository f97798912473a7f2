/*
 * Walks right into the deadly tile of stage 1-1 three times. The first two deaths each restart the
 * stage with one life fewer, the player back at x 32 and the gem at column 4, row 9 restored. The
 * third death ends in game over, which stays in state 51 until fire returns to the title.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Standing on deadly ground (7) costs a life and restarts the stage; with none left, game over. */
public class DeadlyGroundTest {
    @Test
    public void threeFallsEndTheGame() throws Exception {
        Phone.start(false);
        Phone.startStage(1, 0, 0, 0);
        for (int lives = 2; lives >= 0; lives--) {
            Phone.hold(Phone.RIGHT);
            long end = System.currentTimeMillis() + 20000;
            while (!Phone.getBool("dying") && System.currentTimeMillis() < end) Thread.sleep(5);
            Phone.release(Phone.RIGHT);
            assertTrue("stepped onto the deadly ground", Phone.getBool("dying"));
            // Adding 7 to x and shifting right by 4 gives the column under the player's middle;
            // for example, x 170 gives 177 >> 4 = 11.
            assertEquals("a foot on the deadly tile", 11, (Phone.getInt("playerX") >> 8) + 7 >> 4);
            if (lives == 0) break;
            Phone.waitFor(50);
            Phone.waitForPlay();
            assertEquals(lives - 1, Phone.getInt("remainingLives"));
            assertEquals("back at the start", 2 * 16, Phone.getInt("playerX") >> 8);
            assertEquals("the gems taken are back", 3, Phone.tile(4, 9));
        }
        long end = System.currentTimeMillis() + 20000;
        while (!Phone.getBool("gameOverFlag") && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue("game over", Phone.getBool("gameOverFlag"));
        Thread.sleep(500);
        assertEquals("game over waits for a key", 51, Scene.baseState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12);
    }
}
