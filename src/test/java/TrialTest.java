/*
 * Starts a game with the trial timer ten frames short of 3600 and expects the trial-over state. A
 * key in its first 30 frames must be ignored. A later FIRE must end the game thread and hand the
 * MIDlet back to the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {

    @Test
    public void threeMinutesOfPlayEndTheTrialAndAKeyQuits() throws Exception {
        SharpShooterCanvas c = Phone.startAtMenu();
        SMIDlet midlet = SMIDlet.instancesmidlet;
        Phone.newGame();
        c.trialTimer = 3590;
        Phone.sleep(200);
        assertEquals("still playing before 3600 frames", 5, c.state);
        Phone.waitFor("the trial-over screen", () -> c.state == 19);
        Phone.press(Phone.FIRE);
        assertEquals("no key is taken in the first 30 frames", 19, c.state);
        assertTrue(c.thread.isAlive());
        // Waits long enough for the 30-frame guard to pass before the second press.
        Phone.sleep(1200);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game loop to end", () -> !c.thread.isAlive());
        Phone.waitFor("the host to take the MIDlet back", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
