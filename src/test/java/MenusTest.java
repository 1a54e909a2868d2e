/*
 * Drives the main menu, its Sound, Help and About screens, and the hiding and showing of the
 * canvas through key presses on one game started for the whole class. The test order is not fixed,
 * so each test ends back on the main menu, state 3. Each also leaves the Help cursor on its first
 * item, since later tests open Help items assuming that start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens, in the running game. */
public class MenusTest {
    static SharpShooterCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = Phone.startAtMenu();
    }

    /**
     * DOWN wraps over the five items, so any item is reached from any cursor position.
     */
    static void open(int item) {
        while (c.mainMenuIndex != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    static void back(int expectedState) {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(expectedState, c.state);
    }

    @Test
    public void mainMenuMovesOverFiveItemsAndOpensEach() {
        int start = c.mainMenuIndex;
        // Five presses bring the cursor full circle, checked modulo 5 at each step.
        for (int i = 1; i <= 5; i++) {
            Phone.press(Phone.DOWN);
            assertEquals((start + i) % 5, c.mainMenuIndex);
        }
        while (c.mainMenuIndex != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.UP);
        assertEquals("UP wraps from the first item to the last", 4, c.mainMenuIndex);
        // States opened by items 1 to 4; each is left with right soft back to the menu.
        int[] opened = {17, 11, 16, 18};
        for (int item = 1; item <= 4; item++) {
            open(item);
            assertEquals(opened[item - 1], c.state);
            back(3);
        }
    }

    @Test
    public void soundSettingTurnsTheMusicOffAndOn() {
        open(1);
        assertEquals(17, c.state);
        // Item 0 is the choice that keeps sound on, and sound is on when this test starts; DOWN
        // then left soft picks item 1 and turns it off.
        assertEquals("the menu shows the current setting", 0, c.soundMenuIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, c.state);
        assertFalse(c.soundEnabled);
        // Turning sound off leaves the background player idle, not just paused.
        Phone.waitFor("the music to stop", () -> c.bgmSound.getState() == SoundPlayer.STATE_IDLE);

        open(1);
        assertEquals(1, c.soundMenuIndex);
        // Moves to the other item but backs out without choosing it.
        Phone.press(Phone.UP);
        back(3);
        assertFalse("back leaves the setting as it was", c.soundEnabled);

        open(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(c.soundEnabled);
        Phone.waitFor("the music again", () -> c.bgmSound.getState() == SoundPlayer.STATE_STARTED);
    }

    @Test
    public void helpShowsStoryInstructionsAndKeys() {
        open(2);
        assertEquals(11, c.state);
        // Left soft on the first Help item opens state 12. On return the Help cursor is where it
        // was, so the DOWN below reaches the second item.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(12, c.state);
        back(11);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, c.state);
        Phone.press(Phone.DOWN);
        // revealPos moves off 0 when DOWN turns the page and returns to 0 on UP.
        int pageEnd = c.objectiveText.revealPos;
        assertTrue("DOWN shows the next page", pageEnd > 0);
        Phone.press(Phone.DOWN);
        assertEquals("the last page stays", pageEnd, c.objectiveText.revealPos);
        Phone.press(Phone.UP);
        assertEquals(0, c.objectiveText.revealPos);
        back(11);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, c.state);
        back(11);
        // Two UPs put the Help cursor back on its first item for the next test that opens Help.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        back(3);
    }

    @Test
    public void aboutGoesBack() {
        open(3);
        assertEquals(16, c.state);
        back(3);
    }

    /** Opening the instructions and paging down, three times over, once ran past the page table. */
    @Test
    public void instructionsPagedAgainAndAgainKeepRunning() {
        open(2);
        Phone.press(Phone.DOWN);
        // Four rounds of open, page twice and back; the game thread still running afterwards is
        // the check.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.LEFT_SOFT);
            assertEquals(13, c.state);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            back(11);
        }
        assertTrue(c.thread.isAlive());
        // Puts the Help cursor back on its first item.
        Phone.press(Phone.UP);
        back(3);
    }

    @Test
    public void hidingPausesTheLoopAndTheMusicAndShowingResumes() {
        Display display = Display.getDisplay(SMIDlet.instancesmidlet);
        // Making another Displayable current hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the music to pause", () -> c.bgmSound.getState() == SoundPlayer.STATE_STOPPED);
        // Folds the menu cursor's two animation counters into one number, so a change in either
        // shows.
        int cursor = c.cursorFrame * 10 + c.cursorTimer;
        Phone.sleep(300);
        assertEquals("the loop stands still", cursor, c.cursorFrame * 10 + c.cursorTimer);
        display.setCurrent(c);
        Phone.waitFor("the music to resume", () -> c.bgmSound.getState() == SoundPlayer.STATE_STARTED);
        Phone.waitFor("the loop to run", () -> c.cursorFrame * 10 + c.cursorTimer != cursor);
        assertEquals(3, c.state);
    }
}
