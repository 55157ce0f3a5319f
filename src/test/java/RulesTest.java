/*
 * Tests of the play rules, driven through the static entry points of DataTableLoader, SpriteMath,
 * Turret, PlayerScreen and RecordStore and through helpers inherited from GameTestCase. Most tests
 * first call playNewGame, then set table cells or static fields, run keys, frames or ticks, and
 * assert the resulting table values, positions and screen fields. The classes under test keep
 * static state such as Turret.killCount, PlayerScreen.levelIndex and GameMenu2's message fields.
 * Each test therefore sets the values it depends on rather than relying on the order in which
 * tests run.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import engine.game.Camera;
import engine.game.Entity;

/**
 * The rules the play jobs rest on: applying table rows, the wall slide, Turret's damage, kill
 * and facing rules, PlayerScreen's level-up loop and key mapping, and the save slots.
 */
public class RulesTest extends GameTestCase {

    /**
     * Builds a standalone entity at (x, y) for tests that need no running game; every check reads
     * slot 0.
     */
    private Entity oneEntity(int x, int y) {
        Entity entity = new Entity(true);
        entity.setup(1, (byte) 3);
        entity.spawnEntity(0, x, y, 0, 0, 0, false, "", 0, 0, 0, (short) 100);
        return entity;
    }

    @Test
    public void applyingARowTurnsTheBaseByTheActionOnlyWhenSomethingChanged() {
        DataTableLoader.init(5);
        DataTableLoader.setStateSize(3, 1);
        Entity hero = oneEntity(0, 0);
        // refreshStates sets slot 0's base animation to 1. Each applied row then moves it: action
        // 1 gives 3, action 4 gives 8 and halts, and default 7 gives 14.
        DataTableLoader.refreshStates(hero, 3);
        assertEquals(1, hero.getAnimation(0));
        DataTableLoader.applyStateTo(hero, 3, 0, (byte) 1, (byte) 0);
        assertEquals(3, hero.getAnimation(0));
        DataTableLoader.applyStateTo(hero, 3, 0, (byte) 4, (byte) 2);
        assertEquals(8, hero.getAnimation(0));
        assertTrue(hero.isHalted(0));
        hero.animate(0);
        // Reapplying the same row after animate leaves the stage at 1, so an unchanged row does
        // not restart the animation.
        DataTableLoader.applyStateTo(hero, 3, 0, (byte) 4, (byte) 2);
        assertEquals(1, hero.getStage(0));
        DataTableLoader.applyStateDefault(hero, 3, 0, (byte) 7);
        assertEquals(14, hero.getAnimation(0));
        // The quiet apply keeps animation 14 but clears the halt and resets the stage to 0.
        DataTableLoader.applyStateQuiet(hero, (byte) 3, 0, (byte) 3);
        assertEquals(14, hero.getAnimation(0));
        assertFalse(hero.isHalted(0));
        assertEquals(0, hero.getStage(0));
    }

    @Test
    public void aBlockedCornerSlidesTowardTheOpenSide() {
        Camera.setMode((short) 0, 0);
        Entity e = oneEntity(100, 700);
        // The box sits straight above the entity, so the upward move of 6 is fully blocked and
        // neither coordinate changes.
        SpriteMath.moveAndResolve(e, 0, 100, 660, 112, 668, 0, -6, 1);
        assertEquals(100, e.getX(0));
        assertEquals(700, e.getY(0));
        // With the box off to the left the entity slides 2 to the right, from 100 to 98 in this
        // coordinate sense; a box on the far side slides it back the other way.
        SpriteMath.moveAndResolve(e, 0, 72, 660, 84, 668, 0, -6, 1);
        assertEquals(98, e.getX(0));
        SpriteMath.moveAndResolve(e, 0, 332, 660, 344, 668, 0, -6, 1);
        assertEquals(100, e.getX(0));
        SpriteMath.moveAndResolve(e, 0, 332, 620, 344, 636, 0, 6, 1);
        assertEquals(102, e.getX(0));
        assertEquals(700, e.getY(0));
        // The horizontal move of 3 still applies while the vertical one is blocked, and the slide
        // of 2 adds to it: 100 + 3 + 2 = 105.
        SpriteMath.moveAndResolve(e, 0, 72, 660, 84, 668, 3, -6, 1);
        assertEquals(105, e.getX(0));
        assertEquals(700, e.getY(0));
        // Nothing is in the way, so both moves apply: x becomes 105 + 3 = 108 and y becomes 700 -
        // 6 = 694.
        SpriteMath.moveAndResolve(e, 0, 200, 680, 212, 688, 3, -6, 1);
        assertEquals(108, e.getX(0));
        assertEquals(694, e.getY(0));
    }

