/*
 * Runs the menu screens and loading work over one canvas. showMenu sets the canvas mode for
 * menuState, sets its active flag and starts the canvas thread, plus this object's run thread for
 * a loading screen. A list ends when commandAction picks the next state and clears active. A
 * loading screen ends when run stores the state that follows and clears active. Either way the
 * canvas thread then leaves its loop and calls showMenu again. State 9 only hands the canvas to
 * the game.
 */
package com.bsg.bsmenu2.nokias60;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The MIDlet behind the menu canvas. menuState names the screen: 0 start-up loading, 1 main
// menu, 2 level list, 3 help, 4 in-game menu, 5 loading a saved race, 6 saving the race, 7
// loading a race, 8 loading the next track, 9 the game.
public abstract class MenuMidlet extends MIDlet implements CommandListener, Runnable {
	public static int menuStyle;
	public MenuCanvas canvas;
	public int menuMode;
	public int backgroundColor;
	public int menuState;
	/**
	 * The level list's cursor: commandAction stores the picked row here, showMenu opens that list
	 * on it again, and state 7 passes it to startRace.
	 */
	public int selectedTrack;
	public int selectedItem;
	public int itemCount;
	public int fontHeight;
	public int charWidth;
	public int bottomMargin = 3;
	public Font menuFont;
	public String[] strings;
	public String[] tracks;
	public String[] mainMenuItems;
	public String wrappedLines;
	public String fontMap;
	public String separator = " ";
	public Image[] glyphs;
	public boolean useBitmapDigits;
	public Command selectCommand;
	/**
	 * Loading progress from 0 to 100: showMenu sets it to 0 for each loading screen, run raises
	 * it, and the canvas paints its value.
	 */
	public Gauge gauge = new Gauge(null, false, 100, 0);
	// { text colour, cursor colour }
	public int[] colors;
	public boolean vibration;
	/**
	 * Guards startApp, which the platform calls again when a paused MIDlet resumes, so start-up
	 * loading runs only once.
	 */
	private boolean started;

	public MenuMidlet(final MenuCanvas canvas, final boolean sound, final boolean vibration, final int[] colors) {
		this.canvas = canvas;
		canvas.soundEnabled = sound;
		this.vibration = vibration;
		this.colors = colors;
		// Sets the static menu that MenuList reads, so the canvas draws with this instance's fonts
		// and colours and sends its list selections here.
		MenuCanvas.menu = this;
		canvas.commandListener = this;
		this.menuFont = Font.getDefaultFont();
		this.selectCommand = List.SELECT_COMMAND;
	}

	public abstract void paintLoading(Graphics graphics, int loadValue);

	public abstract void loadTopScores(Gauge gauge);

