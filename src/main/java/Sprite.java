/*
 * Holds the sprite records read from a binary stream and draws their cells from per-sprite PNG
 * sheets. The shared bank loads or frees every sprite's images at once. Each sheet is recoloured
 * lazily into one image per palette, and the results are cached. setColours changes a palette and
 * drops the cached images for it, so the next draw rebuilds them. Every draw first queues a replay
 * event and then draws from the cached image, with an origin offset and an optional mirror.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * {@code Sprite} is one sprite record from /o.bin: the cell size, the origin
 * that lands on the drawing point and the animations, each a list of cells.
 * The cells stand in one row of the sheet /sprite_N.png. A sheet is drawn
 * in one of three palettes (0 home kit, 1 away kit, 2 goalkeeper): pixels in
 * a key colour of {@link #KEYS} are drawn in the palette's colour instead.
 */
public class Sprite {
    /** Every sprite record, by id. */
    public static Sprite[] all;

    /** The image bank: its load() and unload() act on every sprite's images. */
    public static final Sprite bank = new Sprite();

    /** Kit colours that the database colour bytes index. */
    static final int[] KIT_COLOURS = {0xFFFFFF, 0x101010, 0xD01010, 0x1030D0,
            0x70B0F0, 0x10A030, 0xF0E010, 0xF08010, 0x801030, 0x102060,
            0x909090, 0x702090, 0x105020, 0x601010, 0xC0A030, 0xF090B0};

    /** Colours the sheets are drawn in; slots 13 to 15 are shirt, shorts and socks. */
    static final int[] KEYS = new int[16];

    /** The colours that replace {@link #KEYS}, one row per palette. */
    static final int[][] palettes = new int[3][16];

    static {
        // Slots 0 to 12 form a grey ramp, so slot 12 is 0x0C0C0C. These slots are never swapped by
        // image(), which only looks at slots 13 to 15.
        for (int i = 0; i < 16; ++i)
            KEYS[i] = 0x010101 * i;
        KEYS[13] = 0xFF0000;
        KEYS[14] = 0x0000FF;
        KEYS[15] = 0x00FF00;
        // Each palette starts as a copy of the keys, so a slot that setColours never touches maps
        // a key colour back to itself.
        for (int p = 0; p < 3; ++p)
            System.arraycopy(KEYS, 0, palettes[p], 0, 16);
        // The goalkeeper wears green with black shorts.
        setColours(2, 13, 5, 1, 5);
    }

    /** Index of this record in {@link #all}. */
    public int id;

    /** Cell width in pixels. */
    int cellW;

    /** Cell height in pixels. */
    int cellH;

    /** Point of the cell drawn at the given position. */
    int originX, originY;

    /** Cells of each animation. */
    byte[][] anims;

    /** The sheet as loaded, and one recoloured copy per palette. */
    private Image sheet;
    /**
     * Indexed by palette 0 to 2. An entry is null until image() builds it, and it becomes null
     * again after unload or after setColours for that palette.
     */
    private final Image[] images = new Image[3];

    /**
     * Reads one sprite record: cell width and height, origin x and y, the
     * animation count and, for each animation, its frame count and cells.
     */
    public void load(DataInputStream is) throws Exception {
        cellW = is.readUnsignedByte();
        cellH = is.readUnsignedByte();
        originX = is.readUnsignedByte();
        originY = is.readUnsignedByte();
        // The counts are unsigned bytes, so a record has at most 255 animations of up to 255 cells
        // each. The fields must be read in exactly this order, or the stream is misaligned for the
        // next record.
        anims = new byte[is.readUnsignedByte()][];
        for (int i = 0; i < anims.length; ++i) {
            anims[i] = new byte[is.readUnsignedByte()];
            is.readFully(anims[i]);
        }
    }

    /** Loads every sprite's sheet and palettes (the bank's job). */
    public void load() {
        // Only sprite 0 is built in all three palettes ahead of time; every other sprite is
        // prepared in palette 0 only. Any other palette is built on its first draw. The loop needs
        // all to be filled already.
        for (int i = 0; i < all.length; ++i) {
            for (int p = 0; p < (i == 0 ? 3 : 1); ++p)
                all[i].image(p);
        }
    }