    @Test
    public void aHitThatDoesNotBeatDefenceStillTakesOneToFour() {
        playNewGame();
        DataTableLoader.setStateValue(3, 0, 3, 1);
        faceHeldUnit(0, 200, 700);
        press(53);
        frames(11);
        // Health starts at 100 after playNewGame, so the loss is 100 minus the current value. The
        // eleven frames let the attack land, and the loss must fall in 6 to 24 without killing the
        // turret unit.
        int lost = 100 - DataTableLoader.getStateValue(1, 0, 0);
        assertTrue(lost >= 6 && lost <= 24);
        assertFalse(game.turret.isDead(0));
    }

    @Test
    public void aWideSpreadNeverHealsAndARollStaysOnItsWayToTheTarget() {
        playNewGame();
        game.turret.setDifficulty((byte) 20);
        DataTableLoader.setStateValue(3, 0, 3, 1);
        faceHeldUnit(0, 200, 700);
        DataTableLoader.setStateValue(1, 0, 0, 10000);
        press(53);
        int health = 10000;
        // Health is sampled every frame and must never rise, so no roll at difficulty 20 heals.
        for (int i = 0; i < 40; i++) {
            frames(1);
            assertTrue(DataTableLoader.getStateValue(1, 0, 0) <= health);
            health = DataTableLoader.getStateValue(1, 0, 0);
        }
        assertTrue(health < 10000);
        // approach is called twenty times because its result can vary; every result must stay
        // above the target 0 and at most the start value 10.
        for (int i = 0; i < 20; i++) {
            int value = SpriteMath.approach(10, 0);
            assertTrue(value > 0 && value <= 10);
        }
    }

    @Test
    public void killsCountAndTheTenthShowsAllCleared() {
        playNewGame();
        Turret.killCount = 8;
        // Starting from 8, this kill makes 9 and sets ammo to 1 without showing message 5. The
        // next kill reaches 10 and shows it.
        game.turret.tick(1, 1000, 0);
        assertTrue(game.turret.isDead(0));
        assertEquals(9, Turret.killCount);
        assertEquals(1, PlayerScreen.ammo);
        assertFalse(GameMenu2.messageVisible && GameMenu2.messageIndex == 5);
        game.turret.tick(1, 1000, 1);
        assertEquals(10, Turret.killCount);
        assertEquals(5, GameMenu2.messageIndex);
        game.turret.tick(0, 0, 2);
        assertEquals(300, DataTableLoader.getStateValue(1, 2, 0));
    }

    private int moveType() throws Exception {
        // Reads Turret's private static array by reflection; index 0 belongs to the one unit kept
        // by keepOnlyUnit.
        return ((int[]) field(Turret.class, "moveType"))[0];
    }

    private int moveDir() throws Exception {
        return ((int[]) field(Turret.class, "moveDir"))[0];
    }

    @Test
    public void unitsAimDownALaneLeanInAQuadrantAndWanderOutsideTheirBox() throws Exception {
        playNewGame();
        keepOnlyUnit(0);
        // The player at (205, 280) is nearly in line with the unit at (200, 300), which gives type
        // T_A0 with direction 0. Targets farther off give T_H0.
        game.turret.setTarget(0, 200, 300);
        game.player.setTarget(0, 205, 280);
        game.turret.updateUnit(0);
        assertEquals(Turret.T_A0, moveType());
        assertEquals(0, moveDir());
        game.player.setTarget(0, 300, 295);
        game.turret.updateUnit(0);
        assertEquals(Turret.T_H0, moveType());
        game.player.setTarget(0, 150, 360);
        game.turret.updateUnit(0);
        assertEquals(Turret.T_H0, moveType());
        assertTrue(moveDir() == 1 || moveDir() == 2);
        game.player.setTarget(0, 500, 300);
        game.turret.updateUnit(0);
        assertEquals(Turret.T_H0, moveType());
        game.turret.setTarget(0, 30, 300);
        game.player.setTarget(0, 0, 305);
        game.turret.tryAim(0, 2);
        assertTrue(moveDir() == 0 || moveDir() == 1);
    }

