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
    /**
     * This is the class as the MIDlet's class loader loaded it; the test's own copy of
     * unnamed.GameCanvas would have separate statics, so every field is read through this
     * reference.
     */
    private static Class<?> game;
    private static DisplayAccess display;

    @BeforeClass
    public static void start() throws Exception
    {
        Headless.main(new String[] { "--propertiesjad", "unnamed.jad", "unnamed.GloftCSIM" });
        // Loading through the MIDlet's class loader gives the class whose static fields the
        // running game changes.
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameCanvas");
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object field(String name) throws Exception
    {
        // setAccessible reaches private fields, and get(null) works only because every field read
        // this way is static.
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int state() throws Exception
    {
        int[] states = (int[]) field("screenStates");
        int top = ((Integer) field("stateTop")).intValue();
        // An empty stack (top < 0) reads as -1. The top bit of the entry is masked off, so only
        // the state number is compared.
        return top < 0 ? -1 : states[top] & 0x7fffffff;
    }

    static int page() throws Exception
    {
        return ((int[]) field("stackScreens"))[((Integer) field("stateTop")).intValue()];
    }

    static void waitForState(int wanted, long millis) throws Exception
    {
        // Polls every 50 ms until the deadline. The assert then reports the state actually
        // reached, and the extra 300 ms lets that state take its first frames before the next
        // input.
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
        // The pauses let the game loop handle the press before the release arrives, and the
        // release before the next input.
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
        // Taps whenever the loading screen (state 6) waits, until state 2 is up.
        tapThroughLoadingTo(2);
    }

    static boolean soundEnabled() throws Exception
    {
        return game.getClassLoader().loadClass("unnamed.SoundServer").getField("soundEnabled").getBoolean(null);
    }

    // The map button opens the map card; the location's row, found by its name, loads it.
    static void travelTo(int name) throws Exception
    {
        tap(36, 334);
        waitForState(11, 5000);
        tap(120, mapRow(name));
        tapThroughLoading();
    }

    // The y of a location on the map card's list, found by its name.
    static int mapRow(int name) throws Exception
    {
        // The row is searched without a bound, so a name that is not on the list runs off the
        // array and the test fails with an exception.
        short[] rows = ((short[][]) field("entryTextIds"))[1];
        int row = 0;
        while (rows[row] != name)
        {
            row++;
        }
        // Rows are 25 pixels apart from listTop, and +12 hits the middle of a row: with listTop
        // 100, row 2 is tapped at y 162.
        return intField("listTop") + 25 * row + 12;
    }

    // Taps the speech panel away once its text is shown in full.
    static void closeSpeech() throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        // After 10 seconds the tap is made anyway, even if the text never showed in full.
        while (!((Boolean) field("textFullyShown")).booleanValue() && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        tap(120, 250);
        Thread.sleep(700);
    }

    // Waits for the speech panel to show a text with an id in lo..hi.
    static void waitForText(int lo, int hi) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        // Both reads of text() must fall in lo..hi within 5 seconds; the asserts below report what
        // was seen instead.
        while (!(state() == 0 && text() >= lo && text() <= hi) && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(0, state());
        assertTrue(text() >= lo && text() <= hi);
    }

    static int text() throws Exception
    {
        return ((Short) field("speechTextId")).shortValue();
    }

    // The press panel answers its choice list (Ask, Close, Present evidence) once its text is shown.
    static void waitForChoices() throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!((Boolean) field("choicesReady")).booleanValue() && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertTrue(((Boolean) field("choicesReady")).booleanValue());
        Thread.sleep(700);
    }

    // Steps through the evidence that can be presented to the given record and presents it.
    static void present(int record) throws Exception
    {
        waitForChoices();
        tap(100, 193);
        waitForState(3, 5000);
        // n limits the taps to matchCount, so evidence that is never offered ends the loop, and
        // the assert after it fails.
        for (int n = intField("matchCount"); n > 0 && ((int[]) field("itemIndex"))[intField("focusIndex")] != record; n--)
        {
            tap(225, 295);
        }
        assertEquals(record, ((int[]) field("itemIndex"))[intField("focusIndex")]);
        tap(100, 170);
    }

    // A field of one of the game's objects.
    static Object member(Object object, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses.
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    // Element i of one of the game's short arrays.
    static short element(String array, int i) throws Exception
    {
        return ((short[]) field(array))[i];
    }

    // The loading screen may wait for a tap before the state it loads comes up.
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
        // The short final wait is there only for its assert, which fails if 30 seconds ran out.
        waitForState(wanted, 1000);
    }

    // Main text of the card on top.
    static int cardText() throws Exception
    {
        // Each card takes 14 shorts and the top card is the last one: with cardCount 2 its text is
        // at index 14.
        return element("cardStack", (((Integer) field("cardCount")).intValue() - 1) * 14);
    }

    // Waits for the card with this text to be on top and grown to its full size.
    static void waitForCard(int text) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while ((state() != 11 || cardText() != text || ((Integer) field("cardHeightFixed")).intValue() < ((Integer) field("cardFullHeightFixed")).intValue())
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
        tap(120, ((Integer) field("listTop")).intValue() + i * 25 + 12);
    }

    // A card that tells something closes on a tap; the next one may come up at once.
    static void closeCard(int text) throws Exception
    {
        waitForCard(text);
        tap(120, 150);
        long end = System.currentTimeMillis() + 5000;
        // The wait ends when another card's text is on top or the state leaves 11; there is no
        // assert, since either is fine.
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

    static int intField(String name) throws Exception
    {
        return ((Number) field(name)).intValue();
    }

    // The view follows the cursor, so an object is tapped where its place in the location shows
    // now: the view starts viewCenterX - 120 pixels into the location and 43 pixels below the top.
    static void tapLocation(int x, int y) throws Exception
    {
        // For example, with viewCenterX 360, location x 430 is tapped at screen x 190.
        tap(x - intField("viewCenterX") + 120, y + 43);
    }

    // Drags the view: the touch goes from the middle to x and stays there until the view has
    // scrolled to viewCenterX (an end of the location).
    static void dragViewTo(int x, int viewCenterX) throws Exception
    {
        display.pointerPressed(120, 150);
        // The touch moves 10 pixels a step, so x must differ from 120 by a multiple of 10, or step
        // never equals x and the loop does not end.
        for (int step = 120; step != x; step += x > step ? 10 : -10)
        {
            display.pointerDragged(step, 150);
            Thread.sleep(30);
        }
        long end = System.currentTimeMillis() + 10000;
        while (intField("viewCenterX") != viewCenterX && System.currentTimeMillis() < end)
        {
            // Dragging again at the same x keeps the touch held while the view scrolls.
            display.pointerDragged(x, 150);
            Thread.sleep(100);
        }
        display.pointerReleased(x, 150);
        Thread.sleep(500);
        assertEquals(viewCenterX, intField("viewCenterX"));
    }

    // The text of the speech panel, once it shows (state 0), or -1 if state then wanted comes first.
    static int speechOrState(int wanted, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (state() != 0 && state() != wanted && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        // -1 when the wanted state came first, or when neither showed before the deadline.
        return state() == 0 ? intField("speechTextId") : -1;
    }

    // Closes the speech panel once its text is out.
    static void closeSpeech(int next) throws Exception
    {
        // A fixed 2.5-second wait takes the place of polling textFullyShown.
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
            // '1' to '9' become keys 0 to 8 and '0' becomes 10, which is column 1 of row 3. For
            // example, '5' is key 4, tapped at (70 + 36 + 14, 143 + 20 + 7) = (120, 170).
            int key = code.charAt(i) == '0' ? 10 : code.charAt(i) - '1';
            tap(70 + 36 * (key % 3) + 14, 143 + 20 * (key / 3) + 7);
        }
    }

    // The colour of a pixel of the emulator's screen.
    static int pixel(int x, int y) throws Exception
    {
        // emulatorContext is a private static field of Common, reached by reflection.
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        MutableImage screen = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
                .getDisplayImage();
        int[] colour = new int[1];
        screen.getRGB(colour, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return colour[0] & 0xffffff;
    }

    // The colour of a pixel is the given one, give or take the gradient's first step.
    static void assertColourNear(int rgb, int x, int y) throws Exception
    {
        int seen = pixel(x, y);
        for (int shift = 0; shift < 24; shift += 8)
        {
            // Each of the three 8-bit channels may be off by at most 2; the colour seen, in hex,
            // is the failure message.
            assertTrue(Integer.toHexString(seen), Math.abs((seen >> shift & 0xff) - (rgb >> shift & 0xff)) <= 2);
        }
    }

    @Test
    public void job0100LaunchShowsTheSoundPrompt() throws Exception
    {
        // The first launch gets up to 60 seconds.
        waitForState(18, 60000);
        // the row not highlighted runs from yellow (0xEE3) at its left end
        assertColourNear(0xEEEE33, 2, 196);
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
        // the entries under the one selected run from yellow (0xEE3) at their left end
        assertColourNear(0xEEEE33, 2, 155);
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
    public void job0500AboutThenNewGameReachesTheFirstLocation() throws Exception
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
        assertEquals(9, ((Integer) field("currentStage")).intValue());
    }

    @Test
    public void job0600PauseMenuSavesTheGame() throws Exception
    {
        tap(210, 365);
        waitForState(11, 5000);
        menuEntry(224);
        Thread.sleep(500);
        byte[] save = (byte[]) field("saveBuffer");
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
        // ISO-8859-1 maps each byte to one char, so the text can be searched for "1.0" byte for
        // byte.
        byte[] credits = ((byte[][][]) field("chunkCache"))[45][0];
        assertTrue(new String(credits, "ISO-8859-1").indexOf("1.0") >= 0);
        tap(210, 366);
        waitForState(8, 10000);
    }

    @Test
    public void job1000ContinueRestoresTheSavedLocation() throws Exception
    {
        menuEntry(128);
        tapThroughLoading();
        assertEquals(9, ((Integer) field("currentStage")).intValue());
    }

    @Test
    public void job1100DrawerHoldsTheSwab() throws Exception
    {
        takeTheSwab();
        assertEquals(2, ((Integer) field("selectableCount")).intValue());
    }

    // The drawer of the first location opens on a tap; the swab kit in it is taken.
    static void takeTheSwab() throws Exception
    {
        tap(60, 230);
        waitForState(1, 5000);
        tap(120, 150);
        waitForState(11, 5000);
        tap(120, 250);
        waitForState(1, 5000);
        tap(200, 380);
        waitForState(2, 5000);
    }

    @Test
    public void job1200RightToolCollectsTheEvidence() throws Exception
    {
        analyseTheStain();
    }

    // In the first location the stain is tried with the wrong tool, then analysed with the swab.
    static void analyseTheStain() throws Exception
    {
        tap(170, 105);
        waitForState(13, 5000);
        // the view follows the cursor, so the selector stands where the stain is now
        int toolX = ((Integer) field("toolSelectorX")).intValue() + 17;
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
        travelTo(8203);
        assertEquals(11, ((Integer) field("currentStage")).intValue());
        travelTo(8201);
        assertEquals(9, ((Integer) field("currentStage")).intValue());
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
    public void job1410TheRoundTripKeepsTheStainAnalysed() throws Exception
    {
        // an analysed stain takes no tool
        tap(170, 105);
        Thread.sleep(1000);
        assertEquals(2, state());
        int stain = -1;
        for (Object object : (Object[]) ((Object[]) field("actorTable"))[0])
        {
            short[] attributes = (short[]) member(object, "attributes");
            // The stain is the actor whose attributes[1] is 2002; its attributes[6] must be 0.
            if (attributes[1] == 2002)
            {
                stain = attributes[6];
            }
        }
        assertEquals(0, stain);
        // the view followed the tap: it is dragged back to the room's left end
        dragViewTo(10, 120);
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
        assertEquals(120, intField("viewCenterX"));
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
        assertEquals(17, intField("speechTextId"));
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
        assertEquals(1, ((int[]) field("screenStates"))[intField("stateTop") - 1]);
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
        // The digits of text 17 in chunk 0 are entered as the code.
        String note = new String(((byte[][][]) field("chunkCache"))[0][17], "ISO-8859-1");
        enterCode(note.replaceAll("[^0-9]", ""));
        // the zoom closes and the safe opens
        assertEquals(21, speechOrState(1, 5000));
        assertEquals(2, ((int[]) field("screenStates"))[intField("stateTop") - 1]);
        closeSpeech(2);
    }

    @Test
    public void job1530ToolHintFlashesTheToolThatFits() throws Exception
    {
        // the glass in the open safe wants the powder
        tapLocation(44, 127);
        waitForState(13, 5000);
        // the icons stand in rows of 36 from toolSelectorY + 15; the right edge of the one that fits
        // changes colour now and then (palette 2), the others keep theirs
        int x = intField("toolSelectorX") + 3;
        int y = intField("toolSelectorY") + 15;
        int[] first = new int[intField("visibleRows")];
        for (int row = 0; row < first.length; row++)
        {
            // Each row's colour is taken once as the reference that the loop below compares
            // against.
            first[row] = pixel(x + 15, y + 36 * row + 8);
        }
        int flash = -1;
        long end = System.currentTimeMillis() + 5000;
        while (flash < 0 && System.currentTimeMillis() < end)
        {
            for (int row = 0; row < first.length; row++)
            {
                // If several rows differ in one pass, the last of them is kept; the loop stops
                // after any pass that found one.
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
        assertEquals(1, intField("currentStage"));
        // the cursor starts at the door back, the arrows beside it step from door to door
        assertEquals(0, intField("cursorIndex"));
        tap(intField("nextArrowX") + 17, intField("arrowTapY") + 17);
        Thread.sleep(1500);
        assertEquals(1, intField("cursorIndex"));
        tap(intField("prevArrowX") + 17, intField("arrowTapY") + 17);
        Thread.sleep(1500);
        assertEquals(0, intField("cursorIndex"));
        tap(120, 337);
        tapThroughLoading();
        assertEquals(9, intField("currentStage"));
    }

    @Test
    public void job1540CaseFileListsTheFactsAndTheSuspect() throws Exception
    {
        tap(207, 334);
        waitForState(3, 5000);
        // the Case page lists the case's three facts
        tap(65, 287);
        Thread.sleep(800);
        assertEquals(0, intField("caseFileTab"));
        assertEquals(3, ((int[]) field("entryCount"))[0]);
        tap(210, 365);
        Thread.sleep(800);
        // the Suspects page: the suspect with three lines about him
        tap(135, 287);
        Thread.sleep(800);
        assertEquals(1, intField("caseFileTab"));
        assertEquals(1, intField("matchCount"));
        assertEquals(67, ((int[]) field("itemIndex"))[0]);
        assertEquals(3, ((int[]) field("entryCount"))[0]);
        tap(210, 365);
        tap(210, 365);
        waitForState(2, 5000);
    }

    @Test
    public void job1544ThirdLocationHoldsACoffeeCup() throws Exception
    {
        travelTo(8198);
        assertEquals(6, intField("currentStage"));
        tap(170, 105);
        waitForState(11, 5000);
        assertEquals(4, ((short[]) field("attrTable"))[20 * 12]);
        long end = System.currentTimeMillis() + 10000;
        while (state() == 11 && System.currentTimeMillis() < end)
        {
            tap(120, 250);
            Thread.sleep(700);
        }
        waitForState(2, 5000);
    }

    @Test
    public void job1546ContinueInTheThirdLocationLoadsItAnew() throws Exception
    {
        tap(210, 365);
        waitForState(11, 5000);
        menuEntry(249);
        Thread.sleep(1500);
        tap(120, 162);
        waitForState(8, 10000);
        menuEntry(128);
        tapThroughLoading();
        assertEquals(6, intField("currentStage"));
    }

    @Test
    public void job1548SuspectOpensTheInterrogationRoom() throws Exception
    {
        tap(60, 110);
        waitForState(6, 5000);
        long end = System.currentTimeMillis() + 30000;
        while (state() != 5 && System.currentTimeMillis() < end)
        {
            tap(120, 200);
            Thread.sleep(200);
        }
        waitForState(5, 1000);
        assertEquals(15, intField("currentStage"));
        // the two topics
        assertEquals(2, ((int[]) field("entryCount"))[3]);
    }

    @Test
    public void job1552TopicListsItsStatements() throws Exception
    {
        tap(60, 69);
        Thread.sleep(1000);
        assertEquals(1, intField("mode"));
        assertEquals(2, ((int[]) field("entryCount"))[3]);
        // the first statement is heard, and the suspect stands by it
        tap(60, 69);
        waitForText(62, 62);
        closeSpeech();
        waitForText(10757, 10761);
        closeSpeech();
        waitForState(5, 5000);
        assertEquals(0, intField("mode"));
    }

    @Test
    public void job1556PressingAStatementOpensItsChoices() throws Exception
    {
        tap(60, 69);
        Thread.sleep(1000);
        tap(60, 89);
        waitForText(63, 63);
        closeSpeech();
        waitForText(64, 64);
        assertEquals(3, ((int[]) field("entryCount"))[0]);
        // Ask: the suspect says more, then the choices come back
        short asked = ((short[]) field("ratingCounters"))[15];
        waitForChoices();
        tap(100, 153);
        waitForText(65, 65);
        assertEquals(asked + 1, ((short[]) field("ratingCounters"))[15]);
        closeSpeech();
        waitForText(64, 64);
    }

    @Test
    public void job1560WrongEvidenceIsRefused() throws Exception
    {
        short[] counters = (short[]) field("ratingCounters");
        short right = counters[11];
        short tries = counters[12];
        present(20);
        waitForText(10752, 10756);
        assertEquals(right, ((short[]) field("ratingCounters"))[11]);
        assertEquals(tries + 1, ((short[]) field("ratingCounters"))[12]);
        // Element 7 of the 12-short row for record 67.
        assertEquals(0, ((short[]) field("attrTable"))[67 * 12 + 7]);
        closeSpeech();
        waitForText(64, 64);
    }

    @Test
    public void job1564RightEvidenceIsAccepted() throws Exception
    {
        short[] counters = (short[]) field("ratingCounters");
        short right = counters[11];
        short tries = counters[12];
        present(4);
        waitForText(66, 66);
        assertEquals(right + 1, ((short[]) field("ratingCounters"))[11]);
        assertEquals(tries + 1, ((short[]) field("ratingCounters"))[12]);
        // the topic is done: its bit is set and the list shows it with the done flags
        assertEquals(2, ((short[]) field("attrTable"))[67 * 12 + 7]);
        closeSpeech();
        waitForState(5, 5000);
        assertEquals(0, intField("mode"));
        assertEquals(2576, ((short[][]) field("entryDrawFlags"))[3][0]);
    }

    @Test
    public void job1568LeavingTheRoomReturnsToTheLocations() throws Exception
    {
        travelTo(8201);
        assertEquals(9, intField("currentStage"));
    }

    @Test
    public void job1570LabOpensFromTheMap() throws Exception
    {
        travelTo(8197);
        assertEquals(5, intField("currentStage"));
    }

    @Test
    public void job1575ComparisonFailsOnTheWrongVerdict() throws Exception
    {
        short failed = element("ratingCounters", 10);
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
        assertEquals(5, intField("currentStage"));
        assertEquals(4, element("attrTable", 48));
        assertEquals(failed + 1, element("ratingCounters", 10));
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
        assertEquals(5, intField("currentStage"));
        assertEquals(520, element("attrTable", 48));
    }

    @Test
    public void job1585MemoryCardsAreFinished() throws Exception
    {
        short finished = element("ratingCounters", 7);
        tap(120, 100);
        waitForState(3, 5000);
        tap(120, 150);
        tapThroughLoadingTo(16);
        Thread.sleep(1000);
        // turn the cards pair by pair, finding the pairs by their symbols
        int columns = ((Byte) field("boardColumns")).byteValue();
        int cells = ((Byte) field("cardsLeft")).byteValue();
        // grid[row][column] holds a cell's x and y, and +14 taps inside the cell: with 4 columns,
        // cell 6 is row 1, column 2.
        int[][][] grid = (int[][][]) field("grid");
        Object[] cards = ((Object[][]) field("doorObjects"))[2];
        boolean[] turned = new boolean[cells];
        for (int k = 0; k < cells; k++)
        {
            for (int m = k + 1; m < cells && !turned[k]; m++)
            {
                // Two cards with equal stats[3] form a pair; turned keeps a card from being used
                // twice.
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
        assertEquals(5, intField("currentStage"));
        assertEquals(finished + 1, element("ratingCounters", 7));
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
        assertEquals(5, intField("currentStage"));
        assertEquals(after, ((short[]) member(knob, "attributes"))[2]);
        // back to the first location, where the report is
        travelTo(8201);
        assertEquals(9, intField("currentStage"));
    }

    @Test
    public void job1600ReportFinishesTheCase() throws Exception
    {
        reportInTheSecondLocation();
        // the report marks the first case done (row 0, pair 8), so the rank title ends in 1
        assertEquals(1, ((short[][]) field("cardTable"))[0][16]);
        byte[] title = text(cell(19, 4));
        assertEquals('1', title[title.length - 1]);
        assertTrue(text(cell(19, 5)).length > 0);
        assertTrue(cell(19, 7) >= 6154 && cell(19, 7) <= 6156);
        tap(30, 365);
        Thread.sleep(1500);
        assertEquals(21, page());
        // tool choice: right picks of all picks, in tenths
        short[] counters = (short[]) field("ratingCounters");
        assertTrue(counters[5] > 0);
        // A rounded percentage in tenths: with 7 right picks of 9, 100 * 7 / 9 = 77, and (77 + 5)
        // / 10 = 8.
        assertEquals((100 * counters[4] / counters[5] + 5) / 10, cell(21, 10));
        for (int label = 9; label <= 15; label += 2)
        {
            assertTrue(text(cell(21, label)).length > 0);
        }
        short score = ((short[]) field("lastScores"))[0];
        assertTrue(score > 0);
        waitForScoreCount(score);
    }

    @Test
    public void job1610GameEndUnlocksHard() throws Exception
    {
        assertEquals(0, ((Short) field("flagMask")).intValue() & 0x100);
        closeTheRatingsToTheGameEnd();
        // the game was played on Normal
        assertEquals(1, ((short[]) field("difficultyCleared"))[1]);
        assertEquals(0x100, ((Short) field("flagMask")).intValue() & 0x100);
        leaveTheCreditsAfterTheGameEnd();
    }

    @Test
    public void job1700HighScoresListTheNormalGame() throws Exception
    {
        short score = ((short[][]) field("bestScores"))[1][0];
        assertTrue(score > 0);
        menuEntry(menuRow(3845));
        waitForState(10, 5000);
        assertEquals(22, page());
        assertEquals(6150, cell(22, 7));
        assertEquals(0, cell(22, 9));
        // the right arrow turns to Normal
        tap(172, 70);
        Thread.sleep(500);
        assertEquals(6151, cell(22, 7));
        assertEquals(score, cell(22, 9));
        assertEquals(score, cell(22, 21));
        tap(30, 366);
        waitForState(8, 5000);
    }

    @Test
    public void job1705NewGameOffersOnlyTheToolsItOwns() throws Exception
    {
        newGame(0);
        // the finished game owned the swab too; the new one owns what the tool table gives it
        short[] tools = (short[]) field("toolTable");
        int[] offered = (int[]) field("selectableToolOffsets");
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
    }

    @Test
    public void job1710SecondGameOnEasyCollectsTheEvidence() throws Exception
    {
        takeTheSwab();
        analyseTheStain();
    }

    @Test
    public void job1720SecondGameFinishesOnEasy() throws Exception
    {
        reportInTheSecondLocation();
        tap(30, 365);
        Thread.sleep(1500);
        assertEquals(21, page());
        short score = ((short[]) field("lastScores"))[0];
        waitForScoreCount(score);
        closeTheRatingsToTheGameEnd();
        assertEquals(score, ((short[][]) field("bestScores"))[0][0]);
        leaveTheCreditsAfterTheGameEnd();
    }

    @Test
    public void job1730HighScoresListTheEasyGame() throws Exception
    {
        short[][] best = (short[][]) field("bestScores");
        assertTrue(best[0][0] > 0);
        menuEntry(menuRow(3845));
        waitForState(10, 5000);
        assertEquals(22, page());
        assertEquals(6150, cell(22, 7));
        assertEquals(best[0][0], cell(22, 9));
        tap(172, 70);
        Thread.sleep(500);
        assertEquals(best[1][0], cell(22, 9));
        tap(30, 366);
        waitForState(8, 5000);
    }

    @Test
    public void job1740NewGameOffersTheUnlockedHard() throws Exception
    {
        newGame(2);
        // back to the main menu, the game saved (as job0600/job0700 leave it)
        tap(210, 365);
        waitForState(11, 5000);
        menuEntry(249);
        Thread.sleep(1500);
        tap(120, 162);
        waitForState(8, 10000);
    }

    static int cell(int screen, int element) throws Exception
    {
        // Each element takes 8 shorts and its value is at offset 1: element 7 is at index 57.
        return ((short[][]) field("cellRecords"))[screen][(element << 3) + 1];
    }

    static byte[] text(int id) throws Exception
    {
        // The high bits of an id pick the chunk and the low 8 bits the entry: id 6154 is entry 10
        // of chunk 24.
        return ((byte[][][]) field("chunkCache"))[id >> 8][id & 255];
    }

    // The y of a main menu entry, found by its text among the entries the menu shows.
    static int menuRow(int textId) throws Exception
    {
        short[] entries = ((short[][]) field("entryTextIds"))[0];
        int count = ((int[]) field("entryCount"))[0];
        for (int row = 0; row < count; row++)
        {
            if (entries[row] == textId)
            {
                // Main menu rows start at y 128 and are 25 pixels apart.
                return 128 + 25 * row;
            }
        }
        throw new AssertionError("the main menu shows no entry " + textId);
    }

    // New game on the difficulty of the row (0 Easy, 1 Normal, 2 Hard).
    static void newGame(int row) throws Exception
    {
        menuEntry(menuRow(3841));
        waitForState(10, 5000);
        assertEquals(26, page());
        // a touch on a row moves the cursor there, and its release starts the game
        tap(120, 152 + 25 * row);
        Thread.sleep(1500);
        // "Overwrite the saved game?" - yes, the first row of the card's list
        if (state() == 11)
        {
            tap(120, ((Integer) field("listTop")).intValue() + 12);
        }
        tapThroughLoading();
        assertEquals(9, ((Integer) field("currentStage")).intValue());
        // ratingCounters[16] must equal the difficulty row that was picked.
        assertEquals(row, ((short[]) field("ratingCounters"))[16]);
    }

    static void reportInTheSecondLocation() throws Exception
    {
        travelTo(8203);
        tap(120, 153);
        waitForState(10, 5000);
        assertEquals(19, page());
    }

    // Page 21 counts the score up over ten frames.
    static void waitForScoreCount(int score) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (cell(21, 16) != score && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(score, cell(21, 16));
    }

    // Page 21 closes and the report's script ends the game: location 0 with the credits.
    static void closeTheRatingsToTheGameEnd() throws Exception
    {
        tap(30, 365);
        tapThroughLoadingTo(7);
        assertEquals(0, ((Integer) field("currentStage")).intValue());
    }

    // After the game end the credits close to the promotion's offer (page 25), and that to the main menu.
    static void leaveTheCreditsAfterTheGameEnd() throws Exception
    {
        tap(210, 366);
        waitForState(10, 5000);
        assertEquals(25, page());
        tap(210, 387);
        waitForState(8, 10000);
    }

    @Test
    public void job9900ExitEndsTheGameLoop() throws Exception
    {
        menuEntry(328);
        Thread.sleep(1500);
        // "Quit the game?" - yes
        tap(120, 180);
        long end = System.currentTimeMillis() + 5000;
        // Polls until the game clears gameThread, for up to 5 seconds.
        while (field("gameThread") != null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(null, field("gameThread"));
    }
}
