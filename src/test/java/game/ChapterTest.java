package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The short chapters: pause, the in-game menu, the mission clock and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        toMenu();
    }

    /** Chapter 2, past its opening dialog. */
    static void chapterTwo() throws Exception
    {
        playChapter(1, 2);
        assertEquals(2, get("QuakeCanvas", "levelIndex"));
        closeDialog();
        scriptEnds();
    }

    @Test
    public void a_levelRecordAndCollisionGrid() throws Exception
    {
        chapterTwo();
        Object[] actors = (Object[])get("QuakeCanvas", "actors");
        int count = (Integer)get("QuakeCanvas", "sceneObjectCount");
        assertEquals(6, count);
        for (int i = 0; i < count; i++)
            assertEquals(i + 1, get(actors[i], "spawnId"));
        assertSame(hero(), actors[2]);
        // The exit trigger links no watched actor and its chain, by their places.
        assertArrayEquals(new short[] { -1, 4 }, (short[])get(actors[3], "linkIndices"));
        assertArrayEquals(new short[] { 2, 6 }, (short[])get("QuakeCanvas", "scriptOwners"));
        // Stored 1 blocks (0), stored 0 passes (-1), off the grid passes too.
        assertEquals(0, call("QuakeCanvas", "pickTile", 8, 8, 3, false, false));
        assertEquals(-1, call("QuakeCanvas", "pickTile", 40, 40, 3, false, false));
        assertEquals(0, call("QuakeCanvas", "pickTile", 150, 150, 3, false, false));
        assertEquals(-1, call("QuakeCanvas", "pickTile", 5000, 40, 3, false, false));
    }

    @Test
    public void b_pauseAndTheInGameMenu() throws Exception
    {
        press(RIGHT_SOFT);
        assertTrue((Boolean)get(canvas(), "paused"));
        int seconds = (Integer)get("QuakeCanvas", "missionSeconds");
        Thread.sleep(300);
        assertEquals("the clock stops", seconds, get("QuakeCanvas", "missionSeconds"));
        press(RIGHT_SOFT);
        assertFalse((Boolean)get(canvas(), "paused"));

        // Entry 0 resumes.
        press(LEFT_SOFT);
        waitState(31, 5000);
        assertTrue(bool("inGameMenu"));
        press(FIRE);
        waitState(10, 5000);
        assertFalse(bool("inGameMenu"));
        // Entry 1 shows the mission text over the level.
        press(LEFT_SOFT);
        waitState(31, 5000);
        press(DOWN);
        press(FIRE);
        waitState(10, 5000);
        assertTrue((Boolean)get(canvas(), "helpVisible"));
        press(RIGHT_SOFT);
        assertFalse((Boolean)get(canvas(), "helpVisible"));
        // Entry 2 toggles the music and stays; entry 3 is the game help, which comes back.
        press(LEFT_SOFT);
        waitState(31, 5000);
        boolean sound = bool("soundEnabled");
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(!sound, bool("soundEnabled"));
        press(DOWN);
        press(FIRE);
        waitState(6, 5000);
        press(RIGHT_SOFT);
        waitState(31, 5000);
        // Back on entry 3; entry 4 asks, then leaves for the title and the main menu.
        assertEquals(3, get("QuakeCanvas", "menuSelection"));
        press(DOWN);
        press(FIRE);
        waitState(48, 5000);
        press(FIRE);
        waitState(40, 20000);
        assertFalse(bool("inGameMenu"));
    }

    @Test
    public void c_theClockWarnsAtFiveMinutesAndFailsTheMissionAtZero() throws Exception
    {
        chapterTwo();
        set("QuakeCanvas", "missionSeconds", 18009);
        waitFor("no warning", 3000, () -> bool("dialogActive"));
        closeDialog();
        set("QuakeCanvas", "missionSeconds", 9);
        waitFor("no shake", 3000, () -> bool("screenShaking"));
        closeDialogsUntil(17);
    }

    @Test
    public void d_chapterThreeIsIsometricWithDiamondCellsAndDepthOrder() throws Exception
    {
        press(RIGHT_SOFT);
        waitState(40, 20000);
        playChapter(2, 3);
        assertEquals(4, get("QuakeCanvas", "levelIndex"));
        closeDialog();
        scriptEnds();
        assertTrue(bool("isometric"));
        assertEquals(3, get("QuakeCanvas", "tileShiftY"));
        // Up from the start point, where nobody walks.
        Object hero = hero();
        hold(UP, 600);
        assertTrue("up walks: " + posY(hero), posY(hero) < 80);
        // The two people stop, back where the level puts them, out of the hero's way below.
        Object person = actor(7);
        for (Object p : new Object[] { person, actor(9) })
        {
            call(p, "setFlag", 8, true);
            place(p, (Integer)get(p, "originX"), (Integer)get(p, "originY"));
        }
        // The block's diamonds begin at x 200 on this row.
        place(hero, 120, 220);
        hold(RIGHT, 1200);
        assertTrue("stops at the block: " + posX(hero), posX(hero) > 150 && posX(hero) < 200);
        // Drawn behind a person who stands below and right of it, in front when above and left.
        place(hero, posX(person) - 60, posY(person) - 60);
        Thread.sleep(300);
        assertTrue(drawnBefore(hero, person));
        place(hero, posX(person) + 60, posY(person) + 60);
        Thread.sleep(300);
        assertTrue(drawnBefore(person, hero));
        // Right of it and a little higher, neither is in front on both axes: the order stays,
        // where an order by Y alone would put the hero first.
        place(hero, posX(person) + 100, posY(person) - 10);
        Thread.sleep(300);
        assertTrue(drawnBefore(person, hero));
        assertFalse(bool("dialogActive") || bool("scriptRunning"));
    }

    static boolean drawnBefore(Object a, Object b) throws Exception
    {
        Object[] list = (Object[])get("QuakeCanvas", "visibleActors");
        for (Object o : list)
        {
            if (o == a) return true;
            if (o == b) return false;
        }
        throw new AssertionError("not drawn");
    }

    @Test
    public void e_finishingChapterSevenShowsTheEndingThenTheTitle() throws Exception
    {
        press(LEFT_SOFT);
        waitState(31, 5000);
        for (int i = 0; i < 4; i++)
            press(DOWN);
        press(FIRE);
        waitState(48, 5000);
        press(FIRE);
        waitState(40, 20000);
        playChapter(6, 7);
        assertEquals(10, get("QuakeCanvas", "levelIndex"));
        closeDialog();
        scriptEnds();
        // The exit's touch starts its chain trigger, which starts the exit script at once.
        Object chain = actor(5);
        place(hero(), 260, 340);
        waitFor("the chain does not run", 2000, () -> bool("scriptRunning"));
        assertTrue((Boolean)call(chain, "hasFlag", 8));
        closeDialogsUntil(16);
        press(FIRE);
        press(FIRE);
        waitState(14, 10000);
        assertTrue(((String[])get("QuakeCanvas", "textLines")).length > 0);
        waitState(4, 20000);
    }
}
