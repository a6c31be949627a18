/*
 * Checks combat, scoring, scrolling, stage scripting, pits, enemy positioning, pause and jump
 * input as exact numbers. It does this by stopping the game loop and stepping the canvas by hand.
 * Each step is a call to paint through Phone.tick. Shots go straight through spawnShot and
 * resolveHits, and keys go to the canvas's own keyPressed and keyReleased, so real time never
 * matters. The game's random source is re-seeded before each test, and every test starts its stage
 * afresh through stage(). The order of the tests is not fixed, so each one sets up what it needs
 * itself.
 */
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that play rests on. The game loop is stopped after loading, and each test runs the
 * ticks itself through paint, so that every step is the same each run.
 */
public class RulesTest {

    private static GameCanvas game;

    @BeforeClass
    public static void launch() {
        Phone.startToMenu();
        game = Phone.canvas;
        // With runFlag cleared the game loop stops. The sleep gives the loop time to see the flag
        // before the tests start stepping the canvas themselves.
        Phone.set("runFlag", false);
        Phone.sleep(300);
    }

    @Before
    public void sameDice() {
        // The same seed before every test makes each random choice in the game repeat from run to
        // run.
        Phone.set("random", new Random(7));
    }

    /** Begins a stage, ticks until the player is in hand and takes the enemies off. */
    private static GameCanvas.Actor stage(int n) {
        // These two flags are reset because a test can leave them set:
        // pauseStopsTimeAndDropsHeldKeys ends in the menu, and ticks do nothing while paused.
        Phone.set("inMenu", false);
        Phone.set("paused", false);
        game.initStage(n);
        // Steps up to 200 ticks, until the player stands with no cooldown left and so will take
        // input and hits.
        tickUntil("the player in hand", () -> Phone.player().actionId == Phone.STAND && Phone.player().cooldown == 0, 200);
        Phone.clearEnemies();
        return Phone.player();
    }

    /**
     * Places a shot dx pixels from the actor, 20 above its height, for the given team. It sets the
     * damage dealt to hp and to armour, then resolves hits at once without a tick.
     */
    private static void shoot(GameCanvas.Actor at, int dx, int team, int damage, int shieldDamage) {
        GameCanvas.Shot s = ((GameCanvas.Shot[]) Phone.get("shots"))[game.spawnShot(at.x + dx, at.y, at.z - 20, team)];
        s.damage = damage;
        s.shieldDamage = shieldDamage;
        game.resolveHits();
    }

    private static void tickUntil(String what, BooleanSupplier done, int ticks) {
        // Stops as soon as the condition holds, so the tick count is only a ceiling, and then
        // fails if the condition never became true.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++)
            Phone.tick(1);
        assertTrue("no " + what + " in " + ticks + " ticks", done.getAsBoolean());
    }

    @Test
    public void hitsWearArmourDownThenKnockDown() {
        GameCanvas.Actor p = stage(1);
        GameCanvas.Actor e = Phone.enemy(301, 30, 40, 100);
        // A team 1 shot from 5 pixels to the right takes armour from 100 to 60 and hp from 40 to
        // 30, and turns the enemy to face right.
        shoot(e, 5, 1, 10, 40);
        assertEquals(60, e.armor);
        assertEquals(30, e.hp);
        assertEquals(Phone.HURT, e.actionId);
        assertEquals("turned toward the shot", 1, e.facing);

        // The enemy is team 2, so this shot passes through it and takes the player's hp from 300
        // to 290.
        shoot(e, 0, 2, 10, 40);
        assertEquals("a shot passes its own team", 60, e.armor);
        assertEquals("and hurts the other", 290, p.hp);
        assertEquals(Phone.HURT, p.actionId);
        e.cooldown = 1;
        shoot(e, 0, 1, 10, 40);
        assertEquals("cooldown shields", 60, e.armor);
        e.cooldown = 0;

        // This waits for the hurt enemy to go back to its own state, 301, since only then do the
        // next two hits count.
        tickUntil("recovery", () -> e.actionId == 301, 10);
        // Two more hits take armour from 60 to 20 to -20 and hp from 30 to 20 to 10.
        shoot(e, 0, 1, 10, 40);
        shoot(e, 0, 1, 10, 40);
        assertEquals(-20, e.armor);
        Phone.tick(1);
        assertEquals("no armour left knocks it down", Phone.KNOCKDOWN, e.actionId);
        Phone.tick(1);
        // One tick after the knockdown, armour is back to 100, while hp stays at 10.
        assertEquals(100, e.armor);
        tickUntil("standing up with hp left", () -> e.actionId == 301, 60);
        assertEquals(10, e.hp);

        Phone.tick(2);
        // Damage of 100 against 10 hp leaves 0, not -90.
        shoot(e, 0, 1, 100, 0);
        assertEquals("hp stops at 0", 0, e.hp);
    }

