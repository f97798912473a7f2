/*
 * Base for game screens: the canvas calls init when a scene starts, tick on each loop pass, draw
 * from paint, and onEvent with 9 on pause.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public GameCanvas host;
	public int nextState=0;
    public int paused = 0;
    public static int savedLeftKey;
    public static int savedRightKey;
    public static int vibrationOff = 0;
    public static int baseState;
    
    public abstract void draw(Graphics g);
    public abstract void tick();
    public abstract void init();
    public abstract void onEvent(int event);
    /**
     * Only the canvas is stored; arg is not used.
     */
    public final void attach(GameCanvas canvas, int arg) {
        this.host = canvas;
    }
}
