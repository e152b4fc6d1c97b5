/*
 * On the first startApp the MIDlet creates its GameScreen, runs init, shows it and starts its
 * thread; later startApp calls do nothing, and the constructor publishes the instance getInstance
 * returns.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Start extends MIDlet {
    private static Start instance;
    private GameScreen screen;

    public Start() {
        instance = this;
    }

    public static Start getInstance() {
        return instance;
    }

    protected final void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen();
            this.screen.init();
            Display.getDisplay(this).setCurrent(this.screen);
            this.screen.startThread();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
