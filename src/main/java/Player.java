/*
 * Holds one side of a two-player card battle: three production rates, three resource stocks, a
 * worker count, a progress value and a four-card hand. A card's number decides which stock pays
 * for it (below 31 food, below 60 wood, otherwise coin), and playCard deducts that cost and then
 * applies the card's effect to this player, to the opponent linked through setOpponent, or to the
 * shared BattleCanvas through its playAgain flag. Both players must be linked before any card is
 * played, because many effects reach into the opponent's fields. init resets a player for a new
 * game. collectIncome adds each turn's rates to the stocks. pickCard and dealCard choose cards at
 * random, paint draws this side's worker column, progress bar and numbers, and
 * writeState/readState save and restore the numeric state in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Player {

    /**
     * Card cost table indexed by card number 0..87. It is all zeros until filled from outside.
     * canPlay and playCard use the same three ranges to pick which stock the cost is checked
     * against and taken from.
     */
    static final byte[] cardCosts = new byte[88];
    // 玩家资源相关信息
    private byte rateFood, rateWood, rateCoin;
    /**
     * The add* helpers keep these stocks within 0..999. The cost deduction in playCard subtracts
     * directly and counts on canPlay having passed first.
     */
    private int stockFood, stockWood, stockCoin;
    /**
     * Kept within 0..250 by addWorkers and spendWorkers. paint draws it as a column workers*2/5
     * pixels tall, so 250 gives 100 pixels.
     */
    private int workers;
    /**
     * Kept within 0..250 by addProgress. paint maps it onto the vertical position of the progress
     * bar.
     */
    int progress;

    /** 人口柱所用的图片 */
    Image sprite;
    /** 进程指示动画 */
    private final SpriteAnimation bar;

    /** 手牌 */
    final byte[] hand = new byte[4];
    /**
     * playable[i] holds canPlay(hand[i]). It only changes when updatePlayable runs, after init or
     * collectIncome.
     */
    final boolean[] playable = new boolean[hand.length];

    /**
     * Shared canvas. Some cards set its playAgain flag instead of, or as well as, changing stats.
     */
    private final BattleCanvas game;
    /**
     * Must be set before playCard, which reads and changes the opponent's fields directly.
     */
    private Player opponent;

    /**
     * columnX is the left edge of the worker column, and textY is the top of this player's row of
     * numbers.
     */
    private int columnX, textY;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** 绘制人口柱时交替偏移的标志 */
    private boolean flip;

    /**
     * The lights image becomes the progress bar sprite. Its x position and direction are set later
     * by setSide.
     */
    Player(BattleCanvas game, Image lights) {
        this.game = game;

        bar = new SpriteAnimation();
        bar.setImage(lights);
    }

    /**
     * Each player needs the other as its opponent, so this is called once on each side.
     */
    public void setOpponent(Player opp) {
        this.opponent = opp;
    }

    // 这几个函数主要是控制产量增益的变化范围
    private void addRateFood(byte gain) {
        // Rates only have a floor. Example: rate 1 with gain -2 gives -1, which is clamped to 0,
        // and there is no upper clamp.
        rateFood += gain;
        if (rateFood < 0)
            rateFood = 0;
    }

    private void addRateWood(byte gain) {
        rateWood += gain;
        if (rateWood < 0)
            rateWood = 0;
    }

    private void addRateCoin(byte gain) {
        rateCoin += gain;
        if (rateCoin < 0)
            rateCoin = 0;
    }

    // 这几个函数主要是控制资源增益的变化范围，最大 999，最小 0
    private void addFood(int gain) {
        // Example: a stock of 995 plus 10 gives 1005, which is stored as 999, and 3 minus 5 is
        // stored as 0.
        stockFood += gain;
        if (stockFood < 0)
            stockFood = 0;
        else if (stockFood > 999)
            stockFood = 999;
    }

    private void addWood(int gain) {
        stockWood += gain;
        if (stockWood < 0)
            stockWood = 0;
        else if (stockWood > 999)
            stockWood = 999;
    }

    private void addCoin(int gain) {
        stockCoin += gain;
        if (stockCoin < 0)
            stockCoin = 0;
        else if (stockCoin > 999)
            stockCoin = 999;
    }

    // 玩家城镇最大人口为 250，最小为 0
    private void addWorkers(int gain) {
        // Unlike spendWorkers, a loss below zero here is simply dropped and does not reduce
        // progress.
        workers += gain;
        if (workers < 0)
            workers = 0;
        else if (workers > 250)
            workers = 250;
    }

    // 进程范围为 0 到 250
    private void addProgress(int gain) {
        // Progress is clamped at both ends, so a large loss from spendWorkers stops at 0.
        progress += gain;
        if (progress > 250)
            progress = 250;
        else if (progress < 0)
            progress = 0;
    }

    // 用于游戏初始化
    void init(boolean left, int workers, int progress, byte foodRate, byte woodRate, byte coinRate, int textY) {
        // Rates, workers and progress come from the caller, while every stock restarts at 10.
        rateFood = foodRate;
        rateWood = woodRate;
        rateCoin = coinRate;
        this.workers = workers;
        this.progress = progress;
        setSide(left, textY); // 设置左右方位
        stockFood = 10;
        stockWood = 10;
        stockCoin = 10;
        // The stocks are already set to 10, so dealCard's above-900 checks fail and every slot
        // gets a random card.
        for (int i = 0; i < hand.length; ++i)
            dealCard(i);
        // Recomputed after dealing, since the hand and stocks have both just changed.
        updatePlayable();
    }

    // true 为 左，false 为 右
    void setSide(boolean left, int y) {
        textY = y;
        if (left)
        {
            // paint checks offsetX == 0 and columnX == 24 to place the progress and worker labels, so
            // these values must stay in step with paint.
            bar.offsetX = 0;
            // The left bar starts at x 0 and does not move leftward. paint uses offsetX == 0 to
            // place the progress number at x 9.
            bar.movingLeft = false;
            columnX = 24;
        }
        else
        {
            // Right side: the bar starts at x 102 and moves left, and the worker column is drawn
            // at x 94, with its number at x 101.
            bar.offsetX = 102;
            bar.movingLeft = true;
            columnX = 94;
        }
    }

    // 按产能增加资源
    void collectIncome() {
        // Each stock grows by its per-turn rate and is clamped at 999.
        addFood(rateFood);
        addWood(rateWood);
        addCoin(rateCoin);
        // Stocks only grow here, so cards that could not be afforded before may now be playable.
        updatePlayable();
    }

    /**
     * Does not check affordability itself. pickCard calls canPlay before its random picks, and the
     * playable array is meant for choosing from the hand. Cards 0 and 1 have no case, so they
     * would only pay their cost.
     */
    void playCard(byte card) {
        // 从对应的资源池扣除相应的资源（各种类型的卡的消耗都不一样，故事先由单独数组保存）
        if (card < 31)
            stockFood -= cardCosts[card];
        else if (card < 60)
            stockWood -= cardCosts[card];
        else
            stockCoin -= cardCosts[card];

        // Most effects go through the clamped helpers. Damage to the opponent mostly goes through
        // spendWorkers, so any shortfall in workers is taken from their progress.
        switch(card)
        {
        // Example: with a higher wood rate than the opponent, the opponent loses 12 workers;
        // otherwise they lose 8.
        case 2:
            if (rateWood > opponent.rateWood)
                opponent.spendWorkers(12);
            else
                opponent.spendWorkers(8);
            break;
        case 3:
            if (workers < opponent.workers)
                opponent.spendWorkers(6);
            else
                opponent.addProgress(-6);
            break;
        case 4:
            opponent.spendWorkers(20);
            opponent.addWood(-10);
            opponent.addRateFood((byte)-1);
            break;
        case 5:
            opponent.spendWorkers(4);
            addWorkers(3);
            break;
        case 6:
            opponent.addWood(-15);
            opponent.addCoin(-7);
            break;
        case 7:
            opponent.spendWorkers(10);
            opponent.addFood(-5);
            opponent.addRateFood((byte)-1);
            break;
        case 8:
            opponent.spendWorkers(6);
            spendWorkers(3);
            break;
        case 9:
            opponent.spendWorkers(4);
            addWood(-3);
            break;
        case 10:
            opponent.spendWorkers(2);
            addWorkers(4);
            addProgress(2);
            break;
        case 11:
            addRateFood((byte)1);
            break;

        case 12:
            // Cards 12, 52 and 65 each remove 100 opponent workers. They are the cards forced by
            // dealCard and pickCard once a stock passes 900.
            opponent.spendWorkers(100);
            break;
        case 13:
            opponent.spendWorkers(6);
            opponent.addFood(-3);
            break;
        case 14:
            opponent.spendWorkers(6);
            break;
        case 15:
            if (opponent.workers == 0)
                opponent.spendWorkers(10);
            else
                opponent.spendWorkers(6);
            break;
        case 16:
            opponent.spendWorkers(9);
            break;
        case 17:
            addFood(3);
            addRateFood((byte)1);
            opponent.addRateFood((byte)1);
            break;
        case 18:
            addFood(-6);
            opponent.addFood(-6);
            break;
        case 19:
            opponent.addProgress(-4);
            break;
        case 20:
            opponent.spendWorkers(8);
            opponent.addRateCoin((byte)-1);
            break;
        case 21:
            opponent.spendWorkers(10);
            addWorkers(4);
            break;
        case 22:
            if (opponent.workers == 0)
                opponent.spendWorkers(7);
            else
                opponent.spendWorkers(10);
            break;
        case 23:
            opponent.addProgress(-2);
            // Only sets the flag. The canvas decides what an extra play means.
            game.playAgain = true;
            break;
        case 24:
            opponent.addProgress(-5);
            opponent.addFood(-8);
            break;
        case 25:
            opponent.spendWorkers(2);
            game.playAgain = true;
            break;
        case 26:
            opponent.spendWorkers(7);
            break;
        case 27:
            opponent.spendWorkers(6);
            addCoin(-5);
            addFood(-5);
            addWood(-5);
            opponent.addFood(-5);
            opponent.addCoin(-5);
            opponent.addWood(-5);
            break;
        case 28:
            opponent.addProgress(-3);
            addProgress(-1);
            break;
        case 29:
            opponent.spendWorkers(5);
            break;
        case 30:
            addRateFood((byte)2);
            break;

        case 31:
            addRateWood((byte)1);
            addProgress(3);
            addWorkers(3);
            break;
        case 32:
            addRateWood((byte)1);
            addProgress(5);
            break;
        case 33:
            addRateWood((byte)-1);
            opponent.addProgress(-9);
            break;
        case 34:
            addProgress(3);
            game.playAgain = true;
            break;
        case 35:
            addProgress(7);
            addCoin(-10);
            break;
        case 36:
            opponent.addProgress(-1);
            game.playAgain = true;
            break;
        case 37:
            addRateWood((byte)1);
            addProgress(3);
            opponent.addProgress(1);
            break;
        case 38:
            addProgress(12);
            opponent.addProgress(-6);
            break;
        case 39:
            addProgress(20);
            break;
        case 40:
            // Copies the opponent's wood rate when it is higher. That rate is already at least 0,
            // so no clamp is needed.
            if (rateWood < opponent.rateWood)
                rateWood = opponent.rateWood;
            break;
        case 41:
            opponent.addProgress(-5);
            break;
        case 42:
            addProgress(2);
            opponent.addProgress(-2);
            break;
        case 43:
            opponent.addProgress(-3);
            break;
        case 44:
            addProgress(11);
            break;
        case 45:
            addRateWood((byte)2);
            addProgress(-5);
            break;

        case 46:
            addProgress(3);
            break;
        case 47:
            addProgress(6);
            opponent.addProgress(-4);
            break;
        case 48:
            addProgress(10);
            addWorkers(5);
            addFood(5);
            break;
        case 49:
            addProgress(5);
            break;
        case 50:
            addRateWood((byte)-1);
            addProgress(-7);
            opponent.addRateWood((byte)-1);
            opponent.addProgress(-7);
            break;
        case 51:
            addProgress(11);
            addWorkers(-6);
            break;
        case 52:
            opponent.spendWorkers(100);
            break;
        case 53:
            addProgress(15);
            break;
        case 54:
            addProgress(8);
            addRateFood((byte)1);
            break;
        case 55:
            addProgress(8);
            addWorkers(3);
            break;


        case 56:
            addProgress(1);
            game.playAgain = true;
            break;
        case 57:
            addProgress(5);
            opponent.addCoin(-6);
            break;
        case 58:
            addRateWood((byte)1);
            break;
        case 59:
            addProgress(8);
            break;
        case 60:
            addWorkers(6);
            break;
        case 61:
            addWorkers(6);
            // addWorkers, not spendWorkers, so taking 10 from an opponent with 4 workers just
            // leaves 0, with no progress lost.
            opponent.addWorkers(-10);
            break;
        case 62:
            addWorkers(12);
            break;
        case 63:
            addWorkers(1);
            game.playAgain = true;
            break;
        case 64:
            if (workers == 0)
                addWorkers(6);
            else
                addWorkers(3);
            break;
        case 65:
            opponent.spendWorkers(100);
            break;
        case 66:
            addWorkers(4);
            addRateCoin((byte)1);
            break;
        case 67:
            addWorkers(15);
            break;
        case 68:
            if (rateCoin < opponent.rateCoin)
                addRateCoin((byte)2);
            else
                addRateCoin((byte)1);
            break;
        case 69:
            addWorkers(3);
            break;
        case 70:
            addWorkers(8);
            break;
        case 71:
            opponent.addRateCoin((byte)-1);
            break;
        case 72:
            addWorkers(9);
            addFood(-5);
            break;
        case 73:
            addWorkers(7);
            addWood(7);
            break;
        case 74:
            addWood(4);
            addRateCoin((byte)1);
            opponent.addRateCoin((byte)1);
            break;
        case 75:
            addRateWood((byte)1);
            game.playAgain = true;
            break;
        case 76:
            addRateCoin((byte)1);
            break;
        case 77:
            addWorkers(5);
            addWood(-6);
            break;
        case 78:
            addWorkers(-5);
            opponent.addWorkers(-5);
            game.playAgain = true;
            break;
        case 79:
            addCoin(2);
            addWood(2);
            game.playAgain = true;
            break;
        case 80:
            addRateCoin((byte)-1);
            opponent.addRateCoin((byte)-1);
            break;
        case 81:
            addWorkers(8);
            addProgress(5);
            break;
        case 82:
            // Same copy-if-higher rule as case 40, applied to coin rate.
            if (rateCoin < opponent.rateCoin)
                rateCoin = opponent.rateCoin;
            break;
        case 83:
            addRateCoin((byte)2);
            break;
        case 84:
            addRateCoin((byte)-1);
            addWorkers(10);
            addWood(5);
            break;
        case 85:
            addWorkers(5);
            addRateFood((byte)1);
            break;
        case 86:
            addWorkers(6);
            addProgress(3);
            break;
        case 87:
            addWorkers(20);
            addProgress(8);
            break;
        }
    }

    /**
     * A shortfall spills into progress. Example: 4 workers and amount 10 give -6, so progress
     * drops by 6 (clamped at 0) and workers become 0.
     */
    private void spendWorkers(int amount) {
        workers -= amount;
        if (workers < 0) {
            addProgress(workers);
            workers = 0;
        }
    }

    // 检查是否有足够的资源
    private boolean canPlay(byte card) {
        // Uses the same number ranges as the cost deduction in playCard, so a true result means
        // the deduction cannot push the paying stock below zero.
        if (card < 31) /* Food */
            return stockFood >= cardCosts[card];
        else if (card < 60) /* Wood */
            return stockWood >= cardCosts[card];
        else /* Coin */
            return stockCoin >= cardCosts[card];
    }

    //<editor-fold defaultstate="collapsed" desc="Graphics">
    /** 游戏 Ingame 界面的绘制 */
    void paint(Graphics g) {
        // Workers
        g.setClip(columnX, 118 - workers * 2 / 5, 10, workers * 2 / 5);
        // The clip shows only the bottom workers*2/5 pixels, ending at y 118. Five sprite tiles at
        // y 20..100 fill that area, shifted by 10 pixels on alternate tiles. flip toggles an odd
        // number of times per frame, so the starting shift swaps each frame.
        for (int i = 0; i < 5; ++i) {
            g.drawImage(sprite, flip ? columnX : columnX - 10, 20 + 20 * i, Graphics.LEFT | Graphics.TOP);
            flip = !flip;
        }

        // Progress
        g.setClip(0, 0, 128, 128);
        // Maps progress 0..250 onto y 86..18. Example: progress 125 gives 86 - 125*68/250 = 86 -
        // 34 = 52.
        bar.y = 86 - progress * 68 / 250;
        bar.draw(g);

        // 绘制城镇所有属性数字，包括产能、资源、人口、进程
        g.setFont(font);
        // 产能
        g.setColor(0xff0000);
        // Rates sit right-aligned at x 24, 66 and 108, and the stocks of the same type sit at 42,
        // 84 and 126 on the same row.
        g.drawString(Integer.toString(rateFood), 24, textY, Graphics.RIGHT | Graphics.TOP);
        g.drawString(Integer.toString(rateWood), 66, textY, Graphics.RIGHT | Graphics.TOP);
        g.drawString(Integer.toString(rateCoin), 108, textY, Graphics.RIGHT | Graphics.TOP);
        // 进程
        g.drawString(Integer.toString(progress), bar.offsetX == 0 ? 9 : 119, 128, Graphics.BOTTOM | Graphics.HCENTER);
        // 资源
        g.setColor(0xffff00);
        g.drawString(Integer.toString(stockFood), 42, textY, Graphics.RIGHT | Graphics.TOP);
        g.drawString(Integer.toString(stockWood), 84, textY, Graphics.RIGHT | Graphics.TOP);
        g.drawString(Integer.toString(stockCoin), 126, textY, Graphics.RIGHT | Graphics.TOP);
        // 人口
        g.drawString(Integer.toString(workers), columnX == 24 ? 27 : 101, 128, Graphics.BOTTOM | Graphics.HCENTER);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="AI">
    /** 自动选出一张卡并打出 */
    byte pickCard() {
        // Counts failed affordability checks. A value of 3 means the first pick and both fallbacks
        // were all unaffordable.
        int count = 0;
        byte card;

        // 判定有足够多的资源去取相应类型的、可以稳定大量加属性值的卡
        if (stockFood > 900)
            card = 12;
        else if (stockWood > 900)
            card = 52;
        else if (stockCoin > 900)
            card = 65;
        else {
            // 从第 2 张开始随机取卡牌类型，资源不够时最多再往后试两张
            card = (byte)((((GameMidlet.random.nextInt()) >>> 1) % 86) + 2);
            // Trace: the first pick is unaffordable, so count goes 0 to 1 and card steps on;
            // unaffordable again, so count goes to 2 and card steps on; unaffordable a third time,
            // so the test 2 < 2 fails but the post-increment still leaves count at 3.
            while (!canPlay(card) && count++ < 2) {
                // Stepping past 87 wraps to 2, staying within the range the random pick uses.
                card++;
                if (card > 87)
                    card = 2;
            }
        }

        // 若三次都无法出牌则返回 0
        if (count == 3)
            card = 0;
        else
            playCard(card);

        // Returns 0 when nothing was played. The random pick yields 2 + (non-negative % 86), which
        // is 2..87, so 0 never stands for a real card here.
        return card;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Hand">
    void dealCard(int index) {
        // Uses the same selection as pickCard: a stock above 900 forces its matching card,
        // otherwise a random card 2..87. The result is not checked against canPlay, so cheap and
        // costly cards can both land in the hand.
        if (stockFood > 900)
            hand[index] = 12;
        else if (stockWood > 900)
            hand[index] = 52;
        else if (stockCoin > 900)
            hand[index] = 65;
        else
            hand[index] = (byte)((((GameMidlet.random.nextInt()) >>> 1) % 86) + 2);
    }

    /**
     * Must be re-run whenever stocks or the hand change, or the playable flags go stale.
     */
    void updatePlayable() {
        for (int i = 0; i < hand.length; ++i)
            playable[i] = canPlay(hand[i]);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Save/Load">
    /** 游戏存档 */
    void writeState(DataOutputStream dos) throws IOException {
        // Writes three bytes followed by five ints, an order readState must mirror. The hand and
        // playable flags are not written.
        dos.writeByte(rateFood);
        dos.writeByte(rateWood);
        dos.writeByte(rateCoin);

        dos.writeInt(stockFood);
        dos.writeInt(stockWood);
        dos.writeInt(stockCoin);

        dos.writeInt(workers);
        dos.writeInt(progress);
    }

    /**
     * Reads fields in exactly the order writeState writes them. Values are stored as read, without
     * clamping, and playable is not recomputed here.
     */
    public void readState(DataInputStream input) throws IOException {
        rateFood = input.readByte();
        rateWood = input.readByte();
        rateCoin = input.readByte();

        stockFood = input.readInt();
        stockWood = input.readInt();
        stockCoin = input.readInt();

        workers = input.readInt();
        progress = input.readInt();
    }
    //</editor-fold>

}
