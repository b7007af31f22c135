import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// New game through every track, finished by cheat code, to the final standings and top scores.
public class ChampionshipTest {
	// keypad digits of "tracker"
	private static final String TRACKER = "8722537";

	@Test
	public void newGamePlaysEveryTrackToTheTopScores() {
		final RallyChallenge midlet = HeadlessGame.start();
		final GameCanvas game = (GameCanvas) midlet.canvas;
		HeadlessGame.choose(midlet, "New game");
		// The championship is three tracks, and the final standings follow the last one.
		for (int track = 0; track < 3; ++track) {
			HeadlessGame.race(midlet);
			// the speed and rev dials are the two crops of dials.bsi
			assertNotSame(game.speedGaugeImage, game.rpmGaugeImage);
			HeadlessGame.finishRace(midlet, TRACKER);
		}
		HeadlessGame.waitForGame(midlet, 9, "the final standings");
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitForGame(midlet, 11, "the top scores");
		// 360000 is the default top-score time, so a cheat-finished championship must beat it.
		assertTrue(game.finishResults[0][1] < 360000);
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		// The test ends on the main menu, where the next test expects to start.
		HeadlessGame.waitForList(midlet, 1);
	}
}
