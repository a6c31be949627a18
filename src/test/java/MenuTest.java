/*
 * Drives one launched MIDlet through its splash screens and menu screens. The tests run in name
 * order and share one canvas and one game state, so each test starts from where the one before it
 * stopped. Checks read the game's private fields through Phone, and they sample single pixels from
 * a fresh paint of the canvas. Keys reach the game through the emulator's display. Phone.tap
 * sleeps after the press and again after the release, so the game loop has time to see each key.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The launch, the main menu, About, Help and Quit, in that order, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void launch() {
        // Phone.start waits only until the canvas is shown, not until the menu appears, so the
        // first test can still catch both splash screens.
        Phone.start();
    }

    /**
     * Gives the colour at the middle of the screen, which is enough to tell the splash images
     * apart.
     */
    private static int centre() {
        return pixel(Phone.canvas.getWidth() / 2, Phone.canvas.getHeight() / 2);
    }

    /**
     * Paints the canvas into a new off-screen image of the same size and reads back one pixel, so
     * each call reflects the game state at that moment.
     */
    private static int pixel(int x, int y) {
        GameCanvas c = Phone.canvas;
        Image shot = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking off the alpha byte lets the value compare with plain RGB constants such as
        // white.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_launchShowsTwoSplashesThenLoadsIntoTheMenu() {
        // This start time is the base for both timing checks below: more than 1.5 s to the second
        // splash and more than 3.5 s to the loading screen.
        long start = System.currentTimeMillis();
        assertTrue(Phone.bool("splashScreen"));
        int first = centre();
        assertNotEquals("the first splash image is drawn", 0xffffff, first);
        Phone.waitUntil("the second splash", () -> Phone.num("splashFrame") == 1, 3000);
        assertTrue(System.currentTimeMillis() - start > 1500);
        assertNotEquals("the second splash image is drawn", first, centre());
        // This key arrives while the splash is still up, and the last assertion checks that it
        // left the menu selection at 0.
        Phone.tap(Phone.DOWN);
        Phone.waitUntil("the loading screen", () -> !Phone.bool("splashScreen"), 3000);
        assertTrue(System.currentTimeMillis() - start > 3500);
        Phone.waitUntil("the main menu", () -> Phone.bool("inMenu"), 3000);
        assertTrue(Phone.bool("assetsLoaded"));
        assertTrue("the loading bar grew", Phone.num("loadProgress") >= 150);
        assertNotNull(((Image[]) Phone.get("scoreDigits"))[9]);
        assertEquals("keys before loading ends are ignored", 0, Phone.num("menuSelection"));
    }

    @Test
    public void b_upAndDownMoveTheSelectionAndWrap() {
        // The key is pressed without the sleep that Phone.tap adds, so the slide-in timer can
        // still be caught while it counts down.
        Phone.display().keyPressed(Phone.DOWN);
        Phone.waitUntil("the next button", () -> Phone.num("menuSelection") == 1, 1000);
        assertTrue("the chosen button slides in", Phone.num("menuCursorTimer") > 0);
        Phone.waitUntil("the button in place", () -> Phone.num("menuCursorTimer") == 0, 1000);
        // The colour at 60,70 while button 1 is chosen is kept as a reference for when button 0 is
        // chosen again.
        int chosen = pixel(60, 70);
        // The selection goes from 1 to 2 to 3 and then back to 0, which shows there are four
        // buttons.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(0, Phone.num("menuSelection"));
        // UP from the first button wraps to the last, index 3.
        Phone.tap(Phone.UP);
        assertEquals(3, Phone.num("menuSelection"));
        Phone.tap(Phone.DOWN);
        assertEquals(0, Phone.num("menuSelection"));
        assertNotEquals("the chosen button stands out", chosen, pixel(60, 70));
    }

    @Test
    public void c_aboutScrollsAndReturns() {
        // The selection is 0 again, so one DOWN picks button 1, which opens as menu state 1.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertEquals(1, Phone.num("menuState"));
        Phone.tap(Phone.UP);
        assertEquals("stops at the top", 0, Phone.num("scrollOffset"));
        for (int i = 1; i <= 16; i++)
            Phone.tap(Phone.DOWN);
        // Each DOWN scrolls 18 pixels, so 16 steps reach -288.
        assertEquals(-16 * 18, Phone.num("scrollOffset"));
        Phone.tap(Phone.DOWN);
        // A 17th step would reach -306, which is past -300, so the offset goes back to 0 instead.
        assertEquals("wraps past -300", 0, Phone.num("scrollOffset"));
        Phone.tap(Phone.SELECT);
        assertEquals(0, Phone.num("menuState"));
        assertTrue(Phone.bool("inMenu"));
    }

    @Test
    public void d_helpOpensAndItsKeysHold() {
        // The selection is still on button 1, so one DOWN picks button 2, which opens as menu
        // state 2.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertEquals(2, Phone.num("menuState"));
        Phone.tap(Phone.DOWN);
        assertEquals(-18, Phone.num("scrollOffset"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals("the right soft key goes back", 0, Phone.num("menuState"));
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals("the left soft key confirms, as Help says", 2, Phone.num("menuState"));
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(0, Phone.num("menuState"));
    }

    @Test
    public void e_quitEndsTheMIDlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The MIDlet is kept here because the host has ended it once the current MIDlet is a
        // different object.
        assertTrue(midlet instanceof RollerMIDlet);
        // The selection moves from 2 to 3, the last button, and SELECT on it quits.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertFalse("the game loop stops", Phone.bool("runFlag"));
        Phone.waitUntil("the host to end the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
    }
}
