/*
 * Runs the turn-based card battle screen: loads its images from a packed resource, draws the
 * board, hand and help panel, and turns key presses into card plays. A background thread started
 * by loadImages ticks every 200 ms, plays out the card animation, and then either returns control
 * to the player, lets the enemy pick a card, or ends the battle. The two Player objects are linked
 * as opponents and share this canvas. start or loadState must set up the sides before loadImages
 * starts the loop. saveState and loadState use the same byte layout.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state byte selects what paint draws, which keys respond and what the run loop advances.
 * Value 5, which has no named constant, is the draw reached when both sides' progress hits zero on
 * the same tick.
 */
final class BattleCanvas extends FullCanvas implements Runnable {

   private static final byte stateMain = 0;
   private static final byte stateEnemy = 1;
   private static final byte stateAnimating = 2;
   private static final byte stateWin = 3;
   private static final byte stateLose = 4;
   private static final byte stateSelect = 6;
   /**
    * Card entries are indexed by card id. Their first four characters are the title and the rest
    * is the description.
    */
   static final String[] cardNames = new String[88];
   /**
    * Help entries are indexed by menuCursor. They use the same title-then-description layout as
    * cardNames.
    */
   static final String[] menuLabels = new String[12];
   // Help-cursor navigation tables for the DOWN and UP keys
   private static final byte[] downSlots = new byte[]{1, 7, 7, 7, 7, 7, 7, 8, 0, 0, 0, 0};
   /**
    * The two tables are inverses along one column of regions. Going down, 0 leads to 1, slots 1 to
    * 6 lead to 7, 7 leads to 8, and 8 to 11 lead to 0. Going up, 0 leads to 8, 1 to 6 lead to 0, 7
    * leads to 1, and 8 to 11 lead to 7.
    */
   private static final byte[] upSlots = new byte[]{8, 0, 0, 0, 0, 0, 0, 1, 7, 7, 7, 7};
   private final Image[] images;
   /**
    * Byte lengths of the nine images as stored back to back in the resource. The largest, 2289,
    * sets the read buffer size in loadImages.
    */
   private final int[] imageSizes;
   private byte state;
   /**
    * The run loop keeps going only while this equals its own thread. Setting it to null from
    * releaseImages ends the loop at its next check, which is why the field is volatile.
    */
   private volatile Thread thread;
   private final Player ownSide;
   private final Player enemySide;
   private int mode;
   private boolean playerTurn;
   private int cursor;
   /**
    * Animation countdown for a played card. It is set to 5 and decremented once per 200 ms frame,
    * and the turn resolves when it drops below zero.
    */
   private int ticks;
   private byte lastCard;
   private byte menuCursor;
   /**
    * Set from outside this class. When true, the side that just played moves again instead of
    * passing the turn.
    */
   boolean playAgain;
   boolean ready;
   private final Font smallFont;
   private final Font largeFont;

   BattleCanvas() {
      images = new Image[9];
      imageSizes = new int[]{528, 1130, 1525, 2289, 1036, 1037, 756, 289, 200};
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
      // Each side is created with its own light set. The sides are then pointed at each other, so
      // card effects can reach the opponent.
      ownSide = new Player(this, GameMidlet.ownLights);
      enemySide = new Player(this, GameMidlet.enemyLights);
      ownSide.setOpponent(enemySide);
      enemySide.setOpponent(ownSide);
   }

