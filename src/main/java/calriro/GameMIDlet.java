/*
 * Keeps one GameCanvas across the MIDlet's life: startApp creates it on the first call, then shows
 * it and starts its loop on every call, and destroyApp stops that loop.
 */
package calriro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the game canvas once, shows it and runs its loop.
 */
public final class GameMIDlet extends MIDlet {

    static boolean paused;
    static GameMIDlet instance;
    static GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startLoop();
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopLoop();
    }

    public final void exitGame() {
        // The loop is stopped before notifyDestroyed tells the host the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
