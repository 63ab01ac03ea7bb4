package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralvidor.test.Emulator;

/**
 * Plays the jungle level 22 from the game's start, driven by keys. The steps run in name order on one
 * MIDlet; a step that loses the level leaves it started again. The level (P player, d diamond, E exit,
 * b/k/h boots, knife, hammer, B/K/H what they clear, G one-way gate, M monster, p potion, t time
 * bonus, X bomb, O boulder):
 * <pre>
 * #PdddE.....#
 * #.##########
 * #.bkhBKHG.M#
 * #.##########
 * #.pt.X.O...#
 * </pre>
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest
{
	/**
	 * Raw key codes sent to the emulator for the game actions.
	 */
	static final int DOWN = -2, RIGHT = -4, FIRE = -5;

	static PykeGame game;

	@BeforeClass
	public static void startLevel() throws Exception
	{
		game = MenuDriver.start();
		// play, then the world and level selections start level 22
		for (int menu = 1; menu <= 3; menu++)
		{
			final int next = menu;
			// A key is sent only once a menu has slid in, so no press is lost during the slide.
			// The last step waits for the menus to close.
			Emulator.await("menu " + next, 20000, () -> {
				if (game.hud.isActive() && game.hud.menuId == next - 1 && MenuDriver.shown())
					Emulator.key(FIRE, 600);
				return next == 3 ? !game.hud.isActive() : game.hud.menuId == next;
			});
		}
		atStart();
	}

	static void atStart() throws Exception
	{
		// The player standing at column 1, row 1 marks the start, including after a restart.
		Emulator.await("level start", 20000, () -> !game.level.isLoading() && game.level.levelId == 22
				&& game.level.player != null && game.level.player.column == 1 && game.level.player.row == 1);
		Thread.sleep(1000); // the view opens out before keys reach the level
	}

	static Level level()
	{
		return game.level;
	}

	static void walk(int key, int steps) throws InterruptedException
	{
		// Each 350 ms key press moves the player one cell.
		for (int i = 0; i < steps; i++)
			Emulator.key(key, 350);
	}

	static Actor find(int id)
	{
		// Walks the sprites in draw order. Returns null when no sprite has that definition id.
		for (int i = 0; i < level().spriteCount; i++)
		{
			Actor a = level().sprites[level().spriteOrder[i]];
			if (a.definition.id == id)
				return a;
		}
		return null;
	}

	@Test
	public void a_itemsClearTheirObstaclesAndTheGateLetsThrough() throws Exception
	{
		walk(DOWN, 2);
		walk(RIGHT, 3);
		// The three right steps pass over b, k and h in row 3.
		assertTrue(level().hasBoots && level().hasKnife && level().hasHammer);
		walk(RIGHT, 5); // over the bush, thorns and rock, then through the one-way gate
		// Column 9 is past the gate.
		assertEquals(9, level().player.column);
	}

	@Test
	public void b_monsterHurtsThenKillsAndTheLevelStartsAgain() throws Exception
	{
		// Continues from where test a left the player, next to the monster.
		Emulator.await("hurt", 5000, () -> level().player != null && level().player.health < 100);
		atStart();
		assertEquals(100, level().player.health);
		// A restart drops the items collected before it.
		assertTrue(!level().hasBoots);
	}

	@Test
	public void c_timeBonusBombAndPushing() throws Exception
	{
		walk(DOWN, 4);
		walk(RIGHT, 1);
		int before = level().sound.score;
		walk(RIGHT, 1); // the time bonus adds 45 s
		// sound.score holds the level's time left: it falls during play (test d). The 45 s bonus
		// must raise it by more than 40000, which leaves slack for the time spent walking.
		assertTrue(level().sound.score > before + 40000);
		walk(RIGHT, 3); // over the bomb, which blasts a second later
		// Health 25 shows that the blast hit the player.
		Emulator.await("blast", 3000, () -> level().player.health == 25);
		walk(RIGHT, 1); // the boulder resting on the wall is pushed one cell
		// The boulder moves from column 7 to 8.
		assertEquals(8, find(31).column);
	}

	@Test
	public void d_runningOutOfTimeKills() throws Exception
	{
		int before = level().sound.score;
		Thread.sleep(500);
		// The time left falls while the level runs.
		assertTrue(level().sound.score < before);
		// A small value, so the time runs out within the 5 s wait.
		level().sound.score = 300;
		Emulator.await("time up", 5000, () -> level().player == null);
		atStart();
	}

	@Test
	public void e_diamondsOpenTheExitAndWinningSavesTheRecord() throws Exception
	{
		walk(RIGHT, 3);
		// Three diamonds lie on row 1, at columns 2 to 4.
		assertEquals(3, level().score);
		Actor exit = find(1);
		// Collecting them switched the exit to the action its definition indexes by score.
		assertTrue(exit.action == exit.definition.frames[exit.definition.score]);
		walk(RIGHT, 1);
		Emulator.await("results", 5000, () -> game.hud.menuId == 3);
		assertTrue(game.scores.getScoreValue(22) > 0);
		// With createIfNecessary false, opening throws unless the game has already created the
		// store.
		RecordStore store = RecordStore.openRecordStore("bdscores.sav", false);
		assertTrue(store.getNumRecords() > 0);
		// medal thresholds of the level, from /tt_times.bin
		assertTrue(game.scores.getGoldTime(22) < game.scores.getSilverTime(22));
		assertTrue(game.scores.getSilverTime(22) < game.scores.getBronzeTime(22));
	}
}
