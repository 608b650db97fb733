package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesQuitTest
{
    @Test
    public void confirmQuitsAndAsksForThePortal() throws Exception
    {
        start();
        toMenu();
        pick(2);
        waitState(45, 5000);
        press(FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (canvas() != null)
        {
            assertTrue("the game did not quit", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertTrue((Boolean)get("Main", "openPortal"));
    }
}
