/*
 * Holds handset-wide values in static fields that the other classes read directly. init stores the
 * MIDlet and screen size, the setters store the canvas, display and mode, and release drops only
 * the MIDlet, canvas and display references. reset and handlePoundKey reach into Game: one
 * replaces its held-key array, and the other stops its music when sound is turned off.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The Device class keeps the handset's parts: MIDlet, screen, canvas, display and sound.
 */
public class Device {

    static public MIDlet midlet;
    static public int width;
    static public int height;
    static public Canvas canvas;
    static public Display display;
    static public int mode;
    static public DirectGraphics directGraphics;

    // Switched by the # key; Game starts its music only while it is on
    static public boolean soundOn = true;

    public static void init(MIDlet aMidlet, int aWidth, int aHeight) {
        midlet = aMidlet;
        width = aWidth;
        height = aHeight;
    }

    public static void setCanvas(Canvas aCanvas) {
        canvas = aCanvas;
    }

    public static void setDisplay(Display aDisplay) {
        display = aDisplay;
    }

    public static void setMode(int aMode) {
        mode = aMode;
    }

    /**
     * width, height, mode and directGraphics keep their values after this call.
     */
    public static void release() {
        midlet = null;
        canvas = null;
        display = null;
    }

    /**
     * Clears the keys held: a release dropped while input was disabled would leave one held.
     */
    public static void reset() {
        // A new array of 64 false values, the same size as Game.keys' initializer, because setKey
        // indexes it directly.
        Game.keys = new boolean[64];
    }

    public static void handlePoundKey() {
        // Turning sound back on does not restart the music here; Game.enterGameState starts it at
        // the next round.
        soundOn = !soundOn;

        if (!soundOn) {
            Game.stopSounds();
        }
    }
}
