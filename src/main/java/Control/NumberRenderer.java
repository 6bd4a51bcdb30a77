/*
 * Draws an integer on a MIDP Graphics context using one image per decimal digit, held in digits
 * and indexed by the digit's value. A caller sets the value and anchor point with setValueAt and
 * then calls paint. paint picks a branch by alignMode and by how many digits the value has, takes
 * each digit out with division and remainder by powers of ten, and places the digits one
 * digitWidth apart. Every drawImage call uses alignMode | anchorFlags as its anchor, so the same
 * point is the left edge, right edge or centre of a digit depending on the mode.
 */
package Control;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberRenderer {

    /**
     * Indexed by digit value, so digits[7] is the image for 7; all ten entries are needed for
     * every digit to be drawable, and the constructor reads entry 2.
     */
    public Image[] digits;

    // Position and layout
    private int posX;
    /**
     * posX and posY are the anchor point from setValueAt: in left mode posX is the left edge of
     * the leading digit, in right mode the right edge of the units digit, and in centre mode the
     * centre of one digit slot.
     */
    private int posY;
    /**
     * Read only by paint, whose branches cover up to 9999 in left mode and up to 999,999,999 in
     * right and centre modes; larger values draw nothing.
     */
    private int value;

    // Character width and alignment mode
    private int digitWidth;
    /**
     * Only Graphics.LEFT, RIGHT and HCENTER select a branch in paint; any other value makes paint
     * draw nothing.
     */
    private int alignMode;
    /**
     * Vertical part of the anchor, OR-ed with alignMode on every draw.
     */
    private int anchorFlags;

    /**
     * Constructor: initializes with an image array of digits (0–9).
     * The byte argument is not used.
     * Calculates character width and default alignment and anchor point.
     */
    public NumberRenderer(Image[] images, byte style) {
        digits = images;
        // The width of the image at index 2 is used as the spacing between every pair of digits,
        // so all digit images are taken to share one width and the array needs at least three
        // entries.
        digitWidth = digits[2].getWidth();
        // By default each digit is centred on its anchor point both ways.
        alignMode = Graphics.HCENTER;
        anchorFlags = Graphics.VCENTER;
    }

    /**
     * Set the number to be drawn along with its position.
     *
     * @param v the number to display
     * @param x horizontal pixel position
     * @param y vertical pixel position
     */
    public final void setValueAt(int v, int x, int y) {
        value = v;
        posX = x;
        posY = y;
    }

    /**
     * Render the number to the screen using digit image sprites.
     * Handles left, center, and right alignment for various number lengths.
     *
     * @param g graphics context used to draw
     */
    public final void paint(Graphics g) {
        // A null digit array makes paint return without drawing.
        if (digits == null) {
            return;
        }

        // Left-aligned drawing
        if (alignMode == Graphics.LEFT) {
            // Branches are tried from the shortest length up, so the first bound the value falls
            // below fixes the digit count.
            if (value < 10) {
                g.drawImage(digits[value], posX, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 100) {
                // The leading digit sits at posX and each later digit one width to its right: for
                // 47 with width 8 and posX 20, 4 goes at 20 and 7 at 28.
                g.drawImage(digits[value / 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 1000) {
                g.drawImage(digits[value / 100], posX, posY, alignMode | anchorFlags);
                // value % 100 / 10 isolates the tens digit: for 385, 385 % 100 = 85 and 85 / 10 =
                // 8.
                g.drawImage(digits[value % 100 / 10], posX + digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + 2 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 10000) {
                g.drawImage(digits[value / 1000], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX + digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX + 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + 3 * digitWidth, posY, alignMode | anchorFlags);
            }
        } // Right-aligned drawing
        else if (alignMode == Graphics.RIGHT) {
            // Right mode starts from the units digit at posX and walks left, so the number's right
            // edge stays at posX whatever its length.
            if (value < 10) {
                g.drawImage(digits[value], posX, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 100) {
                // For 45 with width 8 and posX 100, 5 is drawn with its right edge at 100 and 4
                // with its right edge at 92.
                g.drawImage(digits[value % 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value / 10], posX - digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 1000) {
                g.drawImage(digits[value % 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value / 100], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 10000) {
                g.drawImage(digits[value % 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                // The leading digit needs no remainder because below 10000 the quotient is a
                // single digit: 7302 / 1000 = 7.
                g.drawImage(digits[value / 1000], posX - 3 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 100000) {
                g.drawImage(digits[value % 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX - 3 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value / 10000], posX - 4 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 1000000) {
                g.drawImage(digits[value % 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX - 3 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000 / 10000], posX - 4 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value / 100000], posX - 5 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 10000000) {
                g.drawImage(digits[value % 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX - 3 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000 / 10000], posX - 4 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000000 / 100000], posX - 5 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value / 1000000], posX - 6 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 100000000) {
                g.drawImage(digits[value % 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX - 3 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000 / 10000], posX - 4 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000000 / 100000], posX - 5 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000000 / 1000000], posX - 6 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value / 10000000], posX - 7 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            // Nine digits is the largest case here; the units digit still sits at posX and the
            // leading one at posX - 8 * digitWidth.
            if (value < 1000000000) {
                g.drawImage(digits[value % 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX - 3 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000 / 10000], posX - 4 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000000 / 100000], posX - 5 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000000 / 1000000], posX - 6 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000000 / 10000000], posX - 7 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value / 100000000], posX - 8 * digitWidth, posY, alignMode | anchorFlags);
            }
        } // Center-aligned drawing
        else if (alignMode == Graphics.HCENTER) {
            // In centre mode a single digit is centred on posX.
            if (value < 10) {
                g.drawImage(digits[value], posX, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 100) {
                // Two digits sit half a width either side so the pair straddles posX: with width 8
                // and posX 50, the digits of 36 are centred at 46 and 54.
                g.drawImage(digits[value / 10], posX - digitWidth / 2, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + digitWidth / 2, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 1000) {
                // The middle digit is centred on posX with its neighbours one width either side:
                // 123 with width 8 and posX 50 puts 1 at 42, 2 at 50 and 3 at 58.
                g.drawImage(digits[value / 100], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 10000) {
                // Four digits take slots from posX - 2 * digitWidth to posX + digitWidth, so the
                // tens digit is the one centred on posX.
                g.drawImage(digits[value / 1000], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            // Five digits span two widths on each side with the hundreds digit on posX: for 12345
            // the 3 is centred there.
            if (value < 100000) {
                g.drawImage(digits[value / 10000], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX + digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + 2 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            // Six digits take slots from -2 to +3 widths around posX, which puts the thousands
            // digit on posX.
            if (value < 1000000) {
                g.drawImage(digits[value / 100000], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000 / 10000], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX + digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX + 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + 3 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 10000000) {
                // Seven digits span three widths on each side with the thousands digit centred on
                // posX.
                g.drawImage(digits[value / 1000000], posX - 3 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000000 / 100000], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000 / 10000], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX + digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX + 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + 3 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            if (value < 100000000) {
                // Eight digits take slots from -4 to +3 widths, again with the thousands digit on
                // posX.
                g.drawImage(digits[value / 10000000], posX - 4 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000000 / 1000000], posX - 3 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000000 / 100000], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000 / 10000], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX + digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX + 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + 3 * digitWidth, posY, alignMode | anchorFlags);
                return;
            }
            // Nine digits span four widths on each side, so the ten-thousands digit, value %
            // 100000 / 10000, sits on posX.
            if (value < 1000000000) {
                g.drawImage(digits[value / 100000000], posX - 4 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000000 / 10000000], posX - 3 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000000 / 1000000], posX - 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000000 / 100000], posX - digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100000 / 10000], posX, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10000 / 1000], posX + digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 1000 / 100], posX + 2 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 100 / 10], posX + 3 * digitWidth, posY, alignMode | anchorFlags);
                g.drawImage(digits[value % 10], posX + 4 * digitWidth, posY, alignMode | anchorFlags);
            }
        }
    }
}
