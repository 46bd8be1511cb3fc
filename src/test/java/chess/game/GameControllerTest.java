package chess.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.search.Config;
import app.search.Move;
import app.search.Search;
import main.Game;

/**
 * One test per job of the game window, done through GameController as the window does it. Run
 * under a display (xvfb-run): the controller's message dialogs are closed by a daemon thread that
 * keeps their text. Files are written to the working directory, target/.
 */
class GameControllerTest {
	/**
	 * Written by the closer thread and read by the test thread.
	 */
	private static final List<String> messages = new CopyOnWriteArrayList<>();
	private static volatile Thread testThread;
	private final Recorder recorder = new Recorder();
	private Config config;
	private GameController controller;

	/**
	 * Records what the controller tells the window. A repaint past stopAfter throws, which is the
	 * only way to end a two-engine match: runEngineLoop catches it, saves and returns.
	 */
	private static final class Recorder implements GameListener, WindowSettings {
		/**
		 * repaint runs on the engine thread; stopAfter is set by the test thread.
		 */
		volatile int repaints;
		volatile int stopAfter = Integer.MAX_VALUE;
		int windowData[];

		public void onMove(int fromRow, int fromCol, int toRow, int toCol) {
		}

		public void repaint() {
			if (++repaints >= stopAfter) {
				throw new IllegalStateException("match ended by the test");
			}
		}

		public void onNewGame() {
		}

		public void setWindowData(int parameters[]) {
			windowData = parameters;
		}
	}


	/**
	 * Closes each message dialog, keeping its text. A dialog is closed only once the test thread
	 * waits in its modal loop: Dialog.show makes the dialog visible before it enters that loop, and
	 * a dialog hidden in between leaves show() waiting for ever.
	 */
	@BeforeAll
	static void startDialogCloser() {
		testThread = Thread.currentThread();
		Thread closer = new Thread(() -> {
			for (;;) {
				try {
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows()) {
							if ((window instanceof JDialog dialog) && dialog.isShowing() && (dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) && (testThread.getState() == Thread.State.WAITING)) {
								// The message may not be a String.
								messages.add(String.valueOf(pane.getMessage()));
								dialog.dispose();
							}
						}
					});
					Thread.sleep(20);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "dialog closer");
		// Daemon, so the endless loop does not keep the JVM alive.
		closer.setDaemon(true);
		closer.start();
	}


	@BeforeEach
	void setUp() throws Exception {
		// The closer checks the state of the thread running the current test.
		testThread = Thread.currentThread();
		config = new Config(new Game("test.properties"));
		// null: there is no second engine. Test 7 passes one to play a match.
		controller = new GameController(config, null);
		controller.setObserver(recorder);
		messages.clear();
	}


	// Plays moves written as e2e4 and checks that each is made.
	private void play(String... moves) {
		for (String move : moves) {
			// Files and ranks count from 0. handleMoveAttempt returns 1 for a move made, 0 while a
			// promotion waits for its piece, and -1 for an illegal move.
			assertEquals(1, controller.handleMoveAttempt(move.charAt(0) - 'a', move.charAt(1) - '1', move.charAt(2) - 'a', move.charAt(3) - '1'), move);
		}
	}


	// As the window does after a user move: the book sees the game, then the engine is woken.
	private void signal() {
		controller.getFirstSeat().afterOpponentMove();
		controller.signalComputer();
	}


	private static Thread start(GameController engine) {
		Thread thread = new Thread(engine::runEngineLoop);
		// Daemon, so an engine loop that never ends does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}


	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}


	// 1. Play against the engine: moves, its replies, stopping it, taking back.
	@Test
	void playsAgainstTheEngine() throws Exception {
		start(controller);
		controller.newGame();
		// e2e5 is illegal.
		assertEquals(-1, controller.handleMoveAttempt(4, 1, 4, 4));
		play("e2e4");
		signal();
		await(controller::isComputerIdle);
		Move reply = controller.getLastMove();
		// The reply must be a Black piece.
		assertTrue(Character.isLowerCase(controller.getPiece(reply.toFile(), reply.toRank())));
		assertEquals(0, controller.getStatus());
		// Without a depth limit the engine thinks until it is stopped, then replies.
		Search search = controller.getFirstSeat().getSearch();
		search.setDepthLimit(99);
		play("d2d4");
		signal();
		// stopEngine is sent only once the search is running.
		await(search::isSearching);
		controller.stopEngine();
		await(controller::isComputerIdle);
		// e2e4, reply, d2d4, reply.
		assertEquals(4, controller.getFirstSeat().getBoard(0).getMoveCount());
		controller.takeBack();
		// takeBack undoes both the engine's reply and the user's move.
		assertEquals(2, controller.getFirstSeat().getBoard(0).getMoveCount());
		assertEquals('P', controller.getPiece(3, 1));
		assertEquals('.', controller.getPiece(3, 3));
	}


