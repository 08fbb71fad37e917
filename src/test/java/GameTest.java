/*
 * Runs the real MIDlet in MicroEmulator without a window. It drives the game from the test thread
 * by calling the canvas's key and player-listener methods, then polls GameScreen and Game static
 * fields. The game thread updates on its own frames, so every check first waits: waitUntil polls
 * every 5 ms for up to 10 s, and frames counts GameScreen.frameCounter. All tests share one
 * running game, and @Before starts a new one only when none exists or the last one has exited.
 * Each test must end in the menu, state 17, or the next start times out.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator as the host does and plays it through the canvas's keys.
 */
public class GameTest {

    // The emulator's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6;

    static void waitUntil(BooleanSupplier aCondition) throws InterruptedException {
        // Fails through assertTrue once the 10000 ms deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (!aCondition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void frames(int aCount) throws InterruptedException {
        // Counts from the frame number at the call, not from zero.
        int start = GameScreen.frameCounter;
        waitUntil(() -> GameScreen.frameCounter >= start + aCount);
    }

    /** Presses a key and waits until a frame has acted on it. */
    static void press(int aKey) throws InterruptedException {
        GameScreen.canvas.keyPressed(aKey);
        GameScreen.canvas.keyReleased(aKey);
        // A frame may already be half done when the key arrives, so waiting two frames ensures one
        // whole update has seen it.
        frames(2);
    }

    static void enterState(int aKey, int aState) throws InterruptedException {
        GameScreen.canvas.keyPressed(aKey);
        GameScreen.canvas.keyReleased(aKey);
        waitUntil(() -> GameScreen.currentState == aState);
        // setState has run once a frame of the new state has begun
        frames(1);
    }

    /** Takes Play with the centre key. */
    static void enterRound() throws InterruptedException {
        enterState(SELECT, 18);
    }

    static void endSong() {
        // Calls the listener directly, as a real end of the song would.
        GameScreen.canvas.playerUpdate(Game.player, PlayerListener.END_OF_MEDIA, null);
    }

    static boolean playing() {
        return Game.player.getState() == Player.STARTED;
    }

    @Before
    public void start() throws InterruptedException {
        // A game that has exited starts anew, as after an exit in the same VM
        if (GameScreen.canvas == null || GameScreen.threadFinished) {
            GameScreen.canvas = null;
            // The system class loader gives the game and the test the same static fields, and
            // --rms memory keeps record stores off disk.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainApp"});
        }
        waitUntil(() -> GameScreen.currentState == 17 && GameScreen.frameCounter > 0);
    }

    @Test
    public void startShowsTheMenuWithEveryResource() throws InterruptedException {
        waitUntil(() -> GameScreen.display.getCurrent() == GameScreen.canvas);
        assertSame(GameScreen.display, Device.display);
        // data.bin holds three bytes: start x, start y and step.
        assertEquals(3, Game.data.length);
        assertEquals(16, Game.sprite.getWidth());
        assertNotNull(Game.font);
        assertNotNull(Game.player);
        assertArrayEquals(new String[] {"Play", "Exit"}, Game.texts);
    }

    @Test
    public void menuMovesWithinItsItemsPlaysAndExits() throws InterruptedException {
        // UP at the first item keeps choice 0.
        press(UP);
        assertEquals(0, Game.choice);
        press(DOWN);
        // A second DOWN stays on the last of the two items.
        press(DOWN);
        assertEquals(1, Game.choice);
        // Back on Play, so SELECT starts a round.
        press(UP);
        enterRound();
        enterState(LEFT_SOFT, 17);

        // Kept before exiting, so its emulator context can be checked after the game has gone.
        MainApp app = GameScreen.mainApp;
        press(DOWN);
        // Exit is chosen with a press and no release, since the game ends.
        GameScreen.canvas.keyPressed(SELECT);
        waitUntil(() -> GameScreen.threadFinished);
        // A null context shows the emulator has destroyed the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(app));
        assertNull(GameScreen.canvas);
        assertNull(Game.data);
        assertNull(Game.sprite);
        assertNull(Game.font);
        assertNull(Game.player);
        assertNull(Game.texts);
    }

