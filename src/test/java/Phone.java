/*
 * Runs the game MIDlet in MicroEmulator's headless mode and gives the tests a small API over it.
 * Tests can start or restart the phone, reach the main menu under a name, press keys and game
 * actions, fire commands by label, pick list items, read and write private fields, and poll for a
 * condition. Keys and commands go through the running MIDlet's DisplayAccess, as the phone's own
 * input would. current() reads the screen from GameMidlet.display, so input helpers need the
 * MIDlet started.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator's headless phone and works its keys and commands. */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** A new phone with empty record stores, the MIDlet on its splash screen. */
    static void start() {
        // Cleared first so that the wait can't be met by a MIDlet from an earlier test.
        GameMidlet.instance = null;
        // The system class loader makes the emulator run the same GameMidlet class the tests see,
        // so its statics are shared with them.
        Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
        waitFor(() -> GameMidlet.instance != null && current() == GameMidlet.instance.menu);
    }

    /** Ends the MIDlet and starts it again on the same phone, as its launcher does. */
    static void restart() throws Exception {
        final Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        final GameMidlet old = GameMidlet.instance;
        // Calls the emulator's private startMidlet with the old MIDlet's access, then waits for a
        // new instance to show its menu.
        startMidlet.invoke(MIDletBridge.getMicroEmulator(), GameMidlet.class, MIDletBridge.getMIDletAccess(old));
        waitFor(() -> GameMidlet.instance != old && current() == GameMidlet.instance.menu);
    }

    /** Starts, passes the splash and enters a new player's name: the main menu shows. */
    static void toMenu(final String name) {
        start();
        key(LEFT_SOFT);
        // The name goes into the form's first item, its text field, before 确定 submits it.
        waitFor(() -> current() instanceof javax.microedition.lcdui.Form);
        ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) current()).get(0)).setString(name);
        command("确定");
        waitFor(() -> current() instanceof MainMenu && GameMidlet.instance.menu.state == 0);
    }

    static Displayable current() {
        // Null until startApp has set the display.
        return GameMidlet.display == null ? null : GameMidlet.display.getCurrent();
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    }

    static void key(final int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
    }

    static void action(final int gameAction) {
        // The game action becomes the current Canvas's own key code, so the screen showing must be
        // a Canvas.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Presses DOWN n times on the main menu, then FIRE. */
    static void menuItem(final int n) {
        for (int i = 0; i < n; i++) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    static void command(final String label) {
        final Displayable shown = current();
        try {
            // Commands come from the Displayable's private getCommands, which gives a Vector; the
            // first command with a matching label fires, and no match throws AssertionError.
            final Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(shown)) {
                if (((Command) c).getLabel().equals(label)) {
                    access().commandAction((Command) c, shown);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label);
    }

    static void select(final int index) {
        final List list = (List) current();
        // The selection is set first, then SELECT_COMMAND fires as a List's own selection would.
        list.setSelectedIndex(index, true);
        access().commandAction(List.SELECT_COMMAND, list);
    }

    static Object field(final Object owner, final String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses.
            final Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(final Object owner, final String name, final Object value) {
        try {
            final Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(final java.util.function.BooleanSupplier condition) {
        // Polls every 50 ms for up to 20 seconds; a timeout reports the screen that is showing.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; showing " + current());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
