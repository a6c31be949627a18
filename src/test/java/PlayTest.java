/*
 * Plays stage one on the running game loop with real keys, so every wait is measured in wall-clock
 * time. The tests run in name order, and each one carries on from the state the one before it
 * left. Any set-up that must not race the loop happens inside Phone.whilePaused, which stops time,
 * makes the change and then resumes. The checks read fields of the canvas and its actors. The
 * later tests jump to stage 3, pause both through the soft keys and through the host, and check
 * that time stops and starts again.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Play, fights, scrolling and both kinds of pause, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void launch() {
        // Unlike MenuTest, this waits all the way to the main menu, so the first SELECT starts a
        // game at once.
        Phone.startToMenu();
    }

    /**
     * Reads one pixel of an image that is already drawn, with the alpha byte masked off.
     */
    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Holds the key for the given time, then releases it. The sleep inside release lets the loop
     * see the key go up before the next step.
     */
    private static void hold(int key, long millis) {
        Phone.display().keyPressed(key);
        Phone.sleep(millis);
        Phone.release(key);
    }

    @Test
    public void a_startBeginsStageOneAndThePlayerIsInHand() {
        // The menu selection is still 0 from launch, so SELECT starts a new game.
        Phone.tap(Phone.SELECT);
        assertFalse(Phone.bool("inMenu"));
        assertEquals(1, Phone.num("stageNumber"));
        Phone.waitUntil("the ready banner", () -> Phone.num("readyTimer") > 5, 2000);
        Phone.waitUntil("the player to wake after the opening fade", () -> Phone.player().actionId == Phone.STAND, 6000);
        assertEquals(0, Phone.num("fadeInTimer"));
        // The frame checks run while the game is paused, so nothing is redrawn between the reads.
        // Each check compares one pixel of the frame image with the first pixel of the image
        // expected there. The lives digit is 9 because a new game starts with nine lives, and the
        // score digit is 0.
        Phone.whilePaused(() -> {
            Image frame = (Image) Phone.get("frameImage");
            assertEquals("area label", pixel(Phone.canvas.getImage(51), 0, 0), pixel(frame, 31, 6));
            assertEquals("lives digit", pixel(((Image[]) Phone.get("scoreDigits"))[9], 0, 0), pixel(frame, 74, 28));
            assertEquals("score digit", pixel(((Image[]) Phone.get("scoreDigits"))[0], 0, 0), pixel(frame, 9, 303));
            // Both sides are masked down to the high bits of each channel, so a colour stored with
            // fewer bits still matches.
            assertEquals("hp bar", 0xf9f400 & 0xf8fcf8, pixel(frame, 43, 45) & 0xf8fcf8);
            Phone.standAlone();
        });
        GameCanvas.Actor p = Phone.player();
        int x = p.x;
        hold(Phone.RIGHT, 2500);
        assertTrue("walks right", p.x > x + 60);
        assertEquals(1, p.facing);
        assertTrue("the camera follows", Phone.num("cameraX") > 50);
        // The camera keeps the player about 120 pixels from its left edge, give or take 10.
        assertTrue(Math.abs(p.x - 120 - Phone.num("cameraX")) <= 10);
        x = p.x;
        hold(Phone.KEY4, 400);
        assertTrue("4 walks left", p.x < x);
        assertEquals(-1, p.facing);
        int y = p.y;
        hold(Phone.KEY8, 300);
        assertTrue("8 walks down", p.y > y);

        // The key is held until the jump is seen, then released, and the test waits for the player
        // to stand again before the attack.
        Phone.display().keyPressed(Phone.KEY0);
        Phone.waitUntil("a jump", () -> p.actionId == Phone.JUMP && p.z < 0, 1000);
        Phone.release(Phone.KEY0);
        Phone.waitUntil("landing", () -> p.actionId == Phone.STAND, 2000);

        // SELECT is held rather than tapped: the first attack starts, and holding the key on
        // chains a second attack.
        Phone.display().keyPressed(Phone.SELECT);
        Phone.waitUntil("an attack", () -> p.actionId == Phone.ATTACK, 1000);
        Phone.waitUntil("the held key chains a second attack", () -> p.actionId == Phone.CHAIN, 2000);
        Phone.release(Phone.SELECT);
        Phone.waitUntil("the attack to end", () -> p.actionId == Phone.STAND, 2000);

        // This is a press and release 100 ms apart, followed by a second press 100 ms later. That
        // is quick enough to count as a double tap and start a dash.
        Phone.display().keyPressed(Phone.LEFT);
        Phone.sleep(100);
        Phone.display().keyReleased(Phone.LEFT);
        Phone.sleep(100);
        Phone.display().keyPressed(Phone.LEFT);
        Phone.waitUntil("a dash on the double tap", () -> p.actionId == Phone.DASH, 1000);
        Phone.release(Phone.LEFT);
    }

    @Test
    public void b_enemiesWakeAsThePlayerNearsAndDieOfHits() {
        GameCanvas.Actor p = Phone.player();
        // Single-element arrays let the lambdas run inside whilePaused hand back the actors they
        // create.
        GameCanvas.Actor[] far = new GameCanvas.Actor[1];
        Phone.waitUntil("the player in hand", () -> p.actionId == Phone.STAND, 2000);
        Phone.whilePaused(() -> {
            Phone.standAlone();
            // The enemy is placed 170 pixels ahead but never put into its type's state, so it
            // stays in WAIT until the player comes near.
            far[0] = Phone.actors()[Phone.canvas.spawnMonster(p.x + 170, p.y, 0, 302, 121)];
        });
        Phone.sleep(500);
        assertEquals("asleep while the player is far", Phone.WAIT, far[0].actionId);
        Phone.display().keyPressed(Phone.RIGHT);
        // Waking puts the enemy into the state numbered like its type, 302.
        Phone.waitUntil("the enemy to wake", () -> far[0].actionId == 302, 3000);
        Phone.release(Phone.RIGHT);
        // The enemy woke with less than 120 pixels between it and the player.
        assertTrue(far[0].x - p.x < 120);

        int score = Phone.num("score");
        GameCanvas.Actor[] near = new GameCanvas.Actor[1];
        Phone.whilePaused(() -> {
            Phone.standAlone();
            p.facing = 1;
            // An enemy reeling from earlier hits, at arm's length: one more hit knocks it out.
            near[0] = Phone.enemy(301, 30, 10, 20);
            // The HURT state comes on top of low hp and armour, so the next KEY5 hit knocks the
            // enemy down.
            Phone.canvas.setActorState(near[0], Phone.HURT);
        });
        Phone.display().keyPressed(Phone.KEY5);
        Phone.waitUntil("the enemy knocked down", () -> near[0].actionId == Phone.KNOCKDOWN, 3000);
        Phone.release(Phone.KEY5);
        assertEquals(0, near[0].hp);
        Phone.waitUntil("the enemy removed", () -> near[0].actionId == 0, 4000);
        // A type 301 kill scores 50, and the score counts only once the enemy has been removed.
        assertEquals(score + 50, Phone.num("score"));
    }

    @Test
    public void c_clearingEnemiesScrollsOnAndTheScriptPlacesMore() {
        Phone.whilePaused(Phone::standAlone);
        // The front lane, below the raised ground, runs clear to the end of stage 1.
        hold(Phone.DOWN, 1200);
        int story = Phone.num("nextStoryX");
        Phone.display().keyPressed(Phone.RIGHT);
        long end = System.currentTimeMillis() + 8000;
        boolean placed = false;
        // Scans the actors until a live enemy is found after the story marker has moved past its
        // starting value, with up to 8 s of walking right.
        while (!placed && System.currentTimeMillis() < end) {
            for (GameCanvas.Actor a : Phone.actors())
                placed |= a.team == 2 && a.hp > 0 && Phone.num("nextStoryX") > story;
            Phone.sleep(20);
        }
        Phone.release(Phone.RIGHT);
        assertTrue("the script placed the next enemies", placed);

        // The stage is switched while paused, so the first check of the camera starts from the new
        // stage.
        Phone.whilePaused(() -> Phone.canvas.initStage(3));
        int cameraX = Phone.num("cameraX");
        Phone.sleep(1000);
        // No key is held, yet the camera moves more than 10 pixels in one second.
        assertTrue("stage 3 scrolls by itself", Phone.num("cameraX") > cameraX + 10);
    }

    @Test
    public void d_pauseStopsTimeAndLeavesForTheMenu() {
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue(Phone.bool("paused"));
        int frame = Phone.num("frameCounter");
        Phone.sleep(300);
        assertEquals("time stops", frame, Phone.num("frameCounter"));
        Phone.tap(Phone.SOFT_LEFT);
        assertFalse(Phone.bool("paused"));
        Phone.sleep(200);
        assertTrue(Phone.num("frameCounter") > frame);
        // Pauses again, then sets lives and score to values a new game would not have, so the
        // reset can be seen.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.set("playerLives", 4);
        Phone.set("score", 1250);
        // A second SOFT_RIGHT while paused leaves for the menu, which still shows stage 3 until a
        // new game starts.
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue(Phone.bool("inMenu"));
        assertEquals(3, Phone.num("stageNumber"));
        Phone.tap(Phone.SELECT);
        assertFalse(Phone.bool("inMenu"));
        assertEquals(1, Phone.num("stageNumber"));
        assertEquals("a fresh game", 9, Phone.num("playerLives"));
        assertEquals(0, Phone.num("score"));
    }

    @Test
    public void e_thePhonesPauseKeepsTheGamePaused() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // The host's pause sets the game's paused flag, and the host's resume does not clear it,
        // so only SOFT_LEFT starts play again.
        host.pauseApp();
        assertTrue(Phone.bool("paused"));
        host.startApp();
        Phone.sleep(200);
        assertSame(Phone.canvas, Phone.display().getCurrent());
        assertTrue("still paused", Phone.bool("paused"));
        Phone.tap(Phone.SOFT_LEFT);
        assertFalse(Phone.bool("paused"));

        // Showing another screen hides the canvas, and the game pauses on its own. Coming back to
        // the canvas leaves it paused until SOFT_LEFT.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitUntil("hideNotify to pause", () -> Phone.bool("paused"), 2000);
        Phone.display().setCurrent(Phone.canvas);
        Phone.sleep(200);
        Phone.tap(Phone.SOFT_LEFT);
        assertFalse(Phone.bool("paused"));
        int frame = Phone.num("frameCounter");
        Phone.sleep(200);
        assertTrue(Phone.num("frameCounter") > frame);
    }
}