    @Test
    public void roundMovesTheSpriteWithinTheScreen() throws InterruptedException {
        enterRound();
        // Without this flag, the song ending during the moves would send the round back to the
        // menu.
        Game.gameFlags |= 0x800; // the song's end leaves this round alone
        // The start position comes from data[0] and data[1].
        assertEquals(80, Game.spriteX);
        assertEquals(100, Game.spriteY);

        GameScreen.canvas.keyPressed(RIGHT);
        frames(3);
        GameScreen.canvas.keyReleased(RIGHT);
        int x = Game.spriteX;
        assertTrue(x > 80);
        assertEquals(100, Game.spriteY);

        GameScreen.canvas.keyPressed(Canvas.KEY_NUM9);
        frames(3);
        GameScreen.canvas.keyReleased(Canvas.KEY_NUM9);
        assertTrue(Game.spriteX > x && Game.spriteY > 100);

        // Up and right to the corner, and no further
        GameScreen.canvas.keyPressed(Canvas.KEY_NUM3);
        // 176 - 16 is the last x for a 16-pixel sprite on a 176-pixel screen. KEY_NUM3 moves up
        // and right.
        waitUntil(() -> Game.spriteX == 176 - 16 && Game.spriteY == 0);
        // Two more frames with the key held show the sprite stays in the corner.
        frames(2);
        GameScreen.canvas.keyReleased(Canvas.KEY_NUM3);
        assertEquals(160, Game.spriteX);
        assertEquals(0, Game.spriteY);

        enterState(LEFT_SOFT, 17);
    }

    @Test
    public void songEndEndsOnlyARoundOfMode10Without0x800() throws InterruptedException {
        Game.gameFlags = 0;
        endSong();
        // In the menu, the song's end sets no flag.
        assertEquals(0, Game.gameFlags);

        enterRound();
        Game.gameFlags = 0x800;
        endSong();
        Game.mode = 0;
        Game.gameFlags = 0;
        endSong();
        frames(2);
        // Neither 0x800 nor a mode other than 10 lets the song's end leave the round.
        assertEquals(18, GameScreen.currentState);

        Game.mode = 10;
        endSong();
        waitUntil(() -> GameScreen.currentState == 17);
    }

    @Test
    public void pauseInARoundStopsTheMusicAndBringsBackTheMenu() throws InterruptedException {
        enterRound();
        assertTrue(playing());
        // pauseApp stops the music at once; the menu only comes on a later frame.
        GameScreen.mainApp.pauseApp();
        assertFalse(playing());
        waitUntil(() -> GameScreen.currentState == 17);
    }

    @Test
    public void poundSwitchesTheMusicAndHeldKeysClearOnStateChange() throws InterruptedException {
        enterRound();
        assertTrue(playing());
        // # turns sound off, which stops the song.
        press(Canvas.KEY_POUND);
        assertFalse(playing());
        enterState(LEFT_SOFT, 17);
        enterRound();
        // With sound off, a new round does not start the music.
        assertFalse(playing());
        // # turns sound back on but does not restart the song during this round.
        press(Canvas.KEY_POUND);
        assertFalse(playing());

        // RIGHT stays held, its release lost across the change
        GameScreen.canvas.keyPressed(RIGHT);
        // RIGHT is pressed and never released before the state change.
        enterState(LEFT_SOFT, 17);
        enterRound();
        // Sound is on again from the second #, so this round plays.
        assertTrue(playing());
        frames(3);
        // The sprite still at 80 shows the held RIGHT was cleared on the state change.
        assertEquals(80, Game.spriteX);
        enterState(LEFT_SOFT, 17);
        // Entering the menu stops the music.
        assertFalse(playing());
    }

    @Test
    public void destroyAppStopsTheLoopAndTheMidletIsDestroyed() throws InterruptedException {
        MainApp app = GameScreen.mainApp;
        // Called directly, as the emulator would on destruction.
        app.destroyApp(true);
        waitUntil(() -> GameScreen.threadFinished);
        assertNull(MIDletBridge.getMIDletContext(app));
    }
}
