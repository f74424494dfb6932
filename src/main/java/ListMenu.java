/*
 * Holds a list of MenuItem rows, or a grid when columns is above 1, and shows the window of rows
 * from topIndex whose size computeVisibleCount measures from row heights. addItem wraps text into
 * label rows with wrapText, and resetScroll focuses the first selectable visible row. handleKey
 * moves the focus through moveFocus, steps option values or picks a soft-key item, and passes the
 * chosen item to the listener's handleAction, while updateLabels keeps the soft-key labels in
 * step. paint draws the header, soft keys, arrows and rows, and while animate is set a shared
 * thread repaints every 100 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu implements Runnable {

	/**
	 * Flag bit 0x20 lets the focus move to any row past the window, and bit 2 draws focusable rows
	 * in font 2. A fixedHeight above zero replaces height - itemY as the room for rows.
	 * bottomIconIndex indexes BaseCanvas.texts and is drawn as text.
	 */
	public int flags, fixedHeight = -1, topIconIndex = -1, bottomIconIndex = -1, extraHeight;
	public int width, height;
	public int itemAnchor = Graphics.TOP | Graphics.RIGHT, itemX = 0, itemY = 0;
	/**
	 * With columns above 1 the items are laid out as a grid of cells contentWidth wide and
	 * rowHeight tall, and the direction keys move between cells.
	 */
	public int contentWidth, rowHeight, columns;
	public String leftLabel, rightLabel;
	private Image leftIcon, rightIcon;
	public Vector items = new Vector();
	public Vector[] itemGroups;
	public boolean showTopArrow, showBottomArrow;
	public boolean animate;

	public MenuItem leftItem, rightItem, currentItem;
	public BaseCanvas listener;
	public int selectedIndex = -1;
	/**
	 * visibleCount stays -1 until computeVisibleCount first runs.
	 */
	private int topIndex, visibleCount = -1;
	/**
	 * While set, the up and down keys do not move the focus, key 53 no longer triggers the left
	 * soft key, and the right soft key is ignored.
	 */
	public boolean inputLocked;
	public static String title;

	public static BaseCanvas canvas;

	public static boolean running;
	/**
	 * Static, so one thread serves every menu; paint sets it to null when animate is off, which
	 * ends run.
	 */
	public static Thread renderThread;

	public static boolean showSoftKeys;

	static {
		showSoftKeys = true;
	}

	/**
	 * Takes the header out of height: the top image's height, one font-0 line for the bottom text,
	 * and 4 more pixels if either is shown. A 200 tall menu with a 30 pixel image keeps 166.
	 */
	public ListMenu(int width, int height, int topIconIndex, int bottomIconIndex) {
		this.width = width;
		this.height = height;

		if (topIconIndex >= 0) {
			this.topIconIndex = topIconIndex;
			this.height -= GMIDlet.imageHeight(topIconIndex);
		}

		if (bottomIconIndex >= 0) {
			this.bottomIconIndex = bottomIconIndex;
			this.height -= FontLoader.lineHeight(0);
		}

		if (topIconIndex >= 0 || bottomIconIndex >= 0)
			this.height -= 4;

		itemX = width - 10;
	}

	public final void addItem(MenuItem item) {
		item.selectedIndex = (short) items.size();
		items.addElement(item);
		item.parent = this;
	}

	public final MenuItem addItem(int kind, Object content) {
		return addItem(kind, content, 2);
	}

	/**
	 * Kind 2 with content becomes kind 1 label rows, wrapped to width - 8 and 2 pixels apart, and
	 * the call returns null; a String[] is added one string at a time. Any other kind, or kind 2
	 * with null content, adds one item parented to this menu and returns it.
	 */
	public final MenuItem addItem(int kind, Object content, int fontIndex) {
		// kind 2 splits text into wrapped label lines
		if (kind == 2 && content != null) {
			if (content instanceof String) {
				String text = (String) content;

				// An empty string still takes one row, which holds a single space.
				if (text.length() == 0) {
					MenuItem item = new MenuItem(1, null, " ");
					item.fontIndex = (byte) fontIndex;
					item.top = 2;
					items.addElement(item);
					return null;
				}

				int iStart = 0;
				int iEnd = text.indexOf("\n");
				if (iEnd < 0) {
					iEnd = text.length();
				}
				// Splits on '\n' and wraps each piece. An empty piece (two newlines in a row, or a
				// leading newline) adds a blank row, and a trailing newline adds nothing.
				while (iStart < text.length()) {
					String[] lines = wrapText(text.substring(iStart, iEnd), width - 8, fontIndex);
					for (int j = 0; j < lines.length; j++) {
						MenuItem item = new MenuItem(1, null, lines[j]);
						item.fontIndex = (byte) fontIndex;
						item.top = 2;
						items.addElement(item);
					}
					iStart = iEnd + 1;
					iEnd = text.indexOf("\n", iStart);
					if (iEnd < 0) {
						iEnd = text.length();
					}
				}
			} else {
				int len = ((String[]) content).length;
				for (int i = 0; i < len; i++) {
					addItem(2, ((String[]) content)[i], fontIndex);
				}
			}

			return null;
		} else {
			MenuItem item = new MenuItem(kind, null, content);
			item.fontIndex = (byte) fontIndex;
			items.addElement(item);
			item.parent = this;
			return item;
		}
	}

	/**
	 * Focuses the first selectable row among those that fit, or the last visible row when none is
	 * selectable. With an empty list selectedIndex ends at -1 and currentItem keeps its old value.
	 * Example: four rows fit and rows 0 and 1 are not selectable, so the scan stops at 2.
	 */
	public final void resetScroll() {
		topIndex = 0;
		selectedIndex = -1;
		computeVisibleCount();
		int len = Math.min(visibleCount, items.size());

		while (++selectedIndex < len && !((MenuItem) items.elementAt(selectedIndex)).isSelectable())
			;

		if (selectedIndex == len) {
			selectedIndex = len - 1;
		}

		if (selectedIndex >= 0) {
			currentItem = (MenuItem) items.elementAt(selectedIndex);
		}

		updateLabels();
	}

	/**
	 * Adds each row's height and top gap, starting at topIndex, until the sum passes the room less
	 * one font-0 line kept for the soft keys; the row that overflows is not counted. Example: room
	 * 100 and line height 12 leave 89, and rows of 22 sum to 22, 44, 66, 88, then 110, so
	 * visibleCount is 4.
	 */
	private void computeVisibleCount() {
		int currentHeight = 0;
		int itemCount = items.size();
		int h = height - itemY;
		if (fixedHeight > 0) {
			h = fixedHeight;
		}

		h -= FontLoader.lineHeight(0) - 1;
		int i = topIndex;

		if (!items.isEmpty()) {
			for (; i < itemCount; i++) {
				MenuItem item = (MenuItem) items.elementAt(i);
				currentHeight += item.getPreferredHeight() + item.top;
				if (currentHeight > h) {
					break;
				}
			}
		}

		visibleCount = i - topIndex;
	}

	/**
	 * Without flag 0x20 the search goes at most one row past the window, then the window scrolls
	 * to include the focus. If no selectable row lies within that bound, the focus still stops on
	 * the bound row.
	 */
	private void moveFocus(boolean up) {
		if (items.isEmpty()) {
			return;
		}

		if (up) {
			int iFirstVisible = Math.max(0, topIndex - 1);
			if ((flags & 0x20) != 0) {
				iFirstVisible = 0;
			}
			while (selectedIndex > iFirstVisible) {
				selectedIndex--;
				if (((MenuItem) items.elementAt(selectedIndex)).isSelectable()) {
					break;
				}
			}
			if (selectedIndex < topIndex) {
				topIndex = selectedIndex;
				computeVisibleCount();
			}
		} else {
			int iLastVisible = topIndex + visibleCount - 1;
			int iLast = Math.min(items.size() - 1, iLastVisible + 1);
			if ((flags & 0x20) != 0) {
				iLast = items.size() - 1;
			}
			while (selectedIndex < iLast) {
				selectedIndex++;
				if (((MenuItem) items.elementAt(selectedIndex)).isSelectable()) {
					break;
				}
			}
			// Row heights differ, so the window moves one row at a time and is measured again
			// until the focused row fits.
			while (selectedIndex > iLastVisible) {
				topIndex++;
				computeVisibleCount();
				iLastVisible = topIndex + visibleCount - 1;
			}
		}

		currentItem = (MenuItem) items.elementAt(selectedIndex);
		updateLabels();
	}

	/**
	 * Sets the left label in priority order: a kind 4 left item gives texts[20] with its image as
	 * the icon, a kind 1 left item gives its own string, then a focused kind 0 or 8 item gives
	 * texts[12] or texts[13]. labelFor only fills what is still null. The right label shows only
	 * while the focused item is not selected, which is the same test handleKey applies.
	 */
	public final void updateLabels() {
		leftLabel = null;
		rightLabel = null;
		leftIcon = null;
		if (currentItem != null) {
			if (leftItem != null && leftItem.kind == 4) {
				leftLabel = BaseCanvas.texts[20];
				leftIcon = (Image) leftItem.content;
			} else if (leftItem != null && leftItem.kind == 1) {
				leftLabel = (String) leftItem.content;
			} else if (currentItem.kind == 0) {
				if (!(currentItem.content instanceof String) && !(currentItem.content instanceof MenuItem) && currentItem.indexes == null
						|| currentItem.textIndex != -1) {
					leftLabel = BaseCanvas.texts[13];
				} else {
					leftLabel = BaseCanvas.texts[12];
				}
			} else if (currentItem.kind == 8) {
				leftLabel = BaseCanvas.texts[12];
			}
		}

		if (leftLabel == null) {
			leftLabel = labelFor(leftItem);
		}

		if (rightLabel == null && (currentItem == null || !currentItem.selected)) {
			rightLabel = labelFor(rightItem);
		}
	}

	private static String labelFor(MenuItem item) {
		if (item != null) {
			if (item.kind == 0) {
				if (item.content instanceof String) {
					return (String) item.content;
				}

				return BaseCanvas.texts[item.indexes[0]];
			}

			if (item.kind == 3) {
				return BaseCanvas.texts[item.indexes[0]];
			}
		}
		return null;
	}

	/**
	 * Codes 50, 52, 53, 54 and 56 are the number keys 2, 4, 5, 6 and 8, and they are accepted
	 * beside the mapped codes in GMIDlet.keyCodes. A kind 3 item is reported, then opens the
	 * ListMenu held as its content.
	 */
	public final void handleKey(int key) {
		MenuItem item = null;
		// Grid moves stop at the ends without wrapping and ignore selectability and inputLocked.
		// With 3 columns, selection 1 and the up key, 1 - 3 clamps to 0.
		if (columns > 1 && !items.isEmpty()) {
			int step = 0;
			if (key == GMIDlet.keyCodes[9] || key == 52) {
				step = -1;
			} else if (key == GMIDlet.keyCodes[10] || key == 54) {
				step = 1;
			} else if (key == GMIDlet.keyCodes[7] || key == 50) {
				step = -columns;
			} else if (key == GMIDlet.keyCodes[8] || key == 56) {
				step = columns;
			}
			if (step != 0) {
				selectedIndex = Math.max(0, Math.min(items.size() - 1, selectedIndex + step));
				currentItem = (MenuItem) items.elementAt(selectedIndex);
				updateLabels();
				return;
			}
		}
		if ((key == GMIDlet.keyCodes[8] || key == 56) && !inputLocked) {
			moveFocus(false);
			canvas.repaint();
		} else {
			if (key != GMIDlet.keyCodes[7] && key != 50 || inputLocked) {
				if (currentItem != null && (currentItem.kind == 0 || currentItem.kind == 8)) {
					if (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == 53) {
						item = currentItem;
						// Items with an option array or several indexes step their own
						// selectedIndex and wrap: with 3 options, 2 goes to 0, and going backwards
						// 0 goes to 2. The item is still passed to the listener.
						if (currentItem.content instanceof Object[] && currentItem.kind == 0) {
							if (key == GMIDlet.keyCodes[9]) {
								if (--currentItem.selectedIndex < 0) {
									currentItem.selectedIndex = (short) (((Object[]) currentItem.content).length - 1);
								}
							} else if (++currentItem.selectedIndex == ((Object[]) currentItem.content).length) {
								currentItem.selectedIndex = 0;
							}
						} else if (currentItem.indexes != null && currentItem.indexes.length > 1 && currentItem.kind == 0) {
							if (key == GMIDlet.keyCodes[9]) {
								if (--currentItem.selectedIndex < 0) {
									currentItem.selectedIndex = (short) (currentItem.indexes.length - 1);
								}
							} else if (++currentItem.selectedIndex >= currentItem.indexes.length) {
								currentItem.selectedIndex = 0;
							}
						} else if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10]) {
							item = null;
						}
					}

					canvas.repaint();
				}
			} else {
				moveFocus(true);
				canvas.repaint();
			}
		}

		if (item == null && (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4] || (!inputLocked && key == 53))
				&& leftItem != null) {
			item = leftItem;
		}

		if (item == null && key == GMIDlet.keyCodes[12] && rightItem != null
				&& !inputLocked && (currentItem == null || !currentItem.selected)) {
			item = rightItem;
		}

		// Clearing item keeps the handleAction call below from firing a second time.
		if (item != null && item.kind == 3) {
			if (listener != null) {
				listener.handleAction(item, this);
			}

			canvas.setActiveWidget((ListMenu) item.content);
			item = null;
		}

		if (item != null && listener != null) {
			listener.handleAction(item, this);
		}

	}

	/**
	 * Each header part moves the Graphics origin down by its own height, so everything drawn after
	 * it, rows included, sits below the header.
	 */
	public final void paint(Graphics g) {
		if (animate) {
			if (renderThread == null) {
				renderThread = new Thread(this);
				renderThread.start();
			}
		} else {
			// Clearing the field is what tells run to stop.
			renderThread = null;
		}

		if (topIconIndex >= 0) {
			GMIDlet.drawImage(topIconIndex, width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
			g.translate(0, GMIDlet.imageHeight(topIconIndex));
		}

		if (bottomIconIndex >= 0) {
			g.setColor(16734464);
			FontLoader.drawString(0, BaseCanvas.texts[bottomIconIndex], width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
			g.translate(0, FontLoader.lineHeight(0));
		}

		if (topIconIndex >= 0 || bottomIconIndex >= 0) {
			g.translate(0, 4);
		}

		if (title != null) {
			FontLoader.drawString(2, title, width >> 1, height - 1 - (FontLoader.lineHeight(2) << 1), Graphics.TOP
					| Graphics.HCENTER);
		}

		if (showSoftKeys && (leftLabel != null || rightLabel != null)) {
			int leftX = -g.getTranslateX() + 1;
			int leftAnchor = Graphics.BOTTOM | Graphics.LEFT;
			int rightX = -g.getTranslateX() + BaseCanvas.screenWidth - 1;
			int rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
			// soft key labels swap sides when the key mapping is mirrored
			if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
				leftX = rightX;
				rightX = -g.getTranslateX() + 1;
				leftAnchor = Graphics.BOTTOM | Graphics.RIGHT;
				rightAnchor = Graphics.BOTTOM | Graphics.LEFT;
			}

			if (leftIcon != null) {
				g.drawImage(leftIcon, leftX, height + 1 - leftIcon.getHeight(), leftAnchor);
			} else if (leftLabel != null) {
				FontLoader.drawString(0, leftLabel, leftX, height - 1, leftAnchor);
			}

			if (rightIcon != null) {
				g.drawImage(rightIcon, rightX, height + 1 - rightIcon.getHeight(), rightAnchor);
			} else if (rightLabel != null) {
				FontLoader.drawString(0, rightLabel, rightX, height - 1, rightAnchor);
			}
		}

		GameSettings.drawArrows(hasScrollDown(), hasScrollUp(), showTopArrow, showBottomArrow);
		if (columns > 1) {
			paintGrid(g);
			return;
		}
		g.translate(itemX, itemY);

		// Stops after visibleCount rows. A count of zero or less never reaches zero here, so all
		// remaining rows are drawn.
		int iDrawnItems = visibleCount;
		for (int i = topIndex; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			boolean hasFocus = false;
			if (currentItem != null && item == currentItem && (currentItem.kind == 0 || currentItem.kind == 8 || currentItem.kind == 9)) {
				hasFocus = true;
			}

			if (hasFocus && (flags & 0x80) == 0) {
				int x = g.getTranslateX();
				int y = g.getTranslateY();
				g.translate(-x, -y);
				currentItem.getPreferredHeight();
				g.translate(x, y);
			}

			if (item.kind == 0 || item.kind == 8 || item.kind == 9) {
				if (i == selectedIndex) {
					if ((this.flags & 2) != 0) {
						item.fontIndex = 2;
					} else {
						item.fontIndex = item.initFontIndex;
					}
				} else {
					if ((this.flags & 2) != 0) {
						item.fontIndex = 2;
					} else {
						item.fontIndex = item.prevFontIndex;
					}
				}
			}

			g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
			// Records the focused row's box in screen terms: padding is its left edge, positionX
			// its top, positionY its width and size its height. With the default TOP|RIGHT anchor,
			// translate x 230, left 0 and width 80, padding is 230 - 80 = 150.
			if (item == currentItem) {
				int w = item.getPreferredWidth();
				int h = item.getPreferredHeight();
				item.padding = (short) (g.getTranslateX() + item.left);
				item.positionX = (short) (g.getTranslateY() + item.top);
				item.positionY = (short) w;
				item.size = (short) h;
				int hanchor = itemAnchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
				// 112 is TOP|BOTTOM|BASELINE, the vertical anchor bits.
				int vanchor = itemAnchor & 112;
				switch (hanchor) {
					case Graphics.HCENTER:
						item.padding -= item.positionY / 2;
						break;
					case Graphics.RIGHT:
						item.padding -= item.positionY;
				}

				switch (vanchor) {
					case Graphics.BOTTOM:
						item.positionX -= item.size;
				}
			}

			if (listener != null) {
				listener.onWidgetEvent(this, item, itemAnchor);
			} else {
				item.paint(g, itemAnchor);
			}

			g.translate(0, item.top + item.getPreferredHeight());
			if (--iDrawnItems == 0) {
				break;
			}
		}

	}

	/**
	 * Draws each item centred in its grid cell. The focused item goes first, so the band the
	 * listener draws behind it does not cover the other items of its row.
	 */
	private void paintGrid(Graphics g) {
		int originX = g.getTranslateX();
		int originY = g.getTranslateY() + itemY;
		// The k = -1 pass draws the focused cell first and the later pass skips it; a
		// selectedIndex of -1 draws nothing extra.
		for (int k = -1; k < items.size(); k++) {
			int i = k < 0 ? selectedIndex : k;
			if (i < 0 || k >= 0 && i == selectedIndex) {
				continue;
			}
			MenuItem item = (MenuItem) items.elementAt(i);
			// Translations add up, so the current offset is subtracted. With 3 columns,
			// contentWidth 40 and rowHeight 30, i = 4 is column 1, row 1, giving x = originX + 60
			// at the cell centre and y = originY + 30. topIndex plays no part in the grid.
			g.translate(originX + (i % columns) * contentWidth + contentWidth / 2 - g.getTranslateX(),
					originY + (i / columns) * rowHeight - g.getTranslateY());
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
			if (item == currentItem) {
				item.positionX = (short) (g.getTranslateY() + item.top);
			}
			if (listener != null) {
				listener.onWidgetEvent(this, item, Graphics.TOP | Graphics.HCENTER);
			} else {
				item.paint(g, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public static final String[] wrapText(String text, int width, int font) {
		if (FontLoader.stringWidth(font, text) > width) {
			return wrapText(new Vector(), text, width, font);
		} else {
			return new String[]{text};
		}
	}

	/**
	 * Grows a candidate line word by word, with iWordEnd ending the newest word and iSpace the one
	 * before. When the line no longer fits, the break is walked back from iSpace until it fits,
	 * and the next line starts past the space. Lines are appended to buffer, so any elements
	 * already in it lead the result. With each character one unit wide and width 6, "aa bb cc dd"
	 * gives "aa bb" and "cc dd".
	 */
	public static final String[] wrapText(Vector buffer, String text, int width, int font) {
		int iLineStart = 0;
		int iWordEnd = 1;
		int iSpace = 1;
		while (iLineStart < iWordEnd) {
			if (FontLoader.stringWidth(font, text.substring(iLineStart, iWordEnd)) >= width) {
				int iBreakBefore;
				for (iBreakBefore = iSpace; FontLoader.stringWidth(font, text.substring(iLineStart, iBreakBefore)) >= width; iBreakBefore--)
					;

				int iBreakAfter = text.indexOf(' ', iBreakBefore + 1);
				if (iBreakAfter == -1) {
					// no later space: break after the last space before the cut, if any
					int iScan = iBreakBefore;
					while (iScan > iLineStart) {
						iScan--;
						if (text.charAt(iScan) == ' ') {
							break;
						}
					}

					// A cut that lands right after iLineStart is kept mid-word, so every line makes
					// progress.
					if (iScan > iLineStart + 1) {
						iBreakBefore = iScan + 1;
					}

					buffer.addElement(text.substring(iLineStart, iBreakBefore));
					iLineStart = iBreakBefore;
				} else {
					buffer.addElement(text.substring(iLineStart, iBreakBefore));
					iLineStart = iBreakBefore + 1;
				}
			} else if (iWordEnd == text.length()) {
				buffer.addElement(text.substring(iLineStart, iWordEnd));
				break;
			}

			iSpace = iWordEnd;
			if ((iWordEnd = text.indexOf(' ', iWordEnd + 1)) == -1) {
				iSpace = iWordEnd = text.length();
			}
		}

		String[] result = new String[buffer.size()];
		buffer.copyInto(result);
		return result;
	}

	public final boolean hasScrollUp() {
		if (topIndex > 0) {
			return true;
		}

		return false;
	}

	public final boolean hasScrollDown() {
		if (topIndex + visibleCount < items.size()) {
			return true;
		}

		return false;
	}

	/**
	 * Repaints every 100 ms until paint clears renderThread; the check after the sleep skips a
	 * repaint once that has happened. running is true while the loop lives.
	 */
	public final void run() {
		running = true;

		while (renderThread != null) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}

			if (renderThread == null) {
				break;
			}

			canvas.repaint();
		}

		running = false;
	}

}
