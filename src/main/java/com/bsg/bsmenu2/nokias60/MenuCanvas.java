package com.bsg.bsmenu2.nokias60;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The one canvas of the game: a menu list (mode 0), a loading screen (mode 1) or the game itself
// (mode 2), with the text, sprite and cheat-code helpers the game uses.
public abstract class MenuCanvas extends MenuList implements Runnable {
	// the phone keypad digit of each letter a..z
	private static final String KEYPAD = "22233344455566677778889999";
	/**
	 * One generator serves every random() call.
	 */
	private static final Random RANDOM = new Random();
	public int mode;
	public boolean active;
	public boolean paused;
	public boolean soundEnabled;
	public int pressedSoftKey;
	public String[] strings;
	public Command doneCommand;
	public Command raceEndCommand;
	// each registered cheat word as the keypad digits that type it, and the number it leads with
	private String[] cheatKeys = new String[0];
	private int[] cheatValues = new int[0];
	/**
	 * Length of the longest cheatKeys entry; typedKeys is cut back to this many digits, which is
	 * enough to hold any word.
	 */
	private int longestCheat;
	private String typedKeys = "";

	public MenuCanvas() {
		this.setFullScreenMode(true);
		this.doneCommand = new Command("Done", Command.OK, 1);
		this.raceEndCommand = new Command("End", Command.STOP, 1);
	}

	public abstract void loadAssets(Gauge gauge);

	public abstract void startRace(int mode, Gauge gauge);

	public abstract void nextTrack(Gauge gauge);

	public abstract byte[] saveState(Gauge gauge);

	public abstract void restoreState(byte[] data, Gauge gauge) throws Exception;

	public abstract void releaseImages();

	public abstract void releaseTrackData();

	public abstract void playSound(Object sound);

	public abstract boolean isRacing();

	public abstract void hideNotify();

	public void showNotify() {
	}

