package chess.game;

import java.util.ArrayList;

import javax.swing.JOptionPane;

import app.search.Board;
import app.search.Config;
import app.search.Evaluator;
import app.search.Move;
import app.search.MoveGenerator;
import app.search.Search;
import chess.board.BitBoardEvaluator;
import main.Main;

/**
 * The GameController class presents a simplified interface to the more complicated
 * chess game machinery in the Board and Search classes.
 */
public final class GameController {
	/**
	 * Stored as an ordinal and compared against GameMode ordinals, so setGameMode takes the int
	 * form.
	 */
	private int gameMode = GameMode.GAME.ordinal();
	private Config firstSeat;
	private Config secondSeat;
	private GameListener listener;
	/**
	 * Side to move as toggled by toggleStatus: 0 for the first side, 1 for the second.
	 */
	private int status = 0;
	private boolean reviewing;
	private boolean stopped;
	private volatile boolean computerThinking;
	private char board[][] = new char[8][8];
	private int whiteMaterial;
	private int blackMaterial;
	/**
	 * Clock rate per side: negative counts down, positive counts up, 0 hides the clock. adjustTime
	 * adds mode times elapsed time.
	 */
	private int firstSideMode;
	private int secondSideMode;
	private boolean firstClockRunning;
	private boolean secondClockRunning;
	private int firstSideTime;
	private int secondSideTime;
	private int firstInitialTime;
	private int secondInitialTime;
	/**
	 * Replaced by the board's own list on every refresh(), so it is stale until refresh runs after
	 * a board change.
	 */
	private ArrayList moveHistory;
	private Move lastMove;
	/**
	 * Non-null only between startAnalysis and endAnalysis; redo, redoAll and playAnalysisMove
	 * index into it.
	 */
	private ArrayList redoHistory;
	/**
	 * Squares held between handleMoveAttempt returning 0 and completePromotion.
	 */
	private int pendingFromCol;
	private int pendingFromRow;
	private int pendingToRow;
	private int pendingToCol;
	private int clockStyle;
	private int takeBacksUsed;
	private int hintsUsed;
	
	
	/**
	 * Create game controller.
	 */
	public GameController(Config first, Config second) {
		this.firstSeat = first;
		this.secondSeat = second;
		// Both sides start from the first seat's time budget, even when a second seat exists.
		firstInitialTime = firstSeat.getSearch().getTimeBudget();
		secondInitialTime = firstInitialTime;
		firstSideTime = firstInitialTime;
		secondSideTime = secondInitialTime;
		// -1 makes both clocks count down from the initial time.
		firstSideMode = -1;
		secondSideMode = -1;
		firstClockRunning = true;
		secondClockRunning = true;
		clockStyle = 1;
		// Fills the cached board, history and material before any getter is used.
		refresh();
	}
	
	
	/**
	 * Stops the computer loop and auto-saves the game if any moves were made.
	 */
	public final void autoSave(int parameters[]) {
		// Ends the game-versus-computer loop the next time it wakes.
		stopped = true;
		Board board = firstSeat.getBoard(0);
		if (board.getMoveCount() > 0) {
			saveGame("LastGame.pgn", true, parameters);
		}
	}
	
	
	/**
	 * The setGameMode() method sets the new game mode to use.
	 */
	public final void setGameMode(int gameMode) {
		// The engine must be idle before the mode changes, because adjustTime and startAnalysis
		// branch on it.
		waitForComputer();
		this.gameMode = gameMode;
	}
	
	
	/**
	 * The startAnalysis() method starts an analysis.
	 */
	public final void startAnalysis() {
		JOptionPane.showMessageDialog(null, "Analyse game or hint is done with computer level that are currently set, except that time to think per move is one second.");
		// Cloned before undoAll, because undoing shrinks the board's history and refresh would
		// hand back that same shrinking list.
		redoHistory = (ArrayList) moveHistory.clone();
		undoAll();
		if (gameMode == GameMode.ANALYSE.ordinal()) {
			playAnalysisMove();
		}
		// Replays the first move from the start position so analysis continues from move one.
		redo();
	}


	/**
	 * The endAnalysis() method ends an analysis by clearing redo history.
	 */
	public final void endAnalysis() {
		redoHistory = null;
	}
	
	
	/**
	 * The waitForComputer() method ask computer to stop searching, waiting if computer is thinking.
	 * When the method is done, computer is done searching.
	 */
	private void waitForComputer() {
		// Only sets the stop flag; the loop below waits for the engine loop to clear
		// computerThinking.
		firstSeat.getSearch().setAllStopped(true);
		if (secondSeat != null) {
			secondSeat.getSearch().setAllStopped(true);
		}
		// Polls every 100 ms and has no timeout, so it blocks for as long as a search runs.
		while (computerThinking == true) {
			try {Thread.sleep(100);} catch (Exception e) {}
		}
	}
	