   protected void paint(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      graphics.drawImage(images[3], 0, 21, 20);
      // The image shown here depends on whose turn the battle began with, not on the current
      // mover.
      graphics.drawImage(playerTurn ? images[5] : images[4], 128, 22, 24);

      for(int row = 0; row < 5; ++row) {
         for(int col = 0; col < 8; ++col) {
            directGraphics.drawImage(images[0], col * 16, 58 + row * 16, 20, GameScreen.tileRotations[row * col]);
         }
      }

      String text;
      if (state == stateMain || state == stateSelect) {
         graphics.setFont(smallFont);
         graphics.drawImage(images[2], 64, 20, 17);
         graphics.setColor(16711680);
         if (state == stateMain) {
            // In the main state the panel describes the card under the hand cursor. In the select
            // state it shows the help entry under the menu cursor.
            text = cardNames[ownSide.hand[cursor]];
         } else {
            text = menuLabels[menuCursor];
         }

         graphics.drawSubstring(text, 0, 4, 64, 25, 17);
         String body = text.substring(4);
         graphics.setColor(0);
         // The description is wrapped into lines of five characters
         int lineCount = body.length() / 5;
         int remainder = body.length() % 5;
         if (remainder != 0) {
            ++lineCount;
         }

         for(int line = 0; line < lineCount; ++line) {
            if (line != lineCount - 1) {
               graphics.drawSubstring(body, line * 5, 5, 64, 37 + 12 * line, 17);
            } else {
               graphics.drawSubstring(body, line * 5, remainder == 0 ? 5 : remainder, 64, 37 + 12 * line, 17);
            }
         }
      } else if (state == stateAnimating || state == stateEnemy) {
         graphics.setFont(largeFont);
         // The card title's x position follows the countdown: 96 when ticks is 5, 32 when it is 0,
         // and 64 in between. The colour tells a player card from an enemy card.
         int textX = 64;
         if (ticks == 5) {
            textX = 96;
         } else if (ticks == 0) {
            textX = 32;
         }

         graphics.setColor(state == stateAnimating ? 16293936 : 11326975);
         graphics.drawSubstring(cardNames[lastCard], 0, 4, textX, 64, 17);
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 21);
      graphics.setColor(16711935);
      graphics.drawRect(0, 0, 128, 21);
      GameMidlet.drawRegion(graphics, 1, 1, images[6], 0, 0, 12, 19);
      GameMidlet.drawRegion(graphics, 43, 1, images[6], 12, 0, 12, 19);
      GameMidlet.drawRegion(graphics, 85, 1, images[6], 24, 0, 12, 19);
      graphics.setFont(smallFont);

      for(int slot = 0; slot < 4; ++slot) {
         // The card id range picks both the card frame within images[1] and the cost-badge colour.
         // Ids above 59 get one frame, 31 to 59 another, and 2 to 30 a third. Ids 0 and 1 are
         // treated as an empty slot and draw nothing.
         if (ownSide.hand[slot] > 59) {
            GameMidlet.drawRegion(graphics, 34 + 15 * slot, 90, images[1], 30, 0, 15, 30);
            graphics.setColor(51, 105, 232);
         } else if (ownSide.hand[slot] > 30) {
            GameMidlet.drawRegion(graphics, 34 + 15 * slot, 90, images[1], 15, 0, 15, 30);
            graphics.setColor(203, 39, 12);
         } else if (ownSide.hand[slot] > 1) {
            GameMidlet.drawRegion(graphics, 34 + 15 * slot, 90, images[1], 0, 0, 15, 30);
            graphics.setColor(160, 160, 160);
         }

         if (ownSide.hand[slot] > 1) {
            // Unplayable cards get a translucent slanted bar over them.
            if (!ownSide.playable[slot]) {
               directGraphics.fillPolygon(new int[]{43 + 15 * slot, 49 + 15 * slot, 44 + 15 * slot, 38 + 15 * slot}, 0, new int[]{90, 90, 110, 110}, 0, 4, -2130771968);
            }

            graphics.fillArc(35 + slot * 15, 106, 13, 13, 0, 360);
            graphics.setColor(0);
            // The badge number is looked up by card id in Player.cardCosts.
            graphics.drawString(Integer.toString(Player.cardCosts[ownSide.hand[slot]]), 42 + slot * 15, 118, 33);
         }
      }

      ownSide.paint(graphics);
      enemySide.paint(graphics);
      int arrowX = 15 * cursor;
      // The arrow under the selected slot is drawn in one colour when that card is playable and
      // another when it is not.
      directGraphics.fillTriangle(42 + arrowX, 120, 36 + arrowX, 127, 48 + arrowX, 127, ownSide.playable[cursor] ? -16711936 : -65536);
      graphics.setFont(largeFont);
      if (state == stateSelect) {
         graphics.setColor(16777215);
         // Each menuCursor value outlines the screen region its help entry describes, from the top
         // bar and its icons to the hand and the corners.
         switch (menuCursor) {
            case 0:
               graphics.drawRect(0, 0, 128, 21);
               break;
            case 1:
               graphics.drawRect(13, 1, 12, 19);
               break;
            case 2:
               graphics.drawRect(25, 1, 18, 19);
               break;
            case 3:
               graphics.drawRect(55, 1, 12, 19);
               break;
            case 4:
               graphics.drawRect(67, 1, 18, 19);
               break;
            case 5:
               graphics.drawRect(97, 1, 12, 19);
               break;
            case 6:
               graphics.drawRect(109, 1, 18, 19);
               break;
            case 7:
               graphics.drawRect(34, 88, 60, 30);
               break;
            case 8:
               graphics.drawRect(3, 116, 18, 12);
               break;
            case 9:
               graphics.drawRect(20, 116, 18, 12);
               break;
            case 10:
               graphics.drawRect(90, 116, 18, 12);
               break;
            case 11:
               graphics.drawRect(107, 116, 18, 12);
         }
      } else if (state == stateWin) {
         graphics.drawString("战斗胜利", 64, 64, 17);
      } else if (state == stateLose) {
         graphics.drawString("战斗失败", 64, 64, 17);
      } else if (state == 5) {
         graphics.drawString("两败俱伤", 64, 64, 17);
      }

   }

