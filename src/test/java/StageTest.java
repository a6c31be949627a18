/*
 * Runs the end-of-game paths on the live game loop, in name order. These are a stage clear once
 * the last boss falls, the ending after stage 5 that returns to the menu with a fresh game, and
 * lives running out to game over. Each case is set up inside Phone.whilePaused so the change lands
 * on a still game. After that, the player's KEY5 attack or an enemy-team shot does the rest while
 * the test waits on the game's timers.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Stage clear, the ending, and losing lives down to game over, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    @BeforeClass
    public static void launch() {
        Phone.startToMenu();
    }

    private static void playerInHand() {
        Phone.waitUntil("the player in hand", () -> Phone.player().actionId == Phone.STAND, 6000);
        Phone.sleep(500);
    }

    /** The boss phase has begun and its last boss, of the type given, is one hit from death. */
    private static GameCanvas.Actor lastBoss(int type, Runnable more) {
        // This single-element array lets the lambda run inside whilePaused hand back the boss it
        // creates.
        GameCanvas.Actor[] boss = new GameCanvas.Actor[1];
        Phone.whilePaused(() -> {
            Phone.standAlone().facing = 1;
            boss[0] = Phone.enemy(type, 30, 10, 20);
            Phone.canvas.setActorState(boss[0], Phone.HURT);
            // Forcing the boss phase on means this boss's knockdown ends the stage.
            Phone.set("bossPhase", 1);
            // Any extra set-up runs in the same pause, before play resumes.
            more.run();
        });
        return boss[0];
    }

    private static void knockOut(GameCanvas.Actor p) {
        Phone.whilePaused(() -> {
            Phone.standAlone();
            // Low hp and armour mean the team 2 shot placed on the player knocks him out as soon
            // as play resumes.
            p.hp = 10;
            p.armor = 20;
            Phone.canvas.spawnShot(p.x, p.y, p.z - 20, 2);
        });
    }

    @Test
    public void a_theLastBossDownClearsTheStage() {
        Phone.tap(Phone.SELECT);
        playerInHand();
        int score = Phone.num("score");
        GameCanvas.Actor[] sleeper = new GameCanvas.Actor[1];
        // Also places a second enemy 200 pixels ahead, which is never woken, to check what the
        // stage clear does to enemies still standing.
        GameCanvas.Actor boss = lastBoss(303, () -> sleeper[0] = Phone.actors()[Phone.canvas.spawnMonster(Phone.player().x + 200, Phone.player().y, 0, 301, 121)]);
        Phone.display().keyPressed(Phone.KEY5);
        Phone.waitUntil("the stage-clear banner", () -> Phone.num("clearTimer") > 0, 3000);
        Phone.release(Phone.KEY5);
        assertEquals(0, boss.hp);
        assertEquals(score + 1000, Phone.num("score"));
        // The stage clear turns the remaining enemies to team 0 and knocks them down.
        assertEquals("the rest are knocked out", 0, sleeper[0].team);
        assertEquals(Phone.KNOCKDOWN, sleeper[0].actionId);
        // The clear timer is back to 0 once stage 2 has begun with its ready banner.
        Phone.waitUntil("stage 2", () -> Phone.num("stageNumber") == 2 && Phone.num("readyTimer") > 0, 10000);
        assertEquals(0, Phone.num("clearTimer"));
    }

    @Test
    public void b_clearingStageFiveShowsTheEndingThenAFreshGame() {
        Phone.whilePaused(() -> Phone.canvas.initStage(5));
        playerInHand();
        // A type 306 boss, one hit from death, ends stage 5.
        lastBoss(306, () -> { });
        Phone.display().keyPressed(Phone.KEY5);
        Phone.waitUntil("the stage-clear banner", () -> Phone.num("clearTimer") > 0, 3000);
        Phone.release(Phone.KEY5);
        Phone.waitUntil("the congratulations", () -> Phone.num("endingTimer") > 0, 10000);
        // The stage number stays 5 while the ending shows. A new game then resets lives to 9,
        // score to 0 and stage to 1.
        assertEquals(5, Phone.num("stageNumber"));
        Phone.waitUntil("the menu", () -> Phone.bool("inMenu"), 8000);
        assertEquals(9, Phone.num("playerLives"));
        assertEquals(0, Phone.num("score"));
        assertEquals(1, Phone.num("stageNumber"));
    }

    @Test
    public void c_hpZeroCostsALifeAndTheLastOneEndsTheGame() {
        Phone.tap(Phone.SELECT);
        playerInHand();
        knockOut(Phone.player());
        // A knockout takes lives from 9 to 8, and the stage restarts with hp back at 300.
        Phone.waitUntil("a life lost", () -> Phone.num("playerLives") == 8, 4000);
        assertEquals(Phone.KNOCKDOWN, Phone.player().actionId);
        Phone.waitUntil("the stage restarted", () -> Phone.player().hp == 300 && Phone.num("readyTimer") > 0, 4000);
        assertEquals(1, Phone.num("stageNumber"));

        playerInHand();
        // With one life left, the next knockout ends the game. Lives show 0 on the game-over
        // banner, then go back to 9 in the menu.
        Phone.whilePaused(() -> Phone.set("playerLives", 1));
        knockOut(Phone.player());
        Phone.waitUntil("the game-over banner", () -> Phone.num("gameOverTimer") > 5, 4000);
        assertEquals(0, Phone.num("playerLives"));
        Phone.waitUntil("the menu", () -> Phone.bool("inMenu"), 6000);
        assertEquals(9, Phone.num("playerLives"));
        assertEquals(0, Phone.num("score"));
    }
}
