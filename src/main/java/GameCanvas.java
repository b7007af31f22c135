/*
 * Runs a pseudo-3D racing game on a MIDP Canvas subclass. loadRace works in two phases. The first
 * reads a track file into curve, slope and roadside section tables and draws a minimap. The second
 * builds tinted, pre-scaled car and tree sprites, a fixed-point camera and the opponents. Most
 * arithmetic is 22.10 fixed point, with 1024 standing for 1.0. The run thread alternates
 * updateGame(null), which advances physics, opponents and a ten-row road window, with repaint,
 * whose paint lands in updateGame(graphics) to draw; the method is synchronized, so steps and
 * draws never interleave. Key handlers only set held flags and gameState, which the next step
 * reads, and gameState moves from intro (1) and loading (2) through countdown, racing and finish
 * (3 to 5) to the result screens (12, 6, 7, 9, 11) and exits (8, 10).
 */
import com.bsg.bsmenu2.nokias60.MenuCanvas;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As Runnable it is the body of gameThread, which showNotify starts. As SoundListener it receives
 * state events from every Sound built in loadAssets.
 */
public final class GameCanvas extends MenuCanvas implements Runnable, SoundListener {
	private Thread gameThread;
	private boolean running;
	private boolean showTrees = true;
	/**
	 * Ten cache slots, one per tint band, indexed by -tintLevel / 10, so tintLevel -35 uses slot
	 * 3. Each slot is [car model][frame]: frame 0 is the decoded original and frames 1 to 9 are
	 * copies shrinking from 90% to 10% with rising tint. releaseImages leaves these slots alone,
	 * so a later track in the same band reuses them.
	 */
	private Image[][][] carSpriteSets;
	/**
	 * Same layout as carSpriteSets for the three roadside object types. When a type's file is
	 * missing, its row shares the previous type's frames.
	 */
	private Image[][][] treeSpriteSets;
	/**
	 * Points at the cache slot for the current track's tint. Drawing code picks a frame from a
	 * row's height on screen.
	 */
	private Image[][] carFrames;
	private Image[][] treeFrames;
	private Image[] digitImages;
	/**
	 * Seven player frames chosen by 3 + lateralSpeed / ((steerLimit << 10) / 3). Index 3 is
	 * straight, 0 to 2 come from the carLeft files and 4 to 6 are their mirrored copies, so full
	 * left lock gives 0 and full right lock gives 6.
	 */
	private Image[] leftCarFrames;
	/**
	 * Index 0 comes from go.png and 1 to 3 are 18x20 cells cut from start.bsi. The countdown draws
	 * startLights[startLightIndex] while the index falls from 3 to 0.
	 */
	private Image[] startLights;
	private boolean showSky = true;
	public Image backdropImage;
	public Image trackImage;
	public Image markerLit;
	public Image markerDim;
	public Image speedGaugeImage;
	public Image rpmGaugeImage;
	public Image miniImage;
	public Image weatherImage;
	public Image finishLeftImage;
	public Image finishTopRightImage;
	public Image finishBottomRightImage;
	public Image endResultImage;
	public Image terrainImage;
	public Image finishFlagImage;
	public Image optionsImage;
	private int screenWidth;
	private int screenHeight;
	private int centerX;
	private int centerY;
	private boolean hasLightStripes;
	private boolean hasDarkStripes;
	/**
	 * Particle arrays of 90 ints: three layers of ten particles, each stored as x, y and sideways
	 * drift at layer * 30 + particle * 3.
	 */
	private int[] lightStripes;
	private int[] darkStripes;
	/**
	 * Minimap pixel positions, two ints per track unit, shifted so the highest point sits three
	 * rows below the top. A car's marker uses its segment divided by 10.
	 */
	private int[] trackPoints;
	/**
	 * Each opponent's time summed over the tracks raced so far. Only startRace, called outside
	 * state 2, clears it, so totals carry across nextTrack.
	 */
	private int[] opponentTotalTimes;
	private boolean showRoad = true;
	private boolean showCenterDashes = true;
	/**
	 * Read by the state 11 table as [track][finishing position, time in hundredths].
	 */
	public int[][] finishResults;
	/**
	 * Ten road rows in world space: left edge x, right edge x, height 0 and depth row *
	 * segmentStep. They are built once in loadRace and never change during the race.
	 */
	private int[][] segmentLocal;
	/**
	 * Camera-space values per row after cameraMatrix: left x, right x, y and depth, with depth
	 * clamped to at least cameraHeight.
	 */
	private int[][] projectedSegments;
	/**
	 * Screen coordinates per row: left x, y, right x and the same y again, so each road band is a
	 * trapezoid with level top and bottom edges.
	 */
	private int[][] screenSegments;
	/**
	 * Section tables of [value, length] pairs read from the track file: curve, slope, left object
	 * type, right object type. Phase 2 of loadRace multiplies every length by 10, so lengths count
	 * rows instead of track units.
	 */
	private int[][] curveSections;
	private int[][] hillSections;
	private int[][] leftEdgeSections;
	private int[][] rightEdgeSections;
	/**
	 * The ten rows ahead of the player, nearest first: curve, slope, left object type and right
	 * object type, where 0 means no object. The rows shift by one each time a segment boundary is
	 * crossed.
	 */
	private int[][] visibleSegments;
	/**
	 * Twelve ints per car: 0 lateral x, 1 progress within its segment, 2 segment, 3 and 4 screen x
	 * and y, 5 race time (a target that sets column 6, later the real finish time), 6 forward
	 * rate, 7 target lateral x, 8 lateral rate, 9 segments between lane changes, 10 segments since
	 * the last change, 11 sprite model.
	 */
	private int[][] opponentCars;
	/**
	 * The row chosen by carIndex supplies gripFactor, accelRate and steerLimit, in that column
	 * order.
	 */
	private int[][] carSpecs;
	/**
	 * Used with row vectors: a point (x, y, z) maps to x * m[0] + y * m[1] + z * m[2] + m[3] in
	 * each column, with each product shifted down by 10. Rows 0 to 2 rotate the y-z plane. Only
	 * row 3, the translation, changes per step.
	 */
	private int[][] cameraMatrix;
	private int[][] cameraMatrixBackup;
	private int[] quadX;
	private int[] quadY;
	/**
	 * 1 is the track intro, 2 sprite loading, 3 countdown, 4 racing, 5 finish run-out, 12 result
	 * picture, 6 race table, 7 overall table, 9 the table after a failed track load and 11 a
	 * per-track table that returns to the menu. States 8 and 10 end the run loop and fire their
	 * commands.
	 */
	public int gameState;
	public int playerPosition;
	private int focalX;
	private int focalY;
	private int carX;
	/**
	 * Distance into the current row, from 0 up to segmentStep, in the same units as segmentLocal
	 * depths. It also enters the camera translation, so rows glide rather than jump.
	 */
	private int segmentProgress;
	private int prevCarX;
	private int prevProgress;
	private int carHalfWidth;
	private int carHalfSpan;
	private int place;
	private int guardWidth;
	private int guardHalfWidth;
	/**
	 * Index of the player's row along the whole track. Reaching trackLength * 10 finishes the
	 * race.
	 */
	private int currentSegment;
	private int prevSegment;
	private int curveIndex;
	/**
	 * Rows left in the current section of each table. The counters describe the next row to be
	 * appended after visibleSegments[9], ten rows beyond the player, not the player's own row.
	 */
	private int curveRemaining;
	private int hillIndex;
	private int hillRemaining;
	private int leftEdgeIndex;
	private int leftEdgeRemaining;
	private int rightEdgeIndex;
	private int rightEdgeRemaining;
	/**
	 * Cycles through 0 to treePeriod - 1 as rows enter. Only rows entering at phase 0 carry
	 * roadside object types.
	 */
	private int treePhase;
	private int treePeriod;
	private int trackLength;
	private int horizonDistance;
	private int cameraHeight;
	private int drawStep;
	/**
	 * Signed and in 22.10 with maxSpeed as the whole part, so it spans -102400 in reverse to
	 * 102400. After a gear change it is recomputed from engineForce.
	 */
	private int speed;
	private int maxSpeed;
	/**
	 * Set each step to gripFactor / maxGear * gear * (speed / maxSpeed). It drives forward
	 * progress, curve drift, steering and the rpm needle. Top gear at full speed gives gripFactor
	 * * 1024, so engineForce / gripFactor reads as a 22.10 power fraction.
	 */
	private int engineForce;
	private int gripFactor;
	/**
	 * Steering state held within plus or minus steerLimit << 10. It selects the player sprite
	 * frame and moves carX in proportion to power.
	 */
	private int lateralSpeed;
	private int steerLimit;
	private int gear;
	private int maxGear;
	private int accelRate;
	private int brakeRate;
	private int steerRate;
	private int coastDecel;
	private int cameraAngleOffset;
	private int sinAngle;
	private int cosAngle;
	private int roadHalfWidth;
	private int segmentStep;
	private int curveFactor;
	private int distanceTravelled;
	/**
	 * Read from the track file as a signed byte. The sprite cache index -tintLevel / 10 needs
	 * values from -99 to 0, and with those values colours and sprites are scaled down by up to
	 * that percentage.
	 */
	private int tintLevel;
	private int skyColor;
	/**
	 * Near ground colour channels in 22.10. The farGround fields hold the colour at the horizon,
	 * and the ground gradient steps from far to near.
	 */
	private int groundRed;
	private int groundGreen;
	private int groundBlue;
	private int farGroundRed;
	private int farGroundGreen;
	private int farGroundBlue;
	private int roadRed;
	private int roadGreen;
	private int roadBlue;
	private int optionsWidth;
	private int optionsHeight;
	private int mapX;
	private int mapY;
	private int dialWidth;
	private int dialHeight;
	private int dialRadiusX;
	private int dialCenterX;
	private int dialCenterY;
	private int rpmWidth;
	private int rpmHeight;
	private int rpmRadiusX;
	private int rpmCenterX;
	private int rpmCenterY;
	private int opponentCount;
	private int startLightIndex;
	private int startAnimX;
	private int lastFps;
	private int frameCounter;
	private int carIndex;
	private int trackIndex;
	private int digitWidth;
	private int digitHeight;
	private int digitOffset;
	private long lastFpsTime;
	private long raceStartTime;
	private long pauseStartTime;
	/**
	 * The player's time summed over tracks, in hundredths; elapsedTime is added to it at each
	 * finish.
	 */
	public int raceTime;
	/**
	 * Current race time in hundredths of a second: wall-clock milliseconds since raceStartTime
	 * divided by 10.
	 */
	private int elapsedTime;
	public boolean throttleHeld;
	public boolean brakeHeld;
	public boolean steerLeftHeld;
	public boolean steerRightHeld;
	public boolean leftThrottleHeld;
	public boolean rightThrottleHeld;
	/**
	 * When set, run() sleeps one second before its first step. showNotify sets it in every state
	 * except the countdown.
	 */
	public boolean repaintPending;
	private boolean showFps;
	public Object[] sounds;
	private String endMessage;
	public boolean soundPlaying;
	/**
	 * Handshake between run() and paint. run sets it before repaint and polls until drawFrame
	 * clears it, so only one frame is ever pending.
	 */
	private boolean waitingForPaint;
	/**
	 * Duration of the previous frame in 1/1024 seconds: a 50 ms frame gives (50 << 10) / 1000 =
	 * 51. Every per-second rate in updateGame is multiplied by it and shifted down by 10.
	 */
	private int timeStep;
	private int renderMillis;
	private int frameMillis;
	private int pendingCheat;
	/**
	 * Scroll offsets for the result tables. Held arrow keys move them, and drawTable clamps or
	 * centres them.
	 */
	public int menuOffsetX;
	public int menuOffsetY;

	/**
	 * Sets tuning defaults: seven opponents, objects every fourth row, single-line road fill
	 * (drawStep 1), top speed 100 and five gears. It also sets 5x7 bitmap digit cells that
	 * loadRace may replace with font glyph sizes.
	 */
	public GameCanvas() {
		this.opponentCount = 7;
		this.treePeriod = 4;
		this.drawStep = 1;
		this.maxSpeed = 100;
		this.maxGear = 5;
		this.digitWidth = 5;
		this.digitHeight = 7;
		this.digitOffset = 2;
		this.showFps = false;
		this.pendingCheat = -1;
		// Each car spec is grip, acceleration and steering limit in 22.10. parseFixed("0.85")
		// gives 870, "0.7" gives 716 and "1.0" gives 1024.
		this.carSpecs = new int[][] { { parseFixed("0.85"), 76800, parseFixed("2.975") }, { parseFixed("0.7"), 102400, parseFixed("2.45") }, { parseFixed("1.0"), 51200, parseFixed("3.5") } };
		this.quadX = new int[4];
		this.quadY = new int[4];
		this.curveFactor = parseFixed("1.3");
		try {
			// A load failure is only printed and leaves miniImage null.
			this.miniImage = Image.createImage("/mini.png");
		} catch (IOException ex) { ex.printStackTrace();
		}
	}

