/*
 * Runs the game as a MIDP MIDlet: startApp fills the static image and text tables from the /a
 * resource and builds the menu, map and battle screens once, then the methods here switch the
 * display between them. A game goes from newGame through startMove on the map, then onMoveFinished
 * into a battle, then applyResult or nextTurn back to the map with the turn flipped. Every
 * startMove writes the game to a record store named after the player, and continueGame reads it
 * back in the same field order. The statics hold state shared by all screens, along with
 * fixed-point helpers using 8 fraction bits and tone playback.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameMidlet extends MIDlet {
    /** toFixed(432 * 432 * 2) still fits an int */
    private static final int FRACTION_BITS = 8;
    private static final byte START_RATE = 2;

    static GameMidlet instance;
    static Display display;
    static Random random;
    static Image playerIcon, ownLights, enemyLights, playerSprite, enemySprite;
    static boolean soundEnabled = true;
    static String playerName;
    static boolean gameOver;
    static int difficulty = 1;
    static int score;

    MainMenu menu;
    GameScreen map;
    BattleCanvas battle;
    /**
     * Path index of the point being fought over; onMoveFinished sets it, applyResult reads it and
     * save writes it.
     */
    int target;

    protected void startApp() {
        // Everything is built only once, so a later startApp call keeps the running screens.
        if (menu == null) {
            instance = this;
            display = Display.getDisplay(this);
            random = new Random();
            try {
                readTables();
            } catch (IOException e) {
            }
            map = new GameScreen();
            battle = new BattleCanvas();
            menu = new MainMenu();
            display.setCurrent(menu);
        }
    }

    protected void pauseApp() {
    }

    /** The game's own exit passes false; the phone's passes true once the MIDlet is ending. */
    protected void destroyApp(final boolean unconditional) {
        if (!unconditional) {
            notifyDestroyed();
        }
    }

    /** Reads what lies in /a before the splash images. */
    private void readTables() throws IOException {
        // The resource is read in a fixed order, and each array's length decides how many entries
        // are read, so resizing one array shifts everything that follows it.
        final DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/a"));
        playerIcon = readImage(input);
        ownLights = readImage(input);
        enemyLights = readImage(input);
        readStrings(input, HelpScreen.sectionBodies);
        readStrings(input, BattleCanvas.cardNames);
        readStrings(input, BattleCanvas.menuLabels);
        input.readFully(Player.cardCosts);
        readPoints(input, GameScreen.pathPoints);
        readPoints(input, GameScreen.obstacles);
        input.close();
    }

    private static Image readImage(final DataInputStream input) throws IOException {
        // A signed 16-bit length comes first, so one image can be at most 32767 bytes.
        final byte[] data = new byte[input.readShort()];
        input.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    private static void readStrings(final DataInputStream input, final String[] strings) throws IOException {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = input.readUTF();
        }
    }

    private static void readPoints(final DataInputStream input, final int[][] points) throws IOException {
        for (int i = 0; i < points.length; i++) {
            // Two signed shorts, then a signed byte that applyResult reads as the point's type.
            points[i][0] = input.readShort();
            points[i][1] = input.readShort();
            points[i][2] = input.readByte();
        }
    }

    /** Draws the w x h part of image that starts at sx, sy at x, y. */
    static void drawRegion(final Graphics graphics, final int x, final int y, final Image image, final int sx, final int sy, final int w, final int h) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // clipRect intersects with the current clip, and drawing the whole image at x - sx, y - sy
        // puts its point sx, sy at x, y; the saved clip is restored afterwards.
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static int toFixed(final int value) {
        return value << FRACTION_BITS;
    }

    static int fromFixed(final int value) {
        return value >> FRACTION_BITS;
    }

    static int fixedMul(final int a, final int b) {
        // The product is formed in 64 bits before the shift: 768 (3.0) times 512 (2.0) gives
        // 393216, which shifts to 1536 (6.0).
        return (int) ((long) a * b >> FRACTION_BITS);
    }

    static int fixedDiv(final int a, final int b) {
        // Shifting the dividend first keeps the fraction: (1536 << 8) / 512 is 768, so 6.0 / 2.0
        // gives 3.0; a zero divisor throws ArithmeticException.
        return (int) (((long) a << FRACTION_BITS) / b);
    }

    static int fixedSqrt(final int value) {
        // The fixed root of v is the integer root of v << 8, taken bit by bit from 2^20 down as a
        // floor: v = 1024 (4.0) gives 262144, whose root 512 is 2.0.
        final long square = (long) value << FRACTION_BITS;
        int root = 0;
        for (int bit = 1 << 20; bit != 0; bit >>= 1) {
            if ((long) (root | bit) * (root | bit) <= square) {
                root |= bit;
            }
        }
        return root;
    }

    void playMoveSound() {
        playTone(76, 60);
    }

    void playSelectSound() {
        playTone(84, 80);
    }

    void playEndSound(final boolean win) {
        playTone(win ? 88 : 57, 500);
    }

    private static void playTone(final int note, final int duration) {
        if (soundEnabled) {
            try {
                // Note is a MIDI note number, duration is in milliseconds and volume is 80 of 100;
                // any playback failure is dropped.
                Manager.playTone(note, duration, 80);
            } catch (Exception e) {
            }
        }
    }

    void showMenu() {
        showMenu(0);
    }

    private void showMenu(final int state) {
        menu.loadImages();
        // 0 is the main menu; applyResult passes 1 to show the high scores after a game ends.
        menu.state = state;
        display.setCurrent(menu);
    }

    void newGame() {
        score = 0;
        difficulty = 1;
        gameOver = false;
        layMap();
        battle.ready = false;
        menu.releaseResources();
        startMove(true);
    }

    private void layMap() {
        // 0 marks a slot as unowned, and applyResult sets 1 for the player or 2 for the enemy;
        // rates 0 to 2 are the player's and 3 to 5 the enemy's.
        map.slotFlags = new byte[17];
        map.rates = new byte[] { START_RATE, START_RATE, START_RATE, START_RATE, START_RATE, START_RATE };
    }

    private void startMove(final boolean playerTurn) {
        map.loadSprites();
        map.startGame(playerTurn);
        display.setCurrent(map);
        save();
    }

    void onMoveFinished(final boolean playerTurn, final int index, final int type) {
        target = index;
        final byte[] rates = map.rates;
        battle.start(playerTurn, type, rates[0], rates[1], rates[2], rates[3], rates[4], rates[5]);
        battle.loadImages();
        display.setCurrent(battle);
    }

    /** The attacker is the side whose move it is: map.playerTurn for the player. */
    void applyResult(final boolean attackerWon) {
        if (attackerWon) {
            final int type = GameScreen.pathPoints[target][2];
            // A won attack on a type-3 point ends the game: with map.active false, save writes an
            // empty record, the score goes into the high-score table, and nextTurn is skipped.
            if (type == 3) {
                gameOver = true;
                map.active = false;
                save();
                final HighScoreTable table = new HighScoreTable();
                table.add(playerName, score);
                table.close();
                showMenu(1);
                return;
            }
            // Type 4 raises difficulty and lays the map anew, clearing every slot and resetting
            // every rate.
            if (type == 4) {
                ++difficulty;
                layMap();
            } else {
                // winner is the attacker's offset into rates, and 3 - winner + type is the same
                // type on the other side. For example, the player taking an enemy-held type-1 slot
                // lowers rates[4], raises rates[1] and marks the slot 1.
                final int winner = map.playerTurn ? 0 : 3;
                if (map.slotFlags[target] != 0) {
                    --map.rates[3 - winner + type];
                }
                map.slotFlags[target] = (byte) (map.playerTurn ? 1 : 2);
                ++map.rates[winner + type];
            }
        }
        nextTurn();
    }

    void nextTurn() {
        battle.ready = false;
        startMove(!map.playerTurn);
    }

    void saveAndShowMenu() {
        save();
        showMenu();
    }

    /** Keeps the game in the player's own record store; an ended game leaves it empty. */
    private void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Layout: score, difficulty, slot flags, rates, whose turn, whether a battle is under
            // way, then the target and the battle's state up to the end of the record.
            if (map.active) {
                final DataOutputStream output = new DataOutputStream(bytes);
                output.writeInt(score);
                output.writeInt(difficulty);
                output.write(map.slotFlags);
                output.write(map.rates);
                output.writeBoolean(map.playerTurn);
                output.writeBoolean(battle.ready);
                if (battle.ready) {
                    output.writeByte(target);
                    output.write(battle.saveState());
                }
            }
            final RecordStore store = RecordStore.openRecordStore(playerName, true);
            putRecord(store, bytes.toByteArray());
            store.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * One record per store: it is added while the store is empty and overwritten as record id 1
     * after that.
     */
    static void putRecord(final RecordStore store, final byte[] data) throws RecordStoreException {
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
    }

    void continueGame() {
        try {
            final RecordStore store = RecordStore.openRecordStore(playerName, false);
            // getRecord gives null for a zero-length record, so an ended game loads nothing, just
            // as an empty store does; a missing store throws, and that is caught below.
            final byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data == null) {
                return;
            }
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            score = input.readInt();
            difficulty = input.readInt();
            // Reads into the arrays the map already holds, so their lengths must match what was
            // saved.
            input.readFully(map.slotFlags);
            input.readFully(map.rates);
            map.playerTurn = input.readBoolean();
            map.active = true;
            if (input.readBoolean()) {
                target = input.readByte();
                // The battle state has no length of its own; available on a byte-array stream is
                // exactly what remains, so the state takes the rest of the record.
                final byte[] state = new byte[input.available()];
                input.readFully(state);
                battle.loadState(state);
                battle.loadImages();
                display.setCurrent(battle);
            } else {
                startMove(map.playerTurn);
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }
}
