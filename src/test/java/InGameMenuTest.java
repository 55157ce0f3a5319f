/*
 * Drives the in-game menu and the screens it opens by tapping keys and checking
 * GameMenu2.screenId, Game.state and the billing flow's state after each frame. Most tests start a
 * new game from the main menu first. Purchase tests force the flow's end state instead of paying,
 * so they need no network. The music test runs on the main menu and reads SoundManager's private
 * fields by reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The in-game menu, the purchase screen, the score upload, music and pause, as Game runs them.
 */
public class InGameMenuTest extends GameTestCase {
    /**
     * Values of GameMenu2.screenId that these tests expect, as the assertions below read them.
     */
    static final int MENU = 1;
    static final int EXIT_CONFIRM = 5;
    static final int SOUND = 4;
    static final int HELP = 7;
    static final int SCORE_UPLOAD = 28;

    /**
     * The cursor opens on entry 0. UP wraps it to 4, so the menu has five entries, and NUM8 from 4
     * wraps back to 0. Entry 1 closes the menu to screen 0, and a second SOFT_RIGHT closes a menu
     * the first one opened.
     */
    @Test
    public void rightSoftOpensTheMenuWhoseCursorWrapsAndReturns() {
        playNewGame();
        tap(SOFT_RIGHT);
        assertEquals(MENU, GameMenu2.screenId);
        tap(key(Canvas.UP));
        assertEquals(4, game.playScreen.cursorIndex);
        tap(Canvas.KEY_NUM8);
        assertEquals(0, game.playScreen.cursorIndex);
        tap(key(Canvas.DOWN));
        tap(Canvas.KEY_NUM5);
        assertEquals(0, GameMenu2.screenId);
        tap(SOFT_RIGHT);
        tap(SOFT_RIGHT);
        assertEquals(0, GameMenu2.screenId);
    }

    /**
     * Two steps down from entry 0 reach entry 2, which opens help on a single page. SOFT_RIGHT
     * returns to the menu. One more step down and SOFT_LEFT open the sound screen, where SOFT_LEFT
     * switches sound on after the base class switched it off.
     */
    @Test
    public void helpAndSoundEntries() {
        playNewGame();
        tap(SOFT_RIGHT);
        tap(Canvas.KEY_NUM8);
        tap(Canvas.KEY_NUM8);
        tap(key(Canvas.FIRE));
        assertEquals(HELP, GameMenu2.screenId);
        assertEquals(1, game.menu.getPageCount());
        tap(SOFT_RIGHT);
        assertEquals(MENU, GameMenu2.screenId);
        tap(Canvas.KEY_NUM8);
        tap(SOFT_LEFT);
        assertEquals(SOUND, GameMenu2.screenId);
        tap(SOFT_LEFT);
        assertTrue(SoundManager.soundEnabled);
        tap(SOFT_RIGHT);
        assertEquals(MENU, GameMenu2.screenId);
    }

    /**
     * NUM2 wraps the cursor from 0 up to 4, the exit entry. SOFT_RIGHT on the confirmation goes
     * back to the menu with the cursor still on 4. Confirming with SOFT_LEFT needs 12 frames
     * before Game.state reaches 2 with a main menu in its first state.
     */
    @Test
    public void exitConfirmsThenReturnsToANewMainMenu() throws Exception {
        playNewGame();
        tap(SOFT_RIGHT);
        tap(Canvas.KEY_NUM2);
        tap(Canvas.KEY_NUM5);
        assertEquals(EXIT_CONFIRM, GameMenu2.screenId);
        tap(SOFT_RIGHT);
        assertEquals(MENU, GameMenu2.screenId);
        tap(Canvas.KEY_NUM5);
        tap(SOFT_LEFT);
        frames(12);
        assertEquals(2, Game.state);
        assertEquals(MainMenuTest.MAIN_MENU, menuState());
    }

    /**
     * SOFT_LEFT selects entry 0 without moving the cursor. Text must show in the 20-pixel band
     * just below mid-screen, and SOFT_RIGHT leads from that screen to the exit confirmation.
     */
    @Test
    public void scoreUploadSaysItFailedAndGoesOnToTheNextScreen() {
        playNewGame();
        tap(SOFT_RIGHT);
        tap(SOFT_LEFT);
        assertEquals(SCORE_UPLOAD, GameMenu2.screenId);
        assertTrue(textIn(0, Game.SCREEN_HEIGHT / 2, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT / 2 + 20));
        tap(SOFT_RIGHT);
        assertEquals(EXIT_CONFIRM, GameMenu2.screenId);
    }