    @Test
    public void aKillScoresFiftyBelowType303AndThreeHundredFromIt() {
        stage(1);
        int score = Phone.num("score");
        // The two enemies stand 60 pixels apart, so each shot hits only the one it is aimed at.
        GameCanvas.Actor small = Phone.enemy(302, 30, 10, 20);
        GameCanvas.Actor big = Phone.enemy(303, 90, 10, 20);
        shoot(small, 0, 1, 10, 40);
        shoot(big, 0, 1, 10, 40);
        tickUntil("both removed", () -> small.actionId == 0 && big.actionId == 0, 80);
        // One kill below type 303 scores 50, and one kill of type 303 scores 300, which makes 350.
        assertEquals(score + 350, Phone.num("score"));
    }

    @Test
    public void theScrollLimitHoldsWhileEnemiesAreAwake() {
        GameCanvas.Actor p = stage(1);
        // The long cooldown shields the player from hits for the whole test, as cooldown shielded
        // the enemy in the armour test.
        p.cooldown = 10000;
        p.y = 260;
        // One enemy behind the player is enough to hold the scroll limit while RIGHT is held for
        // 80 ticks.
        GameCanvas.Actor e = Phone.enemy(301, -40, 40, 100);
        game.keyPressed(Phone.RIGHT);
        Phone.tick(80);
        assertEquals(200, Phone.num("nextStoryX"));
        assertEquals(200, Phone.num("scrollLimitX"));
        assertTrue("held at the limit", Phone.num("cameraX") <= 210);
        assertEquals(1, game.countEnemies());

        // Removing that last enemy lets the next rebuild move the story marker on, raise the limit
        // and place the next enemies.
        game.setActorState(e, 0);
        tickUntil("the next rebuild", () -> Phone.num("nextStoryX") > 200, 40);
        assertTrue(Phone.num("scrollLimitX") > 200);
        boolean placed = false;
        for (GameCanvas.Actor a : Phone.actors())
            placed |= a.team == 2 && a.hp > 0;
        assertTrue("the script placed the next enemies", placed);
        game.keyReleased(Phone.RIGHT);

        Phone.clearEnemies();
        // With no enemies left and the marker set to 900, the limit jumps to 1010 within 10 ticks.
        Phone.set("nextStoryX", 900);
        Phone.tick(10);
        assertEquals("snaps to the stage's end", 1010, Phone.num("scrollLimitX"));
    }

    @Test
    public void theStageScriptPlacesEachPieceOnce() {
        stage(1);
        byte[][] floor = (byte[][]) Phone.get("floorMap");
        assertEquals("ground opened by scenery", 0, floor[5][19]);
        assertEquals(-100, floor[5][18]);
        assertEquals("raised ground", -2, floor[18][19]);
        int effects = Phone.num("effectCount");
        // Counts the actors holding a script slot. A rebuild should leave this count the same.
        int placed = 0;
        for (GameCanvas.Actor a : Phone.actors())
            if (a.slot > 0)
                placed++;
        // Picks a team 0 piece of type 301 that has a script slot, and frees it so that only this
        // piece should be placed again.
        GameCanvas.Actor freed = null;
        for (GameCanvas.Actor a : Phone.actors())
            if (a.team == 0 && a.slot > 0 && a.type == 301)
                freed = a;
        game.releaseActor(freed);
        game.buildStage();
        int again = 0;
        for (GameCanvas.Actor a : Phone.actors())
            if (a.slot > 0)
                again++;
        assertEquals("a rebuild places only the freed piece again", placed, again);
        assertEquals(effects, Phone.num("effectCount"));
        // Loading a resource that is not there gives null rather than an exception.
        assertNull(game.loadImage("/missing.png"));
    }

