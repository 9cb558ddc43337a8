package djoy;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Splits text into lines no wider than maxWidth in the given font, breaking at '\n' and between
 * any two characters, as text without spaces needs.
 */
public final class TextWrapper {

    private TextWrapper() {
    }

    public static String[] wrap(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        // The width is the sum of per-character widths, which is what line breaks between any two
        // characters need.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The '\n' itself is dropped. Two in a row give an empty line, and a trailing one adds
            // no empty last line.
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            // A single character wider than maxWidth still gets a line of its own.
            if (lineWidth + w > maxWidth && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        // Empty text gives an empty array.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
