import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator without a display and types keys into it, as the
// emulator's window would.
final class HeadlessGame {
	/**
	 * The emulator's codes for the arrows, fire and the soft keys; MenuCanvas treats -6 and -7 as
	 * soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private HeadlessGame() {
	}

	// One MIDlet a JVM, as on a phone: the first call starts it, and later tests of the class go
	// on with it from the main menu, where each test leaves it.
	static RallyChallenge start() {
		if (!(MIDletBridge.getCurrentMIDlet() instanceof RallyChallenge)) {
			// The system class loader lets the test's casts to RallyChallenge and GameCanvas hold.
			// "memory" keeps the record stores in memory for the JVM's lifetime.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "RallyChallenge" });
		}
		return started(null);
	}

	// starts the MIDlet anew in the same emulator, on the same record stores
	static RallyChallenge restart(final RallyChallenge midlet) {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started(midlet);
	}

	private static RallyChallenge started(final Object before) {
		// After a restart the old instance is excluded, so this waits for the new one.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof RallyChallenge && MIDletBridge.getCurrentMIDlet() != before, "the MIDlet");
		final RallyChallenge midlet = (RallyChallenge) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.canvas, "the canvas");
		waitForList(midlet, 1);
		return midlet;
	}

	// the list screen that menuState names is up (showMenu sets active once the list is there)
	static void waitForList(final RallyChallenge midlet, final int menuState) {
		// showMenu sets active right after menuData, so this also means the list is ready for
		// choose.
		waitFor(() -> midlet.menuState == menuState && midlet.canvas.mode == 0 && midlet.canvas.active, "list screen " + menuState);
	}

	// Waits for the game's screen, then a second more, as a player looks before pressing a key:
	// the game shows the screen before it starts its thread, which then idles for that second.
	static void waitForGame(final RallyChallenge midlet, final int gameState, final String what) {
		waitFor(() -> midlet.canvas.mode == 2 && ((GameCanvas) midlet.canvas).gameState == gameState, what);
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}

	// from the track intro on screen: a key loads the race; returns once the lights are out
	static GameCanvas race(final RallyChallenge midlet) {
		final GameCanvas game = (GameCanvas) midlet.canvas;
		waitForGame(midlet, 1, "the track intro");
		press(midlet, FIRE);
		// State 4 is the running race.
		waitFor(() -> game.mode == 2 && game.gameState == 4, "the race");
		return game;
	}

	// New game from the main menu, up to the race
	static GameCanvas newRace(final RallyChallenge midlet) {
		choose(midlet, "New game");
		return race(midlet);
	}

	// Types the cheat code's keypad digits in a race, which finishes it, then goes on with a key
	// from the end screen, the race results and the standings.
	static void finishRace(final RallyChallenge midlet, final String digits) {
		final GameCanvas game = (GameCanvas) midlet.canvas;
		type(midlet, digits);
		// The states are 12 for the end screen, 6 for the race results and 7 for the standings.
		// The last key leads to the next intro or the final standings.
		waitFor(() -> game.gameState == 12, "the end screen");
		press(midlet, FIRE);
		waitFor(() -> game.gameState == 6, "the race results");
		press(midlet, FIRE);
		waitFor(() -> game.gameState == 7, "the standings");
		press(midlet, FIRE);
	}

	// a soft key, then Main menu in the in-game menu: the race is saved to store "s"
	static void leaveRace(final RallyChallenge midlet) {
		press(midlet, RIGHT_SOFT);
		waitForList(midlet, 4);
		choose(midlet, "Main menu");
		waitForList(midlet, 1);
	}

	// the digits that type the word on a phone keypad
	static void type(final RallyChallenge midlet, final String digits) {
		for (int index = 0; index < digits.length(); ++index) {
			// The digit character is itself the key code of that number key.
			press(midlet, digits.charAt(index));
		}
	}

	static void press(final RallyChallenge midlet, final int keyCode) {
		// taken once: a key that exits the MIDlet ends its context before the release
		final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// The key is released at once, as a short tap.
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	// moves the cursor of the list on screen down to the item and selects it
	static void choose(final RallyChallenge midlet, final String item) {
		final String[] items = (String[]) ((Object[]) midlet.canvas.menuData)[1];
		final int cursor = ((int[]) ((Object[]) midlet.canvas.menuData)[2])[0];
		final int index = java.util.Arrays.asList(items).indexOf(item);
		if (index < 0) {
			throw new AssertionError(item + " is not in the list");
		}
		// Only DOWN is pressed, wrapping round: cursor 2, item 0 and three items give one press.
		for (int step = 0; step < (index - cursor + items.length) % items.length; ++step) {
			press(midlet, DOWN);
		}
		press(midlet, FIRE);
	}

	static void waitFor(final BooleanSupplier condition, final String what) {
		// Waits up to 30 s, polling every 20 ms.
		final long end = System.currentTimeMillis() + 30000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}
}
