/*
 * Checks the rules that the menu screens rely on, calling the game's members directly on a game
 * started once and left at its first screen: key edges per tick, text wrapping, aliased resource
 * entries, sequence playback and camera limits. The tests read and write shared static state and
 * do not depend on each other's order.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menu jobs, on the running game at its first screen. */
public class RulesTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // Waiting for state 2 makes sure the canvas and its static fields exist before any test
        // uses them.
        start();
        waitState(2, 10000);
    }

    @Test
    public void aHeldKeyCountsAsPressedForOneTickAndAsReleasedForOne() throws Exception
    {
        Object canvas = canvas();
        // '1' is a key that no screen handles.
        call(canvas, "keyPressed", (int)'1');
        List<Integer> seen = new ArrayList<>();
        // Samples for at least 300 ms, at 2 ms steps, so the one tick in which the key shows as
        // new is caught. After that the value must be back to 0 even though the key is still down.
        for (int i = 0; i < 150; i++)
        {
            seen.add((Integer)get("QuakeCanvas", "pressedKeys"));
            Thread.sleep(2);
        }
        assertTrue(seen.contains(4096));
        assertEquals("still held, but no longer new", 0, get("QuakeCanvas", "pressedKeys"));
        call(canvas, "keyReleased", (int)'1');
        seen.clear();
        for (int i = 0; i < 150; i++)
        {
            seen.add((Integer)get("QuakeCanvas", "releasedKeys"));
            Thread.sleep(2);
        }
        // Releasing marks the same bit, 4096, for one tick only.
        assertTrue(seen.contains(4096));
        assertEquals(0, get("QuakeCanvas", "releasedKeys"));
    }

    @Test
    public void textWrapsAtCaretAndAtTheWidth() throws Exception
    {
        Font font = (Font)get("QuakeCanvas", "currentFont");
        // A caret forces a break even though 200 is wide enough for the whole text.
        assertArrayEquals(new String[] { "ab", "cd" }, (String[])call("QuakeCanvas", "wrapText", "ab^cd", font, 200, '^'));
        String text = "\u5730\u9707\u540e\u522b\u6025\u5f80\u5bb6\u8dd1\uff0c\u4f59\u9707\u53d1\u751f\u53d7\u4e0d\u4e86\u3002";
        // The text has no caret, so any break comes from the 60 pixel width.
        String[] lines = (String[])call("QuakeCanvas", "wrapText", text, font, 60, '^');
        assertTrue(lines.length > 1);
        StringBuilder all = new StringBuilder();
        for (String line : lines)
        {
            assertTrue(line, font.stringWidth(line) <= 60);
            all.append(line);
        }
        // Joining the lines gives the text back, so wrapping drops and adds no characters.
        assertEquals(text, all.toString());
    }

    @Test
    public void anAliasEntryReadsTheDataOfTheEntryItNames() throws Exception
    {
        // Entry 6 is an alias, so its first 16 bytes must equal those of entry 0.
        byte[] own = new byte[16];
        byte[] alias = new byte[16];
        ((DataInputStream)call("QuakeCanvas", "openResourceAt", "/a.bin", 0)).readFully(own);
        ((DataInputStream)call("QuakeCanvas", "openResourceAt", "/a.bin", 6)).readFully(alias);
        assertArrayEquals(own, alias);
        // An own entry after aliases starts where the last own entry before them ended.
        Object man = call("QuakeCanvas", "loadAnimation", 29);
        assertArrayEquals(new int[] { 12 }, (int[])get(man, "imageIds"));
    }

    @Test
    public void aSequencePlaysOnceAndHoldsItsEnd() throws Exception
    {
        // The minigame player's sequence 1: two steps of four ticks.
        Object sprite = call("QuakeCanvas", "spawnActor", 13, 1, false);
        // Two steps of four ticks take 8 ticks, so the sequence is unfinished after 7, finished
        // after the 8th, and still finished after a 9th.
        for (int i = 0; i < 7; i++)
            call(sprite, "tick");
        assertFalse((Boolean)call(sprite, "isFinished"));
        call(sprite, "tick");
        assertTrue((Boolean)call(sprite, "isFinished"));
        call(sprite, "tick");
        assertTrue((Boolean)call(sprite, "isFinished"));
        // Setting the running sequence again without reset keeps it at its end, and with reset it
        // starts again.
        call(sprite, "setSequence", 1, false, true);
        assertTrue("the same sequence goes on", (Boolean)call(sprite, "isFinished"));
        call(sprite, "setSequence", 1, true, true);
        assertFalse("reset starts it again", (Boolean)call(sprite, "isFinished"));
    }

    @Test
    public void theViewOfAMapAsWideAsTheScreenStaysAtItsLeftEdge() throws Exception
    {
        set("QuakeCanvas", "mapWidthPx", 240);
        set("QuakeCanvas", "focusX", 200);
        // With the map as wide as the screen there is no room to scroll, so a focus at 200 still
        // leaves the camera at 0.
        call("QuakeCanvas", "updateCamera", true);
        assertEquals(0, get("QuakeCanvas", "cameraX"));
    }
}
