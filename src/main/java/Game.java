/*
 * Loads the game's resources into static fields, runs a two-screen loop of menu and round for
 * GameScreen, and frees the resources again. The key handlers store the last pressed key in
 * pressedKey, and the updates read and clear it. An update asks for a new state through
 * changeState, which only records the request for GameScreen to carry out later. In a round, held
 * keys move a sprite that stays inside the screen, using its start position and step from
 * data.bin. If sound is on, the MIDI player starts at the beginning of the song, and flag 0x4000
 * ends the round.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The Game class holds the menu (state 17), the round (state 18) and their resources.
 *
 * Game flags
 *   0x800     The song's end does not end the round
 *   0x4000    The song has ended
 */
public class Game {

    // Resources
    static public byte[] data;
    static public Image sprite;
    static public Font font;
    static public Player player;
    static public String[] texts;

    static public int mode;
    static public int gameFlags;

    // Keys held, by GameScreen.mapKey, and the last key pressed for the next update
    static public boolean[] keys = new boolean[64];
    static public volatile int pressedKey;

    static public int choice;
    static public int spriteX;
    static public int spriteY;

    /**
     * Reads a resource whole; the game does not start without it.
     */
    static byte[] read(String aName) {
        try {
            // A missing resource gives null here, so in.read() throws; the catch turns this into a
            // RuntimeException that carries only the name.
            InputStream in = Game.class.getResourceAsStream(aName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(aName);
        }
    }

    /**
     * The sprite's start x, start y and step, one byte each.
     */
    public static void loadData() {
        // The bytes are signed, so a value above 127 reads as negative in enterGameState and
        // updateGame.
        data = read("/data.bin");
    }

    public static void loadImages() {
        byte[] bytes = read("/sprite.png");
        sprite = Image.createImage(bytes, 0, bytes.length);
    }

    public static void loadFonts() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static void loadSounds() {
        try {
            player = Manager.createPlayer(Game.class.getResourceAsStream("/music.mid"), "audio/midi");
            // End-of-media events reach the canvas as the player's listener.
            player.addPlayerListener(GameScreen.canvas);
            // Prefetching acquires the player's resources now, so start() in enterGameState is
            // quick.
            player.prefetch();
        } catch (Exception e) {
            // No player: the game stays silent
            player = null;
        }
    }

    /**
     * One text a line, in UTF-8: the menu's items.
     */
    public static void loadTexts() {
        Vector lines = new Vector();
        try {
            String all = new String(read("/texts.txt"), "UTF-8");
            // Only text that ends in '\n' becomes a line: "Play\nExit\n" gives {"Play", "Exit"},
            // but "Play\nExit" gives only {"Play"}. A '\r' before the '\n' stays in the line.
            for (int i = 0, j; (j = all.indexOf('\n', i)) >= 0; i = j + 1) {
                lines.addElement(all.substring(i, j));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("/texts.txt");
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public static void prepare() {
        mode = 0;
        gameFlags = 0;
        pressedKey = 0;
        choice = 0;
    }

    public static void stopSounds() {
        try {
            // With a null player this throws a NullPointerException, which the catch swallows.
            player.stop();
        } catch (Exception e) {
            // No player, or one the emulator closed at the song's end
        }
    }

    public static void freeImages() {
        sprite = null;
    }

    public static void freeData() {
        data = null;
    }

    public static void freeFonts() {
        font = null;
    }

    public static void freeSounds() {
        if (player != null) {
            player.close();
        }
        player = null;
    }

    public static void freeTexts() {
        texts = null;
    }

    public static void pause() {
        stopSounds();

        // Only the round, state 18 and above, falls back to the menu; in the menu a pause only
        // stops the music.
        if (GameScreen.currentState >= 18) {
            changeState(17, 0);
        }
    }

    public static void enterMenuState() {
        stopSounds();
    }

    public static void enterGameState() {
        mode = 10;
        // Clearing the flags keeps a 0x4000 left from the last round from ending this one at its
        // first update.
        gameFlags = 0;
        spriteX = data[0];
        spriteY = data[1];

        if (Device.soundOn) {
            try {
                // The emulator closes a player at the song's end
                if (player.getState() == Player.CLOSED) {
                    loadSounds();
                }
                // Rewinds the song, so every round plays it from its start.
                player.setMediaTime(0);
                player.start();
            } catch (Exception e) {
                // Silent without a player
            }
        }
    }

    /**
     * Asks GameScreen for a state change; keys are dropped until setState runs.
     */
    static boolean changeState(int aState, int aFlags) {
        GameScreen.nextState = aState;
        // The bits are OR-ed into the flags and never cleared here. Returning true lets the update
        // methods hand the result straight back.
        GameScreen.flags |= aFlags | 0x2 | 0x8;
        return true;
    }

    public static void setKey(int aKey, boolean aPressed) {
        // Only the left soft key maps below 0, and nothing holds it
        if (aKey >= 0) {
            // aKey must be below 64, the size of keys.
            keys[aKey] = aPressed;
        }
    }

    public static void menuKeyPressed(int aKeyCode) {
        pressedKey = GameScreen.mapKey(aKeyCode);
    }

    public static void gameKeyPressed(int aKeyCode) {
        // A later press overwrites an earlier one, so only the last press since the previous
        // update is acted on.
        pressedKey = GameScreen.mapKey(aKeyCode);
    }

    public static boolean updateMenu() {
        int key = pressedKey;
        // Clearing the key after reading it makes each press act in one update only.
        pressedKey = 0;

        // choice stays within 0 to texts.length - 1: with two items, DOWN at 1 stays at 1, and UP
        // at 0 stays at 0.
        if (key == Canvas.UP && choice > 0) {
            choice--;
        }
        if (key == Canvas.DOWN && choice < texts.length - 1) {
            choice++;
        }
        if (key == Canvas.FIRE) {
            // Play enters a round; Exit leaves
            return changeState(18, choice == 0 ? 0 : 0x100);
        }
        return false;
    }

    public static boolean updateGame() {
        int key = pressedKey;
        pressedKey = 0;

        // The left soft key or the song's end brings back the menu
        if (key == -6 || (gameFlags & 0x4000) != 0) {
            return changeState(17, 0);
        }

        // 1, 3, 7 and 9 move diagonally
        int dx = (keys[Canvas.RIGHT] || keys[Canvas.KEY_NUM3] || keys[Canvas.KEY_NUM9] ? 1 : 0)
                - (keys[Canvas.LEFT] || keys[Canvas.KEY_NUM1] || keys[Canvas.KEY_NUM7] ? 1 : 0);
        // Each axis ends as -1, 0 or +1, and opposite keys cancel: RIGHT with LEFT held gives dx
        // 0.
        int dy = (keys[Canvas.DOWN] || keys[Canvas.KEY_NUM7] || keys[Canvas.KEY_NUM9] ? 1 : 0)
                - (keys[Canvas.UP] || keys[Canvas.KEY_NUM1] || keys[Canvas.KEY_NUM3] ? 1 : 0);

        // Clamps to the screen. With width 176 and a 16-pixel sprite, x stays in 0 to 160: at x
        // 158 with step 4, moving right gives min(160, 162) = 160. If the sprite is wider than the
        // screen, the min is negative and the max gives 0.
        spriteX = Math.max(0, Math.min(GameScreen.screenWidth - sprite.getWidth(), spriteX + dx * data[2]));
        spriteY = Math.max(0, Math.min(GameScreen.screenHeight - sprite.getHeight(), spriteY + dy * data[2]));
        return false;
    }

    static void clear(Graphics aGraphics) {
        aGraphics.setColor(0x000000);
        aGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void paintMenu(Graphics aGraphics) {
        clear(aGraphics);
        aGraphics.setFont(font);

        // Centres the block of items vertically. For example, height 208 with two 20-pixel lines
        // gives top (208 - 40) / 2 = 84. With too many items, top goes negative.
        int top = (GameScreen.screenHeight - texts.length * font.getHeight()) / 2;
        for (int i = 0; i < texts.length; i++) {
            // The chosen item is marked in yellow
            aGraphics.setColor(i == choice ? 0xFFFF00 : 0x808080);
            // With HCENTER, x is the centre of the text rather than its left edge.
            aGraphics.drawString(texts[i], GameScreen.screenWidth / 2, top + i * font.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void paintGame(Graphics aGraphics) {
        clear(aGraphics);
        aGraphics.drawImage(sprite, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
    }
}
