import java.io.InputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

// App — the MIDlet: starts the game screen and its frame loop, shows the pause menu, the results
// and the end of the trial, and holds the statics the game shares (resources, font, sound, scores)

public final class App extends MIDlet implements CommandListener {

    // Resources: id N of type 2 is the image /res/N.png, of any other type the bytes /res/N.bin
    public static int loadStep = 0;             // counts loading steps done
    public static int[] resourceBase = {12};    // first image id of each screen set
    public static int resourceSet = 0;
    private static final int[] holds = new int[512];
    private static final int[] types = new int[512];
    private static final Object[] loaded = new Object[512];

    public static BitmapFont font;
    public static Image bannerImage;            // the maze panel ScrollingBanner draws into
    public static Graphics bannerGraphics;

    // Sound: index 32 is none and has the lowest priority
    public static int[] soundPriority = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8,
                                         2, 0, 3, 9, 9, 7, 5, 4, 0, 0, 0, 0};
    public static int[] options = {130};        // 130 music and effects, 131 effects, 132 off
    public static int soundOption = 0;

    public static int levelIndex = 0;
    public static int[] highScores = new int[12];
    public static int[] awards = new int[12];
    public static int[] sessionAwards = new int[12];

    // The trial: after trialTime ms of play the game ends for good
    public static boolean trialMode = true;
    public static long trialTime = 120000;
    public static boolean trialExpired = false;
    public static int[] trialResources = new int[21];

    private static final Random rand = new Random();
    private static final String[] AWARD_NAMES = {"Over 200000 points", "Over 400000 points",
        "Played to the time limit", "Played to the time limit", "Played to the time limit",
        "Played to the time limit", "Played to the time limit", "Played to the time limit",
        "A bonus of 3200", "A target within half a second", "Nine targets on a side",
        "Twenty-one targets on a side"};
    private static final int FONT_DATA = 206;
    private static final int TONE_MS = 200;

    static App midlet;
    static GameScreen screen;
    static Board board;
    private static Display display;
    private static volatile Thread loop;
    private static int sound = 32;
    private static long soundEnd;
    private static List menu;
    private static Form results;
    static final Command pause = new Command("Pause", Command.STOP, 1);
    static final Command again = new Command("Play again", Command.OK, 1);
    static final Command exit = new Command("Exit", Command.EXIT, 2);

    static {
        trialResources[20] = 210;
    }

    // startApp — on the first start builds the font and the game screen and starts play; after a
    // pause the game waits in its pause menu
    protected void startApp() {
        if (screen != null) return;
        midlet = this;
        display = Display.getDisplay(this);
        try {
            requestResource(FONT_DATA, 1);
            processLoading();
            byte[] d = getData(FONT_DATA);
            int n = d[7];
            char[] chars = new char[n];
            byte[] metrics = new byte[n * 5];
            int[] offsets = new int[n];
            int p = 8;
            for (int i = 0; i < n; i++) chars[i] = (char) d[p++];
            System.arraycopy(d, p, metrics, 0, n * 5);
            p += n * 5;
            for (int i = 0; i < n; i++) {
                offsets[i] = p;
                p += metrics[i * 5] * metrics[i * 5 + 1];
            }
            font = new BitmapFont(d[0], chars, metrics, offsets, d, d[2], d[3] != 0, d[1],
                                  ((d[4] & 255) << 16) | ((d[5] & 255) << 8) | (d[6] & 255));
            releaseResource(FONT_DATA, 1);
            processLoading();
        } catch (IOException e) {
            e.printStackTrace();
        }
        screen = new GameScreen();
        screen.startLevel();
        board = new Board();
        board.addCommand(pause);
        board.setCommandListener(this);
        menu = new List("Paused", List.IMPLICIT, new String[]{"Continue", "Restart", "Exit"}, null);
        menu.setCommandListener(this);
        results = new Form("Results");
        results.addCommand(again);
        results.addCommand(exit);
        results.setCommandListener(this);
        showMenu(false);
    }

    // pauseApp — the device took the screen during play: the game opens its pause menu on the
    // next frame and the time away is not counted
    protected void pauseApp() {
        if (display.getCurrent() != board) return;
        screen.exitRequested = true;
        screen.justResumed = true;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    // commandAction — the pause command, the menu's items and the results' commands
    public void commandAction(Command c, Displayable d) {
        if (c == pause) {
            screen.exitRequested = true;
        } else if (c == exit || (d == menu && menu.getSelectedIndex() == 2)) {
            loop = null;
            screen.releaseResources();
            notifyDestroyed();
        } else if (d == menu && menu.getSelectedIndex() == 0) {
            showMenu(false);
        } else if (c == again || d == menu) {
            screen.restartLevel();
            showMenu(false);
        }
    }

    // pauseGame — stops play and the frame loop
    public static void pauseGame() {
        screen.menuOpen = true;
        loop = null;
    }

    // showMenu — true shows the pause menu, false returns to play
    public static void showMenu(boolean show) {
        if (show) {
            display.setCurrent(menu);
            return;
        }
        screen.menuOpen = false;
        display.setCurrent(board);
        loop = new Thread(board);
        loop.start();
    }

    // showResults — true shows this game's score, the best score and the awards won, with play
    // again and exit; false returns to play
    public static void showResults(boolean show) {
        if (!show) {
            showMenu(false);
            return;
        }
        if (display.getCurrent() == results) return;
        loop = null;
        results.deleteAll();
        results.append("Score: " + screen.level.score + "\n");
        results.append("Best: " + highScores[levelIndex] + "\n");
        for (int i = 0; i < 12; i++)
            if (sessionAwards[i] == 1) results.append("Award: " + AWARD_NAMES[i] + "\n");
        display.setCurrent(results);
    }

    // endTrial — ends play for good and says that the trial is over
    public static void endTrial() {
        loop = null;
        Form over = new Form("Trial");
        try {
            processLoading();
            over.append(getText(trialResources[20]));
        } catch (IOException e) {
            e.printStackTrace();
        }
        over.addCommand(exit);
        over.setCommandListener(midlet);
        display.setCurrent(over);
    }

    public static boolean isSoundOff() {
        return options[soundOption] == 132;
    }

    // playSound — hands GameScreen's chosen sound to the device when the choice changes; a tone
    // stands for each clip, and a clip that has ended is no longer chosen
    static void playSound() {
        int s = screen.selectedSound;
        long now = System.currentTimeMillis();
        if (s != sound) {
            sound = s;
            soundEnd = now + TONE_MS;
            if (s != 32 && !isSoundOff()) {
                try {
                    Manager.playTone(60 + s, TONE_MS, 60);
                } catch (Exception e) {
                    // a device without audio plays nothing
                }
            }
        } else if (s != 32 && now > soundEnd) {
            screen.selectedSound = 32;
        }
    }

    public static void vibrate(int ms) {
        display.vibrate(ms);
    }

    public static int random(int n) {
        return rand.nextInt(n);
    }

    // requestResource — one more holder of a resource; processLoading loads it
    public static void requestResource(int id, int type) {
        holds[id]++;
        types[id] = type;
    }

    // releaseResource — one holder fewer; processLoading drops it after the last
    public static void releaseResource(int id, int type) {
        if (holds[id] > 0) holds[id]--;
    }

    public static void loadResources(int[] ids, int type) {
        for (int i = 0; i < ids.length; i++) requestResource(ids[i], type);
    }

    // unloadResources — lets go of the resources whoever holds them
    public static void unloadResources(int[] ids, int type) {
        for (int i = 0; i < ids.length; i++) holds[ids[i]] = 0;
    }

    // processLoading — loads what is held and not loaded, drops what nobody holds
    public static void processLoading() throws IOException {
        for (int id = 0; id < holds.length; id++) {
            if (holds[id] == 0) {
                loaded[id] = null;
            } else if (loaded[id] == null) {
                if (types[id] == 2) {
                    loaded[id] = Image.createImage("/res/" + id + ".png");
                } else {
                    InputStream in = App.class.getResourceAsStream("/res/" + id + ".bin");
                    if (in == null) throw new IOException("no resource " + id);
                    byte[] buf = new byte[1024];
                    int n = 0;
                    for (int r; (r = in.read(buf, n, buf.length - n)) > 0;) {
                        n += r;
                        if (n == buf.length) {
                            byte[] more = new byte[n * 2];
                            System.arraycopy(buf, 0, more, 0, n);
                            buf = more;
                        }
                    }
                    in.close();
                    byte[] data = new byte[n];
                    System.arraycopy(buf, 0, data, 0, n);
                    loaded[id] = data;
                }
            }
        }
    }

    public static Image getImage(int id) {
        return (Image) loaded[id];
    }

    public static byte[] getData(int id) {
        return (byte[]) loaded[id];
    }

    public static String getText(int id) {
        return new String(getData(id));
    }

    // blendPixel — ARGB source over destination
    public static int blendPixel(int dst, int src) {
        int sa = src >>> 24;
        if (sa == 255) return src;
        if (sa == 0) return dst;
        int da = (dst >>> 24) * (255 - sa) / 255;
        int a = sa + da;
        int out = a << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = (((src >> shift) & 255) * sa + ((dst >> shift) & 255) * da) / a;
            out |= c << shift;
        }
        return out;
    }

    // encodePng — a PNG of the pixels, rows of width pixels, RGBA or RGB; the image data is
    // deflate's stored blocks, as CLDC has no compressor
    public static byte[] encodePng(int[] argb, int width, boolean alpha) {
        int height = argb.length / width;
        int bpp = alpha ? 4 : 3;
        int rowLen = width * bpp + 1;
        int rawLen = rowLen * height;
        int blocks = (rawLen + 65534) / 65535;
        int zlen = 2 + blocks * 5 + rawLen + 4;
        byte[] png = new byte[8 + 25 + 12 + zlen + 12];
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        System.arraycopy(sig, 0, png, 0, 8);
        int p = chunkStart(png, 8, 13, "IHDR");
        p = putInt(png, p, width);
        p = putInt(png, p, height);
        png[p++] = 8;
        png[p++] = (byte) (alpha ? 6 : 2);
        p += 3;
        p = chunkEnd(png, 8, p);
        int idat = p;
        p = chunkStart(png, p, zlen, "IDAT");
        png[p++] = 0x78;
        png[p++] = 1;
        int adlerA = 1, adlerB = 0, done = 0;
        for (int b = 0; b < blocks; b++) {
            int len = rawLen - done < 65535 ? rawLen - done : 65535;
            png[p++] = (byte) (b == blocks - 1 ? 1 : 0);
            png[p++] = (byte) len;
            png[p++] = (byte) (len >> 8);
            png[p++] = (byte) ~len;
            png[p++] = (byte) (~len >> 8);
            for (int i = done; i < done + len; i++) {
                int x = i % rowLen;
                int v = 0;
                if (x > 0) {
                    int pixel = argb[(i / rowLen) * width + (x - 1) / bpp];
                    int c = (x - 1) % bpp;
                    v = (c == 3 ? pixel >>> 24 : pixel >> (16 - 8 * c)) & 255;
                }
                png[p++] = (byte) v;
                adlerA = (adlerA + v) % 65521;
                adlerB = (adlerB + adlerA) % 65521;
            }
            done += len;
        }
        p = putInt(png, p, (adlerB << 16) | adlerA);
        p = chunkEnd(png, idat, p);
        p = chunkStart(png, p, 0, "IEND");
        chunkEnd(png, p - 8, p);
        return png;
    }

    private static int putInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
        return p + 4;
    }

    private static int chunkStart(byte[] b, int p, int length, String type) {
        p = putInt(b, p, length);
        for (int i = 0; i < 4; i++) b[p++] = (byte) type.charAt(i);
        return p;
    }

    // chunkEnd — the CRC-32 of the chunk's type and data, from the chunk starting at start
    private static int chunkEnd(byte[] b, int start, int p) {
        int crc = -1;
        for (int i = start + 4; i < p; i++) {
            crc ^= b[i] & 255;
            for (int k = 0; k < 8; k++) crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
        }
        return putInt(b, p, ~crc);
    }

    // drawNumber — value in digit frames (mode picks the set of 11: digits 0 to 9, then a colon)
    // ending at x; at most digits digits, padded with zeros when pad is set
    public static void drawNumber(Graphics g, int x, int y, int value, int digits, Sprite sprite,
                                  int mode, boolean pad) {
        int w = sprite.getWidth();
        for (int i = 0; i < digits && (pad || value > 0 || i == 0); i++) {
            x -= w;
            sprite.setFrame(mode * 11 + value % 10);
            sprite.setPosition(x, y);
            sprite.paint(g);
            value /= 10;
        }
    }

    // drawPopup — value from x, shown size rows high about its middle (a popup grows and shrinks;
    // size 0 shows nothing)
    public static void drawPopup(Graphics g, int x, int y, int size, int value, Sprite sprite,
                                 int mode) {
        if (size <= 0) return;
        int h = sprite.getHeight();
        int rows = size < h ? size : h;
        int width = sprite.getWidth() * ("" + value).length();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y + (h - rows) / 2, width, rows);
        drawNumber(g, x + width, y, value, 7, sprite, mode, false);
        g.setClip(cx, cy, cw, ch);
    }

    // Board — the game's canvas: a frame every frameMs while it runs, keys to the game screen
    static final class Board extends Canvas implements Runnable {

        public void run() {
            Thread self = Thread.currentThread();
            while (loop == self) {
                long start = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long wait = screen.frameMs - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(wait > 1 ? wait : 1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        // paint — one frame of the game, centred on the screen
        protected void paint(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.translate((getWidth() - 130) / 2, (getHeight() - 130) / 2);
            screen.paint(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            playSound();
        }

        protected void keyPressed(int keyCode) {
            screen.keyPressed(keyCode, getGameAction(keyCode));
        }
    }
}