	// ------------------------------------------------------------------------------
	// Game and move positions
	// ------------------------------------------------------------------------------
	
	
	/**
	 * The newGame() method resets the game and updates board position.
	 */
	public final void newGame() {
		waitForComputer();
		firstSeat.getBoard(0).newGame(true);
		if (secondSeat != null) {
			secondSeat.getBoard(0).newGame(true);
		}
		// A counting-down clock restarts from its initial time; a counting-up clock restarts from
		// 0.
		if (firstSideMode < 0) {
			firstSideTime = firstInitialTime;
		}
		else {
			firstSideTime = 0;
		}
		if (secondSideMode < 0) {
			secondSideTime = secondInitialTime;
		}
		else {
			secondSideTime = 0;
		}
		firstClockRunning = true;
		secondClockRunning = true;
		firstSeat.getSearch().resetTime();
		if (secondSeat != null) {
			secondSeat.getSearch().resetTime();
		}
		// The first side moves first in a new game.
		status = 0;
		lastMove = null;
		takeBacksUsed = 0;
		hintsUsed = 0;
		refresh();
	}


	/**
	 * The gotoStart() method updates board position to the start position.
	 */
	public final void gotoStart() {
		firstSeat.getBoard(0).goToStart(true);
		refresh();
	}


	/**
	 * The gotoEnd() method updates board position to latest move.
	 */
	public final void gotoEnd() {
		firstSeat.getBoard(0).goToEnd(true);
		refresh();
	}


	/**
	 * The undoAll() method updates board position to the initial state.
	 */
	public final void undoAll() {
		Board board = firstSeat.getBoard(0);
		// The refresh inside the loop re-reads moveHistory from the board; without it the size
		// check could keep reading a stale list.
		while (moveHistory.size() > 0) {
			board.unmakeMove();
			refresh();
		}
		refresh();
		listener.repaint();
	}
	
	
	/**
	 * The undo() method undoes previous move.
	 */
	public final boolean undo() {
		boolean status = false;
		if (moveHistory.size() > 0) {
			Move move = (Move) moveHistory.get(moveHistory.size() - 1);
			Board board = firstSeat.getBoard(0);
			board.unmakeMove();
			// From and to are swapped so the listener animates the piece back to its origin.
			listener.onMove(move.toFile(), move.toRank(), move.fromFile(), move.fromRank());
			refresh();
			listener.repaint();
			status = true;
		}
		return status;
	}
	
	
	/**
	 * The redo() method redoes a move.
	 */
	public final boolean redo() {
		boolean status = false;
		// Needs startAnalysis to have set redoHistory. The current history length is the index of
		// the next move to replay.
		if (moveHistory.size() < redoHistory.size()) {
			Move move = (Move) redoHistory.get(moveHistory.size());
			Board board = firstSeat.getBoard(0);
			board.makeMove(move);
			listener.onMove(move.fromFile(), move.fromRank(), move.toFile(), move.toRank());
			refresh();
			listener.repaint();
			status = true;
		}
		return status;
	}
	
	
	/**
	 * The redoAll() method redoes all moves.
	 */
	public final void redoAll() {
		Board board = firstSeat.getBoard(0);
		while (moveHistory.size() < redoHistory.size()) {
			Move move = (Move) redoHistory.get(moveHistory.size());
			board.makeMove(move);
			refresh();
		}
		listener.repaint();
	}
	
	
	// ------------------------------------------------------------------------------
	// Save and load
	// ------------------------------------------------------------------------------
	

