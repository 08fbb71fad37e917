import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The GameScreen class represents the main canvas.
 *
 * Flags
 *   0x1       Frame in progress, cleared after painting
 *   0x2       State change pending (to nextState)
 *   0x8       Input disabled
 *   0x100     Exit on the next state change
 *   0x20000   Cleared after a frame has been run
 */
public class GameScreen extends FullCanvas implements Runnable, PlayerListener {

    // MIDP stuff
    static public GameScreen canvas = null;
    static public Display display = null;
    static public volatile Thread gameThread = null;

    static public Graphics graphics = null;
    static public boolean threadFinished = false;
    static public boolean paused = false;
    static public boolean pendingUpdate = false;

    // Dimensions
    static public int screenWidth;
    static public int screenHeight;

    static public MainApp mainApp;

    // Miscellaneous
    static public int currentState;
    static public int previousState;
    static public byte penDragged;

    static public int spareF;
    static public int spareG;
    static public int flags;
    static public long timeA;
    static public long timeB;
    static public int frameCounter;
    static public int nextState;

    /**
     * GameScreen constructor
     */
    public GameScreen(MainApp aMidlet) {

        // Stored statically before initialize(), which passes it to Device.init; run() later calls
        // exitApp on it.
        mainApp = aMidlet;
    }

    /**
     * Initiates the game logic and variables.
     */
    public static void initialize() {
        Device.reset();

        // Uses canvas, so canvas must be assigned first. Sizes never fall below 176x208: a 128x160
        // canvas is treated as 176x208.
        screenWidth = computeWidth();
        screenHeight = computeHeight();

        // Initiate display
        Device.init(mainApp, screenWidth, screenHeight);

        Device.setCanvas(canvas);

        Game.loadData();
        Game.loadImages();
        Game.loadFonts();
        Game.loadSounds();
        Game.loadTexts();

        // Replaces all flags: no frame in progress, input enabled, no pending state change.
        flags = 0x10;

        Game.prepare();
        // Entering state 17, a menu state, before the thread starts means the first frame already
        // runs it.
        setState(17);

        startThread(55);
    }

    /**
     * Shutdowns the application and frees all used resources.
     */
    public static void shutdown() {

        Game.stopSounds();
        Game.freeImages();
        Game.freeData();
        Game.freeFonts();
        Game.freeSounds();
        Game.freeTexts();

        Device.release();

        Device.directGraphics = null;

        // Release display and canvas
        paused = true;
        canvas = null;
        display = null;
    }

    public static void stopAndWait(boolean aFlag) {

        if (!threadFinished && gameThread != null) {
            while (aFlag) {
            }

            shutdown();
        }
    }

    /**
     * Game (background) thread method.
     *
     * This game thread monitors game state and executes different
     * state handler methods. Thread has full control of the game.
     */
    public void run() {

        long time;

        threadFinished = false;

        for (;;) {

            // Stop thread when variable is nulled
            if (gameThread == null) {
                break;
            }

            // Run a frame when not paused and no paint is pending
            if (!paused && (flags & 0x1) == 0) {
                // Set before the frame and cleared by paint(), so no new frame starts until the
                // last one is painted.
                flags |= 0x1;
                time = System.currentTimeMillis();
                pendingUpdate = false;

                if ((flags & 0x2) != 0) {
                    flags &= ~0x2;

                    if ((flags & 0x100) != 0) {
                        // Both exit paths leave gameThread null, so the stopAndWait reached from
                        // exitApp does not shut down a second time.
                        stopThread();
                        shutdown();
                        break;
                    } else {
                        setState(nextState);

                        // Nothing is repainted on a state change, so the bit is cleared here and
                        // the new state's first frame follows without a sleep.
                        flags &= ~0x1;
                    }
                } else {

                    boolean idlePaint = ((flags & 0x2) == 0);
                    boolean reEvaluateFlags = ((flags & 0x20000) != 0);

                    if (idlePaint) {

                        // Execute state and repaint
                        frameCounter++;

                        boolean skipRepaint;

                        if (currentState < 18) {
                            skipRepaint = Game.updateMenu();

                        } else {
                            skipRepaint = Game.updateGame();
                        }

                        if (!skipRepaint) {
                            GameScreen.canvas.repaint();
                        } else {
                            // When the update returns true, no repaint is requested and the next
                            // frame may start without waiting for paint.
                            flags &= ~0x1;
                        }

                        // Clear the one-shot flag
                        if (reEvaluateFlags) {
                            flags &= ~0x20000;
                        }
                    } else {
                        flags &= ~0x1;
                    }

                    // Frames are paced to 55 ms: 20 ms of work sleeps 35 ms; 55 ms or more does
                    // not sleep.
                    long worktime = System.currentTimeMillis() - time;
                    try {
                        if (worktime < 55) {
                            Thread.sleep(55 - worktime);
                        }
                    } catch (InterruptedException ie) {
                        continue;
                    }
                }
            }

        } // for

        // Exit application
        mainApp.exitApp();
        // Still false while exitApp runs, so requestUpdate keeps working until the app has exited.
        threadFinished = true;
    }

