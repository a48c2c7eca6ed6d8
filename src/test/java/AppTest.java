/*
 * Drives the single shared MIDlet through Session's frames, keys and menu choices, and checks the
 * message before play, sound release, the pause menu, results, trial end, resource holding, the
 * PNG encoder, pixel blending and digit drawing. The digit checks draw with a sprite of 1×1 frames
 * on a black strip, where frame i has colour i + 1, so frames() can read the drawn frame numbers
 * back from the pixels. Tests that change App's statics set them back for the others.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import org.junit.Test;

public class AppTest {

    @Test
    public void startShowsTheMessageThenPlay() throws Exception {
        GameScreen s = Session.start();
        assertSame(App.board, Session.current());
        assertTrue(s.level.leftCount > 0 && s.level.rightCount > 0);
        Session.frames(10);
        assertFalse(s.levelActive);
        assertEquals(-1, s.level.state);
        // Text 207 can be read while the message shows; once play begins, its data is let go.
        assertEquals("GET READY", App.getText(207));
        Session.play();
        assertTrue(s.levelActive);
        assertEquals(0, s.level.state);
        assertNull("the message's texts are let go", App.getData(207));
        assertFalse(s.level.running);
        // Play is active, but the level stays still until an arrow key and one frame.
        Session.key(Canvas.LEFT);
        Session.frames(1);
        assertTrue(s.level.running);
    }

    @Test
    public void soundIsPlayedThenLetGoAfterItsTone() throws Exception {
        GameScreen s = Session.start();
        Session.play();
        // The finally block puts back 132, the value Session.start sets.
        App.options[App.soundOption] = 130;
        try {
            Session.key(Canvas.LEFT);
            Session.frames(1);
            assertTrue(s.level.running);
            assertTrue(s.selectedSound != 32);
            // After the tone's 400 ms, one frame returns the selected sound to 32.
            Thread.sleep(400);
            Session.frames(1);
            assertEquals(32, s.selectedSound);
        } finally {
            App.options[App.soundOption] = 132;
        }
    }

    @Test
    public void pauseMenuContinuesRestartsAndExits() throws Exception {
        GameScreen s = Session.start();
        Session.play();
        Session.frames(5);
        App.midlet.commandAction(App.pause, App.board);
        Session.frames(1);
        assertTrue(s.menuOpen);
        assertTrue(Session.current() instanceof List);
        long played = s.elapsedMillis;
        Thread.sleep(400);
        long resumed = System.currentTimeMillis();
        Session.choose(0);
        assertSame(App.board, Session.current());
        Session.stopLoop();
        Session.frames(1);
        // Play time gained after resuming may not exceed the wall time since resuming, so the 400
        // ms spent paused was not counted.
        assertTrue("the pause is not play time",
                   s.elapsedMillis - played <= System.currentTimeMillis() - resumed);

        // A frame with exitRequested set shows the menu again. Item 1 restarts at score 0, and
        // item 2 frees the level, which Session.start later rebuilds.
        s.exitRequested = true;
        Session.frames(1);
        Session.choose(1);
        Session.stopLoop();
        assertFalse(s.levelActive);
        assertEquals(0, s.level.score);

        s.exitRequested = true;
        Session.frames(1);
        Session.choose(2);
        assertNull("exit releases the game", s.level);
    }

    @Test
    public void resultsAfterGameOverKeepTheBestScore() throws Exception {
        GameScreen s = Session.start();
        App.trialMode = false;
        Session.play();
        s.level.player.lives = 0;
        Session.key(Canvas.LEFT);
        // With no lives left, the first catch ends the game. Frames run, at most 20000, until
        // countB reaches maxCountB, and one more frame shows the results Form.
        for (int i = 0; i < 20000 && s.countB < s.maxCountB; i++) Session.frames(1);
        Session.frames(1);
        assertTrue(Session.current() instanceof Form);
        assertTrue(s.level.score > 0);
        assertEquals(s.level.score, App.highScores[App.levelIndex]);
        App.midlet.commandAction(App.again, Session.current());
        assertSame(App.board, Session.current());
        Session.stopLoop();
        assertEquals(0, s.level.score);
        assertEquals(5, s.level.player.lives);
        App.trialMode = true;
    }

    @Test
    public void trialEndsPlayForGood() throws Exception {
        GameScreen s = Session.start();
        Session.play();
        s.elapsedMillis = App.trialTime + 1;
        Session.frames(1);
        assertTrue(App.trialExpired);
        Form over = (Form) Session.current();
        assertEquals("Trial", over.getTitle());
        assertTrue(over.size() > 0);
    }

    @Test
    public void resourceIsLoadedOnceAndDroppedAfterItsLastHolder() throws Exception {
        Session.start();
        App.releaseResource(43, 2);
        // Two requests load 43 once. The first release keeps the same Image and the second drops
        // it.
        App.requestResource(43, 2);
        App.requestResource(43, 2);
        App.processLoading();
        Image image = App.getImage(43);
        assertNotNull(image);
        App.releaseResource(43, 2);
        App.processLoading();
        assertSame(image, App.getImage(43));
        App.releaseResource(43, 2);
        App.processLoading();
        assertNull(App.getImage(43));
        // This release finds nothing held and is ignored, so the request after it loads the image
        // again.
        App.releaseResource(43, 2);
        App.requestResource(43, 2);
        App.processLoading();
        assertNotNull("a release of what was not held does nothing", App.getImage(43));
        App.unloadResources(new int[]{43}, 2);
        App.processLoading();
        assertNull(App.getImage(43));
    }

    @Test
    public void pngAndBlendKeepThePixels() throws Exception {
        Session.start();
        int[] argb = new int[200 * 120];
        // Every third pixel is opaque. The rest take the top byte of i × 0x01030507 as alpha, so i
        // = 1 gives alpha 1.
        for (int i = 0; i < argb.length; i++) argb[i] = (i * 0x01030507) | (i % 3 == 0 ? 0xFF000000 : 0);
        for (int pass = 0; pass < 2; pass++) {
            boolean alpha = pass == 0;
            byte[] png = App.encodePng(argb, 200, alpha);
            Image image = Image.createImage(png, 0, png.length);
            int[] back = new int[argb.length];
            image.getRGB(back, 0, 200, 0, 0, 200, 120);
            for (int i = 0; i < argb.length; i++) {
                // Fully transparent pixels compare as 0, since their colour need not survive.
                // Without alpha, every pixel must come back opaque.
                int want = alpha ? argb[i] : argb[i] | 0xFF000000;
                if (alpha && (want >>> 24) == 0) want = 0;
                int got = alpha && (back[i] >>> 24) == 0 ? 0 : back[i];
                assertEquals("pixel " + i, want, got);
            }
        }
        // The second pixel is drawn over the first by its alpha. Opaque blue replaces red, alpha 0
        // keeps red, alpha 0x80 gives red 0x7F and blue 0x80, and over 0 it comes back unchanged.
        assertEquals(0xFF0000FF, App.blendPixel(0xFFFF0000, 0xFF0000FF));
        assertEquals(0xFFFF0000, App.blendPixel(0xFFFF0000, 0x000000FF));
        assertEquals(0xFF7F0080, App.blendPixel(0xFFFF0000, 0x800000FF));
        assertEquals(0x800000FF, App.blendPixel(0, 0x800000FF));
    }

    // frames — what is drawn in the first n pixels of a row, as frame numbers of a sprite whose
    // frame i is one pixel of colour i + 1
    static int[] frames(Image image, int n) {
        int[] px = new int[n];
        image.getRGB(px, 0, n, 0, 0, n, 1);
        // The black strip reads as -1, which marks pixels nothing was drawn on.
        for (int i = 0; i < n; i++) px[i] = (px[i] & 0xFFFFFF) - 1;
        return px;
    }

    static Sprite digits() {
        // Three modes of 11 frames each: digits 0 to 9, then the colon at frame 10.
        int[] px = new int[33];
        for (int i = 0; i < 33; i++) px[i] = 0xFF000000 | (i + 1);
        return new Sprite(Image.createRGBImage(px, 33, 1, false), 1, 1);
    }

    static Image blank() {
        Image image = Image.createImage(8, 1);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 8, 1);
        return image;
    }

    @Test
    public void numbersAndPopupsDrawTheirDigitFrames() throws Exception {
        Session.start();
        Image image = blank();
        // Numbers end just left of x. 407 padded to five digits fills pixels 0 to 4; unpadded,
        // mode 2 draws only 4 0 7, each frame raised by 22.
        App.drawNumber(image.getGraphics(), 5, 0, 407, 5, digits(), 0, true);
        assertArrayEquals(new int[]{0, 0, 4, 0, 7, -1, -1, -1}, frames(image, 8));
        image = blank();
        App.drawNumber(image.getGraphics(), 5, 0, 407, 5, digits(), 2, false);
        assertArrayEquals(new int[]{-1, -1, 26, 22, 29, -1, -1, -1}, frames(image, 8));
        image = blank();
        // Zero, unpadded, still shows one digit.
        App.drawNumber(image.getGraphics(), 2, 0, 0, 7, digits(), 0, false);
        assertArrayEquals(new int[]{-1, 0, -1, -1, -1, -1, -1, -1}, frames(image, 8));
        image = blank();
        App.drawPopup(image.getGraphics(), 1, 0, 0, 25, digits(), 0);
        // addOne turns untouched -1 into 0. Size 3 draws 25 rightwards from x 1.
        assertArrayEquals("size 0 shows nothing", new int[8], addOne(frames(image, 8)));
        App.drawPopup(image.getGraphics(), 1, 0, 3, 25, digits(), 0);
        assertArrayEquals(new int[]{-1, 2, 5, -1, -1, -1, -1, -1}, frames(image, 8));
    }

    static int[] addOne(int[] a) {
        for (int i = 0; i < a.length; i++) a[i]++;
        return a;
    }
}
