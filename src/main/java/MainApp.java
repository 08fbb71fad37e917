import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

    /**
     * The MainApp constructor.
     */
    public MainApp() {

        // The canvas is static, so this guard creates it and runs initialization only once, even
        // if the MIDlet is constructed again.
        if (GameScreen.canvas == null) {

            // Instantiate canvas
            GameScreen.canvas = new GameScreen(this);

            // Initiates game
            GameScreen.initialize();
        }

    }

    /**
     * startApp also runs again after a pause, so the display is fetched anew each time and the
     * canvas reattached.
     */
    public void startApp() {

        // Clear old display
        GameScreen.display = null;

        // Get the display
        GameScreen.display = Display.getDisplay(this);
        GameScreen.attachDisplay();

        // Attach canvas
        GameScreen.display.setCurrent(GameScreen.canvas);
    }

    /**
     * stopThread nulls the thread first; stopAndWait only acts while gameThread is still set.
     */
    public void destroyApp(boolean aUnconditional) {

        // Stop game thread
        GameScreen.stopThread();

        // Release resources if the thread is still registered
        GameScreen.stopAndWait(true);
    }

    public void pauseApp() {

        // Pause
        notifyPaused();

        // Request update
        GameScreen.requestUpdate();
    }

    public void exitApp() {

        // Terminate midlet
        destroyApp(true);

        // Notify midlet destroyed
        notifyDestroyed();
    }

}
