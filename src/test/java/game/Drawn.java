package game;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that records the images drawn on it, so a test can read what a screen shows. */
public final class Drawn extends Graphics {
    /**
     * Each entry is {image, x, y} with boxed ints, kept in drawing order. The anchor is not kept.
     */
    private final List<Object[]> images = new ArrayList<>();

    @Override
    public void drawImage(Image image, int x, int y, int anchor) {
        images.add(new Object[]{image, x, y});
    }

    // Everything else draws nothing here.
    @Override public void setClip(int x, int y, int w, int h) { }
    @Override public void clipRect(int x, int y, int w, int h) { }
    /**
     * A fixed clip that matches the emulated 240x320 screen, so a painter that lays things out
     * from the clip sees a full screen.
     */
    @Override public int getClipWidth() { return 240; }
    @Override public int getClipHeight() { return 320; }
    @Override public void setColor(int rgb) { }
    @Override public void setFont(Font font) { }
    @Override public void drawString(String s, int x, int y, int anchor) { }
    @Override public void drawChar(char c, int x, int y, int anchor) { }
    @Override public void drawLine(int x1, int y1, int x2, int y2) { }
    @Override public void drawRect(int x, int y, int w, int h) { }
    @Override public void fillRect(int x, int y, int w, int h) { }
    @Override public void drawArc(int x, int y, int w, int h, int a, int b) { }
    @Override public void fillArc(int x, int y, int w, int h, int a, int b) { }
    @Override public void drawRoundRect(int x, int y, int w, int h, int a, int b) { }
    @Override public void fillRoundRect(int x, int y, int w, int h, int a, int b) { }
    @Override public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
    @Override public void drawRGB(int[] rgb, int o, int scan, int x, int y, int w, int h, boolean alpha) { }
    @Override public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { }

    /** Paints the canvas's painter method onto a new recorder. */
    public static Drawn paint(String method, Object... args) throws Exception {
        Drawn g = new Drawn();
        // The recorder goes in front of the caller's arguments, so the painter's first parameter
        // must accept a Graphics.
        Object[] all = new Object[args.length + 1];
        all[0] = g;
        System.arraycopy(args, 0, all, 1, args.length);
        // call picks the method by its name and argument count only.
        Phone.call(Phone.get(Phone.canvas(), "screen"), method, all);
        return g;
    }

    /** The digits drawn at height y from the given digit images, left to right. */
    public String digits(Image[] set, int y) {
        StringBuilder s = new StringBuilder();
        // Entries drawn at exactly height y are sorted by x, and each image is matched by identity
        // against set, appending its index. For example, images set[1], set[0] and set[7] at x 10,
        // 20 and 30 give "107". Images that are not in set add nothing.
        images.stream().filter(d -> (Integer) d[2] == y).sorted(Comparator.comparingInt(d -> (Integer) d[1])).forEach(d -> {
            for (int i = 0; i < set.length; i++) {
                if (set[i] == d[0]) {
                    s.append(i);
                }
            }
        });
        return s.toString();
    }

    /** The y of each draw of the image, in drawing order. */
    public List<Object> ys(Image image) {
        List<Object> ys = new ArrayList<>();
        // Images are matched by identity, not by equality.
        images.stream().filter(d -> d[0] == image).forEach(d -> ys.add(d[2]));
        return ys;
    }

    public Image first() {
        // Throws if nothing was drawn.
        return (Image) images.get(0)[0];
    }
}
