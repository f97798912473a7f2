/*
 * Boots, wraps the emulator's device in a proxy that counts vibrate calls, and answers yes to
 * music. On the options screen it turns the music off and the vibration off, on and off again.
 * Leaving the screen writes record 1 and the default progress records.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 10: music and vibration switch on and off and are saved to record 1 on leaving. Leaving
 * is also the first save, which creates the store with its defaults.
 */
public class OptionsTest {
    static int vibrations;

    @Test
    public void switchesAreSavedWhenLeaving() throws Exception {
        Phone.boot();
        final Device device = DeviceFactory.getDevice();
        // Every device call goes through to the real device; only calls named vibrate are counted.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("vibrate")) vibrations++;
                    return method.invoke(device, args);
                }
            }));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(12);
        Phone.waitForMusic(true);
        for (int n = 0; n < 4; n++) Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(22);
        // Right on the first row sets soundOn to -1 and stops the music at once.
        Phone.press(Phone.RIGHT);
        assertEquals("music off", -1, Phone.getInt("soundOn"));
        assertFalse("the music stops", MidiPlayer.isPlaying(0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals("vibration off", 1, Scene.vibrationOff);
        assertEquals(0, vibrations);
        // Switching vibration on plays one sample vibration, while switching it off plays none.
        Phone.press(Phone.RIGHT);
        assertEquals("vibration on", 0, Scene.vibrationOff);
        assertEquals("one sample vibration", 1, vibrations);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        // Music -1, vibration 1 after the last left press, then 0.
        assertArrayEquals(new byte[] {-1, 1, 0}, Phone.record(1));
        // maxCharacter 0, maxLevel 0, four stageReached of 0 and nine bestScores of -1, in the
        // order savedProgress reads them.
        int[] defaults = {0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        assertArrayEquals("world 1 defaults", defaults, Phone.savedProgress(2));
        assertArrayEquals("world 2 defaults", defaults, Phone.savedProgress(3));
        Thread.sleep(500);
        assertFalse("the music stays off", MidiPlayer.isPlaying(0));
    }
}
