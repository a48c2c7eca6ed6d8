import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// Session — starts the MIDlet once in MicroEmulator without a display, then the tests run its
// frames and keys themselves, as its frame loop and the device would
final class Session {
    static Graphics g;

    // start — the MIDlet started and its game restarted, with the frame loop stopped
    static GameScreen start() throws Exception {
        if (g == null) {
            // App is first touched here, once the device exists: its commands need it
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "App"});
            for (int i = 0; i < 100 && App.board == null; i++) Thread.sleep(50);
            g = Image.createImage(176, 208).getGraphics();
        }
        if (App.screen.level == null) {
            // an exit released the game: a new one, as the MIDlet's start makes it
            App.screen = new GameScreen();
            App.screen.startLevel();
        }
        stopLoop();
        App.options[App.soundOption] = 132;
        App.screen.restartLevel();
        return App.screen;
    }

    // stopLoop — the frame loop stops, the game stays in play
    static void stopLoop() throws InterruptedException {
        App.pauseGame();
        Thread.sleep(150);
        App.screen.menuOpen = false;
    }

    // current — what the display shows once it has taken the last change
    static Displayable current() throws InterruptedException {
        Thread.sleep(200);
        return Display.getDisplay(App.midlet).getCurrent();
    }

    // choose — the item of the menu shown now, as the device selects it
    static void choose(int index) throws InterruptedException {
        List menu = (List) current();
        menu.setSelectedIndex(index, true);
        App.midlet.commandAction(List.SELECT_COMMAND, menu);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) App.board.paint(g);
    }

    // play — frames until the message before play is over
    static void play() {
        for (int i = 0; i < 200 && !App.screen.levelActive; i++) frames(1);
    }

    static void key(int gameAction) {
        App.board.keyPressed(App.board.getKeyCode(gameAction));
    }
}
