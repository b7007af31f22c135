/*
 * Drives the started MIDlet through the main menu's lists and screens with key presses and checks
 * what each one shows. Every test begins and ends on the main menu, since one MIDlet serves every
 * test in the JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The menu's jobs, typed into the real MIDlet.
public class MenuTest {
	private static Object[] list(final RallyChallenge midlet) {
		return (Object[]) midlet.canvas.menuData;
	}

	@Test
	public void startUpLoadsThenShowsTheMainMenuWithoutContinue() {
		final RallyChallenge midlet = HeadlessGame.start();
		// 100 is the last value run sets during start-up loading; Continue is absent because
		// record store s cannot be read.
		assertEquals(100, midlet.gauge.getValue());
		assertArrayEquals(new String[] { "New game", "Difficulty", "Top scores", "Help", "Exit" }, (String[]) list(midlet)[1]);
	}

	@Test
	public void difficultyIsKeptAndMarkedWhenTheListOpensAgain() {
		final RallyChallenge midlet = HeadlessGame.start();
		HeadlessGame.choose(midlet, "Difficulty");
		HeadlessGame.waitForList(midlet, 2);
		assertEquals("Difficulty", list(midlet)[0]);
		assertArrayEquals(new String[] { "Easy", "Normal", "Hard" }, (String[]) list(midlet)[1]);
		HeadlessGame.choose(midlet, "Hard");
		HeadlessGame.waitForList(midlet, 1);
		// Hard is row 2 of the level list and is stored as selectedTrack; the list opens on that
		// row again, and Easy is picked last to leave 0 for later tests.
		assertEquals(2, midlet.selectedTrack);
		HeadlessGame.choose(midlet, "Difficulty");
		HeadlessGame.waitForList(midlet, 2);
		assertEquals(2, ((int[]) list(midlet)[2])[0]);
		HeadlessGame.choose(midlet, "Easy");
		HeadlessGame.waitForList(midlet, 1);
	}

	@Test
	public void helpShowsTheTextWrappedToTheScreenAndBackReturns() {
		final RallyChallenge midlet = HeadlessGame.start();
		HeadlessGame.choose(midlet, "Help");
		HeadlessGame.waitForList(midlet, 3);
		final String help = (String) list(midlet)[0];
		assertTrue(help.startsWith("Race the championship") && help.indexOf('\n') > 0);
		for (final String line : help.split("\n")) {
			// Each help line, as wrapped, is no wider than the canvas when measured in glyph
			// widths.
			assertTrue(line, midlet.canvas.textWidth(line) <= midlet.canvas.getWidth());
		}
		HeadlessGame.choose(midlet, "Back");
		HeadlessGame.waitForList(midlet, 1);
	}

	@Test
	public void topScoresShowTheDefaultsUntilAKey() {
		final RallyChallenge midlet = HeadlessGame.start();
		final GameCanvas game = (GameCanvas) midlet.canvas;
		HeadlessGame.choose(midlet, "Top scores");
		HeadlessGame.waitForGame(midlet, 11, "the top scores");
		assertArrayEquals(new int[][] { { 8, 360000 }, { 8, 360000 }, { 8, 360000 } }, game.finishResults);
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.waitForList(midlet, 1);
	}
}
