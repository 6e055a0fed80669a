// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: its
// DirectGraphics is carried out with MIDP 2.0 Graphics calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private static final int FLIP_HORIZONTAL = 8192;
    private static final int FLIP_VERTICAL = 16384;
    // MIDP transforms by [mirrored][clockwise quarter turns]
    private static final int[][] TRANSFORMS = {
        { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
        { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 } };

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(final Image image, final int x, final int y, final int anchor, final int manipulation) {
                // The flips come first, then the counter-clockwise rotation; a vertical flip is a
                // horizontal one turned by 180 degrees.
                final boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                final boolean mirrored = flipV != ((manipulation & FLIP_HORIZONTAL) != 0);
                final int counterClockwise = (manipulation & (FLIP_HORIZONTAL - 1)) + (flipV ? 180 : 0);
                final int transform = TRANSFORMS[mirrored ? 1 : 0][(4 - counterClockwise / 90 % 4) % 4];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }

            public void fillPolygon(final int[] xPoints, final int xOffset, final int[] yPoints, final int yOffset, final int nPoints, final int argbColor) {
                final int color = graphics.getColor();
                // The alpha byte is dropped, so shapes are drawn opaque here, whereas Nokia's
                // DirectGraphics blends them by that alpha.
                graphics.setColor(argbColor & 0xFFFFFF);
                // The polygon is filled as a fan of triangles from its first point.
                for (int i = 2; i < nPoints; i++) {
                    graphics.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i - 1], yPoints[yOffset + i - 1], xPoints[xOffset + i], yPoints[yOffset + i]);
                }
                graphics.setColor(color);
            }

            public void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int argbColor) {
                fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argbColor);
            }
        };
    }
}
