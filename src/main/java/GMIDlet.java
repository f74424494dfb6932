import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The program's MIDlet. The first startApp creates the GameSettings canvas and starts its loop
 * thread. It also holds the helpers the other classes share: the current Graphics, the options
 * byte, the UI image table, the resource readers and a few number routines.
 */
public final class GMIDlet extends MIDlet {
    public static GMIDlet instance;
    public static Display display;
    /**
     * The Graphics every draw call uses. BaseCanvas.paint points it at the back buffer while a
     * frame is drawn.
     */
    public static Graphics graphics;
    /**
     * Option bits, stored as the first byte of the options record. 32 and 64 are the two flag
     * items of the options screen, 4 the vibration item.
     */
    public static byte settings;
    /**
     * Raw key codes by key id: 0 left soft key, 1 right soft key, 3 fire, 7 to 10 up, down, left
     * and right, 11 select, 12 back, 14 the 0 key. Filled from "/l".
     */
    public static final byte[] keyCodes = new byte[15];
    public static Image[] images;
    public static byte[] tableSizes;
    private static final Random random = new Random(System.currentTimeMillis());
    private static int[] scaledPixels;
    private static int[] bufferPixels;

    public void startApp() {
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        new GameSettings().startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
        SoundPlayer.stopSound();
        notifyDestroyed();
    }

    public static final void setSetting(final int mask, final int value) {
        if (value != 0) {
            settings |= mask;
        } else {
            settings &= ~mask;
        }
    }

    public static final int getSetting(final int mask) {
        return (settings & mask) != 0 ? 1 : 0;
    }

    /**
     * Puts the option bits back to their defaults once the stores are deleted.
     */
    public static final void reset() {
        settings = 0;
        setSetting(32, 1);
        setSetting(64, 1);
    }

    /**
     * A random value of the given number of bits, for an id that is stored once made.
     */
    public static final int getStoredValue(final int bits) {
        return random.nextInt() >>> (32 - bits);
    }

    public static final void initTables(final int count) {
        images = new Image[count];
        tableSizes = new byte[count];
    }

    /**
     * Reads one image record: a byte whose low 7 bits give how many images follow (the flag
     * 0x80 is kept for the caller), then the images. They go to dst[index] onwards and the byte
     * to counts[index].
     */
    public static final void loadImages(final DataInputStream in, final Image[] dst, final byte[] counts, final int index, final int length) throws IOException {
        final byte flags = in.readByte();
        counts[index] = flags;
        for (int k = 0; k < (flags & 127); ++k) {
            dst[index + k] = readImage(in, length);
        }
    }

    /**
     * Reads one PNG image. A negative length means the length comes first as an int.
     */
    public static final Image readImage(final DataInputStream in, int length) throws IOException {
        if (length < 0) {
            length = in.readInt();
        }
        final byte[] data = new byte[length];
        in.readFully(data);
        return Image.createImage(data, 0, length);
    }

    public static final String[] readStringArray(final DataInputStream in) throws IOException {
        final String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static final byte[] readBytes(final DataInputStream in) throws IOException {
        final byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
    }

    public static final short[] readShorts(final DataInputStream in) throws IOException {
        final short[] data = new short[in.readShort()];
        for (int i = 0; i < data.length; ++i) {
            data[i] = in.readShort();
        }
        return data;
    }

    public static final int imageWidth(final int index) {
        return images[index].getWidth();
    }

    public static final int imageHeight(final int index) {
        return images[index].getHeight();
    }

    public static final void drawImage(final Image image, final int x, final int y, final int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawImage(final int index, final int x, final int y, final int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    /**
     * Draws cell (col, row) of image index cut into cols by rows equal cells, with its top-left
     * corner at (x, y).
     */
    public static final void drawArrow(final int index, final int x, final int y, final int cols, final int rows, final int col, final int row) {
        final Image image = images[index];
        final int w = image.getWidth() / cols;
        final int h = image.getHeight() / rows;
        graphics.setClip(x, y, w, h);
        graphics.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the half-size buffer at twice its size, so each pixel becomes a 2 by 2 block.
     */
    public static final void drawBuffer(final Image buffer, final Graphics g, final int x, final int y) {
        final int w = buffer.getWidth();
        final int h = buffer.getHeight();
        if (bufferPixels == null || bufferPixels.length != w * h) {
            bufferPixels = new int[w * h];
            scaledPixels = new int[4 * w * h];
        }
        buffer.getRGB(bufferPixels, 0, w, 0, 0, w, h);
        int out = 0;
        for (int row = 0; row < h; ++row) {
            final int start = out;
            for (int col = row * w, end = col + w; col < end; ++col) {
                scaledPixels[out++] = bufferPixels[col];
                scaledPixels[out++] = bufferPixels[col];
            }
            System.arraycopy(scaledPixels, start, scaledPixels, out, 2 * w);
            out += 2 * w;
        }
        g.setClip(x, y, 2 * w, 2 * h);
        g.drawRGB(scaledPixels, 0, 2 * w, x, y, 2 * w, 2 * h, false);
    }

    /**
     * A value from 0 to n - 1.
     */
    public static final int random(final int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * A value from low to high, both included.
     */
    public static final int randomInt(final int low, final int high) {
        return low + random(high - low + 1);
    }

    public static final int bitCount(int value) {
        int count = 0;
        for (; value != 0; value &= value - 1) {
            ++count;
        }
        return count;
    }

    /**
     * The index of the lowest set bit, or 32 for 0.
     */
    public static final int lowestBit(final int value) {
        int bit = 0;
        while (bit < 32 && (value & 1 << bit) == 0) {
            ++bit;
        }
        return bit;
    }

    /**
     * The direction of (x, y) as a binary angle: 0 to 255 for a full turn, counter-clockwise from
     * the positive x axis, so 64 is straight up the y axis.
     */
    public static final int angle(final int y, final int x) {
        final int ax = Math.abs(x);
        final int ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // atan(t) * 128 / pi for t from 0 to 1 is about 32t + 11t(1 - t), t kept in 1/1024 steps
        final int t = (Math.min(ax, ay) << 10) / Math.max(ax, ay);
        int a = (32 * t + 11 * t * (1024 - t) / 1024 + 512) >> 10;
        if (ay > ax) {
            a = 64 - a;
        }
        if (x < 0) {
            a = 128 - a;
        }
        if (y < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    /**
     * Writes the value in the given radix into buf from off and returns the number of chars.
     */
    public static final int intToChars(final int value, final int radix, final char[] buf, final int off) {
        final String text = Integer.toString(value, radix);
        text.getChars(0, text.length(), buf, off);
        return text.length();
    }
}
