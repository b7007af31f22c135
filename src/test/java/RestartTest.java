/*
 * Checks that what the game writes to its record stores on Exit is read back by a new MIDlet
 * started on the same stores. Two things are checked: the result kept per track, and a race saved
 * on leaving it that Continue brings back.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

// Jobs that span a restart of the MIDlet on the same record stores.
public class RestartTest {
	@Test
	public void exitWritesTheTopScoresThatTheNextStartReads() {
		final RallyChallenge midlet = HeadlessGame.start();
		((GameCanvas) midlet.canvas).finishResults[1] = new int[] { 2, 12345 };
		HeadlessGame.choose(midlet, "Exit");
		final RallyChallenge again = HeadlessGame.restart(midlet);
		// Track 1 keeps place 2 and time 12345 from before Exit, and the other two stay at place 8
		// and 360000.
		assertArrayEquals(new int[][] { { 8, 360000 }, { 2, 12345 }, { 8, 360000 } }, ((GameCanvas) again.canvas).finishResults);
	}

	@Test
	public void continueRestoresTheSavedRaceAfterARestart() throws Exception {
		final RallyChallenge midlet = HeadlessGame.start();
		HeadlessGame.newRace(midlet);
		HeadlessGame.leaveRace(midlet);
		final byte[] saved = midlet.readRecord("s");
		HeadlessGame.choose(midlet, "Exit");
		final RallyChallenge again = HeadlessGame.restart(midlet);
		final GameCanvas game = (GameCanvas) again.canvas;
		HeadlessGame.choose(again, "Continue");
		HeadlessGame.waitForGame(again, 4, "the race");
		// Only the first PLACE_BYTES are compared: the race that Continue restored against the
		// record read before Exit.
		assertArrayEquals(Arrays.copyOf(saved, PauseTest.PLACE_BYTES), Arrays.copyOf(PauseTest.save(game), PauseTest.PLACE_BYTES));
		HeadlessGame.leaveRace(again);
	}
}
