/*
 * Checks the static helpers of GameUtils on a running emulator host: digit splitting, rectangle
 * overlap, bounded random numbers, int sorting, saving ints to the record store and drawing frames
 * from a sprite sheet. The drawing tests paint a 4 x 2 sheet of distinct colours onto a fresh
 * white screen image and read single pixels back. Each assertion pins which sheet pixel lands
 * where, and that the pixels just outside the frame stay white.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilsTest {
    static final int WHITE = 0xFFFFFF;
    /** A 4 x 2 sheet whose pixels all differ. */
    static Image sheet;
    static int[] sheetPixels = new int[8];

    @BeforeClass
    public static void startHost() throws Exception {
        Phone.start();
        // Grey levels from 0x101010 to 0x808080 with full alpha; none is white, so a white screen
        // pixel means nothing was drawn there.
        for (int i = 0; i < 8; i++) {
            sheetPixels[i] = 0xFF000000 | (0x101010 * (i + 1));
        }
        sheet = Image.createRGBImage(sheetPixels, 4, 2, false);
    }

    /**
     * Row-major index into the 4-wide sheet, with alpha masked off so only the colour is compared.
     */
    static int sheetAt(int x, int y) {
        return sheetPixels[y * 4 + x] & WHITE;
    }

    /**
     * Reads a single pixel through getRGB and keeps only its colour bits, to match sheetAt.
     */
    static int at(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & WHITE;
    }

    @Test
    public void numbersRectsRandomAndSort() {
        int[] digits = new int[4];
        GameUtils.splitDigits(305, digits);
        assertArrayEquals(new int[] {3, 3, 0, 5}, digits);

        // The second rectangle starts at (10, 10), exactly on the first one's far corner, and that
        // counts as overlap.
        assertTrue("touching edges overlap", GameUtils.rectsOverlap(0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse(GameUtils.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));

        boolean low = false;
        boolean high = false;
        // randomRange takes the upper bound first; 500 draws over five values make missing either
        // bound very unlikely.
        for (int i = 0; i < 500; i++) {
            int n = GameUtils.randomRange(7, 3);
            assertTrue(n >= 3 && n <= 7);
            low |= n == 3;
            high |= n == 7;
        }
        assertTrue("both bounds are reached", low && high);

        int[] values = {1, 3, 2};
        GameUtils.sortInts(values, true);
        assertArrayEquals("ascending", new int[] {1, 2, 3}, values);
        GameUtils.sortInts(values, false);
        assertArrayEquals(new int[] {3, 2, 1}, values);
    }

    @Test
    public void intsAreSavedAndLoaded() throws Exception {
        // Runs before any save in this class, on the fresh in-memory store the host was started
        // with.
        assertFalse("an empty store", GameUtils.loadInts(new int[2]));
        GameUtils.saveInts(new int[] {7, -3});
        GameUtils.saveInts(new int[] {42, 9});
        int[] loaded = new int[2];
        assertTrue(GameUtils.loadInts(loaded));
        assertArrayEquals("the second save replaced the first", new int[] {42, 9}, loaded);
    }

    @Test
    public void spritesDrawOneFramePlainMirroredFromBottomCentreAndTurned() {
        Image screen = Image.createImage(176, 208);
        Graphics g = screen.getGraphics();
        // frame (1, 0), 3 wide, 2 high
        GameUtils.drawSprite(g, sheet, 10, 20, 1, 0, 3, 2, 0);
        assertEquals(sheetAt(1, 0), at(screen, 10, 20));
        assertEquals(sheetAt(3, 1), at(screen, 12, 21));
        assertEquals(WHITE, at(screen, 9, 20));
        assertEquals(WHITE, at(screen, 13, 20));

        // The same frame mirrored: sheet column 3, the frame's right edge, lands on the left at x
        // 30.
        GameUtils.drawSprite(g, sheet, 30, 20, 1, 0, 3, 2, 8192);
        assertEquals("mirrored", sheetAt(3, 0), at(screen, 30, 20));
        assertEquals(sheetAt(1, 1), at(screen, 32, 21));
        assertEquals(WHITE, at(screen, 33, 20));

        // A 2 x 2 frame anchored by its bottom centre at (50, 20) covers x 49 to 50 and y 18 to
        // 19, so row 20 stays white.
        GameUtils.drawSprite(g, sheet, 50, 20, 1, 0, 2, 2, 32768);
        assertEquals("bottom centre", sheetAt(1, 0), at(screen, 49, 18));
        assertEquals(sheetAt(2, 1), at(screen, 50, 19));
        assertEquals(WHITE, at(screen, 49, 20));

        // The 3 x 2 frame turned a quarter becomes 2 wide and 3 high from (70, 20). Its top-right
        // pixel (3, 0) moves to the top left and (1, 0) to the bottom left.
        GameUtils.drawSprite(g, sheet, 70, 20, 1, 0, 3, 2, 90);
        assertEquals("turned a quarter to the left", sheetAt(3, 0), at(screen, 70, 20));
        assertEquals(sheetAt(1, 0), at(screen, 70, 22));
        assertEquals(sheetAt(2, 1), at(screen, 71, 21));
        assertEquals("only the frame is drawn", WHITE, at(screen, 70, 23));
        assertEquals(WHITE, at(screen, 72, 20));
    }

    @Test
    public void imageClipDrawsOneFrame() {
        Image screen = Image.createImage(176, 208);
        // Copies the 2 x 1 region at (1, 1) of the sheet to (30, 40); white neighbours on three
        // sides show nothing more was copied.
        GameUtils.drawImageClip(screen.getGraphics(), sheet, 1, 1, 2, 1, 30, 40);
        assertEquals(sheetAt(1, 1), at(screen, 30, 40));
        assertEquals(sheetAt(2, 1), at(screen, 31, 40));
        assertEquals(WHITE, at(screen, 32, 40));
        assertEquals(WHITE, at(screen, 29, 40));
        assertEquals(WHITE, at(screen, 30, 39));
    }
}
