/*
 * Represents one menu entry whose kind decides what it draws and how it is measured: text from the
 * shared texts table or from content, images, a Sprite, two labels on one row, several lines, a
 * row of child items, or a horizontal line. paint, getPreferredHeight and getPreferredWidth branch
 * on kind and on the runtime type of content in matching ways, so changing how one kind draws
 * usually needs the same change in both measurers. An optional title from texts[textIndex] is
 * drawn and measured in font 0 above the item, and nested items are painted and measured
 * recursively.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {

    /**
     * Taken from BaseCanvas.texts when the item is built; indexes and textIndex are positions in
     * this array.
     */
    public String[] texts;
    public short padding;
    public short positionX;
    public short positionY;
    public short size;
    public final byte kind;
    public boolean enabled;
    public boolean selected;
    public byte alignment;
    /**
     * Chooses the shown entry for choice items; for kind 7 it is instead the distance from left to
     * the right label's edge.
     */
    public short selectedIndex;
    /**
     * Drawing position passed to FontLoader and image calls; every constructor sets top to 1 and
     * left to 0.
     */
    public short top;
    public short left;
    /**
     * Title text index, or -1 for no title.
     */
    public short textIndex;
    /**
     * What the item shows; its expected type depends on kind, as paint and the measurers cast it.
     */
    public Object content;
    public int[] indexes;
    /**
     * Owning list; kind 6 reads its animate flag, so it must be set before such an item is
     * painted.
     */
    public ListMenu parent;
    public byte fontIndex;
    /**
     * Only the constructor that takes a primary index and content fills prevFontIndex and
     * initFontIndex.
     */
    public byte prevFontIndex;
    public byte initFontIndex;

    public MenuItem(int kindIndex, int[] indexes, Object content) {
        this.texts = BaseCanvas.texts;
        this.enabled = true;
        this.top = 1;
        this.left = 0;
        this.kind = (byte) kindIndex;
        this.indexes = indexes;
        this.content = content;
        this.textIndex = -1;
        applyFontForType(kindIndex);
    }

    /**
     * A negative primaryIndex leaves indexes null, so no text from texts is drawn apart from a
     * title.
     */
    public MenuItem(int kindIndex, int primaryIndex, Object content) {
        this.texts = BaseCanvas.texts;
        this.enabled = true;
        this.top = 1;
        this.left = 0;
        this.kind = (byte) kindIndex;
        if (primaryIndex >= 0) {
            this.indexes = new int[1];
            this.indexes[0] = primaryIndex;
        }
        this.content = content;
        this.textIndex = -1;
        applyFontForType(kindIndex);
        this.prevFontIndex = this.fontIndex;
        this.initFontIndex = this.fontIndex;
    }

    public MenuItem(int kindIndex, int primaryIndex) {
        this.texts = BaseCanvas.texts;
        this.enabled = true;
        this.top = 1;
        this.left = 0;
        this.kind = (byte) kindIndex;
        if (primaryIndex >= 0) {
            this.indexes = new int[1];
            this.indexes[0] = primaryIndex;
        }
        this.content = null;
        this.textIndex = -1;
        applyFontForType(kindIndex);
    }

    /**
     * Kinds 0 and 8 use font 0; every other kind uses font 2.
     */
    private final void applyFontForType(int kindIndex) {
        switch (kindIndex) {
            case 0:
            case 8:
                this.fontIndex = 0;
                break;
            case 6:
                this.fontIndex = 2;
                break;
            default:
                this.fontIndex = 2;
                break;
        }
    }

    /**
     * Draws the title at left and top in font 0, then translates g down by the title's line height
     * for the rest, and translates back on both exit paths. Content is drawn by kind; unless a
     * nested kind 0 item returns early, the texts chosen by indexes follow for kinds 0, 1 and 8.
     */
    public final void paint(Graphics g, int anchor) {
        int titleHeight = 0;

        if (this.textIndex != -1) {
            titleHeight = FontLoader.lineHeight(0) + 0;
            FontLoader.drawString(0, texts[this.textIndex], this.left, this.top, anchor);
            g.translate(0, titleHeight);
        }

        if (this.content != null) {
            switch (this.kind) {
                case 0:
                    // Kind 0 content may be a String, a String[] or MenuItem[] indexed by
                    // selectedIndex, a MenuItem, or an Image; any other type is cast to
                    // MenuItem[].
                    if (this.content instanceof String) {
                        FontLoader.drawString(fontIndex, (String) this.content, this.left, this.top, anchor);
                    } else if (this.content instanceof String[]) {
                        FontLoader.drawString(fontIndex, ((String[]) this.content)[this.selectedIndex], this.left, this.top, anchor);
                    } else if (this.content instanceof MenuItem) {
                        ((MenuItem) this.content).paint(g, anchor);
                    } else if (this.content instanceof Image) {
                        GMIDlet.drawImage((Image) this.content, this.left, this.top, anchor);
                    } else {
                        ((MenuItem[]) this.content)[this.selectedIndex].paint(g, anchor);
                    }
                    break;
                case 1:
                    FontLoader.drawString(fontIndex, (String) this.content, this.left, this.top, anchor);
                    break;
                case 4:
                    // A two-byte spec passes its first byte to drawImage with the second as
                    // anchor; longer specs pass five bytes to drawArrow.
                    if (this.content instanceof byte[]) {
                        if (((byte[]) this.content).length == 2) {
                            GMIDlet.drawImage(((byte[]) this.content)[0], this.left, this.top, ((byte[]) this.content)[1]);
                        } else {
                            GMIDlet.drawArrow(((byte[]) this.content)[0], this.left, this.top, ((byte[]) this.content)[1], ((byte[]) this.content)[2], ((byte[]) this.content)[3], ((byte[]) this.content)[4]);
                        }
                    }
                    break;
                case 6:
                    Sprite sprite = (Sprite) this.content;
                    // The sprite advances only while the parent list animates.
                    if (parent.animate) {
                        sprite.update();
                    }
                    // Sprite.draw gets absolute coordinates: g's translation is cleared, added
                    // into the position and restored afterwards, with the sprite raised by its
                    // getTop value.
                    int translateX = g.getTranslateX();
                    int translateY = g.getTranslateY();
                    g.translate(-translateX, -translateY);
                    sprite.draw(translateX + this.left, translateY + this.top - sprite.getTop());
                    g.translate(translateX, translateY);
                    break;
                case 7:
                    String[] labels = (String[]) this.content;
                    // The left label is always anchored top-left and the right one right-aligned
                    // at left + selectedIndex; the anchor argument is not used.
                    FontLoader.drawString(fontIndex, labels[0], this.left, this.top, Graphics.TOP | Graphics.LEFT);
                    int offsetY = 0;
                    // the second label moves to the next line when both do not fit
                    if (FontLoader.stringWidth(fontIndex, labels[0]) + FontLoader.stringWidth(fontIndex, labels[1]) > this.left + this.selectedIndex) {
                        offsetY = FontLoader.lineHeight(fontIndex);
                    }
                    FontLoader.drawString(fontIndex, labels[1], this.left + this.selectedIndex, this.top + offsetY, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 8:
                    // Each string of content gets its own line, one font line height apart.
                    int lineY = this.top;
                    int lineHeight = FontLoader.lineHeight(fontIndex) + 0;
                    for (int i = 0; i < ((String[]) this.content).length; i++) {
                        FontLoader.drawString(fontIndex, ((String[]) this.content)[i], this.left, lineY, anchor);
                        lineY += lineHeight;
                    }
                    break;
                case 9:
                    MenuItem[] children = (MenuItem[]) this.content;
                    // Children are laid out left to right by translating g by each child's
                    // preferred width; the final translate returns g to its starting x whatever
                    // the children did.
                    int startX = g.getTranslateX();
                    for (int i = 0; i < children.length; i++) {
                        MenuItem child = children[i];
                        child.paint(g, anchor);
                        g.translate(child.getPreferredWidth(), 0);
                    }
                    g.translate(startX - g.getTranslateX(), 0);
                    break;
                case 10:
                    // Content is a width and a colour: a one-pixel line at y 0 of the current
                    // translation that ends at 0 for a right anchor, is centred for HCENTER and
                    // otherwise starts at 0; left and top are not used.
                    int[] line = (int[]) this.content;
                    GMIDlet.graphics.setColor(line[1]);
                    int lineX = 0;
                    int lineWidth = line[0];
                    if ((anchor & Graphics.RIGHT) != 0) {
                        lineX = 0 - lineWidth;
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        lineX = 0 - (lineWidth >> 1);
                    }
                    GMIDlet.graphics.drawLine(lineX, 0, lineX + lineWidth, 0);
                    break;
            }
            // Nested items return early, after undoing the title offset.
            if (this.kind == 0 && (this.content instanceof MenuItem || this.content instanceof MenuItem[])) {
                g.translate(0, -titleHeight);
                return;
            }
        }

        if (this.indexes != null) {
            switch (this.kind) {
                case 0:
                    // With several indexes, selectedIndex picks one when it is in range; otherwise
                    // the first is shown.
                    if (this.indexes.length > 1 && this.selectedIndex < this.indexes.length) {
                        FontLoader.drawString(fontIndex, this.texts[this.indexes[this.selectedIndex]], this.left, this.top, anchor);
                    } else {
                        FontLoader.drawString(fontIndex, this.texts[this.indexes[0]], this.left, this.top, anchor);
                    }
                    break;
                case 1:
                    FontLoader.drawString(fontIndex, this.texts[this.indexes[0]], this.left, this.top, anchor);
                    break;
                case 8:
                    int offset = 0;
                    int lineHeight = FontLoader.lineHeight(fontIndex) + 0;
                    // Without content, kind 8 draws the indexed texts, one per line.
                    for (int i = 0; i < this.indexes.length; i++) {
                        FontLoader.drawString(fontIndex, this.texts[this.indexes[i]], this.left, this.top + offset, anchor);
                        offset += lineHeight;
                    }
                    break;
            }
        }
        g.translate(0, -titleHeight);
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = (short) selectedIndex;
    }

    /**
     * Only enabled items of kinds 0, 3, 8 and 9 can take the selection.
     */
    public final boolean isSelectable() {
        if (this.enabled
                && ((this.kind == 3) || (this.kind == 0) || (this.kind == 8) || (this.kind == 9))) {
            return true;
        }
        return false;
    }

    /**
     * Adds the title's font-0 line height to the content height, measured by kind as paint draws
     * it. Kinds 0, 1 and 7 leave the switch and are measured by content type below, while kinds
     * without a case skip to the indexes check. Kind 10 returns 1 without the title.
     */
    public final int getPreferredHeight() {
        int height = 0;
        if (this.textIndex != -1) {
            height = 0 + FontLoader.lineHeight(0);
        }
        measure:
        if (this.content != null) {
            switch (this.kind) {
                case 0:
                case 1:
                    break;
                case 4:
                    if (this.content instanceof byte[]) {
                        if (((byte[]) this.content).length == 2) {
                            return height + GMIDlet.imageHeight(((byte[]) this.content)[0]);
                        } else {
                            // Longer specs divide the image height by their third byte: a 60-pixel
                            // image with 3 there gives 20, plus the title.
                            return height + (GMIDlet.imageHeight(((byte[]) this.content)[0]) / ((byte[]) this.content)[2]);
                        }
                    }
                    if (this.content instanceof Object[]) {
                        // A label-and-value pair is as tall as the taller of its label and value.
                        byte[] imageSpec = (byte[]) ((Object[]) this.content)[1];
                        int valueHeight = GMIDlet.imageHeight(imageSpec[0]) / (imageSpec.length == 2 ? 1 : imageSpec[2]);
                        return height + Math.max(FontLoader.lineHeight(fontIndex), valueHeight);
                    }
                    // falls through
                case 6:
                    // Reached for kind 6, and for kind 4 content that is neither byte[] nor
                    // Object[]; the height is the sprite height less its getTop value.
                    Sprite sprite = (Sprite) this.content;
                    return height + (sprite.getHeight() - sprite.getTop());
                case 7:
                    // Kind 7 subtracts 2, adds top plus one line when the labels wrap, then
                    // reaches the branch below that adds one more line: with no title, top 1 and
                    // line height 15 this gives 13, or 29 when wrapped.
                    height -= 2;
                    String[] labels = (String[]) this.content;
                    if (FontLoader.stringWidth(fontIndex, labels[0]) + FontLoader.stringWidth(fontIndex, labels[1]) > this.left + this.selectedIndex) {
                        height = height + this.top + FontLoader.lineHeight(fontIndex);
                    }
                    break;
                case 8:
                    return height + ((String[]) this.content).length * (FontLoader.lineHeight(fontIndex) + 0);
                case 9:
                    // A row is as tall as its tallest child.
                    int total = 0;
                    MenuItem[] children = (MenuItem[]) this.content;
                    for (int i = 0; i < children.length; i++) {
                        int childHeight = children[i].getPreferredHeight();
                        if (childHeight > total) {
                            total = childHeight;
                        }
                    }
                    return height + total;
                case 10:
                    return 1;
                default:
                    break measure;
            }
            // Kinds 0, 1 and 7 end here: nested items give their own height or their selected
            // child's, an image its height, and anything else one text line.
            if (this.content instanceof MenuItem) {
                return height + ((MenuItem) this.content).getPreferredHeight();
            } else if (this.content instanceof MenuItem[]) {
                return height + ((MenuItem[]) this.content)[this.selectedIndex].getPreferredHeight();
            } else if (this.content instanceof Image) {
                return height + ((Image) this.content).getHeight();
            } else {
                return height + FontLoader.lineHeight(fontIndex);
            }
        }

        // Reached when content is null or its kind has no case above: kinds 0 and 1 take one line,
        // and kind 8 one line per index.
        if (this.indexes != null) {
            switch (this.kind) {
                case 0:
                case 1:
                    return height + FontLoader.lineHeight(fontIndex);
                case 8:
                    return height + (this.indexes.length * (FontLoader.lineHeight(fontIndex) + 0));
            }
        }
        return height;
    }

    /**
     * Measures the item's content by kind, with the title's width in font 0 as a lower bound.
     */
    public final int getPreferredWidth() {
        int width = 0;
        switch (this.kind) {
            case 0:
            case 1:
                if (this.content != null) {
                    if (this.content instanceof String) {
                        width = FontLoader.stringWidth(fontIndex, (String) this.content);
                    } else if (this.content instanceof String[]) {
                        width = FontLoader.stringWidth(fontIndex, ((String[]) this.content)[this.selectedIndex]);
                    } else if (this.content instanceof MenuItem) {
                        width = ((MenuItem) this.content).getPreferredWidth();
                    } else if (this.content instanceof MenuItem[]) {
                        width = ((MenuItem[]) this.content)[this.selectedIndex].getPreferredWidth();
                    } else if (this.content instanceof Image) {
                        width = ((Image) this.content).getWidth();
                    }
                } else if (this.indexes != null) {
                    if (this.indexes.length > 1 && this.selectedIndex < this.indexes.length) {
                        width = FontLoader.stringWidth(fontIndex, this.texts[this.indexes[this.selectedIndex]]);
                    } else {
                        width = FontLoader.stringWidth(fontIndex, this.texts[this.indexes[0]]);
                    }
                }
                break;
            case 4:
                // Kind 4 content is a byte spec, or an Object[] of a label String and a spec. The
                // spec's image width, divided by its second byte for specs longer than two, is
                // added to the label width.
                if (this.content != null) {
                    byte[] imageSpec;
                    if (this.content instanceof byte[]) {
                        imageSpec = (byte[]) this.content;
                    } else {
                        width = FontLoader.stringWidth(fontIndex, (String) ((Object[]) this.content)[0]);
                        imageSpec = (byte[]) ((Object[]) this.content)[1];
                    }
                    if (imageSpec.length == 2) {
                        width += GMIDlet.imageWidth(imageSpec[0]);
                    } else {
                        width += GMIDlet.imageWidth(imageSpec[0]) / imageSpec[1];
                    }
                }
                break;
            case 8:
                // Kind 8 measures only content strings; with null content its width stays 0 apart
                // from a title.
                if (this.content != null) {
                    String[] options = (String[]) this.content;
                    for (int i = 0; i < options.length; i++) {
                        width = Math.max(width, FontLoader.stringWidth(fontIndex, options[i]));
                    }
                }
                break;
            case 9:
                MenuItem[] children = (MenuItem[]) this.content;
                // A row is as wide as its children together, matching the translations in paint.
                for (int i = 0; i < children.length; i++) {
                    width += children[i].getPreferredWidth();
                }
                break;
            case 10:
                // Kind 10 takes the first content value, the line length drawn by paint.
                width = ((int[]) this.content)[0];
                break;
        }
        if (this.textIndex != -1) {
            width = Math.max(width, FontLoader.stringWidth(0, texts[this.textIndex]));
        }
        return width;
    }
}
