import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// SpriteAnimator — the game's effects: the ending path that scatters particles from the hero,
// the burst of rays when an enemy is eaten, and the countdown

public final class SpriteAnimator {

    public byte[] data;       // the burst's rays: pairs (dx, dy) on a circle of radius 64
    private int count = 0;    // frames since init or reset

    // init — puts every path row {x, y, dx, dy, a, b} back at its start (0, 0)
    public final void init(byte[][] path) {
        for (int i = 0; i < path.length; i++) {
            path[i][0] = 0;
            path[i][1] = 0;
        }
        count = 0;
    }

    // reset — starts a new burst
    public final void reset() {
        count = 0;
    }

    // paintPath — one frame of the ending path around (x, y): a row steps by (dx, dy) every a
    // frames, b steps at most, and is drawn part of the way to its next step
    public final void paintPath(Graphics g, int x, int y, byte[][] path, Sprite sprite, int frame) {
        count++;
        for (int i = 0; i < path.length; i++) {
            byte[] row = path[i];
            if (count % row[4] == 0 && count / row[4] <= row[5]) {
                row[0] += row[2];
                row[1] += row[3];
            }
            int part = count / row[4] < row[5] ? count % row[4] : 0;
            sprite.setFrame((frame + i) % sprite.getFrameSequenceLength());
            sprite.setPosition(x + row[0] + row[2] * part / row[4], y + row[1] + row[3] * part / row[4]);
            sprite.paint(g);
        }
    }

    // paintBurst — rays from (x, y) in the colour color (0 to 254, yellow to red); they start at
    // step and grow by frames, size long
    public final void paintBurst(Graphics g, int x, int y, int step, int size, int color, int frames) {
        count++;
        g.setColor(255, 255 - color / 2, 0);
        int inner = step + frames;
        for (int i = count & 1; i < data.length / 2; i += 2) {
            int dx = data[i * 2], dy = data[i * 2 + 1];
            g.drawLine(x + dx * inner / 64, y + dy * inner / 64,
                       x + dx * (inner + size) / 64, y + dy * (inner + size) / 64);
        }
    }

    // paintCountdown — seconds as minutes, a colon and two digits of seconds, from x
    public final void paintCountdown(Graphics g, int x, int y, int seconds, Sprite sprite, int mode) {
        if (seconds < 0) seconds = 0;
        int w = sprite.getWidth();
        App.drawNumber(g, x + w, y, seconds / 60, 1, sprite, mode, false);
        sprite.setFrame(mode * 11 + 10);
        sprite.setPosition(x + w, y);
        sprite.paint(g);
        App.drawNumber(g, x + 4 * w, y, seconds % 60, 2, sprite, mode, true);
    }
}
