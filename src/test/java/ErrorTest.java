import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 17: an exception in a paint (here from a damaged progress record) ends in the error alert. */
public class ErrorTest {
    @Test
    public void aFailingPaintShowsTheErrorAlert() throws Exception {
        Phone.startWith(Phone.progress(0, 0, new int[] {40, 0, 0, 0}, Phone.NO_SCORES), Phone.progress(0, 0, new int[4], Phone.NO_SCORES));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (!(Phone.display().getCurrent() instanceof Alert) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(Phone.display().getCurrent() instanceof Alert);
        Alert alert = (Alert) Phone.display().getCurrent();
        assertEquals("发生错误，请退出", alert.getString());
    }
}
