/*
 * Drives the game end to end, one test per job. Each test builds a Phone that starts Gamelet in
 * MicroEmulator and steers it with key presses, waiting on the state number the controller holds
 * in currentState rather than sleeping. Tests read, and sometimes set, the game's private fields
 * through Phone's reflection helpers. The After method closes only the phone left in the field, so
 * a test that replaces it partway must close the first phone itself. Scores are checked by reading
 * the record store back through a new SaveData.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One test a job, through Gamelet as MicroEmulator starts it.
 */
public class JobsTest {
    /**
     * Null if a test fails before starting a phone, which is why close checks it.
     */
    private Phone phone;

    @After
    public void close() throws Exception {
        if (phone != null)
            phone.close();
    }

    /** The high-score table as the record store holds it, read back through SaveData. */
    private static int[] recordedScores() {
        // A fresh SaveData reads what the record store holds, so a score shows here only after the
        // game has saved it.
        SaveData saved = new SaveData();
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++)
            scores[i] = saved.readValue(0x40050000, i);
        return scores;
    }

    /** Leaves paused play through the pause menu's "back to menu" entry. */
    private void leaveThroughPause() throws Exception {
        // Down moves from the pause menu's first entry to back-to-menu. State 5 is the screen that
        // both this and a game over reach; its right soft key leads to the menu (state 1).
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForState(5);
    }

    @Test
    public void startLoadsTheIntroAndShowsTheSoundPrompt() throws Exception {
        phone = new Phone();
        // State 7 is the sound prompt, and by then the stage's art and resources are loaded and
        // the screen has three pages.
        phone.waitForState(7);
        assertNotNull(Phone.get(phone.stage(), "groundImage"));
        assertNotNull(Phone.get(phone.stage(), "resources"));
        assertEquals(3, Phone.get(phone.screen, "pageCount"));
    }

    @Test
    public void soundPromptLeftSoftKeyTurnsSoundOnAndRightSoftKeyOff() throws Exception {
        phone = Phone.atTitle(Phone.LEFT_SOFT);
        // The left soft key gives full volume 255 and a current sound. The first phone is closed
        // here because After closes only the second.
        assertEquals(255, phone.getStatic("SoundPlayer", "volume"));
        assertNotNull(phone.getStatic("SoundPlayer", "current"));
        phone.close();

        phone = Phone.atTitle(Phone.RIGHT_SOFT);
        assertEquals(0, phone.getStatic("SoundPlayer", "volume"));
        assertNull(phone.getStatic("SoundPlayer", "current"));
    }

    @Test
    public void titleBlinksTheLightAndAnyKeyOpensTheMenu() throws Exception {
        phone = Phone.atTitle(Phone.RIGHT_SOFT);
        // The light mode is 1 while the title blinks. '3' stands for any key, and the menu resets
        // the mode to 0.
        assertEquals(1, Phone.get(phone.screen, "lightMode"));
        phone.press('3');
        phone.waitForState(1);
        assertEquals(0, Phone.get(phone.screen, "lightMode"));
    }

    @Test
    public void mainMenuWrapsAroundAndItsSoundEntryFlipsSound() throws Exception {
        phone = Phone.atMenu();
        // There are five items, 0 to 4. Up from 0 wraps to 4 and down wraps back to 0. Two ups
        // then reach item 3, the sound entry. Each select flips the volume between 255 and 0,
        // starting from 0 because atMenu answered the prompt with sound off.
        phone.press(Phone.UP);
        assertEquals(4, Phone.get(phone.game, "selectedItem"));
        phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(phone.game, "selectedItem"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        assertEquals(255, phone.getStatic("SoundPlayer", "volume"));
        phone.press(Phone.SELECT);
        assertEquals(0, phone.getStatic("SoundPlayer", "volume"));
    }

    @Test
    public void startGameScrollsInThenPlays() throws Exception {
        phone = Phone.atMenu();
        phone.press(Phone.SELECT);
        // Waiting on 17, the scroll-in, before 16, play, checks that the scroll-in is passed
        // through.
        phone.waitForState(17);
        phone.waitForState(16);
        assertEquals(3, Phone.get(phone.stage(), "lifeCount"));
    }

    @Test
    public void playMovesThePlayerToTheLaneOfTwoFiveAndEight() throws Exception {
        phone = Phone.atMenu();
        phone.startGame();
        // Keys 2, 8 and 5 pick the lanes at y 27, 108 and 86. This order makes each press a real
        // move, since the player starts at 86.
        phone.press('2');
        assertEquals(27, Phone.get(phone.player(), "baseY"));
        phone.press('8');
        assertEquals(108, Phone.get(phone.player(), "baseY"));
        phone.press('5');
        assertEquals(86, Phone.get(phone.player(), "baseY"));
    }

    @Test
    public void pauseResumesAndBackToMenuRecordsTheDistance() throws Exception {
        phone = Phone.atMenu();
        phone.startGame();
        phone.pause();
        // The right soft key resumes from pause (6) to play (16). Distance is read while paused,
        // so it cannot change before it is recorded.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(16);
        phone.pause();
        int distance = (Integer) Phone.get(phone.stage(), "distance");
        leaveThroughPause();
        assertEquals(distance, recordedScores()[0]);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndRecordsTheScore() throws Exception {
        phone = Phone.atMenu();
        phone.startGame();
        phone.pause();
        // While paused, a middle-lane actor is put on the player, who starts in the middle lane.
        Object stage = phone.stage();
        // The first of the stage's bats. With one life left, this contact ends the game.
        Object actor = ((Object[]) Phone.get(stage, "bats"))[0];
        Phone.set(stage, "lifeCount", 1);
        Phone.set(actor, "state", 2);
        Phone.set(actor, "actionState", 0);
        Phone.set(actor, "acted", false);
        Phone.set(actor, "x", 16);
        Phone.set(actor, "y", 86);
        phone.press(Phone.RIGHT_SOFT);
        // 19 is game over. One right soft key reaches 5 with the score recorded, and another
        // reaches the menu.
        phone.waitForState(19);
        int distance = (Integer) Phone.get(stage, "distance");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(5);
        assertEquals(distance, recordedScores()[0]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(1);
    }

    @Test
    public void highScoresAreKeptHighToLowAndANewScorePushesTheLowerOnesDown() throws Exception {
        phone = Phone.atMenu();
        // Inserting 200 between 300 and 100 checks both pushing down and ordering.
        for (int score : new int[] {100, 300, 200}) {
            phone.startGame();
            phone.pause();
            Phone.set(phone.stage(), "distance", score);
            leaveThroughPause();
            phone.press(Phone.RIGHT_SOFT);
            phone.waitForState(1);
        }
        assertArrayEquals(new int[] {300, 200, 100, 0, 0}, recordedScores());
    }

    @Test
    public void helpPagesTurnWithFourAndSixAndTheArrowsAndTheRightSoftKeyReturns() throws Exception {
        phone = Phone.atMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForState(4);
        // Each pair is a key and the page index expected after it. 6 and right go forward, 4 and
        // left go back, and neither passes page 0 or page 2.
        int[][] pageAfterKey = {{'6', 1}, {Phone.RIGHT, 2}, {'6', 2}, {'4', 1}, {Phone.LEFT, 0}, {'4', 0}};
        for (int[] step : pageAfterKey) {
            phone.press(step[0]);
            assertEquals("after key " + step[0], step[1], Phone.get(phone.screen, "pageIndex"));
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(1);
    }

    @Test
    public void exitEndsTheRunLoopAndDestroysTheMidlet() throws Exception {
        phone = Phone.atMenu();
        phone.press(Phone.UP);
        // Up wraps to the last item, exit. The select goes straight to the display, because after
        // stopping no frame runs for press to wait on.
        phone.display().keyPressed(Phone.SELECT);
        phone.waitForDestroyed();
        // stopped is read once waitForDestroyed has seen the launcher replace the MIDlet.
        assertTrue((Boolean) Phone.get(phone.screen, "stopped"));
    }
}
