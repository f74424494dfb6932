/*
 * Draws text from bitmap fonts whose glyphs sit side by side in one image strip per font.
 * selectFontForLocale picks the font resource and the letter ranges for the current language.
 * loadFont then reads every font's strips and metrics from a stream, and drawChars, stringWidth
 * and charWidth map each character to a cell index in that strip. Every member is static, so the
 * ranges, the metric arrays and the char buffer are global state: the ranges must match the loaded
 * fonts, and graphics must be set before anything is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontLoader {

  /**
   * Target of every drawRegion call in drawChars, so it must be assigned before any drawing.
   */
  public static Graphics graphics;
  public static int glyphCount;
  /**
   * One strip image per font, indexed by the fontIndex that the drawing and measuring methods
   * take.
   */
  public static javax.microedition.lcdui.Image[] glyphImages;
  /**
   * Span of each entry as filled by GMIDlet.loadImages; loadFont steps over this many entries at a
   * time and copies the first entry's metrics into the rest of the span.
   */
  public static byte[] glyphSpans;

  /**
   * Inclusive code range of capital letters; capitals occupy cells 0 to upperSpan of a strip.
   */
  private static int upperStart = 'A';
  private static int upperEnd = 'Z';

  /**
   * Inclusive range of small letters; they follow the capitals, starting at cell upperSpan + 1.
   */
  private static int lowerStart = 'a';
  private static int lowerEnd = 'z';

  /**
   * Each span is last minus first, one less than the letter count: 25 for A to Z, so the 52 Latin
   * letters fill cells 0 to totalSpan + 1.
   */
  private static int upperSpan = FontLoader.upperEnd - FontLoader.upperStart;
  private static int lowerSpan = FontLoader.lowerEnd - FontLoader.lowerStart;

  private static int totalSpan = FontLoader.upperSpan + FontLoader.lowerSpan;

  /**
   * sourceChars, mappedChars and charFlags are parallel: the character at position j of
   * sourceChars is drawn as the letter at position j of mappedChars plus the accent kind
   * charFlags[j].
   */
  private static String sourceChars;
  private static String mappedChars;
  private static byte[] charFlags;

  /**
   * Per font, the characters beyond the letters that its strip holds, in strip order after the
   * letter cells.
   */
  private static String[] glyphNames;
  /**
   * Fixed cell width per font, or -1 when the font uses the per-cell widths in glyphCharWidths.
   */
  private static byte[] glyphAdvance;
  /**
   * Strip height plus a quarter unless tag 4 sets it; glyphHeight keeps the raw strip height,
   * which is used as the source height.
   */
  private static byte[] lineHeight;
  private static byte[] glyphHeight;
  private static byte[] glyphShiftX;
  private static byte[] glyphAccentOffset;
  private static byte[] glyphBaseOffset;
  /**
   * Per-cell widths for variable-width fonts: letter cells first, then glyphNames cells, with
   * accent cells at the end of the array.
   */
  private static byte[][] glyphCharWidths;
  /**
   * True for fonts that only have capitals; small letters are drawn with the capital glyphs.
   */
  private static boolean[] glyphUppercase;
  private static boolean[] glyphAccented;
  private static byte[] glyphSpaceWidth;
  public static byte[] glyphSpacing;
  public static String currentFontPath;
  /**
   * Scratch buffer shared by drawString and drawNumber; copyToCharBuffer grows it, so each call
   * overwrites the previous text.
   */
  private static char[] charBuffer = new char[256];

  /**
   * Chooses the font resource from the current language code and resets the letter ranges and
   * spans to match. Greek and Russian get their own resources and ranges; every other language
   * uses the Latin ones. When the path differs from the last one, the loaded strips are released,
   * and the return value tells whether it changed.
   */
  public static final boolean selectFontForLocale() {
    String fontPath;
    String lowerLang = BaseCanvas.langCodes[BaseCanvas.langIndex].toLowerCase();

    // Greek and Cyrillic fonts use their own letter ranges
    if (lowerLang.equals("el")) {
      fontPath = "/font__el";
      FontLoader.upperStart = 913;
      FontLoader.upperEnd = 937;
      FontLoader.lowerStart = 945;
      FontLoader.lowerEnd = 969;
    } else if (lowerLang.equals("ru")) {
      fontPath = "/font__ru";
      FontLoader.upperStart = 1040;
      FontLoader.upperEnd = 1071;
      FontLoader.lowerStart = 1072;
      FontLoader.lowerEnd = 1103;
    } else {
      fontPath = "/font";
      FontLoader.upperStart = 'A';
      FontLoader.upperEnd = 'Z';
      FontLoader.lowerStart = 'a';
      FontLoader.lowerEnd = 'z';
    }

    // Recomputed because the static initializers used the Latin ranges; for Russian both spans are
    // 31, so small-letter cells start at 32.
    FontLoader.upperSpan = FontLoader.upperEnd - FontLoader.upperStart;
    FontLoader.lowerSpan = FontLoader.lowerEnd - FontLoader.lowerStart;
    FontLoader.totalSpan = FontLoader.upperSpan + FontLoader.lowerSpan;

    // A null currentFontPath, as before the first call, counts as a change.
    boolean changed = !fontPath.equals(FontLoader.currentFontPath);
    if (changed && FontLoader.glyphImages != null && FontLoader.glyphImages.length > 0) {
      for (int i = FontLoader.glyphImages.length - 1; i > -1; --i) {
        FontLoader.glyphImages[i] = null;
      }
    }
    FontLoader.currentFontPath = fontPath;
    return changed;
  }

  /**
   * Reads all fonts in a fixed order: a glyph count, the strip images, the accent mapping strings
   * and flags, two shorts that are read and ignored, then one metrics block per span. The letter
   * ranges from selectFontForLocale must already be set, since fixed cell widths are derived from
   * totalSpan.
   */
  public static final void loadFont(DataInputStream stream) throws IOException {
    int entryIndex;
    FontLoader.glyphCount = stream.readShort();
    FontLoader.glyphImages = new Image[FontLoader.glyphCount];
    FontLoader.glyphSpans = new byte[FontLoader.glyphCount];
    // Each call loads the images of one span and records its length in glyphSpans, so the loop
    // advances by that span.
    for (entryIndex = 0; entryIndex < FontLoader.glyphCount; entryIndex += FontLoader.glyphSpans[entryIndex]) {
      GMIDlet.loadImages(stream, FontLoader.glyphImages, FontLoader.glyphSpans, entryIndex, -1);
    }

    FontLoader.sourceChars = stream.readUTF();
    FontLoader.mappedChars = stream.readUTF();
    // The flag count is read separately from the strings; an empty flag table reads no bytes.
    FontLoader.charFlags = new byte[stream.readShort()];
    if (FontLoader.charFlags.length > 0) {
      stream.readFully(FontLoader.charFlags, 0, FontLoader.charFlags.length);
    }

    // Value read only to keep the stream position.
    stream.readShort();
    FontLoader.glyphNames = new String[FontLoader.glyphCount];
    FontLoader.lineHeight = new byte[FontLoader.glyphCount];
    FontLoader.glyphAdvance = new byte[FontLoader.glyphCount];
    FontLoader.glyphHeight = new byte[FontLoader.glyphCount];
    FontLoader.glyphShiftX = new byte[FontLoader.glyphCount];
    FontLoader.glyphAccentOffset = new byte[FontLoader.glyphCount];
    FontLoader.glyphBaseOffset = new byte[FontLoader.glyphCount];
    FontLoader.glyphUppercase = new boolean[FontLoader.glyphCount];
    FontLoader.glyphAccented = new boolean[FontLoader.glyphCount];
    FontLoader.glyphCharWidths = new byte[FontLoader.glyphCount][];
    FontLoader.glyphSpacing = new byte[FontLoader.glyphCount];
    FontLoader.glyphSpaceWidth = new byte[FontLoader.glyphCount];
    stream.readShort();

    for (entryIndex = 0; entryIndex < FontLoader.glyphCount; ++entryIndex) {
      int repeatCount = FontLoader.glyphSpans[entryIndex];
      FontLoader.glyphNames[entryIndex] = stream.readUTF();
      int nameLength = FontLoader.glyphNames[entryIndex].length();
      FontLoader.lineHeight[entryIndex] = (byte) FontLoader.glyphImages[entryIndex].getHeight();
      FontLoader.glyphHeight[entryIndex] = FontLoader.lineHeight[entryIndex];
      // Default line height is the strip height plus a quarter: a 12-pixel strip gives 12 + 3 =
      // 15.
      FontLoader.lineHeight[entryIndex] = (byte) (FontLoader.lineHeight[entryIndex] + (FontLoader.lineHeight[entryIndex] >> 2));
      FontLoader.glyphUppercase[entryIndex] = false;
      FontLoader.glyphCharWidths[entryIndex] = null;
      FontLoader.glyphSpacing[entryIndex] = 0;

      // Optional tagged fields follow: a short count, then for each field a tag byte and its
      // payload. A tag outside 0 to 8 consumes only the tag byte.
      int extraCount = stream.readShort();
      while (--extraCount >= 0) {
        switch (stream.readByte()) {
          case 0:
            FontLoader.glyphUppercase[entryIndex] = stream.readBoolean();
            break;
          case 1:
            FontLoader.glyphCharWidths[entryIndex] = new byte[stream.readShort()];
            if (FontLoader.glyphCharWidths[entryIndex].length > 0) {
              stream.readFully(FontLoader.glyphCharWidths[entryIndex]);
            }
            break;
          case 2:
            FontLoader.glyphSpacing[entryIndex] = stream.readByte();
            break;
          case 3:
            FontLoader.glyphBaseOffset[entryIndex] = stream.readByte();
            break;
          case 4:
            FontLoader.lineHeight[entryIndex] = stream.readByte();
            break;
          case 5:
            FontLoader.glyphShiftX[entryIndex] = stream.readByte();
            break;
          case 6:
            FontLoader.glyphAccentOffset[entryIndex] = stream.readByte();
            break;
          case 7:
            FontLoader.glyphAccented[entryIndex] = stream.readByte() != 0;
            break;
          case 8:
            FontLoader.glyphSpaceWidth[entryIndex] = stream.readByte();
            break;
        }
      }

      // Variable-width fonts mark glyphAdvance as -1. Without a positive tag 8 space width, they
      // use the first cell width for spaces.
      if (FontLoader.glyphCharWidths[entryIndex] != null) {
        FontLoader.glyphAdvance[entryIndex] = -1;
        if (FontLoader.glyphSpaceWidth[entryIndex] <= 0) {
          FontLoader.glyphSpaceWidth[entryIndex] = FontLoader.glyphCharWidths[entryIndex][0];
        }
      } else if (FontLoader.glyphUppercase[entryIndex]) {
        FontLoader.glyphAdvance[entryIndex] = (byte) (FontLoader.glyphImages[entryIndex].getWidth() / (FontLoader.totalSpan - FontLoader.lowerSpan + nameLength));
      } else {
        FontLoader.glyphAdvance[entryIndex] = (byte) (FontLoader.glyphImages[entryIndex].getWidth() / (FontLoader.totalSpan + nameLength));
      }

      // Remaining entries of the span take the metrics of its first entry; entryIndex advances
      // here too, so the outer loop resumes after the span.
      while (repeatCount > 1) {
        --repeatCount;
        entryIndex++;
        FontLoader.glyphNames[entryIndex] = FontLoader.glyphNames[entryIndex - 1];
        nameLength = FontLoader.glyphNames[entryIndex].length();
        FontLoader.lineHeight[entryIndex] = FontLoader.lineHeight[entryIndex - 1];
        FontLoader.glyphAdvance[entryIndex] = FontLoader.glyphAdvance[entryIndex - 1];
        FontLoader.glyphHeight[entryIndex] = FontLoader.glyphHeight[entryIndex - 1];
        FontLoader.glyphUppercase[entryIndex] = FontLoader.glyphUppercase[entryIndex - 1];
        FontLoader.glyphCharWidths[entryIndex] = FontLoader.glyphCharWidths[entryIndex - 1];
        FontLoader.glyphSpacing[entryIndex] = FontLoader.glyphSpacing[entryIndex - 1];
        FontLoader.glyphSpaceWidth[entryIndex] = FontLoader.glyphSpaceWidth[entryIndex - 1];
        FontLoader.glyphShiftX[entryIndex] = FontLoader.glyphShiftX[entryIndex - 1];
        FontLoader.glyphAccentOffset[entryIndex] = FontLoader.glyphAccentOffset[entryIndex - 1];
        FontLoader.glyphBaseOffset[entryIndex] = FontLoader.glyphBaseOffset[entryIndex - 1];
        FontLoader.glyphAccented[entryIndex] = FontLoader.glyphAccented[entryIndex - 1];
      }
    }
  }

  /**
   * Draws text with font fontIndex, adjusting x and y using the anchor bits 8 and 1 horizontally
   * and 32 and 2 vertically.
   */
  public static final void drawChars(int fontIndex, char[] text, int start, int length, int x, int y, int anchor) {
    Image glyphImage = FontLoader.glyphImages[fontIndex];
    byte shiftX = FontLoader.glyphShiftX[fontIndex];
    byte accentOffset = FontLoader.glyphAccentOffset[fontIndex];
    byte baseOffset = FontLoader.glyphBaseOffset[fontIndex];
    boolean uppercase = FontLoader.glyphUppercase[fontIndex];

    // Horizontal anchor bits measure the whole run first; the bottom and vertical-centre bits use
    // lineHeight, not the drawn glyph height.
    if ((anchor & 8) != 0) {
      x -= stringWidth(fontIndex, text, length);
    } else if ((anchor & 1) != 0) {
      x -= stringWidth(fontIndex, text, length) >> 1;
    }
    if ((anchor & 32) != 0) {
      y -= FontLoader.lineHeight[fontIndex];
    } else if ((anchor & 2) != 0) {
      y -= FontLoader.lineHeight[fontIndex] >> 1;
    }

    int srcX = 0;
    int srcY = 0;
    // Spaces advance by the fixed cell width, or by glyphSpaceWidth in variable-width fonts;
    // advance starts with that value and never changes in fixed-width fonts.
    byte spaceAdvance = FontLoader.glyphAdvance[fontIndex] != -1 ? FontLoader.glyphAdvance[fontIndex] : FontLoader.glyphSpaceWidth[fontIndex];
    byte advance = spaceAdvance;
    byte glyphHeight = FontLoader.glyphHeight[fontIndex];
    int charIndex = 0;
    byte spacing = FontLoader.glyphSpacing[fontIndex];
    // Count of per-cell widths, used to bound the source-x sum and to find accent cells counted
    // from the end; 0 for fixed-width fonts.
    int widthTotal = FontLoader.glyphAdvance[fontIndex] != -1 ? 0 : FontLoader.glyphCharWidths[fontIndex].length;
    // index of the first glyph after the letter ranges
    int extraBase = totalSpan + 2;
    // Capitals-only strips hold upperSpan + 1 letter cells, so extras start earlier; lowerSpan + 1
    // gives the same value because each script's two ranges have equal length.
    if (uppercase) {
      extraBase = lowerSpan + 1;
    }

    for (int end = start + length; start < end; ++start) {
      char currentChar = text[start];

      // Capitals-only fonts raise small letters. For Greek or Russian, ASCII a to z is raised too,
      // since those ranges have the same 32 gap between cases: 'q' becomes 'Q', which then goes to
      // the glyphNames lookup.
      if (uppercase && ((currentChar >= FontLoader.upperStart && currentChar <= FontLoader.upperEnd) || (currentChar >= FontLoader.lowerStart && currentChar <= FontLoader.lowerEnd) || (FontLoader.lowerStart != 'a' && currentChar >= 'a' && currentChar <= 'z'))) {
        currentChar = FontLoader.toggleCaseChar(currentChar);
      }

      boolean lowerGlyph = false;
      byte accentKind = 0;
      boolean isUpperChar = currentChar >= FontLoader.upperStart && currentChar <= FontLoader.upperEnd;
      boolean isLowerChar = false;
      // Capitals-only fonts never report a small letter, so no letter selects a cell past the
      // capitals.
      if (!isUpperChar && !uppercase) {
        isLowerChar = currentChar >= FontLoader.lowerStart && currentChar <= FontLoader.lowerEnd;
      }

      if (!(isUpperChar || isLowerChar)) {
        // accented characters map to a base letter plus an accent kind
        int sourceLength = FontLoader.sourceChars.length();
        for (int j = 0; j < sourceLength; ++j) {
          if (FontLoader.sourceChars.charAt(j) == currentChar) {
            currentChar = FontLoader.mappedChars.charAt(j);
            accentKind = FontLoader.charFlags[j];
            // In capitals-only fonts the mapped base letter is raised so that it indexes a capital
            // cell.
            if (!uppercase) break;
            currentChar = FontLoader.toggleCaseChar(currentChar);
            break;
          }
        }

        // Classification is repeated because the mapping can turn a non-letter into a letter.
        isUpperChar = currentChar >= FontLoader.upperStart && currentChar <= FontLoader.upperEnd;
        isLowerChar = false;
        if (!isUpperChar && !uppercase) {
          isLowerChar = currentChar >= FontLoader.lowerStart && currentChar <= FontLoader.lowerEnd;
        }
      }

      // lowerGlyph later selects accentOffset instead of baseOffset for the accent height; it is
      // true for small letters and for every letter of a capitals-only font.
      if (isUpperChar) {
        charIndex = currentChar - FontLoader.upperStart;
        if (uppercase) {
          lowerGlyph = true;
        }
      } else if (isLowerChar) {
        lowerGlyph = true;
        // Small letters follow the capitals: in Latin, 'c' is 2 + 25 + 1 = cell 28.
        charIndex = (currentChar - FontLoader.lowerStart) + FontLoader.upperSpan + 1;
      } else {
        // Spaces draw nothing and only move x.
        if (currentChar == ' ') {
          x += spaceAdvance + spacing;
          continue;
        }

        int nameLength = FontLoader.glyphNames[fontIndex].length();
        char altChar = currentChar;
        // In capitals-only fonts, a glyphNames entry of 199 also matches the character 231.
        if (uppercase && currentChar == 231) {
          altChar = 199;
        }

        // Extra characters sit after the letter cells in glyphNames order, from extraBase on.
        for (int j = 0; j < nameLength; ++j) {
          char candidate = FontLoader.glyphNames[fontIndex].charAt(j);
          if (candidate == currentChar || (uppercase && candidate == altChar)) {
            charIndex = extraBase + j;
            break;
          }
        }
      }

      // Variable width: the source x is the sum of the widths of all cells before charIndex. With
      // widths 5, 6, 4, 7 and charIndex 3, srcX is 15 and the cell is 7 wide.
      if (FontLoader.glyphAdvance[fontIndex] == -1) {
        int widthCount = 0;
        srcX = 0;
        while (charIndex > widthCount && charIndex < widthTotal) {
          srcX += FontLoader.glyphCharWidths[fontIndex][widthCount];
          ++widthCount;
        }
        advance = FontLoader.glyphCharWidths[fontIndex][widthCount];
      } else {
        // Fixed width: cells are equally spaced across the strip.
        srcX = charIndex * advance;
      }

      graphics.drawRegion(glyphImage, srcX, srcY, advance, glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
      // A positive accent kind overlays half the height of an accent cell, centred on the glyph
      // and bottom-aligned.
      if (accentKind > 0) {
        int accentX = advance >> 1;
        // accents are stored at the right end of the strip, counted from the end
        int accentSlot = 4;
        // Kinds 1 to 3 use the fourth cell from the end, 4 and 5 the third, 6 and 7 the second,
        // and 8 and above the last.
        if (accentKind == 4 || accentKind == 5) {
          accentSlot = 3;
        } else if (accentKind == 6 || accentKind == 7) {
          accentSlot = 2;
        } else if (accentKind > 7) {
          accentSlot = 1;
        }

        byte accentWidth;
        int accentSrcX;
        // Variable width: the accent's x is the strip width minus the widths of the last
        // accentSlot cells. With final widths 6, 6, 5 and slot 3, it starts 17 pixels before the
        // right edge.
        if (FontLoader.glyphAdvance[fontIndex] == -1) {
          accentWidth = FontLoader.glyphCharWidths[fontIndex][widthTotal - accentSlot];
          accentSrcX = glyphImage.getWidth();
          for (; accentSlot > 0; --accentSlot) {
            accentSrcX -= FontLoader.glyphCharWidths[fontIndex][widthTotal - accentSlot];
          }
        } else {
          accentWidth = advance;
          accentSrcX = glyphImage.getWidth() - (accentWidth * accentSlot);
        }

        // Kinds 3, 5, 7 and 9 take the lower half of the accent cell; the rest take the upper
        // half.
        if (accentKind == 3 || accentKind == 5 || accentKind == 7 || accentKind == 9) {
          srcY = glyphHeight >> 1;
        }

        // Kind 2 sits half an accent width further right.
        if (accentKind == 2) {
          accentX += accentWidth >> 1;
        }

        accentX += shiftX;
        byte accentY = baseOffset;
        // Small letters and capitals-only fonts put the accent bottom at accentOffset; capitals in
        // mixed-case fonts use baseOffset.
        if (lowerGlyph || uppercase) {
          accentY = accentOffset;
        }

        graphics.drawRegion(glyphImage, accentSrcX, srcY, accentWidth, glyphHeight >> 1, 0, x + accentX, y + accentY, Graphics.HCENTER | Graphics.BOTTOM);
        // srcY is reset so the next base glyph is read from the top of the strip.
        srcY = 0;
      }

      // spacing is added after every drawn glyph.
      x += advance + spacing;
    }
  }

  /**
   * Copies text into the shared buffer, replacing the buffer with a larger one when needed, and
   * returns the character count.
   */
  private static int copyToCharBuffer(String text) {
    int length = text.length();
    if (FontLoader.charBuffer.length < length) {
      FontLoader.charBuffer = new char[length];
    }

    text.getChars(0, length, FontLoader.charBuffer, 0);
    return length;
  }

  /**
   * Draws through the shared buffer, so the text is not kept after the call.
   */
  public static final void drawString(int fontIndex, String text, int x, int y, int anchor) {
    int length = copyToCharBuffer(text);
    drawChars(fontIndex, FontLoader.charBuffer, 0, length, x, y, anchor);
  }

  /**
   * Sums charWidth over text and takes one glyphSpacing off, since variable-width charWidth adds
   * spacing after every non-space character, the last one included.
   */
  public static final int stringWidth(int fontIndex, String text) {
    int width = 0;
    int length = text.length();

    for (int i = 0; i < length; ++i) {
      width += charWidth(fontIndex, text.charAt(i));
    }

    return width - FontLoader.glyphSpacing[fontIndex];
  }

  public static final int stringWidth(int fontIndex, char[] text, int length) {
    int width = 0;

    for (int i = 0; i < length; ++i) {
      width += charWidth(fontIndex, text[i]);
    }

    return width - FontLoader.glyphSpacing[fontIndex];
  }

  /**
   * Returns -1 before loadFont has run or for an out-of-range font, and glyphAdvance for
   * fixed-width fonts. For variable-width fonts it returns the cell width plus glyphSpacing, or
   * glyphSpaceWidth alone for a space. Characters map as in drawChars, but the accent table is
   * searched only for codes above lowerEnd, and a character found nowhere measures as cell 0.
   */
  public static final int charWidth(int fontIndex, char currentChar) {
    if (FontLoader.glyphCharWidths == null || fontIndex >= FontLoader.glyphCharWidths.length) {
      return -1;
    }

    boolean uppercase = FontLoader.glyphUppercase[fontIndex];
    int width = FontLoader.glyphAdvance[fontIndex];
    int charIndex = 0;

    if (width == -1) {
      if (currentChar > FontLoader.lowerEnd) {
        int length = FontLoader.sourceChars.length();
        for (int i = 0; i < length; i++) {
          if (FontLoader.sourceChars.charAt(i) == currentChar) {
            currentChar = FontLoader.mappedChars.charAt(i);
            break;
          }
        }
      }

      if (uppercase && ((currentChar >= upperStart && currentChar <= upperEnd) || (currentChar >= lowerStart && currentChar <= lowerEnd) || (lowerStart != 'a' && currentChar >= 'a' && currentChar <= 'z'))) {
        currentChar = FontLoader.toggleCaseChar(currentChar);
      }

      boolean isUpperChar = currentChar >= FontLoader.upperStart && currentChar <= FontLoader.upperEnd;
      boolean isLowerChar = currentChar >= FontLoader.lowerStart && currentChar <= FontLoader.lowerEnd;

      if (isUpperChar) {
        charIndex = currentChar - FontLoader.upperStart;
      } else if (isLowerChar) {
        charIndex = (currentChar - FontLoader.lowerStart) + FontLoader.upperSpan + 1;
        // In capitals-only fonts small letters share the capital cells, so the offset past the
        // capitals is removed again.
        if (uppercase) {
          charIndex -= FontLoader.upperSpan + 1;
        }
      } else if (currentChar == ' ') {
        return FontLoader.glyphSpaceWidth[fontIndex];
      } else {
        int nameLength = FontLoader.glyphNames[fontIndex].length();

        for (int i = 0; i < nameLength; i++) {
          if (FontLoader.glyphNames[fontIndex].charAt(i) == currentChar) {
            // Extra cells start at upperSpan + 1 in capitals-only fonts and at totalSpan + 2
            // otherwise, matching extraBase in drawChars.
            if (uppercase) {
              charIndex = i + FontLoader.totalSpan - FontLoader.lowerSpan + 1;
            } else {
              charIndex = i + FontLoader.totalSpan + 2;
            }
            break;
          }
        }
      }

      width = FontLoader.glyphCharWidths[fontIndex][charIndex] + FontLoader.glyphSpacing[fontIndex];
    }

    return width;
  }

  /**
   * Returns the capital form of a letter. Capitals stay as they are; anything else is shifted by
   * upperStart - lowerStart, which is -32 in all three scripts, so 'b' (98) becomes 66. 'ς' maps
   * to 931 directly because the shift would give 962 - 32 = 930.
   */
  public static final char toggleCaseChar(char currentChar) {
    if (currentChar >= FontLoader.upperStart && currentChar <= FontLoader.upperEnd) {
      return currentChar;
    }

    return currentChar == 'ς' ? 931 : (char) ((currentChar + FontLoader.upperStart) - FontLoader.lowerStart);
  }

  /**
   * Returns -1 before loadFont has run or for an out-of-range font.
   */
  public static final int lineHeight(int fontIndex) {
    return (FontLoader.lineHeight == null || fontIndex >= FontLoader.lineHeight.length) ? -1 : FontLoader.lineHeight[fontIndex];
  }

  /**
   * Fills the shared buffer through GMIDlet.intToChars and draws as many characters as it reports,
   * anchored as in drawChars.
   */
  public static final void drawNumber(int fontIndex, int number, int x, int y, int anchor) {
    int length = GMIDlet.intToChars(number, 10, FontLoader.charBuffer, 0);
    drawChars(fontIndex, FontLoader.charBuffer, 0, length, x, y, anchor);
  }
}
