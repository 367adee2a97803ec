/*
 * Drives a MIDlet in a headless MicroEmulator and checks it only through what a player could see
 * or hear. tap and swipe send pointer events to the display. screen copies the painted display,
 * and shows, colour, number and volumeBar read that copy pixel by pixel. clearLevel loads a level
 * file into a model, runs search to find a winning walk within the shown move budget, and plays it
 * through move. waitFor polls each expected state, since the game reacts on its own threads.
 * startMidlet must run before any display or player access.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Plays EMidlet in MicroEmulator as a user would, with taps and swipes, and reads what the screen shows
 * (the placeholder images' flat colours), the record stores and the players. The tests share one run of
 * the MIDlet and follow each other in name order, as one session of play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleGameTest {

	/**
	 * Level resources under /levels/, indexed by level number minus one; board(11) reads
	 * "/levels/11.txt".
	 */
	private static final String[] LEVEL_FILES = { "one", "two", "three", "four", "five", "six", "seven", "eight",
			"nine", "ten", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20" };
	/**
	 * Indexes 0 to 3 pair each direction with its opposite by flipping the low bit: U^1 is D and
	 * L^1 is R.
	 */
	private static final String DIRECTIONS = "UDLR"; // up = towards row 0
	/**
	 * Same index as DIRECTIONS; 'L' is index 2, so column -1 and row 0.
	 */
	private static final int[] COLUMN_STEP = { 0, 0, -1, 1 }, ROW_STEP = { -1, 1, 0, 0 };
	/**
	 * Positions in the list that player() reads.
	 */
	private static final int MENU_MUSIC = 0, GAME_MUSIC = 1; // in the order the canvas creates them
	/**
	 * Cells are numbered row * 6 + column on the 6 by 6 board, so 14 is row 2, column 2, where
	 * every search and walk here begins.
	 */
	private static final int START_CELL = 2 * 6 + 2;
	/**
	 * Keyed by resource path and filled lazily by colour().
	 */
	private static final Map<String, BufferedImage> IMAGES = new HashMap<String, BufferedImage>(); // read once each

	// ---------------------------------------------------------------- the game, screen by screen in the order of play

	@Test
	public void t01_startShowsLogoThenSplashThenMenuWithMusic() throws Exception {
		// Empties the file record store directory, so this run starts without saved progress; the
		// missing CONTINUE entry and the locked icons in t05 depend on that.
		File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
		File[] stores = suite.listFiles();
		// listFiles gives null when the directory does not exist yet, which the loop condition
		// allows.
		for (int i = 0; stores != null && i < stores.length; i++)
			stores[i].delete();
		startMidlet();
		waitFor("logo", () -> shows(180, 320, "logo.png"));
		waitFor("splash", () -> shows(180, 320, "splash.png"));
		waitFor("menu", () -> shows(300, 100, "menubg.png"));
		assertTrue("NEWGAME entry", shows(100, menuY(1), "menu/img1.png"));
		// With nothing to continue, the first slot shows bare menu background.
		assertTrue("no CONTINUE entry", shows(100, menuY(0), "menubg.png"));
		waitFor("menu music", () -> player(MENU_MUSIC).getState() == Player.STARTED);
		assertNotEquals(Player.STARTED, player(GAME_MUSIC).getState());
	}

	@Test
	public void t02_helpScreenAndBack() throws Exception {
		openAndLeave(2, "help.png");
	}

	@Test
	public void t03_aboutScreenAndBack() throws Exception {
		openAndLeave(4, "about.png");
	}

	@Test
	public void t04_soundScreenSetsVolumeAndMusic() throws Exception {
		tap(100, menuY(3));
		waitFor("sound screen", () -> shows(180, 30, "sound.png") && volumeBar() == 5);
		// Six taps on the left control from the full bar of 5; the bar must then read 0.
		for (int i = 0; i < 6; i++)
			tap(25, 320);
		waitFor("volume 0", () -> volumeBar() == 0);
		// This tap also returns to the menu, as the wait below expects.
		tap(285, 615); // music off
		waitFor("menu without music", () -> shows(300, 100, "menubg.png")
				&& player(MENU_MUSIC).getState() != Player.STARTED);
		tap(100, menuY(3));
		waitFor("sound screen", () -> shows(180, 30, "sound.png"));
		// Two taps on the right control raise the bar from 0 to 2.
		tap(335, 320);
		tap(335, 320);
		waitFor("volume 2", () -> volumeBar() == 2);
		tap(40, 600); // music on
		waitFor("menu with music", () -> shows(300, 100, "menubg.png")
				&& player(MENU_MUSIC).getState() == Player.STARTED);
	}

	@Test
	public void t05_levelSelectOpensSavedLevelsOnly() throws Exception {
		tap(100, menuY(1));
		waitFor("level select", () -> shows(180, 20, "selectstage.png"));
		BufferedImage screen = screen();
		// Level 1 shows frame 0 of levels.png, and every other icon shows the lock.
		assertEquals("level 1 open", colour("levels.png", 0), screen.getRGB(iconX(0), iconY(0)));
		for (int i = 1; i < 20; i++)
			assertEquals("level " + (i + 1) + " locked", colour("lock.png", 0), screen.getRGB(iconX(i), iconY(i)));
		tap(iconX(1), iconY(1));
		// A fixed pause, because a screen that must not change cannot be waited for.
		Thread.sleep(500);
		assertTrue("a locked level ignores the tap", shows(180, 20, "selectstage.png"));
		tap(iconX(0), iconY(0));
		waitFor("swipe hint", () -> shows(180, 270, "swipe.png"));
		tap(180, 270);
		// Level 1 must open with a budget of 3 moves.
		waitFor("level 1", () -> level(screen()) == 1 && moves(screen()) == 3);
		waitFor("game music", () -> player(GAME_MUSIC).getState() == Player.STARTED
				&& player(MENU_MUSIC).getState() != Player.STARTED);
	}

	@Test
	public void t06_levelFileLoadsRowByRow() throws Exception {
		// board(1) drops the line ends, so the screen is compared with the 36 letters alone.
		assertBoard(board(1), 1); // CR LF ends each of the six rows
	}

	@Test
	public void t07_playLevelMovesResetsLosesAndWins() throws Exception {
		// From row 2, two upward moves reach row 0, so the third swipe must not spend the last of
		// the 3 moves.
		move('U');
		move('U');
		swipe('U');
		Thread.sleep(500);
		assertEquals("the top edge refuses the swipe", 1, moves(screen()));
		reset(3);
		// A three-move walk that the test expects not to clear the board uses up the budget, so
		// level 1 is offered again with 3 moves.
		move('U');
		move('U');
		move('L');
		waitFor("try again", () -> shows(180, 320, "tryagain.png"));
		waitFor("level 1 again", () -> moves(screen()) == 3 && !shows(180, 320, "tryagain.png"));
		clearLevel(1);
		waitFor("level finished", () -> shows(180, 320, "l1.png"));
		waitFor("level 2", () -> level(screen()) == 2);
	}

	@Test
	public void t08_everyBoardEdgeRefusesASwipe() throws Exception {
		// The full budget, because each earlier test ended on a reset or a fresh level.
		int budget = moves(screen());
		// From row 2, column 2: UU reaches row 0, DDD row 5, LL column 0 and RRR column 5. A
		// further swipe the same way must leave the count unchanged.
		for (String walk : new String[] { "UU", "DDD", "LL", "RRR" }) {
			for (int i = 0; i < walk.length(); i++)
				move(walk.charAt(i));
			int left = moves(screen());
			swipe(walk.charAt(0));
			Thread.sleep(500);
			assertEquals(walk + " ends at the edge", left, moves(screen()));
			reset(budget);
		}
	}

	@Test
	public void t09_landingTogglesBAndCAndLeavesA() throws Exception {
		int budget = moves(screen());
		char[] board = board(2);
		// Finds a walk of at most 6 moves that lands on an A, a B and a C, judged on the board as
		// it changes.
		String walk = walkOverEveryKind(board, START_CELL, "", "");
		assertNotNull("level 2 has a B, a C and an A near the start", walk);
		// Adds the opposite of the last direction, so the cell landed on before it is landed on
		// and toggled a second time.
		walk += DIRECTIONS.charAt(DIRECTIONS.indexOf(walk.charAt(walk.length() - 1)) ^ 1); // and step back
		int cell = START_CELL;
		for (int i = 0; i < walk.length(); i++) {
			move(walk.charAt(i));
			cell = step(cell, DIRECTIONS.indexOf(walk.charAt(i)));
			// The model takes each landing as the game should, and the whole screen is compared
			// after every move.
			land(board, cell);
			assertBoard(board, 2);
		}
		reset(budget);
	}

	@Test
	public void t10_pauseStopsAndPlayResumes() throws Exception {
		tap(14, 626);
		// Pausing swaps the pause button at the bottom left for play.png.
		waitFor("paused", () -> shows(180, 320, "gamepaused.png") && shows(15, 625, "play.png"));
		assertNotEquals(Player.STARTED, player(GAME_MUSIC).getState());
		int left = moves(screen());
		swipe('D');
		Thread.sleep(500);
		assertEquals("no move while paused", left, moves(screen()));
		tap(15, 625);
		waitFor("playing", () -> shows(14, 626, "pause.png") && player(GAME_MUSIC).getState() == Player.STARTED);
		move('D');
		// left is the full budget here, since t09 ended with a reset, so this waits for the
		// level's starting count.
		reset(left);
	}

	@Test
	public void t11_hiddenGameSavesAndAsksToGoOn() throws Exception {
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Displayable game = display.getCurrent();
		// Showing another Displayable hides the game canvas, as an incoming call would.
		display.setCurrent(new Form("Incoming call"));
		// The game must write level 2 as record 1 of "SampleGame" while hidden.
		waitFor("progress saved", () -> "2".equals(saved("SampleGame")));
		display.setCurrent(game);
		waitFor("exit overlay", () -> shows(180, 320, "exit.png") && shows(50, 615, "no.png"));
		// The left button of the exit overlay resumes play with music.
		tap(30, 615);
		waitFor("playing", () -> shows(14, 626, "pause.png") && player(GAME_MUSIC).getState() == Player.STARTED);
		display.setCurrent(new Form("Incoming call"));
		waitFor("music stopped", () -> player(GAME_MUSIC).getState() != Player.STARTED);
		display.setCurrent(game);
		waitFor("exit overlay", () -> shows(180, 320, "exit.png"));
		// The right button leaves for the menu, which now has a CONTINUE entry.
		tap(335, 615);
		waitFor("menu with CONTINUE", () -> shows(100, menuY(0), "menu/img0.png"));
		tap(100, menuY(0));
		waitFor("level 2 again", () -> level(screen()) == 2 && shows(14, 626, "pause.png"));
	}

	@Test
	public void t12_menuMidGameSavesAndContinues() throws Exception {
		clearLevel(2);
		waitFor("level 3", () -> level(screen()) == 3);
		move('L');
		int left = moves(screen());
		tap(335, 615);
		waitFor("menu with CONTINUE", () -> shows(100, menuY(0), "menu/img0.png"));
		// Record 1 holds the highest level reached, as a decimal string.
		assertEquals("highest level reached", "3", saved("SampleGame"));
		assertNotEquals(Player.STARTED, player(GAME_MUSIC).getState());
		tap(100, menuY(0));
		// Continue restores the same level with the same moves left.
		waitFor("same game", () -> level(screen()) == 3 && moves(screen()) == left);
		move('R');
		// After L and R the count is left - 1, and the reset brings back left + 1, the count
		// before the L.
		reset(left + 1);
	}

	@Test
	public void t13_finishingLevel20Congratulates() throws Exception {
		for (int n = 3; n <= 20; n++)
			clearLevel(n);
		waitFor("congratulations", () -> shows(180, 320, "congrtzbg.png"));
		waitFor("menu", () -> shows(300, 100, "menubg.png"));
		assertEquals("progress saved", "20", saved("SampleGame"));
		long threads = midletThreads(); // the finished game's timer still runs
		tap(100, menuY(1));
		waitFor("level select", () -> shows(180, 20, "selectstage.png"));
		tap(iconX(19), iconY(19));
		waitFor("level 20 again", () -> level(screen()) == 20);
		// Starting level 20 again must bring the count back, so the new game's timer replaces the
		// finished one's instead of adding a thread.
		waitFor("only the new game's timer", () -> midletThreads() == threads);
		tap(335, 615);
		waitFor("menu", () -> shows(300, 100, "menubg.png"));
	}

	@Test
	public void t14_recordManagerStoresReadsAndDeletes() throws Exception {
		RecordManager store = new RecordManager();
		store.openStore("Check");
		store.writeRecord("7");
		// The second record is longer than the first, and both must read back in order.
		store.writeRecord("longer than the first buffer");
		assertEquals(Arrays.asList("7", "longer than the first buffer"), store.readRecords());
		store.closeStore();
		RecordManager.deleteStore("Check");
		store.openStore("Check");
		// Deleting the store drops its records, so reopening it by name gives none.
		assertTrue(store.readRecords().isEmpty());
		store.closeStore();
		assertThrows(RecordStoreNotOpenException.class, () -> store.writeRecord("8")); // not dropped unseen
		assertThrows(RecordStoreNotOpenException.class, () -> store.readRecords());
	}

	@Test
	public void t15_exitEndsTheMidlet() throws Exception {
		tap(100, menuY(5));
		// Ending the MIDlet clears the bridge's current MIDlet.
		waitFor("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() == null);
	}

	@Test
	public void t16_progressIsKeptAfterARestart() throws Exception {
		// The stores kept from the first run must be read on start.
		startMidlet();
		waitFor("menu", () -> shows(300, 100, "menubg.png"));
		tap(100, menuY(1));
		waitFor("level select", () -> shows(180, 20, "selectstage.png"));
		BufferedImage screen = screen();
		for (int i = 0; i < 20; i++)
			assertEquals("level " + (i + 1) + " open", colour("levels.png", i), screen.getRGB(iconX(i), iconY(i)));
	}

	// ---------------------------------------------------------------- playing

	private static void startMidlet() {
		// A 360 by 640 device, matching the copy made in screen() and every coordinate here.
		// Records are kept in files, so they outlast a restart.
		Headless.main(new String[] { "--resizableDevice", "360", "640", "--rms", "file", "--appclasspath",
				"target/classes", "EMidlet" });
	}

	private static DisplayAccess display() {
		// Looked up on each call, so it still finds the display after the MIDlet restarts.
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		// Gives the game time to react before the caller's next action.
		Thread.sleep(150);
	}

	private static void swipe(char direction) {
		int d = DIRECTIONS.indexOf(direction);
		display().pointerPressed(180, 300);
		// Releases 60 pixels from (180, 300) in the given direction; 'L' releases at (120, 300).
		// Nothing waits here, so callers check the result.
		display().pointerReleased(180 + 60 * COLUMN_STEP[d], 300 + 60 * ROW_STEP[d]);
	}

	private static void move(char direction) throws Exception {
		int left = moves(screen());
		swipe(direction);
		// Waits for exactly one move fewer, so a refused swipe makes this time out. Call it only
		// for moves the game accepts.
		waitFor("move " + direction, () -> moves(screen()) == left - 1);
	}

	private static void reset(int budget) throws Exception {
		tap(180, 615);
		// The count must return to budget, so callers pass the level's full starting count.
		waitFor("level restarted", () -> moves(screen()) == budget);
	}

	private static void openAndLeave(int entry, String image) throws Exception {
		tap(100, menuY(entry));
		// The screen's image is centred, with a menu1.png button at the bottom right that leads
		// back.
		waitFor(image, () -> shows(180, 320, image) && shows(335, 615, "menu1.png"));
		tap(335, 615);
		waitFor("menu", () -> shows(300, 100, "menubg.png"));
	}

	/** Plays level n from its file to the end, on a walk found within the moves the game shows. */
	private static void clearLevel(int n) throws Exception {
		waitFor("level " + n, () -> level(screen()) == n);
		Thread.sleep(300);
		int budget = moves(screen());
		// Bit i of c marks a C in cell i and bit i of a marks an A; 36 cells fit in a long. The
		// level is cleared when no C remains.
		long c = 0, a = 0;
		char[] board = board(n);
		for (int i = 0; i < 36; i++) {
			c |= (board[i] == 'C' ? 1L : 0L) << i;
			a |= (board[i] == 'A' ? 1L : 0L) << i;
		}
		StringBuilder walk = new StringBuilder();
		assertTrue("level " + n + " can be cleared in " + budget + " moves",
				search(START_CELL, c, a, budget, new HashMap<Long, Integer>(), walk));
		// Every move but the last goes through move(), which waits for the count to drop.
		for (int i = 0; i < walk.length() - 1; i++)
			move(walk.charAt(i));
		// The level ends on this swipe, so no lower count can be waited for.
		swipe(walk.charAt(walk.length() - 1)); // the last move ends the level
	}

	/**
	 * Depth-first search for a walk that leaves no C in at most left moves, appending its
	 * directions to walk. It returns with walk holding the winning moves, or empty after a
	 * failure.
	 */
	private static boolean search(int cell, long c, long a, int left, Map<Long, Integer> seen, StringBuilder walk) {
		if (c == 0)
			return true;
		// The state key puts cell in the low 6 bits, since cell is below 36, and the C mask above
		// it, 42 bits in all.
		Integer before = seen.get(c << 6 | cell);
		// Each C needs at least one landing to become B, so 3 Cs with 2 moves left cannot win. A
		// state already reached with at least as many moves left cannot do better either. At left
		// 0 with Cs remaining, the first test always fails, so left never goes negative.
		if (Long.bitCount(c) > left || before != null && before >= left)
			return false;
		seen.put(c << 6 | cell, left);
		// Tries steps onto a C first, since those lower the count, and then the other cells.
		for (int onC = 1; onC >= 0; onC--)
			for (int d = 0; d < 4; d++) {
				int next = step(cell, d);
				// Skips cells off the board and cells that do not belong to the current pass.
				if (next < 0 || (c >> next & 1) != onC)
					continue;
				walk.append(DIRECTIONS.charAt(d));
				// An A landing leaves c unchanged; any other cell flips its bit, so C turns into B
				// and B into C.
				if (search(next, (a >> next & 1) == 1 ? c : c ^ 1L << next, a, left - 1, seen, walk))
					return true;
				// Takes back the direction when that branch fails.
				walk.setLength(walk.length() - 1);
			}
		return false;
	}

	private static String walkOverEveryKind(char[] board, int cell, String walk, String landed) {
		if (landed.contains("A") && landed.contains("B") && landed.contains("C"))
			return walk;
		// Stops extending once the walk has 6 moves.
		for (int d = 0; d < 4 && walk.length() < 6; d++) {
			int next = step(cell, d);
			if (next < 0)
				continue;
			// Each direction works on its own copy, so sibling branches see the board before this
			// landing.
			char[] after = board.clone();
			land(after, next);
			// Records the letter as it stood before the landing toggled it.
			String found = walkOverEveryKind(after, next, walk + DIRECTIONS.charAt(d), landed + board[next]);
			if (found != null)
				return found;
		}
		return null;
	}

	private static int step(int cell, int d) {
		int column = cell % 6 + COLUMN_STEP[d], row = cell / 6 + ROW_STEP[d];
		// Returns -1 off the board: 14 with 'U' gives 8, while 0 with 'L' gives column -1 and so
		// -1.
		return column < 0 || column > 5 || row < 0 || row > 5 ? -1 : row * 6 + column;
	}

	private static void land(char[] board, int cell) {
		// B and C swap on a landing, and any other letter stays as it was.
		board[cell] = board[cell] == 'B' ? 'C' : board[cell] == 'C' ? 'B' : board[cell];
	}

	// ---------------------------------------------------------------- reading

	private static char[] board(int n) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				PuzzleGameTest.class.getResourceAsStream("/levels/" + LEVEL_FILES[n - 1] + ".txt")));
		StringBuilder rows = new StringBuilder();
		for (String line; (line = in.readLine()) != null;)
			rows.append(line);
		assertEquals(36, rows.length());
		return rows.toString().toCharArray();
	}

	/** Every cell that the player and the decorations leave in sight shows the tile of the model's letter. */
	private static void assertBoard(char[] model, int n) throws Exception {
		// Tile sets change every two levels and repeat after ten: level 13 gives 12 % 10 / 2 + 1,
		// which is tile2.png.
		String tiles = "tile" + ((n - 1) % 10 / 2 + 1) + ".png";
		// Frames 0 and 1 both count as B, frame 2 as C and frame 3 as A.
		int[] frame = { colour(tiles, 0), colour(tiles, 1), colour(tiles, 2), colour(tiles, 3) };
		BufferedImage screen = screen();
		int seen = 0;
		for (int i = 0; i < 36; i++) {
			int[] count = new int[4];
			for (int x = 2; x < 50; x += 4)
				for (int y = 2; y < 50; y += 4) {
					// Samples a 12 by 12 grid, every 4 pixels, inside each 50-pixel cell of the
					// board at (30, 100). Cell 7, column 1 and row 1, starts at (80, 150).
					int pixel = screen.getRGB(30 + 50 * (i % 6) + x, 100 + 50 * (i / 6) + y);
					for (int f = 0; f < 4; f++)
						count[f] += pixel == frame[f] ? 1 : 0;
				}
			int b = count[0] + count[1];
			// A cell with no tile pixels in sight is covered, and is skipped.
			if (b + count[2] + count[3] == 0)
				continue;
			seen++;
			// The most common kind wins, with ties going to B and then to C.
			char shown = b >= count[2] && b >= count[3] ? 'B' : count[2] >= count[3] ? 'C' : 'A';
			assertEquals("cell " + i % 6 + "," + i / 6, model[i], shown);
		}
		// Requiring 30 of the 36 cells keeps the check from passing while seeing almost nothing.
		assertTrue(seen + " cells in sight", seen >= 30);
	}

	private static BufferedImage screen() throws InterruptedException {
		final BufferedImage copy = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
		final CountDownLatch copied = new CountDownLatch(1);
		// callSerially runs the copy serialized with the event stream, after the repaint cycle, so
		// it never catches a paint halfway through.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
			if (shown != null) // none before the first paint
				copy.getGraphics().drawImage(shown.getImage(), 0, 0, null);
			copied.countDown();
		});
		assertTrue("screen painted", copied.await(5, TimeUnit.SECONDS));
		return copy;
	}

	private static boolean shows(int x, int y, String image) throws Exception {
		return screen().getRGB(x, y) == colour(image, 0);
	}

	/** The flat colour of a placeholder image's frame, frames 50 pixels square from left to right. */
	private static int colour(String image, int frame) throws Exception {
		BufferedImage png = IMAGES.get(image);
		if (png == null)
			IMAGES.put(image, png = ImageIO.read(PuzzleGameTest.class.getResource("/" + image)));
		int columns = Math.max(1, png.getWidth() / 50);
		return png.getRGB(frame % columns * 50 + 10, frame / columns * 50 + 10);
	}

	private static int moves(BufferedImage screen) {
		// The move counter fills the 30 pixels from x = 330.
		return number(screen, 330, 30);
	}

	private static int level(BufferedImage screen) {
		// The level number fills the 40 pixels from x = 60.
		return number(screen, 60, 40);
	}

	/** The number that the game writes as ":n" at (x, 10), found by writing each candidate the same way. */
	private static int number(BufferedImage screen, int x, int width) {
		// Read at y = 70, below the 60 rows compared, so the text cannot touch it.
		int background = screen.getRGB(x + width - 1, 70);
		int[] written = new int[width * 60];
		// Tries 0 to 40 and gives -1 when none matches, as when an overlay covers the counter.
		for (int n = 0; n <= 40; n++) {
			Image image = Image.createImage(width, 60);
			Graphics g = image.getGraphics();
			g.setColor(background);
			g.fillRect(0, 0, width, 60);
			// The colour and font the counter is expected in.
			g.setColor(240, 230, 140);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString(":" + n, 0, 10, 0);
			image.getRGB(written, 0, width, 0, 0, width, 60);
			int i = 0;
			// The whole region must match, background included, so ":1" cannot match a shown
			// ":12". The OR sets full alpha to match the opaque pixels of the TYPE_INT_RGB copy.
			while (i < written.length && (written[i] | 0xFF000000) == screen.getRGB(x + i % width, i / width))
				i++;
			if (i == written.length)
				return n;
		}
		return -1;
	}

	private static int volumeBar() throws Exception {
		BufferedImage screen = screen();
		int steps = 0;
		// Counts lit steps from x = 160, 10 pixels apart, and stops at the first unlit one, so at
		// most 5.
		while (steps < 5 && screen.getRGB(160 + 10 * steps, 320) == colour("vol1.png", 0))
			steps++;
		return steps;
	}

	private static Player player(int index) throws Exception {
		// MicroEmulator's own static list of the MIDlet's players, read by reflection.
		Field players = MIDletBridge.class.getDeclaredField("players");
		players.setAccessible(true);
		return (Player) ((List<?>) players.get(null)).get(index);
	}

	private static String saved(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// Gives null for a store with no records, and creates the store if it is absent.
			return store.getNumRecords() == 0 ? null : new String(store.getRecord(1));
		} finally {
			// Closing in finally leaves nothing open for the game's own access to the store.
			store.closeRecordStore();
		}
	}

	/** MicroEmulator runs the MIDlet's own threads and each Timer's tasks as "MIDletThread-n". */
	private static long midletThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("MIDletThread-")).count();
	}

	private static int menuY(int entry) {
		// Entries are 56 pixels apart from y = 185, and the tap lands 25 pixels into one; entry 5,
		// Exit, is at y = 490.
		return 185 + 56 * entry + 25;
	}

	private static int iconX(int i) {
		// Five icons per row, 60 pixels apart; icon 7 is in column 2, at x = 145.
		return 60 * (i % 5) + 25;
	}

	private static int iconY(int i) {
		// Rows start one sixth of the 640-pixel height down; icon 7 is in row 1, at (2 * 640 / 6)
		// + 25 = 238.
		return (i / 5 + 1) * 640 / 6 + 25;
	}

	private interface Check {
		/**
		 * May throw, so a check can read the screen, images or stores.
		 */
		boolean holds() throws Exception;
	}

	private static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// The check runs before the deadline test, so a state reached at the last moment still
		// passes. Polls every 20 ms for up to 15 seconds.
		while (!check.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