	// record 1 of the store; throws when there is none
	public byte[] readRecord(final String name) throws RecordStoreException {
		final RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	public void writeRecord(final String name, final byte[] data) throws RecordStoreException {
		final RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// In a new store the first addRecord gets ID 1, so readRecord finds it; later saves
			// overwrite that record.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Drops every element equal to item into a new array, keeping the rest in order; the six
	 * main-menu items without Continue leave five.
	 */
	public String[] removeItem(final String[] items, final String item) {
		final Vector kept = new Vector();
		for (int index = 0; index < items.length; ++index) {
			if (!items[index].equals(item)) {
				kept.addElement(items[index]);
			}
		}
		final String[] result = new String[kept.size()];
		kept.copyInto(result);
		return result;
	}

	public void reset() {
		// Called before the race is saved: the canvas leaves the pause and forgets the soft key
		// that started it.
		this.canvas.paused = false;
		this.canvas.pressedSoftKey = 0;
	}

	public void startApp() {
		if (!this.started) {
			this.started = true;
			this.menuState = 0;
			this.showMenu();
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}

	// the phone pausing the MIDlet pauses a running race
	public void pauseApp() {
		// Unlike the soft keys, this opens no in-game menu: the race stays on screen, and the next
		// key press resumes it through the canvas's keyPressed.
		if (this.canvas.mode == 2 && this.canvas.isRacing()) {
			this.canvas.paused = true;
			this.canvas.hideNotify();
			this.canvas.repaint();
		}
	}

	public void destroyApp(final boolean unconditional) {
		this.canvas.hideNotify();
	}

	public void showMenu() {
		// The game screen: mode 2 and showNotify hand the canvas to the game, and neither thread
		// is started.
		if (this.menuState == 9) {
			this.canvas.mode = 2;
			this.canvas.showNotify();
			this.canvas.repaint();
			return;
		}
		if (this.menuState == 1) {
			// Each list is { title, items, { cursor } }, the layout MenuList paints; the main
			// menu, help and in-game menu open on their first item.
			this.canvas.menuData = new Object[] { null, this.mainMenuItems, new int[] { 0 } };
		} else if (this.menuState == 2) {
			this.canvas.menuData = new Object[] { this.strings[4], this.tracks, new int[] { this.selectedTrack } };
		} else if (this.menuState == 3) {
			this.canvas.menuData = new Object[] { this.wrappedLines, new String[] { this.strings[7] }, new int[] { 0 } };
		} else if (this.menuState == 4) {
			this.canvas.menuData = new Object[] { null, new String[] { this.strings[5], this.strings[6] }, new int[] { 0 } };
		} else {
			this.gauge.setValue(0);
		}
		this.canvas.mode = (this.menuState == 0 || this.menuState > 4) ? 1 : 0;
		this.canvas.active = true;
		new Thread(this.canvas).start();
		// Only a loading screen starts run, which does the work and then clears active to end the
		// canvas thread.
		if (this.canvas.mode == 1) {
			new Thread(this).start();
		}
	}

	public void commandAction(final Command command, final Displayable displayable) {
		if (command == this.canvas.doneCommand) {
			this.menuState = 8;
			this.showMenu();
			return;
		}
		final Object[] data = (Object[]) this.canvas.menuData;
		final int cursor = ((int[]) data[2])[0];
		final String item = ((String[]) data[1])[cursor];
		// Items are matched by text, so the strings they come from must differ. In the level list,
		// any row picks its track and returns to the main menu.
		if (this.menuState == 2) {
			this.selectedTrack = cursor;
			this.menuState = 1;
		} else if (item.equals(this.strings[0])) {
			this.menuState = 7;
		} else if (item.equals(this.strings[1])) {
			this.menuState = 5;
		} else if (item.equals(this.strings[4])) {
			this.menuState = 2;
		} else if (item.equals(this.strings[2])) {
			this.menuState = 3;
		} else if (item.equals(this.strings[7])) {
			this.menuState = 1;
		} else if (item.equals(this.strings[5])) {
			this.menuState = 9;
		} else if (item.equals(this.strings[6])) {
			this.menuState = 6;
		} else if (item.equals(this.strings[3])) {
			this.destroyApp(true);
			this.notifyDestroyed();
			return;
		}
		this.canvas.active = false;
	}

	// the work of the loading screen that menuState names, then the screen that follows
	public void run() {
		// Loading a saved race (5), a new race (7) or the next track (8) leads into the game,
		// state 9.
		int next = 9;
		try {
			if (this.menuState == 0) {
				// The font comes first: readLines maps text to the characters in fontMap, and the
				// canvas measures text with glyphs and fontHeight.
				this.loadFont();
				this.gauge.setValue(20);
				this.strings = this.readLines("/menu.txt");
				this.tracks = this.readLines("/tracks.txt");
				this.canvas.strings = this.readLines("/texts.txt");
				this.gauge.setValue(40);
				this.canvas.loadAssets(this.gauge);
				this.gauge.setValue(80);
				this.loadTopScores(this.gauge);
				this.mainMenuItems = this.menuItems();
				this.gauge.setValue(100);
				next = 1;
			} else if (this.menuState == 5) {
				this.canvas.restoreState(this.readRecord("s"), this.gauge);
			} else if (this.menuState == 6) {
				this.reset();
				this.writeRecord("s", this.canvas.saveState(this.gauge));
				this.mainMenuItems = this.menuItems();
				next = 1;
			} else if (this.menuState == 7) {
				this.canvas.startRace(this.selectedTrack, this.gauge);
			} else if (this.menuState == 8) {
				this.canvas.nextTrack(this.gauge);
			}
		} catch (Exception ex) {
			// Any failure, such as a missing or truncated save, returns to the main menu.
			next = 1;
		}
		// menuState is set before active is cleared, so the showMenu that the canvas thread calls
		// reads the new state.
		this.menuState = next;
		this.canvas.active = false;
	}

	// New game, Continue (only with a saved race), Difficulty, Top scores, Help, Exit
	private String[] menuItems() {
		final String[] items = { this.strings[0], this.strings[1], this.strings[4], this.strings[31], this.strings[2], this.strings[3] };
		try {
			this.readRecord("s");
			return items;
		} catch (RecordStoreException ex) {
			return this.removeItem(items, this.strings[1]);
		}
	}

	// One glyph image a printable ASCII character, black on white in the menu font: the
	// bitmap font that texts are drawn with. fontMap lists the characters it has.
	private void loadFont() {
		final StringBuffer map = new StringBuffer();
		this.glyphs = new Image[128];
		this.fontHeight = this.menuFont.getHeight();
		// Codes 32 to 126 get glyphs and the rest of the 128 entries stay null, which is why texts
		// are mapped to fontMap first.
		for (char c = ' '; c < 127; ++c) {
			map.append(c);
			this.glyphs[c] = Image.createImage(Math.max(1, this.menuFont.charWidth(c)), this.fontHeight);
			final Graphics graphics = this.glyphs[c].getGraphics();
			graphics.setFont(this.menuFont);
			graphics.setColor(0);
			graphics.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.charWidth = Math.max(this.charWidth, this.glyphs[c].getWidth());
		}
		this.fontMap = map.toString();
	}

	// a UTF-8 text resource, one entry a line, in the characters the font has
	private String[] readLines(final String name) throws IOException {
		final String text = new String(MenuCanvas.readBytes(this.getClass().getResourceAsStream(name)), "UTF-8");
		final Vector lines = new Vector();
		int lineStart = 0;
		while (lineStart < text.length()) {
			int lineEnd = text.indexOf('\n', lineStart);
			if (lineEnd < 0) {
				lineEnd = text.length();
			}
			final String line = text.substring(lineStart, lineEnd);
			// A trailing \r is dropped. A final newline adds no empty entry, but an empty line
			// between others does: "a\r\n\nb\n" gives { "a", "", "b" }.
			lines.addElement(this.canvas.layoutText(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line, this.fontMap));
			lineStart = lineEnd + 1;
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
