/*
 * Generates a game's binary resource files into the output directory given as the first argument.
 * main stores that directory in the static out field and then runs the writers in a fixed order:
 * texts, languages, fonts, sprites, /l, then the standalone images. Each writer fills a Body
 * lambda that bytes runs against a DataOutputStream over an in-memory buffer, and save writes the
 * result under out. Every image is an ARGB BufferedImage encoded as PNG, usually framed by record
 * or pngEntry. The sprite writer and writeTexts gather state in static collections that are never
 * cleared, and writeSprites serialises everything it has gathered at the end.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources (see the README): /l (key codes, UI images, sounds, game data),
 * /spr and /s<n> (sprites and their images), /font and /font__ru, /text__xx.txt from the text
 * files beside this one, /lang, and the intro, loading, wallpaper and flag images. All art is
 * plain colour blocks; the glyph strips are drawn from the DejaVu Sans font.
 *
 * Usage: java ResourceGenerator.java <output dir> <text dir> [demo]
 */
public class ResourceGenerator {
    /**
     * Output directory shared by every save call; main sets it before any writer runs, and file
     * names are resolved against it.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // args[0] and args[1] are required, so fewer than two arguments end in
        // ArrayIndexOutOfBoundsException.
        out = new File(args[0]);
        // The mkdirs result is ignored; if the directory cannot be created, the first
        // FileOutputStream in save throws instead.
        out.mkdirs();
        File textDir = new File(args[1]);
        // Boolean.parseBoolean accepts only "true", in any case, so a missing third argument or
        // any other word leaves demo off.
        boolean demo = args.length > 2 && Boolean.parseBoolean(args[2]);
        // Texts come first, so a malformed text file aborts the run before fonts, sprites or /l
        // are written.
        writeTexts(textDir);
        writeLang(demo);
        writeFonts();
        writeSprites();
        writeL();
        writeImages();
    }

    // ---------------------------------------------------------------- helpers

    static void save(String name, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write fails; an existing file of the
        // same name is overwritten.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /**
     * Functional interface for the lambdas given to bytes; unlike the java.util.function types,
     * its method may throw IOException.
     */
    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    /**
     * Runs a writer lambda against a fresh buffer and returns exactly the bytes it wrote,
     * big-endian as DataOutputStream always writes.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        body.write(d);
        // Flushing before toByteArray makes sure every written byte has reached the buffer.
        d.flush();
        return b.toByteArray();
    }

    static BufferedImage image(int w, int h) {
        // A new TYPE_INT_ARGB image starts fully transparent, so any area that is never filled
        // stays transparent in the PNG.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Sets every pixel of the rectangle opaquely, because the OR forces alpha to 0xFF whatever the
     * top byte of rgb is. The rectangle must lie inside the image, or setRGB throws. Returning the
     * image lets calls chain.
     */
    static BufferedImage fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                img.setRGB(i, j, 0xFF000000 | rgb);
            }
        }
        return img;
    }

    /**
     * A w by h opaque image of one colour.
     */
    static BufferedImage block(int w, int h, int rgb) {
        return fill(image(w, h), 0, 0, w, h, rgb);
    }

    /**
     * Encodes the image as PNG in memory via ImageIO.
     */
    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** One image record as GMIDlet.loadImages reads it: a count byte, then length-prefixed PNGs. */
    static void record(DataOutputStream d, BufferedImage... images) throws IOException {
        // The count is written as a single byte, so only its low 8 bits are stored.
        d.writeByte(images.length);
        for (BufferedImage img : images) {
            pngEntry(d, img);
        }
    }

    /**
     * Writes a 4-byte big-endian length followed by the PNG bytes; writeImages uses it on its own,
     * without record's count byte.
     */
    static void pngEntry(DataOutputStream d, BufferedImage img) throws IOException {
        byte[] data = png(img);
        d.writeInt(data.length);
        d.write(data);
    }

    /**
     * A 2-byte count followed by each string in writeUTF form (2-byte length, then modified
     * UTF-8); writeUTF throws when a string encodes to more than 65535 bytes.
     */
    static void utfArray(DataOutputStream d, List<String> strings) throws IOException {
        d.writeShort(strings.size());
        for (String s : strings) {
            d.writeUTF(s);
        }
    }

    /**
     * A 2-byte count followed by one byte per value; writeByte keeps only the low 8 bits of each
     * value.
     */
    static void bytesArray(DataOutputStream d, int... values) throws IOException {
        d.writeShort(values.length);
        for (int v : values) {
            d.writeByte(v);
        }
    }

    // ---------------------------------------------------------------- texts and languages

    static final String[] LANGS = {"en", "ru"};
    /**
     * Order in which the "== name" headers must appear in each text file; a group's position here
     * is also its position in the output file.
     */
    static final String[] GROUPS = {"texts", "textStrings", "altStrings", "extraStrings", "help1", "help2", "about"};
    /**
     * Parsed groups per language, filled by writeTexts and kept in LANGS order.
     */
    static final Map<String, List<List<String>>> TEXTS = new LinkedHashMap<>();

    /**
     * Parses text_<lang>.txt for each language into groups of lines, writes each as
     * text__<lang>.txt, then checks that both languages agree in the sizes of the first four
     * groups.
     */
    static void writeTexts(File dir) throws IOException {
        for (String lang : LANGS) {
            List<List<String>> groups = new ArrayList<>();
            List<String> group = null;
            // Each file is read whole as UTF-8; a missing file ends the run with an IOException.
            for (String line : Files.readAllLines(new File(dir, "text_" + lang + ".txt").toPath(), StandardCharsets.UTF_8)) {
                // Comment lines and blank lines are dropped, so an entry can be neither empty nor
                // start with '#'.
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                // A header must name the next group in GROUPS order; with the first header, for
                // example, only "== texts" is accepted. An eighth header indexes past GROUPS and
                // throws.
                if (line.startsWith("== ")) {
                    if (!line.substring(3).equals(GROUPS[groups.size()])) {
                        throw new IllegalStateException(lang + ": expected group " + GROUPS[groups.size()]);
                    }
                    // Later lines go into the group just opened; a content line before the first
                    // header finds group null and throws NullPointerException.
                    groups.add(group = new ArrayList<>());
                    continue;
                }
                int colon = line.indexOf(": ");
                // groups.size() is at most 4 only inside the first four groups, so "N: " prefixes
                // are checked and stripped only there; lines in help1, help2 and about are kept
                // verbatim even when they begin with digits.
                if (groups.size() <= 4 && colon > 0 && line.substring(0, colon).matches("\\d+")) {
                    // The number must equal the entry's index in its group: in textStrings, "3:
                    // Hello" is accepted only as the fourth entry and is stored as "Hello". Lines
                    // without a numeric prefix are appended unchecked.
                    if (Integer.parseInt(line.substring(0, colon)) != group.size()) {
                        throw new IllegalStateException(lang + ": entry out of order: " + line);
                    }
                    line = line.substring(colon + 2);
                }
                group.add(line);
            }
            TEXTS.put(lang, groups);
            // The output holds one utfArray for each group that was read, in header order.
            save("text__" + lang + ".txt", bytes(d -> {
                for (List<String> g : groups) {
                    utfArray(d, g);
                }
            }));
        }
        // Only texts through extraStrings must match in length between the two languages; the help
        // and about groups may differ. If a file has fewer than four groups, get(g) throws.
        for (int g = 0; g < 4; g++) {
            if (TEXTS.get("en").get(g).size() != TEXTS.get("ru").get(g).size()) {
                throw new IllegalStateException("group " + GROUPS[g] + " differs in length between languages");
            }
        }
    }

    /**
     * Writes the language list, then string pairs, each a key followed by its value. With demo
     * set, the single string "demo" sits between the list and the first key. Keys ending in "__xx"
     * carry per-language values for the codes in LANGS.
     */
    static void writeLang(boolean demo) throws IOException {
        save("lang", bytes(d -> {
            utfArray(d, List.of(LANGS));
            if (demo) {
                d.writeUTF("demo");
            }
            d.writeUTF("portalURL");
            d.writeUTF("http://localhost/games");
            d.writeUTF("bonusURL");
            d.writeUTF("http://localhost/bonus?game=tiles");
            d.writeUTF("communityURL");
            d.writeUTF("http://localhost/community?game=tiles");
            d.writeUTF("demoURL__en");
            d.writeUTF("http://localhost/buy?l=en");
            d.writeUTF("demoMsg__en");
            d.writeUTF("This is the demo. Get the full game to play the story, free battles and endless mode.");
            d.writeUTF("demoURL__ru");
            d.writeUTF("http://localhost/buy?l=ru");
            d.writeUTF("demoMsg__ru");
            d.writeUTF("Это демоверсия. В полной игре есть сюжет, свободные бои и бесконечный режим.");
        }));
    }

    // ---------------------------------------------------------------- fonts

    /** Size, bold and colour of fonts 0..6: menu, focused menu, body, captions, timer, timer on hold, pop-ups. */
    static final int[][] FONTS = {
        {11, 0, 0xFFFFFF}, {11, 1, 0xFFE040}, {11, 0, 0xE8E8E8}, {10, 0, 0xB8F0FF},
        {15, 1, 0xFFFFFF}, {15, 1, 0x60C0FF}, {12, 1, 0xFFF060},
    };
    /**
     * Digits and punctuation placed after the letters in every glyph strip; writeFont also writes
     * this string once per font style.
     */
    static final String EXTRA = "0123456789.,:;!?'\"-+/%()&*#=<>_";

    /**
     * Writes two font files with the same seven styles. "font" covers A..Z, a..z and EXTRA;
     * "font__ru" covers the Cyrillic ranges, then EXTRA, the Latin letters and Ё/ё, which lie
     * outside the А..Я and а..я code point ranges.
     */
    static void writeFonts() throws Exception {
        writeFont("font", 'A', 'Z', 'a', 'z', EXTRA);
        StringBuilder latin = new StringBuilder(EXTRA);
        for (char c = 'A'; c <= 'Z'; c++) {
            latin.append(c);
        }
        for (char c = 'a'; c <= 'z'; c++) {
            latin.append(c);
        }
        writeFont("font__ru", 'А', 'Я', 'а', 'я', latin.toString() + "Ёё");
    }

    /**
     * Loads the regular or bold TrueType file from a fixed system path. If loading fails for any
     * reason, a logical SansSerif font with the matching style is used instead, so generation
     * still succeeds on systems without that file.
     */
    static Font baseFont(boolean bold) {
        File file = new File("/usr/share/fonts/truetype/dejavu/" + (bold ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf"));
        try {
            return Font.createFont(Font.TRUETYPE_FONT, file);
        } catch (Exception e) {
            return new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, 12);
        }
    }

    /**
     * For each FONTS style, measures every character and draws all of them left to right into one
     * strip image; then writes the strips, followed by per-style metrics.
     */
    static void writeFont(String name, char upper0, char upper1, char lower0, char lower1, String extra) throws Exception {
        StringBuilder chars = new StringBuilder();
        for (char c = upper0; c <= upper1; c++) {
            chars.append(c);
        }
        for (char c = lower0; c <= lower1; c++) {
            chars.append(c);
        }
        chars.append(extra);
        List<int[]> widths = new ArrayList<>();
        List<BufferedImage> strips = new ArrayList<>();
        List<Integer> spaces = new ArrayList<>();
        for (int[] spec : FONTS) {
            // spec[0] is the point size and a nonzero spec[1] selects the bold face;
            // deriveFont(float) changes only the size and keeps the style.
            Font font = baseFont(spec[1] != 0).deriveFont((float) spec[0]);
            // A 1x1 image serves only to get a Graphics2D for FontMetrics.
            Graphics2D probe = image(1, 1).createGraphics();
            FontMetrics fm = probe.getFontMetrics(font);
            int[] w = new int[chars.length()];
            int total = 0;
            for (int i = 0; i < w.length; i++) {
                // A width of at least 1 gives even zero-width glyphs a cell, so every glyph's
                // offset stays distinct.
                w[i] = Math.max(1, fm.charWidth(chars.charAt(i)));
                total += w[i];
            }
            // The strip is as wide as all cells together: widths 7, 6 and 8 give cells at x 0..6,
            // 7..12 and 13..20 and a width of 21. The strip is ascent plus descent tall.
            BufferedImage strip = image(total, fm.getAscent() + fm.getDescent());
            Graphics2D g = strip.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(new java.awt.Color(spec[2]));
            // x moves past each cell after its glyph is drawn, through the i++ inside the update
            // clause.
            for (int i = 0, x = 0; i < w.length; x += w[i++]) {
                // each glyph stays inside its own cell, so no stroke leaks into a neighbour's
                g.setClip(x, 0, w[i], strip.getHeight());
                // Drawing at the ascent places the baseline so that ascenders and descenders both
                // fit inside the strip.
                g.drawString(String.valueOf(chars.charAt(i)), x, fm.getAscent());
            }
            widths.add(w);
            strips.add(strip);
            // The space advance is kept at 2 pixels or more.
            spaces.add(Math.max(2, fm.charWidth(' ')));
        }
        // Layout: a style count, one single-image record per style, two empty strings, three zero
        // shorts, then one metrics block per style in FONTS order.
        save(name, bytes(d -> {
            d.writeShort(FONTS.length);
            for (BufferedImage strip : strips) {
                record(d, strip);
            }
            d.writeUTF("");
            d.writeUTF("");
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
            for (int f = 0; f < FONTS.length; f++) {
                // The extra string is repeated for every style, so the Cyrillic file also carries
                // its Latin letters and Ё/ё in each block.
                d.writeUTF(extra);
                d.writeShort(3);
                d.writeByte(1);
                // Cell widths go out as single bytes, in the same order the glyphs were drawn.
                bytesArray(d, widths.get(f));
                d.writeByte(8);
                d.writeByte(spaces.get(f));
                d.writeByte(4);
                // Strip height plus one.
                d.writeByte(strips.get(f).getHeight() + 1);
            }
        }));
    }

    // ---------------------------------------------------------------- sprites

    static final List<BufferedImage[]> SLOTS = new ArrayList<>();
    /**
     * First image index of each slot, in creation order; a slot with several colour variants takes
     * one index per variant.
     */
    static final List<Integer> SLOT_INDEX = new ArrayList<>();
    /**
     * Total variants registered so far, which is also the index the next slot will get.
     */
    static int slotCount;
    /**
     * Cache from colour to its slot, so all solid parts of one colour share a single 127x127
     * image.
     */
    static final Map<Integer, Integer> SOLIDS = new LinkedHashMap<>();
    /**
     * Rectangles cut from slot images as {slot, x, y, w, h}; a part refers to one by its index in
     * this list.
     */
    static final List<int[]> FRAGMENTS = new ArrayList<>();

    /** Adds an image slot holding the given colour variants and returns its index. */
    static int slot(BufferedImage... variants) {
        // If slotCount is 5 and three variants come in, indices 5, 6 and 7 are reserved, slotCount
        // becomes 8, and 5 is returned.
        SLOTS.add(variants);
        SLOT_INDEX.add(slotCount);
        slotCount += variants.length;
        return slotCount - variants.length;
    }

    /**
     * Each call appends a new entry, even when an identical rectangle already exists.
     */
    static int fragment(int slot, int x, int y, int w, int h) {
        FRAGMENTS.add(new int[] {slot, x, y, w, h});
        return FRAGMENTS.size() - 1;
    }

    /** A part: a w by h block of colour rgb with its top-left corner at (x, y). */
    static int[] p(int rgb, int x, int y, int w, int h) {
        // The solid image is 127 pixels square, so w and h of a solid part can be at most 127;
        // fragment coordinates and sizes are later written as single bytes.
        Integer s = SOLIDS.get(rgb);
        if (s == null) {
            SOLIDS.put(rgb, s = slot(block(127, 127, rgb)));
        }
        return new int[] {x, y, fragment(s, 0, 0, w, h)};
    }

    /** A part cut from an image slot. */
    static int[] cut(int slot, int sx, int sy, int w, int h, int x, int y) {
        return new int[] {x, y, fragment(slot, sx, sy, w, h)};
    }

    /**
     * One drawable frame: a type byte, a bounding box {left, top, right, bottom}, parts {x, y,
     * fragment index}, and an optional list of mask ints.
     */
    static class Frame {
        int type;
        int[] box;
        int[][] parts;
        int[] masks = {};

        /**
         * The box is the union of the parts' rectangles; the cursor frame of sprite 30, with bars
         * at (-8,-8,16,2), (-8,6,16,2), (-8,-8,2,16) and (6,-8,2,16), gets box -8, -8, 8, 8. It is
         * seeded from the first part, so it need not contain the origin; with no parts it stays 0,
         * 0, 0, 0.
         */
        Frame(int type, int[]... parts) {
            this.type = type;
            this.parts = parts;
            int l = 0, t = 0, r = 0, b = 0;
            boolean first = true;
            for (int[] part : parts) {
                int[] f = FRAGMENTS.get(part[2]);
                if (first) {
                    l = part[0];
                    t = part[1];
                    r = part[0] + f[3];
                    b = part[1] + f[4];
                    first = false;
                }
                l = Math.min(l, part[0]);
                t = Math.min(t, part[1]);
                r = Math.max(r, part[0] + f[3]);
                b = Math.max(b, part[1] + f[4]);
            }
            box = new int[] {l, t, r, b};
        }

        /**
         * Replaces the computed box, so frames of different sizes can share the same bounds, as
         * the gauge steps do.
         */
        Frame box(int l, int t, int r, int b) {
            box = new int[] {l, t, r, b};
            return this;
        }

        /**
         * Replaces the mask list; masks are written only for sprites that have at least one frame
         * with masks.
         */
        Frame masks(int... masks) {
            this.masks = masks;
            return this;
        }
    }

    /**
     * A type 0 frame.
     */
    static Frame f(int[]... parts) {
        return new Frame(0, parts);
    }

    /** A type 4 sequence: (time, variant) steps; loop 0 repeats, loop 1 plays once. */
    static int[] seq(int loop, int... steps) {
        int[] s = new int[steps.length + 1];
        s[0] = loop;
        System.arraycopy(steps, 0, s, 1, steps.length);
        return s;
    }

    /**
     * A looping sequence of one 8-unit step showing the given variant.
     */
    static int[] hold(int variant) {
        return seq(0, 8, variant);
    }

    /**
     * Indexed by sprite id 0..62. The serialiser reads every id, and each one is assigned in
     * writeSprites; a sprite given no sequences gets an empty array.
     */
    static final Frame[][] SPRITE_FRAMES = new Frame[63][];
    static final int[][][] SPRITE_SEQS = new int[63][][];

    static void sprite(int id, Frame[] frames, int[]... seqs) {
        SPRITE_FRAMES[id] = frames;
        SPRITE_SEQS[id] = seqs;
    }

    static Frame[] frames(Frame... frames) {
        return frames;
    }

    static final int WHITE = 0xFFFFFF, BLACK = 0x000000;
    /** Element colours 0..2, as GameSettings.coinColors. */
    static final int[] ELEMENTS = {0x6CFE6C, 0xA2F6F8, 0xF3F461};
    /** Tile colour by tile type 0..12 (1 light tile, 2 attack, 3 heal, 4 time, 5 defence, 6..9 pairs, 10 capture, 11 stone, 12 wild). */
    static final int[] TILES = {0, 0xF0F0F0, 0xE03030, 0x30C040, 0x3060F0, 0xF0D020, 0xF08020, 0xC040C0, 0xA0E040, 0x30D0D0, 0x8040F0, 0x707070, 0xFF90C0};
    /** Unit portrait colours, slots 0..8, and the summed final unit. */
    static final int[] UNITS = {0x40A0F0, 0xF07040, 0x60D060, 0xD0A030, 0xA060E0, 0x40D0B0, 0xE05090, 0x90B0F0, 0xC0C040, 0xFFFFFF};
    static final int[] ENEMIES = {0x802020, 0x602080, 0x205060, 0x400000};

    static void writeSprites() throws IOException {
        // 0..9: board tiles, each with a flash frame; sprite 4 holds types 8, 12 and 10 as masks 0..2
        int[] tileOf = {4, 1, 9, 3, -1, 6, 2, 11, 7, 5};
        for (int id = 0; id < 10; id++) {
            Frame rest, flash;
            if (id == 4) {
                // Three overlapping 12x12 parts in one place, with masks 1, 2 and 4.
                rest = f(p(TILES[8], -6, -6, 12, 12), p(TILES[12], -6, -6, 12, 12), p(TILES[10], -6, -6, 12, 12)).masks(1, 2, 4);
                flash = f(p(WHITE, -6, -6, 12, 12)).masks(1, 1, 1);
            } else {
                rest = f(p(TILES[tileOf[id]], -6, -6, 12, 12)).masks(1);
                flash = f(p(WHITE, -6, -6, 12, 12)).masks(1);
            }
            // Sequences 0..4 hold the resting frame. Sequence 5 alternates flash and rest twice
            // and stops, because loop 1 plays once. Sequence 6 repeats one unit of flash and one
            // of rest.
            sprite(id, frames(rest, flash), hold(0), hold(0), hold(0), hold(0), hold(0),
                    seq(1, 2, 1, 2, 0, 2, 1, 2, 0), seq(0, 1, 1, 1, 0));
        }
        // 10: bomb, shuffle and match bursts
        sprite(10, frames(f(p(0xFF8000, -9, -9, 18, 18)), f(p(TILES[12], -9, -9, 18, 18)), f(p(WHITE, -4, -4, 8, 8)), f(p(0xFFFF80, -7, -7, 14, 14))),
                seq(1, 2, 0, 2, 3, 2, 0), seq(1, 2, 1, 2, 3, 2, 1), seq(1, 1, 2, 1, 3));
        // 11..14: board backgrounds; regions 0 board cell, 1 backdrop, 2..5 edges, 6..9 corners
        int[] backdrops = {0x182838, 0x183020, 0x183038, 0x303018};
        // Atlas columns: x 0..13 board cell, 14..29 backdrop, 30..43 horizontal edges, 44..51
        // vertical edges, 52..59 corners; x 60..63 stays transparent.
        for (int id = 11; id < 15; id++) {
            BufferedImage atlas = image(64, 16);
            fill(atlas, 0, 0, 14, 14, 0x304050);
            // The darker inner fill starts at 1 and ends at 13, so the cell keeps a one-pixel
            // border colour only along its top row and left column.
            fill(atlas, 1, 1, 13, 13, 0x101820);
            fill(atlas, 14, 0, 16, 16, backdrops[id - 11]);
            fill(atlas, 30, 0, 14, 8, 0x90A0B0);
            fill(atlas, 44, 0, 8, 14, 0x90A0B0);
            fill(atlas, 52, 0, 8, 8, 0xC0D0E0);
            int s = slot(atlas);
            // Ten cuts in the order of the region comment above: each 14x8 and 8x14 edge strip is
            // split into two 4-pixel halves, and the 8x8 corner block into four 4x4 corners, all
            // anchored at 0, 0.
            sprite(id, frames(f(cut(s, 0, 0, 14, 14, 0, 0), cut(s, 14, 0, 16, 16, 0, 0), cut(s, 30, 0, 14, 4, 0, 0), cut(s, 30, 4, 14, 4, 0, 0),
                    cut(s, 44, 0, 4, 14, 0, 0), cut(s, 48, 0, 4, 14, 0, 0), cut(s, 52, 0, 4, 4, 0, 0), cut(s, 56, 0, 4, 4, 0, 0),
                    cut(s, 52, 4, 4, 4, 0, 0), cut(s, 56, 4, 4, 4, 0, 0))), hold(0));
        }
        // 15: defence gauge, a bar right of the portrait; 16: fill gauge (mask 0 normal, 2 on hold) and the portrait ring
        Frame[] inner = new Frame[13];
        Frame[] ring = new Frame[14];
        for (int k = 0; k < 13; k++) {
            // Integer division gives bar heights from 0 to 40: k = 1 gives 3, k = 6 gives 20, k =
            // 12 gives 40.
            int h = 40 * k / 12;
            // The bar grows upward from y = 20, since its top is 20 - h; step 0 shows a one-pixel
            // grey line. The fixed box keeps all thirteen steps the same size.
            inner[k] = k == 0 ? f(p(0x404040, 17, -20, 4, 1)).box(-22, -22, 22, 22) : f(p(TILES[5], 17, 20 - h, 4, h)).box(-22, -22, 22, 22);
            // Each step over 0 lays two 44-pixel-wide overlays over the backing, each 44 * k / 12
            // rows tall from the bottom, so k = 12 covers the full 44.
            ring[k] = k == 0 ? f(p(0x202830, -22, -22, 44, 44)).masks(1, 1, 1)
                    : f(p(0x202830, -22, -22, 44, 44), p(TILES[2], -22, 22 - 44 * k / 12, 44, 44 * k / 12), p(TILES[4], -22, 22 - 44 * k / 12, 44, 44 * k / 12)).masks(3, 1, 5);
        }
        // Four 2-pixel bars forming a 52x52 outline, shown by the third sequence, hold(13).
        ring[13] = f(p(0xC0C0C0, -26, -26, 52, 2), p(0xC0C0C0, -26, 24, 52, 2), p(0xC0C0C0, -26, -26, 2, 52), p(0xC0C0C0, 24, -26, 2, 52));
        sprite(15, inner);
        sprite(16, ring, hold(0), hold(0), hold(13));
        // 17..19, 53: enemy portraits; 20..28, 52: unit portraits (0 idle, 1 attack, 2 hurt, 3 locked)
        for (int e = 0; e < 4; e++) {
            // Enemy 3 takes id 53 because ids 20..28 belong to the units.
            int id = e < 3 ? 17 + e : 53;
            // Frames: idle 28x28, a 32x32 attack pose, and a white hurt flash; the attack and hurt
            // sequences play once and end on the idle frame.
            sprite(id, frames(f(p(ENEMIES[e], -14, -14, 28, 28)), f(p(ENEMIES[e], -16, -16, 32, 32)), f(p(WHITE, -14, -14, 28, 28))),
                    hold(0), seq(1, 2, 1, 2, 0, 2, 1), seq(1, 2, 2, 2, 0, 2, 2));
        }
        for (int u = 0; u < 10; u++) {
            // The tenth unit, the summed final one, takes id 52.
            int id = u < 9 ? 20 + u : 52;
            sprite(id, frames(f(p(UNITS[u], -14, -14, 28, 28)), f(p(UNITS[u], -16, -16, 32, 32)), f(p(WHITE, -14, -14, 28, 28)), f(p(0x101010, -14, -14, 28, 28))),
                    hold(0), seq(1, 2, 1, 2, 0, 2, 1), seq(1, 2, 2, 2, 0, 2, 2), hold(3));
        }
        // 29: hit flash over a gauge
        sprite(29, frames(f(p(0xFF4040, -18, -18, 36, 36)), f(p(WHITE, -18, -18, 36, 36))), seq(1, 2, 0, 2, 1, 2, 0, 2, 1));
        // 30: board cursor (0 frame, 5 carrying) and the guided arrows 1 right, 2 left, 3 up, 4 down
        int c = 0xFFFF00;
        // Frame 0 is four 2-pixel bars outlining 16x16; frames 1..4 are 6x6 markers offset right,
        // left, up and down; frame 5 is a thicker white outline. Sequence 4 alternates frames 0
        // and 5 every 3 units.
        sprite(30, frames(f(p(c, -8, -8, 16, 2), p(c, -8, 6, 16, 2), p(c, -8, -8, 2, 16), p(c, 6, -8, 2, 16)),
                f(p(WHITE, 10, -3, 6, 6)), f(p(WHITE, -16, -3, 6, 6)), f(p(WHITE, -3, -16, 6, 6)), f(p(WHITE, -3, 10, 6, 6)),
                f(p(WHITE, -8, -8, 16, 3), p(WHITE, -8, 5, 16, 3), p(WHITE, -8, -8, 3, 16), p(WHITE, 5, -8, 3, 16))),
                hold(0), hold(0), hold(0), hold(0), seq(0, 3, 5, 3, 0), hold(0));
        // 31: shuffle (0) and bomb (2) stock marks beside the cursor
        sprite(31, frames(f(p(TILES[12], 5, -11, 6, 6)), f(p(0x202020, 5, -11, 6, 6))), hold(0), hold(0), hold(1));
        // 32, 33: top and bottom bars (0 corner, 1 slice)
        sprite(32, frames(new Frame(2, p(0x405870, 0, 0, 24, 8)), f(p(0x304860, 0, 0, 8, 6))), seq(0, 8, 0, 8, 1));
        // The bottom bar's corner sits at y -8, so it extends upward from its anchor, unlike the
        // top bar's.
        sprite(33, frames(new Frame(2, p(0x405870, 0, -8, 24, 8)), f(p(0x304860, 0, 0, 8, 6))), seq(0, 8, 0, 8, 1));
        // 34: panels: 0 portrait backing, 5 HUD stripe, 6 nav panel end, 7 nav panel size; 8 arrow panel
        int panel = 0x283848;
        // A 1x1 frame used as a placeholder for frames 1..4; the same object is written once for
        // each position.
        Frame none = new Frame(2, p(panel, 0, 0, 1, 1));
        // The first sequence steps through frames 0..7 at 8 units each; the second alternates
        // frames 8 and 6 every 4 units.
        sprite(34, frames(new Frame(2, p(panel, -76, -26, 76, 52)), none, none, none, none,
                new Frame(2, p(0x5070A0, 0, -3, 30, 3)), new Frame(2, p(panel, 0, 0, 24, 18)), new Frame(2, p(panel, 0, 0, 24, 18)),
                new Frame(2, p(panel, 0, 0, 24, 18), p(0xFFE040, 8, 5, 8, 8))),
                seq(0, 8, 0, 8, 1, 8, 2, 8, 3, 8, 4, 8, 5, 8, 6, 8, 7), seq(0, 4, 8, 4, 6));
        // 35: corner mark in the element colour; 59: element disc (0 locked, 1 unlocked)
        int elementSlot = slot(block(127, 127, ELEMENTS[0]), block(127, 127, ELEMENTS[1]), block(127, 127, ELEMENTS[2]));
        // The 40x6 mark is placed at x -40, so it lies to the left of the anchor.
        sprite(35, frames(new Frame(2, cut(elementSlot, 0, 0, 40, 6, -40, 0))));
        sprite(59, frames(f(cut(elementSlot, 0, 0, 44, 44, -22, -22)), f(cut(elementSlot, 0, 0, 48, 48, -24, -24))), seq(0, 8, 0, 8, 1));
        // 36: capture gauge (0 empty, 1 full)
        sprite(36, frames(f(p(0x404040, -6, -6, 12, 12), p(TILES[10], -6, -6, 12, 12)).masks(1, 2)), hold(0));
        // 37..45: map sites
        int[] sites = {0x60A0FF, 0xFF6060, 0x60FF90, 0xFFD060, 0xD080FF, 0x60FFFF, 0xFF90D0, 0xA0A0A0, 0xFFFFFF};
        for (int k = 0; k < 9; k++) {
            sprite(37 + k, frames(f(p(sites[k], -7, -7, 14, 14))));
        }
        // 46: the hero; bases 0 up, 1 up-right, 2 right, 3 down-right, 4 down; frames idle and two walk steps
        int hero = 0xFF9020;
        // Offset of the 4x4 white marker for facing bases 0..4.
        int[][] noses = {{-2, -11}, {6, -10}, {7, -2}, {6, 6}, {-2, 7}};
        List<Frame> heroFrames = new ArrayList<>();
        // Nine masks with every bit set, given to each walking frame.
        int[] all = new int[9];
        java.util.Arrays.fill(all, -1);
        for (int b = 0; b < 5; b++) {
            int type = b == 0 || b == 4 ? 3 : 2;
            int[] n = noses[b];
            // Each base adds three frames, idle and two steps that differ only in the side of the
            // dark foot mark, so base b uses frames 3b, 3b+1 and 3b+2; base 2's idle frame is 6.
            heroFrames.add(new Frame(type, p(hero, -6, -6, 12, 12), p(WHITE, n[0], n[1], 4, 4)).masks(all));
            heroFrames.add(new Frame(type, p(hero, -6, -6, 12, 12), p(WHITE, n[0], n[1], 4, 4), p(0x804010, -6, 6, 4, 3)).masks(all));
            heroFrames.add(new Frame(type, p(hero, -6, -6, 12, 12), p(WHITE, n[0], n[1], 4, 4), p(0x804010, 2, 6, 4, 3)).masks(all));
        }
        // Eight points around the hero, clockwise from the top.
        int[][] around = {{-1, -16}, {10, -13}, {13, -1}, {10, 10}, {-1, 13}, {-13, 10}, {-16, -1}, {-13, -13}};
        int[][] indicator = new int[8][];
        int[][] beam = new int[8][];
        for (int k = 0; k < 8; k++) {
            indicator[k] = p(0xFFFF60, around[k][0], around[k][1], 3, 3);
            beam[k] = p(0x60C0FF, around[k][0], around[k][1], 4, 4);
        }
        // Frames 15 and 16 carry one part per point, with masks 0 followed by the single bits 1
        // through 128.
        heroFrames.add(new Frame(0, indicator).masks(0, 1, 2, 4, 8, 16, 32, 64, 128));
        heroFrames.add(new Frame(0, beam).masks(0, 1, 2, 4, 8, 16, 32, 64, 128));
        // Sequences 0..4 loop idle for each base, 5..9 play one walk cycle once, 10..14 loop the
        // walk, 15..19 play a single step once; for base 3 these use frames 9, 10 and 11.
        // Sequences 20 and 21 loop frames 15 and 16.
        int[][] heroSeqs = new int[22][];
        for (int b = 0; b < 5; b++) {
            heroSeqs[b] = seq(0, 8, 3 * b);
            heroSeqs[5 + b] = seq(1, 2, 3 * b + 1, 2, 3 * b + 2);
            heroSeqs[10 + b] = seq(0, 2, 3 * b + 1, 2, 3 * b + 2);
            heroSeqs[15 + b] = seq(1, 2, 3 * b + 1);
        }
        heroSeqs[20] = seq(0, 3, 15);
        heroSeqs[21] = seq(0, 3, 16);
        sprite(46, heroFrames.toArray(new Frame[0]), heroSeqs);
        // 47, 48: dialog portraits (0 listening, 1 talking)
        int[] speakers = {0x50B0E0, 0xE08050};
        for (int k = 0; k < 2; k++) {
            // Speaker 0 occupies x -48..0, left of the anchor, and speaker 1 occupies x 0..48; the
            // talking frame adds a black bar 18 pixels in from the portrait's left edge.
            int x = k == 0 ? -48 : 0;
            sprite(47 + k, frames(f(p(speakers[k], x, -48, 48, 48)), f(p(speakers[k], x, -48, 48, 48), p(BLACK, x + 18, -16, 12, 4))),
                    hold(0), seq(0, 3, 1, 3, 0));
        }
        // 49: dialog marker
        sprite(49, frames(f(p(0xFFFF60, -4, -14, 8, 8)), f(p(0xFFFF60, -4, -16, 8, 8))), seq(0, 4, 0, 4, 1), seq(0, 8, 0));
        // 50: map decorations; 51: background dots; 54: wandering shadows; 55: map marker; 56: map icons
        sprite(50, frames(f(p(0x204828, -6, -10, 12, 20)), f(p(0x484038, -10, -6, 20, 12))), hold(0), hold(1));
        sprite(51, frames(f(p(0x8088C0, 0, 0, 2, 2)), f(p(0x405080, 0, 0, 3, 3)), f(p(0xC0C8FF, 0, 0, 1, 2))), seq(0, 1, 0, 1, 1, 1, 2));
        List<int[]> shadowSeqs = new ArrayList<>();
        Frame[] shadows = new Frame[8];
        for (int k = 0; k < 4; k++) {
            // Each shadow's red channel steps by 0x10: k = 3 gives 0x801010. Its two frames, 10
            // and 8 pixels square, alternate every 3 units.
            shadows[2 * k] = f(p(0x501010 + 0x100000 * k, -5, -5, 10, 10));
            shadows[2 * k + 1] = f(p(0x501010 + 0x100000 * k, -4, -4, 8, 8));
            shadowSeqs.add(seq(0, 3, 2 * k, 3, 2 * k + 1));
        }
        sprite(54, shadows, shadowSeqs.toArray(new int[0][]));
        sprite(55, frames(f(p(WHITE, -3, -3, 6, 6)), f(p(0x808080, -2, -2, 4, 4))), seq(0, 3, 0, 3, 1));
        Frame[] icons = new Frame[9];
        int[] iconSteps = new int[18];
        // Nine one-unit steps showing frames 0..8 in order, looping.
        for (int k = 0; k < 9; k++) {
            icons[k] = f(p(sites[k], -4, -4, 8, 8));
            iconSteps[2 * k] = 1;
            iconSteps[2 * k + 1] = k;
        }
        sprite(56, icons, seq(0, iconSteps));
        // 57: board intro banner; 58: bonus banners in screen coordinates (0, 2..7)
        sprite(57, frames(f(p(0x3050A0, -60, -12, 120, 24)), f(p(0x5070C0, -60, -12, 120, 24))), seq(1, 3, 0, 3, 1, 3, 0, 3, 1, 3, 0));
        // Entry 1 is replaced with 0x404040 when the frames are built, so no banner is drawn in
        // colour 0.
        int[] banners = {0x3060F0, 0, 0x202020, TILES[12], 0xE03030, 0xF0D020, 0x30C040, 0xA040E0};
        Frame[] bannerFrames = new Frame[8];
        int[][] bannerSeqs = new int[8][];
        for (int k = 0; k < 8; k++) {
            bannerFrames[k] = f(p(k == 1 ? 0x404040 : banners[k], 60, 40, 120, 10));
            // Each banner sequence shows its frame for three 4-unit steps and then stops.
            bannerSeqs[k] = seq(1, 4, k, 4, k, 4, k);
        }
        sprite(58, bannerFrames, bannerSeqs);
        // 60: focus band's left end (1 its light); 61: menu header; 62: guided arrows (go, left, right, stop)
        sprite(60, frames(f(p(0x2060A0, 0, -8, 12, 16)), f(p(0x80C0FF, 2, -3, 6, 6)), f(p(0x2060A0, 0, -8, 1, 1))),
                hold(0), seq(0, 4, 1, 4, 2));
        // The header's two halves span x -100..0 and 0..100.
        sprite(61, frames(f(p(0x3868A0, -100, 2, 100, 26), p(0x3868A0, 0, 2, 100, 26), p(0xF0C040, -90, 8, 12, 14))), seq(0, 8, 0));
        sprite(62, frames(f(p(0x40FF40, -3, -3, 6, 6)), f(p(0x4080FF, -3, -3, 6, 6)), f(p(0xC040FF, -3, -3, 6, 6)), f(p(0xFF4040, -3, -3, 6, 6))),
                seq(0, 8, 0, 8, 1, 8, 2, 8, 3));

        // fragments are stored grouped by image slot, so the index written for a part is its place in that order
        int[] order = new int[FRAGMENTS.size()];
        List<Integer> sorted = new ArrayList<>();
        for (int s = 0; s < slotCount; s++) {
            for (int k = 0; k < FRAGMENTS.size(); k++) {
                if (FRAGMENTS.get(k)[0] == s) {
                    order[k] = sorted.size();
                    sorted.add(k);
                }
            }
        }
        save("spr", bytes(d -> {
            // The slot count is a single byte, so only its low 8 bits are stored.
            d.writeByte(slotCount);
            d.writeShort(sorted.size());
            List<int[]> groups = new ArrayList<>();
            for (int k : sorted) {
                int[] fr = FRAGMENTS.get(k);
                // Because sorted is ordered by slot, each slot forms exactly one contiguous group
                // holding {slot, fragment count}.
                if (groups.isEmpty() || groups.get(groups.size() - 1)[0] != fr[0]) {
                    groups.add(new int[] {fr[0], 0});
                }
                groups.get(groups.size() - 1)[1]++;
            }
            d.writeShort(groups.size());
            int next = 0;
            for (int[] g : groups) {
                // Per group: fragment count, slot index, then x, y, w, h of each fragment as one
                // byte each, in sorted order.
                d.writeShort(g[1]);
                d.writeByte(g[0]);
                for (int k = 0; k < g[1]; k++) {
                    int[] fr = FRAGMENTS.get(sorted.get(next++));
                    d.write(new byte[] {(byte) fr[1], (byte) fr[2], (byte) fr[3], (byte) fr[4]});
                }
            }
            d.writeShort(63);
            for (int id = 0; id < 63; id++) {
                Frame[] frames = SPRITE_FRAMES[id];
                // If any frame of a sprite has masks, every frame of that sprite writes a mask
                // count, including frames with none.
                boolean masked = false;
                for (Frame fr : frames) {
                    masked |= fr.masks.length > 0;
                }
                d.writeShort(0);
                d.writeShort(0);
                // An 8-byte flag, 1 when the sprite's frames carry mask lists and 0 otherwise.
                d.writeLong(masked ? 1 : 0);
                d.writeShort(frames.length);
                for (Frame fr : frames) {
                    d.writeShort(fr.parts.length);
                    // Type and box go out as single bytes, so box values must fit in a signed
                    // byte.
                    d.write(new byte[] {(byte) fr.type, (byte) fr.box[0], (byte) fr.box[1], (byte) fr.box[2], (byte) fr.box[3]});
                    if (masked) {
                        d.writeShort(fr.masks.length);
                        for (int m : fr.masks) {
                            d.writeInt(m);
                        }
                    }
                    for (int[] part : fr.parts) {
                        // The creation index is mapped to the fragment's position in the written
                        // order and stored in two bytes, high byte first.
                        int index = order[part[2]];
                        d.write(new byte[] {(byte) part[0], (byte) part[1], (byte) (index >> 8), (byte) index});
                    }
                }
                int[][] seqs = SPRITE_SEQS[id];
                d.writeShort(seqs.length);
                for (int[] s : seqs) {
                    // Step count, the constant byte 4, the loop flag and a zero byte, then each
                    // time and variant as shorts; seq(0, 8, 3) yields one step.
                    d.writeShort((s.length - 1) / 2);
                    d.writeByte(4);
                    d.writeByte(s[0]);
                    d.writeByte(0);
                    for (int k = 1; k < s.length; k++) {
                        d.writeShort(s[k]);
                    }
                }
            }
        }));
        // Each slot file is named after its first index and holds one record with all its
        // variants; after the three-variant element slot, the next file's number is three higher.
        for (int k = 0; k < SLOTS.size(); k++) {
            BufferedImage[] variants = SLOTS.get(k);
            save("s" + SLOT_INDEX.get(k), bytes(d -> record(d, variants)));
        }
    }

    // ---------------------------------------------------------------- /l

    static void writeL() throws IOException {
        save("l", bytes(d -> {
            // key codes by key id: soft keys, fire, up, down, left, right, select, back, the 0 key
            byte[] keys = {-6, -7, 0, -5, -5, 0, 0, -1, -2, -3, -4, -6, -7, 0, 48};
            d.writeShort(keys.length);
            // One raw byte per key id, preceded by the count.
            d.write(keys);
            d.writeByte(0);
            // Each UI image goes into its own single-image record, after a one-byte count of
            // records.
            BufferedImage[] ui = uiImages();
            d.writeByte(ui.length);
            for (BufferedImage img : ui) {
                record(d, img);
            }
            writeSounds(d);
            writeGameData(d);
        }));
    }

    static BufferedImage[] uiImages() {
        BufferedImage[] ui = new BufferedImage[23];
        ui[0] = block(8, 16, 0x2060A0);
        BufferedImage arrow = image(16, 16);
        for (int y = 0; y < 16; y++) {
            // Row widths grow by 2 and then shrink: row 0 covers x 7..8, rows 7 and 8 span all 16
            // pixels, and row 15 covers x 7..8 again, giving a diamond.
            int half = y < 8 ? y : 15 - y;
            fill(arrow, 7 - half, y, 2 * half + 2, 1, 0xFFE040);
        }
        ui[1] = arrow;
        // Strip of frame pieces: an 8x8 fill, two 2-pixel vertical bars, horizontal bars at the
        // top and bottom, and two 8x8 blocks.
        BufferedImage frame = image(64, 8);
        fill(frame, 0, 0, 8, 8, 0x182838);
        fill(frame, 8, 0, 2, 8, 0x6080A0);
        fill(frame, 22, 0, 2, 8, 0x6080A0);
        fill(frame, 24, 0, 8, 2, 0x6080A0);
        fill(frame, 32, 6, 8, 2, 0x6080A0);
        fill(frame, 48, 0, 8, 8, 0x6080A0);
        fill(frame, 56, 0, 8, 8, 0x6080A0);
        ui[2] = frame;
        for (int k = 3; k <= 6; k++) {
            ui[k] = block(10, 6, 0x303030);
        }
        ui[7] = block(10, 6, TILES[10]);
        ui[8] = block(10, 6, TILES[5]);
        ui[9] = block(10, 6, TILES[2]);
        ui[10] = block(10, 6, TILES[3]);
        ui[11] = block(96, 6, 0x402020);
        ui[12] = block(8, 6, 0xF04040);
        ui[13] = block(4, 5, 0x303030);
        ui[14] = block(4, 5, TILES[2]);
        ui[15] = block(4, 5, 0x303030);
        ui[16] = block(4, 5, TILES[3]);
        ui[17] = block(4, 5, 0x303030);
        ui[18] = block(4, 5, TILES[5]);
        // An 8x15 block whose top row is the lighter colour.
        ui[19] = fill(block(8, 15, 0x1C3850), 0, 0, 8, 1, 0x5070A0);
        // A single fully transparent pixel, since the image is never filled.
        ui[20] = image(1, 1);
        ui[21] = block(6, 6, 0xFFE040);
        ui[22] = block(10, 10, 0xC0C0C0);
        return ui;
    }

    // ---------------------------------------------------------------- sounds

    static void writeSounds(DataOutputStream d) throws IOException {
        // Sound data and, at the same index, the event ids that play it.
        List<byte[]> data = new ArrayList<>();
        List<int[]> events = new ArrayList<>();
        // music, as MIDI (type index 0): menu, battle, board, map
        data.add(midi(73, 60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 74, 69, 65, 62));
        events.add(new int[] {0});
        data.add(midi(30, 45, 45, 48, 45, 50, 48, 45, 43, 45, 45, 48, 52, 50, 48));
        events.add(new int[] {1});
        data.add(midi(11, 72, 76, 79, 76, 74, 77, 81, 77, 72, 76, 79, 84, 79, 76));
        events.add(new int[] {2});
        data.add(midi(48, 55, 59, 62, 59, 57, 60, 64, 60, 55, 59, 62, 67, 62, 59));
        events.add(new int[] {3});
        // effects, as WAV (type index 1)
        data.add(wav(0.06, 880, 880, false));
        events.add(new int[] {4});
        // Each rank sound sweeps up to 3/2 of its start: 523 rises to 1569 / 2 = 784 under integer
        // division.
        int[] ranks = {523, 659, 784, 1046};
        for (int k = 0; k < 4; k++) {
            data.add(wav(0.15, ranks[k], ranks[k] * 3 / 2, false));
            events.add(new int[] {5 + k});
        }
        data.add(wav(0.2, 200, 80, true));
        events.add(new int[] {10});
        data.add(wav(0.2, 300, 300, false));
        events.add(new int[] {11});
        data.add(wav(0.4, 120, 40, true));
        events.add(new int[] {12});
        data.add(wav(0.2, 400, 1200, false));
        events.add(new int[] {13});
        data.add(wav(0.5, 1200, 300, false));
        events.add(new int[] {14});
        data.add(wav(0.6, 330, 990, false));
        events.add(new int[] {15});
        // Per sound: a zero byte, the data length as a short (every sound here is well under 65536
        // bytes), the data, the type index (0 for the four MIDI tunes, 1 for WAV), the event ids,
        // and a zero short.
        d.writeShort(data.size());
        for (int k = 0; k < data.size(); k++) {
            byte[] sound = data.get(k);
            d.writeByte(0);
            d.writeShort(sound.length);
            d.write(sound);
            d.writeByte(k < 4 ? 0 : 1);
            d.writeShort(events.get(k).length);
            for (int e : events.get(k)) {
                d.writeByte(e);
            }
            d.writeShort(0);
        }
    }

    /** A one-track MIDI file playing the notes as eighths with the given program. */
    static byte[] midi(int program, int... notes) throws IOException {
        // Track events: program change on channel 0, then for each note a note-on at delta 0 with
        // velocity 90 and a note-off 48 ticks later, then end-of-track. The notes follow one
        // another without gaps.
        byte[] track = bytes(t -> {
            t.write(new byte[] {0, (byte) 0xC0, (byte) program});
            for (int n : notes) {
                // 48 is below 128, so the variable-length delta fits in one byte; program and
                // notes must lie in 0..127.
                t.write(new byte[] {0, (byte) 0x90, (byte) n, 90, 48, (byte) 0x80, (byte) n, 0});
            }
            t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        });
        return bytes(m -> {
            m.writeBytes("MThd");
            m.writeInt(6);
            // Format 0, one track, 96 ticks per quarter note, so 48 ticks is an eighth.
            m.writeShort(0);
            m.writeShort(1);
            m.writeShort(96);
            m.writeBytes("MTrk");
            m.writeInt(track.length);
            m.write(track);
        });
    }

    /** An 8 kHz, 8-bit mono WAV sweeping from f0 to f1 Hz, or noise. */
    static byte[] wav(double seconds, int f0, int f1, boolean noise) throws IOException {
        int rate = 8000;
        // The sample count is truncated: 0.06 s at 8000 Hz gives 480 samples.
        int n = (int) (rate * seconds);
        byte[] samples = new byte[n];
        double phase = 0;
        // Seeding with f0 makes the noise identical on every run.
        java.util.Random random = new java.util.Random(f0);
        for (int i = 0; i < n; i++) {
            double t = (double) i / n;
            // Frequency moves linearly from f0 to f1; accumulating phase instead of computing
            // sin(2πft) keeps the wave continuous during the sweep.
            phase += 2 * Math.PI * (f0 + (f1 - f0) * t) / rate;
            double v = noise ? random.nextDouble() * 2 - 1 : Math.sin(phase);
            // Unsigned 8-bit PCM centred on 128; the amplitude fades linearly from 90 to 0, so
            // samples stay within 38..218.
            samples[i] = (byte) (128 + 90 * (1 - t) * v);
        }
        return bytes(w -> {
            w.writeBytes("RIFF");
            // WAV fields are little-endian, so each int and short is byte-reversed before
            // DataOutputStream writes it big-endian; the RIFF size is 36 header bytes plus the
            // data.
            w.writeInt(Integer.reverseBytes(36 + n));
            w.writeBytes("WAVEfmt ");
            w.writeInt(Integer.reverseBytes(16));
            // PCM format 1, one channel, the sample rate, a byte rate equal to the sample rate
            // (one byte per sample), block align 1, and 8 bits.
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeInt(Integer.reverseBytes(rate));
            w.writeInt(Integer.reverseBytes(rate));
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeShort(Short.reverseBytes((short) 8));
            w.writeBytes("data");
            w.writeInt(Integer.reverseBytes(n));
            w.write(samples);
        });
    }

    // ---------------------------------------------------------------- game data (GameCanvas.loadData)

    static void writeGameData(DataOutputStream d) throws IOException {
        // guided board: three (x, y, direction) lifts on board level 0; direction 2 slides left
        d.write(new byte[] {2, 1, 2, 4, 3, 2, 5, 5, 2});
        // units: name, HP (up to 300), attack (250), defence (200), element (0..2)
        Object[][] units = {
            {"Sparkit", 120, 40, 30, 0}, {"Frostail", 110, 45, 25, 1}, {"Dunehorn", 140, 35, 40, 2},
            {"Leafang", 130, 50, 30, 0}, {"Misteel", 120, 55, 35, 1}, {"Pyrox", 150, 45, 45, 2},
            {"Thornback", 160, 60, 40, 0}, {"Glacius", 150, 65, 50, 1}, {"Sunmane", 170, 70, 55, 2},
        };
        d.writeShort(units.length);
        for (Object[] u : units) {
            d.writeUTF((String) u[0]);
            for (int k = 1; k < 5; k++) {
                // HP, attack, defence and element as shorts, in that order.
                d.writeShort((Integer) u[k]);
            }
        }
        // enemies: name, HP, attack, seconds of rage before each hit
        Object[][] enemies = {
            {"Gloom Pup", 100, 10, 12}, {"Gloom Wing", 130, 14, 11}, {"Gloom Crab", 160, 18, 11}, {"Gloom Stalker", 200, 22, 10},
            {"Gloom Golem", 240, 26, 10}, {"Gloom Hydra", 280, 30, 9}, {"Gloom Titan", 320, 34, 9}, {"Gloom Lord", 420, 40, 8},
        };
        d.writeShort(enemies.length);
        for (Object[] e : enemies) {
            d.writeUTF((String) e[0]);
            for (int k = 1; k < 4; k++) {
                d.writeShort((Integer) e[k]);
            }
        }
        // the map, in 8-pixel cells
        d.writeShort(60);
        d.writeShort(70);
        // sites: name, x, y, board level, element, enemy (-1 none), slot that locks it, sprite,
        // story stage, stage from which it is hidden (255 never), description (textStrings 21 + d).
        // Battle sites sit at odd places up to the last one: after a win, endless mode steps on
        // one place and then to the next battle site after it.
        Object[][] sites = {
            {"Dig Site", 30, 36, 0, 0, -1, 1, 37, 0, 255, 1},
            {"Hill Pass", 22, 30, 1, 0, 0, 0, 38, 1, 2, -1},
            {"Crystal Cave", 12, 26, 2, 1, -1, 2, 39, 2, 255, 1},
            {"Old Bridge", 16, 18, 3, 1, 1, 0, 38, 3, 4, -1},
            {"Fern Wood", 26, 14, 4, 2, -1, 3, 40, 4, 255, 1},
            {"Lake Shore", 36, 18, 5, 2, 2, 0, 38, 5, 6, -1},
            {"Moss Hollow", 46, 12, 6, 0, -1, 4, 41, 6, 255, 1},
            {"Red Canyon", 52, 22, 7, 0, 3, 0, 38, 7, 8, -1},
            {"Quake Crater", 46, 32, 11, 1, -1, 5, 42, 8, 255, 2},
            {"Stone Ring", 52, 42, 8, 1, 4, 0, 38, 9, 10, -1},
            {"Sun Ruins", 44, 50, 9, 2, -1, 6, 43, 10, 255, 1},
            {"Tower Gate", 34, 56, 10, 2, 5, 0, 38, 11, 12, -1},
            {"Hot Springs", 22, 52, 12, 0, -1, 7, 40, 12, 255, 1},
            {"Dark Tower", 12, 58, 13, 0, 6, 0, 38, 13, 14, -1},
            {"Ice Grotto", 5, 10, 15, 2, -1, 8, 41, 12, 255, 1},
            {"Shadow Keep", 8, 44, 14, 1, 7, 0, 45, 14, 15, -1},
        };
        d.writeShort(sites.length);
        for (Object[] s : sites) {
            d.writeUTF((String) s[0]);
            d.writeShort((Integer) s[1]);
            d.writeShort((Integer) s[2]);
            d.writeByte((Integer) s[3]);
            d.writeByte((Integer) s[4]);
            // writeByte keeps the low 8 bits, so an enemy or description of -1 is stored as 0xFF.
            d.writeByte((Integer) s[5]);
            d.writeByte((Integer) s[6]);
            d.writeByte((Integer) s[7]);
            // Story stages are stored one higher: Hill Pass, at stage 1 and hidden from stage 2,
            // is written as 2 and 3. The 255 "never" marker is written unchanged.
            d.writeByte((Integer) s[8] + 1);
            d.writeByte((Integer) s[9] == 255 ? 255 : (Integer) s[9] + 1);
            d.writeByte((Integer) s[10]);
        }
        // decorations: kind, x, y, look (sprite 50 sequence)
        int[][] decorations = {{0, 8, 10, 0}, {0, 40, 6, 1}, {0, 56, 30, 0}, {0, 28, 44, 1}, {0, 6, 34, 0}, {0, 40, 64, 1}, {0, 18, 40, 0}, {0, 54, 60, 0}};
        d.writeShort(decorations.length);
        for (int[] dec : decorations) {
            // Kind byte, x and y as shorts, look byte.
            d.writeByte(dec[0]);
            d.writeShort(dec[1]);
            d.writeShort(dec[2]);
            d.writeByte(dec[3]);
        }
        // board levels 0..15. Gathering: unit slot found, seconds, width, height, damage unit,
        // score, gauge capacities (5), bonuses (attack, HP, -, defence), tile weights (types 1..12),
        // preset layout (types - 1), extra weights on replays, heal unit.
        // Battle levels have the enemy of their site and use the same fields.
        int[] gather = {30, 14, 14, 4, 14, 2, 2, 2, 2, 6, 3};
        int[] battle = {30, 16, 10, 8, 14, 3, 3, 3, 3, 0, 3};
        int[] boost = {0, 4, 4, 0, 4};
        int[] guided = {
            2, 0, 2, 0, 2, 0, 2,
            2, 2, 0, 2, 0, 2, 0,
            0, 2, 0, 2, 0, 2, 0,
            0, 0, 2, 2, 0, 2, 0,
            2, 0, 2, 0, 2, 0, 2,
            0, 2, 0, 2, 2, 0, 2,
            2, 0, 2, 0, 0, 2, 0,
        };
        // Fields in order: unit slot found, seconds, width, height, damage unit, score, gauge
        // capacities, tile weights, preset layout. The 49 guided entries fill level 0's 7x7 board.
        Object[][] levels = {
            {1, 150, 7, 7, 2, 300, new int[] {8, 14, 6, 8, 6}, gather, guided},
            {0, 120, 8, 8, 3, 500, new int[] {0, 0, 0, 0, 0}, battle, null},
            {2, 120, 8, 8, 2, 400, new int[] {8, 8, 8, 8, 6}, gather, null},
            {0, 120, 8, 8, 3, 600, new int[] {0, 0, 0, 0, 0}, battle, null},
            {3, 120, 9, 8, 2, 500, new int[] {9, 9, 9, 9, 7}, gather, null},
            {0, 120, 9, 8, 3, 700, new int[] {0, 0, 0, 0, 0}, battle, null},
            {4, 120, 9, 8, 2, 600, new int[] {10, 10, 10, 10, 7}, gather, null},
            {0, 120, 9, 9, 4, 800, new int[] {0, 0, 0, 0, 0}, battle, null},
            {0, 120, 10, 9, 4, 900, new int[] {0, 0, 0, 0, 0}, battle, null},
            {6, 120, 10, 9, 2, 700, new int[] {11, 11, 11, 11, 8}, gather, null},
            {0, 120, 10, 9, 4, 1000, new int[] {0, 0, 0, 0, 0}, battle, null},
            {5, 150, 10, 9, 2, 800, new int[] {11, 11, 11, 11, 8}, gather, null},
            {7, 120, 11, 9, 2, 900, new int[] {12, 12, 12, 12, 8}, gather, null},
            {0, 120, 11, 9, 4, 1100, new int[] {0, 0, 0, 0, 0}, battle, null},
            {0, 150, 11, 9, 4, 1500, new int[] {0, 0, 0, 0, 0}, battle, null},
            {8, 120, 11, 9, 2, 1000, new int[] {12, 12, 12, 12, 9}, gather, null},
        };
        d.writeShort(levels.length);
        for (Object[] lv : levels) {
            d.writeByte((Integer) lv[0]);
            d.writeShort((Integer) lv[1]);
            d.writeByte((Integer) lv[2]);
            d.writeByte((Integer) lv[3]);
            d.writeByte((Integer) lv[4]);
            d.writeShort((Integer) lv[5]);
            // The capacities are written as a count short followed by one short each.
            int[] caps = (int[]) lv[6];
            d.writeShort(caps.length);
            for (int cap : caps) {
                d.writeShort(cap);
            }
            // The same bonuses, 10, 10, 0 and 10, are written for every level.
            bytesArray(d, 10, 10, 0, 10);
            bytesArray(d, (int[]) lv[7]);
            // Levels without a preset layout write an empty array.
            bytesArray(d, lv[8] == null ? new int[0] : (int[]) lv[8]);
            bytesArray(d, boost);
            // Heal unit 8 for every level.
            d.writeByte(8);
        }
        // dialog parts: layout, then (side, texts index) steps; side 0 speaks from the right
        int[][] parts = {
            {2, 0, 45}, {2, 0, 46}, {2, 0, 47}, {2, 0, 47},
            {4, 0, 48}, {4, 0, 49}, {4, 0, 50}, {4, 0, 51},
            {4, 0, 52}, {4, 0, 53}, {4, 0, 54}, {4, 0, 55}, {4, 0, 56}, {4, 0, 57}, {4, 0, 58}, {4, 0, 59},
            {4, 0, 60, 0, 61}, {0, 0, 62, 1, 63, 0, 64}, {0, 0, 65},
            {0, 0, 66}, {0, 0, 67}, {0, 0, 68}, {0, 0, 69}, {0, 0, 70}, {0, 0, 71}, {0, 0, 72}, {0, 0, 73},
            {0, 0, 74}, {0, 0, 75}, {0, 0, 76}, {0, 0, 77}, {0, 0, 78}, {0, 0, 79}, {0, 0, 80},
            {2, 0, 81, 1, 82, 0, 83}, {2, 0, 84}, {4, 0, 85}, {4, 0, 86}, {4, 0, 87}, {4, 0, 88},
            {5, 1, 89}, {3, 0, 90}, {4, 0, 91}, {0, 0, 92}, {5, 1, 93}, {4, 0, 94}, {3, 0, 95}, {4, 0, 96}, {4, 0, 97},
        };
        d.writeShort(parts.length);
        for (int[] part : parts) {
            // Layout byte, a zero byte, the step count, then each step's side and text index as
            // bytes; {0, 0, 62, 1, 63, 0, 64} gives three steps.
            d.writeByte(part[0]);
            d.writeByte(0);
            d.writeShort((part.length - 1) / 2);
            for (int k = 1; k < part.length; k++) {
                d.writeByte(part[k]);
            }
        }
    }

    // ---------------------------------------------------------------- other images

    static void writeImages() throws IOException {
        // A bare PNG with no length prefix, as are the lp__en, lp__ru and lpok files.
        save("br", png(block(160, 100, 0x2050A0)));
        // Two length-prefixed PNGs, written without record's count byte.
        save("lm", bytes(d -> {
            pngEntry(d, block(120, 60, 0x305878));
            pngEntry(d, block(8, 6, 0x40A0F0));
        }));
        // Three length-prefixed wallpaper PNGs, each 120x160, also without a count byte.
        save("wl", bytes(d -> {
            pngEntry(d, block(120, 160, 0x4070C0));
            pngEntry(d, block(120, 160, 0x40A060));
            pngEntry(d, block(120, 160, 0xC07040));
        }));
        save("lp__en", png(block(24, 16, 0x3050C0)));
        save("lp__ru", png(block(24, 16, 0xC03040)));
        save("lpok", png(block(12, 12, 0x40C040)));
    }
}