	/**
	 * The saveGame() method saves the game and clock to a text file in PGN format.
	 */
	public final void saveGame(String fileName, boolean waitForComputer, int parameters[]) {
		// The caller chooses whether to stop the engine first; without that, a running search
		// makes the save fail with a dialog.
		if (waitForComputer == true) {
			waitForComputer();
		}
		if (computerThinking == true) {
			JOptionPane.showMessageDialog(null, "You can't save while computer is thinking.");
			return;
		}
		
		// Create header
		String parametersLine = null;
		if (parameters != null) {
			parametersLine = new String();
			for (int index=0; index<parameters.length; index++) {
				parametersLine = parametersLine + Integer.toString(parameters[index]) + " ";
			}
		}
		ArrayList headers = new ArrayList();
		// Field order must match the indices read in loadGameLogic (0 to 9).
		headers.add("GameLogic " + reviewing + " " + firstClockRunning + " " + secondClockRunning + " " + firstSideMode + " " + secondSideMode + " " + firstSideTime + " " + secondSideTime + " " + firstInitialTime + " " + secondInitialTime + " " + clockStyle);
		// Holds the literal text "null" when no parameters are given.
		headers.add("WindowData " + parametersLine);
		Search search = firstSeat.getSearch();
		Evaluator evaluator = firstSeat.getEvaluator(0);
		boolean advanceStrategyAnalyse = false;
		if (evaluator instanceof BitBoardEvaluator) {
			advanceStrategyAnalyse = ((BitBoardEvaluator) evaluator).isAdvanceStrategyAnalyse();
		}
		// Field order must match the indices read in loadComputerLevel (0 to 13); index 13 is the
		// last one and is optional on load.
		headers.add("ComputerLevel " + search.getLevelMode() + " " + search.getTimeBudget() + " " + search.getDepthLimit() + " " + search.isQuiescenceSearch() + " " + evaluator.useStrategyAnalyse + " " + advanceStrategyAnalyse + " " + search.isOpenBook() + " " + search.isNullMove() + " " + search.isLmr() + " " + evaluator.lazyEvaluation + " " + search.getRandomMistakesPercent() + " " + evaluator.noise + " " + search.getThreads() + " " + search.isSeeQuiescencePruning());
		headers.add("TakeBacksUsed " + takeBacksUsed);
		headers.add("HintsUsed " + hintsUsed);
		
		// Save
		if (clockStyle == 0) {
			firstSeat.getBoard(0).saveGame(fileName, true, false, headers);
		}
		else {
			firstSeat.getBoard(0).saveGame(fileName, false, true, headers);
		}
	}
	
	
	/**
	 * The loadGame() method load a game from a PGN format text file and updates game status.
	 */
	public final void loadGame(String fileName, WindowSettings windowSettings) {
		// Resets clocks and counters first, so headers that are missing keep their default values.
		newGame();
		Board board = firstSeat.getBoard(0);
		ArrayList headers = board.loadGame(fileName, firstSeat.getMoveGenerator(0));

		// Read game headers
		for (int index=0; index<headers.size(); index++) {
			String header = (String) headers.get(index);
			// Each header is "key value"; the key ends at the first space and everything after it
			// is the value.
			int splitOffset = header.indexOf(' ');
			String key = header.substring(0, splitOffset);
			String value = header.substring(splitOffset + 1);
			if (key.equals("GameLogic")) {
				// Update game
				loadGameLogic(this, value);
			}
			else if (key.equals("ComputerLevel")) {
				// Update computer level settings
				loadComputerLevel(this, value);
			}
			else if (key.equals("WindowData") && !value.equals("null")) {
				// Pass window parameters
				String values[] = value.split(" ");
				int parameters[] = new int[values.length];
				for (int i=0; i<parameters.length; i++) {
					// Parses each space-separated token as an int; a token that is not a number
					// throws NumberFormatException.
					parameters[i] = Integer.parseInt(values[i]);
				}
				windowSettings.setWindowData(parameters);
			}
			else if (key.equals("TakeBacksUsed")) {
				takeBacksUsed = Integer.parseInt(value);
			}
			else if (key.equals("HintsUsed")) {
				hintsUsed = Integer.parseInt(value);
			}
		}
		refresh();
		// Taken from the board after loading, because loadGameLogic does not restore the side to
		// move.
		status = board.getSideToMove();
		// A review game loaded with the second side to move is reported to the listener as a new
		// game.
		if ((reviewing == true) && (status == 1)) {
			listener.onNewGame();
		}
	}
	
	
	// ------------------------------------------------------------------------------
	// Take backs and hints
	// ------------------------------------------------------------------------------
	

	/**
	 * The takeBack() method undoes one move when reviewing, otherwise the last two moves.
	 */
	public final void takeBack() {
		// In review mode one move is undone, with no engine check and no take-back count.
		if (reviewing == true) {
			Board board = firstSeat.getBoard(0);
			board.unmakeMove();
			toggleStatus();
		}
		else if (computerThinking == true) {
			JOptionPane.showMessageDialog(null, "You can't do any chess action while computer is thinking.");
			return;
		}
		else if (moveHistory.size() < 2) {
			return;
		}
		else {
			takeBacksUsed++;
			
			// Undo twice
			waitForComputer();
			Board board = firstSeat.getBoard(0);
			board.unmakeMove();
			board.unmakeMove();
		}
		refresh();
	}


	/**
	 * The showHint() method pops up a dialog to show the best move.
	 */
	public final void showHint() {
		if (computerThinking == true) {
			JOptionPane.showMessageDialog(null, "You can't do any chess action while computer is thinking.");
			return;
		}
		// Counted before the search runs and also reported by showPositionInfo.
		hintsUsed++;
		Search search = firstSeat.getSearch();
		// Uses the first seat's search on the current position. The call blocks the calling thread
		// until the report is ready.
		String report = search.analyse(null, true);
		JOptionPane.showMessageDialog(null, report);
	}


	/**
	 * The stopEngine() method stops engine and waits for it to finish.
	 */
	public final void stopEngine() {
		Search search = firstSeat.getSearch();
		search.setAllStopped(true);
		// Polls the search itself, unlike waitForComputer, which polls computerThinking.
		while (search.isSearching() == true) {
			try {Thread.sleep(100);} catch (Exception e) {}
		}
	}


	/**
	 * The playAnalysisMove() method uses engine to analyse next move.
	 */
	public final boolean playAnalysisMove() {
		boolean status = false;
		if (moveHistory.size() < redoHistory.size()) {
			// The move actually played next is passed to the engine so the report can compare it
			// with the engine's choice.
			Move move = (Move) redoHistory.get(moveHistory.size());
			Search search = firstSeat.getSearch();
			String report = search.analyse(move, true);
			if (report != null) {
				JOptionPane.showMessageDialog(null, report);
			}
			status = true;
		}
		return status;
	}