   public void keyPressed(int keyCode) {
      switch(keyCode) {
         case -6:
            // Leaving is only allowed on the player's own idle turn while the loop is running. The
            // images are dropped before the midlet saves and switches to its menu.
            if (state == stateMain && thread != null) {
               releaseImages();
               GameMidlet.instance.saveAndShowMenu();
            }
            break;
         case Canvas.KEY_NUM1:
            // Key 1 toggles the help browser, but only between the main and select states, so it
            // cannot interrupt an animation or the result screen.
            if (state == stateMain) {
               state = stateSelect;
            } else if (state == stateSelect) {
               state = stateMain;
            }
            break;
         default:
            int action = this.getGameAction(keyCode);
            switch(action) {
               case Canvas.UP:
                  // UP on the player's turn discards the selected card. Card 0 goes into lastCard
                  // and into the slot, and the animation runs without playCard, so no effect
                  // applies and the turn then passes as usual.
                  if (state == stateMain) {
                     GameMidlet.instance.playMoveSound();
                     lastCard = 0;
                     ownSide.hand[cursor] = 0;
                     state = stateAnimating;
                     ticks = 5;
                  } else if (state == stateSelect) {
                     menuCursor = upSlots[menuCursor];
                  }
                  break;
               case Canvas.LEFT:
                  if (state == stateMain) {
                     GameMidlet.instance.playSelectSound();
                     --cursor;
                     // Both cursors wrap around: the hand cursor over 0 to 3 and the menu cursor
                     // over 0 to 11.
                     if (cursor < 0) {
                        cursor = 3;
                     }
                  } else if (state == stateSelect) {
                     --menuCursor;
                     if (menuCursor < 0) {
                        menuCursor = 11;
                     }
                  }
                  break;
               case Canvas.RIGHT:
                  if (state == stateMain) {
                     GameMidlet.instance.playSelectSound();
                     ++cursor;
                     if (cursor > 3) {
                        cursor = 0;
                     }
                  } else if (state == stateSelect) {
                     ++menuCursor;
                     if (menuCursor > 11) {
                        menuCursor = 0;
                     }
                  }
                  break;
               case Canvas.DOWN:
                  if (state == stateSelect) {
                     menuCursor = downSlots[menuCursor];
                  }
                  break;
               case Canvas.FIRE:
                  switch(state) {
                     case stateMain:
                        // Only a playable card is accepted. Its effect is applied at once, and the
                        // slot is cleared so that run can later refill that same cursor slot via
                        // dealCard.
                        if (ownSide.playable[cursor]) {
                           GameMidlet.instance.playMoveSound();
                           lastCard = ownSide.hand[cursor];
                           ownSide.playCard(lastCard);
                           ownSide.hand[cursor] = 0;
                           state = stateAnimating;
                           ticks = 5;
                        }
                        break;
                     case stateEnemy:
                     case stateAnimating:
                     case stateSelect:
                     default:
                        break;
                     case stateWin:
                        releaseImages();
                        // The win and lose screens report a winner in terms of playerTurn, so the
                        // same outcome is passed with opposite flags for each.
                        GameMidlet.instance.applyResult(playerTurn);
                        break;
                     case stateLose:
                        releaseImages();
                        GameMidlet.instance.applyResult(!playerTurn);
                        break;
                     case 5:
                        releaseImages();
                        // On a draw, nextTurn is called instead of applyResult.
                        GameMidlet.instance.nextTurn();
                  }
            }
      }

   }