    @Test
    public void theBossPhaseClearsWhenNoType303To306IsLeft() {
        GameCanvas.Actor p = stage(1);
        p.cooldown = 10000;
        GameCanvas.Actor boss = Phone.enemy(303, 40, 10, 20);
        // Setting the camera's maximum 290 pixels past the camera puts it near the end, which
        // starts the boss phase on the next tick.
        Phone.set("cameraMaxX", Phone.num("cameraX") + 290);
        int score = Phone.num("score");
        Phone.tick(1);
        assertEquals("the boss phase begins near the end", 1, Phone.num("bossPhase"));
        // Each type in turn is the last one standing while the one before it falls.
        for (int type = 304; type <= 307; type++) {
            // The types 304, 305 and 306 are placed in turn, and then a second 303 for the last
            // pass. Even types go at 110 and odd ones at 40, so each newcomer stands 70 pixels
            // from the shot that hits the boss before it.
            GameCanvas.Actor next = Phone.enemy(type == 307 ? 303 : type, type % 2 == 0 ? 110 : 40, 10, 20);
            shoot(boss, 0, 1, 10, 40);
            Phone.tick(1);
            assertEquals(Phone.KNOCKDOWN, boss.actionId);
            assertEquals("type " + next.type + " is left", 0, Phone.num("clearTimer"));
            boss = next;
        }
        // Knocking down the last 303 leaves none of types 303 to 306, so the clear timer starts
        // and the score rises by 1000.
        shoot(boss, 0, 1, 10, 40);
        Phone.tick(1);
        assertTrue(Phone.num("clearTimer") > 0);
        assertEquals(score + 1000, Phone.num("score"));
        tickUntil("stage 2", () -> Phone.num("stageNumber") == 2, 120);
    }

    @Test
    public void pitsTakeActorsOutAndThePlayerLosesALife() {
        GameCanvas.Actor p = stage(2);
        GameCanvas.Actor e = Phone.enemy(301, 60, 40, 100);
        // The enemy is moved to y 300 so that it ends up in the pit too.
        e.y = 300;
        // DOWN is held until the player starts to fall, then let go. The pit then takes the
        // player, and a life is lost.
        game.keyPressed(Phone.DOWN);
        tickUntil("a fall", () -> p.actionId == Phone.FALL, 20);
        game.keyReleased(Phone.DOWN);
        tickUntil("landing in the pit", () -> p.actionId == Phone.PIT, 20);
        tickUntil("the enemy dropping out", () -> e.actionId == 0, 30);
        tickUntil("a life lost", () -> Phone.num("playerLives") == 8, 10);
        tickUntil("the stage restarting", () -> Phone.num("readyTimer") > 0, 30);
        assertEquals(2, Phone.num("stageNumber"));

        // This time the player is knocked out by a team 2 shot while falling. Hitting 0 hp and
        // landing in the pit together must cost just one life.
        GameCanvas.Actor q = stage(2);
        int lives = Phone.num("playerLives");
        q.hp = 10;
        q.armor = 20;
        game.keyPressed(Phone.DOWN);
        tickUntil("a fall", () -> q.actionId == Phone.FALL, 20);
        game.keyReleased(Phone.DOWN);
        shoot(q, 0, 2, 10, 40);
        tickUntil("the knocked-out player landing in the pit", () -> q.actionId == Phone.PIT, 30);
        tickUntil("the stage restarting", () -> Phone.num("readyTimer") > 0, 40);
        assertEquals("one life for one knockout into a pit", lives - 1, Phone.num("playerLives"));

        GameCanvas.Actor m = stage(1);
        GameCanvas.Actor jumper = Phone.enemy(301, 78, 40, 100);
        // The enemy is set 10 pixels behind the player's line with its step set to 3, so the next
        // move runs into a ledge.
        jumper.y = m.y - 10;
        jumper.dx = 3;
        game.moveActor(jumper, 3, 1);
        assertEquals("a ledge ahead starts a jump", Phone.JUMP, jumper.actionId);
    }

