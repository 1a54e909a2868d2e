/*
 * Plays stage 0 of one game kept for the whole class. Tests drive it by keys and write the
 * canvas's fields directly to set up scenes that would take long to reach. Helpers put the game in
 * play with full health, clear the field of enemies and shots, and plant an enemy in slot 3 with a
 * chosen position, action and timer. Tests cover starting a game, the controls, enemy fire and its
 * cost in health and lives, item drops, the pause menu, tally reset on a new game and BulletAim's
 * step values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game and play in stage 0 of the running game. */
public class PlayTest {
    static SharpShooterCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = Phone.startAtMenu();
    }

    /**
     * Any test may run first or leave the game elsewhere, so this starts a new game unless one is
     * in play. It also undoes any spawn hold that quietField left.
     */
    static void ensurePlaying() {
        if (c.state != 5) {
            Phone.toMainMenu();
            Phone.newGame();
        }
        c.health = 5;
        c.spawnTimer = 0;
    }

    /** No enemy, shot or hurt for a while, so that nothing but the test moves the player. */
    static void quietField() {
        // Far below zero, holding off new enemies for the rest of the test.
        c.spawnTimer = -100000;
        for (int i = 0; i < 4; i++) {
            // 1 in field 2 marks a slot out of play; 0 marks it live, as the row check in the
            // enemy test reads it.
            c.enemies[i][2] = 1;
            c.enemyGone[i] = true;
        }
        // Thirteen shot slots; the first eight also pair with the enemyBullets rows.
        for (int i = 0; i < 13; i++) {
            c.bulletActive[i] = false;
            c.isGrenade[i] = false;
        }
        // Waits out any hurt state left from earlier, so it cannot affect the player during the
        // test.
        Phone.waitFor("the hurt time to pass", () -> !c.playerHurt);
    }

    /** Puts an enemy of the middle row into slot 3, which only the paratrooper otherwise uses. */
    static void placeEnemy(int x, int y, int action, int timer) {
        int[] e = c.enemies[3];
        e[0] = x;
        e[1] = y;
        e[3] = action;
        e[4] = -1000;
        e[5] = -1000;
        e[6] = 3;
        e[7] = 10;
        e[8] = 0;
        e[9] = 1;
        e[10] = 3;
        e[11] = 0;
        c.hitboxInset[3] = 2;
        // The controls test passes -100000 so the enemy stays put; enemyFires passes 8 so it
        // shoots within frames.
        c.actionTimer[3] = timer;
        c.enemyGone[3] = false;
        // Field 2 is cleared last, so the slot turns live only after every other field holds its
        // test value, while the game loop reads it from its own thread.
        e[2] = 0;
    }

    /** The enemy in slot 3 fires at the player on the next frames. */
    static void enemyFires() {
        placeEnemy(120, 70, -1, 8);
        // Returns once the enemy has left action -1 and its firing flag is down again.
        Phone.waitFor("the shot", () -> c.enemies[3][3] != -1 && !c.enemyFiring[3]);
    }

    @Test
    public void newGameFadesBriefsThenPlaysWithFullHealth() {
        Phone.toMainMenu();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the briefing", () -> c.state == 6);
        assertEquals(0, c.stage);
        // Pressed within the briefing's first second, so the key must be ignored.
        Phone.press(Phone.FIRE);
        assertEquals("no key is taken in the first second", 6, c.state);
        int revealed = c.briefingText.revealCount;
        Phone.waitFor("the story text to unfold", () -> c.briefingText.revealCount > revealed);
        // lineEnds[0] equal to the whole length means the objective shows complete on its first
        // line.
        assertEquals("the objective stands whole", c.objectiveText.textLength, c.objectiveText.lineEnds[0]);
        // Together with the earlier waits, this passes the one-second guard before the next key.
        Phone.sleep(700);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> c.state == 5);
        assertEquals(5, c.health);
        assertEquals(2, c.lives);
        assertEquals(5, c.grenades);
        assertNotNull(c.playerImage);
    }

    @Test
    public void controlsWalkRollAimShootAndThrow() {
        ensurePlaying();
        quietField();
        int x = c.playerX;
        // '4' as a key code walks like LEFT; playerState 3 then goes with facing left and -3 with
        // facing right.
        Phone.hold('4', 300);
        assertTrue("4 walks left", c.playerX < x);
        assertEquals(3, c.playerState);
        x = c.playerX;
        Phone.hold(Phone.RIGHT, 300);
        assertTrue("RIGHT walks right", c.playerX > x);
        assertEquals(-3, c.playerState);
        x = c.playerX;
        // '7' rolls left 40 px and '9' rolls right by the same 40, back to x.
        Phone.press('7');
        Phone.waitFor("the roll to end", () -> c.playerState == 3);
        assertEquals("a roll covers 40 px", x - 40, c.playerX);
        Phone.press('9');
        Phone.waitFor("the roll to end", () -> c.playerState == -3);
        assertEquals(x, c.playerX);

        int aim = c.aimY;
        Phone.hold('2', 300);
        assertTrue("2 raises the crosshair", c.aimY < aim);
        aim = c.aimY;
        Phone.hold(Phone.DOWN, 300);
        assertTrue("DOWN lowers it", c.aimY > aim);

        int kills = c.killCount;
        // Enemy planted at the player's x, 10 px above the crosshair, with a timer that keeps it
        // from acting during the test.
        placeEnemy(c.playerX, c.aimY - 10, -1, -100000);
        // Up to three shots, alternating '5' and FIRE, each with 400 ms to land; the loop stops
        // once action 3 shows the enemy dead.
        for (int shot = 0; shot < 3 && c.enemies[3][3] != 3; shot++) {
            Phone.press(shot % 2 == 0 ? '5' : Phone.FIRE);
            Phone.sleep(400);
        }
        assertEquals("the enemy at the crosshair dies", 3, c.enemies[3][3]);
        assertTrue(c.killCount > kills);

        c.grenades = 1;
        // Pressing '0' while '4' is held walks, and no grenade leaves.
        c.keyPressed('4');
        Phone.press('0');
        c.keyReleased('4');
        assertEquals("no grenade is spent while walking", 1, c.grenades);
        Phone.waitFor("the player to stand", () -> c.playerState == 3);
        Phone.press('0');
        // Field 2 at 0 in a grenade row means the grenade is in flight.
        Phone.waitFor("the last grenade to fly", () -> {
            for (int[] g : c.playerGrenades) {
                if (g[2] == 0) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(0, c.grenades);
        Phone.waitFor("it to burst", () -> c.grenadeExploding, 2000);
    }

    @Test
    public void enemiesWalkInAndTheirHitsCostHealthLivesAndTheGame() {
        ensurePlaying();
        // Slots 0 to 2 each hold one enemy, on rows y 44, 70 and 105.
        int[] rows = {44, 70, 105};
        Phone.waitFor("enemies on the three rows", () -> {
            for (int i = 0; i < 3; i++) {
                if (c.enemies[i][2] != 0 || c.enemies[i][1] != rows[i]) {
                    return false;
                }
            }
            return true;
        });

        enemyFires();
        boolean aimed = false;
        // Field 5 must match the player's x, and fields 3 and 4 give the x and y steps BulletAim
        // produced.
        for (int k = 0; k < 8; k++) {
            int[] b = c.enemyBullets[k];
            // A negative x step means the target lies left of the enemy at x 120; the y step is
            // never mirrored and stays positive.
            aimed |= c.bulletActive[k] && b[5] == c.playerX && b[3] < 0 && b[4] > 0;
        }
        assertTrue("a bullet steps left towards the player and down", aimed);
        Phone.waitFor("a hit", () -> c.health < 5);

        Phone.waitFor("the hurt time to pass", () -> !c.playerHurt);
        // With 1 health the next hit costs a life and refills health to 5.
        c.health = 1;
        int lives = c.lives;
        enemyFires();
        Phone.waitFor("a life lost", () -> c.lives == lives - 1);
        assertEquals(5, c.health);

        Phone.waitFor("the hurt time to pass", () -> !c.playerHurt);
        // No lives left, so this hit ends the game in state 7; FIRE then returns to the menu with
        // stage reset to 0.
        c.lives = 0;
        c.health = 1;
        enemyFires();
        Phone.waitFor("game over", () -> c.state == 7);
        Phone.press(Phone.FIRE);
        assertEquals(3, c.state);
        assertEquals(0, c.stage);
    }

    @Test
    public void dropsAreTakenByWalkingIntoThem() {
        ensurePlaying();
        quietField();
        // The drop at x 100 lands 60 px from the player at x 40, out of reach while he stands.
        c.playerX = 40;
        c.health = 2;
        c.itemY = 0;
        c.itemX = 100;
        c.healthDropping = true;
        // Waits until the drop's y reaches 174, where the test treats it as landed.
        Phone.waitFor("the drop to land", () -> c.itemY >= 174);
        assertEquals("a drop out of reach stays", 2, c.health);
        // A second of walking right carries the player onto it: 2 + 3 = 5.
        Phone.hold(Phone.RIGHT, 1000);
        assertEquals("health rises by 3", 5, c.health);

        c.scatterGunActive = false;
        c.itemY = 0;
        // Dropped 50 px to the left. scatterGunActive was cleared just before, so picking the drop
        // up shows as it turning true.
        c.itemX = c.playerX - 50;
        c.scatterGunDropping = true;
        Phone.waitFor("the drop to land", () -> c.itemY >= 174);
        Phone.hold(Phone.LEFT, 1000);
        assertTrue(c.scatterGunActive);
        assertEquals(100, c.scatterAmmo);

        int grenades = c.grenades;
        c.itemY = 0;
        c.itemX = c.playerX + 40;
        c.grenadeDropping = true;
        Phone.waitFor("the drop to land", () -> c.itemY >= 174);
        // '6' walks right like RIGHT.
        Phone.hold('6', 1000);
        assertEquals(grenades + 1, c.grenades);
    }

    @Test
    public void pauseMenuResumesSetsSoundHelpsAndLeaves() {
        ensurePlaying();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, c.state);
        // The pause menu opens on item 0; the third opening below relies on that for UP to reach
        // item 3.
        assertEquals(0, c.pauseMenuIndex);
        int stageTime = c.frameCounter;
        Phone.sleep(300);
        assertEquals("the stage time stands still", stageTime, c.frameCounter);
        Phone.press(Phone.UP);
        assertEquals("UP wraps to the last item", 3, c.pauseMenuIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("resume", 5, c.state);

        Phone.press(Phone.LEFT_SOFT);
        // Item 1 opens the sound screen and item 2 Help. Back from either returns to the pause
        // menu with its cursor kept, so one more DOWN reaches item 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(17, c.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, c.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, c.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, c.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("right soft resumes", 5, c.state);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("back to the main menu", 3, c.state);
    }

    /** A new game once kept the sniper and helicopter tallies of the game before. */
    @Test
    public void newGameClearsSniperAndHelicopterTallies() {
        ensurePlaying();
        // Non-zero tallies from a game in play, which starting a new game must reset.
        c.snipersKilled = 1;
        c.helicoptersDowned = 2;
        Phone.toMainMenu();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the briefing", () -> c.state == 6);
        assertEquals(0, c.snipersKilled);
        assertEquals(0, c.helicoptersDowned);
    }

    /** Paging the instructions and going back once stopped the game at the next briefing. */
    @Test
    public void briefingAfterPagedInstructionsShowsItsObjective() {
        Phone.toMainMenu();
        Phone.pageTheInstructions();
        assertEquals(3, c.state);
        // pageTheInstructions left the main cursor on Help, item 2; two UPs return it to the first
        // item, which starts a game.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the briefing", () -> c.state == 6);
        Phone.assertTheBriefingShowsItsObjective();
    }

    @Test
    public void enemyAimStepsTowardsThePlayerAndDown() {
        BulletAim aim = new BulletAim(c);
        // subX = |100 - 50 - 6| = 44 and subY = |60 - 146 - 15| = 101, so ratio = 101000 / 44 =
        // 2295. The table row found gives steps -2 and 7, with x negative because the start lies
        // right of the target.
        aim.aim(100, 60, 50);
        assertEquals(-2, aim.getStepX());
        assertEquals(7, aim.getStepY());
        // subX = |12 - 50 - 6| = 44 again, so the same table row is used, but the start lies left
        // of the target and the x step stays positive.
        aim.aim(12, 60, 50);
        assertEquals("a target to the right", 2, aim.getStepX());
        assertEquals(7, aim.getStepY());
        // subX = |56 - 50 - 6| = 0 skips the table: speedScale 1000 and slope 0 give steps 0 and 8
        // * 1000 / 1000 = 8.
        aim.aim(56, 60, 50);
        assertEquals("straight down", 0, aim.getStepX());
        assertEquals(8, aim.getStepY());
    }
}
