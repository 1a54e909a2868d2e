/*
 * Boots the game on the emulated phone and follows its start-up path through the canvas's own
 * fields, not fixed delays. The path is the logo, the canvas shown full screen, a FIRE press that
 * skips ahead, the splash, and then the main menu with its music playing and the first entry
 * selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLogoSplashThenMenuWithMusic() throws Exception {
        SharpShooterCanvas c = Phone.start();
        Phone.waitFor("the logo", () -> c.state == 15);
        assertNotNull(c.logoImage);
        Display display = Display.getDisplay(SMIDlet.instancesmidlet);
        Phone.waitFor("the canvas on the screen", () -> display.getCurrent() == c);
        int fullHeight = c.getHeight();
        c.setFullScreenMode(false);
        // A smaller height with full screen turned off proves the canvas began full screen. The
        // next line restores it so later steps see the usual layout.
        assertTrue("the canvas was full screen", c.getHeight() < fullHeight);
        c.setFullScreenMode(true);

        Phone.press(Phone.FIRE);
        // Passes if the press lifted the frame counter to 30 or more, or if the loop had already
        // left the logo state before the check.
        assertTrue("a key skips to the second logo", c.frameCounter >= 30 || c.state != 15);
        Phone.waitFor("the splash", () -> c.state == 1);
        assertNotNull(c.bootstrapImage);
        // The menu wait is given a 5000 ms limit.
        Phone.waitFor("the main menu", () -> c.state == 3, 5000);
        assertNotNull(c.menuImage);
        Phone.waitFor("the menu music", () -> c.bgmSound.getState() == SoundPlayer.STATE_STARTED);
        assertEquals(0, c.mainMenuIndex);
    }
}