    @Test
    public void levelsRiseWhileExperienceLastsAndStopAtNinetyNine() {
        playNewGame();
        game.turret.setDifficulty((byte) 2);
        DataTableLoader.setStateValue(3, 0, 4, 15);
        int max = heroValue(1);
        // At difficulty 2 with 15 experience, collecting 10 raises the level to 3, leaves 5
        // experience, and adds 6 to both maximum and current health.
        game.player.handleAction(PlayerScreen.ACTION_COLLECT, 10);
        assertEquals(3, PlayerScreen.levelIndex);
        assertEquals(5, heroValue(4));
        assertEquals(max + 6, heroValue(1));
        assertEquals(max + 6, heroValue(0));
        game.turret.setDifficulty((byte) 98);
        // A very large gain stops the level at 99 and shows message 3.
        game.player.handleAction(PlayerScreen.ACTION_COLLECT, 5000);
        assertEquals(99, PlayerScreen.levelIndex);
        assertEquals(3, GameMenu2.messageIndex);
        int health = heroValue(0);
        // A hit of -5 at level 99 still costs exactly 1 health.
        game.player.handleAction(PlayerScreen.ACTION_HIT, -5);
        assertEquals(health - 1, heroValue(0));
    }

    @Test
    public void keysMapToWalkingAttackAndTheirReleases() {
        playNewGame();
        // Each pair maps a key to a walking direction: pressing it sets cell 0 to 1 and cell 1 to
        // the direction, and releasing it sets cell 0 back to 0.
        int[][] walks = { { 50, 0 }, { 6, 1 }, { 52, 2 }, { 5, 3 } };
        for (int[] walk : walks) {
            game.player.handleNumericKey(walk[0]);
            assertEquals(1, DataTableLoader.getCellValue(3, 0, 0));
            assertEquals(walk[1], DataTableLoader.getCellValue(3, 0, 1));
            game.player.handleKeyRelease(walk[0]);
            assertEquals(0, DataTableLoader.getCellValue(3, 0, 0));
        }
        game.player.handleNumericKey(8);
        assertEquals(4, DataTableLoader.getCellValue(3, 0, 0));
        game.player.handleStateKey(0);
        assertEquals(5, DataTableLoader.getCellValue(3, 0, 0));
        // After the fire key is released, the state key returns cell 0 to 0. It also stays 0 once
        // the default row 7 has been applied.
        game.player.handleKeyRelease(53);
        game.player.handleStateKey(0);
        assertEquals(0, DataTableLoader.getCellValue(3, 0, 0));
        DataTableLoader.applyStateDefault(game.player, 3, 0, (byte) 7);
        game.player.handleStateKey(0);
        assertEquals(0, DataTableLoader.getCellValue(3, 0, 0));
    }

    @Test
    public void slotsReadBackWhatWasSavedAndMinusOneWhenNever() {
        // A slot that was never saved reads back with -1 as its first byte.
        assertEquals(-1, RecordStore.load((byte) 1, 4)[0]);
        RecordStore.begin(5);
        RecordStore.writeByte((byte) 7);
        RecordStore.writeInt(-123456);
        RecordStore.save(RecordStore.getBuffer(), (byte) 1);
        // The second save to slot 1 replaces the first, so reading 5 bytes gives 9 as the first
        // byte.
        RecordStore.begin(1);
        RecordStore.writeByte((byte) 9);
        RecordStore.save(RecordStore.getBuffer(), (byte) 1);
        byte[] data = RecordStore.load((byte) 1, 5);
        assertEquals(9, data[0]);
        assertEquals(-1, RecordStore.load((byte) 2, 1)[0]);
        RecordStore.begin(4);
        RecordStore.writeInt(-123456);
        byte[] b = RecordStore.getBuffer();
        // toInt rebuilds the value writeInt put into the first four buffer bytes.
        assertEquals(-123456, RecordStore.toInt(b[0], b[1], b[2], b[3]));
    }
}