    /** Frees every sprite's images (the bank's job). */
    public void unload() {
        for (int i = 0; i < all.length; ++i) {
            // Dropping the sheet as well makes the next image() call read the PNG again instead of
            // reusing the decoded sheet.
            all[i].sheet = null;
            for (int p = 0; p < 3; ++p)
                all[i].images[p] = null;
        }
    }

    /**
     * Sets a side's kit colours. The colours go into the palette slots from
     * {@code first} on.
     *
     * @param team palette: 0 home, 1 away, 2 goalkeeper
     * @param first palette slot of the shirt colour
     * @param shirt kit colour index of the shirt
     * @param shorts kit colour index of the shorts
     * @param socks kit colour index of the socks
     */
    public static void setColours(int team, int first, int shirt, int shorts,
            int socks) {
        // The mask keeps any database byte inside the 16 kit colours. For example, the goalkeeper
        // call in the static block gives the shirt KIT_COLOURS[5], the shorts KIT_COLOURS[1] and
        // the socks KIT_COLOURS[5].
        palettes[team][first] = KIT_COLOURS[shirt & 15];
        palettes[team][first + 1] = KIT_COLOURS[shorts & 15];
        palettes[team][first + 2] = KIT_COLOURS[socks & 15];
        // The null test lets the static initialiser call this before any records exist. The loaded
        // sheets are kept; only the recoloured images for this palette are dropped.
        for (int i = 0; all != null && i < all.length; ++i)
            all[i].images[team] = null;
    }

    /** Returns the sheet in the given palette, loading it when needed. */
    private Image image(int palette) {
        if (images[palette] != null)
            return images[palette];
        try {
            if (sheet == null)
                sheet = Image.createImage("/sprite_" + id + ".png");
            int w = sheet.getWidth();
            int h = sheet.getHeight();
            int[] rgb = new int[w * h];
            sheet.getRGB(rgb, 0, w, 0, 0, w, h);
            // A pixel is swapped only if its 24-bit colour equals a shirt, shorts or sock key and
            // it is not fully transparent. The new pixel is made fully opaque.
            for (int i = 0; i < rgb.length; ++i) {
                for (int k = 13; k < 16; ++k) {
                    if ((rgb[i] & 0xFFFFFF) == KEYS[k] && (rgb[i] >>> 24) != 0)
                        rgb[i] = 0xFF000000 | palettes[palette][k];
                }
            }
            // The alpha flag keeps the sheet's transparent pixels transparent in the recoloured
            // copy.
            images[palette] = Image.createRGBImage(rgb, w, h, true);
        } catch (Exception e) {}
        return images[palette];
    }

    /**
     * Draws one cell at screen coordinates and adds it to the replay frame
     * being recorded.
     *
     * @param g target graphics
     * @param x screen x of the origin
     * @param y screen y of the origin
     * @param flipX mirrored left to right
     * @param flipY mirrored top to bottom
     * @param frame cell index
     * @param palette 0 home, 1 away, 2 goalkeeper
     */
    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY,
            int frame, int palette) {
        // The event is queued before the image check, so a cell is recorded even when its image
        // could not be built.
        MatchCanvas.queueEvent(id, x, y, flipX, flipY, frame, palette);
        Image img = image(palette);
        if (img == null)
            return;
        g.setClip(0, 0, 132, 176);
        // The source cell is frame * cellW along the single row of the sheet. When mirrored, the
        // origin is measured from the other edge: with cellW 16 and originX 4, flipX puts the
        // cell's left edge at x - 12 instead of x - 4.
        drawRegion(g, img, frame * cellW, 0, cellW, cellH,
                transform(flipX, flipY), x - (flipX ? cellW - originX : originX),
                y - (flipY ? cellH - originY : originY), 0);
    }

    /**
     * Gives the MIDP transform for the flips: 0 none, 2 mirror, 1 mirror
     * with a half turn (a vertical flip), 3 a half turn.
     */
    public static int transform(boolean flipH, boolean flipV) {
        return (flipH ? 2 : 0) | (flipV ? 1 : 0);
    }

    /** Draws a whole image. */
    public static void drawImage(Graphics g, Image img, int x, int y,
            int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /** Draws part of an image with a transform. */
    public static void drawRegion(Graphics g, Image img, int sx, int sy,
            int w, int h, int transform, int dx, int dy, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
    }
}