	/**
	 * The showLegalMoves() method pops up a dialog to list legal moves.
	 */
	public final void showLegalMoves() {
		if (computerThinking == true) {
			JOptionPane.showMessageDialog(null, "You can't do any chess action while computer is thinking.");
			return;
		}
		
		// Create text
		MoveGenerator generator = firstSeat.getMoveGenerator(0);
		ArrayList moves = generator.generate(false, false, false);
		String text = moves.size() + " moves avalible.\n\n";
		for (int index=0; index<moves.size(); index++) {
			// Starts a new line after every 20 moves to keep the dialog narrow.
			if ((index > 0) && (index % 20 == 0)) {
				text = text + "\n";
			}
			text = text + moves.get(index) + " ";
		}
		
		// Pop up dialog
		JOptionPane.showMessageDialog(null, text);
	}


	/**
	 * The showPositionInfo() method pops up a dialog to show information about position.
	 */
	public final void showPositionInfo() {
		if (computerThinking == true) {
			JOptionPane.showMessageDialog(null, "You can't do any chess action while computer is thinking.");
			return;
		}

		// Generate score
		Board board = firstSeat.getBoard(0);
		Evaluator evaluator = firstSeat.getEvaluator(0);
		// Average score per counted item. For example, a score of 300 over a count of 4 shows
		// 75.0.
		float evaluatorScore = (float) evaluator.score(0) / evaluator.scoreUnit;
		Search search = firstSeat.getSearch();
		String searchScore = search.analyseCurrentScore();
		
		// Create text
		String text = "Move number: " + ((moveHistory.size() + board.getMoveNumber()) / 2 + 1) + "\n" +
			"\n" +
			"Current position score: " + evaluatorScore + "\n" +
			searchScore + "\n" +
			"\n" +
			"White material: " + whiteMaterial + "\n" +
			"Black material: " + blackMaterial + "\n" +
			"\n" +
			"Number of take backs used: " + takeBacksUsed + "\n" +
			"Number of hints used: " + hintsUsed + "\n";
		
		// Pop up dialog
		JOptionPane.showMessageDialog(null, text);
	}
	
	
	// ------------------------------------------------------------------------------
	// Access methods
	// ------------------------------------------------------------------------------


