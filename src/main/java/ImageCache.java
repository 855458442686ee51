/*
 * Loads PNG images from /images/<name>.png, keeps them by name in a Hashtable and draws them on an
 * MIDP Graphics, along with a bitmap-font text renderer and a gradient level bar. load must run
 * for a name before draw, drawCentered or drawText (which needs "ascii") can show it; otherwise
 * they only print an error. drawFile instead reads the file again on every call and caches
 * nothing.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCache {

    public Hashtable images = new Hashtable();

    /**
     * Names already present are skipped; a failed read prints a message and leaves the name
     * absent, so draw later reports it.
     */
    public void load(String fileName) {
        Image img = null;
        if (images.containsKey(fileName)) {
            return;
        }
        String f = "/images/" + fileName + ".png";
        try {
            img = Image.createImage(f);
            images.put(fileName, img);
        } catch (Exception e) {
            System.out.println("Ooops .. Error reading file " + fileName);
        }
    }

    public static void drawFile(Object i, String fileName, Graphics g, int x, int y) {
        Image img = null;
        String f = "/images/" + fileName + ".png";
        try {
            img = Image.createImage(f);
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            System.out.println("Ooops .. Error reading file " + fileName);
        }
    }

    public void draw(String fileName, Graphics g, int x, int y) {
        if (images.containsKey(fileName)) {
            Image img = (Image)images.get(fileName);
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            System.out.println("Ooops .. Error reading file " + fileName);
        }
    }

    public void drawText(Graphics g, int x, int y, String m) {
        for (int i = 0; i < m.length(); i++) {
            char c = m.charAt(i);
            // Glyphs in the "ascii" strip start at '!' (33) and are 6 pixels wide; for 'A' (65)
            // the index is 32, so the strip is drawn 192 pixels left of the clip. Characters
            // outside the range, such as space, draw nothing but still take their 5-pixel slot.
            if (c >= '!' && c <= '}') {
                int index = c;
                index -= 33;

                // clip to one 6x7 glyph of the "ascii" strip
                g.setClip(x + 5 * i, y, 6, 7);
                draw("ascii", g, x + 5 * i - index * 6, y);
            }
        }
    }

    public void drawLevelBar(Graphics g, int step, int stepCount) {
        // Widens the clip to the full 128 by 160 area, since drawText leaves it narrowed to its
        // last glyph.
        g.setClip(0, 0, 128, 160);

        int[] fcolors = {0x80, 0x800000, 0x8000, 0x808000, 0x000000};
        // c picks the colour and pw the fill; stepCount 10 and step 23 give colour 0x8000 and a
        // bar 3 * 88 / 10 = 26 pixels wide.
        int c = step / stepCount;
        int pw = step % stepCount;
        // An exact multiple of stepCount shows a full bar in the previous colour rather than an
        // empty bar; with stepCount 10 and step 20, c becomes 1 and pw 10.
        if (pw == 0 && step != 0) {
            c--;
            pw = stepCount;
        }
        fillGradientRect(g, 40, 150, pw * 88 / stepCount, 8, 0xFFFFFF, fcolors[c % 5]);
        g.setColor(0x000000);
        g.drawRect(39, 150, pw * 88 / stepCount, 8);
    }

    /**
     * Colours run from c1 on the middle row towards c2 at the edges, drawing rows sy - i and sy +
     * i together; with height 8 rows y + 1 to y + 7 are filled, and a height under 2 draws
     * nothing.
     */
    public void fillGradientRect(Graphics g, int x, int y, int width, int height, int c1, int c2) {
        int r1 = (c1 & 0xFF0000) >> 16;
        int g1 = (c1 & 0x00FF00) >> 8;
        int b1 = c1 & 0x0000FF;
        int r2 = (c2 & 0xFF0000) >> 16;
        int g2 = (c2 & 0x00FF00) >> 8;
        int b2 = c2 & 0x0000FF;

        int sy = y + height / 2;
        // drawLine includes both endpoints, so each line spans exactly width pixels.
        width--;

        for (int i = 0; i < height / 2; i++) {
            // White to 0x80 at i = 2 of 4: red 255 + (-255) * 2 / 4 = 128, blue 255 + (-127) * 2 /
            // 4 = 192.
            int r = r1 + (r2 - r1) * i / (height / 2);
            int gr = g1 + (g2 - g1) * i / (height / 2);
            int b = b1 + (b2 - b1) * i / (height / 2);
            g.setColor((r << 16) + (gr << 8) + b);
            g.drawLine(x, sy + i, x + width, sy + i);
            g.drawLine(x, sy - i, x + width, sy - i);
        }
    }

    public void drawCentered(String fileName, Graphics g, int x, int y) {
        if (images.containsKey(fileName)) {
            Image img = (Image)images.get(fileName);
            g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            System.out.println("Ooops .. Error reading file " + fileName);
        }
    }
}