   void start(boolean playerTurn, int mode, byte ownFoodRate, byte ownWoodRate, byte ownCoinRate, byte enemyFoodRate, byte enemyWoodRate, byte enemyCoinRate) {
      ready = true;
      this.mode = mode;
      this.playerTurn = playerTurn;
      // The side that moves first decides whether the battle opens in the player's main state or
      // the enemy's animation state.
      state = playerTurn ? stateMain : stateEnemy;
      cursor = 0;
      int ownWorkers = 30;
      int ownProgress = 25;
      // Enemy strength scales with difficulty, and modes 4 and 3 double the enemy or the player.
      // For example, difficulty 2 in mode 4 gives the enemy 120 workers and 25 × 2 × 2 = 100
      // progress, against the player's 30 and 25.
      int enemyWorkers = 30 * GameMidlet.difficulty;
      int enemyProgress = 25 * GameMidlet.difficulty;
      if (mode == 4) {
         enemyWorkers *= 2;
         enemyProgress *= 2;
      } else if (mode == 3) {
         ownWorkers *= 2;
         ownProgress *= 2;
      }

      ownSide.init(playerTurn, ownWorkers, ownProgress, ownFoodRate, ownWoodRate, ownCoinRate, 1);
      enemySide.init(!playerTurn, enemyWorkers, enemyProgress, enemyFoodRate, enemyWoodRate, enemyCoinRate, 11);
      // When the enemy opens, its first card is picked here, so the run loop has an enemy
      // animation to count down as soon as it starts.
      if (!playerTurn) {
         lastCard = enemySide.pickCard();
         ticks = 5;
      }
   }

   synchronized void loadImages() {
      try {
         // The buffer is reused for every image and sized to the largest entry in imageSizes.
         byte[] data = new byte[2289];
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/a"));
         // The battle images are packed one after another at this offset
         stream.skipBytes(33637);

         for (int i = 0; i < images.length; ++i) {
            // Images must be read in table order, because each length only makes sense after the
            // previous image's bytes have been consumed.
            stream.readFully(data, 0, imageSizes[i]);
            images[i] = Image.createImage(data, 0, imageSizes[i]);
         }

         stream.close();
      } catch (IOException e) {
      }

      // The sprites and thread are set even if reading stopped early with an IOException, so later
      // images may still be null.
      ownSide.sprite = images[7];
      enemySide.sprite = images[8];
      thread = new Thread(this);
      thread.start();
   }

   synchronized void releaseImages() {
      // Clearing the thread ends the run loop. The images and sprites are then dropped so their
      // memory can be reclaimed while the battle is off screen.
      thread = null;

      for(int i = 0; i < images.length; ++i) {
         images[i] = null;
      }

      ownSide.sprite = null;
      enemySide.sprite = null;
   }

