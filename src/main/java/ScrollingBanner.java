/*
 * Draws a 15-row by 29-column grid of 4-pixel tiles into a shared off-screen image held in App,
 * behind a hue-coloured sweep band that grows and then slides across the panel, and copies that
 * image onto the screen between black top and bottom bars. init must run first, because it fills
 * the two-band colour table and creates App.bannerImage and App.bannerGraphics, which drawBanner
 * and drawMarkers paint into. setRange and start set the sweep's bounds, direction and step. Each
 * drawBanner call then counts pause frames, moves the sweep one step, and resets it once scrollX
 * reaches targetScroll. setMode and setHue change flags and the colour index that later draws
 * read, and release drops the buffers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ScrollingBanner — 15×29 tile grid drawn into an off-screen panel,
// with a hue-cycling sweep and optional edge markers

public final class ScrollingBanner {

    /**
     * Tile indices drawBanner rebuilds on every active frame: columns 0–14 come from a 15-wide
     * source row and columns 15–28 from a 14-wide one.
     */
    public byte[][] frames = new byte[15][29];    // 15 rows × 29 tiles = 435
    public int tileOffsetA = 0;
    public int tileOffsetB = 0;
    public short bufferHeight;
    public int bufferWidth = 0;
    public int viewHeight = 0;
    public int rangeStart = 0;                  // scroll start range
    public int rangeEnd = 0;                    // scroll end range
    public int minScroll = 0;
    public int maxScroll = 0;
    public int scrollPosition = 0;              // view centre position
    /**
     * Indexes colorTable directly, so it must stay in 0–359; setHue enforces that, and drawBanner
     * starts its band 120 hues behind it.
     */
    public int hueIndex = 100;                  // color cycling index (0–359)
    public boolean animating = false;
    public int targetScroll = 0;
    public int scrollStep = 0;
    public int scrollX = 0;               // current scroll offset
    public int scrollEnd = 0;              // end offset
    public int baseX = 0;              // initial scroll position
    public int baseEnd = 0;
    public int pauseCounter = 0;           // delay counter for the sweep
    /**
     * The comparison is >=, so with 1 the sweep starts on the second drawBanner call after a
     * reset: the first call only raises pauseCounter from 0 to 1.
     */
    public int pauseFrames = 1;       // sweep runs once pauseCounter reaches this
    public int accelFrames = 0;          // frames before the trailing edge follows
    public boolean markersActive = false;       // reveal markers active
    public boolean leftMarkers = false;        // left edge marked
    public boolean rightMarkers = false;       // right edge marked
    public int leftMarker = 0;          // left edge coordinate
    public int rightMarker = 464;       // right edge coordinate
    /**
     * Row 0 holds colours at brightness 121 and row 1 at brightness 247, both indexed by hue.
     */
    public int[][] colorTable = new int[2][360]; // color LUT [band][hue]
    public boolean bandedColors = false;
    public int drawOffset = 0;

    // setMode — enable/disable marker visualization
    public final void setMode(int mode) {
        // Modes 1 and 2 copy the current range edge, so setRange must come first to have effect.
        // Modes 3 and 4 clear only an edge flag, and markersActive keeps its value until mode 0 or
        // the reset at the end of a sweep recomputes it from the flags.
        switch (mode) {
        case 0: markersActive = false; break;
        case 1: leftMarkers = true; markersActive = true; leftMarker = rangeStart; break;
        case 2: rightMarkers = true; markersActive = true; rightMarker = rangeEnd; break;
        case 3: leftMarkers = false; break;
        case 4: rightMarkers = false; break;
        }
    }

    // setRange — set scroll coordinate bounds
    public final void setRange(int startX, int endX) {
        rangeStart = startX;
        rangeEnd = endX;
    }

    // computeColor — HSV→RGB conversion
    public final int computeColor(int h, int s, int brightness) {
        // Zero saturation gives grey with every channel equal to brightness; for example 121 gives
        // 0x797979.
        if (s == 0) {
            return (brightness << 16) + (brightness << 8) + brightness;
        }
        // The hue becomes 8.8 fixed point, so dividing by 60 puts the sector in the high bits and
        // a 0–255 fraction in the low bits. For h=90: 23040/60=384, giving sector 1 and fraction
        // 128. With s=255 and brightness 247, comp1=127 and q=123, so the result is (123,247,0).
        // Hues 0–359 land in sectors 0–5.
        int hFixed = h << 8;
        int hueSector = hFixed / 60;
        int sectorIndex = hueSector >> 8;
        int sectorBase = sectorIndex << 8;
        int fraction = hueSector - sectorBase;
        int val1 = (s << 8) * fraction;
        int val2 = (s << 8) * (256 - fraction);
        int comp1 = val1 >> 16;
        int comp2 = val2 >> 16;
        // p is the lowest channel; q falls and t rises across the sector, scaled by brightness.
        int p = brightness * (255 - s) / 255;
        int q = brightness * (255 - comp1) / 255;
        int t = brightness * (255 - comp2) / 255;
        int rgbVal = 0;
        switch (sectorIndex) {
        case 0: rgbVal = (brightness << 16) + (t << 8) + p; break;
        case 1: rgbVal = (q << 16) + (brightness << 8) + p; break;
        case 2: rgbVal = (p << 16) + (brightness << 8) + t; break;
        case 3: rgbVal = (p << 16) + (q << 8) + brightness; break;
        case 4: rgbVal = (t << 16) + (p << 8) + brightness; break;
        case 5: rgbVal = (brightness << 16) + (p << 8) + q; break;
        }
        return rgbVal;
    }

    // init — initialize color tables and allocate buffer
    public final void init(int width, int height, int spare1, int spare2, int spare3) {
        bufferWidth = width;
        viewHeight = height;

        // 360-hue color LUT at brightness 121 and 247
        for (int h = 0; h < 360; h++) {
            // Banded mode dips the saturation between hues 180 and 300. Hues 181–239 use hue 180
            // with saturation falling from 251 to 19, and hues 240–299 use hue 300 with saturation
            // rising from 0 to 236.
            if (bandedColors) {
                if (h > 180 && h < 240) {
                    colorTable[0][h] = computeColor(180, 255 - (h - 180) * 4, 121);
                    colorTable[1][h] = computeColor(180, 255 - (h - 180) * 4, 247);
                } else if (h >= 240 && h < 300) {
                    colorTable[0][h] = computeColor(300, (h - 240) * 4, 121);
                    colorTable[1][h] = computeColor(300, (h - 240) * 4, 247);
                } else {
                    colorTable[0][h] = computeColor(h, 255, 121);
                    colorTable[1][h] = computeColor(h, 255, 247);
                }
            } else {
                colorTable[0][h] = computeColor(h, 255, 121);
                colorTable[1][h] = computeColor(h, 255, 247);
            }
        }

        // 60 rows equals the grid height of 15 rows of 4 pixels; the width comes from the caller.
        bufferHeight = 60;
        App.bannerImage = Image.createImage(bufferWidth, bufferHeight);
        App.bannerGraphics = App.bannerImage.getGraphics();
    }

    // start — configure the sweep animation
    public final void start(boolean isLeftWipe, int tileStride, int startCoord) {
        // For example, with tileStride 4, rangeEnd 100, rangeStart 10 and startCoord 50: minScroll
        // = -(4-0)-120 = -124 and maxScroll = 4-0+50 = 54.
        minScroll = -(tileStride - rangeEnd % tileStride) - 120;
        maxScroll = tileStride - ((startCoord - rangeStart) % tileStride) + startCoord;

        if (isLeftWipe) {
            // Sweep forward from rangeStart
            leftMarker = (leftMarker < minScroll) ? minScroll : leftMarker;
            // leftMarker was raised to at least minScroll just above; it is never lowered here.
            targetScroll = maxScroll;
            // The sign of the step picks the branch in drawBanner's hue loop and in its step
            // logic.
            scrollStep = tileStride;
            // baseX and baseEnd are kept so the end-of-sweep reset can put scrollX and scrollEnd
            // back.
            baseX = rangeStart;
            baseEnd = rangeStart;
            scrollX = baseX;
            scrollEnd = baseEnd;
        } else {
            // Sweep backward from rangeEnd
            rightMarker = (rightMarker < maxScroll) ? maxScroll : rightMarker;
            targetScroll = minScroll;
            scrollStep = -tileStride;
            baseX = rangeEnd;
            baseEnd = rangeEnd;
            scrollX = baseX;
            scrollEnd = baseEnd;
        }
        // Cleared so the trailing edge again waits 10 steps before it moves.
        accelFrames = 0;
    }

    // setScrollPosition — update scroll position
    public final void setScrollPosition(int pos, int spare) {
        scrollPosition = pos;
    }

    // drawMarkers — draw reveal markers
    public final void drawMarkers(Graphics graphics, boolean active, int scroll,
                                  int scroll2, int margin1, int margin2, int maxRange,
                                  int baseShift, boolean redraw) {
        // With redraw false nothing is drawn.
        if (!redraw) return;

        // Columns 7 to 122 are painted; columns 0–6 and 123–129 are the margins that drawBanner
        // blacks out.
        if (!active) {
            App.bannerGraphics.setColor(0);
            App.bannerGraphics.fillRect(7, 0, 116, 130);
            return;
        }

        // The background uses the bright band and the marker strips use the dim band at the same
        // hue.
        App.bannerGraphics.setColor(colorTable[1][hueIndex]);
        App.bannerGraphics.fillRect(7, 0, 116, 130);

        if (leftMarkers) {
            // A strip is drawn only when its position relative to scroll lies strictly between
            // margin1 and margin2.
            if (leftMarker - scroll > margin1 && leftMarker - scroll < margin2) {
                App.bannerGraphics.setColor(colorTable[0][hueIndex]);
                App.bannerGraphics.fillRect(-scroll + baseShift, 0, leftMarker, 130);
            }
            if (scroll2 > margin1 && scroll2 < margin2) {
                App.bannerGraphics.setColor(colorTable[0][hueIndex]);
                App.bannerGraphics.fillRect(scroll2 + baseShift, 0, leftMarker, 130);
            }
        }

        if (rightMarkers) {
            if (maxRange - scroll > margin1 && maxRange - scroll < margin2) {
                App.bannerGraphics.setColor(colorTable[0][hueIndex]);
                App.bannerGraphics.fillRect(rightMarker + baseShift - scroll, 0, maxRange - rightMarker, 130);
            }
            if (rightMarker - scroll > margin1 && rightMarker - scroll < margin2) {
                App.bannerGraphics.setColor(colorTable[0][hueIndex]);
                App.bannerGraphics.fillRect(rightMarker - scroll + baseShift, 0, maxRange - rightMarker, 130);
            }
        }
    }

    // drawBanner — main draw: 15×29 tile grid + sweep animation
    public final void drawBanner(Graphics outGfx, byte[] defaultTiles, byte[] altTiles,
                                 byte[] revealTiles, boolean leftReveal, int totalWidth,
                                 int clearHeight, boolean isActive, Sprite tileSprite) {
        // The top and bottom bars are equal; for example viewHeight 320 and clearHeight 60 give
        // 130.
        int clearTop = (viewHeight - clearHeight) / 2;
        int panelWidth = totalWidth * 2;
        byte tx = 0;

        if (isActive) {
            if (animating) {
                // Centres the panel in a 130-pixel width; for example totalWidth 58 gives
                // panelWidth 116 and offset 7, which lines up with the 7-pixel margins.
                drawOffset = (130 - panelWidth) >> 1;

                // Hue cycle highlight
                if (scrollStep < 0) {
                    // The band starts 120 hues behind hueIndex and wraps; for example hueIndex 100
                    // gives -20, which becomes 340.
                    int hStart = hueIndex - 120;
                    hStart = (hStart < 0) ? (360 + hStart) : hStart;
                    // A backward sweep lights columns from scrollX, clamped at 0, up to 120
                    // columns or scrollEnd, whichever comes first.
                    int startX = (scrollX < 0) ? 0 : scrollX;
                    int endX = (scrollX + 120 < scrollEnd) ? (scrollX + 120) : scrollEnd;
                    int h = hStart;
                    for (int x = startX; x < endX; x++) {
                        App.bannerGraphics.setColor(colorTable[1][h]);
                        App.bannerGraphics.drawLine(x + drawOffset, 0, x + drawOffset, 320);
                        // From hue 359 the next hue is 361-359 = 2.
                        h = (h + 1 > 359) ? (361 - h) : (h + 1);
                    }
                } else {
                    int hStart = hueIndex - 120;
                    hStart = (hStart < 0) ? (360 + hStart) : hStart;
                    // A forward sweep draws leftwards from scrollEnd, capped at panelWidth, and
                    // stops above the larger of scrollEnd-120 and scrollX.
                    int startX = (scrollEnd > panelWidth) ? panelWidth : scrollEnd;
                    int endX = (scrollEnd - 120 > scrollX) ? (scrollEnd - 120) : scrollX;
                    int h = hStart;
                    for (int x = startX; x > endX; x--) {
                        App.bannerGraphics.setColor(colorTable[1][h]);
                        App.bannerGraphics.drawLine(x + drawOffset, 0, x + drawOffset, 320);
                        h = (h + 1 > 359) ? (361 - h) : (h + 1);
                    }
                }
            }

            if (animating) {
                // Build visible frames based on reveal direction
                if (leftReveal) {
                    // The number of reveal tiles is min(scrollEnd, panelWidth)/4 - 15; for example
                    // scrollEnd 100 gives 10 tiles over columns 15–24. The copy stays within 29
                    // columns only while this is at most 14, that is with panelWidth up to 116.
                    int widthTiles = (scrollEnd < panelWidth) ? scrollEnd : panelWidth;
                    widthTiles = widthTiles / 4 - 15;
                    if (widthTiles < 0) widthTiles = 0;
                    tileOffsetA = 0;
                    tileOffsetB = 0;
                    for (int row = 0; row < 15; row++) {
                        System.arraycopy(defaultTiles, tileOffsetA, frames[row], 0, 15);
                        System.arraycopy(altTiles, tileOffsetB, frames[row], 15, 14);
                        System.arraycopy(revealTiles, tileOffsetB, frames[row], 15, widthTiles);
                        tileOffsetA += 15;
                        tileOffsetB += 14;
                    }
                } else {
                    // For example scrollX 20 gives 14-5 = 9 reveal tiles, copied from offset 5 of
                    // the 15-wide row into columns 5–13.
                    int xpos = (scrollX > 0) ? scrollX : 0;
                    int widthTiles = 14 - xpos / 4;
                    if (widthTiles < 0) widthTiles = 0;
                    int remaining = 14 - widthTiles;
                    tileOffsetA = 0;
                    tileOffsetB = 0;
                    for (int row = 0; row < 15; row++) {
                        System.arraycopy(defaultTiles, tileOffsetA, frames[row], 0, 15);
                        System.arraycopy(revealTiles, tileOffsetA + remaining, frames[row], remaining, widthTiles);
                        System.arraycopy(altTiles, tileOffsetB, frames[row], 15, 14);
                        tileOffsetA += 15;
                        tileOffsetB += 14;
                    }
                }
            } else {
                // Static frames
                tileOffsetA = 0;
                // With no sweep running, the frame holds only the default and alternate tiles.
                tileOffsetB = 0;
                for (int row = 0; row < 15; row++) {
                    System.arraycopy(defaultTiles, tileOffsetA, frames[row], 0, 15);
                    System.arraycopy(altTiles, tileOffsetB, frames[row], 15, 14);
                    tileOffsetA += 15;
                    tileOffsetB += 14;
                }
            }

            // Draw frames: 15 rows × 29 tiles at 4px each
            int displayStart = scrollPosition - (bufferWidth >> 1);
            // The view starts half a buffer left of scrollPosition and wraps by panelWidth when
            // negative. For example displayStart 40 gives startTile 10, subpixel 0 and startOffset
            // 0-19*4 = -76, so drawing begins at x=76.
            if (displayStart < 0) displayStart += panelWidth;
            byte startTile = (byte) (displayStart / 4);
            int subpixel = displayStart % 4;
            int startOffset = (startTile == 0) ? 0 : (subpixel - (28 - startTile + 1) * 4);
            int x = 0 - startOffset;
            int y = 0;

            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 29; col++) {
                    // tx cycles through 0–28 and is reset for each row, so every row starts at
                    // frame column 0.
                    tileSprite.setFrame(frames[row][tx]);
                    tileSprite.setPosition(x, y);
                    tileSprite.paint(App.bannerGraphics);
                    tx = (tx < 28) ? (byte)(tx + 1) : 0;
                    x += 4;
                }
                tx = 0;
                x = 0 - startOffset;
                y += 4;
            }

            // Sweep animation state machine
            if (pauseCounter >= pauseFrames) {
                // The sweep ends only when scrollX equals targetScroll exactly, so targetScroll
                // must be reachable from baseX in whole steps.
                animating = true;
                if (scrollX != targetScroll) {
                    if (scrollStep < 0) {
                        // Leading edge moves first; the trailing edge follows after 10 frames
                        scrollX += scrollStep;
                        // When moving backward, scrollX leads and scrollEnd starts following after
                        // 10 steps, so the lit band grows to 10 steps wide and then slides.
                        if (accelFrames < 10) accelFrames++;
                        else scrollEnd += scrollStep;
                        if (markersActive) {
                            // The left marker only moves down, following the leading edge.
                            if (leftMarker > scrollX) leftMarker = scrollX;
                        }
                    } else {
                        // The forward case mirrors it: scrollEnd leads, and rightMarker only moves
                        // up to follow it.
                        scrollEnd += scrollStep;
                        if (accelFrames < 10) accelFrames++;
                        else scrollX += scrollStep;
                        if (markersActive) {
                            if (rightMarker < scrollEnd) rightMarker = scrollEnd;
                        }
                    }
                } else {
                    // Animation complete — reset
                    animating = false;
                    scrollX = baseX;
                    scrollEnd = baseEnd;
                    pauseCounter = 0;
                    accelFrames = 0;
                    // Restores markersActive from the edge flags, which ends a mode-0 clear.
                    markersActive = (leftMarkers || rightMarkers);
                }
            } else {
                // Counts frames until the sweep starts.
                pauseCounter++;
            }
        }

        // Clear top and bottom bars
        outGfx.setColor(0);
        // Black bars above and below the panel, each clearTop tall.
        outGfx.fillRect(0, 0, bufferWidth, clearTop);
        outGfx.fillRect(0, viewHeight - clearTop, bufferWidth, clearTop);

        // Clear margins
        App.bannerGraphics.setColor(0);
        // The margins are blacked out after the tile and sweep drawing, so nothing shows at
        // columns 0–6 or 123–129.
        App.bannerGraphics.fillRect(0, 0, 7, 130);
        App.bannerGraphics.fillRect(123, 0, 7, 130);

        // Blit panel to screen
        outGfx.drawImage(App.bannerImage, 0, clearTop, 0);
    }

    // setHue — set hue rotation index
    public final boolean setHue(int h) {
        // Rejects values outside 0–359 and returns false, which keeps hueIndex valid as a
        // colorTable index.
        if (h > -1 && h < 360) {
            hueIndex = h;
            return true;
        }
        return false;
    }

    // release — release resources
    public final void release() {
        // The shared App image and graphics are cleared too, and nothing in this class reallocates
        // frames or colorTable, so the object cannot draw after this.
        frames = null;
        App.bannerImage = null;
        App.bannerGraphics = null;
        colorTable = null;
    }
}
