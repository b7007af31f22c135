import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {
	// keypad digits of "tracker"
	private static final String TRACKER = "8722537";

	private static GameCanvas game(final RallyChallenge midlet) {
		return (GameCanvas) midlet.canvas;
	}

	// from a track's intro: load the race, wait for the lights to go out, finish by cheat code
	// and go on through the end screen and the tables
	private static void raceTrack(final RallyChallenge midlet) {
		HeadlessGame.race(midlet);
		HeadlessGame.type(midlet, TRACKER);
		HeadlessGame.waitFor(() -> game(midlet).gameState == 12, "the end screen");
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitFor(() -> game(midlet).gameState == 6, "the race results");
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitFor(() -> game(midlet).gameState == 7, "the standings");
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
	}

	@Test
	public void newGamePlaysEveryTrackToTheTopScores() {
		final RallyChallenge midlet = HeadlessGame.start();
		HeadlessGame.choose(midlet, "New game");
		for (int track = 0; track < 3; ++track) {
			raceTrack(midlet);
		}
		HeadlessGame.waitFor(() -> midlet.canvas.mode == 2 && game(midlet).gameState == 9, "the final standings");
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitFor(() -> game(midlet).gameState == 11, "the top scores");
		assertTrue(game(midlet).finishResults[0][1] < 360000);
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitForList(midlet, 1);
	}
}