	/**
	 * Prepares what every race shares: the two ten-slot sprite caches, the finish-screen images,
	 * screen geometry, cheat codes and the six sound clips. Each try block swallows its failure. A
	 * missing image leaves its field null, and a failing clip stops the clips after it from
	 * loading, leaving their sounds entries null.
	 */
	public final void loadAssets(final Gauge progressGauge) {
		this.carSpriteSets = new Image[10][][];
		this.treeSpriteSets = new Image[10][][];
		try {
			this.weatherImage = Image.createImage("/weather.png");
			this.finishLeftImage = Image.createImage("/finishleft.png");
			this.finishTopRightImage = Image.createImage("/finishtopright.png");
			this.finishBottomRightImage = Image.createImage("/finishbottomright.png");
		} catch (Exception ex) {
		}
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		this.centerX = this.screenWidth >> 1;
		this.centerY = this.screenHeight >> 1;
		// Registers four codes. keyPressed later passes each key to cheatCode and stores the
		// result in pendingCheat.
		this.addCheatCode("tracker");
		this.addCheatCode("3tracker");
		this.addCheatCode("4tracker");
		this.addCheatCode("5tracker");
		this.sounds = new Object[6];
		try {
			// The index order matters. playSound lets entries 0 to 2 interrupt a playing clip, and
			// updateGame plays 2 at the finish, 3 on crashes, 4 on losing a place and 5 on gaining
			// one.
			final String[] soundFiles = new String[] { "/hello.wav", "/start.wav", "/won.wav", "/crash.wav", "/passed.wav", "/passing.wav" };
			for (int index = 0; index < soundFiles.length; ++index) {
				// The buffer holds one byte, so the first loop counts the clip's length exactly.
				// The second stream then fills an array of that size, because Sound takes the
				// whole clip as one array.
				final byte[] buffer = new byte[1];
				int length = 0;
				// first pass only measures the resource length
				final InputStream countStream = this.getClass().getResourceAsStream(soundFiles[index]);
				while (countStream.read(buffer) != -1) {
					++length;
				}
				countStream.close();
				final InputStream readStream = this.getClass().getResourceAsStream(soundFiles[index]);
				final byte[] data = new byte[length];
				int position = 0;
				while (readStream.read(buffer) != -1) {
					data[position] = buffer[0];
					++position;
				}
				readStream.close();
				// Each clip reports to soundStateChanged, which clears soundPlaying.
				this.sounds[index] = new Sound(data, 5);
				((Sound) this.sounds[index]).setSoundListener(this);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Plays a clip once when sound is enabled. While another clip is flagged as playing, only
	 * clips 0 to 2 may start. Any exception, including one from a null argument, is swallowed.
	 */
	public final void playSound(final Object sound) {
		try {
			if (super.soundEnabled && (!this.soundPlaying || sound == this.sounds[0] || sound == this.sounds[1] || sound == this.sounds[2])) {
				((Sound) sound).play(1);
				this.soundPlaying = true;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Event 1 clears soundPlaying so that playSound accepts the lower-priority clips again. Other
	 * events leave the flag as it is.
	 */
	public final void soundStateChanged(final Sound sound, final int event) {
		if (event == 1) {
			this.soundPlaying = false;
		}
	}

	/**
	 * Drops per-track images so they can be collected before the next load. The sprite caches,
	 * carFrames, treeFrames and the finish-screen images stay, so the next track in the same tint
	 * band skips rebuilding sprites.
	 */
	public final void releaseImages() {
		if (this.leftCarFrames != null) {
			for (int index = 0; index < 7; ++index) {
				this.leftCarFrames[index] = null;
			}
			this.leftCarFrames = null;
		}
		if (this.startLights != null) {
			for (int index = 0; index < this.startLights.length; ++index) {
				this.startLights[index] = null;
			}
			this.startLights = null;
		}
		if (this.digitImages != null) {
			for (int index = 0; index < this.digitImages.length; ++index) {
				this.digitImages[index] = null;
			}
			this.digitImages = null;
		}
		this.backdropImage = null;
		this.trackImage = null;
		this.markerLit = null;
		this.markerDim = null;
		this.speedGaugeImage = null;
		this.rpmGaugeImage = null;
		this.finishFlagImage = null;
	}

	/**
	 * Drops every per-track array. It also clears the gameThread reference, which makes the next
	 * showNotify start a fresh thread.
	 */
	public final void releaseTrackData() {
		if (this.segmentLocal != null) {
			for (int index = 0; index < this.segmentLocal.length; ++index) {
				this.segmentLocal[index] = null;
			}
			this.segmentLocal = null;
		}
		if (this.projectedSegments != null) {
			for (int index = 0; index < this.projectedSegments.length; ++index) {
				this.projectedSegments[index] = null;
			}
			this.projectedSegments = null;
		}
		if (this.screenSegments != null) {
			for (int index = 0; index < this.screenSegments.length; ++index) {
				this.screenSegments[index] = null;
			}
			this.screenSegments = null;
		}
		if (this.curveSections != null) {
			for (int index = 0; index < this.curveSections.length; ++index) {
				this.curveSections[index] = null;
			}
			this.curveSections = null;
		}
		if (this.hillSections != null) {
			for (int index = 0; index < this.hillSections.length; ++index) {
				this.hillSections[index] = null;
			}
			this.hillSections = null;
		}
		if (this.leftEdgeSections != null) {
			for (int index = 0; index < this.leftEdgeSections.length; ++index) {
				this.leftEdgeSections[index] = null;
			}
			this.leftEdgeSections = null;
		}
		if (this.rightEdgeSections != null) {
			for (int index = 0; index < this.rightEdgeSections.length; ++index) {
				this.rightEdgeSections[index] = null;
			}
			this.rightEdgeSections = null;
		}
		if (this.visibleSegments != null) {
			for (int index = 0; index < this.visibleSegments.length; ++index) {
				this.visibleSegments[index] = null;
			}
			this.visibleSegments = null;
		}
		if (this.cameraMatrix != null) {
			for (int index = 0; index < this.cameraMatrix.length; ++index) {
				this.cameraMatrix[index] = null;
			}
			this.cameraMatrix = null;
		}
		if (this.cameraMatrixBackup != null) {
			for (int index = 0; index < this.cameraMatrixBackup.length; ++index) {
				this.cameraMatrixBackup[index] = null;
			}
			this.cameraMatrixBackup = null;
		}
		this.darkStripes = null;
		this.lightStripes = null;
		this.trackPoints = null;
		this.gameThread = null;
	}

	/**
	 * Outside state 2 this begins a new championship: track 0, cleared totals and time, phase 1 of
	 * loading. In state 2 the already-read track goes straight into its second loading phase.
	 */
	public final void startRace(final int mode, final Gauge gauge) {
		if (this.gameState != 2) {
			this.trackIndex = 0;
			this.gameState = 1;
			this.opponentTotalTimes = null;
			this.raceTime = 0;
		}
		this.loadRace(gauge);
	}

	/**
	 * A two-phase loader keyed on gameState. State 1 reads the track file, colours, backdrop and
	 * section tables and draws the minimap. State 2 builds sprites, the camera, the opponents and
	 * the row window, then leaves the game in state 3. Each phase drives the gauge up to 100.
	 */
	public final void loadRace(final Gauge gauge) {
		if (this.gameState == 1) {
			System.gc();
			try {
				// The file is read in this order: a weather byte, sky, ground and road colours as
				// ints, one skipped int, a tint byte, terrain and backdrop names as UTF strings,
				// and then four tables, each an int count followed by byte pairs.
				final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/track" + this.trackIndex + ".trk"));
				gauge.setValue(10);
				final byte weatherType = dataInputStream.readByte();
				this.hasDarkStripes = false;
				this.hasLightStripes = false;
				// Weather 1 turns on the dark particle layer and 2 the light one; any other value
				// has none.
				if (weatherType == 1) {
					this.hasDarkStripes = true;
				} else if (weatherType == 2) {
					this.hasLightStripes = true;
				}
				this.skyColor = dataInputStream.readInt();
				final int groundColor = dataInputStream.readInt();
				final int roadColor = dataInputStream.readInt();
				dataInputStream.readInt();
				this.tintLevel = dataInputStream.readByte();
				final int red = this.skyColor >> 16 & 0xFF;
				final int green = this.skyColor >> 8 & 0xFF;
				final int blue = this.skyColor & 0xFF;
				// Each sky channel grows by tintLevel percent, and negative results are floored at
				// 0. With tint -30 the factor is (-30 << 10) / 100 = -307, so red 200 becomes 200
				// + (200 * -307 >> 10) = 200 - 60 = 140.
				int tintedRed = red + (red * ((this.tintLevel << 10) / 100) >> 10);
				int tintedGreen = green + (green * ((this.tintLevel << 10) / 100) >> 10);
				int tintedBlue = blue + (blue * ((this.tintLevel << 10) / 100) >> 10);
				if (tintedRed < 0) {
					tintedRed = 0;
				}
				if (tintedGreen < 0) {
					tintedGreen = 0;
				}
				if (tintedBlue < 0) {
					tintedBlue = 0;
				}
				this.skyColor = (tintedRed << 16 | tintedGreen << 8 | tintedBlue);
				this.groundRed = ((groundColor >> 16 & 0xFF) << 10);
				this.groundGreen = ((groundColor >> 8 & 0xFF) << 10);
				this.groundBlue = ((groundColor & 0xFF) << 10);
				// The ground colour at the horizon is the ground colour scaled by the tint. Both ends
				// are kept in 22.10 so the per-row steps keep their fractions.
				this.farGroundRed = this.groundRed + (this.groundRed >> 10) * ((this.tintLevel << 10) / 100);
				this.farGroundGreen = this.groundGreen + (this.groundGreen >> 10) * ((this.tintLevel << 10) / 100);
				this.farGroundBlue = this.groundBlue + (this.groundBlue >> 10) * ((this.tintLevel << 10) / 100);
				this.roadRed = (roadColor >> 16 & 0xFF);
				this.roadGreen = (roadColor >> 8 & 0xFF);
				this.roadBlue = (roadColor & 0xFF);
				gauge.setValue(20);
				try {
					gauge.setValue(30);
					final byte[] attribData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/attrib.bsi"));
					MenuCanvas.decodeImage(this.cropSprite(attribData, 0, 0, 9, 9));
					MenuCanvas.decodeImage(this.cropSprite(attribData, 9, 0, 9, 9));
					System.gc();
					this.terrainImage = Image.createImage("/" + dataInputStream.readUTF() + ".png");
					gauge.setValue(40);
					byte[] backdropData;
					// When the named backdrop resource is missing, mountains.bsi is used instead.
					// The backdrop is tinted once here rather than on every frame.
					if ((backdropData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/" + dataInputStream.readUTF() + ".bsi"))) == null) {
						backdropData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/mountains.bsi"));
					}
					this.backdropImage = MenuCanvas.decodeImage(MenuCanvas.tintSprite(backdropData, this.tintLevel));
					System.gc();
				} catch (Exception ex) {
				}
				gauge.setValue(60);
				// Each table is an int count followed by that many signed byte pairs: the value,
				// then its length in track units.
				this.curveSections = new int[dataInputStream.readInt()][2];
				for (int section = 0; section < this.curveSections.length; ++section) {
					this.curveSections[section][0] = dataInputStream.readByte();
					this.curveSections[section][1] = dataInputStream.readByte();
				}
				this.hillSections = new int[dataInputStream.readInt()][2];
				for (int section = 0; section < this.hillSections.length; ++section) {
					this.hillSections[section][0] = dataInputStream.readByte();
					this.hillSections[section][1] = dataInputStream.readByte();
				}
				this.leftEdgeSections = new int[dataInputStream.readInt()][2];
				for (int section = 0; section < this.leftEdgeSections.length; ++section) {
					this.leftEdgeSections[section][0] = dataInputStream.readByte();
					this.leftEdgeSections[section][1] = dataInputStream.readByte();
				}
				this.rightEdgeSections = new int[dataInputStream.readInt()][2];
				for (int section = 0; section < this.rightEdgeSections.length; ++section) {
					this.rightEdgeSections[section][0] = dataInputStream.readByte();
					this.rightEdgeSections[section][1] = dataInputStream.readByte();
				}
				dataInputStream.close();
			} catch (Exception ex2) {
				// Any read failure switches to state 9, so the map stage below is skipped and the
				// run loop shows the state 9 table.
				this.gameState = 9;
			}
			gauge.setValue(70);
			if (this.gameState != 9) {
				// Only the curve table defines the track length, and the minimap gets one point
				// per unit.
				this.trackLength = 0;
				for (int section = 0; section < this.curveSections.length; ++section) {
					this.trackLength += this.curveSections[section][1];
				}
				System.gc();
				// The map spans about 80% of the screen width (819/1024) and sits centred below
				// one line of text. On a 176 px wide screen mapWidth is 140, and a 40-unit track
				// gives stepLength (138 << 10) / 40 = 3532, about 3.4 px per unit.
				final int mapWidth = this.screenWidth * 819 >> 10;
				int maxY = 1;
				this.mapX = (this.screenWidth - mapWidth) / 2;
				this.mapY = MenuCanvas.menu.fontHeight + 4;
				final int stepLength = (mapWidth - 2 << 10) / this.trackLength;
				// first pass finds where the track ends so the map can be rotated level
				int angle = 0;
				int endX = 0;
				int endY = 0;
				for (int section = 0; section < this.curveSections.length; ++section) {
					for (int step = 0; step < this.curveSections[section][1]; ++step) {
						angle += this.curveSections[section][0];
						// Multiplying by 17 turns heading units into this code's radian units. One
						// degree is about 17.9 / 1024 radian, so each curve value turns the
						// heading by roughly that many degrees per unit.
						endX += stepLength * this.cosFixed(angle * 17) >> 10;
						endY += stepLength * this.sinFixed(angle * 17) >> 10;
					}
				}
				this.trackPoints = new int[this.trackLength * 2];
				int point = 0;
				int minY = 0;
				// The trace starts at minus the end point's bearing, converted back to heading
				// units by dividing by 17. This rotates the whole map so that the finish lands
				// level with the start.
				int heading = -this.arcTanFixed((endY << 10) / endX) / 17;
				// x starts at 1024, one pixel in from the left edge. Both coordinates keep 10
				// fraction bits until they are stored.
				int x = 1024;
				int y = 0;
				for (int section = 0; section < this.curveSections.length; ++section) {
					for (int step = 0; step < this.curveSections[section][1]; ++step) {
						heading += this.curveSections[section][0];
						x += stepLength * this.cosFixed(heading * 17) >> 10;
						y += stepLength * this.sinFixed(heading * 17) >> 10;
						this.trackPoints[point * 2] = x >> 10;
						this.trackPoints[point * 2 + 1] = y >> 10;
						minY = Math.min(minY, this.trackPoints[point * 2 + 1]);
						maxY = Math.max(maxY, this.trackPoints[point * 2 + 1]);
						++point;
					}
				}
				gauge.setValue(80);
				// Three rows of margin go above the highest point, and every y is shifted so that
				// margin starts at row 0.
				minY -= 3;
				final int mapHeight = maxY - minY + 3;
				for (int index = 0; index < this.trackLength; ++index) {
					this.trackPoints[index * 2 + 1] -= minY;
				}
				// Builds a raw .bsi buffer: a 17-byte header whose bytes 2 to 5 carry width and
				// height big-endian, followed by zeroed pixels that the plotting below fills with
				// palette indices.
				final byte[] mapData = new byte[17 + mapWidth * mapHeight];
				mapData[1] = 15;
				mapData[2] = (byte) (mapWidth >> 8 & 255);
				mapData[3] = (byte) (mapWidth & 255);
				mapData[4] = (byte) (mapHeight >> 8 & 255);
				mapData[5] = (byte) (mapHeight & 255);
				mapData[6] = -61;
				mapData[7] = 3;
				mapData[11] = -1;
				mapData[12] = -1;
				mapData[13] = -1;
				// Colour 2 is drawn first as an outline: three 7-pixel bars at each end and the
				// trace offset one pixel up and one pixel down. Colour 1 then overwrites the
				// centre line and 5-pixel end ticks, so the order of these passes matters.
				this.plotLineToSprite(this.trackPoints[0] - 1, this.trackPoints[1] - 3, this.trackPoints[0] - 1, this.trackPoints[1] + 4, mapData, 2);
				this.plotLineToSprite(this.trackPoints[0], this.trackPoints[1] - 3, this.trackPoints[0], this.trackPoints[1] + 4, mapData, 2);
				this.plotLineToSprite(this.trackPoints[0] + 1, this.trackPoints[1] - 3, this.trackPoints[0] + 1, this.trackPoints[1] + 4, mapData, 2);
				for (int index = 0; index < this.trackLength - 1; ++index) {
					this.plotLineToSprite(this.trackPoints[index * 2], this.trackPoints[index * 2 + 1] - 1, this.trackPoints[(index + 1) * 2], this.trackPoints[(index + 1) * 2 + 1] - 1, mapData, 2);
					this.plotLineToSprite(this.trackPoints[index * 2], this.trackPoints[index * 2 + 1] + 1, this.trackPoints[(index + 1) * 2], this.trackPoints[(index + 1) * 2 + 1] + 1, mapData, 2);
				}
				this.plotLineToSprite(this.trackPoints[(this.trackLength - 1) * 2] - 1, this.trackPoints[(this.trackLength - 1) * 2 + 1] - 3, this.trackPoints[(this.trackLength - 1) * 2] - 1, this.trackPoints[(this.trackLength - 1) * 2 + 1] + 4, mapData, 2);
				this.plotLineToSprite(this.trackPoints[(this.trackLength - 1) * 2], this.trackPoints[(this.trackLength - 1) * 2 + 1] - 3, this.trackPoints[(this.trackLength - 1) * 2], this.trackPoints[(this.trackLength - 1) * 2 + 1] + 4, mapData, 2);
				this.plotLineToSprite(this.trackPoints[(this.trackLength - 1) * 2] + 1, this.trackPoints[(this.trackLength - 1) * 2 + 1] - 3, this.trackPoints[(this.trackLength - 1) * 2] + 1, this.trackPoints[(this.trackLength - 1) * 2 + 1] + 4, mapData, 2);
				this.plotLineToSprite(this.trackPoints[0], this.trackPoints[1] - 2, this.trackPoints[0], this.trackPoints[1] + 3, mapData, 1);
				for (int index = 0; index < this.trackLength - 1; ++index) {
					this.plotLineToSprite(this.trackPoints[index * 2], this.trackPoints[index * 2 + 1], this.trackPoints[(index + 1) * 2], this.trackPoints[(index + 1) * 2 + 1], mapData, 1);
				}
				this.plotLineToSprite(this.trackPoints[(this.trackLength - 1) * 2], this.trackPoints[(this.trackLength - 1) * 2 + 1] - 2, this.trackPoints[(this.trackLength - 1) * 2], this.trackPoints[(this.trackLength - 1) * 2 + 1] + 3, mapData, 1);
				gauge.setValue(90);
				this.trackImage = MenuCanvas.decodeImage(mapData);
				System.gc();
			}
			gauge.setValue(100);
		} else if (this.gameState == 2) {
			// Phase 2 first drops the terrain picture, which only the intro screen uses.
			this.terrainImage = null;
			System.gc();
			try {
				// The tree set for this tint band is built only once, and later tracks in the same
				// band reuse it.
				if (this.treeSpriteSets[-this.tintLevel / 10] == null) {
					this.treeSpriteSets[-this.tintLevel / 10] = new Image[3][10];
					for (int tree = 0; tree < 3; ++tree) {
						byte[] treeData;
						// The "s" variant of the tree sprites is loaded when the track has light
						// stripes or its ground colour is pure white.
						if ((treeData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/tree" + (tree + 1) + ((this.hasLightStripes || this.groundRed >> 10 == 255 && this.groundGreen >> 10 == 255 && this.groundBlue >> 10 == 255) ? "s" : "") + ".bsi"))) != null) {
							this.treeSpriteSets[-this.tintLevel / 10][tree][0] = MenuCanvas.decodeImage(treeData);
							gauge.setValue(10);
							final int width = this.treeSpriteSets[-this.tintLevel / 10][tree][0].getWidth();
							final int height = this.treeSpriteSets[-this.tintLevel / 10][tree][0].getHeight();
							int tint = this.tintLevel;
							final int tintStep = -tint / 10;
							// Frame 9 - scale gets (scale + 1) / 10 of full size, so frame 9 is
							// 10% and frame 1 is 90%. Tint runs from tintLevel at frame 9 to two
							// tenths of it at frame 1: with tintLevel -30 the step is 3, so frame
							// 9 is tinted -30 and frame 1 is -6. Frame 0 stays the untinted
							// original.
							for (int scale = 0; scale < 9; ++scale) {
								final int factor = (scale + 1 << 10) / 10;
								this.treeSpriteSets[-this.tintLevel / 10][tree][9 - scale] = MenuCanvas.decodeImage(MenuCanvas.tintSprite(this.scaleSprite(treeData, width * factor >> 10, height * factor >> 10), tint));
								tint += tintStep;
								System.gc();
								gauge.setValue(10 + (35 * factor >> 10));
							}
							System.gc();
						} else {
							// A type whose file is missing reuses the previous type's frames.
							for (int frame = 0; frame < 10; ++frame) {
								this.treeSpriteSets[-this.tintLevel / 10][tree][frame] = this.treeSpriteSets[-this.tintLevel / 10][tree - 1][frame];
							}
						}
					}
				}
				this.treeFrames = this.treeSpriteSets[-this.tintLevel / 10];
				// Car sets follow the same pattern for car0 and car1, and gauge progress continues
				// from 45.
				if (this.carSpriteSets[-this.tintLevel / 10] == null) {
					this.carSpriteSets[-this.tintLevel / 10] = new Image[2][10];
					for (int car = 0; car < 2; ++car) {
						final byte[] carData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/car" + car + ".bsi"));
						this.carSpriteSets[-this.tintLevel / 10][car][0] = MenuCanvas.decodeImage(carData);
						final int width = this.carSpriteSets[-this.tintLevel / 10][car][0].getWidth();
						final int height = this.carSpriteSets[-this.tintLevel / 10][car][0].getHeight();
						int tint = this.tintLevel;
						final int tintStep = -tint / 10;
						for (int scale = 0; scale < 9; ++scale) {
							final int factor = (scale + 1 << 10) / 10;
							this.carSpriteSets[-this.tintLevel / 10][car][9 - scale] = MenuCanvas.decodeImage(MenuCanvas.tintSprite(this.scaleSprite(carData, width * factor >> 10, height * factor >> 10), tint));
							tint += tintStep;
							System.gc();
							gauge.setValue(45 + (35 * factor >> 10));
						}
						System.gc();
					}
				}
				this.carFrames = this.carSpriteSets[-this.tintLevel / 10];
				this.leftCarFrames = new Image[7];
				// The straight frame reuses frame 0 of the selected car; turn steps 1 to 3 load
				// carLeft<carIndex><step>.
				this.leftCarFrames[3] = this.carFrames[this.carIndex][0];
				for (int turn = 1; turn < 4; ++turn) {
					final byte[] turnData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/carLeft" + this.carIndex + turn + ".bsi"));
					this.leftCarFrames[3 - turn] = MenuCanvas.decodeImage(turnData);
					// turnData is decoded for the left frame before mirrorSprite flips it in
					// place. Swapping these two lines would give two identical frames.
					this.leftCarFrames[3 + turn] = MenuCanvas.decodeImage(mirrorSprite(turnData, new int[] { 1 }));
					System.gc();
				}
				this.optionsImage = Image.createImage("/Options.png");
				this.optionsWidth = this.optionsImage.getWidth();
				this.optionsHeight = this.optionsImage.getHeight();
				// Both dials are 25x25 cells of dials.bsi. Their heights include optionsHeight so
				// that the dials sit above the soft key image, and each needle radius is 3 px
				// short of half the width.
				final byte[] dialData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/dials.bsi"));
				this.speedGaugeImage = MenuCanvas.decodeImage(this.cropSprite(dialData, 0, 0, 25, 25));
				this.dialWidth = this.speedGaugeImage.getWidth();
				this.dialHeight = this.speedGaugeImage.getHeight() + this.optionsHeight;
				this.dialRadiusX = this.dialWidth / 2 - 3;
				this.dialCenterX = this.dialWidth / 2;
				this.dialCenterY = (this.dialHeight - this.optionsHeight) / 2;
				this.rpmGaugeImage = MenuCanvas.decodeImage(this.cropSprite(dialData, 25, 0, 25, 25));
				this.rpmWidth = this.rpmGaugeImage.getWidth();
				this.rpmHeight = this.rpmGaugeImage.getHeight() + this.optionsHeight;
				this.rpmRadiusX = this.rpmWidth / 2 - 3;
				this.rpmCenterX = this.rpmWidth / 2;
				this.rpmCenterY = (this.rpmHeight - this.optionsHeight) / 2;
				System.gc();
				gauge.setValue(90);
				final byte[] startData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/start.bsi"));
				this.startLights = new Image[4];
				for (int light = 1; light < this.startLights.length; ++light) {
					this.startLights[light] = MenuCanvas.decodeImage(this.cropSprite(startData, light * 18, 0, 18, 20));
				}
				this.startLights[0] = Image.createImage("/go.png");
				this.finishFlagImage = Image.createImage("/finish.png");
				System.gc();
				final byte[] dotData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/dots.bsi"));
				this.markerLit = MenuCanvas.decodeImage(this.cropSprite(dotData, 0, 0, 7, 7));
				this.markerDim = MenuCanvas.decodeImage(this.cropSprite(dotData, 7, 0, 7, 7));
				System.gc();
				// With font digits, the 17 symbols come from the menu glyph table and the cell
				// width comes from the glyph for H. Otherwise the symbols sit 4 px apart in
				// digits.bsi and are cut digitWidth wide and 7 high.
				if (!MenuCanvas.menu.useBitmapDigits) {
					this.digitImages = new Image[17];
					final String[] symbols = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ":", "R", "S", "T", "N", "D", "H" };
					for (int symbol = 0; symbol < this.digitImages.length; ++symbol) {
						this.digitImages[symbol] = MenuCanvas.menu.glyphs[this.layoutText(symbols[symbol], MenuCanvas.menu.fontMap).charAt(0)];
					}
					this.digitWidth = MenuCanvas.menu.glyphs[this.layoutText("H", MenuCanvas.menu.fontMap).charAt(0)].getWidth();
					this.digitHeight = MenuCanvas.menu.fontHeight;
					this.digitOffset = this.digitWidth / 2;
				} else {
					final byte[] digitData = MenuCanvas.readBytes(this.getClass().getResourceAsStream("/digits.bsi"));
					this.digitImages = new Image[17];
					for (int symbol = 0; symbol < this.digitImages.length; ++symbol) {
						this.digitImages[symbol] = MenuCanvas.decodeImage(this.cropSprite(digitData, 4 * symbol, 0, this.digitWidth, 7));
					}
				}
				System.gc();
			} catch (IOException ex3) {
			}
			System.gc();
			// parseFixed("0.125") is 128, so fieldOfView is 1048576 / (((8192 - 1024) << 10) /
			// 2048) = 1048576 / 3584 = 292. lensScale is then 512 * 292 >> 10 = 146.
			final int fieldOfView = 1048576 / ((1048576 / parseFixed("0.125") - 1024 << 10) / 2048);
			final int viewAngle = 1530 - this.arcTanFixed(fieldOfView) << 1;
			final int lensScale = 512 * fieldOfView >> 10;
			// focalX and focalY turn a projected x/z or y/z ratio into pixels. On a 176 px wide
			// screen focalX is 176 * 146 = 25696.
			this.focalX = this.screenWidth * lensScale;
			this.focalY = this.screenHeight * lensScale;
			// The camera's distance, its height above the road and its tilt cameraAngleOffset come
			// from fixed angle constants and lensScale. sinAngle and cosAngle are the sine and
			// cosine of that tilt.
			final int cameraDistance = this.cosFixed(510) + lensScale;
			this.horizonDistance = cameraDistance * this.sinFixed(510) >> 10;
			this.cameraHeight = -((cameraDistance * this.cosFixed(510) >> 10) - 1024);
			this.cameraAngleOffset = (viewAngle >> 1) - (this.arcTanFixed((-this.cameraHeight << 10) / this.horizonDistance) + viewAngle - 1530);
			this.sinAngle = this.sinFixed(-this.cameraAngleOffset);
			this.cosAngle = this.cosFixed(-this.cameraAngleOffset);
			// Rows 1 and 2 rotate y and z by -cameraAngleOffset. Row 3 is the camera position
			// pushed through the same rotation, and updateGame rebuilds it each step from carX and
			// segmentProgress.
			this.cameraMatrix = new int[][] { { 1024, 0, 0, 0 }, { 0, this.cosAngle, this.sinAngle, 0 }, { 0, -this.sinAngle, this.cosAngle, 0 }, { 0, (-this.horizonDistance * this.cosAngle >> 10) + (-this.cameraHeight * -this.sinAngle >> 10), (-this.horizonDistance * this.sinAngle >> 10) + (-this.cameraHeight * this.cosAngle >> 10), 1024 } };
			// A separate copy with its own row arrays; afterwards only its x translation is
			// updated.
			this.cameraMatrixBackup = new int[][] { { this.cameraMatrix[0][0], this.cameraMatrix[0][1], this.cameraMatrix[0][2], this.cameraMatrix[0][3] }, { this.cameraMatrix[1][0], this.cameraMatrix[1][1], this.cameraMatrix[1][2], this.cameraMatrix[1][3] }, { this.cameraMatrix[2][0], this.cameraMatrix[2][1], this.cameraMatrix[2][2], this.cameraMatrix[2][3] }, { this.cameraMatrix[3][0], this.cameraMatrix[3][1], this.cameraMatrix[3][2], this.cameraMatrix[3][3] } };
			this.gripFactor = this.carSpecs[this.carIndex][0];
			this.accelRate = this.carSpecs[this.carIndex][1];
			this.steerLimit = this.carSpecs[this.carIndex][2];
			// Braking removes half of top speed per second and coasting an eighth. With a timeStep
			// of 51 that is 2550 and 637 per frame.
			this.brakeRate = (this.maxSpeed << 10) / 2;
			// The steering rate equals the lock. For car 0 (steerLimit 3046) with 50 ms frames,
			// lateralSpeed climbs 155346 per frame and reaches 3046 << 10 in about 20 frames.
			this.steerRate = this.steerLimit;
			this.coastDecel = (this.maxSpeed << 10) / 8;
			// Converts the straight car sprite's pixel width into road units. A 30 px sprite with
			// focalX 25696 gives (30 << 20) / 25696 = 1224, and times 102 >> 10 that is 121.
			this.carHalfWidth = (this.leftCarFrames[3].getWidth() << 20) / this.focalX * parseFixed("0.1") >> 10;
			this.carHalfSpan = this.carHalfWidth / 2;
			// The roadside hit width uses the first object type's nearest frame, scaled by 0.15
			// and by the same 0.1 factor.
			this.guardWidth = (this.treeFrames[0][0].getWidth() << 10) * parseFixed("0.15") / this.focalX * parseFixed("0.1") >> 10;
			this.guardHalfWidth = this.guardWidth / 2;
			this.segmentLocal = new int[10][4];
			this.projectedSegments = new int[10][4];
			this.screenSegments = new int[10][4];
			// The road half width is 6, 5 or 4 car half widths for selectedTrack 0, 1 or 2.
			this.roadHalfWidth = this.carHalfWidth * (6 - MenuCanvas.menu.selectedTrack);
			// One row is 1024 / 9 = 113 units deep, so the ten rows reach a depth of 9 * 113 =
			// 1017.
			this.segmentStep = parseFixed("1") / 9;
			for (int segment = 0; segment < 10; ++segment) {
				this.segmentLocal[segment][0] = -this.roadHalfWidth;
				this.segmentLocal[segment][1] = this.roadHalfWidth;
				this.segmentLocal[segment][2] = 0;
				this.segmentLocal[segment][3] = segment * this.segmentStep;
			}
			// Lengths are multiplied in place, so this phase needs tables freshly read by phase 1.
			// Running it twice on the same tables would stretch every section again.
			for (int section = 0; section < this.curveSections.length; ++section) {
				this.curveSections[section][1] *= 10;
			}
			for (int section = 0; section < this.hillSections.length; ++section) {
				this.hillSections[section][1] *= 10;
			}
			for (int section = 0; section < this.leftEdgeSections.length; ++section) {
				this.leftEdgeSections[section][1] *= 10;
			}
			for (int section = 0; section < this.rightEdgeSections.length; ++section) {
				this.rightEdgeSections[section][1] *= 10;
			}
			// Counters start at each table's first section. The loop below consumes ten rows,
			// leaving them pointing at the row after visibleSegments[9].
			this.curveIndex = 0;
			this.curveRemaining = this.curveSections[this.curveIndex][1];
			this.hillIndex = 0;
			this.hillRemaining = this.hillSections[this.hillIndex][1];
			this.leftEdgeIndex = 0;
			this.leftEdgeRemaining = this.leftEdgeSections[this.leftEdgeIndex][1];
			this.rightEdgeIndex = 0;
			this.rightEdgeRemaining = this.rightEdgeSections[this.rightEdgeIndex][1];
			this.treePhase = 0;
			this.visibleSegments = new int[10][4];
			// Fills the first 10 rows from the section tables. Trees and posts appear only on
			// every treePeriod-th (4th) row.
			for (int segment = 0; segment < 10; ++segment) {
				this.visibleSegments[segment][0] = this.curveSections[this.curveIndex][0];
				--this.curveRemaining;
				if (this.curveRemaining == 0) {
					++this.curveIndex;
					this.curveRemaining = this.curveSections[this.curveIndex][1];
				}
				this.visibleSegments[segment][1] = this.hillSections[this.hillIndex][0];
				--this.hillRemaining;
				if (this.hillRemaining == 0) {
					++this.hillIndex;
					this.hillRemaining = this.hillSections[this.hillIndex][1];
				}
				++this.treePhase;
				if (this.treePhase == this.treePeriod) {
					this.treePhase = 0;
				}
				if (this.treePhase == 0) {
					this.visibleSegments[segment][2] = this.leftEdgeSections[this.leftEdgeIndex][0];
				}
				--this.leftEdgeRemaining;
				if (this.leftEdgeRemaining == 0) {
					++this.leftEdgeIndex;
					this.leftEdgeRemaining = this.leftEdgeSections[this.leftEdgeIndex][1];
				}
				if (this.treePhase == 0) {
					this.visibleSegments[segment][3] = this.rightEdgeSections[this.rightEdgeIndex][0];
				}
				--this.rightEdgeRemaining;
				if (this.rightEdgeRemaining == 0) {
					++this.rightEdgeIndex;
					this.rightEdgeRemaining = this.rightEdgeSections[this.rightEdgeIndex][1];
				}
			}
			// Every opponent uses sprite model 1.
			final int[] carModels = { 1, 1, 1, 1, 1, 1, 1 };
			this.opponentCars = new int[this.opponentCount][12];
			if (this.opponentTotalTimes == null) {
				this.opponentTotalTimes = new int[this.opponentCount];
			}
			// Odd-numbered opponents start in the right half-lane and even ones in the left.
			// Segment opponentCount - car staggers them ahead of the player: with seven cars, car
			// 0 starts on row 7 and car 6 on row 1.
			for (int car = 0; car < this.opponentCount; ++car) {
				if ((car & 0x1) > 0) {
					this.opponentCars[car][0] = this.roadHalfWidth / 2;
				} else {
					this.opponentCars[car][0] = -this.roadHalfWidth / 2;
				}
				this.opponentCars[car][2] = this.opponentCount - car;
				// Column 5 starts as (trackLength << 10) divided by a difficulty factor, plus car
				// * 10, minus the random term. Ignoring that term, selectedTrack 0 on a 40-unit
				// track gives 40960 / 512 = 80 for car 0, and column 6 is then 40960 / 80 = 512
				// progress units per second. Larger factors give faster cars.
				switch (MenuCanvas.menu.selectedTrack) {
				case 0: {
					this.opponentCars[car][5] = (this.trackLength << 10) / parseFixed("0.5") + car * 10 - this.random(5);
					break;
				}
				case 1: {
					this.opponentCars[car][5] = (this.trackLength << 10) / parseFixed("0.6") + car * 10 - this.random(5);
					break;
				}
				case 2: {
					this.opponentCars[car][5] = (this.trackLength << 10) / parseFixed("0.7") + car * 10 - this.random(5);
					break;
				}
				default:
					break;
				}
				this.opponentCars[car][6] = (this.trackLength << 10) / this.opponentCars[car][5];
				this.opponentCars[car][7] = this.opponentCars[car][0];
				// Lane changes come every 5 + random(5) segments, counted in column 10.
				this.opponentCars[car][9] = 5 + this.random(5);
				this.opponentCars[car][11] = carModels[car];
			}
			// Dark particles all share one drift, random(2) - 1, multiplied by layer + 1 so that
			// nearer layers slide faster. Light particles each get their own random drift.
			if (this.hasDarkStripes) {
				this.darkStripes = new int[90];
				final int drift = this.random(2) - 1;
				for (int layer = 0; layer < 3; ++layer) {
					for (int flake = 0; flake < 10; ++flake) {
						this.darkStripes[layer * 10 * 3 + flake * 3] = this.random(this.screenWidth);
						this.darkStripes[layer * 10 * 3 + flake * 3 + 1] = this.random(this.screenHeight);
						this.darkStripes[layer * 10 * 3 + flake * 3 + 2] = drift * (layer + 1);
					}
				}
			}
			if (this.hasLightStripes) {
				this.lightStripes = new int[90];
				for (int layer = 0; layer < 3; ++layer) {
					for (int flake = 0; flake < 10; ++flake) {
						this.lightStripes[layer * 10 * 3 + flake * 3] = this.random(this.screenWidth);
						this.lightStripes[layer * 10 * 3 + flake * 3 + 1] = this.random(this.screenHeight);
						this.lightStripes[layer * 10 * 3 + flake * 3 + 2] = this.random(layer + 1 << 1) - (layer + 1);
					}
				}
			}
			// The player starts in the right half-lane at row 0. It shows as 8th until the first
			// step counts the cars ahead.
			this.carX = this.roadHalfWidth / 2;
			this.segmentProgress = 0;
			this.currentSegment = 0;
			this.engineForce = 0;
			this.lateralSpeed = 0;
			this.gear = 1;
			this.speed = 0;
			this.place = 8;
			// One racing step at zero speed fills the camera, screenSegments and opponent screen
			// positions, so the countdown has a picture. That step also set raceStartTime, which
			// is cleared again below so the clock starts only when racing begins.
			this.gameState = 4;
			this.updateGame(null);
			this.startLightIndex = 3;
			this.startAnimX = 0;
			this.distanceTravelled = 0;
			this.gameState = 3;
			gauge.setValue(100);
			this.lastFpsTime = System.currentTimeMillis();
			this.raceStartTime = 0L;
			this.pauseStartTime = 0L;
			this.elapsedTime = 0;
		}
		System.gc();
		System.out.println(Runtime.getRuntime().freeMemory());
	}

	/**
	 * Moves on to the next track with one opponent fewer. It frees the previous track's images and
	 * arrays first and restarts at phase 1.
	 */
	public final void nextTrack(final Gauge gauge) {
		this.releaseImages();
		this.releaseTrackData();
		++this.trackIndex;
		--this.opponentCount;
		this.gameState = 1;
		this.loadRace(gauge);
	}

	/**
	 * Writes the state as big-endian ints and longs: trackIndex, carIndex, each opponent total,
	 * the 40 row values, 12 values per car, then the scalar race state and timers. restoreState
	 * reads in the same order, so both lists must change together. An IOException yields null.
	 */
	public final byte[] saveState(final Gauge gauge) {
		byte[] byteArray = null;
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			gauge.setValue(10);
			dataOutputStream.writeInt(this.trackIndex);
			dataOutputStream.writeInt(this.carIndex);
			for (int car = 0; car < this.opponentTotalTimes.length; ++car) {
				dataOutputStream.writeInt(this.opponentTotalTimes[car]);
			}
			gauge.setValue(30);
			for (int segment = 0; segment < this.visibleSegments.length; ++segment) {
				for (int value = 0; value < this.visibleSegments[segment].length; ++value) {
					dataOutputStream.writeInt(this.visibleSegments[segment][value]);
				}
			}
			gauge.setValue(50);
			for (int car = 0; car < this.opponentCars.length; ++car) {
				for (int value = 0; value < this.opponentCars[car].length; ++value) {
					dataOutputStream.writeInt(this.opponentCars[car][value]);
				}
			}
			gauge.setValue(70);
			dataOutputStream.writeInt(this.gameState);
			dataOutputStream.writeInt(this.playerPosition);
			dataOutputStream.writeInt(this.carX);
			dataOutputStream.writeInt(this.segmentProgress);
			dataOutputStream.writeInt(this.prevCarX);
			dataOutputStream.writeInt(this.prevProgress);
			dataOutputStream.writeInt(this.place);
			dataOutputStream.writeInt(this.currentSegment);
			dataOutputStream.writeInt(this.prevSegment);
			dataOutputStream.writeInt(this.curveIndex);
			dataOutputStream.writeInt(this.curveRemaining);
			dataOutputStream.writeInt(this.hillIndex);
			dataOutputStream.writeInt(this.hillRemaining);
			dataOutputStream.writeInt(this.leftEdgeIndex);
			dataOutputStream.writeInt(this.leftEdgeRemaining);
			dataOutputStream.writeInt(this.rightEdgeIndex);
			dataOutputStream.writeInt(this.rightEdgeRemaining);
			dataOutputStream.writeInt(this.treePhase);
			dataOutputStream.writeInt(this.speed);
			dataOutputStream.writeInt(this.gear);
			dataOutputStream.writeInt(this.lateralSpeed);
			dataOutputStream.writeInt(this.distanceTravelled);
			dataOutputStream.writeLong(this.raceStartTime);
			dataOutputStream.writeLong(this.pauseStartTime);
			dataOutputStream.writeInt(this.raceTime);
			dataOutputStream.writeInt(this.elapsedTime);
			byteArray = byteArrayOutputStream.toByteArray();
			gauge.setValue(90);
		} catch (IOException ex) {
		}
		return byteArray;
	}

	/**
	 * Reloads the saved track by running both loading phases, then overwrites the fresh arrays and
	 * scalars from the stream. A final step rebuilds the projection. Array sizes come from the
	 * reload, so they must match what was saved, and a short stream throws.
	 */
	public final void restoreState(final byte[] array, final Gauge gauge) throws Exception {
		final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
		this.trackIndex = dataInputStream.readInt();
		this.carIndex = dataInputStream.readInt();
		this.gameState = 1;
		this.loadRace(gauge);
		this.gameState = 2;
		this.loadRace(gauge);
		for (int car = 0; car < this.opponentTotalTimes.length; ++car) {
			this.opponentTotalTimes[car] = dataInputStream.readInt();
		}
		for (int segment = 0; segment < this.visibleSegments.length; ++segment) {
			for (int value = 0; value < this.visibleSegments[segment].length; ++value) {
				this.visibleSegments[segment][value] = dataInputStream.readInt();
			}
		}
		for (int car = 0; car < this.opponentCars.length; ++car) {
			for (int value = 0; value < this.opponentCars[car].length; ++value) {
				this.opponentCars[car][value] = dataInputStream.readInt();
			}
		}
		this.gameState = dataInputStream.readInt();
		this.playerPosition = dataInputStream.readInt();
		this.carX = dataInputStream.readInt();
		this.segmentProgress = dataInputStream.readInt();
		this.prevCarX = dataInputStream.readInt();
		this.prevProgress = dataInputStream.readInt();
		this.place = dataInputStream.readInt();
		this.currentSegment = dataInputStream.readInt();
		this.prevSegment = dataInputStream.readInt();
		this.curveIndex = dataInputStream.readInt();
		this.curveRemaining = dataInputStream.readInt();
		this.hillIndex = dataInputStream.readInt();
		this.hillRemaining = dataInputStream.readInt();
		this.leftEdgeIndex = dataInputStream.readInt();
		this.leftEdgeRemaining = dataInputStream.readInt();
		this.rightEdgeIndex = dataInputStream.readInt();
		this.rightEdgeRemaining = dataInputStream.readInt();
		this.treePhase = dataInputStream.readInt();
		this.speed = dataInputStream.readInt();
		this.gear = dataInputStream.readInt();
		this.lateralSpeed = dataInputStream.readInt();
		this.distanceTravelled = dataInputStream.readInt();
		this.raceStartTime = dataInputStream.readLong();
		this.pauseStartTime = dataInputStream.readLong();
		this.raceTime = dataInputStream.readInt();
		this.elapsedTime = dataInputStream.readInt();
		this.updateGame(null);
	}

	/**
	 * Outside mode 2 the menu handles visibility. In the game it replays the start clip during the
	 * countdown and otherwise asks run() for a one-second wait. A live thread is reused by setting
	 * running again, and an existing thread while paused blocks a new start.
	 */
	public final void showNotify() {
		if (super.mode != 2) {
			super.showNotify();
			return;
		}
		if (this.gameState != 3) {
			this.repaintPending = true;
		} else {
			this.playSound(this.sounds[1]);
		}
		if (this.gameThread != null && (this.running || super.paused || this.gameThread.isAlive())) {
			if (this.gameThread.isAlive()) {
				this.running = true;
			}
			return;
		}
		this.gameThread = new Thread(this);
		this.running = true;
		this.gameThread.start();
	}

	/**
	 * Records when play stopped, but only while a race clock is running and no pause is already
	 * open. The next racing step moves raceStartTime forward by the gap, so paused time is not
	 * counted.
	 */
	public final void hideNotify() {
		if (this.raceStartTime != 0L && this.pauseStartTime == 0L) {
			this.pauseStartTime = System.currentTimeMillis();
		}
		this.running = false;
	}

	/**
	 * Draws the current state, then releases run()'s wait for this frame.
	 */
	public final void drawFrame(final Graphics graphics) {
		this.updateGame(graphics);
		this.waitingForPaint = false;
	}

	public final void paint(final Graphics graphics) {
		if (super.mode != 2) {
			super.paint(graphics);
			return;
		}
		this.drawFrame(graphics);
	}

	// a null graphics advances the simulation, otherwise the current state is drawn
	private final synchronized void updateGame(final Graphics graphics) {
		// Being synchronized, steps from run() and draws from paint never interleave on the shared
		// arrays. State 1 has nothing to step.
		if (graphics == null) {
			if (this.gameState == 1) {
				return;
			}
			if (this.gameState == 3) {
				// The countdown image slides across one screen width per second. Each full
				// crossing shows the next image, and after the go image (index 0) the race starts
				// in state 4.
				this.startAnimX += this.screenWidth * this.timeStep >> 10;
				if (this.startAnimX >= this.screenWidth) {
					this.startAnimX = 0;
					--this.startLightIndex;
					if (this.startLightIndex == -1) {
						this.gameState = 4;
					}
				}
				// Particles keep moving during the countdown. Dark ones fall 4, 8 or 12 px per
				// step by layer and wrap at the screen edges; light ones fall 1 to 3 px.
				if (this.hasDarkStripes) {
					for (int layer = 0; layer < 3; ++layer) {
						for (int flake = 0; flake < 10; ++flake) {
							this.darkStripes[layer * 10 * 3 + flake * 3 + 1] += (layer + 1) * 4;
							if (this.darkStripes[layer * 10 * 3 + flake * 3 + 1] > this.screenHeight) {
								this.darkStripes[layer * 10 * 3 + flake * 3 + 1] -= this.screenHeight;
							}
							this.darkStripes[layer * 10 * 3 + flake * 3] += this.darkStripes[layer * 10 * 3 + flake * 3 + 2];
							if (this.darkStripes[layer * 10 * 3 + flake * 3] > this.screenWidth) {
								this.darkStripes[layer * 10 * 3 + flake * 3] -= this.screenWidth;
							} else if (this.darkStripes[layer * 10 * 3 + flake * 3] < 0) {
								this.darkStripes[layer * 10 * 3 + flake * 3] += this.screenWidth;
							}
						}
					}
				}
				if (this.hasLightStripes) {
					for (int layer = 0; layer < 3; ++layer) {
						for (int flake = 0; flake < 10; ++flake) {
							this.lightStripes[layer * 10 * 3 + flake * 3 + 1] += layer + 1;
							if (this.lightStripes[layer * 10 * 3 + flake * 3 + 1] > this.screenHeight) {
								this.lightStripes[layer * 10 * 3 + flake * 3 + 1] -= this.screenHeight;
							}
							this.lightStripes[layer * 10 * 3 + flake * 3] += this.lightStripes[layer * 10 * 3 + flake * 3 + 2];
							if (this.lightStripes[layer * 10 * 3 + flake * 3] > this.screenWidth) {
								this.lightStripes[layer * 10 * 3 + flake * 3] -= this.screenWidth;
							} else if (this.lightStripes[layer * 10 * 3 + flake * 3] < 0) {
								this.lightStripes[layer * 10 * 3 + flake * 3] += this.screenWidth;
							}
						}
					}
					return;
				}
			} else {
				if (this.gameState == 4) {
					if (this.pendingCheat != -1) {
						if (this.pendingCheat > 0) {
							this.trackIndex = this.pendingCheat;
						}
						this.pendingCheat = -1;
						this.gameState = 5;
						final int[][] cars = new int[this.opponentCount + 1][12];
						for (int car = 0; car < this.opponentCount; ++car) {
							for (int value = 0; value < this.opponentCars[car].length; ++value) {
								cars[car][value] = this.opponentCars[car][value];
							}
						}
						cars[this.opponentCount][0] = this.carX;
						cars[this.opponentCount][1] = this.prevProgress;
						cars[this.opponentCount][2] = this.prevSegment;
						cars[this.opponentCount][6] = this.gripFactor;
						cars[this.opponentCount][7] = cars[this.opponentCount][0];
						cars[this.opponentCount][9] = 5 + this.random(5);
						cars[this.opponentCount][11] = this.carIndex;
						this.opponentCars = cars;
						++this.opponentCount;
						this.startAnimX = 0;
						this.raceTime += this.elapsedTime;
						this.playerPosition = 1;
						for (int car = 0; car < this.opponentTotalTimes.length; ++car) {
							// Same finish handling as when the last segment is crossed below. Here
							// it is triggered by pendingCheat, and a positive value also replaces
							// trackIndex.
							if (this.opponentCars[car][2] < this.trackLength * 10) {
								this.opponentCars[car][5] = this.elapsedTime + (this.elapsedTime * ((this.trackLength * 10 * this.segmentStep - (this.opponentCars[car][1] + this.opponentCars[car][2] * this.segmentStep) << 10) / (this.trackLength * 10 * this.segmentStep)) >> 10);
							}
							this.opponentTotalTimes[car] += this.opponentCars[car][5];
							if (this.raceTime > this.opponentTotalTimes[car]) {
								this.playerPosition = car + 2;
							}
						}
						this.menuOffsetX = 0;
						this.menuOffsetY = 0;
						this.playSound(this.sounds[2]);
					}
					// The clock starts on the first racing step, and any recorded pause pushes it
					// forward.
					if (this.raceStartTime == 0L) {
						this.raceStartTime = System.currentTimeMillis();
					}
					if (this.pauseStartTime > 0L) {
						this.raceStartTime += System.currentTimeMillis() - this.pauseStartTime;
						this.pauseStartTime = 0L;
					}
					// elapsedTime is in hundredths, so 12345 ms since the start gives 1234.
					this.elapsedTime = (int) ((System.currentTimeMillis() - this.raceStartTime) / 10L);
					this.prevCarX = this.carX;
					this.prevProgress = this.segmentProgress;
					// Any of the three throttle flags accelerates by accelRate / gear per second,
					// so low gears pick up faster. Car 0 in gear 1 with 50 ms frames gains 76800 *
					// 51 >> 10 = 3825 per frame.
					if (this.throttleHeld || this.leftThrottleHeld || this.rightThrottleHeld) {
						this.speed += this.accelRate / this.gear * this.timeStep >> 10;
						if (this.speed > this.maxSpeed << 10) {
							this.speed = this.maxSpeed << 10;
						}
						// Above 80% of top speed (81900) the gear goes up, and speed is recomputed
						// from the previous step's engineForce divided by the new gear's share. In
						// gear 1 at 81900 with gripFactor 870, engineForce is 174 * 819 = 142506,
						// so the new speed is 142506 / 348 * 100 = 40900, about half.
						if (this.speed > (this.maxSpeed << 10) * 819 >> 10 && this.gear < this.maxGear) {
							++this.gear;
							this.speed = this.engineForce / (this.gripFactor / this.maxGear * this.gear) * this.maxSpeed;
						}
					} else if (this.brakeHeld) {
						// Braking continues past zero into reverse, down to -102400. The HUD then
						// shows R instead of the gear.
						this.speed -= this.brakeRate * this.timeStep >> 10;
						if (this.speed < -this.maxSpeed << 10) {
							this.speed = -this.maxSpeed << 10;
						}
					} else if (Math.abs(this.speed) < this.coastDecel * this.timeStep >> 10) {
						this.speed = 0;
					} else if (this.speed > 0) {
						this.speed -= this.coastDecel * this.timeStep >> 10;
					} else {
						this.speed += this.coastDecel * this.timeStep >> 10;
					}
					// Steering adds steerRate * timeStep per step up to the lock. With no steering
					// input, lateralSpeed returns toward zero at the same rate.
					if (this.steerLeftHeld) {
						this.lateralSpeed -= this.steerRate * this.timeStep;
						if (this.lateralSpeed < -(this.steerLimit << 10)) {
							this.lateralSpeed = -this.steerLimit << 10;
						}
					} else if (this.steerRightHeld) {
						this.lateralSpeed += this.steerRate * this.timeStep;
						if (this.lateralSpeed > this.steerLimit << 10) {
							this.lateralSpeed = this.steerLimit << 10;
						}
					} else if (Math.abs(this.lateralSpeed) < this.steerRate * this.timeStep) {
						this.lateralSpeed = 0;
					} else if (this.lateralSpeed < 0) {
						this.lateralSpeed += this.steerRate * this.timeStep;
					} else {
						this.lateralSpeed -= this.steerRate * this.timeStep;
					}
					// Curves push the car sideways by the nearest row's curve value times
					// engineForce, opposite in sign to the curve. A third of it moves carX, and
					// the full amount scrolls the backdrop through distanceTravelled.
					final int drift = (-((this.visibleSegments[0][0] << 10) * (this.engineForce >> 10)) >> 10) * this.timeStep >> 10;
					this.carX += drift / 3;
					this.distanceTravelled += drift;
					// Particles shift sideways by drift / 32, divided by 3, 2 and 1 for layers 0
					// to 2, so nearer layers move more.
					final int stripeShift = drift >> 5;
					if (this.hasDarkStripes) {
						for (int layer = 0; layer < 3; ++layer) {
							for (int flake = 0; flake < 10; ++flake) {
								this.darkStripes[layer * 10 * 3 + flake * 3] += stripeShift / (3 - layer);
								if (this.darkStripes[layer * 10 * 3 + flake * 3] > this.screenWidth) {
									this.darkStripes[layer * 10 * 3 + flake * 3] -= this.screenWidth;
								} else if (this.darkStripes[layer * 10 * 3 + flake * 3] < 0) {
									this.darkStripes[layer * 10 * 3 + flake * 3] += this.screenWidth;
								}
							}
						}
					}
					if (this.hasLightStripes) {
						for (int layer = 0; layer < 3; ++layer) {
							for (int flake = 0; flake < 10; ++flake) {
								this.lightStripes[layer * 10 * 3 + flake * 3] += stripeShift / (3 - layer);
								if (this.lightStripes[layer * 10 * 3 + flake * 3] > this.screenWidth) {
									this.lightStripes[layer * 10 * 3 + flake * 3] -= this.screenWidth;
								} else if (this.lightStripes[layer * 10 * 3 + flake * 3] < 0) {
									this.lightStripes[layer * 10 * 3 + flake * 3] += this.screenWidth;
								}
							}
						}
					}
					// Steering moves carX by lateralSpeed scaled by the power fraction engineForce
					// / gripFactor, so a car that is not moving cannot turn.
					this.carX += ((this.lateralSpeed >> 10) * (this.engineForce / this.gripFactor) >> 10) * this.timeStep >> 10;
					boolean offRoad = false;
					// Any part of the car past a road edge slows it by a third of accelRate per
					// second, never below zero, and sets offRoad for the downshift test. The car
					// may leave the road by at most three half widths on either side.
					if (this.carX - this.carHalfWidth < -this.roadHalfWidth || this.carX + this.carHalfWidth > this.roadHalfWidth) {
						if (this.speed > 0) {
							this.speed -= this.accelRate / 3 * this.timeStep >> 10;
							if (this.speed < 0) {
								this.speed = 0;
							}
						}
						offRoad = true;
					}
					if (this.carX < -this.roadHalfWidth - this.carHalfWidth * 3) {
						this.carX = -this.roadHalfWidth - this.carHalfWidth * 3;
					}
					if (this.carX > this.roadHalfWidth + this.carHalfWidth * 3) {
						this.carX = this.roadHalfWidth + this.carHalfWidth * 3;
					}
					// For example, gripFactor 870, gear 5 and speed 102400 give 174 * 5 * 1024 =
					// 890880, which is gripFactor * 1024.
					this.engineForce = this.gripFactor / this.maxGear * this.gear * (this.speed / this.maxSpeed);
					// Downshifts when not accelerating or when off road, once engineForce drops
					// below what the lower gear gives at 80% speed (81920 / maxSpeed = 819). Speed
					// is then scaled up for the lower gear, the inverse of the upshift.
					if ((!this.throttleHeld && !this.leftThrottleHeld && !this.rightThrottleHeld || offRoad) && this.gear > 1 && this.engineForce < this.gripFactor / this.maxGear * (this.gear - 1) * (81920 / this.maxSpeed)) {
						--this.gear;
						this.speed = this.engineForce / (this.gripFactor / this.maxGear * this.gear) * this.maxSpeed;
					}
					// At full power this adds 890880 * 51 >> 20 = 43 units per 50 ms frame, about
					// 7.6 rows per second with 113-unit rows.
					this.segmentProgress += this.engineForce * this.timeStep >> 20;
					this.prevSegment = this.currentSegment;
					// Each crossed boundary shifts the window by one row. A long frame can cross
					// several boundaries.
					while (this.segmentProgress > this.segmentStep) {
						++this.currentSegment;
						// Reaching row trackLength * 10 ends the race in state 5, and the window
						// still shifts in this step.
						if (this.currentSegment == this.trackLength * 10) {
							this.gameState = 5;
							// The player is appended as car number opponentCount. It takes its
							// position before this step, moves at gripFactor per second, gets a
							// fresh lane-change interval and uses its own sprite model.
							// opponentCount grows by one, so later loops include it.
							final int[][] cars = new int[this.opponentCount + 1][12];
							for (int car = 0; car < this.opponentCount; ++car) {
								for (int value = 0; value < this.opponentCars[car].length; ++value) {
									cars[car][value] = this.opponentCars[car][value];
								}
							}
							cars[this.opponentCount][0] = this.carX;
							cars[this.opponentCount][1] = this.prevProgress;
							cars[this.opponentCount][2] = this.prevSegment;
							cars[this.opponentCount][6] = this.gripFactor;
							cars[this.opponentCount][7] = cars[this.opponentCount][0];
							cars[this.opponentCount][9] = 5 + this.random(5);
							cars[this.opponentCount][11] = this.carIndex;
							this.opponentCars = cars;
							++this.opponentCount;
							this.startAnimX = 0;
							this.raceTime += this.elapsedTime;
							this.playerPosition = 1;
							// The loop bound is opponentTotalTimes.length, so the appended player
							// is left out. An opponent still on track gets an extrapolated time:
							// elapsed plus elapsed times the fraction of the track it has left.
							for (int car = 0; car < this.opponentTotalTimes.length; ++car) {
								if (this.opponentCars[car][2] < this.trackLength * 10) {
									this.opponentCars[car][5] = this.elapsedTime + (this.elapsedTime * ((this.trackLength * 10 * this.segmentStep - (this.opponentCars[car][1] + this.opponentCars[car][2] * this.segmentStep) << 10) / (this.trackLength * 10 * this.segmentStep)) >> 10);
								}
								this.opponentTotalTimes[car] += this.opponentCars[car][5];
								// opponentTotalTimes holds each opponent's total time summed over
								// tracks. The player's position is set from the last opponent
								// index whose total is smaller than raceTime.
								if (this.raceTime > this.opponentTotalTimes[car]) {
									this.playerPosition = car + 2;
								}
							}
							this.menuOffsetX = 0;
							this.menuOffsetY = 0;
							this.playSound(this.sounds[2]);
						}
						// Rows move one place closer, and a new row enters at index 9 from the
						// current sections.
						for (int segment = 0; segment < 9; ++segment) {
							this.visibleSegments[segment][0] = this.visibleSegments[segment + 1][0];
							this.visibleSegments[segment][1] = this.visibleSegments[segment + 1][1];
							this.visibleSegments[segment][2] = this.visibleSegments[segment + 1][2];
							this.visibleSegments[segment][3] = this.visibleSegments[segment + 1][3];
						}
						this.visibleSegments[9][0] = this.curveSections[this.curveIndex][0];
						this.visibleSegments[9][1] = this.hillSections[this.hillIndex][0];
						// Objects enter only on phase-0 rows. Other rows get 0, so object types
						// from the row that used to be here are not carried forward.
						++this.treePhase;
						if (this.treePhase >= this.treePeriod) {
							this.treePhase = 0;
						}
						if (this.treePhase == 0) {
							this.visibleSegments[9][2] = this.leftEdgeSections[this.leftEdgeIndex][0];
							this.visibleSegments[9][3] = this.rightEdgeSections[this.rightEdgeIndex][0];
						} else {
							this.visibleSegments[9][2] = 0;
							this.visibleSegments[9][3] = 0;
						}
						// Near the end of a section, the new row's curve steps one unit from the
						// row before toward the next section's value instead of jumping. Going
						// from 0 to a next value of 5, the section's last four rows get 1, 2, 3
						// and 4, and the next section starts at 5.
						if (this.curveIndex < this.curveSections.length - 1) {
							final int delta = this.curveSections[this.curveIndex + 1][0] - this.curveSections[this.curveIndex][0];
							if (this.curveRemaining < Math.abs(delta)) {
								this.visibleSegments[9][0] = this.visibleSegments[8][0] + delta / Math.abs(delta);
							}
						}
						--this.curveRemaining;
						// At the last section the index stays put and its length is reloaded, so
						// rows past the end repeat the final values.
						if (this.curveRemaining <= 0) {
							if (this.curveIndex < this.curveSections.length - 1) {
								++this.curveIndex;
							}
							this.curveRemaining = this.curveSections[this.curveIndex][1];
						}
						if (this.hillIndex < this.hillSections.length - 1) {
							final int delta = this.hillSections[this.hillIndex + 1][0] - this.hillSections[this.hillIndex][0];
							if (this.hillRemaining < Math.abs(delta)) {
								this.visibleSegments[9][1] = this.visibleSegments[8][1] + delta / Math.abs(delta);
							}
						}
						--this.hillRemaining;
						if (this.hillRemaining <= 0) {
							if (this.hillIndex < this.hillSections.length - 1) {
								++this.hillIndex;
							}
							this.hillRemaining = this.hillSections[this.hillIndex][1];
						}
						--this.leftEdgeRemaining;
						if (this.leftEdgeRemaining <= 0) {
							if (this.leftEdgeIndex < this.leftEdgeSections.length - 1) {
								++this.leftEdgeIndex;
							}
							this.leftEdgeRemaining = this.leftEdgeSections[this.leftEdgeIndex][1];
						}
						--this.rightEdgeRemaining;
						if (this.rightEdgeRemaining <= 0) {
							if (this.rightEdgeIndex < this.rightEdgeSections.length - 1) {
								++this.rightEdgeIndex;
							}
							this.rightEdgeRemaining = this.rightEdgeSections[this.rightEdgeIndex][1];
						}
						this.segmentProgress -= this.segmentStep;
					}
					// Reversing walks the window back one row at a time. At row 0 progress is held
					// at 0, which also ends this loop.
					while (this.segmentProgress < 0) {
						if (this.currentSegment == 0) {
							this.segmentProgress = 0;
							continue;
						}
						--this.currentSegment;
						for (int segment = 9; segment > 0; --segment) {
							this.visibleSegments[segment][0] = this.visibleSegments[segment - 1][0];
							this.visibleSegments[segment][1] = this.visibleSegments[segment - 1][1];
							this.visibleSegments[segment][2] = this.visibleSegments[segment - 1][2];
							this.visibleSegments[segment][3] = this.visibleSegments[segment - 1][3];
						}
						// The row restored at index 0 lies well behind the counters. When they are
						// fewer than 10 rows into their section, its value is read from the
						// previous section.
						this.visibleSegments[0][0] = this.curveSections[this.curveIndex - ((this.curveSections[this.curveIndex][1] - this.curveRemaining < 10) ? 1 : 0)][0];
						this.visibleSegments[0][1] = this.hillSections[this.hillIndex - ((this.hillSections[this.hillIndex][1] - this.hillRemaining < 10) ? 1 : 0)][0];
						// treePhase walks back through 0..treePeriod-1, so trees and posts
						// reappear on the same segments they had going forward.
						--this.treePhase;
						if (this.treePhase < 0) {
							this.treePhase = this.treePeriod - 1;
						}
						if (this.treePhase == 0) {
							this.visibleSegments[0][2] = this.leftEdgeSections[this.leftEdgeIndex - ((this.leftEdgeSections[this.leftEdgeIndex][1] - this.leftEdgeRemaining < 10) ? 1 : 0)][0];
							this.visibleSegments[0][3] = this.rightEdgeSections[this.rightEdgeIndex - ((this.rightEdgeSections[this.rightEdgeIndex][1] - this.rightEdgeRemaining < 10) ? 1 : 0)][0];
						} else {
							this.visibleSegments[0][2] = 0;
							this.visibleSegments[0][3] = 0;
						}
						// This mirrors the forward ramp: near a section's start, the restored row
						// steps one unit back toward the previous section's value.
						if (this.curveIndex > 0) {
							final int delta = this.curveSections[this.curveIndex][0] - this.curveSections[this.curveIndex - 1][0];
							if (this.curveSections[this.curveIndex][1] - this.curveRemaining < Math.abs(delta)) {
								this.visibleSegments[0][0] = this.visibleSegments[1][0] - delta / Math.abs(delta);
							}
						}
						// Counters count back up. When one reaches its section length, its index
						// returns to the previous section with a count of 0.
						++this.curveRemaining;
						if (this.curveRemaining >= this.curveSections[this.curveIndex][1]) {
							--this.curveIndex;
							this.curveRemaining = 0;
						}
						if (this.hillIndex > 0) {
							final int delta = this.hillSections[this.hillIndex][0] - this.hillSections[this.hillIndex - 1][0];
							if (this.hillSections[this.hillIndex][1] - this.hillRemaining < Math.abs(delta)) {
								this.visibleSegments[0][1] = this.visibleSegments[1][1] - delta / Math.abs(delta);
							}
						}
						++this.hillRemaining;
						if (this.hillRemaining >= this.hillSections[this.hillIndex][1]) {
							--this.hillIndex;
							this.hillRemaining = 0;
						}
						++this.leftEdgeRemaining;
						if (this.leftEdgeRemaining >= this.leftEdgeSections[this.leftEdgeIndex][1]) {
							--this.leftEdgeIndex;
							this.leftEdgeRemaining = 0;
						}
						++this.rightEdgeRemaining;
						if (this.rightEdgeRemaining >= this.rightEdgeSections[this.rightEdgeIndex][1]) {
							--this.rightEdgeIndex;
							this.rightEdgeRemaining = 0;
						}
						this.segmentProgress += this.segmentStep;
					}
					// Place starts at 1 and becomes car + 2 for the highest-indexed opponent on a
					// later row than the player. It is then capped at 8.
					final int previousPlace = this.place;
					this.place = 1;
					for (int car = 0; car < this.opponentCount; ++car) {
						// Opponents advance by their forward rate. Column 8 moves them sideways
						// while column 0 differs from the target in column 7.
						this.opponentCars[car][1] += this.opponentCars[car][6] * this.timeStep >> 10;
						if (this.opponentCars[car][0] != this.opponentCars[car][7]) {
							if (Math.abs(this.opponentCars[car][7] - this.opponentCars[car][0]) < Math.abs(this.opponentCars[car][8] * this.timeStep >> 10)) {
								this.opponentCars[car][0] = this.opponentCars[car][7];
							}
							this.opponentCars[car][0] += this.opponentCars[car][8] * this.timeStep >> 10;
						}
						while (this.opponentCars[car][1] > this.segmentStep) {
							++this.opponentCars[car][2];
							this.opponentCars[car][1] -= this.segmentStep;
							++this.opponentCars[car][10];
							// Every column-9 segments a new target lane is drawn across the road,
							// less a half car width on each side. The loop redraws while the
							// target equals the current x, which keeps the sign division below
							// from dividing by zero, and column 8 becomes +100 or -100.
							if (this.opponentCars[car][10] == this.opponentCars[car][9]) {
								this.opponentCars[car][10] = 0;
								while (this.opponentCars[car][0] == this.opponentCars[car][7]) {
									this.opponentCars[car][7] = this.random(this.roadHalfWidth - this.carHalfWidth << 1) - this.roadHalfWidth + this.carHalfWidth;
								}
								this.opponentCars[car][8] = 100 * ((this.opponentCars[car][7] - this.opponentCars[car][0]) / Math.abs(this.opponentCars[car][7] - this.opponentCars[car][0]));
							}
							// An opponent crossing the last row records elapsedTime as its finish
							// time.
							if (this.opponentCars[car][2] == this.trackLength * 10) {
								this.opponentCars[car][5] = this.elapsedTime;
							}
						}
						if (this.opponentCars[car][2] > this.currentSegment) {
							this.place = car + 2;
						}
					}
					// Place is held at 8 or below because the HUD shows it as a single digit.
					if (this.place > 8) {
						this.place = 8;
					}
					if (this.place < previousPlace && this.sounds[5] != null) {
						this.playSound(this.sounds[5]);
					} else if (this.place > previousPlace && this.sounds[4] != null) {
						this.playSound(this.sounds[4]);
					}
					// Contact means within one row, overlapping sideways with both cars
					// carHalfWidth wide, and overlapping along the track within carHalfSpan. The
					// player is then pushed away sideways and takes the opponent's rate as
					// engineForce. It loses a fifth of top speed when behind and gains it when
					// ahead, and vibrate(100, 500) and clip 3 follow.
					for (int car = 0; car < this.opponentCount; ++car) {
						if (this.currentSegment > this.opponentCars[car][2] - 2 && this.currentSegment < this.opponentCars[car][2] + 2 && this.carX + this.carHalfWidth > this.opponentCars[car][0] - this.carHalfWidth && this.carX - this.carHalfWidth < this.opponentCars[car][0] + this.carHalfWidth && this.currentSegment * this.segmentStep + this.segmentProgress + this.carHalfSpan > this.opponentCars[car][2] * this.segmentStep + this.opponentCars[car][1] && this.currentSegment * this.segmentStep + this.segmentProgress < this.opponentCars[car][2] * this.segmentStep + this.opponentCars[car][1] + this.carHalfSpan) {
							if (this.carX < this.opponentCars[car][0]) {
								this.lateralSpeed = -this.steerLimit * (this.engineForce / this.gripFactor);
							} else if (this.carX > this.opponentCars[car][0]) {
								this.lateralSpeed = this.steerLimit * (this.engineForce / this.gripFactor);
							}
							this.engineForce = this.opponentCars[car][6] << 10;
							if (this.currentSegment * this.segmentStep + this.segmentProgress < this.opponentCars[car][2] * this.segmentStep + this.opponentCars[car][1]) {
								this.speed -= (this.maxSpeed << 10) / 5;
							} else if (this.currentSegment * this.segmentStep + this.segmentProgress > this.opponentCars[car][2] * this.segmentStep + this.opponentCars[car][1]) {
								this.speed += (this.maxSpeed << 10) / 5;
							}
							this.vibrate(100, 500);
							if (this.sounds[3] != null) {
								this.playSound(this.sounds[3]);
							}
						}
					}
					// The object of row 1 stands at depth segmentStep, while the player's depth
					// within its row is segmentProgress.
					final int railPosition = this.segmentStep;
					if (this.visibleSegments[1][2] != 0 && this.carX + this.carHalfWidth > -this.roadHalfWidth - this.guardWidth && this.carX - this.carHalfWidth < -this.roadHalfWidth + this.guardWidth && this.segmentProgress + this.carHalfSpan > railPosition - this.guardHalfWidth && this.segmentProgress < railPosition + this.guardHalfWidth) {
						// If the car's left edge crossed the object's inner bound this step, it
						// came from the road: it is put back on the road side and pushed right. If
						// it crossed the outer bound, it came from outside and is pushed left.
						// Otherwise it struck end-on: speed reverses to a fifth, and the car is
						// placed just before or after the object, depending on its direction.
						if (this.carX - this.carHalfWidth < -this.roadHalfWidth + this.guardWidth && this.prevCarX - this.carHalfWidth > -this.roadHalfWidth + this.guardWidth) {
							this.carX = -this.roadHalfWidth + this.guardHalfWidth + this.carHalfWidth;
							this.lateralSpeed = this.steerLimit * (this.engineForce / this.gripFactor);
						} else if (this.carX + this.carHalfWidth > -this.roadHalfWidth - this.guardWidth && this.prevCarX + this.carHalfWidth < -this.roadHalfWidth - this.guardWidth) {
							this.carX = -this.roadHalfWidth - this.guardHalfWidth - this.carHalfWidth;
							this.lateralSpeed = -this.steerLimit * (this.engineForce / this.gripFactor);
						} else if (this.currentSegment * this.segmentStep + this.segmentProgress > this.prevSegment * this.segmentStep + this.prevProgress) {
							this.speed = -this.speed / 5;
							this.segmentProgress = railPosition - this.guardHalfWidth - this.carHalfSpan;
						} else {
							this.speed = -this.speed / 5;
							this.segmentProgress = railPosition + this.guardHalfWidth;
						}
						this.vibrate(100, 500);
						if (this.sounds[3] != null) {
							this.playSound(this.sounds[3]);
						}
					} else if (this.visibleSegments[1][3] != 0 && this.carX + this.carHalfWidth > this.roadHalfWidth - this.guardWidth && this.carX - this.carHalfWidth < this.roadHalfWidth + this.guardWidth && this.segmentProgress + this.carHalfSpan > railPosition - this.guardHalfWidth && this.segmentProgress < railPosition + this.guardHalfWidth) {
						if (this.carX - this.carHalfWidth < this.roadHalfWidth + this.guardWidth && this.prevCarX - this.carHalfWidth > this.roadHalfWidth + this.guardWidth) {
							this.carX = this.roadHalfWidth + this.guardHalfWidth + this.carHalfWidth;
							this.lateralSpeed = this.steerLimit * (this.engineForce / this.gripFactor);
						} else if (this.carX + this.carHalfWidth > this.roadHalfWidth - this.guardWidth && this.prevCarX + this.carHalfWidth < this.roadHalfWidth - this.guardWidth) {
							this.carX = this.roadHalfWidth - this.guardHalfWidth - this.carHalfWidth;
							this.lateralSpeed = -this.steerLimit * (this.engineForce / this.gripFactor);
						} else if (this.currentSegment * this.segmentStep + this.segmentProgress > this.prevSegment * this.segmentStep + this.prevProgress) {
							this.speed = -this.speed / 5;
							this.segmentProgress = railPosition - this.guardHalfWidth - this.carHalfSpan;
						} else {
							this.speed = -this.speed / 5;
							this.segmentProgress = railPosition + this.guardHalfWidth;
						}
						this.vibrate(100, 500);
						if (this.sounds[3] != null) {
							this.playSound(this.sounds[3]);
						}
					}
					// Only the translation row changes. x follows the car, and segmentProgress is
					// added to cameraHeight before the tilt, which moves the view forward through
					// the row.
					this.cameraMatrixBackup[3][0] = -this.carX;
					this.cameraMatrix[3][0] = -this.carX;
					this.cameraMatrix[3][1] = (-this.horizonDistance * this.cosAngle >> 10) + (-(this.cameraHeight + this.segmentProgress) * -this.sinAngle >> 10);
					this.cameraMatrix[3][2] = (-this.horizonDistance * this.sinAngle >> 10) + (-(this.cameraHeight + this.segmentProgress) * this.cosAngle >> 10);
					int curveOffset = 0;
					// The starting offsets are pulled back by the fraction of row 0 already
					// travelled, so curves and slopes slide smoothly instead of stepping once per
					// row.
					if (this.segmentProgress != 0) {
						curveOffset = -((this.visibleSegments[0][0] << 10) / 100) * ((this.segmentProgress << 10) / this.segmentStep) >> 10;
					}
					int hillOffset = 0;
					if (this.segmentProgress != 0) {
						hillOffset = -((this.visibleSegments[0][1] << 10) / 100) * ((this.segmentProgress << 10) / this.segmentStep) >> 10;
					}
					// Each row is pushed through cameraMatrix. The curve offset is added to both
					// edge x values and the slope offset to the height.
					for (int segment = 0; segment < 10; ++segment) {
						this.projectedSegments[segment][0] = ((this.segmentLocal[segment][0] + curveOffset) * this.cameraMatrix[0][0] >> 10) + ((this.segmentLocal[segment][2] + hillOffset) * this.cameraMatrix[1][0] >> 10) + (this.segmentLocal[segment][3] * this.cameraMatrix[2][0] >> 10) + this.cameraMatrix[3][0];
						this.projectedSegments[segment][1] = ((this.segmentLocal[segment][1] + curveOffset) * this.cameraMatrix[0][0] >> 10) + ((this.segmentLocal[segment][2] + hillOffset) * this.cameraMatrix[1][0] >> 10) + (this.segmentLocal[segment][3] * this.cameraMatrix[2][0] >> 10) + this.cameraMatrix[3][0];
						this.projectedSegments[segment][2] = ((this.segmentLocal[segment][0] + curveOffset) * this.cameraMatrix[0][1] >> 10) + ((this.segmentLocal[segment][2] + hillOffset) * this.cameraMatrix[1][1] >> 10) + (this.segmentLocal[segment][3] * this.cameraMatrix[2][1] >> 10) + this.cameraMatrix[3][1];
						this.projectedSegments[segment][3] = ((this.segmentLocal[segment][0] + curveOffset) * this.cameraMatrix[0][2] >> 10) + ((this.segmentLocal[segment][2] + hillOffset) * this.cameraMatrix[1][2] >> 10) + (this.segmentLocal[segment][3] * this.cameraMatrix[2][2] >> 10) + this.cameraMatrix[3][2];
						// Depth is clamped to at least cameraHeight, which keeps the perspective
						// divide positive and bounded.
						if (this.projectedSegments[segment][3] < this.cameraHeight) {
							this.projectedSegments[segment][3] = this.cameraHeight;
						}
						// An opponent on this row gets the curve and slope offsets interpolated by
						// its fraction through the row. It is then projected like a road point,
						// and columns 3 and 4 receive its screen position.
						for (int car = 0; car < this.opponentCount; ++car) {
							if (this.currentSegment + segment == this.opponentCars[car][2]) {
								final int fraction = (this.opponentCars[car][1] << 10) / this.segmentStep;
								final int carCurve = curveOffset + ((((curveOffset + (this.visibleSegments[segment][0] << 10) / 100) * this.curveFactor >> 10) - curveOffset) * fraction >> 10);
								final int carHill = hillOffset + ((this.visibleSegments[segment][1] << 10) / 100 * fraction >> 10);
								final int viewX = ((this.opponentCars[car][0] + carCurve) * this.cameraMatrix[0][0] >> 10) + ((this.segmentLocal[segment][2] + carHill) * this.cameraMatrix[1][0] >> 10) + ((this.segmentLocal[segment][3] + this.opponentCars[car][1]) * this.cameraMatrix[2][0] >> 10) + this.cameraMatrix[3][0];
								final int viewY = ((this.opponentCars[car][0] + carCurve) * this.cameraMatrix[0][1] >> 10) + ((this.segmentLocal[segment][2] + carHill) * this.cameraMatrix[1][1] >> 10) + ((this.segmentLocal[segment][3] + this.opponentCars[car][1]) * this.cameraMatrix[2][1] >> 10) + this.cameraMatrix[3][1];
								int viewZ = ((this.opponentCars[car][0] + carCurve) * this.cameraMatrix[0][2] >> 10) + ((this.segmentLocal[segment][2] + carHill) * this.cameraMatrix[1][2] >> 10) + ((this.segmentLocal[segment][3] + this.opponentCars[car][1]) * this.cameraMatrix[2][2] >> 10) + this.cameraMatrix[3][2];
								if (viewZ < this.cameraHeight) {
									viewZ = this.cameraHeight;
								}
								this.opponentCars[car][3] = this.centerX + ((viewX << 10) / viewZ * this.focalX >> 10 >> 10);
								this.opponentCars[car][4] = this.centerY + ((-viewY << 10) / viewZ * this.focalY >> 10 >> 10);
							}
						}
						// The perspective divide is screen x = centerX + (x << 10) / z * focal >>
						// 20. y is negated because screen y grows downward.
						this.screenSegments[segment][0] = this.centerX + ((this.projectedSegments[segment][0] << 10) / this.projectedSegments[segment][3] * this.focalX >> 10 >> 10);
						this.screenSegments[segment][1] = this.centerY + ((-this.projectedSegments[segment][2] << 10) / this.projectedSegments[segment][3] * this.focalY >> 10 >> 10);
						this.screenSegments[segment][2] = this.centerX + ((this.projectedSegments[segment][1] << 10) / this.projectedSegments[segment][3] * this.focalX >> 10 >> 10);
						this.screenSegments[segment][3] = this.screenSegments[segment][1];
						// Curve offsets compound by curveFactor (1331, about 1.3) per row, while
						// slope offsets only add. With a constant curve value of 10, which adds
						// 102 per row, the rows start at offsets 0, 132, 304 and 527.
						curveOffset = (curveOffset + (this.visibleSegments[segment][0] << 10) / 100) * this.curveFactor >> 10;
						hillOffset += (this.visibleSegments[segment][1] << 10) / 100;
					}
					if (this.hasDarkStripes) {
						for (int layer = 0; layer < 3; ++layer) {
							for (int flake = 0; flake < 10; ++flake) {
								this.darkStripes[layer * 10 * 3 + flake * 3 + 1] += (layer + 1) * 4;
								if (this.darkStripes[layer * 10 * 3 + flake * 3 + 1] > this.screenHeight) {
									this.darkStripes[layer * 10 * 3 + flake * 3 + 1] -= this.screenHeight;
								}
								this.darkStripes[layer * 10 * 3 + flake * 3] += this.darkStripes[layer * 10 * 3 + flake * 3 + 2];
								if (this.darkStripes[layer * 10 * 3 + flake * 3] > this.screenWidth) {
									this.darkStripes[layer * 10 * 3 + flake * 3] -= this.screenWidth;
								} else if (this.darkStripes[layer * 10 * 3 + flake * 3] < 0) {
									this.darkStripes[layer * 10 * 3 + flake * 3] += this.screenWidth;
								}
							}
						}
					}
					if (this.hasLightStripes) {
						for (int layer = 0; layer < 3; ++layer) {
							for (int flake = 0; flake < 10; ++flake) {
								this.lightStripes[layer * 10 * 3 + flake * 3 + 1] += layer + 1;
								if (this.lightStripes[layer * 10 * 3 + flake * 3 + 1] > this.screenHeight) {
									this.lightStripes[layer * 10 * 3 + flake * 3 + 1] -= this.screenHeight;
								}
								this.lightStripes[layer * 10 * 3 + flake * 3] += this.lightStripes[layer * 10 * 3 + flake * 3 + 2];
								if (this.lightStripes[layer * 10 * 3 + flake * 3] > this.screenWidth) {
									this.lightStripes[layer * 10 * 3 + flake * 3] -= this.screenWidth;
								} else if (this.lightStripes[layer * 10 * 3 + flake * 3] < 0) {
									this.lightStripes[layer * 10 * 3 + flake * 3] += this.screenWidth;
								}
							}
						}
						return;
					}
					return;
				}
				// During the finish run-out the player's row is frozen. Every car, including the
				// appended player entry, keeps moving and being projected, but the road is not
				// re-projected.
				if (this.gameState == 5) {
					this.startAnimX += this.screenWidth * this.timeStep >> 10;
					for (int car = 0; car < this.opponentCount; ++car) {
						this.opponentCars[car][1] += this.opponentCars[car][6] * this.timeStep >> 10;
						while (this.opponentCars[car][1] > this.segmentStep) {
							++this.opponentCars[car][2];
							this.opponentCars[car][1] -= this.segmentStep;
						}
					}
					int curveOffset = 0;
					if (this.segmentProgress != 0) {
						curveOffset = -((this.visibleSegments[0][0] << 10) / 100) * ((this.segmentProgress << 10) / this.segmentStep) >> 10;
					}
					int hillOffset = 0;
					if (this.segmentProgress != 0) {
						hillOffset = -((this.visibleSegments[0][1] << 10) / 100) * ((this.segmentProgress << 10) / this.segmentStep) >> 10;
					}
					for (int segment = 0; segment < 10; ++segment) {
						for (int car = 0; car < this.opponentCount; ++car) {
							if (this.currentSegment + segment == this.opponentCars[car][2]) {
								final int fraction = (this.opponentCars[car][1] << 10) / this.segmentStep;
								final int carCurve = curveOffset + ((((curveOffset + (this.visibleSegments[segment][0] << 10) / 100) * this.curveFactor >> 10) - curveOffset) * fraction >> 10);
								final int carHill = hillOffset + ((this.visibleSegments[segment][1] << 10) / 100 * fraction >> 10);
								final int viewX = ((this.opponentCars[car][0] + carCurve) * this.cameraMatrix[0][0] >> 10) + ((this.segmentLocal[segment][2] + carHill) * this.cameraMatrix[1][0] >> 10) + ((this.segmentLocal[segment][3] + this.opponentCars[car][1]) * this.cameraMatrix[2][0] >> 10) + this.cameraMatrix[3][0];
								final int viewY = ((this.opponentCars[car][0] + carCurve) * this.cameraMatrix[0][1] >> 10) + ((this.segmentLocal[segment][2] + carHill) * this.cameraMatrix[1][1] >> 10) + ((this.segmentLocal[segment][3] + this.opponentCars[car][1]) * this.cameraMatrix[2][1] >> 10) + this.cameraMatrix[3][1];
								int viewZ = ((this.opponentCars[car][0] + carCurve) * this.cameraMatrix[0][2] >> 10) + ((this.segmentLocal[segment][2] + carHill) * this.cameraMatrix[1][2] >> 10) + ((this.segmentLocal[segment][3] + this.opponentCars[car][1]) * this.cameraMatrix[2][2] >> 10) + this.cameraMatrix[3][2];
								if (viewZ < this.cameraHeight) {
									viewZ = this.cameraHeight;
								}
								this.opponentCars[car][3] = this.centerX + ((viewX << 10) / viewZ * this.focalX >> 10 >> 10);
								this.opponentCars[car][4] = this.centerY + ((-viewY << 10) / viewZ * this.focalY >> 10 >> 10);
							}
						}
						curveOffset = (curveOffset + (this.visibleSegments[segment][0] << 10) / 100) * this.curveFactor >> 10;
						hillOffset += (this.visibleSegments[segment][1] << 10) / 100;
					}
					if (this.hasDarkStripes) {
						for (int layer = 0; layer < 3; ++layer) {
							for (int flake = 0; flake < 10; ++flake) {
								this.darkStripes[layer * 10 * 3 + flake * 3 + 1] += (layer + 1) * 4;
								if (this.darkStripes[layer * 10 * 3 + flake * 3 + 1] > this.screenHeight) {
									this.darkStripes[layer * 10 * 3 + flake * 3 + 1] -= this.screenHeight;
								}
								this.darkStripes[layer * 10 * 3 + flake * 3] += this.darkStripes[layer * 10 * 3 + flake * 3 + 2];
								if (this.darkStripes[layer * 10 * 3 + flake * 3] > this.screenWidth) {
									this.darkStripes[layer * 10 * 3 + flake * 3] -= this.screenWidth;
								} else if (this.darkStripes[layer * 10 * 3 + flake * 3] < 0) {
									this.darkStripes[layer * 10 * 3 + flake * 3] += this.screenWidth;
								}
							}
						}
					}
					if (this.hasLightStripes) {
						for (int layer = 0; layer < 3; ++layer) {
							for (int flake = 0; flake < 10; ++flake) {
								this.lightStripes[layer * 10 * 3 + flake * 3 + 1] += layer + 1;
								if (this.lightStripes[layer * 10 * 3 + flake * 3 + 1] > this.screenHeight) {
									this.lightStripes[layer * 10 * 3 + flake * 3 + 1] -= this.screenHeight;
								}
								this.lightStripes[layer * 10 * 3 + flake * 3] += this.lightStripes[layer * 10 * 3 + flake * 3 + 2];
								if (this.lightStripes[layer * 10 * 3 + flake * 3] > this.screenWidth) {
									this.lightStripes[layer * 10 * 3 + flake * 3] -= this.screenWidth;
								} else if (this.lightStripes[layer * 10 * 3 + flake * 3] < 0) {
									this.lightStripes[layer * 10 * 3 + flake * 3] += this.screenWidth;
								}
							}
						}
					}
					// The last entry is the appended player. Once it is more than ten rows past
					// the frozen view and the flag has crossed the screen, images are freed, the
					// place text and picture are chosen, and state 12 is shown.
					if (this.opponentCars[this.opponentCount - 1][2] > this.currentSegment + 10 && this.startAnimX > this.screenWidth) {
						this.releaseImages();
						try {
							// Places 1 and 2 use finishgood, 3 and 4 finishaverage, and the rest
							// finishbad. Strings 0 to 3 supply the suffix after the place number.
							this.endMessage = this.layoutText(String.valueOf(this.place), MenuCanvas.menu.fontMap) + ((this.place == 1) ? super.strings[0] : ((this.place == 2) ? super.strings[1] : ((this.place == 3) ? super.strings[2] : super.strings[3]))) + this.layoutText(" - ", MenuCanvas.menu.fontMap);
							if (this.place < 3) {
								this.endResultImage = Image.createImage("/finishgood.png");
								this.endMessage += super.strings[15];
							} else if (this.place < 5) {
								this.endResultImage = Image.createImage("/finishaverage.png");
								this.endMessage += super.strings[16];
							} else {
								this.endResultImage = Image.createImage("/finishbad.png");
								this.endMessage += super.strings[17];
							}
							this.endMessage = this.layoutText(this.endMessage, this.screenWidth - 5);
						} catch (Exception ex) {
							System.out.println("Failed to load end images " + ex.toString());
						}
						this.gameState = 12;
						return;
					}
					return;
				}
				// Result tables scroll while arrow keys are held, with the offsets moving by 100
				// px per second.
				if (this.gameState == 6 || this.gameState == 7 || this.gameState == 9 || this.gameState == 11) {
					if (this.throttleHeld) {
						this.menuOffsetY += 100 * this.timeStep >> 10;
					}
					if (this.brakeHeld) {
						this.menuOffsetY -= 100 * this.timeStep >> 10;
					}
					if (this.steerLeftHeld) {
						this.menuOffsetX += 100 * this.timeStep >> 10;
					}
					if (this.steerRightHeld) {
						this.menuOffsetX -= 100 * this.timeStep >> 10;
						return;
					}
				}
			}
		} else {
			// The intro screen draws the weather and terrain pictures. If either is null, the
			// caught NullPointerException ends the draw quietly.
			if (this.gameState == 1) {
				try {
					graphics.setColor(8498453);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawImage(this.weatherImage, this.centerX, this.centerY, 3);
					graphics.drawImage(this.terrainImage, this.centerX + this.centerX / 2, this.centerY + this.centerY / 2, 3);
					return;
				} catch (NullPointerException ex) {
					return;
				}
			}
			// The result picture is assembled from the left strip, the top right strip, the chosen
			// result image and the bottom right strip, with the wrapped end message near the
			// bottom.
			if (this.gameState == 12) {
				graphics.drawImage(this.finishLeftImage, 0, 0, 20);
				graphics.drawImage(this.finishTopRightImage, this.finishLeftImage.getWidth(), 0, 20);
				graphics.drawImage(this.endResultImage, this.finishLeftImage.getWidth(), this.finishTopRightImage.getHeight(), 20);
				graphics.drawImage(this.finishBottomRightImage, this.finishLeftImage.getWidth(), this.finishTopRightImage.getHeight() + this.endResultImage.getHeight(), 20);
				this.drawText(graphics, this.endMessage, MenuCanvas.menu.glyphs, this.centerX, this.screenHeight - this.textHeight(this.endMessage) - MenuCanvas.menu.bottomMargin, 17);
				return;
			}
			// The race table has one row per entry of opponentCars, with the player's row inserted
			// at place and shown with elapsedTime. Later rows read one opponent back, so the
			// appended player entry at the end is never read.
			if (this.gameState == 6) {
				final String[][] rows = new String[8][3];
				int playerListed = 0;
				for (int row = 0; row < this.opponentCars.length; ++row) {
					rows[row][0] = this.layoutText(String.valueOf(row + 1), MenuCanvas.menu.fontMap) + ((row + 1 == 1) ? super.strings[0] : ((row + 1 == 2) ? super.strings[1] : ((row + 1 == 3) ? super.strings[2] : super.strings[3])));
					if (playerListed == 0 && row == this.place - 1) {
						// Times are in hundredths: 12345 is shown as 02:03:45.
						final int minutes = this.elapsedTime / 100 / 60;
						final int seconds = this.elapsedTime / 100 - minutes * 60;
						rows[row][1] = super.strings[4];
						rows[row][2] = this.layoutText(((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds + ":" + this.elapsedTime / 10 % 10 + this.elapsedTime % 10, MenuCanvas.menu.fontMap);
						playerListed = 1;
					} else {
						final int minutes = this.opponentCars[(playerListed != 0) ? (row - 1) : row][5] / 100 / 60;
						final int seconds = this.opponentCars[(playerListed != 0) ? (row - 1) : row][5] / 100 - minutes * 60;
						rows[row][1] = super.strings[5] + MenuCanvas.menu.separator + this.layoutText(String.valueOf((playerListed != 0) ? row : (row + 1)), MenuCanvas.menu.fontMap);
						rows[row][2] = this.layoutText(((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds + ":" + this.opponentCars[(playerListed != 0) ? (row - 1) : row][5] / 10 % 10 + this.opponentCars[(playerListed != 0) ? (row - 1) : row][5] % 10, MenuCanvas.menu.fontMap);
					}
				}
				this.drawTable(graphics, super.strings[6], new String[] { super.strings[7], super.strings[8], super.strings[9] }, rows);
				return;
			}
			// The overall tables use the summed times and playerPosition in the same layout.
			// States 7 and 9 differ only in their title.
			if (this.gameState == 7 || this.gameState == 9) {
				final String[][] rows = new String[8][3];
				int playerListed = 0;
				for (int row = 0; row < this.opponentCars.length; ++row) {
					rows[row][0] = this.layoutText(String.valueOf(row + 1), MenuCanvas.menu.fontMap) + ((row + 1 == 1) ? super.strings[0] : ((row + 1 == 2) ? super.strings[1] : ((row + 1 == 3) ? super.strings[2] : super.strings[3])));
					if (playerListed == 0 && row == this.playerPosition - 1) {
						final int minutes = this.raceTime / 100 / 60;
						final int seconds = this.raceTime / 100 - minutes * 60;
						rows[row][1] = super.strings[4];
						rows[row][2] = this.layoutText(((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds + ":" + this.raceTime / 10 % 10 + this.raceTime % 10, MenuCanvas.menu.fontMap);
						playerListed = 1;
					} else {
						final int minutes = this.opponentTotalTimes[(playerListed != 0) ? (row - 1) : row] / 100 / 60;
						final int seconds = this.opponentTotalTimes[(playerListed != 0) ? (row - 1) : row] / 100 - minutes * 60;
						rows[row][1] = super.strings[5] + MenuCanvas.menu.separator + this.layoutText(String.valueOf((playerListed != 0) ? row : (row + 1)), MenuCanvas.menu.fontMap);
						rows[row][2] = this.layoutText(((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds + ":" + this.opponentTotalTimes[(playerListed != 0) ? (row - 1) : row] / 10 % 10 + this.opponentTotalTimes[(playerListed != 0) ? (row - 1) : row] % 10, MenuCanvas.menu.fontMap);
					}
				}
				if (this.gameState == 7) {
					this.drawTable(graphics, super.strings[10], new String[] { super.strings[7], super.strings[8], super.strings[9] }, rows);
					return;
				}
				if (this.gameState == 9) {
					this.drawTable(graphics, super.strings[11], new String[] { super.strings[7], super.strings[8], super.strings[9] }, rows);
					return;
				}
				return;
			}
			// Per-track summary: the track name, the position with an English suffix, and the
			// time.
			if (this.gameState == 11) {
				final String[][] rows = new String[MenuCanvas.menu.tracks.length][3];
				for (int row = 0; row < rows.length; ++row) {
					rows[row][0] = MenuCanvas.menu.tracks[row];
					rows[row][1] = this.layoutText("" + this.finishResults[row][0] + ((this.finishResults[row][0] == 1) ? "st" : ((this.finishResults[row][0] == 2) ? "nd" : ((this.finishResults[row][0] == 3) ? "rd" : "th"))), MenuCanvas.menu.fontMap);
					final int minutes = this.finishResults[row][1] / 100 / 60;
					final int seconds = this.finishResults[row][1] / 100 - minutes * 60;
					rows[row][2] = this.layoutText(((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds + ":" + this.finishResults[row][1] / 10 % 10 + this.finishResults[row][1] % 10, MenuCanvas.menu.fontMap);
				}
				this.drawTable(graphics, super.strings[12], new String[] { MenuCanvas.menu.strings[4], super.strings[7], super.strings[9] }, rows);
				return;
			}
			// The countdown, racing and finish states reach here and draw back to front: sky,
			// ground gradient, backdrop, road rows from far to near with their objects, then cars,
			// particles and the HUD.
			if (this.gameState != 2 && this.gameState != 8 && this.gameState != 10) {
				final int horizonY = this.screenSegments[9][1];
				final int groundHeight = this.screenHeight - horizonY;
				graphics.setColor(this.skyColor);
				graphics.fillRect(0, 0, this.screenWidth, horizonY);
				int bandRed = this.farGroundRed;
				int bandGreen = this.farGroundGreen;
				int bandBlue = this.farGroundBlue;
				// Ground bands are 8 px tall, and each band steps from the far colour toward the
				// near one. With ground red 100, tint -30 and 108 rows of ground, far red is 71700
				// in 22.10, and each band adds 30700 / 108 << 3 = 2272.
				final int redStep = (this.groundRed - bandRed) / groundHeight << 3;
				final int greenStep = (this.groundGreen - bandGreen) / groundHeight << 3;
				final int blueStep = (this.groundBlue - bandBlue) / groundHeight << 3;
				for (int row = 0; row <= groundHeight; row += 8) {
					graphics.setColor(bandRed >> 10, bandGreen >> 10, bandBlue >> 10);
					bandRed += redStep;
					bandGreen += greenStep;
					bandBlue += blueStep;
					graphics.fillRect(0, horizonY + row, this.screenWidth, 8);
				}
				// The backdrop scrolls with distanceTravelled and is drawn up to three times so it
				// tiles across the width. Anchor 36 is bottom-left, sitting on the horizon.
				if (this.showSky) {
					if (this.distanceTravelled >> 10 > 0) {
						graphics.drawImage(this.backdropImage, (this.distanceTravelled >> 10) - this.backdropImage.getWidth(), horizonY, 36);
					}
					graphics.drawImage(this.backdropImage, this.distanceTravelled >> 10, horizonY, 36);
					if ((this.distanceTravelled >> 10) + this.backdropImage.getWidth() < this.screenWidth) {
						graphics.drawImage(this.backdropImage, (this.distanceTravelled >> 10) + this.backdropImage.getWidth(), horizonY, 36);
					}
				}
				// Rows go from far to near, so nearer road, dashes and objects overdraw farther
				// ones.
				for (int segment = 9; segment >= 0; --segment) {
					if (this.showRoad && segment < 9) {
						// Vertex order for fillQuad is far left, far right, near right, near left,
						// giving a trapezoid with its far edge on top.
						this.quadX[0] = this.screenSegments[segment + 1][0];
						this.quadX[1] = this.screenSegments[segment + 1][2];
						this.quadX[2] = this.screenSegments[segment][2];
						this.quadX[3] = this.screenSegments[segment][0];
						this.quadY[0] = this.screenSegments[segment + 1][1];
						this.quadY[1] = this.screenSegments[segment + 1][3];
						this.quadY[2] = this.screenSegments[segment][3];
						this.quadY[3] = this.screenSegments[segment][1];
						// The road is drawn white on the row at segment 2 and on the
						// finish row.
						if (this.currentSegment + segment != 2 && this.currentSegment + segment != this.trackLength * 10) {
							this.fillQuad(this.quadX, this.quadY, graphics, this.roadRed, this.roadGreen, this.roadBlue);
						} else {
							this.fillQuad(this.quadX, this.quadY, graphics, 255, 255, 255);
						}
					}
					// Centre dashes sit on odd absolute rows. Each is one eighth of the road width
					// and starts one sixteenth left of the centre at both ends.
					if ((this.currentSegment + segment & 0x1) > 0 && this.showCenterDashes && segment < 9) {
						this.quadX[0] = this.screenSegments[segment + 1][0] + (this.screenSegments[segment + 1][2] - this.screenSegments[segment + 1][0] >> 1) - (this.screenSegments[segment + 1][2] - this.screenSegments[segment + 1][0] >> 4);
						this.quadX[1] = this.screenSegments[segment + 1][0] + (this.screenSegments[segment + 1][2] - this.screenSegments[segment + 1][0] >> 1) - (this.screenSegments[segment + 1][2] - this.screenSegments[segment + 1][0] >> 4) + (this.screenSegments[segment + 1][2] - this.screenSegments[segment + 1][0] >> 3);
						this.quadX[2] = this.screenSegments[segment][0] + (this.screenSegments[segment][2] - this.screenSegments[segment][0] >> 1) - (this.screenSegments[segment][2] - this.screenSegments[segment][0] >> 4) + (this.screenSegments[segment][2] - this.screenSegments[segment][0] >> 3);
						this.quadX[3] = this.screenSegments[segment][0] + (this.screenSegments[segment][2] - this.screenSegments[segment][0] >> 1) - (this.screenSegments[segment][2] - this.screenSegments[segment][0] >> 4);
						this.quadY[0] = this.screenSegments[segment + 1][1];
						this.quadY[1] = this.screenSegments[segment + 1][3];
						this.quadY[2] = this.screenSegments[segment][3];
						this.quadY[3] = this.screenSegments[segment][1];
						this.fillQuad(this.quadX, this.quadY, graphics, 255, 255, 255);
					}
					if (this.showTrees) {
						// The size frame comes from the row's height on screen: 0 at or below the
						// bottom edge, rising to 9 at the horizon. With 108 ground rows on a 208
						// px screen, a row at y 154 gives (54 << 10) / 108 * 9 >> 10 = 4.
						final int frame = (this.screenHeight - ((this.screenSegments[segment][1] < this.screenHeight) ? this.screenSegments[segment][1] : this.screenHeight) << 10) / groundHeight * 9 >> 10;
						// Type values above 3 are drawn as type 3. Objects stand bottom-centred on
						// the left and right road edges.
						int leftTree = this.visibleSegments[segment][2];
						if (leftTree > 3) {
							leftTree = 3;
						}
						int rightTree = this.visibleSegments[segment][3];
						if (rightTree > 3) {
							rightTree = 3;
						}
						// Each side is skipped when its type is 0 or its sprite would lie wholly
						// off screen.
						if (this.visibleSegments[segment][2] > 0 && this.screenSegments[segment][0] + this.treeFrames[leftTree - 1][frame].getWidth() > 0) {
							graphics.drawImage(this.treeFrames[leftTree - 1][frame], this.screenSegments[segment][0], this.screenSegments[segment][1], 33);
						}
						if (this.visibleSegments[segment][3] > 0 && this.screenSegments[segment][0] - this.treeFrames[rightTree - 1][frame].getWidth() < this.screenWidth) {
							graphics.drawImage(this.treeFrames[rightTree - 1][frame], this.screenSegments[segment][2], this.screenSegments[segment][3], 33);
						}
					}
				}
				// Only cars on the ten visible rows are drawn, sized by their screen y in the same
				// way as roadside objects.
				for (int car = 0; car < this.opponentCount; ++car) {
					if (this.opponentCars[car][2] >= this.currentSegment && this.opponentCars[car][2] < this.currentSegment + 10) {
						graphics.drawImage(this.carFrames[this.opponentCars[car][11]][(this.screenHeight - ((this.opponentCars[car][4] < this.screenHeight) ? this.opponentCars[car][4] : this.screenHeight) << 10) / groundHeight * 9 >> 10], this.opponentCars[car][3], this.opponentCars[car][4], 33);
					}
				}
				// The player sprite is hidden during the run-out, when the appended entry stands
				// in for it.
				if (this.gameState != 5) {
					graphics.drawImage(this.leftCarFrames[3 + this.lateralSpeed / ((this.steerLimit << 10) / 3)], this.centerX, this.screenHeight - 5, 33);
				}
				if (this.hasDarkStripes) {
					graphics.setColor(8623301);
					for (int layer = 0; layer < 3; ++layer) {
						for (int flake = 0; flake < 10; ++flake) {
							if (layer == 0) {
								graphics.drawLine(this.darkStripes[layer * 10 * 3 + flake * 3], this.darkStripes[layer * 10 * 3 + flake * 3 + 1], this.darkStripes[layer * 10 * 3 + flake * 3], this.darkStripes[layer * 10 * 3 + flake * 3 + 1]);
							} else {
								graphics.fillRect(this.darkStripes[layer * 10 * 3 + flake * 3], this.darkStripes[layer * 10 * 3 + flake * 3 + 1], layer + 1, layer + 1);
							}
						}
					}
				}
				if (this.hasLightStripes) {
					graphics.setColor(16777215);
					for (int layer = 0; layer < 3; ++layer) {
						for (int flake = 0; flake < 10; ++flake) {
							if (layer == 0) {
								graphics.drawLine(this.lightStripes[layer * 10 * 3 + flake * 3], this.lightStripes[layer * 10 * 3 + flake * 3 + 1], this.lightStripes[layer * 10 * 3 + flake * 3], this.lightStripes[layer * 10 * 3 + flake * 3 + 1]);
							} else {
								graphics.fillRect(this.lightStripes[layer * 10 * 3 + flake * 3], this.lightStripes[layer * 10 * 3 + flake * 3 + 1], layer + 1, layer + 1);
							}
						}
					}
				}
				// Map markers: a dim one for each car and the lit one for the player, held at the
				// final map point once past the end.
				graphics.drawImage(this.trackImage, this.mapX, this.mapY, 20);
				for (int car = 0; car < this.opponentCount; ++car) {
					if (this.opponentCars[car][2] / 10 < this.trackLength) {
						graphics.drawImage(this.markerDim, this.mapX + this.trackPoints[this.opponentCars[car][2] / 10 * 2], this.mapY + this.trackPoints[this.opponentCars[car][2] / 10 * 2 + 1], 3);
					} else {
						graphics.drawImage(this.markerDim, this.mapX + this.trackPoints[(this.trackLength - 1) * 2], this.mapY + this.trackPoints[(this.trackLength - 1) * 2 + 1], 3);
					}
				}
				if (this.currentSegment / 10 < this.trackLength) {
					graphics.drawImage(this.markerLit, this.mapX + this.trackPoints[this.currentSegment / 10 * 2], this.mapY + this.trackPoints[this.currentSegment / 10 * 2 + 1], 3);
				} else {
					graphics.drawImage(this.markerLit, this.mapX + this.trackPoints[(this.trackLength - 1) * 2], this.mapY + this.trackPoints[(this.trackLength - 1) * 2 + 1], 3);
				}
				graphics.drawImage(this.speedGaugeImage, 0, this.screenHeight - this.dialHeight, 20);
				graphics.drawImage(this.rpmGaugeImage, this.screenWidth - this.rpmWidth, this.screenHeight - this.rpmHeight, 20);
				// Needles sweep 270 degrees from 150 and never go below 150, and multiplying by 17
				// turns degrees into radian units. At half top speed, speed / maxSpeed is 512,
				// which puts the speed needle at 150 + 135 = 285.
				final int rpmAngle = (150 + (270 * (this.engineForce / this.gripFactor) >> 10) < 150) ? 150 : (150 + (270 * (this.engineForce / this.gripFactor) >> 10));
				final int rpmNeedleX = this.cosFixed(rpmAngle * 17) * this.rpmRadiusX >> 10;
				final int rpmNeedleY = this.sinFixed(rpmAngle * 17) * this.rpmRadiusX >> 10;
				graphics.setColor(16711680);
				graphics.drawLine(this.screenWidth - this.rpmWidth + this.rpmCenterX, this.screenHeight - this.rpmHeight + this.rpmCenterY, this.screenWidth - this.rpmWidth + this.rpmCenterX + rpmNeedleX, this.screenHeight - this.rpmHeight + this.rpmCenterY + rpmNeedleY);
				final int speedAngle = (150 + (270 * (this.speed / this.maxSpeed) >> 10) < 150) ? 150 : (150 + (270 * (this.speed / this.maxSpeed) >> 10));
				final int speedNeedleX = this.cosFixed(speedAngle * 17) * this.dialRadiusX >> 10;
				final int speedNeedleY = this.sinFixed(speedAngle * 17) * this.dialRadiusX >> 10;
				graphics.setColor(16711680);
				graphics.drawLine(this.dialCenterX, this.screenHeight - this.dialHeight + this.dialCenterY, this.dialCenterX + speedNeedleX, this.screenHeight - this.dialHeight + this.dialCenterY + speedNeedleY);
				// Gear digit panel. Reverse speed shows symbol 11, the R.
				this.drawPanel(graphics, this.screenWidth - this.rpmWidth - this.digitWidth, this.screenHeight - this.optionsHeight - this.digitHeight, this.digitWidth, this.digitHeight);
				if (this.speed >= 0) {
					graphics.drawImage(this.digitImages[this.gear % 10], this.screenWidth - this.rpmWidth - this.digitWidth + this.digitOffset, this.screenHeight - this.optionsHeight - this.digitHeight, 17);
				} else {
					graphics.drawImage(this.digitImages[11], this.screenWidth - this.rpmWidth - this.digitWidth + this.digitOffset, this.screenHeight - this.optionsHeight - this.digitHeight, 17);
				}
				// The soft key image is shown under whichever of key codes -7 or -6 the menu
				// reports as pressed.
				if (super.pressedSoftKey == -7) {
					graphics.drawImage(this.optionsImage, this.screenWidth - this.optionsWidth, this.screenHeight - this.optionsHeight, 20);
				}
				if (super.pressedSoftKey == -6) {
					graphics.drawImage(this.optionsImage, 0, this.screenHeight - this.optionsHeight, 20);
				}
				// Place panel: the digit followed by two letters from the symbol table. These are
				// S and T for 1, N and D for 2, R and D for 3, and T and H otherwise; place never
				// exceeds 8, so its index is always a digit.
				this.drawPanel(graphics, 2, 2, this.digitWidth * 3, this.digitHeight);
				graphics.drawImage(this.digitImages[this.place], 2 + this.digitOffset, 2, 17);
				if (this.place == 1) {
					graphics.drawImage(this.digitImages[12], 2 + this.digitWidth + this.digitOffset, 2, 17);
					graphics.drawImage(this.digitImages[13], 2 + (this.digitWidth << 1) + this.digitOffset, 2, 17);
				} else if (this.place == 2) {
					graphics.drawImage(this.digitImages[14], 2 + this.digitWidth + this.digitOffset, 2, 17);
					graphics.drawImage(this.digitImages[15], 2 + (this.digitWidth << 1) + this.digitOffset, 2, 17);
				} else if (this.place == 3) {
					graphics.drawImage(this.digitImages[11], 2 + this.digitWidth + this.digitOffset, 2, 17);
					graphics.drawImage(this.digitImages[15], 2 + (this.digitWidth << 1) + this.digitOffset, 2, 17);
				} else {
					graphics.drawImage(this.digitImages[13], 2 + this.digitWidth + this.digitOffset, 2, 17);
					graphics.drawImage(this.digitImages[16], 2 + (this.digitWidth << 1) + this.digitOffset, 2, 17);
				}
				// Race clock as mm:ss:hh in eight digit cells, right-aligned at the top.
				final int minutes = this.elapsedTime / 100 / 60;
				final int seconds = this.elapsedTime / 100 - minutes * 60;
				this.drawPanel(graphics, this.screenWidth - (this.digitWidth << 3) - 2, 2, this.digitWidth << 3, this.digitHeight);
				graphics.drawImage(this.digitImages[minutes / 10 % 10], this.screenWidth - (this.digitWidth << 3) + this.digitOffset - 2, 2, 17);
				graphics.drawImage(this.digitImages[minutes % 10], this.screenWidth - this.digitWidth * 7 + this.digitOffset - 2, 2, 17);
				graphics.drawImage(this.digitImages[10], this.screenWidth - this.digitWidth * 6 + this.digitOffset - 2, 2, 17);
				graphics.drawImage(this.digitImages[seconds / 10 % 10], this.screenWidth - this.digitWidth * 5 + this.digitOffset - 2, 2, 17);
				graphics.drawImage(this.digitImages[seconds % 10], this.screenWidth - (this.digitWidth << 2) + this.digitOffset - 2, 2, 17);
				graphics.drawImage(this.digitImages[10], this.screenWidth - this.digitWidth * 3 + this.digitOffset - 2, 2, 17);
				graphics.drawImage(this.digitImages[this.elapsedTime / 10 % 10], this.screenWidth - (this.digitWidth << 1) + this.digitOffset - 2, 2, 17);
				graphics.drawImage(this.digitImages[this.elapsedTime % 10], this.screenWidth - this.digitWidth + this.digitOffset - 2, 2, 17);
				if (super.paused) {
					this.drawLabel(graphics, this.layoutText(super.strings[13], this.screenWidth - 5), this.centerX, this.centerY - graphics.getFont().getHeight() / 2);
				}
				if (this.gameState == 3) {
					graphics.drawImage(this.startLights[this.startLightIndex], this.startAnimX, this.centerY, 6);
				}
				if (this.gameState == 5) {
					graphics.drawImage(this.finishFlagImage, this.startAnimX, this.centerY, 6);
				}
				// Debug overlay of frames per second, drawStep, step time and frame time. run()
				// turns frameCounter into lastFps once a second.
				if (this.showFps) {
					graphics.setColor(16777215);
					graphics.drawImage(this.digitImages[this.lastFps / 10 % 10], 0, 0, 20);
					graphics.drawImage(this.digitImages[this.lastFps % 10], this.digitWidth, 0, 20);
					graphics.drawImage(this.digitImages[this.drawStep / 10 % 10], this.centerX, 0, 24);
					graphics.drawImage(this.digitImages[this.drawStep % 10], this.centerX, 0, 20);
					graphics.drawImage(this.digitImages[this.renderMillis / 100 % 10], this.centerX - (this.digitWidth << 1), this.screenHeight, 40);
					graphics.drawImage(this.digitImages[this.renderMillis / 10 % 10], this.centerX - this.digitWidth, this.screenHeight, 40);
					graphics.drawImage(this.digitImages[this.renderMillis % 10], this.centerX, this.screenHeight, 40);
					graphics.drawImage(this.digitImages[this.frameMillis / 100 % 10], this.centerX, this.screenHeight, 36);
					graphics.drawImage(this.digitImages[this.frameMillis / 10 % 10], this.centerX + this.digitWidth, this.screenHeight, 36);
					graphics.drawImage(this.digitImages[this.frameMillis % 10], this.centerX + (this.digitWidth << 1), this.screenHeight, 36);
					++this.frameCounter;
				}
				return;
			}
		}
	}

	/**
	 * Outside mode 2 the menu's own loop runs. The game loop steps, repaints, then polls every 30
	 * ms until paint has drawn, so timeStep measures the step, the paint and the wait together.
	 */
	public final void run() {
		if (super.mode != 2) {
			super.run();
			return;
		}
		if (this.repaintPending) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ex) {
			}
			this.repaintPending = false;
		}
		while (this.running) {
			final long frameStart = System.currentTimeMillis();
			this.updateGame(null);
			this.renderMillis = (int) (System.currentTimeMillis() - frameStart);
			this.waitingForPaint = true;
			this.repaint();
			while (this.waitingForPaint && this.running) {
				try {
					Thread.sleep(30L);
				} catch (InterruptedException ex2) {
				}
			}
			this.frameMillis = (int) (System.currentTimeMillis() - frameStart + this.renderMillis);
			if (this.showFps && System.currentTimeMillis() - this.lastFpsTime > 1000L) {
				this.lastFps = this.frameCounter;
				this.frameCounter = 0;
				this.lastFpsTime = System.currentTimeMillis();
			}
			this.timeStep = (int) (System.currentTimeMillis() - frameStart << 10) / 1000;
		}
		// After the loop ends, the intro (state 1) sets state 2 and opens the menu at menuState 7.
		// States 8 and 10 fire the done and race-end commands, and state 11 resets the menu and
		// shows it.
		if (this.gameState == 1) {
			this.gameState = 2;
			MenuCanvas.menu.menuState = 7;
			MenuCanvas.menu.selectedItem = 4;
			MenuCanvas.menu.itemCount = 9;
			MenuCanvas.menu.showMenu();
		}
		if (this.gameState == 8) {
			super.commandListener.commandAction(super.doneCommand, this);
		}
		if (this.gameState == 10) {
			super.commandListener.commandAction(super.raceEndCommand, this);
		}
		if (this.gameState == 11) {
			MenuCanvas.menu.reset();
			MenuCanvas.menu.showMenu();
		}
	}

	/**
	 * True only while racing, not during the countdown or the run-out.
	 */
	public final boolean isRacing() {
		return this.gameState == 4;
	}

	/**
	 * Every key goes to the menu first. In the game, handling depends on gameState and is skipped
	 * while paused, but the cheat check still runs.
	 */
	public final void keyPressed(final int keyCode) {
		super.keyPressed(keyCode);
		if (super.mode == 2) {
			final int gameAction = this.getGameAction(keyCode);
			if (!super.paused) {
				// Any key on the intro screen ends the run loop, which then opens the menu.
				if (this.gameState == 1) {
					this.running = false;
				} else if (this.gameState == 6 || this.gameState == 7 || this.gameState == 9 || this.gameState == 11) {
					// On tables, arrow keys set the scroll flags, and any other key, fire
					// included, moves on. State 6 goes to 7, 7 goes to 8 and 9 goes to 10, the
					// last two ending the loop, and 11 returns to the menu.
					switch (gameAction) {
					default: {
						if (this.gameState == 6) {
							this.gameState = 7;
							this.menuOffsetX = 0;
							this.menuOffsetY = 0;
							break;
						}
						if (this.gameState == 7) {
							this.gameState = 8;
							this.running = false;
							break;
						}
						if (this.gameState == 9) {
							this.gameState = 10;
							this.menuOffsetX = 0;
							this.menuOffsetY = 0;
							this.running = false;
							break;
						}
						if (this.gameState == 11) {
							MenuCanvas.menu.menuState = 1;
							this.running = false;
							break;
						}
						break;
					}
					case Canvas.UP: {
						this.throttleHeld = true;
						break;
					}
					case Canvas.DOWN: {
						this.brakeHeld = true;
						break;
					}
					case Canvas.LEFT: {
						this.steerLeftHeld = true;
						break;
					}
					case Canvas.RIGHT: {
						this.steerRightHeld = true;
						break;
					}
					}
				} else if (this.gameState == 12) {
					// Any key leaves the result picture for the race table.
					this.gameState = 6;
				} else {
					// Up or fire accelerates. Left and right also set leftThrottleHeld and
					// rightThrottleHeld, which updateGame treats like throttle, so steering
					// accelerates too.
					switch (gameAction) {
					case Canvas.UP:
					case Canvas.FIRE: {
						this.throttleHeld = true;
						break;
					}
					case Canvas.DOWN: {
						this.brakeHeld = true;
						break;
					}
					case Canvas.LEFT: {
						this.leftThrottleHeld = true;
						this.steerLeftHeld = true;
						break;
					}
					case Canvas.RIGHT: {
						this.rightThrottleHeld = true;
						this.steerRightHeld = true;
						break;
					}
					}
				}
			}
			// pendingCheat is read by the next racing step. Any value other than -1 ends the race
			// there.
			this.pendingCheat = this.cheatCode(keyCode);
		}
	}

	public final void keyReleased(final int keyCode) {
		if (super.mode == 2) {
			final int gameAction = this.getGameAction(keyCode);
			if (!super.paused) {
				// On states 6 and 7 only the four scroll flags are cleared, because the left and right
				// throttle flags are never set there.
				if (this.gameState == 6 || this.gameState == 7) {
					switch (gameAction) {
					case Canvas.UP: {
						this.throttleHeld = false;
						break;
					}
					case Canvas.DOWN: {
						this.brakeHeld = false;
						break;
					}
					case Canvas.LEFT: {
						this.steerLeftHeld = false;
						break;
					}
					case Canvas.RIGHT: {
						this.steerRightHeld = false;
						break;
					}
					}
				} else if (this.gameState != 1) {
					// All other states except the intro clear the racing flags, which double as
					// scroll flags, so the tables of states 9 and 11 stop scrolling here too.
					switch (gameAction) {
					case Canvas.UP:
					case Canvas.FIRE: {
						this.throttleHeld = false;
						break;
					}
					case Canvas.DOWN: {
						this.brakeHeld = false;
						break;
					}
					case Canvas.LEFT: {
						this.leftThrottleHeld = false;
						this.steerLeftHeld = false;
						break;
					}
					case Canvas.RIGHT: {
						this.rightThrottleHeld = false;
						this.steerRightHeld = false;
						break;
					}
					}
				}
			}
		}
	}

	// fills a trapezoid row by row, walking both side edges with Bresenham steps and shading towards the horizon
	public final void fillQuad(final int[] xs, final int[] ys, final Graphics graphics, final int red, final int green, final int blue) {
		// Only ys[0] and ys[3] are read, so the top and bottom edges are treated as level, with
		// xs[0] and xs[1] on top. A zero-height quad draws nothing, and rows below the screen are
		// cut off.
		if (ys[0] != ys[3]) {
			int height;
			if (ys[3] > this.screenHeight) {
				height = this.screenHeight - ys[0];
			} else {
				height = ys[3] - ys[0];
			}
			final int top = ys[0];
			final int span = ys[3] - top;
			int leftX = xs[0];
			int leftDx = xs[3] - leftX;
			int leftRowStep = 1;
			int leftRow = 0;
			int leftDiagonalX;
			int leftStraightX;
			if (leftDx < 0) {
				leftDx = -leftDx;
				leftDiagonalX = -1;
				leftStraightX = -1;
			} else {
				leftDiagonalX = 1;
				leftStraightX = 1;
			}
			int leftError;
			int leftDiagonalIncrement;
			int leftStraightIncrement;
			// When an edge moves more sideways than down, x advances on every iteration and the
			// row only on diagonal moves. Otherwise the row advances on every iteration and x only
			// on diagonal moves.
			if (leftDx > span) {
				leftError = (span << 1) - leftDx;
				leftDiagonalIncrement = (span << 1) - (leftDx << 1);
				leftStraightIncrement = span << 1;
				leftRowStep = 0;
			} else {
				leftError = (leftDx << 1) - span;
				leftDiagonalIncrement = (leftDx << 1) - (span << 1);
				leftStraightIncrement = leftDx << 1;
				leftStraightX = 0;
			}
			int rightX = xs[1];
			int rightDx = xs[2] - rightX;
			int rightRowStep = 1;
			int rightRow = 0;
			int rightDiagonalX;
			int rightStraightX;
			if (rightDx < 0) {
				rightDx = -rightDx;
				rightDiagonalX = -1;
				rightStraightX = -1;
			} else {
				rightDiagonalX = 1;
				rightStraightX = 1;
			}
			int rightError;
			int rightDiagonalIncrement;
			int rightStraightIncrement;
			if (rightDx > span) {
				rightError = (span << 1) - rightDx;
				rightDiagonalIncrement = (span << 1) - (rightDx << 1);
				rightStraightIncrement = span << 1;
				rightRowStep = 0;
			} else {
				rightError = (rightDx << 1) - span;
				rightDiagonalIncrement = (rightDx << 1) - (span << 1);
				rightStraightIncrement = rightDx << 1;
				rightStraightX = 0;
			}
			// Colour is shaded by screen depth: the full tintLevel percentage applies at the
			// horizon and none at the screen bottom. With tint -30, red at the horizon is red *
			// (1024 - 307) in 22.10, about 70%.
			final int groundHeight = this.screenHeight - this.screenSegments[9][1];
			final int topTint = this.tintLevel * ((this.screenHeight - top << 10) / groundHeight) / 100;
			int currentRed = (red << 10) + red * topTint;
			int currentGreen = (green << 10) + green * topTint;
			int currentBlue = (blue << 10) + blue * topTint;
			final int bottomTint = this.tintLevel * ((this.screenHeight - (top + height) << 10) / groundHeight) / 100;
			final int redStep = ((red << 10) + red * bottomTint - currentRed) / height * this.drawStep;
			final int greenStep = ((green << 10) + green * bottomTint - currentGreen) / height * this.drawStep;
			final int blueStep = ((blue << 10) + blue * bottomTint - currentBlue) / height * this.drawStep;
			// Colour steps are precomputed per drawStep rows. Each iteration walks both edges down
			// to the current row before drawing, so the edges stay exact even when drawStep skips
			// rows.
			for (int row = 0; row <= height; row += this.drawStep) {
				graphics.setColor(currentRed >> 10, currentGreen >> 10, currentBlue >> 10);
				currentRed += redStep;
				currentGreen += greenStep;
				currentBlue += blueStep;
				while (leftRow < row) {
					if (leftError >= 0) {
						leftX += leftDiagonalX;
						++leftRow;
						leftError += leftDiagonalIncrement;
						continue;
					}
					leftX += leftStraightX;
					leftRow += leftRowStep;
					leftError += leftStraightIncrement;
				}
				while (rightRow < row) {
					if (rightError >= 0) {
						rightX += rightDiagonalX;
						++rightRow;
						rightError += rightDiagonalIncrement;
						continue;
					}
					rightX += rightStraightX;
					rightRow += rightRowStep;
					rightError += rightStraightIncrement;
				}
				// drawStep 1 draws single lines. Larger steps fill bands, with the last band
				// trimmed to the quad height.
				if (this.drawStep == 1) {
					graphics.drawLine(leftX, top + row, leftX + (rightX - leftX), top + row);
				} else {
					graphics.fillRect(leftX, top + row, rightX - leftX, (row + this.drawStep > height) ? (height - row) : this.drawStep);
				}
			}
		}
	}

	// Bresenham line written straight into the pixel data of a .bsi sprite buffer
	public final void plotLineToSprite(int x, int y, final int endX, final int endY, final byte[] sprite, final int colour) {
		// The header length is read from bytes 0 and 1, with 2 added to the low byte, which gives
		// 17 for the minimap buffer. Every plotted point must lie inside the sprite because it is
		// written straight into the array. The end point itself is not plotted.
		final int dataOffset = (sprite[0] & 0xFF) << 8 | (sprite[1] & 0xFF) + 2;
		final int width = (sprite[2] & 0xFF) << 8 | (sprite[3] & 0xFF);
		int dx = endX - x;
		int dy = endY - y;
		int diagonalX;
		int straightX;
		if (dx < 0) {
			dx = -dx;
			diagonalX = -1;
			straightX = -1;
		} else {
			diagonalX = 1;
			straightX = 1;
		}
		int diagonalY;
		int straightY;
		if (dy < 0) {
			dy = -dy;
			diagonalY = -1;
			straightY = -1;
		} else {
			diagonalY = 1;
			straightY = 1;
		}
		int error;
		int diagonalIncrement;
		int straightIncrement;
		int steps;
		// The longer axis moves on every step, and the shorter one only when the error is
		// non-negative.
		if (dx > dy) {
			error = 2 * dy - dx;
			diagonalIncrement = 2 * dy - 2 * dx;
			straightIncrement = 2 * dy;
			straightY = 0;
			steps = dx;
		} else {
			error = 2 * dx - dy;
			diagonalIncrement = 2 * dx - 2 * dy;
			straightIncrement = 2 * dx;
			straightX = 0;
			steps = dy;
		}
		for (int step = 0; step < steps; ++step) {
			sprite[dataOffset + y * width + x] = (byte) colour;
			if (error >= 0) {
				x += diagonalX;
				y += diagonalY;
				error += diagonalIncrement;
			} else {
				x += straightX;
				y += straightY;
				error += straightIncrement;
			}
		}
	}

	/**
	 * Draws three rounded rectangles: a coloured rim showing on the lower right, a black border
	 * shifted up-left, and a white face one pixel in.
	 */
	public final void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setColor(7640080);
		graphics.fillRoundRect(x - 1, y - 1, width + 4, height + 4, 12, 12);
		graphics.setColor(0);
		graphics.fillRoundRect(x - 2, y - 2, width + 4, height + 4, 12, 12);
		graphics.setColor(16777215);
		graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 12, 12);
	}

	/**
	 * The width assumes the menu's fixed character width. The text is drawn top-centred on x.
	 */
	public final void drawLabel(final Graphics graphics, final String s, final int x, final int y) {
		final int width = MenuCanvas.menu.charWidth * s.length();
		final int height = this.textHeight(s);
		this.drawPanel(graphics, x - width / 2, y, width, height);
		this.drawText(graphics, s, MenuCanvas.menu.glyphs, x, y, 17);
	}

	/**
	 * Draws a full-screen table inside a rounded panel, translated by menuOffsetX and menuOffsetY.
	 * Columns start at their widest text plus padding, then are stretched so the table fills the
	 * wider of the title and the columns.
	 */
	public final void drawTable(final Graphics graphics, final String title, final String[] headers, final String[][] rows) {
		graphics.setColor(8498453);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		final int titleWidth = this.textWidth(title);
		final int titleHeight = MenuCanvas.menu.fontHeight + 4;
		int tableWidth = 0;
		final int[] columnWidths = new int[headers.length];
		for (int column = 0; column < headers.length; ++column) {
			columnWidths[column] = this.textWidth(headers[column]);
			for (int row = 0; row < rows.length; ++row) {
				columnWidths[column] = Math.max(columnWidths[column], this.textWidth(rows[row][column]));
			}
			tableWidth += columnWidths[column] + 5;
		}
		--tableWidth;
		final int headerHeight = MenuCanvas.menu.fontHeight + 4;
		final int rowHeight = MenuCanvas.menu.fontHeight + 4;
		final int width = Math.max(titleWidth, tableWidth);
		final int height = titleHeight + headerHeight + rowHeight * rows.length;
		for (int column = 0; column < headers.length; ++column) {
			// Each column's share is (its width + 4) over the sum of those values, so the scaled
			// widths add up to about width.
			columnWidths[column] = (columnWidths[column] + 4 << 10) / (tableWidth - headers.length + 1) * width >> 10;
		}
		// Offsets are kept between 0 and the point where the table's far edge meets the screen. A
		// table that fits on screen is centred instead.
		if (this.menuOffsetX > 0) {
			this.menuOffsetX = 0;
		} else if (this.menuOffsetX + width < this.screenWidth + 2) {
			this.menuOffsetX = this.screenWidth - width - 2;
		}
		if (this.menuOffsetY > 0) {
			this.menuOffsetY = 0;
		} else if (this.menuOffsetY + height < this.screenHeight + 2) {
			this.menuOffsetY = this.screenHeight - height - 2;
		}
		if (width < this.screenWidth) {
			this.menuOffsetX = (this.screenWidth - width) / 2;
		}
		if (height < this.screenHeight) {
			this.menuOffsetY = (this.screenHeight - height) / 2;
		}
		graphics.translate(this.menuOffsetX, this.menuOffsetY);
		graphics.setColor(7640080);
		graphics.fillRoundRect(2, 2, width, height, 12, 12);
		graphics.setColor(0);
		graphics.fillRoundRect(1, 1, width, height, 12, 12);
		graphics.setColor(16777215);
		graphics.fillRoundRect(2, 2, width - 2, height - 2, 12, 12);
		this.drawText(graphics, title, MenuCanvas.menu.glyphs, 1 + width / 2, 3, 17);
		graphics.setColor(0);
		graphics.drawLine(1, 1 + titleHeight, width, 1 + titleHeight);
		int columnX = 0;
		for (int column = 0; column < headers.length; ++column) {
			this.drawText(graphics, headers[column], MenuCanvas.menu.glyphs, 1 + columnX + columnWidths[column] / 2 + 1, 1 + titleHeight + 2, 17);
			if (column < headers.length - 1) {
				graphics.setColor(0);
				graphics.drawLine(1 + columnX + columnWidths[column], 1 + titleHeight, 1 + columnX + columnWidths[column], height);
				columnX += columnWidths[column];
			}
		}
		for (int row = 0; row < rows.length; ++row) {
			int cellX = 0;
			for (int column = 0; column < rows[row].length; ++column) {
				this.drawText(graphics, rows[row][column], MenuCanvas.menu.glyphs, 1 + cellX + columnWidths[column] / 2 + 1, 1 + titleHeight + headerHeight + rowHeight * row + 2, 17);
				cellX += columnWidths[column];
			}
			graphics.setColor(0);
			graphics.drawLine(1, 1 + titleHeight + headerHeight + rowHeight * row, width, 1 + titleHeight + headerHeight + rowHeight * row);
		}
	}

	// parses a decimal string into a 22.10 fixed-point value
	public static final int parseFixed(final String s) {
		int start = 0;
		// A leading minus is skipped here and applied to the result at the end.
		if (s.charAt(0) == '-') {
			start = 1;
		}
		String fraction = "-1";
		int dot;
		if ((dot = s.indexOf('.')) >= 0) {
			fraction = s.substring(dot + 1, s.length());
			while (fraction.length() < 4) {
				fraction += "0";
			}
			if (fraction.length() > 4) {
				fraction = fraction.substring(0, 4);
			}
		} else {
			dot = s.length();
		}
		int whole = 0;
		// This check allows inputs like ".5", where nothing precedes the dot, leaving whole at 0.
		// For "-0.5" the whole part is "0" and the result is -512.
		if (start != dot) {
			whole = Integer.parseInt(s.substring(start, dot));
		}
		// The fraction is padded or cut to four digits, then turned into 1/1024 units. The +1
		// nudges truncation upwards. Worked examples: "0.85" gives (8501 << 10) / 10000 = 870;
		// "1.0" gives 1024; "2.975" gives 2048 + 998 = 3046; "0.125" gives 128; "0.1" gives 102.
		// Without a dot, fraction stays "-1" and the +1 makes that term 0.
		int value = (whole << 10) + (Integer.parseInt(fraction) + 1 << 10) / 10000;
		if (start == 1) {
			value = -value;
		}
		return value;
	}

	// Newton iteration square root in 22.10 fixed point
	public final int fixedSqrt(final int value) {
		// Zero returns early, so the estimate is never used as a divisor of zero. For 4096 (4.0)
		// the estimate goes 2560, 2099, 2048 and stops at 2048 (2.0); there are at most ten
		// iterations.
		if (value == 0) {
			return 0;
		}
		int previous = 0;
		int estimate = value + 1024 >> 1;
		int iteration = 0;
		while (iteration < 10 && previous != estimate) {
			previous = estimate;
			estimate = estimate + (value << 10) / estimate >> 1;
			++iteration;
		}
		return estimate;
	}

	// polynomial sine; the angle is in fixed-point radians
	public final int sinFixed(final int angle) {
		// The angle becomes degrees with 10 fraction bits, since 58688 / 1024 is about 57.3
		// degrees per radian. It is then wrapped into 0 to 368640, which is 360 degrees.
		int degrees = (angle * 58688 >> 10) % 368640;
		if (degrees < 0) {
			degrees = 368640 + degrees;
		}
		// Folds into -90 to 90 degrees: 90 to 270 mirrors to 180 - d, and 270 to 360 becomes d -
		// 360, keeping the same sine.
		if (degrees >= 92160 && degrees < 276480) {
			degrees = 184320 - degrees;
		} else if (degrees >= 276480 && degrees < 368640) {
			degrees = -(368640 - degrees);
		}
		// x is the fraction of a quarter turn in 22.10, and an odd polynomial in x gives the sine.
		// sinFixed(1608) needs no fold, gets x = 1023 and returns 1022, close to 1.0.
		final int x = degrees / 90;
		final int xSquared = x * x >> 10;
		return ((((((-5 * xSquared >> 10) + 81) * xSquared >> 10) - 661) * xSquared >> 10) + 1608) * x >> 10;
	}

	/**
	 * Arcsine is computed as 1608, a quarter turn, minus sqrt(1 - v) times a polynomial, with the
	 * sign restored for negative input. v = 0 gives 0, v = 1024 gives 1608, and v = 724 gives 806.
	 */
	public final int arcSinFixed(int value) {
		final boolean negative = value < 0;
		if (value < 0) {
			value = -value;
		}
		if (negative) {
			return -(1608 - (this.fixedSqrt(1024 - value) * ((((((((8 * value >> 10) - 36) * value >> 10) + 86) * value >> 10) - 219) * value >> 10) + 1608) >> 10));
		}
		return 1608 - (this.fixedSqrt(1024 - value) * ((((((((8 * value >> 10) - 36) * value >> 10) + 86) * value >> 10) - 219) * value >> 10) + 1608) >> 10);
	}

	/**
	 * Cosine is sin(quarter turn - angle), since 1608 is a quarter turn in these units.
	 */
	public final int cosFixed(final int angle) {
		return this.sinFixed(1608 - angle);
	}

	/**
	 * Arctangent is computed as arcsin(v / sqrt(1 + v * v)). For v = 1024, sqrt(2048) is 1448,
	 * 1048576 / 1448 = 724, and arcSinFixed returns 806, close to an eighth turn (804).
	 */
	public final int arcTanFixed(final int value) {
		return this.arcSinFixed((value << 10) / this.fixedSqrt(1024 + (value * value >> 10)));
	}

	/**
	 * Works in place on sprite and returns that same array. Each flag with bit 0 set flips every
	 * row left to right, and with several flags each pass is copied back before the next, so two
	 * flips cancel. Width and height are written back unchanged.
	 */
	public static final byte[] mirrorSprite(final byte[] sprite, final int[] flags) {
		final int dataOffset = (sprite[0] & 0xFF) << 8 | (sprite[1] & 0xFF) + 2;
		final int width = (sprite[2] & 0xFF) << 8 | (sprite[3] & 0xFF);
		final int height = (sprite[4] & 0xFF) << 8 | (sprite[5] & 0xFF);
		if (flags != null) {
			final byte[] pixels = new byte[width * height];
			for (int pass = 0; pass < flags.length; ++pass) {
				final int lastColumn = width - 1;
				if ((flags[pass] & 0x1) == 0x1) {
					for (int row = 0; row < height; ++row) {
						for (int column = 0; column < width; ++column) {
							pixels[row * width + column] = sprite[dataOffset + row * width + (lastColumn - column)];
						}
					}
				}
				if (pass < flags.length - 1) {
					System.arraycopy(pixels, 0, sprite, dataOffset, pixels.length);
				}
			}
			System.arraycopy(pixels, 0, sprite, dataOffset, pixels.length);
		}
		sprite[2] = (byte) (width >> 8 & 0xFF);
		sprite[3] = (byte) (width & 0xFF);
		sprite[4] = (byte) (height >> 8 & 0xFF);
		sprite[5] = (byte) (height & 0xFF);
		return sprite;
	}

	// nearest-neighbour resize using 16.16 fixed-point steps
	public final byte[] scaleSprite(final byte[] sprite, final int newWidth, final int newHeight) {
		// Nearest-neighbour resize into a new buffer that keeps the source header bytes. Steps are
		// 16.16, so a 40 px row scaled to 20 gives stepX 131072, taking every second source pixel.
		final int dataOffset = (sprite[0] & 0xFF) << 8 | (sprite[1] & 0xFF) + 2;
		final int width = (sprite[2] & 0xFF) << 8 | (sprite[3] & 0xFF);
		final int height = (sprite[4] & 0xFF) << 8 | (sprite[5] & 0xFF);
		final byte[] scaled = new byte[dataOffset + newWidth * newHeight];
		System.arraycopy(sprite, 0, scaled, 0, dataOffset);
		scaled[2] = (byte) (newWidth >> 8 & 0xFF);
		scaled[3] = (byte) (newWidth & 0xFF);
		scaled[4] = (byte) (newHeight >> 8 & 0xFF);
		scaled[5] = (byte) (newHeight & 0xFF);
		int sourceX = 0;
		int sourceY = 0;
		final int stepX = (width << 16) / newWidth;
		final int stepY = (height << 16) / newHeight;
		int sourceRow = dataOffset;
		int target = dataOffset;
		for (int row = 0; row < newHeight; ++row) {
			for (int column = 0; column < newWidth; ++column) {
				scaled[target] = sprite[sourceRow + (sourceX >> 16)];
				sourceX += stepX;
				++target;
			}
			sourceX = 0;
			sourceY += stepY;
			sourceRow = dataOffset + (sourceY >> 16) * width;
		}
		return scaled;
	}

	/**
	 * Copies a width by height rectangle at (left, top) into a new buffer with the same header,
	 * with the size bytes rewritten. The rectangle must lie inside the source.
	 */
	public final byte[] cropSprite(final byte[] sprite, final int left, final int top, final int width, final int height) {
		final int dataOffset = (sprite[0] & 0xFF) << 8 | (sprite[1] & 0xFF) + 2;
		final byte[] cropped = new byte[dataOffset + width * height];
		System.arraycopy(sprite, 0, cropped, 0, dataOffset);
		cropped[2] = (byte) (width >> 8 & 0xFF);
		cropped[3] = (byte) (width & 0xFF);
		cropped[4] = (byte) (height >> 8 & 0xFF);
		cropped[5] = (byte) (height & 0xFF);
		final int sourceWidth = (sprite[2] & 0xFF) << 8 | (sprite[3] & 0xFF);
		for (int row = 0; row < height; ++row) {
			for (int column = 0; column < width; ++column) {
				cropped[dataOffset + row * width + column] = sprite[dataOffset + (top + row) * sourceWidth + left + column];
			}
		}
		return cropped;
	}
}
