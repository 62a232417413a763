package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    // A field of one of the game's objects.
    static Object member(Object object, String name) throws Exception
    {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    static int currentPlayer() throws Exception
    {
        return ((Integer) field("currentPlayer")).intValue();
    }

    // Element i of one of the game's short arrays.
    static short element(String array, int i) throws Exception
    {
        return ((short[]) field(array))[i];
    }

    // The minigames load their part of the lab; the loading screen may wait for a tap.
    static void tapThroughLoadingTo(int wanted) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (state() != wanted && System.currentTimeMillis() < end)
        {
            if (state() == 6)
            {
                tap(120, 200);
            }
            Thread.sleep(200);
        }
        waitForState(wanted, 1000);
    }

    // Main text of the card on top.
    static int cardText() throws Exception
    {
        return element("slotTable", (((Integer) field("cardCount")).intValue() - 1) * 14);
    }

    // Waits for the card with this text to be on top and grown to its full size.
    static void waitForCard(int text) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while ((state() != 11 || cardText() != text || ((Integer) field("targetY")).intValue() < ((Integer) field("maxHeight")).intValue())
                && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
        }
        assertEquals(11, state());
        assertEquals(text, cardText());
        Thread.sleep(500);
    }

    // Taps entry i of the list on the card on top.
    static void cardEntry(int i) throws Exception
    {
        tap(120, ((Integer) field("colCount")).intValue() + i * 25 + 12);
    }

    // A card that tells something closes on a tap; the next one may come up at once.
    static void closeCard(int text) throws Exception
    {
        waitForCard(text);
        tap(120, 150);
        long end = System.currentTimeMillis() + 5000;
        while (state() == 11 && cardText() == text && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
        }
    }

    // The comparison bench lists the stain; picking it opens the comparison with the samples.
    static void openComparison() throws Exception
    {
        tap(45, 100);
        waitForState(3, 5000);
        tap(120, 150);
        tapThroughLoadingTo(15);
    }

    @Test
    public void job0100LaunchShowsTheSoundPrompt() throws Exception
    {
        waitForState(18, 60000);
    }

    @Test
    public void job0200SoundNoThenTheMainMenu() throws Exception
    {
        tap(120, 220);
        waitForState(10, 10000);
        tap(120, 200);
        waitForState(8, 10000);
        assertFalse(soundEnabled());
    }

    @Test
    public void job0300OptionsTurnSoundOn() throws Exception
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
    public void job0400MoreGamesAndBack() throws Exception
    {
        menuEntry(153);
        waitForState(9, 5000);
        key(-5);
        waitForState(8, 5000);
        Thread.sleep(1000);
        assertEquals(8, state());
    }

    @Test
    public void job0500NewGameReachesTheFirstLocation() throws Exception
    {
        menuEntry(128);
        waitForState(10, 5000);
        assertEquals(26, page());
        tap(120, 177);
        waitForState(6, 10000);
        tapThroughLoading();
        assertEquals(9, ((Integer) field("currentPlayer")).intValue());
    }

    @Test
    public void job0600PauseMenuSavesTheGame() throws Exception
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
    public void job0700QuitToTheMainMenu() throws Exception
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
    public void job0800HelpPagesOpenAndClose() throws Exception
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
    public void job0900AboutShowsTheCreditsWithTheVersion() throws Exception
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
    public void job1000ContinueRestoresTheSavedLocation() throws Exception
    {
        menuEntry(128);
        tapThroughLoading();
        assertEquals(9, ((Integer) field("currentPlayer")).intValue());
    }

    @Test
    public void job1100DrawerHoldsTheSwab() throws Exception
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
    public void job1200RightToolCollectsTheEvidence() throws Exception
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
    public void job1300CaseFileListsTheEvidence() throws Exception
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
    public void job1400MapTravelsAndLocationsKeepTheirState() throws Exception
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
    public void job1500DeskShowsItsDialogue() throws Exception
    {
        tap(60, 110);
        waitForState(0, 5000);
        Thread.sleep(2000);
        tap(120, 250);
        waitForState(2, 5000);
    }

    @Test
    public void job1570LabOpensFromTheMap() throws Exception
    {
        tap(36, 334);
        waitForState(11, 5000);
        tap(120, 201);
        tapThroughLoading();
        assertEquals(5, currentPlayer());
    }

    @Test
    public void job1575ComparisonFailsOnTheWrongVerdict() throws Exception
    {
        short failed = element("levelData3", 10);
        openComparison();
        // sample B comes first and does not match the stain: "Match" is the wrong verdict
        waitForCard(96);
        cardEntry(0);
        closeCard(6925);
        closeCard(6913);
        // "Failed": leave
        waitForCard(7958);
        cardEntry(0);
        tapThroughLoading();
        assertEquals(5, currentPlayer());
        assertEquals(4, element("attrTable", 48));
        assertEquals(failed + 1, element("levelData3", 10));
    }

    @Test
    public void job1580ComparisonWinsOnTheRightVerdict() throws Exception
    {
        openComparison();
        waitForCard(96);
        cardEntry(1);
        closeCard(6921);
        // sample A matches the stain
        waitForCard(96);
        cardEntry(0);
        closeCard(6921);
        closeCard(6917);
        tapThroughLoading();
        assertEquals(5, currentPlayer());
        assertEquals(520, element("attrTable", 48));
    }

    @Test
    public void job1585MemoryCardsAreFinished() throws Exception
    {
        short finished = element("levelData3", 7);
        tap(120, 100);
        waitForState(3, 5000);
        tap(120, 150);
        tapThroughLoadingTo(16);
        Thread.sleep(1000);
        // turn the cards pair by pair, finding the pairs by their symbols
        int columns = ((Byte) field("dirY")).byteValue();
        int cells = ((Byte) field("cellCount")).byteValue();
        int[][][] grid = (int[][][]) field("grid");
        Object[] cards = ((Object[][]) field("doorObjects"))[2];
        boolean[] turned = new boolean[cells];
        for (int k = 0; k < cells; k++)
        {
            for (int m = k + 1; m < cells && !turned[k]; m++)
            {
                if (!turned[m] && ((short[]) member(cards[k], "stats"))[3] == ((short[]) member(cards[m], "stats"))[3])
                {
                    turned[k] = turned[m] = true;
                    tap(grid[k / columns][k % columns][0] + 14, grid[k / columns][k % columns][1] + 14);
                    Thread.sleep(300);
                    tap(grid[m / columns][m % columns][0] + 14, grid[m / columns][m % columns][1] + 14);
                    Thread.sleep(800);
                }
            }
        }
        closeCard(6916);
        waitForState(16, 5000);
        tap(210, 365);
        tapThroughLoading();
        assertEquals(5, currentPlayer());
        assertEquals(finished + 1, element("levelData3", 7));
    }

    @Test
    public void job1590SliderMovesAndLeaves() throws Exception
    {
        tap(195, 100);
        waitForState(17, 5000);
        Object knob = ((Object[][]) field("actorTable"))[0][7];
        short before = ((short[]) member(knob, "attributes"))[2];
        // hold the right arrow
        display.pointerPressed(226, 115);
        Thread.sleep(1000);
        display.pointerReleased(226, 115);
        Thread.sleep(300);
        short after = ((short[]) member(knob, "attributes"))[2];
        assertTrue(after > before);
        // "Done"
        tap(30, 365);
        waitForState(2, 5000);
        assertEquals(5, currentPlayer());
        assertEquals(after, ((short[]) member(knob, "attributes"))[2]);
        // back to the first location, where the report is
        tap(36, 334);
        waitForState(11, 5000);
        tap(120, 151);
        tapThroughLoading();
        assertEquals(9, currentPlayer());
    }

    @Test
    public void job1600ReportFinishesTheCase() throws Exception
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
    public void job1700HighScoresAfterAFinishedCase() throws Exception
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
    public void job9900ExitEndsTheGameLoop() throws Exception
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
