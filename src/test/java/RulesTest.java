/*
 * Checks the game's building blocks directly, on one MIDlet and canvas started once for the class.
 * It covers text layout against the font; decoding, tinting and reshaping of sprites; fixed-point
 * maths with 1024 as one; and keypad cheat codes. It also covers a collision step driven through
 * reflection on private fields, and how the top scores are loaded and updated at the end of a
 * race.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The rules the jobs rest on, run on the canvas and MIDlet of a started game.
public class RulesTest {
	/**
	 * Every test shares these two, so values that one test sets on them, such as finishResults or
	 * gameState, stay for the tests after it.
	 */
	private static RallyChallenge midlet;
	private static GameCanvas game;

	@BeforeClass
	public static void startTheGame() {
		midlet = HeadlessGame.start();
		game = (GameCanvas) midlet.canvas;
	}

	// a .bsi sprite: palette index 0 (transparent) and 1 = (10, 20, 30); pixels as given
	private static byte[] sprite(final int width, final int height, final int... pixels) {
		// A 14-byte header comes first, then one palette index per pixel, row by row. Only the low
		// byte of each size is set, so width and height must fit in a byte, and palette entry 1
		// takes bytes 11 to 13.
		final byte[] sprite = new byte[14 + width * height];
		sprite[1] = 12;
		sprite[3] = (byte) width;
		sprite[5] = (byte) height;
		sprite[7] = 2;
		sprite[11] = 10;
		sprite[12] = 20;
		sprite[13] = 30;
		// Pixels not given stay 0, the transparent index, so sprite(3, 3) is a blank 3 by 3
		// canvas.
		for (int pixel = 0; pixel < pixels.length; ++pixel) {
			sprite[14 + pixel] = (byte) pixels[pixel];
		}
		return sprite;
	}

	private static byte[] pixels(final byte[] sprite) {
		final byte[] pixels = new byte[sprite.length - 14];
		System.arraycopy(sprite, 14, pixels, 0, pixels.length);
		return pixels;
	}

	@Test
	public void textKeepsToTheFontAndWrapsAtSpacesWithinTheWidth() {
		// A character missing from fontMap, here é, comes out as a space, while a newline already
		// in the text is kept.
		assertEquals("a b\nc", game.layoutText("a\u00e9b\nc", midlet.fontMap));
		final int width = game.textWidth("aaaa bbbb");
		// The width is exactly that of "aaaa bbbb", so "cc" wraps to a new line. A word wider than
		// the width gets a line of its own and is not broken.
		assertEquals("aaaa bbbb\ncc", game.layoutText("aaaa bbbb cc", width));
		assertEquals("aaaa\nbbbbbbbbbbbbbbbbbbbbbbbb", game.layoutText("aaaa bbbbbbbbbbbbbbbbbbbbbbbb", width));
		assertEquals("x\ny", game.layoutText("x\ny", width));
		assertEquals(2 * midlet.fontHeight, game.textHeight("aaaa\nbb"));
	}

	@Test
	public void spritesDecodeWithIndexZeroTransparentAndTintShadesThePalette() {
		final int[] argb = new int[2];
		// Index 0 decodes with alpha 0, and index 1 is opaque with red 10, green 20 and blue 30,
		// which is 0xFF0A141E.
		GameCanvas.decodeImage(sprite(2, 1, 0, 1)).getRGB(argb, 0, 2, 0, 0, 2, 1);
		assertEquals(0, argb[0] >>> 24);
		assertEquals(0xFF0A141E, argb[1]);
		final byte[] tinted = sprite(1, 1, 1);
		// tintSprite changes the palette in place and returns the same array. A shade of -50
		// halves each channel, turning 10, 20, 30 into 5, 10, 15. A shade of -150 ends at 0 rather
		// than going negative.
		assertSame(tinted, GameCanvas.tintSprite(tinted, -50));
		assertArrayEquals(new byte[] { 5, 10, 15 }, new byte[] { tinted[11], tinted[12], tinted[13] });
		final byte[] dark = GameCanvas.tintSprite(sprite(1, 1, 1), -150);
		assertArrayEquals(new byte[] { 0, 0, 0 }, new byte[] { dark[11], dark[12], dark[13] });
	}

	@Test
	public void spritesCropScaleMirrorAndTakeLines() {
		final byte[] sprite = sprite(4, 2, 0, 1, 2, 3, 4, 5, 6, 7);
		// The rows are 0 1 2 3 and 4 5 6 7. The 2 by 2 crop starting at column 1 keeps 1 2 and 5 6
		// and writes the new width into byte 3.
		final byte[] cropped = game.cropSprite(sprite, 1, 0, 2, 2);
		assertEquals(2, cropped[3]);
		assertArrayEquals(new byte[] { 1, 2, 5, 6 }, pixels(cropped));
		// Halving to 2 by 1 takes every other pixel of the first row, 0 and 2. Doubling 2 by 1 to
		// 4 by 2 repeats each pixel across and then the row down.
		assertArrayEquals(new byte[] { 0, 2 }, pixels(game.scaleSprite(sprite, 2, 1)));
		assertArrayEquals(new byte[] { 0, 0, 1, 1, 0, 0, 1, 1 }, pixels(game.scaleSprite(sprite(2, 1, 0, 1), 4, 2)));
		// Mirroring turns each row end to end.
		assertArrayEquals(new byte[] { 3, 2, 1, 0, 7, 6, 5, 4 }, pixels(GameCanvas.mirrorSprite(sprite, new int[] { 1 })));
		final byte[] canvas = sprite(3, 3);
		// The line from (0, 0) to (2, 2) in colour 1 sets (0, 0) and (1, 1). The line from (2, 0)
		// to (2, 2) in colour 2 sets (2, 0) and (2, 1).
		game.plotLineToSprite(0, 0, 2, 2, canvas, 1);
		game.plotLineToSprite(2, 0, 2, 2, canvas, 2);
		// each line stops short of its end point
		assertArrayEquals(new byte[] { 1, 0, 2, 0, 1, 2, 0, 0, 0 }, pixels(canvas));
	}

	@Test
	public void fixedPointMathsInTenthsOfA1024() {
		// With 1024 as one, 0.85 gives 870.4, which is cut to 870. The square root of 4096 (4.0)
		// is 2048 (2.0).
		assertEquals(870, GameCanvas.parseFixed("0.85"));
		assertEquals(1024, GameCanvas.parseFixed("1.0"));
		assertEquals(3072, GameCanvas.parseFixed("3"));
		assertEquals(-512, GameCanvas.parseFixed("-0.5"));
		assertEquals(2048, game.fixedSqrt(4096));
		assertEquals(0, game.fixedSqrt(0));
		assertEquals(0, game.sinFixed(0));
		// Angles are radians times 1024: 536 is about pi/6 and 1608 about pi/2. So sine gives 0.5
		// and 1.0 within 8, and arcTan of 1.0 gives pi/4, about 804.
		assertEquals(512, game.sinFixed(536), 8);
		assertEquals(1024, game.sinFixed(1608), 8);
		assertEquals(-1024, game.sinFixed(-1608), 8);
		assertEquals(1024, game.cosFixed(0), 8);
		assertEquals(0, game.cosFixed(1608), 8);
		assertEquals(0, game.arcTanFixed(0));
		assertEquals(804, game.arcTanFixed(1024), 8);
		assertEquals(-804, game.arcTanFixed(-1024), 8);
	}

	// types the keys; only the last may match
	private static int typeCheat(final String keys) {
		// -1 means no match, and the assertion fails if any key before the last one already
		// matched.
		int result = -1;
		for (final char key : keys.toCharArray()) {
			assertEquals(-1, result);
			result = game.cheatCode(key);
		}
		return result;
	}

	/**
	 * On a phone keypad "tracker" is 8722537 and "3tracker" is 38722537.
	 */
	@Test
	public void cheatCodesMatchTheLongestWordTypedOnTheKeypad() {
		// "tracker" and "3tracker" both end here: the longer wins
		assertEquals(3, typeCheat("9938722537"));
		// a match starts afresh, so the 3 before does not count again
		assertEquals(0, typeCheat("8722537"));
		// The UP key code matches no cheat.
		assertEquals(-1, game.cheatCode(HeadlessGame.UP));
	}

	private static java.lang.reflect.Field field(final String name) throws Exception {
		final java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void theCarHitsAnOpponentThatIsFarIntoTheSameSegment() throws Exception {
		HeadlessGame.newRace(midlet);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		Thread.sleep(200L);
		final int segmentStep = field("segmentStep").getInt(game);
		final int segment = field("currentSegment").getInt(game);
		final int[][] cars = (int[][]) field("opponentCars").get(game);
		// Every opponent is first moved five segments ahead, so that only opponent 0, placed next,
		// is near the player.
		for (final int[] car : cars) {
			car[2] = segment + 5;
		}
		// opponent 0 just behind the player, in the same lane, near the end of the segment
		cars[0][0] = cars[0][7] = field("carX").getInt(game);
		cars[0][1] = segmentStep - 10;
		cars[0][2] = segment;
		// A speed of 77 is what the hit hands over, checked below in engineForce as 77 << 10 =
		// 78848.
		cars[0][6] = 77;
		// The player is one unit past opponent 0, at segmentStep - 9 against segmentStep - 10.
		// timeStep is set to 0 before a single call of updateGame with no Graphics.
		field("segmentProgress").setInt(game, segmentStep - 9);
		field("timeStep").setInt(game, 0);
		final java.lang.reflect.Method step = GameCanvas.class.getDeclaredMethod("updateGame", Graphics.class);
		step.setAccessible(true);
		step.invoke(game, (Object) null);
		// a hit takes on the other car's speed
		assertEquals(77 << 10, field("engineForce").getInt(game));
		HeadlessGame.press(midlet, HeadlessGame.FIRE);
		HeadlessGame.leaveRace(midlet);
	}

	@Test
	public void aShortTopScoresRecordGivesTheDefaults() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The record holds a single 4-byte int, too short for three tracks, so loading falls back
		// to place 8 and time 360000 for each track.
		new DataOutputStream(bytes).writeInt(1);
		midlet.writeRecord("TopScores", bytes.toByteArray());
		midlet.loadTopScores(null);
		assertArrayEquals(new int[][] { { 8, 360000 }, { 8, 360000 }, { 8, 360000 } }, game.finishResults);
	}

	@Test
	public void raceEndKeepsABetterPlaceOrTimeElseShowsTheMainMenu() {
		// A lower place and a lower time are better. Place 2 beats the stored 3, while 60000 is
		// slower than 50000, so the result becomes place 2 with time 50000 and the state goes to
		// 11.
		midlet.selectedTrack = 1;
		game.finishResults[1] = new int[] { 3, 50000 };
		game.playerPosition = 2;
		game.raceTime = 60000;
		midlet.commandAction(game.raceEndCommand, game);
		assertArrayEquals(new int[] { 2, 50000 }, game.finishResults[1]);
		assertEquals(11, game.gameState);
		game.gameState = 0;
		// Same place with a faster time, so 40000 is kept.
		game.raceTime = 40000;
		midlet.commandAction(game.raceEndCommand, game);
		assertArrayEquals(new int[] { 2, 40000 }, game.finishResults[1]);
		assertEquals(11, game.gameState);
		game.gameState = 0;
		// Place 5 and 45000 are both worse, so the result is unchanged, the state stays 0 and the
		// main menu list is shown.
		game.playerPosition = 5;
		game.raceTime = 45000;
		midlet.commandAction(game.raceEndCommand, game);
		assertArrayEquals(new int[] { 2, 40000 }, game.finishResults[1]);
		assertEquals(0, game.gameState);
		HeadlessGame.waitForList(midlet, 1);
	}
}
