import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// BitmapFont — variable-pitch bitmap font renderer.
// Each glyph has five metric bytes: width, height, y offset, x offset, advance.

public final class BitmapFont {

    // measure — returns pixel width of string
    public final int measure(String text) {
        return measure(text, 0, text.length());
    }

    // measure — pixel width of single char
    public final int measure(char c) {
        // Unknown characters measure as the fallback glyph; only newline measures 0.
        if (c == '\n') return 0;
        String s = "" + c;
        return measure(s, 0, s.length());
    }

    // drawString Graphics overloads
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(s, x, y, g, anchor);
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor, int maxW) {
        drawTruncated(s, x, y, g, anchor, maxW);
    }

    private char[] chars;
    private byte[] metrics;
    private Image[] glyphImages;
    public int charSpacing;
    public final int cellHeight;
    private final int baselineOffset;
    private final int fallbackIndex;
    public int height;

    // Builds one image per glyph from its alpha data
    public BitmapFont(int cellH, char[] glyphChars, byte[] glyphMetrics,
                      int[] glyphOffsets, byte[] glyphAlpha,
                      int spacing, boolean sharpMode, int baseline, int shadowColor) {
        this.chars = glyphChars;
        this.metrics = glyphMetrics;
        this.charSpacing = spacing;
        cellHeight = cellH;
        baselineOffset = baseline;

        // glyphMetrics is the same array as metrics, so adjustMetrics must run first; the step
        // after it sets glyph 0's advance from glyph 1's possibly adjusted one. Example: advance 9
        // gives 9 - 9/3 = 6.
        adjustMetrics();

        // First glyph's advance: two thirds of the second glyph's advance
        glyphMetrics[4] = (byte)(glyphMetrics[9] - (glyphMetrics[9] / 3));

        // Render each glyph from its alpha values
        glyphImages = new Image[glyphChars.length];
        for (int gi = glyphChars.length; --gi >= 0;) {
            int mi = gi * 5;
            int w = glyphMetrics[mi++];
            int h = glyphMetrics[mi];
            // Zero-sized glyphs get no image, but drawGlyphs still applies their advance.
            if (w == 0 || h == 0) continue;

            int srcOff = glyphOffsets[gi];
            int srcIdx = 0;
            // Rows use stride w+1 and there is one spare row, leaving room for the copy written
            // one pixel down and one pixel right.
            int[] px = new int[(w + 1) * (h + 1)];
            int idx = 0;
            for (int y = h; y-- > 0;) {
                for (int x = w; x-- > 0;) {
                    int srcVal = glyphAlpha[srcOff + srcIdx++] << 24;
                    if (sharpMode) {
                        px[idx] = App.blendPixel(px[idx], srcVal | shadowColor);
                        // w + 2 is one row of stride w+1 plus one column. Later pixels blend over
                        // this alpha-only copy, so it shows only where the glyph itself is clear.
                        px[idx + w + 2] = srcVal;
                    } else {
                        px[idx] = srcVal | 0x00FFFFFF;
                    }
                    idx++;
                }
                // Skips the padding column so each row keeps stride w+1. The loops only count, so
                // rows still fill from top to bottom.
                idx++;
            }
            byte[] png = App.encodePng(px, w + 1, true);
            glyphImages[gi] = Image.createImage(png, 0, png.length);
        }

        // Locate '?' as the glyph for unknown characters
        int lo = 0, hi = glyphChars.length - 1;
        int mid = (lo + hi) / 2;
        if (glyphChars[hi] == '?') mid = hi;
        else if (glyphChars[0] == '?') mid = 0;
        else {
            // Requires chars sorted ascending. Both ends were checked above because the loop never
            // tests hi itself.
            while (hi - lo > 1) {
                if (glyphChars[mid] > '?') hi = mid;
                else if (glyphChars[mid] < '?') lo = mid;
                else break;
                mid = (hi + lo) / 2;
            }
            // If there is no '?' glyph, unknown characters fall back to index 1.
            if (glyphChars[mid] != '?') mid = 1;
        }
        fallbackIndex = mid;
        measure("0");

        // Measure height
        // This must run after fallbackIndex is set, because rendering looks up glyphs. renderImage
        // is always cellHeight tall, so height ends up equal to cellHeight.
        height = renderImage("W", 0, 0).getHeight();
    }

    // adjustMetrics — give the digits and the dash the widest digit's advance, centred
    private void adjustMetrics() {
        int maxDigitW = 0;
        int ai = chars.length;
        while (ai-- > 0) {
            if (chars[ai] != '0') continue;
            // Assumes the ten glyphs starting at '0' are the digits '0' to '9' in order.
            for (int i = ai + 10; --i >= ai;)
                if (maxDigitW < metrics[i * 5 + 4]) maxDigitW = metrics[i * 5 + 4];
            for (int i = ai + 10; --i >= ai;) {
                // Centres the glyph within the shared advance. Example: advance 7 and width 5 give
                // an x offset of 1.
                metrics[i * 5 + 3] = (byte)((maxDigitW - metrics[i * 5]) / 2);
                metrics[i * 5 + 4] = (byte)maxDigitW;
            }
            break;
        }
        ai = chars.length;
        while (ai-- > 0) {
            // If there is no '0' glyph, maxDigitW is still 0 and the dash gets advance 0.
            if (chars[ai] != '-') continue;
            metrics[ai * 5 + 3] = (byte)((maxDigitW - metrics[ai * 5]) / 2);
            metrics[ai * 5 + 4] = (byte)maxDigitW;
            break;
        }
    }

    // drawString — render into Graphics
    public final void drawString(String text, int x, int y, Graphics g, int anchor) {
        if (text == null || text.length() <= 0) return;
        int[] glyphs = toGlyphIndices(text);
        // Anchor bit 1 is HCENTER and bit 8 is RIGHT, and glyphs[0] is the total width. Vertical
        // anchor bits are ignored.
        if ((anchor & 1) > 0) drawGlyphs(g, glyphs, x - glyphs[0] / 2, y + baselineOffset);
        else if ((anchor & 8) > 0) drawGlyphs(g, glyphs, x - glyphs[0], y + baselineOffset);
        else drawGlyphs(g, glyphs, x, y + baselineOffset);
    }

    // drawTruncated — draw, cutting the text with "..." to fit maxW pixels
    public final void drawTruncated(String text, int x, int y, Graphics g, int anchor, int maxW) {
        if (text == null || text.length() <= 0) return;
        int w = measure(text);
        if (w > maxW) {
            // The width budget leaves room for the ellipsis. Only HCENTER is honoured here.
            int lmt = maxW - measure("...");
            text = truncate(text, 0, text.length(), lmt) + "...";
        }
        int[] glyphs = toGlyphIndices(text);
        if ((anchor & 1) > 0) drawGlyphs(g, glyphs, x - glyphs[0] / 2, y + baselineOffset);
        else drawGlyphs(g, glyphs, x, y + baselineOffset);
    }

    // renderImage
    public final Image renderImage(String text, int x, int y) {
        return renderImage(text, x, y, 20);
    }

    // renderImage — text on a transparent image; null for empty text
    public final Image renderImage(String text, int x, int y, int anchor) {
        Image rgb = null;
        if (text != null && text.length() > 0) {
            int[] glyphs;
            int[] pixels = new int[(glyphs = toGlyphIndices(text))[0] * cellHeight];
            Image img = Image.createImage(glyphs[0], cellHeight);
            Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, glyphs[0], cellHeight);
            if ((anchor & 1) > 0) drawGlyphs(g, glyphs, x - glyphs[0] / 2, y + baselineOffset);
            else drawGlyphs(g, glyphs, x, y + baselineOffset);
            img.getRGB(pixels, 0, glyphs[0], 0, 0, glyphs[0], cellHeight);
            // Opaque black is the fill colour and becomes fully transparent, so glyph pixels that
            // render as opaque black vanish too.
            for (int i = 0; i < pixels.length; i++)
                if (pixels[i] == 0xFF000000) pixels[i] = 0;
            rgb = Image.createRGBImage(pixels, glyphs[0], cellHeight, true);
        }
        return rgb;
    }

    // drawGlyphs — low-level glyph blitting
    public final void drawGlyphs(Graphics g, int[] glyphs, int x, int y) {
        int glyphX = x;
        for (int i = 0, n = glyphs.length - 1; i < n; ++i) {
            int ch = glyphs[i + 1];
            int mi = (ch << 2) + ch; // *5
            if (glyphImages[ch] != null)
                g.drawImage(glyphImages[ch], glyphX + metrics[mi + 3], y + metrics[mi + 2], 20);
            // A positive charSpacing tightens the text and a negative one widens it.
            glyphX += metrics[mi + 4] - charSpacing;
        }
    }

    // toGlyphIndices — convert string to glyph index array; element 0 holds the total width
    public final int[] toGlyphIndices(String text) {
        int n = text.length();
        // Returns null, so callers must check for empty text first.
        if (n == 0) return null;
        int[] result = new int[n + 1];
        n = 0;
        for (int i = 0; i < result.length - 1; ++i) {
            char c = text.charAt(i);
            int j = 0, hi = chars.length - 1;
            int mid = (j + hi) / 2;
            if (chars[hi] == c) j = mid = hi;
            else if (chars[0] == c) hi = mid = 0;
            else
            while (hi - j > 1) {
                if      (chars[mid] > c) hi = mid;
                else if (chars[mid] < c) j  = mid;
                else break;
                mid = (hi + j) / 2;
            }
            if (chars[j = mid] != c) j = fallbackIndex;
            mid = metrics[j * 5 + 4];
            result[i + 1] = j;
            n += mid - charSpacing;
        }
        // Must match measure(). Example: three glyphs of advance 6 with charSpacing 1 give 3*5 + 1
        // = 16.
        n += charSpacing < 0 ? 0 : charSpacing;
        result[0] = n;
        return result;
    }

    // measure(String, start, end) — helper
    public final int measure(String text, int start, int end) {
        int w = 0;
        while (start < end) {
            char c = text.charAt(start);
            int j = 0, hi = chars.length - 1;
            int mid = (j + hi) / 2;
            if (chars[hi] == c) j = mid = hi;
            else if (chars[0] == c) hi = mid = 0;
            else
            while (hi - j > 1) {
                if      (chars[mid] > c) hi = mid;
                else if (chars[mid] < c) j  = mid;
                else break;
                mid = (hi + j) / 2;
            }
            if      (chars[j = mid] != c) j = fallbackIndex;
            w += metrics[j * 5 + 4] - charSpacing;
            start++;
        }
        return w + (charSpacing < 0 ? 0 : charSpacing);
    }

    // truncate — returns the leading characters that start within maxW pixels
    public final String truncate(String text, int start, int end, int maxW) {
        String result = "";
        int w = 0;
        while (start < end) {
            // A character is kept whenever the width before it is under maxW, so the result may
            // pass maxW by up to one advance. Once the limit is reached, the remaining characters
            // are skipped.
            if (w < maxW) {
                char c = text.charAt(start);
                int j = 0, hi = chars.length - 1;
                int mid = (j + hi) / 2;
                if (chars[hi] == c) j = mid = hi;
                else if (chars[0] == c) hi = mid = 0;
                else
                while (hi - j > 1) {
                    if      (chars[mid] > c) hi = mid;
                    else if (chars[mid] < c) j  = mid;
                    else break;
                    mid = (hi + j) / 2;
                }
                if (chars[j = mid] != c) j = fallbackIndex;
                w += metrics[j * 5 + 4] - charSpacing;
                result = result + text.charAt(start);
            }
            start++;
        }
        return result;
    }
}
