/*
 * Plays each of the six stages of one game in turn, writing the canvas's tallies, timers and
 * positions directly to bring on each objective. First comes a near miss that must not clear the
 * stage, then the value that does. Methods run in name order, so the stage prefixes set the
 * sequence, and a test can start from the briefing the one before it ended on. The last two tests
 * follow the final stage through plane, island and menu, and the ending music through hiding and
 * showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each stage's objective, as its briefing states it, clears it; the last one leads to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {
    static SharpShooterCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = Phone.startAtMenu();
    }

    /** Begins play at a stage: the briefing's stage is set before its key is pressed. */
    static void playStage(int stage) {
        // Reuses a briefing left by the previous test; otherwise starts a new game from the main
        // menu.
        if (c.state != 6) {
            Phone.toMainMenu();
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitFor("a briefing", () -> c.state == 6);
        // Set during the briefing so that play begins at this stage; the 1200 ms wait passes the
        // briefing's one-second key guard.
        c.stage = stage;
        Phone.sleep(1200);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> c.state == 5);
        // Lives are refilled so losses from earlier tests cannot end this stage.
        c.lives = 2;
    }

    /** A near miss keeps the stage going; then the stage clear scene leads to the next briefing. */
    static void nearMissThenClear(Runnable nearMiss, Runnable objective) {
        nearMiss.run();
        Phone.sleep(300);
        // stageEndTimer still at 0 shows no stage end has begun.
        assertEquals("not cleared by a near miss", 0, c.stageEndTimer);
        assertEquals(5, c.state);
        int stage = c.stage;
        objective.run();
        Phone.waitFor("the stage clear scene", () -> c.state == 9);
        assertEquals(stage + 1, c.stage);
        // After the last stage the ending follows instead of a briefing.
        if (c.stage < 6) {
            Phone.waitFor("the next briefing", () -> c.state == 6);
        }
    }

    @Test
    public void stage0NeedsMoreThanFiftyKills() {
        playStage(0);
        // 50 kills is the near miss and 51 clears, so the bound is strict.
        nearMissThenClear(() -> c.killCount = 50, () -> c.killCount = 51);
    }

    @Test
    public void stage1NeedsTwoSnipers() {
        playStage(1);
        // Sniper at (153, 28) and the crosshair at player x 146, aim y 26, so that one FIRE hits
        // it; frameCounter 1400 brings the sniper on.
        c.sniperX = 153;
        c.sniperY = 28;
        c.playerX = 146;
        c.aimY = 26;
        c.frameCounter = 1400;
        Phone.waitFor("the sniper", () -> c.sniperVisible);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sniper shot", () -> c.snipersKilled == 1, 2000);
        // One sniper is already down, so the near miss needs no change and a second kill clears
        // the stage.
        nearMissThenClear(() -> { }, () -> c.snipersKilled = 2);
    }

    /** Paging the instructions from the pause menu once left the next briefing without its objective, or stopped the game. */
    @Test
    public void stage1BriefingAfterPausedHelpShowsItsObjective() {
        playStage(1);
        // Pauses, pages the instructions starting from the pause menu's first item, and backs out
        // twice to the pause menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.pageTheInstructions();
        assertEquals(4, c.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, c.state);
        c.snipersKilled = 2;
        Phone.waitFor("the next briefing", () -> c.state == 6);
        Phone.assertTheBriefingShowsItsObjective();
    }

    @Test
    public void stage2IsSurvivedUntilThePlaneComes() {
        playStage(2);
        // frameCounter 3440 brings the plane. With no near miss or objective to set, its arrival
        // alone clears the stage.
        c.frameCounter = 3440;
        Phone.waitFor("the plane", () -> c.endingPlaneX < 176);
        assertEquals(5, c.state);
        nearMissThenClear(() -> { }, () -> { });
    }

    @Test
    public void stage3NeedsKillsAndSnipersWhileBarrelsRollIntoRacks() {
        playStage(3);
        // Barrel 0 placed at 140 rolls into rack 0, whose field 1 turns to 1 once broken.
        c.barrels[0][1] = 140;
        Phone.waitFor("a barrel to break a rack", () -> c.racks[0][1] == 1);
        nearMissThenClear(() -> {
            c.killCount = 60;
            c.snipersKilled = 3;
        }, () -> c.snipersKilled = 4);
    }

    @Test
    public void stage4NeedsThreeHelicoptersAndOneDropsAParatrooper() {
        playStage(4);
        // frameCounter 1200 brings the first helicopter in from the right.
        c.frameCounter = 1200;
        Phone.waitFor("the helicopter", () -> c.helicopter[0] < 178);
        // Crosshair 2 px below the helicopter's y, and never above 2.
        c.aimY = Math.max(2, c.helicopter[1] + 2);
        int target = c.playerX + 25;
        // Waits until the helicopter is within 25 px to the right of the player before throwing
        // the grenade.
        Phone.waitFor("the helicopter near the crosshair", () -> c.helicopter[0] <= target);
        Phone.press('0');
        Phone.waitFor("a grenade to down it", () -> c.helicoptersDowned == 1, 5000);
        Phone.waitFor("the paratrooper", () -> c.paratrooperDropped);
        assertEquals(73, c.paratrooperX);
        // Field 2 at 1 retires the helicopter; the next one is in play when it returns to 0.
        c.helicopter[2] = 1;
        int retired = c.frameCounter;
        Phone.waitFor("the next helicopter", () -> c.helicopter[2] == 0);
        // The check allows six frames of slack against the 101 frames the label gives.
        assertTrue("it waits 101 frames beside the sniper", c.frameCounter - retired >= 95);
        nearMissThenClear(() -> c.helicoptersDowned = 2, () -> c.helicoptersDowned = 3);
    }

    @Test
    public void stage5NeedsAllThenTheEndingReturnsToTheMenu() {
        playStage(5);
        // 80 kills, 6 snipers and 3 helicopters still miss; the fourth helicopter clears the last
        // stage.
        nearMissThenClear(() -> {
            c.killCount = 80;
            c.snipersKilled = 6;
            c.helicoptersDowned = 3;
        }, () -> c.helicoptersDowned = 4);
        // The last stage has no briefing after it: the clear scene leads to the plane in state 8,
        // the island in state 10, then the main menu with stage back at 0.
        Phone.waitFor("the final plane", () -> c.state == 8);
        Phone.waitFor("the island", () -> c.state == 10);
        Phone.waitFor("the main menu", () -> c.state == 3);
        assertEquals(0, c.stage);
    }

    /** The ending's music once played on through a stage clear and kept playing while hidden. */
    @Test
    public void stage6EndingMusicFollowsHideAndShow() {
        // Starts from the main menu, where the previous test ended, and plays the last stage
        // again.
        playStage(5);
        c.killCount = 80;
        c.snipersKilled = 6;
        // All objectives are met at once, so the stage clears without a near miss.
        c.helicoptersDowned = 4;
        Phone.waitFor("the stage clear scene", () -> c.state == 9);
        Display display = Display.getDisplay(SMIDlet.instancesmidlet);
        // Hidden and shown during the clear scene, where the ending music must not start.
        display.setCurrent(new Form("call"));
        Phone.sleep(300);
        display.setCurrent(c);
        Phone.sleep(300);
        assertEquals("no ending music in the stage clear", SoundPlayer.STATE_IDLE, c.winSound.getState());
        Phone.waitFor("the final plane", () -> c.state == 8 && c.winSound.getState() == SoundPlayer.STATE_STARTED);
        // Hidden again while the ending music plays; the music pauses and resumes with the canvas.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the ending music to pause", () -> c.winSound.getState() == SoundPlayer.STATE_STOPPED);
        display.setCurrent(c);
        Phone.waitFor("the ending music to resume", () -> c.winSound.getState() == SoundPlayer.STATE_STARTED);
        Phone.waitFor("the main menu", () -> c.state == 3);
    }
}