    /**
     * The second argument of setPhase decides where declining leads. With 0, SOFT_RIGHT returns
     * play (state 3) and puts the hero at (222, 272). With 1, it leaves for the main menu (state
     * 2) after 12 frames.
     */
    @Test
    public void decliningAPurchasePutsTheHeroBackOrLeavesForTheMenu() {
        playNewGame();
        game.playScreen.setPhase(0, 0);
        frames(1);
        assertEquals(4, Game.state);
        assertFalse(game.menu.isReady());
        tap(Canvas.KEY_NUM8);
        tap(SOFT_RIGHT);
        frames(1);
        assertEquals(3, Game.state);
        assertEquals(0, GameMenu2.screenId);
        assertEquals(222, game.player.getX(0));
        assertEquals(272, game.player.getY(0));
        game.playScreen.setPhase(0, 1);
        frames(1);
        tap(SOFT_RIGHT);
        frames(12);
        assertEquals(2, Game.state);
    }

    /**
     * Each SOFT_LEFT moves the billing flow through states 3, 1, 3 and then 5, and the last one
     * returns to play with screen 0. Health and the player's state stay unchanged, so nothing was
     * granted.
     */
    @Test
    public void theBillingDialogNeverPaysAndPlayGoesOn() {
        playNewGame();
        int health = heroValue(0);
        game.playScreen.setPhase(0, 1);
        frames(1);
        tap(SOFT_LEFT);
        assertEquals(3, game.flow.state);
        tap(SOFT_LEFT);
        assertEquals(1, game.flow.state);
        tap(SOFT_LEFT);
        assertEquals(3, game.flow.state);
        tap(SOFT_LEFT);
        tap(Canvas.KEY_NUM8);
        tap(SOFT_LEFT);
        assertEquals(5, game.flow.state);
        tap(SOFT_LEFT);
        frames(1);
        assertEquals(3, Game.state);
        assertEquals(0, GameMenu2.screenId);
        assertEquals(health, heroValue(0));
        assertEquals(0, game.player.currentState);
    }

    /**
     * Setting Billing.STATE_END stands in for a completed payment. The grant sets currentState to
     * 1, and loadState brings the 1 back after it is zeroed, so the grant is stored. The second
     * item, opened with health at 5, raises hero value 0 to equal value 1 and sets phase 1, which
     * 42 frames of play clear.
     */
    @Test
    public void aPaidItemIsGranted() {
        playNewGame();
        game.playScreen.setPhase(0, 0);
        frames(1);
        tap(SOFT_LEFT);
        game.flow.state = Billing.STATE_END;
        frames(1);
        assertEquals(1, game.player.currentState);
        game.player.currentState = 0;
        game.player.loadState();
        assertEquals(1, game.player.currentState);
        DataTableLoader.setStateValue(3, 0, 0, 5);
        game.flow.open(1, 0);
        game.flow.state = Billing.STATE_END;
        frames(1);
        assertEquals(heroValue(1), heroValue(0));
        assertEquals(1, GameMenu2.phase);
        Game.nextState = 3;
        frames(42);
        assertEquals(0, GameMenu2.phase);
    }

    /**
     * With sound off each frame leaves pendingMidiSound at 0, and with sound on at -1. Switching
     * sound off while track 0 plays sets currentMidiIndex to -1.
     */
    @Test
    public void musicPlaysWhileSoundIsOnAndStopsWhenSwitchedOff() throws Exception {
        assertNotNull(getClass().getResourceAsStream("/music/bg.mid"));
        assertEquals("bg.mid", ((String[]) field(SoundManager.class, "fileNames"))[0]);
        frames(1);
        assertEquals((byte) 0, field(SoundManager.class, "pendingMidiSound"));
        SoundManager.soundEnabled = true;
        frames(1);
        assertEquals((byte) -1, field(SoundManager.class, "pendingMidiSound"));
        SoundManager.currentMidiIndex = 0;
        SoundManager.soundEnabled = false;
        frames(1);
        assertEquals(-1, SoundManager.currentMidiIndex);
        assertEquals((byte) 0, field(SoundManager.class, "pendingMidiSound"));
    }

    /**
     * press holds NUM2, so hero cell 0 reads 1 while the key is down. pauseApp followed by
     * startApp sets it back to 0.
     */
    @Test
    public void pauseAndResumePutTheHeroBackToStanding() {
        playNewGame();
        press(Canvas.KEY_NUM2);
        assertEquals(1, DataTableLoader.getCellValue(3, 0, 0));
        midlet.pauseApp();
        midlet.startApp();
        assertEquals(0, DataTableLoader.getCellValue(3, 0, 0));
    }
}