	// 2. Navigate: start and end, undo, and redo inside an analysis.
	@Test
	void navigatesThroughTheGame() {
		play("e2e4", "e7e5", "g1f3");
		controller.gotoStart();
		assertEquals('N', controller.getPiece(6, 0));
		assertEquals('P', controller.getPiece(4, 1));
		controller.gotoEnd();
		assertEquals('N', controller.getPiece(5, 2));
		assertTrue(controller.undo());
		assertEquals('N', controller.getPiece(6, 0));
		controller.undoAll();
		assertEquals('p', controller.getPiece(4, 6));
		play("e2e4", "e7e5", "g1f3");
		// An analysis keeps the moves for redo and replays the first.
		controller.startAnalysis();
		assertEquals('P', controller.getPiece(4, 3));
		assertEquals('p', controller.getPiece(4, 6));
		assertTrue(controller.redo());
		assertEquals('p', controller.getPiece(4, 4));
		controller.redoAll();
		assertEquals('N', controller.getPiece(5, 2));
		assertFalse(controller.redo());
		controller.endAnalysis();
	}


	// 3. Advice: a hint, the legal moves and the position.
	@Test
	void givesAdvice() {
		controller.showHint();
		controller.showLegalMoves();
		controller.showPositionInfo();
		assertEquals(3, messages.size(), messages.toString());
		String hint = messages.get(0);
		// 5 is the length of "are:\n"; the moves are listed between it and " (score".
		String best = hint.substring(hint.indexOf("are:\n") + 5, hint.indexOf(" (score"));
		for (String move : best.split(", ")) {
			assertNotNull(controller.getFirstSeat().getMoveGenerator(0).parse(move, false), hint);
		}
		// The start position has 20 legal moves.
		assertTrue(messages.get(1).startsWith("20 moves"), messages.get(1));
		// 8 pawns + 2×3 + 2×3 + 2×5 + 9 = 39.
		assertTrue(messages.get(2).contains("White material: 39"), messages.get(2));
		assertTrue(messages.get(2).contains("Number of hints used: 1"), messages.get(2));
	}


	// 4. Analyse a game: the clocks stop in analyse mode, the moves are analysed one by one.
	@Test
	void analysesAGame() {
		play("e2e4", "e7e5");
		controller.setClock(0, 60000, -1);
		controller.setGameMode(GameMode.ANALYSE.ordinal());
		// Analyse mode charges nothing: the clock stays at 01:00.
		controller.adjustTime(5000);
		assertEquals("01:00", controller.getTimeText(0, false));
		controller.startAnalysis();
		assertTrue(messages.get(0).startsWith("Analyse game"), messages.get(0));
		assertEquals('P', controller.getPiece(4, 3));
		assertEquals('p', controller.getPiece(4, 6));
		assertTrue(controller.playAnalysisMove());
		assertTrue(controller.redo());
		assertEquals('p', controller.getPiece(4, 4));
		// false once the last move has been played.
		assertFalse(controller.playAnalysisMove());
		controller.endAnalysis();
		controller.setGameMode(GameMode.GAME.ordinal());
		controller.adjustTime(5000);
		// In game mode 5 s are charged to White, the side to move: 60 − 5 = 55 s.
		assertEquals("00:55", controller.getTimeText(0, false));
	}


