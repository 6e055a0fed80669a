/*
 * Drives whole turns of the campaign on the emulated phone: it starts a new game from the menu,
 * opens battles directly through onMoveFinished, and forces sides to fall. The tests then check
 * what applyResult does to slots, rates, difficulty, the high-score table and the saved game. The
 * helpers return the running GameMidlet and BattleCanvas, read the two Player sides by field name,
 * and wait on the battle's state byte. The tests treat state 0 as ready for play, 3 as following
 * the enemy's fall, 4 as following the player's side falling, and 5 as both sides fallen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CampaignTest {
    /** A new game on the map, the player's move first. */
    static GameMidlet newGame() {
        Phone.toMenu("小明");
        Phone.menuItem(0);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        final GameMidlet game = GameMidlet.instance;
        assertTrue(game.map.playerTurn);
        return game;
    }

    /** Leaves the map and starts the battle that a walk to the target would start. */
    static BattleCanvas battle(final GameMidlet game, final boolean playerMoves, final int target) {
        // The left soft key takes the map back to the menu first, so the map is off the display
        // when the battle is opened by hand.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.current() instanceof MainMenu);
        // Set to match, so that applyResult sees the same attacker the battle was started for.
        game.map.playerTurn = playerMoves;
        game.onMoveFinished(playerMoves, target, GameScreen.pathPoints[target][2]);
        // Waits for state 0 so that tests act only on a battle that is ready for input.
        Phone.waitFor(() -> Phone.current() == game.battle && (Byte) Phone.field(game.battle, "state") == 0);
        return game.battle;
    }

    static Player side(final BattleCanvas battle, final String name) {
        return (Player) Phone.field(battle, name);
    }

    /** Plays out the battle: the side that falls has its progress and workers set to 0, then the player discards. */
    static void fall(final BattleCanvas battle, final String... names) {
        for (String name : names) {
            Phone.setField(side(battle, name), "workers", 0);
            side(battle, name).progress = 0;
        }
        Phone.action(Canvas.UP);
    }

    @Test
    public void playersMoveReachesABattleAgainstTheChosenSlot() {
        final GameMidlet game = newGame();
        // Key 1 picks the first point, so FIRE starts a battle on path point 0 in that point's
        // mode.
        Phone.key('1');
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof BattleCanvas);
        assertEquals(0, game.target);
        assertEquals(Boolean.TRUE, Phone.field(game.battle, "playerTurn"));
        assertEquals(GameScreen.pathPoints[0][2], Phone.field(game.battle, "mode"));
    }

    @Test
    public void wonBattleGivesTheSlotAndItsRate() {
        final GameMidlet game = newGame();
        final BattleCanvas battle = battle(game, true, 4);
        fall(battle, "enemySide");
        // State 3 follows the enemy side's fall; FIRE then hands the result to applyResult.
        Phone.waitFor(() -> (Byte) Phone.field(battle, "state") == 3);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        assertEquals(1, game.map.slotFlags[4]);
        // Only rates[1] rises, from 2 to 3, so point 4 is of type 1; the slot had no owner, so no
        // enemy rate drops.
        assertArrayEquals(new byte[] { 2, 3, 2, 2, 2, 2 }, game.map.rates);
        assertFalse("the enemy moves next", game.map.playerTurn);
    }

    @Test
    public void enemysMoveWalksToItsSlotAndOpensABattleItStarts() throws Exception {
        final GameMidlet game = newGame();
        // With slot 0 already the enemy's, the enemy's walk is expected to end at slot 1.
        game.map.slotFlags[0] = 2;
        game.nextTurn();
        Phone.waitFor(() -> Phone.current() instanceof BattleCanvas);
        assertEquals(1, game.target);
        assertEquals(Boolean.FALSE, Phone.field(game.battle, "playerTurn"));
        Phone.waitFor(() -> (Byte) Phone.field(game.battle, "state") == 0);
        final int[] state = RulesTest.state(side(game.battle, "enemySide"));
        // A stock sum other than 30 shows that the enemy had already played when the battle became
        // ready.
        assertFalse("the enemy played first", state[3] + state[4] + state[5] == 30);
    }

    @Test
    public void lostCastleEndsTheGameInTheHighScoreTable() {
        final GameMidlet game = newGame();
        GameMidlet.score = 12;
        // The enemy attacks point 17 and the player's side falls, a won attack on the point that
        // ends the game.
        final BattleCanvas battle = battle(game, false, 17);
        fall(battle, "ownSide");
        Phone.waitFor(() -> (Byte) Phone.field(battle, "state") == 4);
        Phone.action(Canvas.FIRE);
        final MainMenu menu = game.menu;
        Phone.waitFor(() -> Phone.current() == menu && menu.state == 1);
        assertTrue(GameMidlet.gameOver);
        final HighScoreTable table = new HighScoreTable();
        table.close();
        assertEquals("小明", table.names[table.currentIndex]);
        assertEquals(GameMidlet.score, table.scores[table.currentIndex]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> menu.state == 3);
        // After the right soft key shows menu state 3, continueGame finds the empty record saved
        // at game over and leaves the menu where it is.
        game.continueGame();
        assertEquals("the saved game is cleared", 3, menu.state);
    }

    @Test
    public void takingTheEnemyCastleRaisesDifficultyAndLaysTheMapAnew() {
        final GameMidlet game = newGame();
        // Slot 3 is marked and rates[0] raised so the test can show that laying the map anew
        // clears both.
        game.map.slotFlags[3] = 1;
        game.map.rates[0] = 5;
        final BattleCanvas battle = battle(game, true, 18);
        fall(battle, "enemySide");
        Phone.waitFor(() -> (Byte) Phone.field(battle, "state") == 3);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        assertEquals(2, GameMidlet.difficulty);
        assertEquals(0, game.map.slotFlags[3]);
        assertEquals(2, game.map.rates[0]);
    }
}
