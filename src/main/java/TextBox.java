/*
 * Draws a string into a box one char at a time, with a 12-pixel advance and a 13-pixel line step,
 * either all at once or revealed one char every second call. Text past the bottom is paged.
 * lineEnds records the char index where each page ends, and handleKeys moves revealPos, the index
 * drawing starts from, between those ends. showText must run before handleKeys, since it allocates
 * lineEnds and sets textLength.
 */
import javax.microedition.lcdui.Graphics;

public class TextBox {
        
	char[] punctuation = {
		0x2026
		,0xff0c
		,0x3002 
		,0xff01 
		,0xff1f
		,0xff5e
		,',','.','!','?','~'
	};
     
	int sequence[]={0,1,2,3,4,5,6,7,8,9};
        
	SharpShooterCanvas canvas;
        int textLength;
        
        int lineSpacing;
        int lineStep;
        int charSpacing; 
        int tick;
        int boxWidth;
        int boxHeight;
        int originX;
        int originY;
        int revealCount;
        int[] lineEnds;
        int lineIndex;
        int revealPos;

	public void handleKeys() {
            if (canvas.isKeyPressed(SharpShooterCanvas.DOWN_KEYS)) {
                // if last line of the text is displayed, then do nothing
                if (lineEnds[lineIndex] == textLength) {
                return; 
            }

            // Down starts the next page at the recorded end of the current one.
            revealPos = lineEnds[lineIndex];
            lineIndex++;
            if (lineIndex >= lineEnds.length)
                lineIndex = lineEnds.length - 1;
            }

            if (canvas.isKeyPressed(SharpShooterCanvas.UP_KEYS)) {
                if (revealPos == 0) {
                return;
            }

        lineIndex--;
            if (lineIndex < 0) 
                lineIndex = 0;
            if( lineIndex == 0) {
                revealPos = 0;
            } else {
                // Up starts at the end of the page before, or at 0 for the first page.
                revealPos = lineEnds[lineIndex - 1];
            }
        } 
	}

    public void drawChars(Graphics g, char data[], int offset,
                          int length, int x, int y, int reveal) {

       
        // Starting at revealPos while x and y begin at the box origin puts the current page's
        // first char at the top left.
        for (int i = revealPos; i < length; i++) {
        
            if (x > originX + boxWidth) {
                y += lineStep;
                x = originX;
            }
            char c = data[offset + i];

        // wrap early so punctuation does not start a new line
        if (i < length - 1) {
            char nextChar = data[offset + i + 1];
            for(int j = 0; j < punctuation.length; j++) {
                // With width 150 and spacing 12, a char at x offset 144 (past 138) that is
                // followed by punctuation moves down a line, so the mark never opens a line alone.
                if(nextChar == punctuation[j] && x > originX + boxWidth -charSpacing) {
                        y += lineStep;
                        x = originX;
                    }
                }
            }
            if (reveal == 1) {
                
                if (y > originY + boxHeight) {               
                    // In reveal mode an overflow scrolls by one line: revealPos skips a line's
                    // worth of chars, 150 / 12 + 1 = 13, matching the 13 chars drawn at offsets 0
                    // to 144 before x passes 150.
                    revealPos += boxWidth / charSpacing + 1;
                    y -= lineStep;
                    lineEnds[lineIndex] = revealPos;
                } else {
                    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                    x += charSpacing;
                    lineEnds[lineIndex] = length;
                }
            } else if (reveal == 0) {

                if (y > originY + boxHeight) {
                    // Without reveal, the first char below the box ends the page and is not drawn.
                    lineEnds[lineIndex] = i;
                    return;
                } else {
                    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                    x += charSpacing;
                    lineEnds[lineIndex] = length;
                }                
            }
        }
     }

    public void showText (Graphics g, String data, int x, int y, int lineNum, int width, int height, int reveal) {
	lineStep = 13;
	charSpacing = 12;
	boxWidth = width;
        boxHeight = height;
	originX = x;
	originY = y;
	 
	// Kept while lineNum stays the same, so back finds the earlier page ends; handleKeys keeps
	// lineIndex below lineNum.
	if (lineEnds == null || lineEnds.length != lineNum)
	    lineEnds = new int[lineNum];

        if (reveal == 1) {
            // reveal one more character every second call
            tick++;
            // tick alternates, so revealCount grows on every second call, clamped at the text
            // length.
            if (tick > 1) {
                revealCount++;
                tick = 0;
            }
            if (revealCount > data.length()) {
                revealCount = data.length();
            }
            drawChars(g, data.toCharArray (), 0, revealCount, x, y, reveal);
        } else if (reveal == 0) {
            drawChars(g, data.toCharArray(), 0, data.length(), x, y, reveal);
        }
        textLength = data.length();
    }
}
