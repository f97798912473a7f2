/*
 * MIDlet base that installs a GameCanvas, lets the subclass register the first scene in initGame,
 * then starts the canvas thread; pause and resume go to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GmodeBoot extends MIDlet {
	public GmodeBoot(){        
		Display.getDisplay(this).setCurrent(canvas=new GameCanvas(this));
		initGame();
		(new Thread(canvas)).start();
    }
	public abstract void initGame();
	public final void showScene(Scene scene,int holder) {
		canvas.setScene(scene,0);	
	}
	public final void startApp() {
		if(paused) canvas.requestResume();
	}
	public final void pauseApp() {
		paused=true;
		canvas.pauseGame();
	}
	public final void destroyApp(boolean unconditional) {	}
    private GameCanvas canvas;
	private static boolean paused;
}
