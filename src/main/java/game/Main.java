package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The canvas runs the whole game on its own thread; the canvas reads the statics
 * here: the canvas itself, whether to open the portal when it quits, and this MIDlet for
 * platformRequest.
 */
public final class Main extends MIDlet
{
    static QuakeCanvas canvas;
    static boolean openPortal;
    static Main instance;

    protected void startApp()
    {
        // startApp runs again after a pause; the game is built only once.
        if (canvas != null) return;
        instance = this;
        canvas = new QuakeCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // State 2, the sound prompt, is the first screen: nothing else enters it.
        canvas.changeState((byte)2, 0, null);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
