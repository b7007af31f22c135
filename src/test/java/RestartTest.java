import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// Jobs that span a restart of the MIDlet on the same record stores.
public class RestartTest {
	@Test
	public void exitWritesTheTopScoresThatTheNextStartReads() {
		final RallyChallenge midlet = HeadlessGame.start();
		((GameCanvas) midlet.canvas).finishResults[1] = new int[] { 2, 12345 };
		HeadlessGame.choose(midlet, "Exit");
		final RallyChallenge again = HeadlessGame.restart(midlet);
		assertArrayEquals(new int[][] { { 8, 360000 }, { 2, 12345 }, { 8, 360000 } }, ((GameCanvas) again.canvas).finishResults);
	}
}
