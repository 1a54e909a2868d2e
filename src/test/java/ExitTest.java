/*
 * Walks the main menu to its last item and checks that item's screen, state 18. Right soft there
 * goes back to the menu. A second left soft stops the game loop, and the emulator then drops the
 * MIDlet as its current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        SharpShooterCanvas c = Phone.startAtMenu();
        SMIDlet midlet = SMIDlet.instancesmidlet;
        // UP from item 0 wraps to item 4, so this loop reaches item 4 from any cursor position.
        while (c.mainMenuIndex != 4) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(18, c.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("right soft returns", 3, c.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(18, c.state);
        assertTrue(c.thread.isAlive());

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the game loop to end", () -> !c.thread.isAlive());
        Phone.waitFor("the host to take the MIDlet back", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
