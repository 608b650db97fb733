/*
 * Picks main-menu entry 6, confirms the first exit question with fire, refuses the second with the
 * right soft key, and checks the game quits with openPortal false.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitAsksTwiceAndQuitsWithoutThePortal() throws Exception
    {
        start();
        toMenu();
        pick(6);
        waitState(46, 5000);
        press(FIRE);
        waitState(47, 5000);
        press(RIGHT_SOFT);
        waitQuit();
        assertFalse((Boolean)get("Main", "openPortal"));
    }
}