	// 5. Save and load a game with its headers, here from an edited board; closing the window
	// saves LastGame.pgn.
	@Test
	void savesAndLoadsAGame() {
		// The empty b2 must survive save and load.
		controller.clearSquare(0, 1);
		play("e2e4", "e7e5", "g1f3");
		controller.setClock(0, 60000, -1);
		Search search = controller.getFirstSeat().getSearch();
		search.setDepthLimit(3);
		controller.saveGame("GameControllerTest.pgn", true, new int[] { 10, 20, 300, 400 });
		controller.newGame();
		// The depth limit of 3 is saved with the game and comes back on load (checked at 455).
		search.setDepthLimit(5);
		controller.loadGame("GameControllerTest.pgn", recorder);
		assertArrayEquals(new int[] { 10, 20, 300, 400 }, recorder.windowData);
		assertEquals('N', controller.getPiece(5, 2));
		assertEquals('.', controller.getPiece(0, 1));
		// After three plies Black is to move.
		assertEquals(1, controller.getStatus());
		assertEquals("01:00", controller.getTimeText(0, false));
		assertEquals(3, search.getDepthLimit());
		controller.autoSave(new int[] { 1, 2, 3, 4 });
		controller.loadGame("LastGame.pgn", recorder);
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, recorder.windowData);
		assertEquals('N', controller.getPiece(5, 2));
		// the engine thread's save after an error has no window data
		controller.saveGame("LastGame.pgn", true, null);
		controller.loadGame("LastGame.pgn", recorder);
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, recorder.windowData);
		assertEquals('N', controller.getPiece(5, 2));
	}


	// 6. Clocks: count down, count up, hide, the two styles and the second clock.
	@Test
	void runsTheClocks() {
		// Third argument: -1 counts down, 1 counts up, 0 hides the clock.
		controller.setClock(0, 300000, -1);
		controller.adjustTime(1500);
		assertEquals("05:00", controller.getTimeText(0, false));
		play("e2e4");
		controller.adjustTime(1500);
		assertEquals("04:59", controller.getTimeText(0, false));
		controller.setClock(0, 0, 1);
		controller.adjustTime(61000);
		// Counting up, 61000 ms shows as 01:01.
		assertEquals("01:01", controller.getTimeText(0, false));
		controller.setClock(0, 0, 0);
		assertEquals("--:--", controller.getTimeText(0, false));
		// The engine's clock shows its time budget, second in style 1 and first in style 0.
		Search search = controller.getFirstSeat().getSearch();
		search.setLevelMode(1);
		search.setTimeControl(0, 600000, 0);
		assertEquals("10:00", controller.getTimeText(1, false));
		controller.setClockStyle(0);
		assertEquals("10:00", controller.getTimeText(0, false));
		// In review mode the side to move, Black, is charged on the second clock.
		controller.setReviewing(true);
		controller.setClock(1, 120000, -1);
		controller.adjustTime(2000);
		// 120000 − 2000 = 118000 ms, shown as 01:58.
		assertEquals("01:58", controller.getTimeText(1, false));
	}


	// 7. Level and players: the level's mode shows on the engine's clock; two engines play.
	@Test
	void setsTheLevelAndPlaysTwoEngines() throws Exception {
		Search search = controller.getFirstSeat().getSearch();
		search.setLevelMode(1);
		// 40 moves in 300000 ms; the clock shows 05:00.
		search.setTimeControl(40, 300000, 0);
		assertEquals("05:00", controller.getTimeText(1, false));
		search.setLevelMode(2);
		// A search to depth 1 keeps the match short.
		search.setDepthLimit(1);
		assertEquals("--:--", controller.getTimeText(1, false));
		Config second = new Config(new Game("test.properties"));
		GameController match = new GameController(config, second);
		match.setObserver(recorder);
		recorder.stopAfter = 4;
		Thread thread = start(match);
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertEquals(4, config.getBoard(0).getMoveCount());
		// Both seats' boards must hold the same moves.
		assertEquals(config.getBoard(0).getMoveHistory().toString(), second.getBoard(0).getMoveHistory().toString());
		Move last = match.getLastMove();
		assertTrue(Character.isLowerCase(match.getPiece(last.toFile(), last.toRank())));
		assertEquals(0, match.getStatus());
	}


	// 8. Edit the board: clear, put and move pieces, reset, side to move, promotion, review.
	@Test
	void editsTheBoard() {
		controller.clearSquare(4, 1);
		controller.setSquare(4, 3, 'Q');
		controller.movePiece(6, 0, 5, 2);
		assertEquals('.', controller.getPiece(4, 1));
		assertEquals('Q', controller.getPiece(4, 3));
		assertEquals('.', controller.getPiece(6, 0));
		assertEquals('N', controller.getPiece(5, 2));
		controller.resetBoard();
		assertEquals('P', controller.getPiece(4, 1));
		assertEquals('.', controller.getPiece(4, 3));
		controller.setStatus(1);
		assertEquals(1, controller.getStatus());
		play("e7e5");
		// A white pawn on a7 takes the knight on b8 and becomes a knight.
		controller.setSquare(0, 6, 'P');
		// 0: the move waits for the promotion piece.
		assertEquals(0, controller.handleMoveAttempt(0, 6, 1, 7));
		// The piece is given in lower case and comes out as a White knight.
		assertTrue(controller.completePromotion('n'));
		assertEquals('N', controller.getPiece(1, 7));
		// In review mode a take back undoes one move.
		controller.setReviewing(true);
		controller.takeBack();
		assertEquals('P', controller.getPiece(0, 6));
		assertEquals('n', controller.getPiece(1, 7));
		// After the take back White is to move again.
		assertEquals(0, controller.getStatus());
	}
}
