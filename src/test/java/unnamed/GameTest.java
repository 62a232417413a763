package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game in MicroEmulator as a player does: the MIDlet runs in the emulator's own class
 * loader, taps and keys go through the emulator's display and the game's state is read back. The
 * tests run in name order, each one going on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    private static Class<?> game;
    private static DisplayAccess display;

    @BeforeClass
    public static void start() throws Exception
    {
        Headless.main(new String[] { "--propertiesjad", "unnamed.jad", "unnamed.GloftCSIM" });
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

    static int page() throws Exception
    {
        return ((int[]) field("activeTargets"))[((Integer) field("currentIndex2")).intValue()];
    }

    static void waitForState(int wanted, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(wanted, state());
        Thread.sleep(300);
    }

    static void key(int code) throws Exception
    {
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    static void tap(int x, int y) throws Exception
    {
        display.pointerPressed(x, y);
        Thread.sleep(150);
        display.pointerReleased(x, y);
        Thread.sleep(350);
    }

    // A list arms when it is touched and runs the entry when the touch is released there.
    static void menuEntry(int y) throws Exception
    {
        tap(120, y);
    }

    // The loading screen waits for a tap once a location is loaded.
    static void tapThroughLoading() throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (state() != 2 && System.currentTimeMillis() < end)
        {
            if (state() == 6)
            {
                tap(120, 200);
            }
            Thread.sleep(200);
        }
        waitForState(2, 1000);
    }

    static boolean soundEnabled() throws Exception
    {
        return game.getClassLoader().loadClass("unnamed.SoundServer").getField("soundEnabled").getBoolean(null);
    }

    @Test
    public void job01LaunchShowsTheSoundPrompt() throws Exception
    {
        waitForState(18, 60000);
    }

    @Test
    public void job02SoundNoThenTheMainMenu() throws Exception
    {
        tap(120, 220);
        waitForState(10, 10000);
        tap(120, 200);
        waitForState(8, 10000);
        assertFalse(soundEnabled());
    }

    @Test
    public void job03OptionsTurnSoundOn() throws Exception
    {
        menuEntry(203);
        waitForState(10, 5000);
        assertEquals(23, page());
        tap(30, 366);
        tap(210, 366);
        waitForState(8, 5000);
        assertTrue(soundEnabled());
    }

    @Test
    public void job04MoreGamesAndBack() throws Exception
    {
        menuEntry(153);
        waitForState(9, 5000);
        key(-5);
        waitForState(8, 5000);
        Thread.sleep(1000);
        assertEquals(8, state());
    }

    @Test
    public void job05AboutThenNewGameReachesTheFirstLocation() throws Exception
    {
        // the credits play over location 0, a smaller scene than the first location
        menuEntry(253);
        waitForState(6, 10000);
        tap(120, 200);
        waitForState(7, 10000);
        tap(210, 366);
        waitForState(8, 10000);
        // the credits leave a save: Continue heads the menu and New game asks to overwrite it
        menuEntry(153);
        waitForState(10, 5000);
        assertEquals(26, page());
        tap(120, 177);
        waitForState(11, 5000);
        Thread.sleep(1000);
        tap(120, 184);
        waitForState(6, 10000);
        tapThroughLoading();
        assertEquals(9, ((Integer) field("currentPlayer")).intValue());
    }

    @Test
    public void job06PauseMenuSavesTheGame() throws Exception
    {
        tap(210, 365);
        waitForState(11, 5000);
        menuEntry(224);
        Thread.sleep(500);
        byte[] save = (byte[]) field("levelData");
        assertEquals(1, save[0]);
        assertEquals(1, save[1]);
    }

    @Test
    public void job07QuitToTheMainMenu() throws Exception
    {
        // the notification closes back to the pause menu
        tap(30, 366);
        Thread.sleep(1000);
        assertEquals(11, state());
        menuEntry(249);
        Thread.sleep(1500);
        // "Return to the main menu?" - yes
        tap(120, 162);
        waitForState(8, 10000);
    }

    @Test
    public void job08HelpPagesOpenAndClose() throws Exception
    {
        menuEntry(253);
        waitForState(11, 5000);
        tap(120, 168);
        waitForState(10, 5000);
        assertEquals(24, page());
        tap(210, 366);
        waitForState(11, 5000);
        tap(210, 366);
        waitForState(8, 5000);
    }

    @Test
    public void job09AboutShowsTheCreditsWithTheVersion() throws Exception
    {
        menuEntry(278);
        waitForState(6, 10000);
        tap(120, 200);
        waitForState(7, 10000);
        byte[] credits = ((byte[][][]) field("tileData"))[45][0];
        assertTrue(new String(credits, "ISO-8859-1").indexOf("1.0") >= 0);
        tap(210, 366);
        waitForState(8, 10000);
    }

    @Test
    public void job10ContinueRestoresTheSavedLocation() throws Exception
    {
        menuEntry(128);
        tapThroughLoading();
        assertEquals(9, ((Integer) field("currentPlayer")).intValue());
    }

    @Test
    public void job11DrawerHoldsTheSwab() throws Exception
    {
        tap(60, 230);
        waitForState(1, 5000);
        tap(120, 150);
        waitForState(11, 5000);
        assertEquals(2, ((Integer) field("selectableCount")).intValue());
        tap(120, 250);
        waitForState(1, 5000);
        tap(200, 380);
        waitForState(2, 5000);
    }

    @Test
    public void job12RightToolCollectsTheEvidence() throws Exception
    {
        tap(170, 105);
        waitForState(13, 5000);
        // the wrong tool opens the speech panel
        tap(140, 122);
        waitForState(0, 5000);
        Thread.sleep(2000);
        tap(120, 250);
        waitForState(13, 5000);
        tap(140, 88);
        waitForState(11, 5000);
        assertEquals(4, ((short[]) field("attrTable"))[48]);
        // "Evidence found", then "New location"; each card closes on a tap
        long end = System.currentTimeMillis() + 10000;
        while (state() == 11 && System.currentTimeMillis() < end)
        {
            tap(120, 250);
            Thread.sleep(700);
        }
        waitForState(2, 5000);
    }

    @Test
    public void job13CaseFileListsTheEvidence() throws Exception
    {
        tap(207, 334);
        waitForState(3, 5000);
        tap(205, 287);
        Thread.sleep(500);
        assertEquals(1, ((Integer) field("matchCount")).intValue());
        tap(210, 365);
        tap(210, 365);
        waitForState(2, 5000);
    }

    @Test
    public void job14MapTravelsAndLocationsKeepTheirState() throws Exception
    {
        tap(36, 334);
        waitForState(11, 5000);
        tap(120, 176);
        tapThroughLoading();
        assertEquals(11, ((Integer) field("currentPlayer")).intValue());
        tap(36, 334);
        waitForState(11, 5000);
        tap(120, 151);
        tapThroughLoading();
        assertEquals(9, ((Integer) field("currentPlayer")).intValue());
        // the location comes back as it was left: the swab kit is gone from the drawer
        tap(60, 230);
        waitForState(1, 5000);
        tap(120, 150);
        Thread.sleep(1000);
        assertEquals(1, state());
        tap(200, 380);
        waitForState(2, 5000);
    }

    @Test
    public void job14aTheRoundTripKeepsTheStainAnalysed() throws Exception
    {
        // an analysed stain takes no tool
        tap(170, 105);
        Thread.sleep(1000);
        assertEquals(2, state());
        Object[] objects = (Object[]) ((Object[]) field("actorTable"))[0];
        Method attribute = objects[0].getClass().getDeclaredMethod("getAttribute", int.class);
        attribute.setAccessible(true);
        int stain = -1;
        for (Object object : objects)
        {
            if (((Short) attribute.invoke(object, 1)).shortValue() == 2002)
            {
                stain = ((Short) attribute.invoke(object, 6)).shortValue();
            }
        }
        assertEquals(0, stain);
    }

    @Test
    public void job15DeskShowsItsDialogue() throws Exception
    {
        tap(60, 110);
        waitForState(0, 5000);
        Thread.sleep(2000);
        tap(120, 250);
        waitForState(2, 5000);
    }

    @Test
    public void job16ReportFinishesTheCase() throws Exception
    {
        tap(36, 334);
        waitForState(11, 5000);
        tap(120, 176);
        tapThroughLoading();
        tap(120, 153);
        waitForState(10, 5000);
        assertEquals(19, page());
        assertTrue(((short[]) field("cooldowns"))[0] > 0);
        tap(30, 365);
        Thread.sleep(1500);
        assertEquals(21, page());
        tap(30, 365);
        waitForState(2, 5000);
    }

    @Test
    public void job17HighScoresAfterAFinishedCase() throws Exception
    {
        tap(210, 365);
        waitForState(11, 5000);
        menuEntry(249);
        Thread.sleep(1500);
        tap(120, 162);
        waitForState(8, 10000);
        menuEntry(253);
        waitForState(10, 5000);
        assertEquals(22, page());
        tap(30, 366);
        waitForState(8, 5000);
    }

    @Test
    public void job17aNewGameOffersOnlyTheToolsItOwns() throws Exception
    {
        menuEntry(153);
        waitForState(10, 5000);
        tap(120, 177);
        waitForState(11, 5000);
        Thread.sleep(1000);
        tap(120, 184);
        tapThroughLoading();
        // the finished game owned the swab too; the new one owns what the tool table gives it
        short[] tools = (short[]) field("actorTable2");
        int[] offered = (int[]) field("pickupCounts");
        int owned = 0;
        for (int i = 0; i < tools.length; i += 6)
        {
            if ((tools[i] & 1) == 1)
            {
                assertEquals(i, offered[owned++]);
            }
        }
        assertEquals(1, owned);
        assertEquals(owned, ((Integer) field("selectableCount")).intValue());
        tap(210, 365);
        waitForState(11, 5000);
        menuEntry(249);
        Thread.sleep(1500);
        tap(120, 162);
        waitForState(8, 10000);
    }

    @Test
    public void job18ExitEndsTheGameLoop() throws Exception
    {
        menuEntry(328);
        Thread.sleep(1500);
        // "Quit the game?" - yes
        tap(120, 180);
        long end = System.currentTimeMillis() + 5000;
        while (field("gameThread") != null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(null, field("gameThread"));
    }
}
