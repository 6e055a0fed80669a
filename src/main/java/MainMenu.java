/*
 * Drives the start-up and menu screens. A thread started in the constructor shows three splash
 * images from resource /a, then showSaveList offers the saved players, one record store each, or a
 * name form. Choosing a player calls GameMidlet.showMenu. state selects what paint draws: the
 * menu, the high-score table, the splash or the game-over notice. keyPressed and commandAction
 * move between these states and the lcdui lists and form. loadImages and releaseResources load and
 * drop the menu artwork.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class MainMenu extends FullCanvas implements Runnable, CommandListener {
    private static final String CONTINUE = "按任意键进入";

    private Image titleImage;
    private final Image[] menuImages = new Image[6];
    /**
     * Sizes of six images stored one after another in /a. As used below, they are the menu
     * background, the highlight strip, the score background, the sound-icon strip and two piece
     * sprites.
     */
    private final int[] menuImageLengths = new int[] { 4420, 1200, 1343, 369, 655, 1089 };
    /**
     * Sizes of the three splash images; the largest, 2811, sets the size of the buffer in run.
     */
    private final int[] splashImageLengths = new int[] { 2811, 1425, 1446 };
    private Image soundOnIcon, soundOffIcon;
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Picks the paint branch: 0 menu, 1 high scores, 2 splash, 3 game over.
     */
    public int state;
    /**
     * Menu row 0..5, wrapping at both ends.
     */
    private int cursor;
    /**
     * Set once by showSaveList. It ends the splash loop early and keeps showSaveList from running
     * twice.
     */
    private volatile boolean stopped;

    private final List settingsList = new List("系统设定", List.IMPLICIT);
    private List playerList = new List("玩家列表", List.IMPLICIT);
    private Form nameForm = new Form(null);
    /**
     * Names are limited to 4 characters.
     */
    private TextField nameField = new TextField("请输入姓名", null, 4, TextField.ANY);

    private final Command backCommand = new Command("返回", Command.BACK, 2);
    private Command newCommand = new Command("新建", Command.SCREEN, 2);
    private Command deleteCommand = new Command("删除", Command.SCREEN, 1);
    private Command selectCommand = new Command("选择", Command.SCREEN, 3);
    private Command exitCommand = new Command("退出", Command.EXIT, 1);
    private Command okCommand = new Command("确定", Command.OK, 2);

    private final HelpScreen helpScreen;

    MainMenu() {
        state = 2;
        new Thread(this).start();
        helpScreen = new HelpScreen();
    }

    public void run() {
        try {
            final DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/a"));
            // The splash images start at this fixed offset in /a.
            stream.skipBytes(6587);

            final byte[] resBuffer = new byte[2811];
            // Show the splash images one after another until a key is pressed
            for (int i = 0; i < 3; i++) {
                stream.readFully(resBuffer, 0, splashImageLengths[i]);
                titleImage = Image.createImage(resBuffer, 0, splashImageLengths[i]);
                repaint();

                synchronized (this) {
                    try {
                        // The first image stays for 1 second and the others for 2. A key press
                        // does not cut a wait short; it sets stopped, so the loop ends after the
                        // wait.
                        wait(i == 0 ? 1000 : 2000);
                    } catch (InterruptedException e) {
                    }
                }
                if (stopped) {
                    break;
                }
            }

            stream.close();
        } catch (IOException e) {
        }
        // Reached after all images, after a key press or after a read error; showSaveList ignores
        // the call if a key already ran it.
        showSaveList();
    }

    public void paint(final Graphics graphics) {
        switch (state) {
        case 0:
            graphics.drawImage(menuImages[0], 0, 0, 20);
            graphics.setColor(96, 44, 28);
            // Rows are 18 pixels apart. For cursor 2, the box is filled at y 47 and the strip is
            // copied from row 36 of menuImages[1], so only the chosen item is drawn highlighted.
            graphics.fillRect(65, 11 + cursor * 18, 49, 13);
            GameMidlet.drawRegion(graphics, 66, 12 + cursor * 18, menuImages[1], 0, cursor * 18, 49, 13);
            break;

        case 1:
            graphics.setColor(174, 134, 88);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(menuImages[2], 0, 0, 20);

            // A new table is opened on every paint and closed after drawing.
            final HighScoreTable table = new HighScoreTable();
            for (int i = 0; i < table.scores.length; i++) {
                // The entry at currentIndex is drawn in green (0x00FF00) and the others in black.
                if (i == table.currentIndex) {
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(0);
                }
                graphics.drawString(Integer.toString(i + 1), 12, 43 + i * 17, 17);
                graphics.drawString(table.names[i], 48, 43 + i * 17, 17);
                // Anchor 24 right-aligns the score at x 127; rows start at y 43 and are 17 pixels
                // apart.
                graphics.drawString(Integer.toString(table.scores[i]), 127, 43 + i * 17, 24);
            }
            table.close();
            break;

        case 2:
            // titleImage is cleared after it is drawn, so each splash image is drawn once and
            // later repaints draw nothing.
            if (titleImage != null) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(titleImage, 64, 64, 3);
                titleImage = null;
                graphics.setColor(4, 4, 78);
                graphics.setFont(smallFont);
                graphics.drawString(CONTINUE, 64, 126, 33);
            }
            break;

        case 3:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(16777215);
            graphics.setFont(smallFont);
            graphics.drawString("游戏结束", 64, 64, 65);
            graphics.drawString("按任意键退出", 64, 110, 17);
            break;
        }
    }

    public void keyPressed(final int keyCode) {
        // During the splash any key skips to choosing a player, and on the game-over screen any
        // key exits.
        if (state == 2) {
            showSaveList();
        } else if (state == 3) {
            GameMidlet.instance.destroyApp(false);
        } else if (keyCode == -6) {
            activateItem();
        } else if (keyCode == -7 && state == 1) {
            state = GameMidlet.gameOver ? 3 : 0;
            repaint();
        } else {
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
                if (state == 0) {
                    GameMidlet.instance.playMoveSound();
                    --cursor;
                    if (cursor == -1) {
                        cursor = 5;
                    }
                    repaint();
                }
                break;

            case Canvas.DOWN:
                if (state == 0) {
                    GameMidlet.instance.playMoveSound();
                    ++cursor;
                    if (cursor == 6) {
                        cursor = 0;
                    }
                    repaint();
                }
                break;

            case Canvas.FIRE:
                activateItem();
                break;
            }
        }
    }

    private void activateItem() {
        if (state == 0) {
            GameMidlet.instance.playSelectSound();
            switch (cursor) {
            case 0:
                GameMidlet.instance.newGame();
                break;

            case 1:
                GameMidlet.instance.continueGame();
                break;

            case 2:
                GameMidlet.display.setCurrent(helpScreen);
                break;

            case 3:
                // The list is filled only on first use, so repeat visits add no duplicate entries.
                if (settingsList.size() == 0) {
                    settingsList.append("开启声音", soundOnIcon);
                    settingsList.append("关闭声音", soundOffIcon);
                    settingsList.addCommand(backCommand);
                    settingsList.setCommandListener(this);
                }
                GameMidlet.display.setCurrent(settingsList);
                break;

            case 4:
                state = 1;
                repaint();
                break;

            case 5:
                GameMidlet.instance.destroyApp(false);
                break;
            }
        }
    }

    /**
     * Runs at most once, from the splash thread or a key press, under this lock. If there are no
     * record stores, listRecordStores returns null and the name form is shown with no back
     * command. Otherwise every store except the one named s becomes a player entry.
     */
    private synchronized void showSaveList() {
        if (!stopped) {
            stopped = true;

            nameForm.append(nameField);
            nameForm.addCommand(okCommand);
            nameForm.setCommandListener(this);

            final String[] recordStoreNames = RecordStore.listRecordStores();
            if (recordStoreNames != null) {
                nameForm.addCommand(backCommand);
                for (int i = 0; i < recordStoreNames.length; i++) {
                    if (!recordStoreNames[i].equals("s")) {
                        playerList.append(recordStoreNames[i], GameMidlet.playerIcon);
                    }
                }

                playerList.addCommand(exitCommand);
                playerList.addCommand(selectCommand);
                playerList.addCommand(newCommand);
                playerList.addCommand(deleteCommand);
                playerList.setCommandListener(this);
                GameMidlet.display.setCurrent(playerList);
            } else {
                GameMidlet.display.setCurrent(nameForm);
            }
        }
    }

    /**
     * Drops the first three menu images and the player-choice widgets; the sound icons and sprites
     * are kept.
     */
    void releaseResources() {
        for (int i = 0; i < 3; i++) {
            menuImages[i] = null;
        }
        nameForm = null;
        playerList = null;
        nameField = null;
        newCommand = null;
        deleteCommand = null;
        okCommand = null;
        selectCommand = null;
        exitCommand = null;
    }

    /**
     * Reads six images at a fixed offset in /a the first time, while the icons and sprites are
     * still to be built. On later calls it reads only the first three, the same ones
     * releaseResources drops.
     */
    void loadImages() {
        int imageCount = 3;
        if (soundOffIcon == null) {
            imageCount = 6;
        }
        try {
            final byte[] resourceBuffer = new byte[4420];
            final DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/a"));
            stream.skipBytes(12269);
            for (int i = 0; i < imageCount; i++) {
                stream.readFully(resourceBuffer, 0, menuImageLengths[i]);
                menuImages[i] = Image.createImage(resourceBuffer, 0, menuImageLengths[i]);
            }
            stream.close();
        } catch (IOException e) {
        }
        if (soundOffIcon == null) {
            // Both sound icons are cut from one strip image
            soundOnIcon = Image.createImage(20, 14);
            soundOffIcon = Image.createImage(20, 18);
            soundOnIcon.getGraphics().drawImage(menuImages[3], 0, 0, 20);
            soundOnIcon = Image.createImage(soundOnIcon);
            soundOffIcon.getGraphics().drawImage(menuImages[3], 0, -14, 20);
            soundOffIcon = Image.createImage(soundOffIcon);
            // The strip is dropped once cut. Images 4 and 5 become the piece sprites that
            // GameScreen.startGame uses.
            menuImages[3] = null;
            GameMidlet.playerSprite = menuImages[4];
            GameMidlet.enemySprite = menuImages[5];
        }
    }

    public void commandAction(final Command command, final Displayable displayable) {
        if (displayable == settingsList) {
            if (command == List.SELECT_COMMAND) {
                // Row 0 turns sound on and any other row turns it off. Any command, back included,
                // then returns to the menu.
                GameMidlet.soundEnabled = settingsList.getSelectedIndex() == 0;
            }
            GameMidlet.display.setCurrent(this);
        } else if (displayable == playerList) {
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                final int selectedIndex = playerList.getSelectedIndex();
                if (selectedIndex >= 0) {
                    GameMidlet.playerName = playerList.getString(selectedIndex);
                    GameMidlet.instance.showMenu();
                }
            } else if (command == exitCommand) {
                GameMidlet.instance.destroyApp(false);
            } else if (command == newCommand) {
                GameMidlet.display.setCurrent(nameForm);
            } else {
                final int selectedIndex = playerList.getSelectedIndex();
                if (selectedIndex >= 0) {
                    try {
                        RecordStore.deleteRecordStore(playerList.getString(selectedIndex));
                    } catch (RecordStoreException e) {
                    }
                    playerList.delete(selectedIndex);
                }
            }
        } else {
            // An empty name leaves the form showing; any other command on the form returns to the
            // player list.
            if (command == okCommand) {
                final String name = nameField.getString();
                if (name != null && name.length() > 0) {
                    GameMidlet.playerName = name;
                    GameMidlet.instance.showMenu();
                }
            } else {
                GameMidlet.display.setCurrent(playerList);
            }
        }
    }
}
