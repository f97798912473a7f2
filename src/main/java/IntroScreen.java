import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shown by GameCanvas.run before the game: asks whether to turn the music on. The left soft key
 * (-6) answers yes and the right soft key (-7) no.
 */
public final class IntroScreen extends Canvas {
    public IntroScreen() {
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString("是否开启音乐？", getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("是", 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("否", getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            selected = keyCode == -6;
            finished = true;
        }
    }

    public static volatile boolean finished = false;
    public static boolean selected = false;
}
