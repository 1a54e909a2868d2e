/*
 * Checks the layout done by TextBox.showText against Page, a Graphics that logs each drawChar as
 * char@x,y. The expected strings therefore give every glyph's position. The cases cover wrapping,
 * punctuation kept off a line start, stopping at the height, paging with DOWN and UP through
 * handleKeys, and reveal mode. All tests share the phone started once in startHost.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextBoxTest {

    /** Keeps what showText draws: each character with its place. */
    static class Page extends Graphics {
        StringBuilder drawn = new StringBuilder();

        public void drawChar(char c, int x, int y, int anchor) {
            drawn.append(c).append('@').append(x).append(',').append(y).append(' ');
        }

        /**
         * Returns the log and clears it, so each showText call is checked by itself.
         */
        String take() {
            String s = drawn.toString().trim();
            drawn.setLength(0);
            return s;
        }
    }

    @BeforeClass
    public static void startHost() throws Exception {
        Phone.start();
    }

    @Test
    public void staticTextWrapsAndKeepsPunctuationOffALineStart() {
        Page g = new Page();
        TextBox box = new TextBox();
        // Width 24 with 12-pixel steps holds three characters per line (x 0, 12, 24), and lines
        // sit 13 apart. ABCDEFG therefore takes three lines, and lineEnds[0] of 7 shows the page
        // holds the whole text.
        box.showText(g, "ABCDEFG", 0, 0, 1, 24, 100, 0);
        assertEquals("A@0,0 B@12,0 C@24,0 D@0,13 E@12,13 F@24,13 G@0,26", g.take());
        assertEquals(7, box.lineEnds[0]);

        box.showText(g, "ABC\u3002D", 0, 0, 1, 24, 100, 0);
        // The full stop may not open the second line, so C moves down with it and the first line
        // keeps two characters.
        assertEquals("A@0,0 B@12,0 C@0,13 \u3002@12,13 D@24,13", g.take());

        box.showText(g, "ABCDEFGHIJ", 0, 0, 1, 24, 13, 0);
        // Height 13 still draws the lines at y 0 and y 13, then stops after F. lineEnds[0] records
        // 6.
        assertEquals("A@0,0 B@12,0 C@24,0 D@0,13 E@12,13 F@24,13", g.take());
        assertEquals("the page ends where drawing stopped", 6, box.lineEnds[0]);
    }

    /** With the game paused, the test takes the loop's place in reading keys. */
    static void page(TextBox box, int key) {
        // Stands in for one loop frame: press, sample keys, let the box react, then release and
        // sample again so the press is not seen twice.
        SharpShooterCanvas c = Phone.canvas;
        c.keyPressed(key);
        c.updateKeys();
        box.handleKeys();
        c.keyReleased(key);
        c.updateKeys();
    }

    @Test
    public void pagesForwardAndBackAPageAtATime() {
        // Pausing keeps the game loop from consuming the test's key presses. showNotify at the end
        // resumes it.
        Phone.canvas.hideNotify();
        Phone.sleep(200);
        Page g = new Page();
        TextBox box = new TextBox();
        String text = "ABCDEFGHIJKLMNO";
        // Pages hold six characters (two lines of three). Two DOWN presses move from ABCDEF past
        // GHIJKL to MNO, and each showText before a press sets up the page the key acts on.
        for (int i = 0; i < 2; i++) {
            box.showText(g, text, 0, 0, 3, 24, 13, 0);
            g.take();
            page(box, Phone.DOWN);
        }
        box.showText(g, text, 0, 0, 3, 24, 13, 0);
        assertEquals("M@0,0 N@12,0 O@24,0", g.take());
        page(box, Phone.UP);
        box.showText(g, text, 0, 0, 3, 24, 13, 0);
        assertEquals("back from the third page is the second", "G@0,0 H@12,0 I@24,0 J@0,13 K@12,13 L@24,13", g.take());
        Phone.canvas.showNotify();
    }

    @Test
    public void revealedTextGrowsEverySecondCallAndScrollsALine() {
        Page g = new Page();
        TextBox box = new TextBox();
        // The last argument turns on reveal. The first call draws nothing and the second draws A,
        // so one more character appears every second call, giving 6 after twelve calls.
        box.showText(g, "ABCDEFG", 0, 0, 1, 24, 13, 1);
        assertEquals("", g.take());
        box.showText(g, "ABCDEFG", 0, 0, 1, 24, 13, 1);
        assertEquals("A@0,0", g.take());
        for (int i = 0; i < 10; i++) {
            box.showText(g, "ABCDEFG", 0, 0, 1, 24, 13, 1);
            g.take();
        }
        assertEquals(6, box.revealCount);
        box.showText(g, "ABCDEFG", 0, 0, 1, 24, 13, 1);
        box.showText(g, "ABCDEFG", 0, 0, 1, 24, 13, 1);
        g.take();
        box.showText(g, "ABCDEFG", 0, 0, 1, 24, 13, 1);
        // The seventh character, G, needs a third line that height 13 lacks, so the view moves
        // down one line.
        assertEquals("the first line scrolled off", "D@0,0 E@12,0 F@24,0 G@0,13", g.take());
        assertEquals(7, box.revealCount);
    }
}
