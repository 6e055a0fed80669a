/*
 * Checks the menu flow on the emulated phone: the splash, the name form, picking and deleting
 * saved players, help, sound settings, the high-score view and exit. It also checks that the
 * screens' images still load when the resource stream returns short reads. Each test starts a
 * fresh phone through Phone, drives it with keys and command labels, and waits on the displayed
 * screen or the menu's state field. The image test loads a second copy of the game classes through
 * ShortReads and builds screens by reflection, so that copy shares no static fields with the
 * running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void keyOnSplashReachesNameForm() {
        Phone.start();
        // State 2 is the splash screen the menu opens on.
        assertEquals(2, GameMidlet.instance.menu.state);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof Form);
    }

    @Test
    public void nameReachesMenuAndEmptyNameStays() throws Exception {
        Phone.start();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        final Form form = (Form) Phone.current();
        // An empty name is refused: after 300 ms the same form is still showing.
        Phone.command("确定");
        Thread.sleep(300);
        assertTrue(Phone.current() == form);
        Phone.toMenu("小明");
        assertEquals("小明", GameMidlet.playerName);
    }

    @Test
    public void existingPlayerIsListedChosenAndDeleted() throws Exception {
        Phone.start();
        for (String name : new String[] { "甲", "乙", "s" }) {
            // Opening a store creates it; the high-score store s is among these, yet the player
            // list is expected to hold only the other two.
            RecordStore.openRecordStore(name, true).closeRecordStore();
        }
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.current() instanceof List);
        final List list = (List) Phone.current();
        assertEquals(2, list.size());
        // The list order isn't fixed, so the test finds the entry for 乙 before deleting it.
        list.setSelectedIndex(list.getString(0).equals("乙") ? 0 : 1, true);
        Phone.command("删除");
        assertEquals(1, list.size());
        // Deleting removes the player's record store as well as the list entry.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("乙"));
        Phone.select(0);
        Phone.waitFor(() -> Phone.current() instanceof MainMenu);
        assertEquals("甲", GameMidlet.playerName);
    }

    @Test
    public void helpOpensASectionAndComesBack() {
        Phone.toMenu("小明");
        Phone.menuItem(2);
        Phone.waitFor(() -> Phone.current() instanceof HelpScreen);
        // Section 1 opens as a form of its own, whose single item is that section's text from the
        // table read out of /a.
        Phone.select(1);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        final Form form = (Form) Phone.current();
        assertEquals("游戏规则", form.getTitle());
        assertEquals(HelpScreen.sectionBodies[1], ((StringItem) form.get(0)).getText());
        assertTrue(HelpScreen.sectionBodies[1].length() > 20);
        Phone.command("返回");
        Phone.waitFor(() -> Phone.current() instanceof HelpScreen);
        Phone.command("返回");
        Phone.waitFor(() -> Phone.current() instanceof MainMenu);
    }

    @Test
    public void settingsTurnTheSoundOffAndOn() {
        Phone.toMenu("小明");
        Phone.menuItem(3);
        Phone.waitFor(() -> Phone.current() instanceof List);
        Phone.select(1);
        Phone.waitFor(() -> Phone.current() instanceof MainMenu);
        assertFalse(GameMidlet.soundEnabled);
        // FIRE alone reopens the settings list from the menu.
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof List);
        Phone.select(0);
        Phone.waitFor(() -> Phone.current() instanceof MainMenu);
        assertTrue(GameMidlet.soundEnabled);
    }

    @Test
    public void highScoresDrawTheRowsAndRightSoftKeyReturns() {
        Phone.toMenu("小明");
        final HighScoreTable table = new HighScoreTable();
        // The player's score is added before the view opens, so one row belongs to the current
        // player.
        table.add("小明", 7);
        table.close();
        Phone.menuItem(4);
        final MainMenu menu = GameMidlet.instance.menu;
        Phone.waitFor(() -> menu.state == 1);
        final Image screen = Image.createImage(128, 128);
        menu.paint(screen.getGraphics());
        final int[] pixels = new int[128 * 17];
        // Reads the 17-pixel band from y 43 of a 128 by 128 rendering, where the test expects the
        // player's row and pure green.
        screen.getRGB(pixels, 0, 128, 0, 43, 128, 17);
        assertTrue("the player's row is green", Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0x00FF00));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> menu.state == 0);
    }

    /** A class loader for the game's own classes whose "/a" gives at most 100 bytes a read or skip, as streams may. */
    private static final class ShortReads extends ClassLoader {
        ShortReads() {
            super(MenuTest.class.getClassLoader());
        }

        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                // Names with a dot, meaning the JDK, MIDP and test library classes, come from the
                // parent, so only the game's default-package classes are defined here again.
                if (name.indexOf('.') >= 0) {
                    return super.loadClass(name, resolve);
                }
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    try {
                        // Each game class is defined from its own class file, giving a copy whose
                        // static fields are separate from the running MIDlet's.
                        final byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
                        c = defineClass(name, b, 0, b.length);
                    } catch (IOException | URISyntaxException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return c;
            }
        }

        public InputStream getResourceAsStream(final String name) {
            return new FilterInputStream(getParent().getResourceAsStream(name)) {
                public int read(final byte[] b, final int off, final int len) throws IOException {
                    // Caps every bulk read at 100 bytes, so a reader that expects one read to fill
                    // its buffer gets only part of it.
                    return super.read(b, off, Math.min(len, 100));
                }

                public long skip(final long n) throws IOException {
                    return super.skip(Math.min(n, 100));
                }
            };
        }
    }

    private static Object call(final Object owner, final String method) throws Exception {
        final java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    private static Object make(final ClassLoader loader, final String name) throws Exception {
        final java.lang.reflect.Constructor<?> c = loader.loadClass(name).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void imagesLoadWhenTheResourceStreamReadsShort() throws Exception {
        Phone.toMenu("小明");
        final ClassLoader loader = new ShortReads();
        // The copied GameMidlet never ran startApp, so its random is set by hand before any screen
        // is made.
        final java.lang.reflect.Field random = loader.loadClass("GameMidlet").getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new java.util.Random());
        final Object menu = make(loader, "MainMenu");
        // Waits for titleImage before stopping the menu and loading its images.
        Phone.waitFor(() -> Phone.field(menu, "titleImage") != null);
        Phone.setField(menu, "stopped", true);
        call(menu, "loadImages");
        // Exactly one menu image is expected to stay null.
        assertEquals(1, Arrays.stream((Object[]) Phone.field(menu, "menuImages")).filter(i -> i == null).count());
        final Object map = make(loader, "GameScreen");
        call(map, "loadSprites");
        // The map's and the battle's image arrays must hold no null; stopGame and releaseImages
        // are called after each check.
        assertFalse(Arrays.asList((Object[]) Phone.field(map, "images")).contains(null));
        call(map, "stopGame");
        final Object battle = make(loader, "BattleCanvas");
        call(battle, "loadImages");
        assertFalse(Arrays.asList((Object[]) Phone.field(battle, "images")).contains(null));
        call(battle, "releaseImages");
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.toMenu("小明");
        final GameMidlet game = GameMidlet.instance;
        Phone.menuItem(5);
        // Exit counts as ended once the emulator's current MIDlet is no longer this one.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
