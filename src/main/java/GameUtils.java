/*
 * Static helpers for a fixed 176 by 208 screen: drawing one frame of a sprite sheet by clipping to
 * the frame and shifting the whole sheet, inclusive rectangle overlap tests, digit splitting,
 * bounded random numbers, a selection sort, and keeping an int array in the record store "data".
 * saveInts and loadInts share that store and its layout, four bytes per int in array order in the
 * first enumerated record. The drawing calls reset the clip to the full screen before returning.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameUtils {

    private static Random random = new Random();

    /** 
     * This class has only static methods and cannot be instantiated.
     */
    private GameUtils() {
    }

    
    /**
     * Writes the digit count to anDigitArrayOut[0], followed by the digits
     * of nVal, most significant first.
     */
    public static void splitDigits(int nVal, int[] anDigitArrayOut) {
        int[] split = new int[20];
        int ndx = 0;

        // Digits come out least significant first, and the body runs at least once, so 0 yields
        // one digit. For 305, split becomes 5, 0, 3 and ndx ends at 3.
        for (;;) {
            split[ndx] = nVal % 10;

            nVal /= 10;
            ndx++;
            if (nVal == 0) {
                break;
            }
        }

        // The count goes just past the last digit, so the backward copy emits it first: 305 gives
        // 3, 3, 0, 5. The output array must be one longer than the digit count.
        split[ndx] = ndx;

        for (int i = 0; ndx >= 0; i++) {
            anDigitArrayOut[i] = split[ndx];
            ndx--;
        }
    }

    
    public static boolean rectsOverlap(int nLeft1, int nTop1, int nWidth1, int nHeight1, int nLeft2, int nTop2, int nWidth2, int nHeight2)

    {
        // Edges are inclusive, so rectangles that only touch count as overlapping: a 10-wide box
        // at left 0 and one at left 10 overlap, since 10 <= 0 + 10.
        return (nTop2 + nHeight2 >= nTop1) && (nTop2 <= nTop1 + nHeight1) && (nLeft2 + nWidth2 >= nLeft1) && (nLeft2 <= nLeft1 + nWidth1);
    }

   
    public static void drawSprite(Graphics g, Image _imageSprite, int nSpriteLeft, int nSpriteTop, int nFrameLeft, int nFrameTop, int nFrameWidth, int nFrameHeight, int rotation) {
        // skip sprites that start off screen
		int _SCREEN_WIDTH = 176;
		int _SCREEN_HEIGHT = 208;
        // Only frames starting past the right or bottom edge are skipped; ones partly off the left
        // or top are still drawn and clipped.
        if (nSpriteLeft >= _SCREEN_WIDTH) {
            return;
        }
        if (nSpriteTop >= _SCREEN_HEIGHT) {
            return;
        }
        if (rotation == 0) {
            g.setClip(nSpriteLeft, nSpriteTop, nFrameWidth, nFrameHeight);
            g.drawImage(_imageSprite, nSpriteLeft - nFrameLeft, nSpriteTop - nFrameTop, 0);
        } else if (rotation == DirectGraphics.FLIP_HORIZONTAL) {
            g.setClip(nSpriteLeft, nSpriteTop, nFrameWidth, nFrameHeight);
            // In the mirrored sheet the frame starts at imageWidth - frameLeft - frameWidth, so
            // the sheet is shifted left by that amount to land the frame at nSpriteLeft.
            DirectUtils.getDirectGraphics(g).drawImage(
                _imageSprite,
                ((nSpriteLeft - _imageSprite.getWidth()) + (nFrameLeft)+(nFrameWidth)), 
                nSpriteTop - nFrameTop,
                0,
                rotation);
        }else if (rotation == 32768) {
            // anchored at the bottom centre of the frame
            g.setClip(
                nSpriteLeft - nFrameWidth / 2,
                nSpriteTop - nFrameHeight,
                nFrameWidth,
                nFrameHeight);
            g.drawImage(
                _imageSprite,
                nSpriteLeft - nFrameLeft -(nFrameWidth/2),
                nSpriteTop - nFrameTop -nFrameHeight ,
                0);
        }else if (rotation == DirectGraphics.ROTATE_90) {
            // The turned frame is nFrameHeight wide and nFrameWidth high.
            g.setClip(nSpriteLeft, nSpriteTop, nFrameHeight, nFrameWidth);
            DirectUtils.getDirectGraphics(g).drawImage(
                _imageSprite,
            nSpriteLeft - nFrameTop ,
            nSpriteTop - ( _imageSprite.getWidth() - nFrameLeft- nFrameWidth)
            ,0,
            rotation);
        }
        // The reset runs for every rotation value, including ones that match no branch and draw
        // nothing.
        g.setClip(0, 0, _SCREEN_WIDTH, _SCREEN_HEIGHT);
    }

    
    public static void drawImageClip(Graphics g, Image _imageSprite, int newSpriteLeft, int newSpriteTop, int nFrameWidth, int nFrameHeight, int nDestLeft, int nDestTop) {
	
        // skip images that start off screen
		int _SCREEN_WIDTH = 176;
		int _SCREEN_HEIGHT = 208;
        if (nDestLeft >= _SCREEN_WIDTH) {
            return;
        }
        if (nDestTop >= _SCREEN_HEIGHT) {
            return;
        }
        // Same clip-and-shift method as an unrotated drawSprite, with newSpriteLeft and
        // newSpriteTop giving the frame's position in the sheet.
        int nDestX = nDestLeft -newSpriteLeft;
        int nDestY = nDestTop - newSpriteTop;
	
	g.setClip(nDestLeft, nDestTop, nFrameWidth, nFrameHeight);
	g.drawImage(_imageSprite, nDestX, nDestY, 0);
	
            g.setClip(0, 0, _SCREEN_WIDTH, _SCREEN_HEIGHT);
	
    }
    
    
   
    public static int randomRange(int max, int min) {
            if ( max == min )
                return max;
            else
            {
                // After this swap max holds the lower bound and min the upper, whichever order the
                // caller used.
                if ( max > min )
                {
                    int temp = max;
                    max = min;
                    min = temp;
                }

                // For (3, 7) the remainder is in 0..4 and adding 3 gives 3..7 inclusive.
                return (Math.abs(random.nextInt()) % (min - max +1)) + max;
            }
    }

    
    public static boolean loadInts(int[] an) throws Exception {
        boolean result = true;

        RecordStore recordStore = RecordStore.openRecordStore("data", true);
        RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
        // Only the first enumerated record is read; the store is closed before parsing because the
        // bytes are already held in aBytes.
        if (enumeration.hasNextElement()) {
            int counter = 0;
            byte[] aBytes = enumeration.nextRecord();
            recordStore.closeRecordStore();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(aBytes);
            DataInputStream dataInput = new DataInputStream(inputStream);

            // Each readInt takes four bytes; a record holding fewer ints than an.length makes
            // DataInputStream throw EOFException to the caller. A null array reads nothing yet
            // still returns true.
            if (an != null) {
                for (counter = 0; counter < an.length; counter++) {
                    an[counter] = dataInput.readInt();
                }
            }
        } else {
            result = false;
            recordStore.closeRecordStore();
        }
        return result;
    }

    
    /**
     * Selection sort in place. True gives lowest first; false gives highest first.
     */
    public static void sortInts(int[] anIntArray, boolean nAsc) {
        for (int i = 0; i < anIntArray.length - 1; i++) {
            int n = i;
            for (int j = i + 1; j < anIntArray.length; j++) {
                // n tracks the most extreme value so far; strict comparisons keep the earliest of
                // equal values. Ascending 3, 1, 2 becomes 1, 3, 2 and then 1, 2, 3.
                if (nAsc && anIntArray[j] < anIntArray[n]) {
                    n = j;
                } else if (!nAsc && anIntArray[j] > anIntArray[n]) {
                    n = j;
                }
            }
            int temp = anIntArray[i];
            anIntArray[i] = anIntArray[n];
            anIntArray[n] = temp;
        }
    }

    
    public static void saveInts(int[] an) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("data", true);
        RecordEnumeration re = rs.enumerateRecords(null, null, false);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOS = new DataOutputStream(baos);
        if (an != null) {
            for (int i = 0; i < an.length; i++) {
                dataOS.writeInt(an[i]);
            }
        }

        byte[] aByte = baos.toByteArray();
        // Overwrites the first existing record so loadInts finds the latest data there; the first
        // save adds it instead.
        if (re.hasNextElement()) {
            int nID = re.nextRecordId();
            rs.setRecord(nID, aByte, 0, aByte.length);
        } else {
            rs.addRecord(aByte, 0, aByte.length);
        }

        rs.closeRecordStore();
    }
}
