/*
 * Checks the effects with the game's ending path and a digit sprite: path rows step and init sends
 * them back, and the countdown lays out minutes, colon and seconds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteAnimatorTest {

    @Test
    public void pathRowsMoveAndInitPutsThemBack() throws Exception {
        GameScreen s = Session.start();
        Image image = Image.createImage(130, 130);
        s.effects.init(s.endPath);
        for (int i = 0; i < 33; i++)
            s.effects.paintPath(image.getGraphics(), 65, 65, s.endPath, s.particleSprite, 1);
        // With a = 4 and b = 8, a row steps on frames 4, 8 … 32: 8 steps of (10, 3) reach (80,
        // 24). init keeps dx, dy, a and b.
        assertArrayEquals(new byte[]{80, 24, 10, 3, 4, 8}, s.endPath[0]);
        assertArrayEquals(new byte[]{-64, 32, -8, 4, 4, 8}, s.endPath[5]);
        s.effects.init(s.endPath);
        assertArrayEquals(new byte[]{0, 0, 10, 3, 4, 8}, s.endPath[0]);
        assertArrayEquals(new byte[]{0, 0, -8, 4, 4, 8}, s.endPath[5]);
    }

    @Test
    public void countdownShowsMinutesAndSeconds() throws Exception {
        GameScreen s = Session.start();
        Image image = AppTest.blank();
        s.effects.paintCountdown(image.getGraphics(), 1, 0, 125, AppTest.digits(), 0);
        // At 125 s, minute 2 is drawn at x, the colon at x + w, and seconds 0 5 at x + 2w and x +
        // 3w.
        assertArrayEquals(new int[]{-1, 2, 10, 0, 5, -1, -1, -1}, AppTest.frames(image, 8));
        image = AppTest.blank();
        s.effects.paintCountdown(image.getGraphics(), 0, 0, 59, AppTest.digits(), 1);
        assertArrayEquals(new int[]{11, 21, 16, 20, -1, -1, -1, -1}, AppTest.frames(image, 8));
    }
}
