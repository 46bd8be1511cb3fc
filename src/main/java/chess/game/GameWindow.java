// The game window: a board view and menus that offer every job of GameController.
package chess.game;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumMap;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import app.search.Config;
import app.search.Move;
import app.search.Search;
import main.Game;
import main.Main;

/**
 * A Swing window that plays and analyses games through a GameController. The board is drawn
 * with White at the bottom; a move is a click on its from-square and one on its to-square.
 */
public final class GameWindow extends JFrame implements GameListener, WindowSettings {
	private static final Color LIGHT = new Color(240, 217, 181), DARK = new Color(181, 136, 99);
	private static final Color LAST = new Color(205, 210, 106), SELECTED = new Color(130, 180, 230);

	private final Game game;
	private final Config config;
	/**
	 * The game against the engine, the two-engine match once started, and the one shown.
	 */
	private final GameController single;
	private GameController match;
	private Config matchSeat;
	private Thread matchThread;
	private GameController controller;
	private final JLabel[] clocks = { new JLabel("", SwingConstants.CENTER), new JLabel("", SwingConstants.CENTER) };
	private final EnumMap<ItemCategory, ButtonGroup> groups = new EnumMap<>(ItemCategory.class);
	private final JPanel board = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			paintBoard(g);
		}
	};
	// The square clicked first, file -1 when none.
	private int selectedFile = -1;
	private int selectedRank;
	/**
	 * Kept as an ordinal so play can compare it with GameMode.GAME.ordinal().
	 */
	private int gameMode = GameMode.GAME.ordinal();
	private boolean editing;
	// What a click does in edit mode: '.' clears, '>' moves (two clicks), a piece letter puts it.
	private char editTool = '.';
	/**
	 * This is the start of the first interval that tick measures.
	 */
	private long lastTick = System.currentTimeMillis();
	// Menus that wait for the engine or change the board, off while the match runs.
	private final JMenu[] boardMenus;
	// Redo, Redo all and Next move, which replay the moves an open analysis keeps.
	private final JMenuItem[] analysisItems = new JMenuItem[3];


	/**
	 * Opens the window and starts the engine; called by main.Main for the argument "window".
	 */
	public static void open(Game game) {
		SwingUtilities.invokeLater(() -> new GameWindow(game).setVisible(true));
	}


	private GameWindow(Game game) {
		super(Main.engineName);
		this.game = game;
		config = new Config(game);
		single = new GameController(config, null);
		// The listener is set before anything can call it.
		single.setObserver(this);
		controller = single;
		start(single);

		JMenuBar bar = new JMenuBar();
		bar.add(gameMenu());
		bar.add(navigateMenu());
		bar.add(adviceMenu());
		bar.add(analyseMenu());
		bar.add(clockMenu());
		bar.add(levelMenu());
		bar.add(editMenu());
		// The indexes follow the add order above: Game, Navigate, Advice, Analyse and Edit (6).
		// Clocks and Level stay on during the match.
		boardMenus = new JMenu[] { bar.getMenu(0), bar.getMenu(1), bar.getMenu(2), bar.getMenu(3), bar.getMenu(6) };
		// This needs analysisItems, which navigateMenu and analyseMenu fill, so it must come after
		// them.
		setAnalysing(false);
		setJMenuBar(bar);
		JPanel clockPanel = new JPanel(new GridLayout(1, 2));
		clockPanel.add(clocks[0]);
		clockPanel.add(clocks[1]);
		add(clockPanel, BorderLayout.NORTH);
		board.setPreferredSize(new Dimension(480, 480));
		board.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Squares are sized by the shorter side; a 500 by 480 panel gives 60-pixel
				// squares.
				int size = Math.min(board.getWidth(), board.getHeight()) / 8;
				int file = e.getX() / size, rank = 7 - e.getY() / size;
				// Clicks right of or below the drawn board give a file of 8 or more or a negative
				// rank, and are dropped.
				if ((file < 8) && (rank >= 0)) {
					click(file, rank);
				}
			}
		});
		add(board, BorderLayout.CENTER);
		// Closing saves the game and the window's bounds to LastGame.pgn.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				saveOnClose();
				// With DO_NOTHING_ON_CLOSE closing does nothing by itself, so the program is ended
				// here after saving.
				System.exit(0);
			}
		});
		// A Swing Timer fires on the event thread, so tick may change menus and labels.
		new Timer(100, e -> tick()).start();
		pack();
		setLocationRelativeTo(null);
	}


	// Runs a controller's engine loop on its own daemon thread.
	private static Thread start(GameController engine) {
		Thread thread = new Thread(engine::runEngineLoop, "engine");
		// As a daemon the engine thread does not keep the program alive.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}


	// ------------------------------------------------------------------------------
	// Menus
	// ------------------------------------------------------------------------------


	/**
	 * Adds an item that runs an action and redraws the board; an error of the controller is shown
	 * in a dialog.
	 */
	private JMenuItem item(JMenu menu, String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		// Only RuntimeException is caught; the board is redrawn in either case.
		item.addActionListener(e -> {
			try {
				action.run();
			}
			catch (RuntimeException ex) {
				JOptionPane.showMessageDialog(this, text + ": " + ex);
			}
			board.repaint();
		});
		menu.add(item);
		return item;
	}


	// Adds a radio item of a group.
	private static void radio(JMenu menu, ButtonGroup group, String text, boolean selected, Runnable action) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, selected);
		item.addActionListener(e -> action.run());
		group.add(item);
		menu.add(item);
	}


	private ButtonGroup group(ItemCategory category) {
		// There is one group per category, made on first use, so the items of one clock or of the
		// levels exclude each other.
		return groups.computeIfAbsent(category, c -> new ButtonGroup());
	}


	private JMenu gameMenu() {
		JMenu menu = new JMenu("Game");
		item(menu, "New game", () -> controller.newGame());
		item(menu, "Take back", () -> controller.takeBack());
		item(menu, "Stop engine", () -> controller.stopEngine());
		menu.addSeparator();
		item(menu, "Save game...", () -> saveOrLoad(true));
		item(menu, "Load game...", () -> saveOrLoad(false));
		menu.addSeparator();
		// Switching back leaves a started match running; only the controller shown changes.
		radio(menu, group(ItemCategory.PLAYER_ITEMS), "One engine", true, () -> controller = single);
		radio(menu, group(ItemCategory.PLAYER_ITEMS), "Two engines (match)", false, () -> {
			// The match plays its 100 games on the first seat's board and cannot be stopped.
			if (match == null) {
				matchSeat = new Config(game);
				match = new GameController(config, matchSeat);
				match.setObserver(this);
				matchThread = start(match);
			}
			controller = match;
		});
		return menu;
	}


	private JMenu navigateMenu() {
		JMenu menu = new JMenu("Navigate");
		item(menu, "Undo", () -> controller.undo());
		analysisItems[0] = item(menu, "Redo", () -> controller.redo());
		item(menu, "Undo all", () -> controller.undoAll());
		analysisItems[1] = item(menu, "Redo all", () -> controller.redoAll());
		item(menu, "Go to start", () -> controller.gotoStart());
		item(menu, "Go to end", () -> controller.gotoEnd());
		return menu;
	}


	private JMenu adviceMenu() {
		JMenu menu = new JMenu("Advice");
		item(menu, "Hint", () -> controller.showHint());
		item(menu, "Legal moves", () -> controller.showLegalMoves());
		item(menu, "Position info", () -> controller.showPositionInfo());
		return menu;
	}


	private JMenu analyseMenu() {
		JMenu menu = new JMenu("Analyse");
		ButtonGroup modes = new ButtonGroup();
		for (GameMode mode : GameMode.values()) {
			// Each lambda keeps its own mode, and the window keeps the ordinal for play.
			radio(menu, modes, mode == GameMode.GAME ? "Play game" : "Analyse game", mode == GameMode.GAME, () -> {
				controller.setGameMode(mode.ordinal());
				gameMode = mode.ordinal();
			});
		}
		menu.addSeparator();
		item(menu, "Start analysis", () -> {
			controller.startAnalysis();
			setAnalysing(true);
		});
		analysisItems[2] = item(menu, "Next move", () -> {
			controller.playAnalysisMove();
			controller.redo();
		});
		item(menu, "End analysis", () -> {
			controller.endAnalysis();
			setAnalysing(false);
		});
		return menu;
	}


	// The moves that an analysis keeps can be replayed only while it is open.
	private void setAnalysing(boolean analysing) {
		for (JMenuItem item : analysisItems) {
			item.setEnabled(analysing);
		}
	}


	private JMenu clockMenu() {
		JMenu menu = new JMenu("Clocks");
		String names[] = { "5 minutes", "30 minutes", "count up", "hidden" };
		// Time in milliseconds and mode: -1 counts down, 1 counts up, 0 hides.
		int settings[][] = { { 300000, -1 }, { 1800000, -1 }, { 0, 1 }, { 0, 0 } };
		for (int side = 0; side < 2; side++) {
			ItemCategory category = (side == 0) ? ItemCategory.CLOCK1_ITEMS : ItemCategory.CLOCK2_ITEMS;
			for (int i = 0; i < names.length; i++) {
				// These are copied into effectively final locals so that each item's lambda keeps
				// its own values.
				int type = side, time = settings[i][0], mode = settings[i][1];
				radio(menu, group(category), "Clock " + (side + 1) + ": " + names[i], false, () -> controller.setClock(type, time, mode));
			}
			menu.addSeparator();
		}
		ButtonGroup styles = new ButtonGroup();
		radio(menu, styles, "Engine's clock first", false, () -> controller.setClockStyle(0));
		radio(menu, styles, "Player's clock first", true, () -> controller.setClockStyle(1));
		return menu;
	}


	private JMenu levelMenu() {
		JMenu menu = new JMenu("Level");
		String names[] = { "Depth 2", "Depth 4", "Depth 6", "40 moves in 5 minutes", "5 minutes + 3 seconds", "5 minutes, depth 6 at most" };
		// Level mode (1 time, 2 depth, 3 both), moves, time and increment in ms, depth.
		int levels[][] = { { 2, 0, 0, 0, 2 }, { 2, 0, 0, 0, 4 }, { 2, 0, 0, 0, 6 }, { 1, 40, 300000, 0, 0 }, { 1, 0, 300000, 3000, 0 }, { 3, 0, 300000, 0, 6 } };
		for (int i = 0; i < names.length; i++) {
			int level[] = levels[i];
			radio(menu, group(ItemCategory.LEVEL_ITEMS), names[i], false, () -> {
				// Only the first seat's search is changed, also while the match is shown.
				Search search = controller.getFirstSeat().getSearch();
				search.setLevelMode(level[0]);
				if ((level[0] & 1) != 0) {
					search.setTimeControl(level[1], level[2], level[3]);
				}
				if ((level[0] & 2) != 0) {
					search.setDepthLimit(level[4]);
				}
			});
		}
		return menu;
	}


	private JMenu editMenu() {
		JMenu menu = new JMenu("Edit");
		JCheckBoxMenuItem edit = new JCheckBoxMenuItem("Edit board");
		edit.addActionListener(e -> {
			editing = edit.isSelected();
			// A half-made selection is dropped whenever edit mode is switched.
			selectedFile = -1;
		});
		menu.add(edit);
		ButtonGroup tools = new ButtonGroup();
		radio(menu, tools, "Click clears square", true, () -> editTool = '.');
		radio(menu, tools, "Clicks move piece", false, () -> editTool = '>');
		for (char piece : "KQRBNPkqrbnp".toCharArray()) {
			radio(menu, tools, "Click puts " + (Character.isUpperCase(piece) ? "white " : "black ") + piece, false, () -> editTool = piece);
		}
		menu.addSeparator();
		item(menu, "Reset board", () -> controller.resetBoard());
		item(menu, "White to move", () -> controller.setStatus(0));
		item(menu, "Black to move", () -> controller.setStatus(1));
		JCheckBoxMenuItem review = new JCheckBoxMenuItem("Review mode");
		review.addActionListener(e -> controller.setReviewing(review.isSelected()));
		menu.add(review);
		return menu;
	}


	// ------------------------------------------------------------------------------
	// Board, moves and clocks
	// ------------------------------------------------------------------------------


	/**
	 * A click edits the square in edit mode; otherwise the first click selects a piece and the
	 * second moves it.
	 */
	private void click(int file, int rank) {
		if (matchRunning()) {
			return;
		}
		// In edit mode '.' clears a square and a piece letter puts that piece; '>' falls through
		// to the two-click path below.
		if (editing && (editTool == '.')) {
			controller.clearSquare(file, rank);
		}
		else if (editing && (editTool != '>')) {
			controller.setSquare(file, rank, editTool);
		}
		else if (selectedFile < 0) {
			// An empty square does not start a selection.
			if (controller.getPiece(file, rank) != '.') {
				selectedFile = file;
				selectedRank = rank;
			}
		}
		else {
			int fromFile = selectedFile;
			// The selection ends here whether or not the move then succeeds; selectedRank stays
			// valid because only selectedFile marks a selection.
			selectedFile = -1;
			if (editing) {
				controller.movePiece(fromFile, selectedRank, file, rank);
			}
			else {
				play(fromFile, selectedRank, file, rank);
			}
		}
		board.repaint();
	}


	/**
	 * Makes the user's move in the game against the engine, asking the piece of a promotion, and
	 * lets the engine reply when a game (not an analysis or a review) is played.
	 */
	private void play(int fromFile, int fromRank, int toFile, int toRank) {
		// Moves go only to the single game, and only while its engine is idle; otherwise the click
		// is dropped.
		if ((controller != single) || !single.isComputerIdle()) {
			return;
		}
		// A result of 0 means a promotion waits for its piece, and above 0 means the move was
		// made.
		int result = single.handleMoveAttempt(fromFile, fromRank, toFile, toRank);
		if (result == 0) {
			Object piece = JOptionPane.showInputDialog(this, "Promote to", "Promotion", JOptionPane.QUESTION_MESSAGE, null, new String[] { "q", "r", "b", "n" }, "q");
			// A cancelled dialog gives null and counts as a failed move (-1).
			result = ((piece != null) && single.completePromotion(piece.toString().charAt(0))) ? 1 : -1;
		}
		if ((result > 0) && (gameMode == GameMode.GAME.ordinal()) && !single.isReviewing()) {
			// The opening book sees the game's moves, then the engine replies.
			single.getFirstSeat().afterOpponentMove();
			single.signalComputer();
		}
	}


	// Draws the squares, the last move, the selected square and the pieces.
	private void paintBoard(Graphics g) {
		int size = Math.min(board.getWidth(), board.getHeight()) / 8;
		Move last = controller.getLastMove();
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size * 3 / 4));
		// Letters are drawn instead when the font has no chess glyphs.
		boolean glyphs = g.getFont().canDisplay('\u2654');
		FontMetrics metrics = g.getFontMetrics();
		for (int file = 0; file < 8; file++) {
			for (int rank = 0; rank < 8; rank++) {
				int x = file * size, y = (7 - rank) * size;
				boolean moved = (last != null) && (((last.fromFile() == file) && (last.fromRank() == rank)) || ((last.toFile() == file) && (last.toRank() == rank)));
				boolean selected = (file == selectedFile) && (rank == selectedRank);
				// Selection takes precedence over the last move, and that over the board colours.
				// An even file plus rank is dark, so a1 (0, 0) is dark.
				g.setColor(selected ? SELECTED : moved ? LAST : ((file + rank) % 2 == 0) ? DARK : LIGHT);
				g.fillRect(x, y, size, size);
				char piece = controller.getPiece(file, rank);
				if (piece != '.') {
					// White's glyphs are the outlined ones, from U+2654 in the order KQRBNP.
					String text = glyphs ? String.valueOf((char) ('\u2654' + "KQRBNPkqrbnp".indexOf(piece))) : String.valueOf(piece);
					g.setColor(Color.BLACK);
					// The text is centred across the square, with its baseline placed so that
					// ascent less descent is centred vertically.
					g.drawString(text, x + (size - metrics.stringWidth(text)) / 2, y + (size + metrics.getAscent() - metrics.getDescent()) / 2);
				}
			}
		}
	}


	// The two-engine match plays on until its 100 games are over.
	private boolean matchRunning() {
		return (matchThread != null) && matchThread.isAlive();
	}


	// Runs the clocks every 100 ms and shows them; the board menus are off while the match runs.
	private void tick() {
		for (JMenu menu : boardMenus) {
			menu.setEnabled(!matchRunning());
		}
		long now = System.currentTimeMillis();
		// The real time elapsed is used, not a fixed 100 ms, so a late timer does not slow the
		// clocks.
		controller.adjustTime((int) (now - lastTick));
		lastTick = now;
		clocks[0].setText("Clock 1: " + controller.getTimeText(0, false));
		clocks[1].setText("Clock 2: " + controller.getTimeText(1, false));
	}


	/**
	 * Saves the game as the window closes. The match is not waited for: its game is saved from the
	 * seat whose search is not running.
	 */
	void saveOnClose() {
		if (matchRunning()) {
			new GameController(config.getSearch().isSearching() ? matchSeat : config, null).saveGame("LastGame.pgn", false, getWindowData());
		}
		else {
			controller.autoSave(getWindowData());
		}
	}


	private void saveOrLoad(boolean save) {
		JFileChooser chooser = new JFileChooser(".");
		int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		if (answer == JFileChooser.APPROVE_OPTION) {
			String file = chooser.getSelectedFile().getPath();
			if (save) {
				controller.saveGame(file, true, getWindowData());
			}
			else {
				controller.loadGame(file, this);
			}
		}
	}


	// ------------------------------------------------------------------------------
	// GameListener and WindowSettings
	// ------------------------------------------------------------------------------


	/**
	 * The window's bounds {x, y, width, height}, saved in the WindowData header.
	 */
	private int[] getWindowData() {
		return new int[] { getX(), getY(), getWidth(), getHeight() };
	}


	@Override
	public void setWindowData(int parameters[]) {
		// A shorter array leaves the bounds as they are.
		if (parameters.length >= 4) {
			setBounds(parameters[0], parameters[1], parameters[2], parameters[3]);
		}
	}


	// Called from the engine thread; repaint() (JFrame's, which is also the listener's) is safe there.
	@Override
	public void onMove(int fromRow, int fromCol, int toRow, int toCol) {
		// The coordinates are not used; the whole window is redrawn.
		repaint();
	}


	@Override
	public void onNewGame() {
		repaint();
	}
}