    @Test
    public void anEnemyTakesTheSideTheCountGivesIt() {
        GameCanvas.Actor p = stage(1);
        // The enemy being moved starts on side 0, and the four placed next are all marked side -1.
        GameCanvas.Actor m = Phone.enemy(301, -70, 40, 100);
        p.side = m.side = 0;
        for (int i = 0; i < 4; i++)
            Phone.enemy(301, 60, 40, 100).side = -1;
        // The two cycle counters are pinned, so this move does not depend on how many ticks ran
        // before it.
        Phone.set("cycle20", 1);
        Phone.set("cycle5", 2);
        game.moveActor(m, 3, 1);
        assertEquals("more hold the left, so it takes the right", 1, m.side);
        // The target lies 80 to 109 pixels right of the player, and the enemy starts moving toward
        // it.
        assertTrue(m.target_x >= p.x + 80 && m.target_x < p.x + 110);
        assertTrue(m.dx > 0);

        Phone.clearEnemies();
        GameCanvas.Actor n = Phone.enemy(301, 40, 40, 100);
        n.side = 0;
        for (int i = 0; i < 4; i++)
            Phone.enemy(301, -60, 40, 100).side = 1;
        game.moveActor(n, 3, 1);
        assertEquals("more hold the right, so it takes the left", -1, n.side);
        // On the left side the target lies 51 to 80 pixels left of the player.
        assertTrue(n.target_x >= p.x - 80 && n.target_x < p.x - 50);
    }

    @Test
    public void pauseStopsTimeAndDropsHeldKeys() {
        GameCanvas.Actor p = stage(1);
        Phone.set("inMenu", true);
        game.pauseGame();
        assertFalse("no pause in the menu", Phone.bool("paused"));
        Phone.set("inMenu", false);
        // RIGHT is still held when the game pauses, so this checks both that time stops and that
        // the pause lets go of the key.
        game.keyPressed(Phone.RIGHT);
        game.pauseGame();
        int frame = Phone.num("frameCounter");
        int x = p.x;
        Phone.tick(5);
        assertEquals(frame, Phone.num("frameCounter"));
        game.keyPressed(Phone.SOFT_LEFT);
        Phone.tick(5);
        // After resuming, 5 ticks pass without the player moving, because the held RIGHT was
        // dropped by the pause.
        assertEquals("the held key was let go", x, p.x);
        // The first SOFT_RIGHT pauses, and the second leaves for the menu. The menu flag stays
        // set, and the next test's stage() clears it.
        game.keyPressed(Phone.SOFT_RIGHT);
        game.keyPressed(Phone.SOFT_RIGHT);
        assertTrue(Phone.bool("inMenu"));
    }

    @Test
    public void jumpsGoTheirWayAndOnlyAQuickDoubleTapDashes() {
        GameCanvas.Actor p = stage(1);
        // KEY1 jumps to the left and KEY3 to the right. The facing is set by the time the key is
        // released after one tick.
        game.keyPressed(Phone.KEY1);
        Phone.tick(1);
        game.keyReleased(Phone.KEY1);
        assertEquals(Phone.JUMP, p.actionId);
        assertEquals(-1, p.facing);
        tickUntil("landing", () -> p.actionId == Phone.STAND, 30);
        game.keyPressed(Phone.KEY3);
        Phone.tick(1);
        game.keyReleased(Phone.KEY3);
        assertEquals(1, p.facing);
        tickUntil("landing", () -> p.actionId == Phone.STAND, 30);

        // The first tap is followed by 10 ticks before the second press, which is too slow, so the
        // player only walks.
        game.keyPressed(Phone.RIGHT);
        Phone.tick(1);
        game.keyReleased(Phone.RIGHT);
        Phone.tick(10);
        game.keyPressed(Phone.RIGHT);
        Phone.tick(1);
        assertEquals("a slow second tap walks", Phone.STAND, p.actionId);
        game.keyReleased(Phone.RIGHT);
        // This time only 3 ticks pass between the taps, so the player dashes.
        Phone.tick(3);
        game.keyPressed(Phone.RIGHT);
        Phone.tick(1);
        game.keyReleased(Phone.RIGHT);
        assertEquals(Phone.DASH, p.actionId);
    }
}
