package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game in MicroEmulator as a player does: the MIDlet runs in the emulator's own class
 * loader, input goes through the emulator's display and the game's state is read back from it.
 * The tests run in name order, each one starting where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    private static Class<?> game;
    private static DisplayAccess display;

    @BeforeClass
    public static void start() throws Exception
    {
        Headless.main(new String[] { "unnamed.GloftCSIM" });
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameCanvas");
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object field(String name) throws Exception
    {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int state() throws Exception
    {
        int[] states = (int[]) field("screenStates");
        int top = ((Integer) field("currentIndex2")).intValue();
        return top < 0 ? -1 : states[top] & 0x7fffffff;
    }

    static void waitForState(int wanted, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(wanted, state());
    }

    static void key(int code) throws Exception
    {
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    static void tap(int x, int y) throws Exception
    {
        display.pointerPressed(x, y);
        Thread.sleep(150);
        display.pointerReleased(x, y);
        Thread.sleep(250);
    }

    @Test
    public void job01LaunchShowsTheSoundPrompt() throws Exception
    {
        waitForState(18, 60000);
    }

    @Test
    public void job02SoundChoiceLeadsToTheMainMenu() throws Exception
    {
        waitForState(18, 60000);
        key(-2);
        key(-5);
        waitForState(8, 10000);
        assertTrue(!SoundEnabled());
    }

    static boolean SoundEnabled() throws Exception
    {
        return ((Boolean) game.getClassLoader().loadClass("unnamed.SoundServer").getField("soundEnabled").get(null)).booleanValue();
    }
}
