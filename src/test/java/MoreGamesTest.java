import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: the link prompt asks the platform to open the portal address, then the MIDlet ends; with
 * the music on, the music stays off meanwhile and no error shows.
 */
public class MoreGamesTest {
    static StringBuffer messages = new StringBuffer();

    @Test
    public void theLinkPromptOpensThePortalAndEnds() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text).append('\n');
            }
        });
        Phone.start(true);
        Phone.waitForMusic(true);
        for (int n = 0; n < 3; n++) Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(57);
        assertEquals("the link prompt", 1, Phone.getInt("menuCursor"));
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(500);
        assertFalse("no error alert", Phone.display().getCurrent() instanceof Alert);
        assertFalse("the music stays off", MidiPlayer.isPlaying(0));
        Phone.waitForExit();
        assertTrue(messages.toString(), messages.toString().indexOf("http://portal.example/go/games") >= 0);
    }
}
