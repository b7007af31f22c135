import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MenuTest {
	@Test
	public void startUpShowsTheMainMenu() {
		final RallyChallenge midlet = HeadlessGame.start();
		assertArrayEquals(new String[] { "New game", "Difficulty", "Top scores", "Help", "Exit" }, midlet.mainMenuItems);
	}
}
