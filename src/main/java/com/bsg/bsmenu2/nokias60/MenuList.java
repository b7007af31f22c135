package com.bsg.bsmenu2.nokias60;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// A menu list drawn on the canvas: an optional title, then the items, the cursor item framed.
public abstract class MenuList extends Canvas {
	/**
	 * Set by the MenuMidlet constructor; lists and canvas read fonts, colours and strings through
	 * it.
	 */
	public static MenuMidlet menu;
	public CommandListener commandListener;
	// { String title or null, String[] items, int[] { cursor } }
	public Object menuData;

	public void paint(final Graphics graphics) {
		final Object[] data = (Object[]) this.menuData;
		final String title = (String) data[0];
		final String[] items = (String[]) data[1];
		// The cursor is a one-element array so that keyPressed can move it in place inside
		// menuData.
		final int cursor = ((int[]) data[2])[0];
		final int lineHeight = menu.menuFont.getHeight();
		// the title's lines and a blank line after them; none without a title
		int titleLines = 0;
		if (title != null) {
			// The title's lines plus one blank line; for example "A\nB" gives 3.
			titleLines = 2;
			for (int index = title.indexOf('\n'); index >= 0; index = title.indexOf('\n', index + 1)) {
				++titleLines;
			}
		}
		graphics.setColor(menu.backgroundColor);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setFont(menu.menuFont);
		graphics.setColor(menu.colors[0]);
		// The title and the items are centred as one block, or start at the top when too tall.
		int y = Math.max(0, (this.getHeight() - (titleLines + items.length) * lineHeight) / 2);
		for (int lineStart = 0; title != null && lineStart <= title.length(); y += lineHeight) {
			final int lineEnd = (title.indexOf('\n', lineStart) < 0) ? title.length() : title.indexOf('\n', lineStart);
			graphics.drawString(title.substring(lineStart, lineEnd), this.getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
			lineStart = lineEnd + 1;
		}
		if (title != null) {
			y += lineHeight;
		}
		for (int item = 0; item < items.length; ++item) {
			graphics.setColor(menu.colors[0]);
			graphics.drawString(items[item], this.getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
			if (item == cursor) {
				final int width = menu.menuFont.stringWidth(items[item]) + 8;
				graphics.setColor(menu.colors[1]);
				// The frame is 8 px wider than the item and starts 1 px above it.
				graphics.drawRect((this.getWidth() - width) / 2, y - 1, width, lineHeight);
			}
			y += lineHeight;
		}
	}

	protected void keyPressed(final int keyCode) {
		final int[] cursor = (int[]) ((Object[]) this.menuData)[2];
		final int count = ((String[]) ((Object[]) this.menuData)[1]).length;
		// The left soft key selects like FIRE. The listener gets no item and reads the cursor
		// itself.
		if (keyCode == -6 || this.getGameAction(keyCode) == Canvas.FIRE) {
			this.commandListener.commandAction(menu.selectCommand, this);
		} else if (this.getGameAction(keyCode) == Canvas.UP) {
			// Adding count keeps the remainder non-negative, so UP from the first item wraps to
			// the last.
			cursor[0] = (cursor[0] + count - 1) % count;
		} else if (this.getGameAction(keyCode) == Canvas.DOWN) {
			cursor[0] = (cursor[0] + 1) % count;
		}
		this.repaint();
	}
}
