/*
 * Tests card rules on Player objects built straight from a saved state, plus two battle outcomes
 * on the running phone. One phone is started for the whole class, and its BattleCanvas is shared.
 * state and player convert between a Player's writeState and readState layout and an int array,
 * and pair links two players as opponents. The pickCard test swaps GameMidlet.random for one with
 * a fixed nextInt and restores the shared one in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    private static BattleCanvas game;

    @BeforeClass
    public static void startPhone() {
        Phone.toMenu("小明");
        game = GameMidlet.instance.battle;
    }

    /** rates, stocks, workers, progress as Player.writeState keeps them */
    static int[] state(final Player player) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        player.writeState(new DataOutputStream(bytes));
        final DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        final int[] state = new int[8];
        for (int i = 0; i < 8; i++) {
            // Three rate bytes, then three stock ints, workers and progress: indexes 0 to 2 are
            // rates, 3 to 5 stocks, 6 workers and 7 progress.
            state[i] = i < 3 ? input.readByte() : input.readInt();
        }
        return state;
    }

    private static Player player(final int rate, final int stock, final int workers, final int progress) throws IOException {
        final Player player = new Player(game, GameMidlet.ownLights);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(bytes);
        // Every rate gets the same value, and so does every stock.
        for (int i = 0; i < 3; i++) {
            output.writeByte(rate);
        }
        for (int i = 0; i < 3; i++) {
            output.writeInt(stock);
        }
        output.writeInt(workers);
        output.writeInt(progress);
        player.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return player;
    }

    private static Player[] pair(final Player me, final Player opponent) {
        me.setOpponent(opponent);
        opponent.setOpponent(me);
        return new Player[] { me, opponent };
    }

    @Test
    public void playCardPaysItsCostAndClamps() throws IOException {
        Player[] p = pair(player(2, 10, 30, 25), player(2, 10, 30, 25));
        p[0].playCard((byte) 6);
        // Card 6 is paid from stock 0. The opponent's stock 1 falls from 10 and stops at 0, and
        // its stock 2 falls to 3.
        assertArrayEquals(new int[] { 2, 2, 2, 10 - Player.cardCosts[6], 10, 10, 30, 25 }, state(p[0]));
        assertArrayEquals("stocks stop at 0", new int[] { 2, 2, 2, 10, 0, 3, 30, 25 }, state(p[1]));

        // Near the caps, the three cards push stock 1 to 999 and workers and progress to 250, and
        // all three are paid from stock 2.
        p = pair(player(0, 998, 240, 245), player(0, 10, 30, 25));
        p[0].playCard((byte) 73);
        p[0].playCard((byte) 87);
        p[0].playCard((byte) 80);
        assertArrayEquals("stocks stop at 999, workers and progress at 250, rates at 0", new int[] { 0, 0, 0, 998, 999,
                998 - Player.cardCosts[73] - Player.cardCosts[87] - Player.cardCosts[80], 250, 250 }, state(p[0]));
    }

    @Test
    public void spentWorkersBeyondZeroComeOffProgress() throws IOException {
        final Player[] p = pair(player(2, 10, 30, 25), player(2, 10, 4, 10));
        p[0].playCard((byte) 14);
        // Workers 4 and progress 10 become 0 and 8: what card 14 takes beyond the 4 workers, here
        // 2, comes off progress.
        assertEquals(0, state(p[1])[6]);
        assertEquals(8, state(p[1])[7]);
        p[0].playCard((byte) 12);
        // Progress also stops at 0.
        assertEquals(0, state(p[1])[7]);
    }

    @Test
    public void pickCardTriesThreeCardsThenDiscards() throws IOException {
        final Random random = GameMidlet.random;
        try {
            GameMidlet.random = new Random() {
                public int nextInt() {
                    return 2 * 10; // card 12, costing 40 food
                }
            };
            // Card 12 can't be paid for with 10 in each stock, so pickCard returns the next card,
            // 13.
            assertEquals("the next card is tried", 13, pair(player(2, 10, 30, 25), player(2, 10, 30, 25))[0].pickCard());
            final Player broke = pair(player(2, 0, 30, 25), player(2, 10, 30, 25))[0];
            // With every stock at 0, pickCard returns 0 and the state is left as it was.
            assertEquals("nothing affordable", 0, broke.pickCard());
            assertArrayEquals(new int[] { 2, 2, 2, 0, 0, 0, 30, 25 }, state(broke));
            GameMidlet.random = new Random() {
                public int nextInt() {
                    return 2 * 85; // card 87, costing 14 coin
                }
            };
            // Card 87 costs more than the 10 in stock, so the next card tried wraps round to card
            // 2.
            assertEquals("87 wraps to 2", 2, pair(player(2, 10, 30, 25), player(2, 10, 30, 25))[0].pickCard());
            final Player[] rich = pair(player(2, 901, 30, 25), player(2, 10, 30, 25));
            // With 901 in each stock, card 12 can be paid for and is played, taking the opponent's
            // progress to 0.
            assertEquals(12, rich[0].pickCard());
            assertEquals(0, state(rich[1])[7]);
        } finally {
            // Restored in finally so that later tests don't draw from the fixed value.
            GameMidlet.random = random;
        }
    }

    @Test
    public void bothFallenComesBeforeWinOrLoss() {
        final GameMidlet midlet = CampaignTest.newGame();
        final BattleCanvas battle = CampaignTest.battle(midlet, true, 2);
        // With both sides fallen, state 5 is reached, and the map keeps slot 2 unowned and
        // rates[0] at 2.
        CampaignTest.fall(battle, "ownSide", "enemySide");
        Phone.waitFor(() -> (Byte) Phone.field(battle, "state") == 5);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        assertEquals("nothing changes", 0, midlet.map.slotFlags[2]);
        assertEquals(2, midlet.map.rates[0]);
    }

    @Test
    public void anExtraTurnCardKeepsTheTurn() {
        final GameMidlet midlet = CampaignTest.newGame();
        final BattleCanvas battle = CampaignTest.battle(midlet, true, 2);
        final Player own = CampaignTest.side(battle, "ownSide");
        // Card 25 is put in the first hand slot, and updatePlayable rechecks what can be played
        // before FIRE plays it.
        own.hand[0] = 25;
        own.updatePlayable();
        final int score = GameMidlet.score;
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> (Byte) Phone.field(battle, "state") == 2);
        Phone.waitFor(() -> (Byte) Phone.field(battle, "state") == 0);
        // The test takes the unchanged score as showing no hand-over, after the battle goes from
        // state 2 back to 0 with a new card in slot 0.
        assertEquals("no hand-over to the enemy", score, GameMidlet.score);
        assertTrue(own.hand[0] > 1);
    }
}
