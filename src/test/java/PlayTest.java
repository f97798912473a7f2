import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: walking right and jumping over deadly ground takes every gem to the end tile in time. */
public class PlayTest {
    @Test
    public void theFirstStageCanBePlayedToTheGoal() throws Exception {
        Phone.start(false);
        Phone.startStage(1, 0, 0, 0);
        Phone.playToGoal();
        assertEquals(52, Scene.baseState);
        assertEquals("every gem taken", 100, Phone.getInt("collectedCount"));
        assertEquals("100 gems give a life", 3, Phone.getInt("remainingLives"));
        assertTrue("within the time limit", Phone.getInt("timer") < StageData.timeLimits[0][0] * 10);
    }
}
