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
        long end = System.currentTimeMillis() + 5000;
        while (canvas() != null)
        {
            assertTrue("the game did not quit", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertFalse((Boolean)get("Main", "openPortal"));
    }
}
