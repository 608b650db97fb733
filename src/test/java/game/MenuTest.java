/*
 * Drives one running game through its menu screens, from the first prompt through each menu entry,
 * by pressing keys and by reading, setting and calling canvas members through the Harness helpers.
 * All tests share that single game. The name-ascending order runs a_ to h_ in sequence, and each
 * of b_ to g_ leaves the game back in state 40, where the next test begins.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens, played in one run of the game from its first screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * Runs once for the whole class, so every test works on the same game instance and its state
     * carries over.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    @Test
    public void a_soundPromptLeadsThroughLogoAndTitleToMenu() throws Exception
    {
        waitState(2, 10000);
        // The left soft key answers the prompt, and the assertion below checks that it turned
        // sound on.
        press(LEFT_SOFT);
        waitState(3, 10000);
        assertTrue((Boolean)get("QuakeCanvas", "soundEnabled"));
        // The logos fade in one after another until fire skips them.
        Thread.sleep(600);
        // The sleep gives the fade time to start, so a zero alpha here means no logo is fading in.
        assertTrue((Integer)get(canvas(), "fadeAlpha") > 0);
        press(FIRE);
        waitState(4, 10000);
        // The long timeout allows for the title screen before state 40, where the menu tests
        // start.
        waitState(40, 20000);
    }

    @Test
    public void b_menuCyclesItsSevenEntries() throws Exception
    {
        // Seven entries wrap around. Left from 0 goes to 6, right twice from 6 goes to 0 and then
        // 1, and left returns to 0 for the next test.
        assertEquals(0, get(canvas(), "menuIndex"));
        press(LEFT);
        assertEquals(6, get(canvas(), "menuIndex"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, get(canvas(), "menuIndex"));
        press(LEFT);
        assertEquals(0, get(canvas(), "menuIndex"));
    }

    @Test
    public void c_newGameShowsLoadingTipThenIntroThenChapterOne() throws Exception
    {
        pick(0);
        // The loading screen: a tip and the moving picture until the intro is loaded.
        long end = System.currentTimeMillis() + 5000;
        // Polls every 5 ms for up to five seconds until the transition shows the loading screen
        // and its picture has moved past frame 1.
        while (!(inTransition() && (Boolean)get(canvas(), "showLoading")
                 && (Integer)get(canvas(), "loadingFrame") > 1))
        {
            assertTrue("no loading screen", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertTrue(((String[])get(canvas(), "loadingLines")).length > 0);
        waitState(18, 5000);
        // The tip lines are cleared once state 18 is reached, after being non-empty during
        // loading.
        assertNull(get(canvas(), "loadingLines"));
        waitState(17, 30000);
        assertEquals(1, get(canvas(), "chaptersOpen"));
        // The right soft key leaves chapter selection for the menu.
        press(RIGHT_SOFT);
        waitState(40, 20000);
    }

    @Test
    public void d_continueWithoutSaveStartsNewGameAndWithSaveOffersSavedChapters() throws Exception
    {
        pick(1);
        waitState(18, 5000);
        waitState(17, 30000);
        press(RIGHT_SOFT);
        waitState(40, 20000);

        // A save as the result screen makes it: three chapters open.
        set(canvas(), "chaptersOpen", 3);
        call(canvas(), "saveProgress");
        set(canvas(), "chaptersOpen", 1);
        pick(1);
        waitState(17, 5000);
        assertEquals(3, get(canvas(), "chaptersOpen"));
        // Selection starts on the last open chapter, index chaptersOpen minus 1, and up moves one
        // chapter back.
        assertEquals(2, get(canvas(), "chapterIndex"));
        press(UP);
        assertEquals(1, get(canvas(), "chapterIndex"));
        press(RIGHT_SOFT);
        waitState(40, 20000);
    }

    @Test
    public void e_moreGamesReturnsOnRightSoftKey() throws Exception
    {
        pick(2);
        waitState(45, 5000);
        assertTrue(((String[])get(canvas(), "pageTexts")).length > 0);
        press(RIGHT_SOFT);
        waitState(40, 5000);
    }

    @Test
    public void f_soundEntryTogglesSound() throws Exception
    {
        // The sound entry toggles at once on pick, and fire toggles it back without leaving state
        // 40.
        boolean before = (Boolean)get("QuakeCanvas", "soundEnabled");
        pick(3);
        assertEquals(!before, get("QuakeCanvas", "soundEnabled"));
        press(FIRE);
        assertEquals(before, get("QuakeCanvas", "soundEnabled"));
        assertEquals(40, state());
    }

    @Test
    public void g_helpAndAboutScrollTheirTextAndReturn() throws Exception
    {
        pick(4);
        waitState(6, 5000);
        String[] help = (String[])get("QuakeCanvas", "textLines");
        // The text comes up from below the screen; down turns it back once its top is above 224.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to ten seconds until the rising text's top is at or above 200,
        // past the 224 limit, so down is allowed to reverse it.
        while ((Integer)get("QuakeCanvas", "scrollY") > 200)
        {
            assertTrue("does not scroll up", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        int up = (Integer)get("QuakeCanvas", "scrollY");
        press(DOWN);
        Thread.sleep(300);
        assertTrue("down reverses", (Integer)get("QuakeCanvas", "scrollY") > up);
        press(RIGHT_SOFT);
        waitState(40, 5000);

        pick(5);
        waitState(5, 5000);
        String[] about = (String[])get("QuakeCanvas", "textLines");
        // Help and about must load different text into the same textLines field.
        assertNotEquals(help[0], about[0]);
        press(RIGHT_SOFT);
        waitState(40, 5000);
    }

    @Test
    public void h_hiddenCanvasPausesUntilRightSoftKey() throws Exception
    {
        // The MIDlet returned by start() supplies the Display used to hide the canvas behind a
        // form and show it again.
        Display display = Display.getDisplay((MIDlet)start());
        Displayable canvas = (Displayable)canvas();
        display.setCurrent(new Form("host"));
        Thread.sleep(300);
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertTrue((Boolean)get(canvas, "paused"));
        // While paused, the scene step must stay the same across 300 ms, and only the right soft
        // key resumes.
        int step = (Integer)get(canvas, "sceneStep");
        Thread.sleep(300);
        assertEquals(step, get(canvas, "sceneStep"));
        press(RIGHT_SOFT);
        assertFalse((Boolean)get(canvas, "paused"));
    }
}
