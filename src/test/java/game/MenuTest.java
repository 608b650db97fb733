package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    @Test
    public void soundPromptLeadsThroughLogoAndTitleToMenu() throws Exception
    {
        waitState(2, 10000);
        press(LEFT_SOFT);
        waitState(3, 10000);
        assertTrue((Boolean)get("QuakeCanvas", "soundEnabled"));
        press(FIRE);
        waitState(4, 10000);
        waitState(40, 20000);
    }
}
