import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game in-process the way MicroEmulator does and drives the running canvas with the
 * key codes the canvas receives. Each test class runs in a fresh JVM, so each starts it once.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static SharpShooterCanvas canvas;

    private Phone() {
    }

    /** Starts SMIDlet in the host and returns its canvas once it runs. */
    static SharpShooterCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SMIDlet"});
        waitFor("the running canvas", () -> SMIDlet.instancesmidlet != null && SMIDlet.instancesmidlet.instance != null);
        canvas = SMIDlet.instancesmidlet.instance;
        return canvas;
    }

    /** Starts the game and skips the logo and the splash with keys. */
    static SharpShooterCanvas startAtMenu() throws Exception {
        start();
        while (canvas.state != 3) {
            press(FIRE);
        }
        return canvas;
    }

    /** From the main menu: Start, wait for the briefing, then a key starts play. */
    static void newGame() {
        press(LEFT_SOFT);
        waitFor("the briefing", () -> canvas.state == 6);
        sleep(1200);
        press(FIRE);
        waitFor("play", () -> canvas.state == 5);
    }

    /** From a briefing, play or the main menu to the main menu's first item. */
    static void toMainMenu() {
        if (canvas.state == 6) {
            sleep(1200);
            press(FIRE);
        }
        if (canvas.state == 5) {
            press(LEFT_SOFT);
            while (canvas.pauseMenuIndex != 3) {
                press(UP);
            }
            press(LEFT_SOFT);
        }
        waitFor("the main menu", () -> canvas.state == 3);
        while (canvas.mainMenuIndex != 0) {
            press(UP);
        }
    }

    /** From the first item of the main or the pause menu: Help, Instructions, page 2, back twice. */
    static void pageTheInstructions() {
        press(DOWN);
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(11, canvas.state);
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(13, canvas.state);
        press(DOWN);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
    }

    /** The briefing runs and shows its whole objective. */
    static void assertTheBriefingShowsItsObjective() {
        sleep(300);
        assertTrue("the game runs", canvas.thread.isAlive());
        assertEquals(6, canvas.state);
        assertTrue(canvas.objectiveText.textLength > 0);
        assertEquals(canvas.objectiveText.textLength, canvas.objectiveText.lineEnds[canvas.objectiveText.lineIndex]);
    }

    /** Holds a key for about three frames, then releases it and waits three more. */
    static void press(int key) {
        hold(key, 150);
    }

    static void hold(int key, int millis) {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
        sleep(150);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
