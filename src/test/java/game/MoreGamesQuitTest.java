/*
 * Confirming on the more-games screen with fire must end the game and set the flag asking Main to
 * open the portal.
 */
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
        waitQuit();
        assertTrue((Boolean)get("Main", "openPortal"));
    }
}