   public void run() {
      Thread t = Thread.currentThread();

      try {
         while(t == thread) {
            long frameStart = System.currentTimeMillis();
            // While the canvas is hidden, no state advances, but the loop keeps its 200 ms pacing.
            if (this.isShown()) {
               if (state == stateAnimating) {
                  --ticks;
                  if (ticks < 0) {
                     // End checks come before turn passing. A side whose progress reaches zero
                     // loses, and both at zero is a draw.
                     if (enemySide.progress == 0 && ownSide.progress == 0) {
                        state = 5;
                     } else if (enemySide.progress == 0) {
                        GameMidlet.instance.playEndSound(true);
                        state = stateWin;
                     } else if (ownSide.progress == 0) {
                        GameMidlet.instance.playEndSound(false);
                        state = stateLose;
                     } else if (playAgain) {
                        playAgain = false;
                        // On an extra turn the player gets a new card in the emptied slot.
                        // Playability is recomputed, and control returns without the enemy moving.
                        ownSide.dealCard(cursor);
                        ownSide.updatePlayable();
                        state = stateMain;
                     } else {
                        // Passing to the enemy adds to the score and gives the enemy its income
                        // before it picks a card. That card then runs its own 5-tick animation.
                        ++GameMidlet.score;
                        enemySide.collectIncome();
                        lastCard = enemySide.pickCard();
                        ticks = 5;
                        state = stateEnemy;
                     }
                  }
               } else if (state == stateEnemy) {
                  --ticks;
                  if (ticks < 0) {
                     if (enemySide.progress == 0 && ownSide.progress == 0) {
                        state = 5;
                     } else if (enemySide.progress == 0) {
                        GameMidlet.instance.playEndSound(true);
                        state = stateWin;
                     } else if (ownSide.progress == 0) {
                        GameMidlet.instance.playEndSound(false);
                        state = stateLose;
                     } else if (playAgain) {
                        playAgain = false;
                        // An enemy extra turn chains straight into another enemy pick and
                        // animation.
                        lastCard = enemySide.pickCard();
                        ticks = 5;
                        state = stateEnemy;
                     } else {
                        ++GameMidlet.score;
                        // Returning to the player refills the emptied slot first and then adds the
                        // player's income.
                        ownSide.dealCard(cursor);
                        ownSide.collectIncome();
                        state = stateMain;
                     }
                  }
               }

               this.repaint();
               this.serviceRepaints();
            }

            long elapsed = System.currentTimeMillis() - frameStart;
            // Frames are paced to 200 ms. The loop waits on this canvas for the rest of the frame,
            // or only yields if the frame already overran.
            if (elapsed < 200L) {
               synchronized(this) {
                  this.wait(200L - elapsed);
               }
            } else {
               Thread.yield();
            }
         }
      } catch (InterruptedException e) {
      }

   }

   void loadState(byte[] data) throws IOException {
      ready = true;
      // A restored battle always resumes on the player's idle turn with the cursor on slot 0,
      // whatever state it was saved in.
      state = stateMain;
      cursor = 0;
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      playerTurn = input.readBoolean();
      mode = input.readInt();
      // Sides are assigned before their saved data is read. The layout mirrors saveState: turn
      // flag, mode, own side, enemy side, then four hand bytes.
      ownSide.setSide(playerTurn, 1);
      enemySide.setSide(!playerTurn, 11);
      ownSide.readState(input);
      enemySide.readState(input);

      for(int i = 0; i < 4; ++i) {
         ownSide.hand[i] = input.readByte();
      }

      // Playability is not stored, so it is rebuilt from the restored hand.
      ownSide.updatePlayable();
      input.close();
      byteStream.close();
   }

   byte[] saveState() throws IOException {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(byteStream);
      // Only these fields are written. State, cursor and animation progress are not saved, which
      // is why loadState resets them.
      output.writeBoolean(playerTurn);
      output.writeInt(mode);
      ownSide.writeState(output);
      enemySide.writeState(output);

      for(int i = 0; i < 4; ++i) {
         output.writeByte(ownSide.hand[i]);
      }

      byte[] result = byteStream.toByteArray();
      output.close();
      byteStream.close();
      return result;
   }
}