    /**
     * Paints the screen.
     *
     * This method is only called from main thread.
     */
    public void paint(Graphics aGraphics) {

        // System repaints arriving with no frame in progress draw nothing.
        if (!paused && (flags & 0x1) != 0) {

            Device.directGraphics = DirectUtils.getDirectGraphics(aGraphics);
            // The clip uses the computed size, which can be larger than the canvas.
            aGraphics.setClip(0, 0, screenWidth, screenHeight);

            // States below 18 are menus and 18 and up are game states, the same split as in run()
            // and keyPressed.
            if (currentState < 18) {
                Game.paintMenu(aGraphics);

            } else {
                Game.paintGame(aGraphics);
            }

            flags &= ~0x1;
        }

    }

    /**
     * Indicates pressed key to specific handler method.
     */
    public void keyPressed(int keyCode) {

        // While 0x8 is set, both presses and releases are dropped; setState clears it.
        if ((flags & 0x8) != 0) {
            return;
        }

        Game.setKey(mapKey(keyCode), true);

        if (keyCode == Canvas.KEY_POUND) {
            Device.handlePoundKey();
        }

        if (currentState < 18) {
            Game.menuKeyPressed(keyCode);

        } else {
            Game.gameKeyPressed(keyCode);
        }
    }

    /**
     * Indicates released key to specific handler method.
     */
    public void keyReleased(int keyCode) {

        if ((flags & 0x8) != 0) {
            return;
        }

        Game.setKey(mapKey(keyCode), false);
    }

    public static int computeWidth() {

        return Math.max(176, GameScreen.canvas.getWidth());
    }

    public static int computeHeight() {

        return Math.max(208, GameScreen.canvas.getHeight());
    }

    static public void attachDisplay() {

        Device.setDisplay(GameScreen.display);
    }

    public static void startThread(int aShift) {

        stopThread();

        // Create new game thread
        gameThread = new Thread(GameScreen.canvas);

        // Start game thread
        gameThread.start();
    }

    public static void stopThread() {
        gameThread = null;
    }

    public void showNotify() {

        // Resume
        paused = false;
    }

    public void hideNotify() {

        // Pause
        paused = true;
    }

    public static void requestUpdate() {
        if (!threadFinished) {
            pendingUpdate = true;
            Game.pause();
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {

        // Song ends
        if (event != PlayerListener.END_OF_MEDIA) {
            return;
        }

        // The game flag is set only in game states with mode 10, and only while 0x800 is clear.
        if (currentState >= 18 && Game.mode == 10) {

            if ((Game.gameFlags & 0x800) == 0) {
                Game.gameFlags |= 0x4000;
            }
        }

    }

    /**
     * Sets the new state
     */
    public static void setState(int aState) {

        // Remember previous state
        previousState = currentState;

        currentState = aState;
        // run() increments before updating, so the first update in a state sees 1.
        frameCounter = 0;

        // Re-enable input
        flags &= ~0x8;

        // Enter the new state
        if (currentState < 18) {
            Game.enterMenuState();

            Device.setMode(2);
            Device.reset();
        } else {
            Game.enterGameState();
        }
    }

    /**
     * Maps a key code to a game action. The left soft key and the
     * number keys 1, 3, 7 and 9 are returned as they are; the right
     * soft key is treated as key 5.
     */
    public static int mapKey(int aKey) {
        int key;

        // Left soft key
        if (aKey == -6) {
            // The left soft key bypasses getGameAction and is returned as its raw code.
            key = aKey;
        } else {

            // Right soft key
            if (aKey == -7) {
                // The right soft key is rewritten first, so it gets key 5's game action.
                aKey = KEY_NUM5;
            }

            key = GameScreen.canvas.getGameAction(aKey);

            switch (aKey) {

                case KEY_NUM1:
                    key = KEY_NUM1;
                    break;

                case KEY_NUM3:
                    key = KEY_NUM3;
                    break;

                case KEY_NUM7:
                    key = KEY_NUM7;
                    break;

                case KEY_NUM9:
                    key = KEY_NUM9;
                    break;
            }
        }

        return key;
    }
}
