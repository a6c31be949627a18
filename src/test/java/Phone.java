import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts RollerMIDlet in MicroEmulator's headless host, once per JVM, sends keys through the
 * host's display and reads and sets the game's fields.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY0 = 48, KEY1 = 49, KEY3 = 51, KEY4 = 52, KEY5 = 53, KEY8 = 56;
    static final int STAND = 1, WAIT = 101, FALL = 201, ATTACK = 202, PIT = 203, JUMP = 204, DASH = 205,
            CHAIN = 206, HURT = 207, KNOCKDOWN = 208;

    static GameCanvas canvas;
    private static Graphics screen;

    static GameCanvas start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RollerMIDlet"});
        waitUntil("the game canvas is shown", () -> display().getCurrent() instanceof GameCanvas, 5000);
        canvas = (GameCanvas) display().getCurrent();
        return canvas;
    }

    static void startToMenu() {
        start();
        waitUntil("the main menu", () -> bool("inMenu"), 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
        sleep(150);
    }

    static void release(int key) {
        display().keyReleased(key);
        sleep(150);
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    /**
     * Pauses play with the right soft key, runs the setup on a still game, and sends the left soft
     * key to resume: a key sent right after it reaches the game on the first tick of play.
     */
    static void whilePaused(Runnable setup) {
        tap(SOFT_RIGHT);
        assertTrue(bool("paused"));
        setup.run();
        display().keyPressed(SOFT_LEFT);
    }

    static void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** One game tick run by the test itself, for tests that stop the game loop. */
    static void tick(int n) {
        if (screen == null)
            screen = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < n; i++)
            canvas.paint(screen);
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean bool(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static GameCanvas.Actor[] actors() {
        return (GameCanvas.Actor[]) get("actors");
    }

    static GameCanvas.Actor player() {
        return actors()[num("playerActor")];
    }

    /** Takes every enemy off the stage; their script serials stay flagged, so none comes back. */
    static void clearEnemies() {
        for (GameCanvas.Actor a : actors())
            if (a != null && a.team == 2)
                canvas.setActorState(a, 0);
    }

    /**
     * Sets a fight up from a known state, whatever earlier play left: no enemies, and the player
     * standing on the ground under him, armour full and open to hits.
     */
    static GameCanvas.Actor standAlone() {
        clearEnemies();
        GameCanvas.Actor p = player();
        canvas.setActorState(p, STAND);
        p.z = ((byte[][]) get("floorMap"))[p.x / 10][p.y / 10] * 10;
        p.armor = 100;
        p.cooldown = 0;
        return p;
    }

    /** Places an awake enemy dx from the player on its ground line, with hp and armor given. */
    static GameCanvas.Actor enemy(int type, int dx, int hp, int armor) {
        GameCanvas.Actor p = player();
        int i = canvas.spawnMonster(p.x + dx, p.y, 0, type, 121);
        assertTrue("no slot for the enemy", i > 0);
        GameCanvas.Actor e = actors()[i];
        canvas.setActorState(e, type);
        e.hp = hp;
        e.armor = armor;
        e.cooldown = 0;
        canvas.sortActors();
        return e;
    }
}
