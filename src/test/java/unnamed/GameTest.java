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
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;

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
        // a new location's state 2 shows for a moment before its loading screen
        waitForState(6, 10000);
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

    static int intField(String name) throws Exception
    {
        return ((Number) field(name)).intValue();
    }

    // The view follows the cursor, so an object is tapped where its place in the location shows
    // now: the view starts offsetX2 - 120 pixels into the location and 43 pixels below the top.
    static void tapLocation(int x, int y) throws Exception
    {
        tap(x - intField("offsetX2") + 120, y + 43);
    }

    // Drags the view: the touch goes from the middle to x and stays there until the view has
    // scrolled to offsetX2 (an end of the location).
    static void dragViewTo(int x, int offsetX2) throws Exception
    {
        display.pointerPressed(120, 150);
        for (int step = 120; step != x; step += x > step ? 10 : -10)
        {
            display.pointerDragged(step, 150);
            Thread.sleep(30);
        }
        long end = System.currentTimeMillis() + 10000;
        while (intField("offsetX2") != offsetX2 && System.currentTimeMillis() < end)
        {
            display.pointerDragged(x, 150);
            Thread.sleep(100);
        }
        display.pointerReleased(x, 150);
        Thread.sleep(500);
        assertEquals(offsetX2, intField("offsetX2"));
    }

    // The text of the speech panel, once it shows (state 0), or -1 if state then wanted comes first.
    static int speechOrState(int wanted, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (state() != 0 && state() != wanted && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        return state() == 0 ? intField("currentTileId") : -1;
    }

    // Closes the speech panel once its text is out.
    static void closeSpeech(int next) throws Exception
    {
        Thread.sleep(2500);
        tap(120, 250);
        waitForState(next, 5000);
    }

    // Taps a code on the lock's keypad: keys 1 to 9 in three columns of 36 from x 70 and rows of
    // 20 from y 143, 0 below 8.
    static void enterCode(String code) throws Exception
    {
        for (int i = 0; i < code.length(); i++)
        {
            int key = code.charAt(i) == '0' ? 10 : code.charAt(i) - '1';
            tap(70 + 36 * (key % 3) + 14, 143 + 20 * (key / 3) + 7);
        }
    }

    // The colour of a pixel of the emulator's screen.
    static int pixel(int x, int y) throws Exception
    {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        MutableImage screen = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
                .getDisplayImage();
        int[] colour = new int[1];
        screen.getRGB(colour, 0, 1, x, y, 1, 1);
        return colour[0] & 0xffffff;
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
        // the view follows the cursor, so the selector stands where the stain is now
        int toolX = ((Integer) field("clipLeft")).intValue() + 17;
        // the wrong tool opens the speech panel
        tap(toolX, 122);
        waitForState(0, 5000);
        Thread.sleep(2000);
        tap(120, 250);
        waitForState(13, 5000);
        tap(toolX, 88);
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
    public void job1510DraggingScrollsTheLocation() throws Exception
    {
        assertEquals(120, intField("offsetX2"));
        // the location is two views wide: holding the touch at the right edge scrolls to its end
        dragViewTo(230, 360);
        assertEquals(2, state());
    }

    @Test
    public void job1515TipsShowOnlyWithTipsOn() throws Exception
    {
        // the note, at the far end of the room: a tip first, then the note itself
        tapLocation(430, 80);
        assertEquals(16, speechOrState(2, 5000));
        closeSpeech(0);
        assertEquals(17, intField("currentTileId"));
        closeSpeech(2);
        // pause menu, Options, Tips (a tap on the row changes it), Back, Resume
        tap(210, 365);
        waitForState(11, 5000);
        menuEntry(174);
        waitForState(10, 5000);
        assertEquals(23, page());
        tap(120, 200);
        tap(210, 366);
        waitForState(11, 5000);
        menuEntry(99);
        waitForState(2, 5000);
        assertEquals(0, intField("flagMask") & 2);
        // the window's tip is skipped: its zoom opens at once
        tapLocation(330, 40);
        assertEquals(-1, speechOrState(1, 5000));
        waitForState(1, 1000);
        tap(210, 366);
        waitForState(2, 5000);
    }

    @Test
    public void job1520CloseUpOfTheLatchShowsTheScratches() throws Exception
    {
        tapLocation(330, 40);
        waitForState(1, 5000);
        // the latch in the window's zoom opens its close-up
        tap(120, 133);
        waitForState(14, 5000);
        // the lens, put on the scratches, closes the close-up and tells of them
        tap(115, 125);
        assertEquals(22, speechOrState(14, 5000));
        assertEquals(1, ((int[]) field("screenStates"))[intField("currentIndex2") - 1]);
        closeSpeech(1);
        tap(210, 366);
        waitForState(2, 5000);
    }

    @Test
    public void job1525LockRefusesAWrongCodeAndOpensWithTheNotesCode() throws Exception
    {
        dragViewTo(10, 120);
        // the safe: its keypad at once (tips are off)
        tapLocation(44, 127);
        waitForState(1, 5000);
        enterCode("1234");
        assertEquals(19, speechOrState(1, 5000));
        closeSpeech(1);
        String note = new String(((byte[][][]) field("tileData"))[0][17], "ISO-8859-1");
        enterCode(note.replaceAll("[^0-9]", ""));
        // the zoom closes and the safe opens
        assertEquals(21, speechOrState(1, 5000));
        assertEquals(2, ((int[]) field("screenStates"))[intField("currentIndex2") - 1]);
        closeSpeech(2);
    }

    @Test
    public void job1530ToolHintFlashesTheToolThatFits() throws Exception
    {
        // the glass in the open safe wants the powder
        tapLocation(44, 127);
        waitForState(13, 5000);
        // the icons stand in rows of 36 from clipTop + 15; the right edge of the one that fits
        // changes colour now and then (palette 2), the others keep theirs
        int x = intField("clipLeft") + 3;
        int y = intField("clipTop") + 15;
        int[] first = new int[intField("visibleRows")];
        for (int row = 0; row < first.length; row++)
        {
            first[row] = pixel(x + 15, y + 36 * row + 8);
        }
        int flash = -1;
        long end = System.currentTimeMillis() + 5000;
        while (flash < 0 && System.currentTimeMillis() < end)
        {
            for (int row = 0; row < first.length; row++)
            {
                if (pixel(x + 15, y + 36 * row + 8) != first[row])
                {
                    flash = row;
                }
            }
            Thread.sleep(10);
        }
        assertTrue(flash >= 0);
        tap(x + 14, y + 36 * flash + 8);
        waitForState(11, 5000);
        assertEquals(4, ((short[]) field("attrTable"))[120]);
        long close = System.currentTimeMillis() + 10000;
        while (state() == 11 && System.currentTimeMillis() < close)
        {
            tap(120, 250);
            Thread.sleep(700);
        }
        waitForState(2, 5000);
    }

    @Test
    public void job1535HallwayLeadsOnToTheLocations() throws Exception
    {
        dragViewTo(230, 360);
        // the door at the far end of the room
        tapLocation(458, 185);
        tapThroughLoading();
        assertEquals(1, intField("currentPlayer"));
        // the cursor starts at the door back, the arrows beside it step from door to door
        assertEquals(0, intField("cursorIndex"));
        tap(intField("scrollX") + 17, intField("buttonCount") + 17);
        Thread.sleep(1500);
        assertEquals(1, intField("cursorIndex"));
        tap(intField("baseX") + 17, intField("buttonCount") + 17);
        Thread.sleep(1500);
        assertEquals(0, intField("cursorIndex"));
        tap(120, 337);
        tapThroughLoading();
        assertEquals(9, intField("currentPlayer"));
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
