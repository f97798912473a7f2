/*
 * Runs the game on its own thread. It shows an intro screen, waits for it to finish, then
 * repeatedly takes the Scene at sceneIndex, attaches it and ticks it about every 100 ms until
 * loopState leaves 1. Key events arrive on the UI thread, are mapped to small key numbers and
 * stored both in a 32-slot ring buffer and in a held-key bitmask, which callers read through
 * pollKey and takeKeyState under the canvas lock. paint draws the scene and then the soft-key
 * images. An exception in paint or in the loop sets loopState to -2, which stops painting and
 * makes run show an error alert.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Acts only when the current scene is not already paused, so repeated hide calls do nothing.
     * The soft keys are saved into Scene before setSoftKeys(-1,-1), because that call also
     * overwrites lastLeftKey and lastRightKey.
     */
    public final void hideNotify() {
        if (currentScene != null && currentScene.paused==0) {
        	currentScene.nextState=Scene.baseState;
			currentScene.onEvent(9);
            clearKeys();
            currentScene.paused=1;
            Scene.savedLeftKey=lastLeftKey;
            Scene.savedRightKey=lastRightKey;
            MidiPlayer.stop();
            setSoftKeys((-1),(-1));
        }
    }
	public final void vibrate(int vb)
	{
		// Vibrates for a fixed 100 ms, only when vibrationOff is 0; vb is ignored.
		if (Scene.vibrationOff == 0)
		{
			try
			{
				display.vibrate(100);
			}
			catch(Exception e)
			{
			}
		}
	}
    /**
     * The 32-slot key buffer matches the & 31 masks in pollKey and keyPressed; sceneIndex stays -1
     * until run sets it to 0.
     */
    public GameCanvas(MIDlet host) {
        midlet = host;
        running = 0;
        display = Display.getDisplay(host);
        setFullScreenMode(true);
        keyBuffer = new int[32];
        screenWidth = getWidth();
        screenHeight = getHeight();
        scenes = new Scene[2];
        sceneIndex = -1;
        sceneArg = -1;
    }
    public final void paint(Graphics g) {
        // Nothing is drawn before run has started or after an error has set loopState to -2.
        if (running == 0) return;
        if (loopState == -2) return;
        try {
            currentScene.draw(g);

            g.setFont(font);

            if(GameScreen.exitPending == true) g.setColor(0xffffff); else g.setColor(0x000000);

            if (leftSoftKey >= 0) {
                // Images load on first use and are cached in the static images array; a failed
                // load stays null and is retried on the next paint. For example, setSoftKeys(0,1)
                // draws /yes.png at the left and /no.png at the right, at fixed coordinates rather
                // than ones derived from screenWidth.
                if (images[leftSoftKey] == null) images[leftSoftKey] = loadImage(imagePaths[leftSoftKey]);
                if (images[leftSoftKey] != null) g.drawImage(images[leftSoftKey], 2, 290, Graphics.TOP | Graphics.LEFT);
            }

            if (rightSoftKey >= 0) {
                if (images[rightSoftKey] == null) images[rightSoftKey] = loadImage(imagePaths[rightSoftKey]);
                if (images[rightSoftKey] != null) g.drawImage(images[rightSoftKey], 238, 290, Graphics.TOP | Graphics.RIGHT);
            }
        }
        catch(Exception e)
        {
            lastError = e;
            loopState = -2;
        }
	}
    /**
     * serviceRepaints blocks until the pending paint has run, so the caller returns after the
     * frame is drawn.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }
	/**
	 * Also records the pair in lastLeftKey/lastRightKey, which setLeftSoftKey reuses and
	 * hideNotify saves.
	 */
	public static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
	    lastLeftKey = leftSoftKey;
	    lastRightKey = rightSoftKey;
    }
	
    public final synchronized void setLeftSoftKey(int keyCode) {
        setSoftKeys(keyCode, lastRightKey);
    }

    /**
     * Returns -1 when head equals tail; otherwise the head wraps modulo 32, so head 31 becomes 0.
     */
    public final int pollKey() {
        synchronized(this) {
            if(bufferHead==bufferTail) return (-1);
            int key = keyBuffer[bufferHead];
            bufferHead=bufferHead+1 & 31;
            return key;
        }
    }
    public final void clearKeys() {
        synchronized(this) {
           // Moving head to tail discards all queued keys, and keyState 0 forgets any held key.
           bufferHead=bufferTail;
           keyState=0;
        }
    }
    /**
     * Returns -1 when there is no current scene. Bits 17 and 18 are the soft keys from mapKey, so
     * a soft-key press is reported once even while still held: a state of 0x20000 is returned
     * once, then reads as 0.
     */
    public final int takeKeyState() {
        int state=-1;
        if (currentScene != null) {
            synchronized(this) {
                state=keyState;
                keyState=keyState & ~0x20000;
                keyState=keyState & ~0x40000;
            }
        }
        return state;
    }

	public final void commandAction(Command command,Displayable displayable) {
    }

    public final synchronized void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (key != -1) {
            // queue the key only while the ring buffer has room
            // Queued count; with head 5 and tail 3 this is 30, so the key is dropped, though its
            // state bit is still set.
            int queued = this.bufferTail - (this.bufferHead & 31) & 31;
            if (queued < 30) {
                this.keyBuffer[this.bufferTail] = key;
                this.bufferTail = this.bufferTail + 1 & 31;
            }
            // Key n sets bit n, so fire (16) sets 0x10000; the bit is set even when the queue is
            // full.
            keyState=keyState | 1<<key;
        }
    }
	
	public final synchronized void keyReleased(int keyCode) {
        int key = this.mapKey(keyCode);
        // Only the held bit is cleared; a queued copy of the key stays in the buffer.
        if(key != -1) keyState=keyState  & ~(1<<key);
    }

    /**
     * Codes 1 to 12 are treated as game-action constants: 1 gives 12 (up), 2 gives 13 (left), 5
     * gives 14 (right), 6 gives 15 (down), 8 gives 16 (fire), matching the getGameAction branch
     * below. Codes from KEY_POUND (35) to KEY_NUM9 (57) use numpadMap: '#' gives 11, '*' (index 7)
     * gives 10, and '0' to '9' (indices 13 to 22) give 0 to 9.
     */
    private int mapKey(int keyCode) {
        if (keyCode == -7) {
            return 18;
        } else if (keyCode == -6) {
            return 17;
        } else if (keyCode > 0 && keyCode <= 12) {
            return keyMap[keyCode-1];
        } else if (keyCode >= Canvas.KEY_POUND && keyCode <= Canvas.KEY_NUM9) {
        	return numpadMap[keyCode-Canvas.KEY_POUND];
		}
		else {
            int key = getGameAction(keyCode);
            if (Canvas.FIRE == key) {
                return 16;
            } else if (Canvas.UP == key) {
                return 12;
            } else if (Canvas.LEFT == key) {
                return 13;
            } else if (Canvas.DOWN== key) {
                return 15;
            } else if (Canvas.RIGHT == key) {
                return 14;
            }
        }
        return -1;
    }

    public final void setScene(Scene scene,int sceneId) {
        // The old scene is dropped first, so it can be collected before the new one is stored.
        releaseScene(sceneId);
        scenes[sceneId] = scene;
    }
    private synchronized void releaseScene(int sceneId) {
        if (scenes[sceneId] != null) {
            scenes[sceneId] = null;
            // Runs only when a scene was actually released.
            System.gc();  
        }
    }

    public final void run() {
        running = 1;
        sceneIndex=0;	   
        ready=false;
        display.setCurrent(new IntroScreen());
        // wait until the intro screen has finished
        do {
            // Polls every 100 ms; musicDeclined below is the opposite of the intro's selected
            // flag.
            try {Thread.sleep(100);} catch(Exception ex) {}
        } while(IntroScreen.finished==false);
        musicDeclined=!IntroScreen.selected;
        System.gc();
        display.setCurrent(this);
        int code;
        do {
            // sceneIndex and sceneArg are re-read on each pass, so the next scene is whatever they
            // hold when gameLoop returns.
            int sid = sceneIndex;
            currentScene = scenes[sid];
            currentScene.attach(this,sceneArg);            
            code = gameLoop();
            // An error result clears the soft keys and keeps showing the alert without leaving
            // this loop; Integer.MIN_VALUE ends the outer loop, and any other result reruns the
            // scene at sceneIndex.
            if (code == -2) {
                setSoftKeys(-1, -1);
                Alert alert = new Alert("错误", "发生错误，请退出",null,AlertType.ERROR);
                alert.setTimeout(Integer.MAX_VALUE);
                Display display = Display.getDisplay(midlet);
                display.setCurrent(alert);
                while(true) {
                    resumeRequested=false;
                    display.setCurrent(alert);
                }
            }
        } while (code != Integer.MIN_VALUE);
        midlet.notifyDestroyed();
        while (true) Thread.yield();	
    }

    private int gameLoop() {
        try {
            clearKeys();
            currentScene.init();            
            loopState = 1;
            while (loopState == 1) {                
                // Target end time for this frame. If tick takes 30 ms, 70 remains and is slept; if
                // it takes 120 ms, -20 remains and there is no sleep. The upper bound of 100
                // excludes a larger value when the clock steps backwards.
                long tick = System.currentTimeMillis() + 100;
                currentScene.tick();                
                tick -= System.currentTimeMillis();
                if (tick > 0 && tick <= 100) Thread.sleep(tick);
            }
        } catch (Exception e) {
            lastError = e;
            loopState = -2;
        }
        return loopState;	    
    }

    public final void requestResume() {
        // Keys pressed while paused are dropped so they do not reach the resumed scene.
        resumeRequested = true;
        clearKeys();	    
    }

    public final void pauseGame() {
        hideNotify();
    }

    /**
     * Only resets the flag; the argument is not used.
     */
    public static void clearResume(boolean initialize) {
        resumeRequested = false;
    }

    public static boolean isPendingResume() {
        return resumeRequested;
    }
    
    private static Image loadImage(String path) {
        // A null or empty path gives null without touching resources, as for the empty sixth entry
        // of imagePaths.
        if (path == null || path.length() <= 0) {
            return null;
        }
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private final static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Indexed by the soft-key numbers given to setSoftKeys; images uses the same indices.
     */
    private  String[]  imagePaths = {"/yes.png", "/no.png", "/menu.png", "/logo/yes.png", "/logo/no.png", ""};
	private  static Image[]  images=new Image[6];
	private static final Command okCommand = new Command("  ", Command.SCREEN, 1);
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private final int[] keyMap = new int[] {
            12, 13, -1, -1, 14, 15, -1, 16, -1, -1, -1, -1
        };

	private final int[] numpadMap = new int [] {
		11,-1,-1,-1,-1,-1,-1,
		10,-1,-1,-1,-1,-1,
		0,1,2,3,4,5,6,7,8,9
		};
    private Display display;   
    /**
     * 1 while ticking, -2 after an error, Integer.MIN_VALUE to end the application.
     */
    private static volatile int loopState;
    private volatile int[] keyBuffer;   
    /**
     * bufferHead is the next slot to read, bufferTail the next slot to write; keyState holds bit n
     * while key n is down.
     */
    private volatile int bufferHead,bufferTail,keyState;
    private static volatile int lastLeftKey,lastRightKey;
    private static volatile int sceneIndex;
    private static volatile int sceneArg;
    private static Scene currentScene;
    private static Scene[] scenes;
    private static boolean ready;
    private static int running;    
    private static Exception lastError;
    public static int screenWidth,screenHeight;
    private static MIDlet midlet;
    private static boolean resumeRequested; 
    public static boolean musicDeclined;
}
