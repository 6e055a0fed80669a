/*
 * Runs the board screen: a 27 by 27 grid of randomly oriented 16-pixel tiles, with obstacles, path
 * points and slot markers drawn over it, and one moving piece on top. startGame picks the piece
 * and its first target point. loadSprites reads the images and starts the frame thread, and run
 * then steps the piece or scrolls the view every 200 ms until stopGame clears gameThread. In mode
 * 0 the human picks a point with keys 1 and 3 and scrolls with the arrows. FIRE, or the computer's
 * turn, plans a straight move and switches to mode 1, whose end reports the landing point to
 * GameMidlet.onMoveFinished.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas implements Runnable {
    /**
     * One entry per tile of the 27 by 27 grid, indexed row * 27 + column. Each value is passed as
     * the manipulation argument of DirectGraphics.drawImage for that tile.
     */
    final static int[] tileRotations = new int[729];
    /**
     * Byte sizes of the 13 images stored back to back in the resource that loadSprites reads. The
     * largest, 1908, sets the size of the read buffer.
     */
    private final int[] imageLengths = new int[] { 1182, 1238, 994, 1908, 1463, 520, 657, 591, 1773, 1291, 187, 242, 246 };
    private volatile Thread gameThread;
    /**
     * 0 while the human browses and scrolls; 1 while the piece is animated toward
     * pathPoints[selectedIndex].
     */
    private int mode;
    /**
     * Each row holds x, y and an images index for drawSprites; the landing row's third value also
     * goes to onMoveFinished. The last two rows are end points that paint draws separately and
     * advanceCursor reaches only past the path's ends.
     */
    final static int[][] pathPoints = new int[19][3];
    final static int[][] obstacles = new int[79][3];
    /**
     * Flags for path points 0..16: 1 draws images[11] and 2 draws images[12]. advanceCursor skips
     * points flagged 1 on the human's turn and points flagged 2 on the computer's.
     */
    byte[] slotFlags = new byte[17];
    byte[] rates = new byte[6];
    private int selectedIndex;
    boolean playerTurn;
    boolean active;

    private final SpriteAnimation player = new SpriteAnimation();

    /**
     * stepCount counts frames up to stepLimit. velocityX/Y are per-frame fixed-point deltas, added
     * to the start position kept in targetX/Y.
     */
    private int stepLimit, stepCount, velocityX, velocityY, targetX, targetY;
    /**
     * offsetX/Y is a scroll added to the view centred on the selected point; dirX/Y is the
     * per-frame scroll while an arrow is held.
     */
    private int offsetX, offsetY, dirY, dirX;
    /**
     * Tiles, obstacles and slot markers are drawn only when this is set; paint clears it, while
     * the end points, cursor icon and piece are drawn every frame.
     */
    private boolean needsRedraw;
    private boolean forward;
    private final Image[] images = new Image[13];

    GameScreen() {
        // Random flip/rotation for every background tile
        for (int i = 0; i < tileRotations.length; i++) {
            // The unsigned shift makes the value non-negative, so % 8 yields 0..7 and picks one of
            // eight orientations.
            switch ((GameMidlet.random.nextInt() >>> 1) % 8) {
            case 0:
                tileRotations[i] = 0;
                break;

            case 1:
                tileRotations[i] = 180;
                break;

            case 2:
                tileRotations[i] = 270;
                break;

            case 3:
                tileRotations[i] = 90;
                break;

            case 4:
                tileRotations[i] = 8192;
                break;

            case 5:
                tileRotations[i] = 16384;
                break;

            case 6:
                tileRotations[i] = 16384 + 270;
                break;

            case 7:
                tileRotations[i] = 16384 + 90;
                break;
            }
        }
    }

    protected void paint(final Graphics graphics) {
        // The selected point is placed at screen (64, 64), shifted by the scroll and clamped to
        // -288..16. For example, a point at x 20 gives 44, which is clamped to 16, while x 300
        // gives -236 and is kept.
        if (mode == 0) {
            graphics.translate(Math.max(Math.min(64 - pathPoints[selectedIndex][0] + offsetX, 16), -288), Math.max(Math.min(64 - pathPoints[selectedIndex][1] + offsetY, 16), -288));
        } else {
            graphics.translate(64 - player.x, 64 - player.y);
        }
        if (needsRedraw) {
            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // With a translation of 16 this gives column 0, drawn at -16 and so at screen 0. Nine
            // 16-pixel tiles cover 144 pixels.
            final int firstColumn = -graphics.getTranslateX() / 16 + 1;
            final int firstRow = -graphics.getTranslateY() / 16 + 1;
            for (int i = firstColumn; i < firstColumn + 9; i++) {
                for (int j = firstRow; j < firstRow + 9; j++) {
                    final int tile = j * 27 + i;
                    // Keeps the index below 729 when the view reaches the bottom edge of the grid.
                    if (tile < tileRotations.length) {
                        directGraphics.drawImage(images[10], i * 16 - 16, j * 16 - 16, 20, tileRotations[tile]);
                    }
                }
            }
            drawSprites(graphics, obstacles, obstacles.length);
            // The last two path points are left out here, because they are drawn on every frame
            // below.
            drawSprites(graphics, pathPoints, pathPoints.length - 2);
            for (int k = 0; k < slotFlags.length; k++) {
                if (slotFlags[k] != 0) {
                    graphics.drawImage((slotFlags[k] == 1) ? images[11] : images[12], pathPoints[k][0], pathPoints[k][1] - 10, 33);
                }
            }
        }
        // Anchor 3 centres these images on their points.
        graphics.drawImage(images[3], pathPoints[pathPoints.length - 2][0], pathPoints[pathPoints.length - 2][1], 3);
        graphics.drawImage(images[4], pathPoints[pathPoints.length - 1][0], pathPoints[pathPoints.length - 1][1], 3);
        graphics.drawImage(GameMidlet.playerIcon, pathPoints[selectedIndex][0], pathPoints[selectedIndex][1], 3);
        graphics.drawImage(images[11], pathPoints[pathPoints.length - 2][0], pathPoints[pathPoints.length - 2][1] - 15, 33);
        graphics.drawImage(images[12], pathPoints[pathPoints.length - 1][0], pathPoints[pathPoints.length - 1][1] - 15, 33);
        // Shifts the piece's drawing by -13, -16 from its x, y.
        graphics.translate(-13, -16);
        player.draw(graphics);
        needsRedraw = false;
    }

    /**
     * Draws the first count rows of a sprite table, each image centred on its row's x, y.
     */
    private void drawSprites(final Graphics graphics, final int[][] sprites, final int count) {
        final int translateX = graphics.getTranslateX();
        final int translateY = graphics.getTranslateY();
        for (int i = 0; i < count; i++) {
            final int screenX = translateX + sprites[i][0];
            final int screenY = translateY + sprites[i][1];
            // Only draw sprites that are at least partly on screen
            if (screenX > -34 && screenX < 162 && screenY > -23 && screenY < 151) {
                graphics.drawImage(images[sprites[i][2]], sprites[i][0], sprites[i][1], 3);
            }
        }
    }

    public void keyPressed(final int keyCode) {
        switch (keyCode) {
        // Key -6 leaves only while the frame thread runs, stopping it before the menu is shown.
        case -6:
            if (gameThread != null) {
                stopGame();
                GameMidlet.instance.showMenu();
            }
            break;

        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM3:
            if (mode == 0) {
                GameMidlet.instance.playMoveSound();
                // Clearing the scroll recentres the view on the new point; key 1 steps forward
                // along the path and key 3 steps backward.
                offsetY = (offsetX = 0);
                forward = (keyCode == Canvas.KEY_NUM1);
                advanceCursor();
                needsRedraw = true;
                repaint();
            }
            break;

        default:
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
                // The offset moves the board under a fixed view, so UP adds 5 to offsetY each
                // frame and shifts the board down. keyReleased sets the axis back to 0.
                dirY = 5;
                break;

            case Canvas.DOWN:
                dirY = -5;
                break;

            case Canvas.LEFT:
                dirX = 5;
                break;

            case Canvas.RIGHT:
                dirX = -5;
                break;

            case Canvas.FIRE:
                if (mode == 0) {
                    GameMidlet.instance.playSelectSound();
                    // The move is planned before the mode changes, so run never sees mode 1 with
                    // old step values.
                    computeMoveTo();
                    mode = 1;
                }
                break;
            }
            break;
        }
    }

    /**
     * Plans a straight move from the piece to the selected point at about 5 pixels per frame.
     * Taking the GameMidlet helpers at their names, dx = -30 and dy = -40 give a distance of 50,
     * 10 steps, and velocities of 3 and 4 pixels per step.
     */
    private void computeMoveTo() {
        targetX = player.x;
        targetY = player.y;
        final int dx = player.x - pathPoints[selectedIndex][0];
        final int dy = player.y - pathPoints[selectedIndex][1];
        final int squaredDistance = GameMidlet.toFixed(dx * dx + dy * dy);
        final int steps = GameMidlet.fixedDiv(GameMidlet.fixedSqrt(squaredDistance), GameMidlet.toFixed(5));
        // Only the integer part of the step count is used, so the final frame may stop short of
        // the point by a fraction of a step.
        stepLimit = GameMidlet.fromFixed(steps);
        velocityX = -GameMidlet.fixedDiv(GameMidlet.toFixed(dx), steps);
        velocityY = -GameMidlet.fixedDiv(GameMidlet.toFixed(dy), steps);
        stepCount = 0;
    }

    protected void keyReleased(final int keyCode) {
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
            dirY = 0;
            break;

        case Canvas.DOWN:
            dirY = 0;
            break;

        case Canvas.LEFT:
            dirX = 0;
            break;

        case Canvas.RIGHT:
            dirX = 0;
            break;
        }
    }

    /**
     * For the human, the piece starts at (119, 101) in browse mode. For the computer, it starts at
     * (285, 266) and its move is planned at once.
     */
    void startGame(final boolean playerTurn) {
        this.playerTurn = playerTurn;
        offsetY = (offsetX = 0);
        active = true;
        if (playerTurn) {
            player.setImage(GameMidlet.playerSprite);
            player.setPosition(119, 101);
            advanceCursor();
            mode = 0;
        } else {
            player.setImage(GameMidlet.enemySprite);
            player.setPosition(285, 266);
            advanceCursor();
            computeMoveTo();
            mode = 1;
        }
    }

    /**
     * Points 0..16 form the path. The computer walks forward and goes past 16 to the second-last
     * row. The human walks either way, and past either end goes to the last row. From index 17 or
     * above, moving forward restarts at 0 and moving back restarts at 16.
     */
    private void advanceCursor() {
        if (!playerTurn) {
            do {
                if (selectedIndex == 16) {
                    selectedIndex = pathPoints.length - 2;
                    return;
                }
                if (selectedIndex >= 17) {
                    selectedIndex = 0;
                } else {
                    ++selectedIndex;
                }
            } while (slotFlags[selectedIndex] == 2);
        } else {
            do {
                if (forward) {
                    if (selectedIndex == 16) {
                        selectedIndex = pathPoints.length - 1;
                        return;
                    }
                    if (selectedIndex >= 17) {
                        selectedIndex = 0;
                    } else {
                        ++selectedIndex;
                    }
                } else {
                    if (selectedIndex == 0) {
                        selectedIndex = pathPoints.length - 1;
                        return;
                    }
                    if (selectedIndex >= 17) {
                        selectedIndex = 16;
                    } else {
                        --selectedIndex;
                    }
                }
            } while (slotFlags[selectedIndex] == 1);
        }
    }

    /**
     * Reads the 13 images in order after a fixed offset into resource /a, then starts the frame
     * thread. A read error leaves the remaining images null and is ignored, and the thread starts
     * either way.
     */
    synchronized void loadSprites() {
        try {
            final byte[] resourceBuffer = new byte[1908];
            final DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/a"));
            stream.skipBytes(21345);
            for (int i = 0; i < images.length; i++) {
                stream.readFully(resourceBuffer, 0, imageLengths[i]);
                images[i] = Image.createImage(resourceBuffer, 0, imageLengths[i]);
            }
            stream.close();
        } catch (IOException e) {
        }
        needsRedraw = true;
        (gameThread = new Thread(this)).start();
    }

    /**
     * Clearing gameThread ends run's loop at its next check, and the images are dropped at once.
     */
    synchronized void stopGame() {
        gameThread = null;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * In mode 1 each frame sets the piece to start + stepCount * velocity, and once stepLimit is
     * reached it stops the game and reports the landing point. In mode 0 it applies any held
     * scroll.
     */
    public void run() {
        final Thread thread = Thread.currentThread();
        try {
            while (thread == gameThread) {
                final long frameStart = System.currentTimeMillis();
                if (isShown()) {
                    if (mode == 1) {
                        if (stepCount < stepLimit) {
                            ++stepCount;
                            player.setPosition(targetX + GameMidlet.fromFixed(GameMidlet.fixedMul(GameMidlet.toFixed(stepCount), velocityX)), targetY + GameMidlet.fromFixed(GameMidlet.fixedMul(GameMidlet.toFixed(stepCount), velocityY)));
                        } else {
                            stopGame();
                            // stopGame runs first, so the loop ends after this frame.
                            GameMidlet.instance.onMoveFinished(playerTurn, selectedIndex, pathPoints[selectedIndex][2]);
                        }
                        needsRedraw = true;
                    } else if (dirX != 0 || dirY != 0) {
                        offsetX += dirX;
                        offsetY += dirY;
                        needsRedraw = true;
                    }
                    // Skips the repaint once stopGame has dropped the images.
                    if (gameThread != null) {
                        repaint();
                    }
                    serviceRepaints();
                }
                // Keep a frame time of about 200 ms
                final long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < 200L) {
                    synchronized (this) {
                        // Waits on the same monitor that loadSprites and stopGame take.
                        wait(200L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
