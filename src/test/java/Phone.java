import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts kaeruten in MicroEmulator without a window and works it as a player would: MIDP key
 * codes through the display, the record store, and the frames the display shows.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final int[] frame = new int[240 * 320];
    private static volatile int frames;
    static final int[] NO_SCORES = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int YES_LABEL = 0x5ab45a, NO_LABEL = 0xb45a5a, MENU_LABEL = 0x5a5ab4, SKY = 0x96c8f0;

    /** Starts the MIDlet and waits for the music question. */
    static void boot() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "kaeruten"});
        watchDisplay();
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getMIDletAccess() == null || !(display().getCurrent() instanceof IntroScreen)) {
            if (System.currentTimeMillis() > end) fail("the music question never showed");
            Thread.sleep(20);
        }
    }

    /** Starts with saved progress for worlds 1 and 2 and the default settings, music off. */
    static void startWith(byte[] world1, byte[] world2) throws Exception {
        boot();
        saveRecords(new byte[] {0, 0, 0}, world1, world2);
        press(RIGHT_SOFT);
        waitFor(12);
    }

    /** Starts the MIDlet, answers the music question and waits for the title menu. */
    static void start(boolean music) throws Exception {
        boot();
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(12);
    }

    /** Waits until the MIDlet has been destroyed and the emulator shows its launcher again. */
    static void waitForExit() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() instanceof kaeruten) {
            if (System.currentTimeMillis() > end) fail("the MIDlet was not destroyed");
            Thread.sleep(10);
        }
    }

    /** Waits until the music player is (or is not) playing. */
    static void waitForMusic(boolean playing) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (MidiPlayer.isPlaying(0) != playing) {
            if (System.currentTimeMillis() > end) fail(playing ? "the music did not start" : "the music did not stop");
            Thread.sleep(10);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the game has taken it. */
    static void press(int key) throws Exception {
        Object canvas = display().getCurrent();
        int queued = canvas instanceof GameCanvas ? queue(canvas, "bufferTail") : 0;
        display().keyPressed(key);
        display().keyReleased(key);
        long end = System.currentTimeMillis() + 2000;
        if (canvas instanceof GameCanvas) {
            while (queue(canvas, "bufferTail") == queued && System.currentTimeMillis() < end) Thread.sleep(2);
            while (queue(canvas, "bufferHead") != queue(canvas, "bufferTail") && System.currentTimeMillis() < end) Thread.sleep(2);
        }
        Thread.sleep(60);
    }

    private static int queue(Object canvas, String end) throws Exception {
        return ((Integer) get(GameCanvas.class, canvas, end)).intValue();
    }

    static void hold(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** Fails once the time given (from System.currentTimeMillis) has passed. */
    static void before(long end, String what) {
        if (System.currentTimeMillis() > end) fail(what);
    }

    static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (Scene.baseState != state) {
            if (System.currentTimeMillis() > end) fail("state " + Scene.baseState + ", not " + state);
            Thread.sleep(5);
        }
    }

    /** Waits for the next game tick. */
    static void tick() throws Exception {
        int frame = getInt("frameCounter");
        long end = System.currentTimeMillis() + 5000;
        while (getInt("frameCounter") == frame && System.currentTimeMillis() < end) Thread.sleep(2);
    }

    static Object get(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A static field of GameScreen. */
    static Object get(String name) throws Exception {
        return get(GameScreen.class, null, name);
    }

    /** Sets a static field of GameScreen. */
    static void set(String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean getBool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    /** The tile at a column and row of the stage being played. */
    static int tile(int col, int row) throws Exception {
        int idx = getInt("mapWidth") * row + col;
        byte[] tiles = (byte[]) get("stageTiles");
        return (idx & 1) == 0 ? (tiles[idx / 2] & 0xf0) >> 4 : tiles[idx / 2] & 0xf;
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("KAERUTENSHI", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    /** A progress record read back: maxCharacter, maxLevel, 4 stageReached, then 9 bestScores. */
    static int[] savedProgress(int id) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(id)));
        int[] values = new int[15];
        values[0] = in.readByte();
        for (int n = 1; n < 15; n++) values[n] = in.readInt();
        return values;
    }

    /** Fills a new record store with the settings and one progress record per world. */
    static void saveRecords(byte[] settings, byte[] world1, byte[] world2) throws Exception {
        RecordStore store = RecordStore.openRecordStore("KAERUTENSHI", true);
        store.addRecord(settings, 0, settings.length);
        store.addRecord(world1, 0, world1.length);
        store.addRecord(world2, 0, world2.length);
        store.closeRecordStore();
    }

    /** A progress record: byte maxCharacter, int maxLevel, 4 ints stageReached, 9 ints bestScores. */
    static byte[] progress(int maxCharacter, int maxLevel, int[] stageReached, int[] bestScores) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(maxCharacter);
        out.writeInt(maxLevel);
        for (int n = 0; n < 4; n++) out.writeInt(stageReached[n]);
        for (int n = 0; n < 9; n++) out.writeInt(bestScores[n]);
        return bytes.toByteArray();
    }

    /** Keeps a copy of each frame the emulator's display shows. */
    private static void watchDisplay() throws Exception {
        Object deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
        EmulatorContext context = (EmulatorContext) get(J2SEDeviceDisplay.class, deviceDisplay, "context");
        context.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                synchronized (frame) {
                    image.getRGB(frame, 0, 240, 0, 0, 240, 320);
                    frames++;
                }
            }
        });
    }

    /** The next frame the display shows, as 240 x 320 RGB pixels. */
    static int[] screen() throws Exception {
        int seen = frames;
        display().repaint();
        long end = System.currentTimeMillis() + 5000;
        while (frames == seen) {
            if (System.currentTimeMillis() > end) fail("nothing was drawn");
            Thread.sleep(5);
        }
        synchronized (frame) {
            int[] pixels = new int[frame.length];
            for (int n = 0; n < pixels.length; n++) pixels[n] = frame[n] & 0xffffff;
            return pixels;
        }
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 240 + x];
    }

    /** How many pixels of an area differ from its background colour, such as drawn text. */
    static int inked(int[] screen, int x0, int y0, int x1, int y1, int background) {
        int count = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (pixel(screen, x, y) != background) count++;
        return count;
    }

    static boolean shows(int[] screen, int color) {
        for (int n = 0; n < screen.length; n++) if (screen[n] == color) return true;
        return false;
    }

    /** From the title menu to play: world, mode (0 normal, 1 challenge), character and stage. */
    static void startStage(int world, int mode, int character, int stage) throws Exception {
        for (int n = 0; n < 7 && getInt("menuCursor") != 0; n++) press(LEFT);
        press(FIRE);
        waitFor(11);
        if (world == 2) press(DOWN);
        press(FIRE);
        waitFor(20);
        if (mode == 1) press(DOWN);
        press(FIRE);
        for (int n = 0; n < character; n++) press(UP);
        for (int n = 0; n < stage; n++) press(RIGHT);
        press(FIRE);
        waitForPlay();
    }

    /** Waits until play has begun (the start banner is gone). */
    static void waitForPlay() throws Exception {
        waitFor(51);
        long end = System.currentTimeMillis() + 10000;
        while (getInt("introTimer") < 16) {
            if (System.currentTimeMillis() > end) fail("play never began");
            Thread.sleep(5);
        }
    }

    /** Standing on the ground, with deadly ground just ahead of the feet. */
    static boolean deadlyAhead() throws Exception {
        int x = getInt("playerX") >> 8, y = getInt("playerY") >> 8;
        if (getBool("falling") || getBool("moving") || (y & 15) != 0) return false;
        for (int d = 1; d <= 12; d++) if (tile(x + 7 + d >> 4, y + 16 >> 4) == 7) return true;
        return false;
    }

    /** Holds right and jumps over deadly ground until the end tile is reached (state 52). */
    static void playToGoal() throws Exception {
        hold(RIGHT);
        long end = System.currentTimeMillis() + 150000;
        while (Scene.baseState != 52) {
            if (Scene.baseState != 51 || getBool("dying")) fail("lost a life on the way, in state " + Scene.baseState);
            if (System.currentTimeMillis() > end) fail("the goal was not reached in time");
            if (deadlyAhead()) jump();
            Thread.sleep(5);
        }
        release(RIGHT);
    }

    static void jump() throws Exception {
        hold(UP);
        long end = System.currentTimeMillis() + 500;
        while (!getBool("falling") && System.currentTimeMillis() < end) Thread.sleep(2);
        release(UP);
    }
}
