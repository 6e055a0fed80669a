/*
 * Draws a looping strip of 26-pixel-wide frames laid side by side, mirrored while the last
 * horizontal move was to the left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteAnimation {
    private static final int FRAME_WIDTH = 26;

    int x, y;
    /** Drawn at x + offsetX */
    int offsetX;
    boolean movingLeft;
    private Image image;
    private int frame;

    void setImage(final Image image) {
        this.image = image;
        frame = 0;
    }

    void setPosition(final int x, final int y) {
        // Only a change in x updates the facing, so vertical moves keep it.
        if (x != this.x) {
            movingLeft = x < this.x;
        }
        this.x = x;
        this.y = y;
    }

    void draw(final Graphics graphics) {
        // The frame advances before drawing, so a 78-pixel strip shows frames 1, 2, 0 after
        // setImage; a strip under 26 pixels wide makes the modulus zero and throws.
        frame = (frame + 1) % (image.getWidth() / FRAME_WIDTH);
        graphics.drawRegion(image, frame * FRAME_WIDTH, 0, FRAME_WIDTH, image.getHeight(), movingLeft ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + offsetX, y, Graphics.TOP | Graphics.LEFT);
    }
}
