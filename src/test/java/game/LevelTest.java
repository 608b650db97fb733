package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 1 played in one run of the game, from chapter select to its result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
    // Actor ids of level 0, in the order of its records.
    static final int MAN = 4, RUNNER = 20, LETTER = 11, KIT = 14;

    /**
     * Runs once before the first test, so every test works on the same running game, first seen at
     * the main menu.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        toMenu();
    }

    /**
     * The tests call find(id) on this QuakeCanvas static; a non-null result means the item with
     * that level-0 actor id is held.
     */
    static Object items() throws Exception
    {
        return get("QuakeCanvas", "items");
    }

    @Test
    public void a_chapterSelectStartsChapterOneBehindTheLoadingTips() throws Exception
    {
        // With one chapter open, the chapter select's cursor already rests on chapter 1, so a
        // single fire picks it.
        saveChapters(1);
        pick(1);
        waitState(17, 5000);
        press(FIRE);
        // The loading tip is only visible while the switch into the level is still in transition,
        // so the wait checks both together.
        waitFor("no loading tip", 5000, () -> inTransition() && get(canvas(), "loadingLines") != null);
        waitState(10, 10000);
        waitFor("no opening", 2000, () -> bool("dialogActive"));
        assertEquals(0, get("QuakeCanvas", "levelIndex"));
        assertEquals(80, posX(hero()));
        // The opening script has set the clock and the rescue counter before the first frame.
        assertTrue((Integer)get("QuakeCanvas", "missionSeconds") > 35000);
        // Flag 4 reads 3 here and 4 after level 1's opening in test j; flag 5 starts at 0 and
        // rises by one per rescue in tests e, f and l.
        assertEquals(3, flag(4));
        assertEquals(0, flag(5));
    }

    @Test
    public void b_openingShowsDialogBannerHintAndHelpInTurnAndStartsMusic() throws Exception
    {
        // Closes the opening dialog that test a left open; the banner and then the hint follow in
        // turn, each waiting for fire.
        closeDialog();
        waitFor("no banner", 2000, () -> bool("bannerActive"));
        press(FIRE);
        waitFor("no hint", 2000, () -> bool("hintActive"));
        // A hint takes fire only after 20 frames.
        press(FIRE);
        assertTrue(bool("hintActive"));
        // Waiting 1200 ms covers the 20 frames in which the hint ignores fire, so the next press
        // closes it.
        Thread.sleep(1200);
        press(FIRE);
        assertFalse(bool("hintActive"));
        waitFor("no help panel", 2000, () -> (Boolean)get(canvas(), "helpVisible"));
        // The script is still running under the help panel; the right soft key closes the panel
        // and lets the script end.
        assertTrue(bool("scriptRunning"));
        press(RIGHT_SOFT);
        scriptEnds();
        assertEquals(1, get("QuakeCanvas", "musicTrack"));
        // The menu's track stops for the level's; 400 is Player.STARTED.
        Object[] players = (Object[])get("QuakeCanvas", "players");
        assertEquals(400, call(players[1], "getState"));
        assertNotEquals(400, call(players[0], "getState"));
        assertFalse("the level fades in", bool("screenCleared"));
    }

    @Test
    public void c_heroWalksStopsAtWallsTilesAndPeopleAndTheViewFollows() throws Exception
    {
        Object hero = hero();
        int seconds = (Integer)get("QuakeCanvas", "missionSeconds");
        // Holding right for a second moves the hero past x 130, scrolls cameraX off 0 and lets
        // missionSeconds count down.
        hold(RIGHT, 1000);
        assertTrue(posX(hero) > 130);
        assertTrue("the view follows", (Integer)get("QuakeCanvas", "cameraX") > 0);
        assertTrue("the clock runs", (Integer)get("QuakeCanvas", "missionSeconds") < seconds);

        // Near the left edge, walking left stops between x 24 and 40, at the border wall.
        place(hero, 40, 240);
        hold(LEFT, 800);
        assertTrue("the border wall", posX(hero) >= 24 && posX(hero) < 40);
        // From (120, 100), walking down must stop after moving, no lower than y 123.
        place(hero, 120, 100);
        hold(DOWN, 800);
        assertTrue("the building at row 8: " + posX(hero) + "," + posY(hero), posY(hero) <= 123 && posY(hero) > 100);

        Object man = actor(MAN);
        // As in ChapterTest, flag 8 holds the man in place during the push; it is cleared
        // afterwards so that he walks again in test d.
        call(man, "setFlag", 8, true);
        place(hero, posX(man) - 40, posY(man));
        hold(RIGHT, 800);
        // The man is solid: the hero ends at least 16 px short of the man's x, yet has moved from
        // 40 px short.
        assertTrue("the man is solid", posX(hero) <= posX(man) - 16 && posX(hero) > posX(man) - 40);
        call(man, "setFlag", 8, false);
    }

    @Test
    public void d_theMansChoiceOffersTwoAnswersAndTheSecondTakesItsOwnPath() throws Exception
    {
        // On the man, who then cannot walk off; he listens once he stands.
        Object man = actor(MAN);
        place(hero(), posX(man), posY(man));
        // Fire is held back until the man's sequence number drops below 4, which the test takes as
        // him standing.
        waitFor("he walks on", 3000, () -> (Integer)call(man, "getState") < 4);
        press(FIRE);
        closeDialog();
        // State 23 is the choice screen; choiceCount and choiceIndex live on the canvas object,
        // and DOWN moves the index from 0 to 1.
        waitState(23, 5000);
        assertEquals(2, get(canvas(), "choiceCount"));
        assertEquals("the mark on the first answer", 0, markedRow());
        press(DOWN);
        assertEquals(1, get(canvas(), "choiceIndex"));
        assertEquals("the mark on the second answer", 1, markedRow());
        // Fire on the second answer returns to the level, where its own dialog follows and the
        // script sets flag 12 to 1.
        press(FIRE);
        waitState(10, 5000);
        closeDialog();
        scriptEnds();
        assertEquals(1, flag(12));
    }

    /** Paints a frame and returns the answer row that carries the highlight bar, or -1. */
    static int markedRow() throws Exception
    {
        // Paints one frame into an off-screen 240x320 image, the screen size that Harness.start
        // gives the emulator.
        Image frame = Image.createImage(240, 320);
        call(canvas(), "paint", frame.getGraphics());
        int marked = -1;
        for (int row = 0; row < 2; row++)
        {
            // The bar's right end, past the answer's text: 68 + 103 wide, from panelY + 43.
            int[] rgb = new int[1];
            // One pixel per row at x 165, 6 px inside the bar's end at 171; y is 119 for row 0 and
            // 143 for row 1, 24 px apart.
            frame.getRGB(rgb, 0, 1, 165, 56 + 43 + row * 24 + 20, 1, 1);
            // The bar is recognised by the exact colour 0xD59C63 once alpha is masked off; any
            // other colour counts as no mark.
            if ((rgb[0] & 0xFFFFFF) == 0xD59C63)
            {
                // A second row in that colour fails here, so the result proves exactly one
                // highlighted row.
                assertEquals("one mark", -1, marked);
                marked = row;
            }
        }
        return marked;
    }

    @Test
    public void e_theKitBringsTheChoiceBackAndTheRescueMinigameWonCountsARescueAndGivesAnItem() throws Exception
    {
        // Placing the hero at (400, 120) touches the kit, which shows a banner and is held once
        // the banner is confirmed.
        place(hero(), 400, 120);
        waitFor("no kit", 3000, () -> bool("bannerActive"));
        // Only the ending of the banner text is compared, so whatever text comes before it does
        // not matter.
        assertTrue(((String)get("QuakeCanvas", "bannerText")).endsWith("\u533b\u7597\u5305"));
        press(FIRE);
        assertNotNull(call(items(), "find", KIT));
        // The kit's dialog, then the man's talk again, then his choice.
        closeDialogsUntil(23);
        // Fire on the choice enters the rescue minigame, state 41, whose opening dialog is closed
        // before play.
        press(FIRE);
        waitState(41, 10000);
        closeDialog();
        waitFor("the minigame does not start", 5000, () -> (Byte)get(canvas(), "minigameState") == 0);
        // One round played by its keys brings the last 10 points.
        set(canvas(), "score", 50);
        // Each value 0..3 of the canvas's sequence indexes this table to give the key that the
        // round expects, pressed in order.
        int[] keys = { UP, DOWN, LEFT, RIGHT };
        for (int k : (int[])get(canvas(), "sequence"))
            press(keys[k]);
        // A win returns to the level with flag 3 at 1; test g sees flag 3 at 2 after a loss by
        // time.
        waitState(10, 10000);
        assertEquals(1, flag(3));
        waitFor("no item banner", 3000, () -> bool("bannerActive"));
        assertTrue(((String)get("QuakeCanvas", "bannerText")).endsWith("\u611f\u8c22\u4fe1"));
        press(FIRE);
        scriptEnds();
        // By the time the script ends, the first rescue is counted, the letter is held and both
        // QuestState booleans are true.
        assertEquals(1, flag(5));
        assertNotNull(call(items(), "find", LETTER));
        assertTrue(QuestStateOf("started") && QuestStateOf("finished"));
    }

    static boolean QuestStateOf(String name) throws Exception
    {
        return (Boolean)get("QuestState", name);
    }

    @Test
    public void f_theSlabMinigameWonUsesTheKit() throws Exception
    {
        // Fire at (420, 360) opens the slab minigame, state 43.
        place(hero(), 420, 360);
        press(FIRE);
        waitState(43, 10000);
        closeDialog();
        waitFor("the minigame does not start", 5000, () -> (Byte)get(canvas(), "minigameState") == 0);
        set(canvas(), "score", 79);
        press(FIRE);
        waitState(10, 10000);
        assertEquals(1, flag(3));
        // Several dialogs may follow the win, so each one is closed until the script stops.
        closeDialogsUntil(() -> !bool("scriptRunning"));
        assertEquals(2, flag(5));
        // Winning the slab game spends the kit that was picked up in test e.
        assertNull("the kit is used", call(items(), "find", KIT));
    }

    @Test
    public void g_theIconShowsByTheChildAndHerMinigameLostByTimeReturnsItsOutcome() throws Exception
    {
        // At (100, 440), by the child, the hero's engaged field turns true, which the test takes
        // as the icon showing.
        place(hero(), 100, 440);
        waitFor("no icon over the hero by her", 2000, () -> (Boolean)get(hero(), "engaged"));
        press(FIRE);
        waitState(42, 10000);
        // A level frame drawn late in the switch waits for this game, not the slab's won one.
        call("QuakeCanvas", "runScript");
        assertEquals(0, get("QuakeCanvas", "scriptIndex"));
        closeDialog();
        waitFor("the minigame does not start", 5000, () -> (Byte)get(canvas(), "minigameState") == 0);
        set("QuakeCanvas", "timeLimit", 3);
        waitState(10, 10000);
        assertEquals(2, flag(3));
        closeDialog();
        scriptEnds();
        // Flag 5 stays at 2: the loss adds no rescue.
        assertEquals(2, flag(5));
        // Moving the hero 60 px right, to (160, 440), takes him out of reach, and engaged must
        // clear.
        place(hero(), 160, 440);
        waitFor("the icon stays", 2000, () -> !(Boolean)get(hero(), "engaged"));
    }

    @Test
    public void h_theCutsceneMovesTheRunnerAndTheRightSoftKeyEndsIt() throws Exception
    {
        Object runner = actor(RUNNER);
        // The runner's first keyframe moves from frame 0 to 4; until then he stays put.
        ((byte[][][])get("QuakeCanvas", "triggerBlobs"))[0][1][1] = 4;
        // Right of the timeline's camera, which then eases back to the hero from the left.
        place(hero(), 276, 300);
        // Placing the hero at (276, 300) sets off the cutscene; triggersActive stays true while
        // its timeline plays.
        waitFor("no cutscene", 2000, () -> bool("triggersActive"));
        // Between its keyframes at frames 4 and 24 the runner goes 12 px a frame.
        waitFor("the runner does not move", 2000, () -> posX(runner) > 60);
        // From frame 4 to frame 24 is 20 frames at 12 px, 240 px in all, so the runner is caught
        // between x 60 and the 300 where he ends.
        assertTrue(posX(runner) < 300);
        // The right soft key skips the rest of the timeline, and the runner jumps to his last
        // keyframe at x 300.
        press(RIGHT_SOFT);
        waitFor("the cutscene goes on", 2000, () -> !bool("triggersActive"));
        assertEquals(300, posX(runner));
        // Then the aftershock: camera back on the hero, shake, flash, and the runner moves on.
        waitFor("no shake", 5000, () -> bool("screenShaking"));
        waitFor("no flash", 5000, () -> bool("flashActive"));
        closeDialog();
        scriptEnds();
        // Once the aftershock's script ends, the runner has moved on to y 420.
        assertEquals(420, posY(runner));
    }

    @Test
    public void i_theSignShowsCreditsAndWaitsForFire() throws Exception
    {
        place(hero(), 160, 260);
        // Fire at the sign at (160, 260) runs its script, which shows the credits.
        press(FIRE);
        waitFor("no credits", 2000, () -> bool("creditsActive"));
        // Two presses close the credits; the script then still needs one more fire before it ends.
        press(FIRE);
        press(FIRE);
        waitFor("the credits stay", 2000, () -> !bool("creditsActive"));
        assertTrue("command 6 waits for fire", bool("scriptRunning"));
        press(FIRE);
        scriptEnds();
    }

    @Test
    public void j_theExitLeadsToLevelOneAtItsStartPoint() throws Exception
    {
        place(hero(), 240, 600);
        // The wait holds until levelIndex is 1 and the level state 10 is at rest, since the switch
        // runs through a transition.
        waitFor("no level change", 10000, () -> (Integer)get("QuakeCanvas", "levelIndex") == 1 && state() == 10 && !inTransition());
        // The hero stands on level 1's start point, (80, 80).
        assertEquals(80, posX(hero()));
        assertEquals(80, posY(hero()));
        closeDialog();
        // The hint with its picture, /hint1.png.
        waitFor("no hint", 2000, () -> bool("hintActive"));
        assertNotNull(get("QuakeCanvas", "hintImage"));
        // Waits past the 20 frames in which the hint ignores fire, as in test b.
        Thread.sleep(1200);
        press(FIRE);
        scriptEnds();
        // The opening sets the clock to 21600; the 600 margin allows for the frames that run
        // before the read.
        assertEquals(21600, (Integer)get("QuakeCanvas", "missionSeconds"), 600);
        // Flag 4 becomes 4, and the rescue count of 2 carries over from level 0.
        assertEquals(4, flag(4));
        assertEquals(2, flag(5));
    }

    @Test
    public void k_theCrackedWallWarnsEachTimeTheHeroComesBack() throws Exception
    {
        // Each round leaves the trigger at (160, 300) for (160, 380) and comes back, and the
        // warning banner must show both times.
        for (int i = 0; i < 2; i++)
        {
            place(hero(), 160, 300);
            waitFor("no warning", 2000, () -> bool("bannerActive"));
            press(FIRE);
            scriptEnds();
            place(hero(), 160, 380);
            // 300 ms away lets the game see the hero outside the trigger before the next round
            // places him on it.
            Thread.sleep(300);
        }
    }

    @Test
    public void l_levelOneExitShowsTheResultWhichUnlocksAndSavesChapterTwo() throws Exception
    {
        // Touching the woman runs her script; a watcher of her flag 0x10 then tells she has left.
        Object woman = actor(4);
        // In level 1, actor id 4 is the woman, not level 0's man, so MAN is not used here.
        place(hero(), posX(woman), posY(woman));
        closeDialog();
        waitFor("no word of her leaving", 2000, () -> bool("bannerActive"));
        press(FIRE);
        scriptEnds();
        assertEquals(3, flag(5));
        // Flag 16 is her flag 0x10, which marks her as gone.
        assertTrue("she leaves", (Boolean)call(woman, "hasFlag", 16));

        // Touching the exit at (400, 420) shows a dialog, then the result screen, state 16.
        place(hero(), 400, 420);
        closeDialog();
        waitState(16, 10000);
        Object canvas = canvas();
        // 3 of 4 rescued: 3 * (8500 / 4); the whole minutes left times 1500 / 6.
        assertEquals(6375, get(canvas, "baseScore"));
        // For example, 20000 / 3600 gives 5 whole minutes, so timeBonus would be 1250.
        int minutes = (Integer)get("QuakeCanvas", "missionSeconds") / 3600;
        assertEquals(minutes * 250, get(canvas, "timeBonus"));
        // shownBase counts up from 0 towards 6375, so it is caught before it reaches that total.
        waitFor("the figures do not count up", 5000, () -> (Integer)get(canvas, "shownBase") > 0);
        assertTrue((Integer)get(canvas, "shownBase") < 6375);
        // The first confirm shows every figure, the second goes on.
        press(FIRE);
        assertEquals(3, get(canvas, "resultStage"));
        int total = 6375 + minutes * 250;
        // Rank is 2 from 9000, 1 from 6800, else 0; 5 minutes left gives 6375 + 1250 = 7625, so
        // rank 1.
        assertEquals(total >= 9000 ? 2 : total >= 6800 ? 1 : 0, get(canvas, "rank"));
        press(FIRE);
        waitState(17, 10000);
        assertEquals(2, get(canvas, "chaptersOpen"));
        set(canvas, "chaptersOpen", 1);
        // Setting chaptersOpen to 1 and loading again shows that the save holds 2, rather than the
        // field kept in memory.
        call(canvas, "loadProgress");
        assertEquals("the save holds chapter 2", 2, get(canvas, "chaptersOpen"));
    }

    @Test
    public void m_theLevelTrackThatTheResultClosedPlaysAgainInChapterOne() throws Exception
    {
        // Keeps the player that the result screen closed, so the new level player can be told
        // apart from it.
        Object closed = ((Object[])get("QuakeCanvas", "players"))[1];
        // The chapter select now lists two chapters with the cursor on chapter 2; UP moves it to
        // chapter 1.
        press(UP);
        press(FIRE);
        waitState(10, 10000);
        // A new player starts the level's track; the closed one cannot.
        waitFor("no new player for the level music", 5000, () ->
        {
            Object player = ((Object[])get("QuakeCanvas", "players"))[1];
            return player != null && player != closed && (Integer)call(player, "getState") == 400;
        });
    }

    @Test
    public void n_rulesOfTheInterpreter() throws Exception
    {
        // Ops 0 to 5 are <, <=, >, >=, ==, !=; any other is false.
        boolean[] expected = { true, true, false, false, false, true, false };
        for (int op = 0; op < expected.length; op++)
            assertEquals("op " + op, expected[op], call("QuakeCanvas", "compareValues", 1, op, 2));
        assertEquals((short)6, call("QuakeCanvas", "calcValue", 2, 3, 3));
        assertEquals((short)1, call("QuakeCanvas", "calcValue", 7, 5, 3));
        assertEquals((short)-4, call("QuakeCanvas", "calcValue", 0, 11, 3));
        // Below -32768 wraps; above 32767 throws.
        assertEquals((short)32767, call("QuakeCanvas", "calcValue", -32768, 2, 1));
        try
        {
            // An overflow surfaces as NumberFormatException inside reflection's
            // InvocationTargetException, so the check unwraps the cause.
            call("QuakeCanvas", "calcValue", 32767, 1, 1);
            fail("no overflow");
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            assertEquals(NumberFormatException.class, e.getCause().getClass());
        }
    }
}