	// The list or loading screen stays until something clears active; then the screen that
	// menuState names follows.
	public void run() {
		// Repaints every 50 ms while a list or loading screen is up. Clearing active ends this
		// thread, and the showMenu below starts the next one, so each screen gets its own drawing
		// thread.
		while (this.active) {
			this.repaint();
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ex) {
			}
		}
		menu.showMenu();
	}

	public void paint(final Graphics graphics) {
		if (this.mode == 1) {
			// The loading screen shows the shared gauge, 0 to 100.
			menu.paintLoading(graphics, menu.gauge.getValue());
		} else {
			super.paint(graphics);
		}
	}

	public void keyPressed(final int keyCode) {
		// Only the list in mode 0 takes keys; the loading screen ignores them.
		if (this.mode == 0) {
			super.keyPressed(keyCode);
		} else if (this.mode == 2) {
			// While paused, the first key only resumes and is not passed on. Resume in the in-game
			// menu leaves paused set, so the race waits for this key.
			if (this.paused) {
				this.paused = false;
				this.pressedSoftKey = 0;
				this.showNotify();
			} else if ((keyCode == -6 || keyCode == -7) && this.isRacing()) {
				this.pressedSoftKey = keyCode;
				this.paused = true;
				this.hideNotify();
				menu.menuState = 4;
				menu.showMenu();
			}
		}
	}

	// every character that fontMap lacks, but line breaks, becomes a space
	public String layoutText(final String text, final String fontMap) {
		final StringBuffer mapped = new StringBuffer(text);
		for (int index = 0; index < mapped.length(); ++index) {
			// Keeps glyph lookups in range: glyphs is filled only for the characters of fontMap,
			// so textWidth and drawText need text that has passed through here.
			if (mapped.charAt(index) != '\n' && fontMap.indexOf(mapped.charAt(index)) < 0) {
				mapped.setCharAt(index, ' ');
			}
		}
		return mapped.toString();
	}

	// word-wraps at spaces so that no line is wider than width, unless a single word is
	public String layoutText(final String text, final int width) {
		final StringBuffer wrapped = new StringBuffer(text);
		int lineStart = 0;
		int lastSpace = -1;
		for (int index = 0; index < wrapped.length(); ++index) {
			final char c = wrapped.charAt(index);
			if (c == '\n') {
				lineStart = index + 1;
				lastSpace = -1;
			} else if (c == ' ') {
				lastSpace = index;
			} else if (lastSpace >= 0 && this.textWidth(wrapped.toString().substring(lineStart, index + 1)) > width) {
				wrapped.setCharAt(lastSpace, '\n');
				lineStart = lastSpace + 1;
				lastSpace = -1;
			}
		}
		return wrapped.toString();
	}

	/**
	 * Width of the widest line in pixels; 0 for empty text.
	 */
	public int textWidth(final String text) {
		int widest = 0;
		int width = 0;
		for (int index = 0; index < text.length(); ++index) {
			if (text.charAt(index) == '\n') {
				width = 0;
			} else {
				width += menu.glyphs[text.charAt(index)].getWidth();
				widest = Math.max(widest, width);
			}
		}
		return widest;
	}

	public int textHeight(final String text) {
		// Empty text still counts as one line.
		int lines = 1;
		for (int index = text.indexOf('\n'); index >= 0; index = text.indexOf('\n', index + 1)) {
			++lines;
		}
		return lines * menu.fontHeight;
	}

	// draws the text line by line from its glyph images; HCENTER centres each line on x
	public void drawText(final Graphics graphics, final String text, final Image[] glyphs, final int x, int y, final int anchor) {
		int lineStart = 0;
		// <= so that text ending in '\n' still moves y past its empty last line; lineStart
		// reaching length + 1 stops the loop.
		while (lineStart <= text.length()) {
			int lineEnd = text.indexOf('\n', lineStart);
			if (lineEnd < 0) {
				lineEnd = text.length();
			}
			final String line = text.substring(lineStart, lineEnd);
			// Example: a 41 px line centred on x 88 starts at 68.
			int glyphX = ((anchor & Graphics.HCENTER) != 0) ? (x - this.textWidth(line) / 2) : x;
			for (int index = 0; index < line.length(); ++index) {
				graphics.drawImage(glyphs[line.charAt(index)], glyphX, y, Graphics.TOP | Graphics.LEFT);
				glyphX += glyphs[line.charAt(index)].getWidth();
			}
			y += menu.fontHeight;
			lineStart = lineEnd + 1;
		}
	}

	/**
	 * Returns 0 to n - 1; n must be positive.
	 */
	public int random(final int n) {
		return RANDOM.nextInt(n);
	}

	public void vibrate(final int frequency, final int duration) {
		// Does nothing unless vibration is on in the MIDlet.
		if (menu.vibration) {
			Display.getDisplay(menu).vibrate(duration);
		}
	}

	// registers a cheat word; it is typed as the keypad digits of its letters
	public void addCheatCode(final String word) {
		final StringBuffer keys = new StringBuffer();
		int digits = 0;
		for (int index = 0; index < word.length(); ++index) {
			final char c = word.charAt(index);
			keys.append((c >= 'a' && c <= 'z') ? KEYPAD.charAt(c - 'a') : c);
			// Counts only the digits the word starts with: "5tracker" gives keys 58722537 and
			// value 5, while "tracker" gives 8722537 and 0.
			if (digits == index && c >= '0' && c <= '9') {
				++digits;
			}
		}
		final int count = this.cheatKeys.length;
		// Both arrays grow by one, so they stay the same length and aligned by index.
		final String[] allKeys = new String[count + 1];
		final int[] values = new int[count + 1];
		System.arraycopy(this.cheatKeys, 0, allKeys, 0, count);
		System.arraycopy(this.cheatValues, 0, values, 0, count);
		allKeys[count] = keys.toString();
		values[count] = (digits == 0) ? 0 : Integer.parseInt(word.substring(0, digits));
		this.cheatKeys = allKeys;
		this.cheatValues = values;
		this.longestCheat = Math.max(this.longestCheat, keys.length());
	}

	// Keeps the recent digit keys. When they end with a registered word, the longest one, it
	// returns that word's leading number (0 without one) and starts afresh; otherwise -1.
	public int cheatCode(final int keyCode) {
		// Canvas key codes of the number keys are the characters '0' to '9'. Other keys neither
		// add digits nor clear them.
		if (keyCode < '0' || keyCode > '9') {
			return -1;
		}
		this.typedKeys = String.valueOf(new StringBuffer().append(this.typedKeys).append((char) keyCode));
		int found = -1;
		for (int code = 0; code < this.cheatKeys.length; ++code) {
			// Only a strictly longer match replaces the one found, so "5tracker" beats "tracker"
			// when the digits end in both, and of two equal lengths the first registered wins.
			if (this.typedKeys.endsWith(this.cheatKeys[code]) && (found < 0 || this.cheatKeys[code].length() > this.cheatKeys[found].length())) {
				found = code;
			}
		}
		if (found < 0) {
			if (this.typedKeys.length() > this.longestCheat) {
				// Only the last longestCheat digits can start a match, so older ones are dropped.
				this.typedKeys = this.typedKeys.substring(this.typedKeys.length() - this.longestCheat);
			}
			return -1;
		}
		// The digits start afresh, so the same keys cannot match twice.
		this.typedKeys = "";
		return this.cheatValues[found];
	}

	// all bytes of the stream, or null for a missing resource
	public static byte[] readBytes(final InputStream stream) throws IOException {
		if (stream == null) {
			return null;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		int count;
		while ((count = stream.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		stream.close();
		return bytes.toByteArray();
	}

	// A .bsi sprite: bytes 0-1 header length - 2, 2-3 width, 4-5 height, 6 flags, 7 palette size
	// N, N RGB triples, then one palette index a pixel, row by row. Index 0 is transparent.
	public static Image decodeImage(final byte[] sprite) {
		// The first two bytes count the header bytes that follow them, so pixel data starts at
		// that count plus 2.
		final int dataOffset = ((sprite[0] & 0xFF) << 8 | (sprite[1] & 0xFF)) + 2;
		final int width = (sprite[2] & 0xFF) << 8 | (sprite[3] & 0xFF);
		final int height = (sprite[4] & 0xFF) << 8 | (sprite[5] & 0xFF);
		final int[] argb = new int[width * height];
		for (int pixel = 0; pixel < argb.length; ++pixel) {
			// Palette index i sits at bytes 8 + 3i. Example: index 2 reads its RGB from bytes 14,
			// 15 and 16.
			final int entry = 8 + (sprite[dataOffset + pixel] & 0xFF) * 3;
			// Index 0 (entry 8) leaves the pixel at 0, which is fully transparent with alpha
			// processing on; every other colour is opaque.
			if (entry > 8) {
				argb[pixel] = 0xFF000000 | (sprite[entry] & 0xFF) << 16 | (sprite[entry + 1] & 0xFF) << 8 | (sprite[entry + 2] & 0xFF);
			}
		}
		return Image.createRGBImage(argb, width, height, true);
	}

	// shades the palette by tint percent, in place
	public static byte[] tintSprite(final byte[] sprite, final int tint) {
		// The palette ends after N triples; the entry of index 0 is shaded too.
		final int paletteEnd = 8 + (sprite[7] & 0xFF) * 3;
		for (int entry = 8; entry < paletteEnd; ++entry) {
			final int colour = sprite[entry] & 0xFF;
			// The tint is applied in 10-bit fixed point. Example, tint -20: (-20 << 10) / 100 is
			// -204, and colour 200 gives 200 + (-40800 >> 10) = 200 - 40 = 160. Results below 0
			// are held at 0.
			sprite[entry] = (byte) Math.max(0, colour + (colour * ((tint << 10) / 100) >> 10));
		}
		// The same array is returned, already changed.
		return sprite;
	}
}
