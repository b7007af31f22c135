/*
 * Checks pausing and saving a race in the started MIDlet: soft-key and phone pauses, saving on the
 * way to the main menu, Continue, the save's removal at the championship's end, and restoring
 * saves directly. Saves are compared by their first PLACE_BYTES, where the race stands, since the
 * clock values at their end change as time passes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Pausing a race, leaving it for the main menu and continuing it.
public class PauseTest {
	// a save's track, car, opponents' totals and the ten road rows ahead: where the race stands
	static final int PLACE_BYTES = 4 + 4 + 7 * 4 + 10 * 4 * 4;

	static byte[] save(final GameCanvas game) {
		// A gauge of its own leaves the MIDlet's loading gauge untouched.
		return game.saveState(new Gauge(null, false, 100, 0));
	}

	// saveState ends with raceStartTime, pauseStartTime, raceTime and elapsedTime
	private static long raceStartTime(final byte[] save) {
		return ByteBuffer.wrap(save).getLong(save.length - 24);
	}

	@Test
	public void aSoftKeyPausesAndResumeWaitsForAKeyWithoutCountingThePause() throws Exception {
		final RallyChallenge midlet = HeadlessGame.start();
		final GameCanvas game = HeadlessGame.newRace(midlet);
		HeadlessGame.press(midlet, HeadlessGame.RIGHT_SOFT);
		HeadlessGame.waitForList(midlet, 4);
		assertArrayEquals(new String[] { "Resume", "Main menu" }, (String[]) ((Object[]) game.menuData)[1]);
		assertEquals(-7, game.pressedSoftKey);
		// The start time is read during the pause; after a second of it, resuming must move it on
		// by at least that second, so the pause is not counted as race time.
		final long startedAt = raceStartTime(save(game));
		Thread.sleep(1000L);
		HeadlessGame.choose(midlet, "Resume");
		HeadlessGame.waitFor(() -> game.mode == 2, "the race");
		// Resume (state 9) only returns to game mode; the race stays paused until a key, here UP.
		assertTrue(game.paused);
		HeadlessGame.press(midlet, HeadlessGame.UP);
		HeadlessGame.waitFor(() -> !game.paused && raceStartTime(save(game)) >= startedAt + 1000L, "the clock to leave the pause out");
		HeadlessGame.leaveRace(midlet);
	}

	@Test
	public void thePhonePausingTheMidletStopsTheRaceUntilAKey() throws Exception {
		final RallyChallenge midlet = HeadlessGame.start();
		final GameCanvas game = HeadlessGame.newRace(midlet);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertTrue(game.paused);
		Thread.sleep(200L);
		final byte[] paused = save(game);
		Thread.sleep(300L);
		// Identical saves 300 ms apart show that nothing in the race moves while it is paused.
		assertArrayEquals(paused, save(game));
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitFor(() -> !game.paused && !Arrays.equals(paused, save(game)), "the race to go on");
		HeadlessGame.leaveRace(midlet);
	}

	@Test
	public void mainMenuSavesTheRaceAndContinueRestoresIt() throws Exception {
		final RallyChallenge midlet = HeadlessGame.start();
		final GameCanvas game = HeadlessGame.newRace(midlet);
		HeadlessGame.leaveRace(midlet);
		// Leaving through Main menu wrote record s, so the rebuilt main menu lists Continue
		// second.
		assertEquals("Continue", midlet.mainMenuItems[1]);
		final byte[] saved = midlet.readRecord("s");
		HeadlessGame.choose(midlet, "Continue");
		HeadlessGame.waitForGame(midlet, 4, "the race");
		// Continue loads the save into the race, and the part of it that places the race must come
		// back the same.
		assertArrayEquals(Arrays.copyOf(saved, PLACE_BYTES), Arrays.copyOf(save(game), PLACE_BYTES));
		HeadlessGame.leaveRace(midlet);
	}

	@Test
	public void theEndOfTheChampionshipDeletesTheSave() throws Exception {
		final RallyChallenge midlet = HeadlessGame.start();
		final GameCanvas game = HeadlessGame.newRace(midlet);
		HeadlessGame.leaveRace(midlet);
		HeadlessGame.choose(midlet, "Continue");
		HeadlessGame.waitForGame(midlet, 4, "the race");
		// "5tracker" finishes the race and jumps to track 5: there is no track after it
		HeadlessGame.finishRace(midlet, "58722537");
		HeadlessGame.waitForGame(midlet, 9, "the final standings");
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitForGame(midlet, 11, "the top scores");
		// By the time the top scores show, the save is gone, and Continue with it.
		assertFalse(Arrays.asList(midlet.mainMenuItems).contains("Continue"));
		try {
			midlet.readRecord("s");
			fail("the save is still there");
		} catch (RecordStoreException expected) {
		}
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitForList(midlet, 1);
	}

	@Test
	public void aSavedRaceRestoresWhereItStoodAndATruncatedSaveIsRefused() throws Exception {
		final RallyChallenge midlet = HeadlessGame.start();
		final GameCanvas game = HeadlessGame.newRace(midlet);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		Thread.sleep(200L);
		final byte[] saved = save(game);
		// Restoring the game's own save returns it to the race, state 4; with four bytes fewer,
		// reading runs out with an EOFException.
		game.restoreState(saved, new Gauge(null, false, 100, 0));
		assertArrayEquals(Arrays.copyOf(saved, PLACE_BYTES), Arrays.copyOf(save(game), PLACE_BYTES));
		assertEquals(4, game.gameState);
		try {
			game.restoreState(Arrays.copyOf(saved, saved.length - 4), new Gauge(null, false, 100, 0));
			fail("a truncated save was taken");
		} catch (EOFException expected) {
		}
		// The race is still paused by pauseApp, so a key resumes it.
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitFor(() -> !game.paused, "the race to go on");
		HeadlessGame.leaveRace(midlet);
	}
}
