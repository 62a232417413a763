package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the outside in-game promotion ("more games") module, an ad service that is not
 * rebuilt here. It reports itself present with label variant 0 and both menu entries shown, so
 * that the game's own menu entries, commands 19 and 20 and screen state 9 run; in state 9 it
 * paints a plain screen with the message it was given, and back or select ends it.
 */
public final class InputHandler
{
    private static int width;
    private static int height;
    private static String message = "";

    public static void init(GloftCSIM midlet, GameCanvas canvas, int w, int h)
    {
        width = w;
        height = h;
    }

    public static boolean hasKeyboard()
    {
        return true;
    }

    public static int getPlatform()
    {
        return 0;
    }

    public static boolean isActionHeld()
    {
        return true;
    }

    public static boolean isCancelHeld()
    {
        return true;
    }

    public static void showMessage(String text, int kind)
    {
        message = text;
    }

    // True once the player backs out (26) or selects (25): the canvas returns to the main menu.
    public static boolean processKey(int code)
    {
        return code == 25 || code == 26;
    }

    public static void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(message, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public static void clearInput()
    {
        message = "";
    }

    public static void onPointerPressed(int x, int y)
    {
    }

    public static void onPointerReleased(int x, int y)
    {
    }

    public static void onPointerDragged(int x, int y)
    {
    }
}
