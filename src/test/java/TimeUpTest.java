import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The time limit: hurry-up in its ninth tenth, time up after limit * 10 ticks, then a retry
 * while a life is left, or the title menu with none.
 */
public class TimeUpTest {
    static final int HURRY_UP = 0xfa7828;

    @Test
    public void timeUpRetriesThenEndsTheGame() throws Exception {
        Phone.start(false);
        Phone.startStage(1, 1, 0, 0);
        int ticks = StageData.timeLimits[0][1] * 10;
        boolean hurry = false;
        long end = System.currentTimeMillis() + ticks * 100 + 60000;
        while (Scene.baseState == 51) {
            Phone.before(end, "the time did not run out");
            int timer = Phone.getInt("timer");
            if (timer > ticks * 8 / 10 && timer < ticks * 9 / 10 && !hurry) hurry = Phone.shows(Phone.screen(), HURRY_UP);
            Thread.sleep(20);
        }
        assertEquals(53, Scene.baseState);
        assertEquals(ticks + 1, Phone.getInt("timer"));
        assertTrue("hurry up is shown", hurry);
        Phone.waitFor(50);
        Phone.waitForPlay();
        assertEquals("a retry costs a life", 1, Phone.getInt("remainingLives"));
        assertEquals(2 * 16, Phone.getInt("playerX") >> 8);

        // Lose the last spare life on the deadly ground, then let the time run out.
        Phone.hold(Phone.RIGHT);
        end = System.currentTimeMillis() + 20000;
        while (!Phone.getBool("dying")) {
            Phone.before(end, "the deadly ground was not reached");
            Thread.sleep(5);
        }
        Phone.release(Phone.RIGHT);
        Phone.waitFor(50);
        Phone.waitForPlay();
        assertEquals(0, Phone.getInt("remainingLives"));
        end = System.currentTimeMillis() + ticks * 100 + 60000;
        while (Scene.baseState == 51 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(53, Scene.baseState);
        Phone.waitFor(12);
    }
}