	/**
	 * The setObserver() method notifies game logic to use an observer for game events.
	 */
	public final void setObserver(GameListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * The hasNoMoves() method returns whether the game is empty.
	 */
	public final boolean hasNoMoves() {
		boolean noMoves = false;
		Board board = firstSeat.getBoard(0);
		// Reads the board directly rather than the cached moveHistory, so no refresh is needed
		// first.
		if (board.getMoveHistory().isEmpty()) {
			noMoves = true;
		}
		return noMoves;
	}
	
	
	/**
	 * The getFirstSeat() method returns the computer asigned to play first.
	 */
	public final Config getFirstSeat() {
		return firstSeat;
	}


	/**
	 * The getLastMove() method returns last move.
	 */
	final Move getLastMove() {
		return lastMove;
	}

	
	/**
	 * The getPiece() method returns the piece at a square.
	 */
	final char getPiece(int row, int col) {
		return board[row][col];
	}
	

	/**
	 * The setStatus() method updates game status and the board's status.
	 */
	final void setStatus(int status) {
		// Kept in step with the board so both agree on the side to move.
		this.status = status;
		Board board = firstSeat.getBoard(0);
		board.setSideToMove(status);
	}
	

	/**
	 * The getStatus() method gets game status.
	 */
	final int getStatus() {
		return status;
	}
	
	
	/**
	 * The getClockStyle() method gets clock style.
	 */
	final int getClockStyle() {
		return clockStyle;
	}
	
	
	/**
	 * The isReviewing() method returns whether game is in review mode.
	 */
	final boolean isReviewing() {
		return reviewing;
	}


	/**
	 * The setReviewing() method sets game to review mode.
	 */
	final void setReviewing(boolean reviewing) {
		this.reviewing = reviewing;
	}
	

	/**
	 * The isComputerIdle() method returns whether computer is not searching.
	 */
	final boolean isComputerIdle() {
		boolean computerIdle = false;
		// Reads computerThinking without synchronization, like the other checks of this flag.
		if (computerThinking == false) {
			computerIdle = true;
		}
		return computerIdle;
	}


	// ------------------------------------------------------------------------------
	// Time control
	// ------------------------------------------------------------------------------
	
	
	/**
	 * The setClock() method sets clock mode and time for one side.
	 */
	public final void setClock(int type, int time, int mode) {
		// Type 0 is the first side and type 1 the second; any other value is ignored. mode
		// becomes the clock mode and time, in ms, is stored directly as the time.
		if (type == 0) {
			firstSideMode = mode;
			firstClockRunning = true;
			firstSideTime = time;
		}
		else if (type == 1) {
			secondSideMode = mode;
			secondClockRunning = true;
			secondSideTime = time;
		}
	}
	
	
	/**
	 * The setClockStyle() method sets clock display style.
	 */
	public final void setClockStyle(int clockStyle) {
		this.clockStyle = clockStyle;
	}


	/**
	 * The toggleStatus() method toggles status independent of game mode.
	 */
	private void toggleStatus() {
		// Any value other than 0 becomes 0, so status stays within 0 and 1.
		if (status == 0) {
			status = 1;
		}
		else {
			status = 0;
		}
	}
	
	
	/**
	 * The formatTime() method generates a formated time.
	 */
	private static String formatTime(int milliSeconds, boolean showTenth) {
		// Under 10 seconds the fraction is always shown, whatever the caller asked for.
		if (milliSeconds < 10000) {
			showTenth = true;
		}
		int seconds = 0;
		if (showTenth == true) {
			seconds = Math.abs(milliSeconds / 1000);
		}
		else {
			if (milliSeconds >= 0) {
				// Rounds to the nearest second. For example, 65400 ms gives 65, shown as "01:05".
				seconds = (milliSeconds + 500) / 1000;
			}
			else {
				// For negative time: -65400 ms gives (65400 - 500) / 1000 = 64, shown as "-01:04".
				seconds = (-milliSeconds - 500) / 1000;
			}
		}
		int restSeconds = seconds % 60;
		int minutes = seconds / 60;
		// This is the full millisecond remainder, printed as three digits. For example, 9876 ms
		// shows as "00:09.876".
		int millis = Math.abs(milliSeconds % 1000);
		String timeString = new String();
		if (milliSeconds < 0) {
			timeString = timeString + '-';
		}
		timeString = timeString + (minutes / 10);
		timeString = timeString + (minutes % 10);
		timeString = timeString + ':';
		timeString = timeString + (restSeconds / 10);
		timeString = timeString + (restSeconds % 10);
		if (showTenth == true) {
			timeString = timeString + '.';
			timeString = timeString + (millis / 100);
			timeString = timeString + ((millis / 10) % 10);
			timeString = timeString + (millis % 10);
		}
		return timeString;
	}
	
	
	
	/**
	 * The adjustTime() method adjusts the clock of the side to move by the elapsed time.
	 */
	public final void adjustTime(int elapsedTime) {
		// Clocks stay still before the first move and in every mode except GAME.
		if ((moveHistory.size() == 0) || (gameMode != GameMode.GAME.ordinal())) {
			return;
		}
		if (reviewing == true) {
			// In review mode the elapsed time is charged to the side to move. Its mode sets the
			// direction: -1 subtracts and +1 adds.
			if (status == 0) {
				if (firstClockRunning == true) {
					firstSideTime = firstSideTime + firstSideMode * elapsedTime;
				}
			}
			else {
				if (secondClockRunning == true) {
					secondSideTime = secondSideTime + secondSideMode * elapsedTime;
				}
			}
		}
		else {
			// Against a single computer, only the player's clock is charged, and only while the
			// engine is idle.
			if ((secondSeat == null) && (computerThinking == false) && (firstClockRunning == true)) {
				firstSideTime = firstSideTime + firstSideMode * elapsedTime;
			}
		}
	}
	

	/**
	 * The remainingTime() method get remaining time based on elapsed time while searching.
	 */
	private static int remainingTime(Config player) {
		int timeLeft;
		Search search = player.getSearch();
		if (search.isSearching() == true) {
			// During a search the engine's live countdown is shown; otherwise its full budget.
			timeLeft = search.getTimeLeft();
		}
		else {
			timeLeft = search.getTimeBudget();
		}
		return timeLeft;
	}
	
	
	/**
	 * The getTimeText() method formats time for display.
	 */
	public final String getTimeText(int side, boolean showTenth) {
		String timeText = "--:--";
		// "--:--" is shown wherever a clock is hidden: mode 0, or an engine in level mode 2.
		if (reviewing == true) {
			if (side == 0) {
				if (firstSideMode != 0) {
					timeText = formatTime(firstSideTime, false);
				}
			}
			else {
				if (secondSideMode != 0) {
					timeText = formatTime(secondSideTime, false);
				}
			}
		}
		else if (secondSeat == null) {
			// Clock style decides which display side shows the engine and which shows the player.
			if (clockStyle == 1) {
				if (side == 1) {
					if (firstSeat.getSearch().getLevelMode() != 2) {
						timeText = formatTime(remainingTime(firstSeat), false);
					}
				}
				else {
					if (firstSideMode != 0) {
						timeText = formatTime(firstSideTime, false);
					}
				}
			}
			else {
				if (side == 1) {
					if (firstSideMode != 0) {
						timeText = formatTime(firstSideTime, false);
					}
				}
				else {
					if (firstSeat.getSearch().getLevelMode() != 2) {
						timeText = formatTime(remainingTime(firstSeat), false);
					}
				}
			}
		}
		else {
			if (side == 1) {
				if (secondSeat.getSearch().getLevelMode() != 2) {
					timeText = formatTime(remainingTime(secondSeat), false);
				}
			}
			else {
				if (firstSeat.getSearch().getLevelMode() != 2) {
					timeText = formatTime(remainingTime(firstSeat), false);
				}
			}
		}
		return timeText;
	}
	

	// ------------------------------------------------------------------------------
	// Game play
	// ------------------------------------------------------------------------------


	/**
	 * The formatMove() method generates algebraic notation for a move.
	 */
	private static String formatMove(int startColumn, int startRow, int endColumn, int endRow) {
		String string = new String();
		// Builds coordinate text from column and row indices. For example, (4, 1, 4, 3) gives
		// "e2e4".
		string += (char) ('a' + startColumn);
		string += (char) ('1' + startRow);
		string += (char) ('a' + endColumn);
		string += (char) ('1' + endRow);
		return string;
	}
	

	/**
	 * The signalComputer() method signal computer thread.
	 */
	final synchronized void signalComputer() {
		// Synchronized so that notify() holds the monitor runEngineLoop waits on. The flag is set
		// first so the woken loop sees it.
		computerThinking = true;
		notify();
	}
	

	/**
	 * The resetBoard() method resets the board.
	 */
	final void resetBoard() {
		Board board = firstSeat.getBoard(0);
		board.reset(0);
		refresh();
	}


	/**
	 * The applyMove() method applies a validated move and updates board and clock status.
	 */
	private void applyMove(Move move) {
		// Validated move, so make move
		Board board = firstSeat.getBoard(0);
		lastMove = move;
		board.makeMove(move);

		// Update game status
		toggleStatus();
		refresh();
		
		// Stop clock if game has ended while reviewing
		if ((reviewing == true) && (firstSeat.checkGameOver(false, true) == true)) {
			firstClockRunning = false;
			secondClockRunning = false;
		}
	}


	/**
	 * The refresh() method copies board position, move history and material from the board.
	 */
	private void refresh() {
		Board board = firstSeat.getBoard(0);
		for (int row=0; row<8; row++) {
			for (int column=0; column<8; column++) {
				this.board[row][column] = board.getPiece(row, column);
			}
		}
		moveHistory = board.getMoveHistory();
		whiteMaterial = board.getMaterial(0);
		blackMaterial = board.getMaterial(1);
	}


	/**
	 * The clearSquare() method clears a square and updates GUI.
	 */
	final void clearSquare(int row, int col) {
		Board board = firstSeat.getBoard(0);
		board.setPiece(row, col, '.', true);
		refresh();
	}
	
	
	/**
	 * The setSquare() method set a square.
	 */
	final void setSquare(int row, int col, char piece) {
		Board board = firstSeat.getBoard(0);
		board.setPiece(row, col, piece, true);
		refresh();
	}


	/**
	 * The movePiece() method moves a piece.
	 */
	final void movePiece(int fromRow, int fromCol, int toRow, int toCol) {
		// Moving onto the same square would write the piece and then blank it, emptying the
		// square.
		if ((fromRow == toRow) && (fromCol == toCol)) {
			return;
		}
		Board board = firstSeat.getBoard(0);
		// The piece is read before the destination is written, because a later write could
		// overwrite it.
		char oldPiece = board.getPiece(fromRow, fromCol);
		board.setPiece(toRow, toCol, oldPiece, true);
		board.setPiece(fromRow, fromCol, '.', true);
		refresh();
	}


	/**
	 * The handleMoveAttempt() method handles a move attempt, executes a validated move
	 * and updates game status. The method returns a negative number for an illegal move,
	 * zero for incomplete promotion move, and positive number for a game move.
	 */
	final int handleMoveAttempt(int fromRow, int fromCol, int toRow, int toCol) {
		// Check whether move is promotion
		Board board = firstSeat.getBoard(0);
		MoveGenerator generator = firstSeat.getMoveGenerator(0);
		char piece = board.getPiece(fromRow, fromCol);
		// A pawn reaching column 7 or 0 here returns 0 and waits for completePromotion to supply
		// the piece.
		if (((toCol == 7) && (piece == 'P')) || ((toCol == 0) && (piece == 'p'))) {
			// Store move for promotion
			pendingFromRow = fromRow;
			pendingFromCol = fromCol;
			pendingToRow = toRow;
			pendingToCol = toCol;
			// The pending squares are kept until the next promotion attempt overwrites them.
			return 0;
		}
		else {
			// Validate move
			String algebricNotation = formatMove(fromRow, fromCol, toRow, toCol);
			Move move = generator.parse(algebricNotation, false);
			if (move != null) {
				applyMove(move);
				return 1;
			}
		}
		
		// parse returned null, so the attempt matched no legal move.
		return -1;
	}


	/**
	 * The completePromotion() method completes an incomplete promotion move.
	 */
	final boolean completePromotion(char promotionPiece) {
		// Validate promotion move
		MoveGenerator generator = firstSeat.getMoveGenerator(0);
		// The promotion piece letter is appended to the four-character move text.
		String algebricNotation = formatMove(pendingFromRow, pendingFromCol, pendingToRow, pendingToCol) + promotionPiece;
		Move move = generator.parse(algebricNotation, false);
		if (move != null) {
			applyMove(move);
			return true;
		}
		return false;
	}
	
	
	/**
	 * The runEngineLoop() method runs computer thread.
	 */
	final synchronized void runEngineLoop() {
		// Any exception ends the loop and saves the game to LastGame.pgn.
		try {
			// With two seats the method plays a fixed match and returns, instead of serving a
			// human player.
			if (secondSeat != null) {
				// Init
				int firstLeadCount = 0;
				int secondLeadCount = 0;
				int drawCount = 0;
				Board firstBoard = firstSeat.getBoard(0);
				Board secondBoard = secondSeat.getBoard(0);
				MoveGenerator firstGenerator = firstSeat.getMoveGenerator(0);
				MoveGenerator secondGenerator = secondSeat.getMoveGenerator(0);
				Search firstSearch = firstSeat.getSearch();
				Search secondSearch = secondSeat.getSearch();
				long startTime = System.currentTimeMillis();

				// Play 100 games between the two computers
				for (int game=0; game<100; game++) {
					// Colours swap halfway: the first seat plays white in games 0 to 49, the
					// second in games 50 to 99.
					if (game < 50) {
						// First picks white color
						firstBoard.newGame(true);
						secondBoard.newGame(true);
						firstSearch.resetTime();
						secondSearch.resetTime();
						// Tables are cleared so no game reuses search results from the previous
						// one.
						firstSearch.clearTable();
						secondSearch.clearTable();
						for (;;) {
							// First picks move
							computerThinking = true;
							Move firstMove = firstSearch.findBestMove();
							// A seat that finds no move loses that game.
							if (firstMove == null) {
								computerThinking = false;
								secondLeadCount++;
								break;
							}
							Main.log("move " + firstMove.toString(), true, false);
							Main.log("", true, false);
							computerThinking = false;
							
							// Apply move
							Move secondMove = secondGenerator.parse(firstMove.toString(), false);
							lastMove = firstMove;
							firstBoard.makeMove(firstMove);
							secondBoard.makeMove(secondMove);
							toggleStatus();
							refresh();
							listener.repaint();
							
							// Check end game
							if (firstBoard.isGameOver() == true) {
								drawCount++;
								break;
							}
							else if (firstSeat.checkGameOver(true, false) == true) {
								// A stalemate is a draw.
								if (firstBoard.result.equals("1/2-1/2")) {
									drawCount++;
								}
								else {
									firstLeadCount++;
								}
								break;
							}
		
							// Second picks move
							computerThinking = true;
							Move secondMove2 = secondSearch.findBestMove();
							if (secondMove2 == null) {
								computerThinking = false;
								firstLeadCount++;
								break;
							}
							Main.log("move " + secondMove2.toString(), true, false);
							Main.log("", true, false);
							computerThinking = false;
							
							// Apply move
							Move firstMove2 = firstGenerator.parse(secondMove2.toString(), false);
							lastMove = firstMove2;
							firstBoard.makeMove(firstMove2);
							secondBoard.makeMove(secondMove2);
							toggleStatus();
							refresh();
							listener.repaint();
							
							// Check end game
							if (firstBoard.isGameOver() == true) {
								drawCount++;
								break;
							}
							else if (secondSeat.checkGameOver(true, false) == true) {
								// A stalemate is a draw.
								if (secondBoard.result.equals("1/2-1/2")) {
									drawCount++;
								}
								else {
									secondLeadCount++;
								}
								break;
							}
						}
					}
					else {
						// Second picks white color
						firstBoard.newGame(true);
						secondBoard.newGame(true);
						firstSearch.resetTime();
						secondSearch.resetTime();
						firstSearch.clearTable();
						secondSearch.clearTable();
						for (;;) {
							// Second picks move
							computerThinking = true;
							Move secondMove = secondSearch.findBestMove();
							if (secondMove == null) {
								computerThinking = false;
								firstLeadCount++;
								break;
							}
							Main.log("move " + secondMove.toString(), true, false);
							Main.log("", true, false);
							computerThinking = false;
							
							// Apply move
							Move firstMove = firstGenerator.parse(secondMove.toString(), false);
							lastMove = firstMove;
							firstBoard.makeMove(firstMove);
							secondBoard.makeMove(secondMove);
							toggleStatus();
							refresh();
							listener.repaint();
							
							// Check end game
							if (firstBoard.isGameOver() == true) {
								drawCount++;
								break;
							}
							else if (secondSeat.checkGameOver(true, false) == true) {
								// A stalemate is a draw.
								if (secondBoard.result.equals("1/2-1/2")) {
									drawCount++;
								}
								else {
									secondLeadCount++;
								}
								break;
							}
		
							// First picks move
							computerThinking = true;
							Move firstMove2 = firstSearch.findBestMove();
							if (firstMove2 == null) {
								computerThinking = false;
								secondLeadCount++;
								break;
							}
							Main.log("move " + firstMove2.toString(), true, false);
							Main.log("", true, false);
							computerThinking = false;
							
							// Apply move
							Move secondMove2 = secondGenerator.parse(firstMove2.toString(), false);
							lastMove = firstMove2;
							firstBoard.makeMove(firstMove2);
							secondBoard.makeMove(secondMove2);
							toggleStatus();
							refresh();
							listener.repaint();
							
							// Check end game
							if (firstBoard.isGameOver() == true) {
								drawCount++;
								break;
							}
							else if (firstSeat.checkGameOver(true, false) == true) {
								// A stalemate is a draw.
								if (firstBoard.result.equals("1/2-1/2")) {
									drawCount++;
								}
								else {
									firstLeadCount++;
								}
								break;
							}
						}
					}
					
				}

				// Report result and update GUI
				long time = System.currentTimeMillis() - startTime;
				String text = "" + firstLeadCount + " first wins, " + secondLeadCount + " second wins, " + drawCount + " draws\n";
				// Draws count as half a point. For example, 30 wins, 20 losses and 50 draws give
				// 55.0 : 45.0.
				text += "result: " + (firstLeadCount + drawCount / 2.0F) + " : " + (secondLeadCount + drawCount / 2.0F) + "\n";
				// Elapsed time is in whole seconds, rounded down.
				text += "time (s): " + (time / 1000);
				JOptionPane.showMessageDialog(null, text);
				Main.log(text, false, false);
				refresh();
				listener.repaint();
				return;
			}

			// Game vs. computer loop
			Search search = firstSeat.getSearch();
			while (stopped == false) {
				// Wait for signal
				if (computerThinking == true) {
					// If the game is already over when the loop is signalled, the request clears
					// the flag and stops both clocks instead of searching.
					if (firstSeat.checkGameOver(true, true) == false) {
						// Find move
						Move move = search.findBestMove();
						if (move == null) {
							computerThinking = false;
							JOptionPane.showMessageDialog(null, "I give up");
						}
						else {
							// Make move
							Main.log("move " + move.toString(), true, false);
							Main.log("", true, false);
							lastMove = move;
							Board board = firstSeat.getBoard(0);
							board.makeMove(move);
							toggleStatus();
							// Cleared before the listener callbacks, so code they trigger sees the
							// engine as idle.
							computerThinking = false;
							listener.onMove(move.fromFile(), move.fromRank(), move.toFile(), move.toRank());
							refresh();
							listener.repaint();
							
							// Stop clock if game has ended
							if (firstSeat.checkGameOver(true, true) == true) {
								firstClockRunning = false;
								secondClockRunning = false;
							}
						}
						
						System.gc();
					}
					else {
						// Stop clock at end game
						computerThinking = false;
						firstClockRunning = false;
						secondClockRunning = false;
					}
				}
	
				// Wait for user
				try {
					// Releases the monitor until signalComputer calls notify. stopped is checked
					// again after each wake-up.
					wait();
				}
				catch (Exception e) {
					Main.log(e.toString(), true, true);
				}
			}
		}
		catch (Exception e) {
			Main.log(e.toString(), true, true);
			computerThinking = false;
			saveGame("LastGame.pgn", true, null);
		}
	}
	
	
	/**
	 * The loadGameLogic() method decodes the GameLogic header parameters.
	 */
	private void loadGameLogic(GameController controller, String parameterString) {
		String parameters[] = parameterString.split(" ");
		// Indices follow the GameLogic header written in saveGame. Fewer than 10 fields throws
		// ArrayIndexOutOfBoundsException.
		controller.reviewing = parameters[0].equals("true");
		controller.firstClockRunning = parameters[1].equals("true");
		controller.secondClockRunning = parameters[2].equals("true");
		controller.firstSideMode = (int) Integer.parseInt(parameters[3]);
		controller.secondSideMode = (int) Integer.parseInt(parameters[4]);
		controller.firstSideTime = (int) Integer.parseInt(parameters[5]);
		controller.secondSideTime = (int) Integer.parseInt(parameters[6]);
		controller.firstInitialTime = (int) Integer.parseInt(parameters[7]);
		controller.secondInitialTime = (int) Integer.parseInt(parameters[8]);
		controller.clockStyle = Integer.parseInt(parameters[9]);
	}
	
	
	/**
	 * The loadComputerLevel() method decodes the ComputerLevel header parameters.
	 */
	private void loadComputerLevel(GameController controller, String parameterString) {
		Search search = controller.firstSeat.getSearch();
		// Evaluator settings are applied to every player's evaluator; search settings only to the
		// first seat's search.
		int playerCount = controller.firstSeat.getPlayerCount();
		String parameters[] = parameterString.split(" ");
		search.setLevelMode(Integer.parseInt(parameters[0]));
		// Only the time budget is restored; increment and the first argument are always 0.
		search.setTimeControl(0, Integer.parseInt(parameters[1]), 0);
		search.setDepthLimit(Integer.parseInt(parameters[2]));
		search.setQuiescenceSearch(parameters[3].equals("true"));
		for (int i=0; i<playerCount; i++) {
			Evaluator evaluator = controller.firstSeat.getEvaluator(i);
			evaluator.useStrategyAnalyse = parameters[4].equals("true");
			if (evaluator instanceof BitBoardEvaluator) {
				((BitBoardEvaluator) evaluator).setAdvanceStrategyAnalyse(parameters[5].equals("true"));
			}
		}
		search.setOpenBook(parameters[6].equals("true"));
		search.setNullMove(parameters[7].equals("true"));
		search.setLmr(parameters[8].equals("true"));
		for (int i=0; i<playerCount; i++) {
			controller.firstSeat.getEvaluator(i).lazyEvaluation = parameters[9].equals("true");
		}
		search.setRandomMistakesPercent(Integer.parseInt(parameters[10]));
		for (int i=0; i<playerCount; i++) {
			controller.firstSeat.getEvaluator(i).noise = Integer.parseInt(parameters[11]);
		}
		search.setThreads(Integer.parseInt(parameters[12]));
		// A header with only 13 fields leaves SEE quiescence pruning unchanged.
		if (parameters.length > 13) {
			search.setSeeQuiescencePruning(parameters[13].equals("true"));
		}
	}
}
