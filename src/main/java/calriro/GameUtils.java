/*
 * Static helpers for a MIDP game on a fixed 240x320 screen. They cover loading and slicing sprite
 * sheets, drawing text, digit-image numbers and full-screen fills, rectangle overlap tests,
 * sleeping, and a shared random source. The text helpers read font metrics from static fields of
 * GameCanvas. The image loaders print failures to standard output and return null instead of
 * throwing.
 */
package calriro;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {
	
    private GameUtils() {
        // Don't let any one create this.
    }
	
    public static Random random = new Random();
	
    ///////////////////////////////////////////////////////////////////////////
    // Slice an image into frames of the given size, row by row.
    ///////////////////////////////////////////////////////////////////////////
    public static final Image[] loadImages(String name, int imgWidth, int imgHeight) {
        Image[] images = null;
        try {
            Image image = Image.createImage(name);
            // The sheet size must be an exact multiple of the frame size. For example, a 96x32
            // sheet with 32x32 frames gives 3 columns and 1 row; any remainder returns null.
            if( (0 != (image.getWidth() % imgWidth)) || (0 != (image.getHeight() % imgHeight)) ) {
                System.out.println("The width or height of image “" + name + "” is illegal!");
                return null;
            }

            int sCol  = 0;
            int sRow  = 0;
            int sW    = imgWidth;
            int sH    = imgHeight;
            int numCol = image.getWidth() / imgWidth;
            int numRow = image.getHeight() / imgHeight;
    		
            images = new Image[numCol * numRow];
            int index = 0;
            for( int rowIndex = 0; rowIndex < numRow; rowIndex ++ ) {
                for( int colIndex = 0; colIndex < numCol; colIndex ++ ) {
                    sCol = colIndex * imgWidth;
                    sRow = rowIndex * imgHeight;
                    // Frames are stored row by row, so the frame at row 1, column 2 of a 3-column
                    // sheet lands at index 1*3+2 = 5.
                    index = (rowIndex * numCol) + colIndex;
                    images[index] = Image.createImage(image, sCol, sRow, sW, sH, 0);
                }
            }
        } catch(IOException e) {
            // Only the first createImage can throw here, so the array is never allocated and null
            // is returned.
            System.out.println("Image “" + name + "” is not exist, \nplease check up the image's name!");
        }
        return images;
    }

    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch(IOException e) {
            System.out.println("Image " + name + " load failed!");
        }
        return image;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Draw the whole image at (X, Y) with the given transform.
    ///////////////////////////////////////////////////////////////////////////
    public static final void drawImageRegion(Graphics g, Image img, int X, int Y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, X, Y, 0);
    }
	
    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException e) { }
    }

    public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons use >=, so rectangles whose edges only touch count as intersecting. For
        // example, a 10-wide box at x=0 and one at x=10 overlap.
        if((x2 + w2) >= x1 && (x1 + w1) >= x2 && (y2 + h2) >= y1 && (y1 + h1) >= y2) {
            return true;
        }
        return false;
    }	

    public static void drawStringCentered(Graphics g, String s, int y, int fontColor) {
        g.setColor(fontColor);
        // x=120 is the horizontal middle of the 240-pixel width used by fillScreen.
        g.drawString(s, 120, y, Graphics.TOP|Graphics.HCENTER);		
    }

    public static void drawStringLeft(Graphics g, String s, int fontColor) {
        g.setColor(fontColor);
        // The text sits one font height plus 2 pixels above the bottom of the 320-pixel screen,
        // anchored at its top-left.
        g.drawString(s, 1, 320 - GameCanvas.fontHeight-2, 0);
    }

    public static void drawStringRight(Graphics g, String s, int fontColor) {
        g.setColor(fontColor);
        // The width is estimated as charWidth times the length, so the string ends at the right
        // edge only when every character has that fixed width.
        int x=240-GameCanvas.charWidth*s.length();
        g.drawString(s, x,320 - GameCanvas.fontHeight-2, 0);
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    public static int nextRandomAbs() {
        return Math.abs(random.nextInt());
    }

    // Draws n with digit images, skipping leading zeros.
    public static void drawNumber(Graphics g, Image[] ni, int n, int x, int y) {
        // ni is indexed by digit value, and all digits are assumed to share the first image's
        // width. index counts the digits drawn so far, so each digit is placed one width further
        // right.
        int width = ni[0].getWidth();

        // 1000's digit
        int temp = n / 1000;
        int index = 0;
        if(0 != temp) {
            g.drawImage(ni[temp], x + (width * index), y, 0);
            n -= (temp * 1000);
            ++ index;
        }

        // 100's digit
        temp = n / 100;
        if(0 != temp) {
            g.drawImage(ni[temp], x + (width * index), y, 0);
            n -= (temp * 100);
            ++ index;
        }
        else if(index > 0) {
            // A zero is drawn only after a higher digit, which keeps inner zeros. For example,
            // 1005 draws 1, 0, 0, 5, while 5 draws just 5.
            g.drawImage(ni[0], x + (width * index), y, 0);
            ++ index;
        }

        // 10's digit
        temp = n / 10;
        if(0 != temp) {
            g.drawImage(ni[temp], x + (width * index), y, 0);
            n -= (temp * 10);
            ++ index;
        }
        else if(index > 0) {
            g.drawImage(ni[0], x + (width * index), y, 0);
            ++ index;
        }

        // 1's digit
        temp = n / 1;
        // The ones digit is always drawn, so n=0 still shows a single zero.
        g.drawImage(ni[temp], x + (width * index), y, 0);
    }
}
