/*
 * Checks that a game left mid-battle or on the map comes back in the same place after the MIDlet
 * restarts, and that continuing with nothing saved keeps the menu on screen. continueAfterRestart
 * is the path all resumes share: restart, pick the first listed player, then take menu item 1. It
 * reads the static GameMidlet.playerName and GameMidlet.instance, which the restart refills.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SaveTest {
    /** Restarts the MIDlet, chooses the player and continues. */
    private static GameMidlet continueAfterRestart() throws Exception {
        Phone.restart();
        // After the restart the left soft key brings up a List, and entry 0 must be the player 小明
        // for the name check below to pass.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.current() instanceof List);
        Phone.select(0);
        Phone.waitFor(() -> Phone.current() instanceof MainMenu);
        assertEquals("小明", GameMidlet.playerName);
        Phone.menuItem(1);
        return GameMidlet.instance;
    }

    @Test
    public void battleLeftWithTheSoftKeyContinuesAfterARestart() throws Exception {
        final BattleCanvas battle = CampaignTest.battle(CampaignTest.newGame(), true, 4);
        Phone.action(Canvas.RIGHT);
        // The snapshot is taken after the RIGHT move and before the soft key leaves the battle, so
        // the restored bytes must include that move.
        final byte[] saved = battle.saveState();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.current() instanceof MainMenu);
        final GameMidlet game = continueAfterRestart();
        Phone.waitFor(() -> Phone.current() == game.battle);
        assertArrayEquals("hands, stocks and whose turn", saved, game.battle.saveState());
        assertEquals(4, game.target);
    }

    @Test
    public void gameLeftOnTheMapContinuesOnTheMap() throws Exception {
        final BattleCanvas battle = CampaignTest.battle(CampaignTest.newGame(), true, 4);
        CampaignTest.fall(battle, "enemySide");
        // Reads the battle's private state byte by reflection and waits for 3 before pressing
        // FIRE.
        Phone.waitFor(() -> (Byte) Phone.field(battle, "state") == 3);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.current() instanceof MainMenu);
        final GameMidlet game = continueAfterRestart();
        Phone.waitFor(() -> Phone.current() == game.map);
        // Index 4 is the same target that was passed to CampaignTest.battle above.
        assertEquals(1, game.map.slotFlags[4]);
        assertFalse("the enemy's move", game.map.playerTurn);
    }

    @Test
    public void continuingWithNoSavedGameStaysOnTheMenu() throws Exception {
        Phone.toMenu("小明");
        Phone.menuItem(1);
        // No screen change is expected, so a fixed pause gives any wrong transition time to happen
        // before the check.
        Thread.sleep(300);
        assertEquals(GameMidlet.instance.menu, Phone.current());
    }
}
