package chess.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import main.Game;

/**
 * The window's menus, opened as main.Main opens it, under a display (xvfb-run). The two-engine
 * match started here cannot be stopped; it plays on beside the tests that run after this class.
 */
class GameWindowTest {
	// Opens a window on the test settings and returns it once it is made.
	private static GameWindow open() throws Exception {
		// Windows from earlier tests may still be open, so only a new GameWindow is returned.
		List<Frame> before = List.of(Frame.getFrames());
		GameWindow.open(new Game("test.properties"));
		// Empty task: returns once the events queued by open have run.
		SwingUtilities.invokeAndWait(() -> {
		});
		for (Frame frame : Frame.getFrames()) {
			if ((frame instanceof GameWindow) && !before.contains(frame)) {
				return (GameWindow) frame;
			}
		}
		throw new IllegalStateException("no window");
	}


	private static JMenuItem item(GameWindow window, String text) {
		for (MenuElement menu : window.getJMenuBar().getSubElements()) {
			for (MenuElement item : ((JMenu) menu).getPopupMenu().getSubElements()) {
				if (((JMenuItem) item).getText().equals(text)) {
					return (JMenuItem) item;
				}
			}
		}
		throw new IllegalArgumentException(text);
	}


	private static void await(Check condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}


	private interface Check {
		boolean holds() throws Exception;
	}


	@Test
	void offersRedoOnlyInAnAnalysis() throws Exception {
		GameWindow window = open();
		assertFalse(item(window, "Redo").isEnabled());
		assertFalse(item(window, "Redo all").isEnabled());
		assertFalse(item(window, "Next move").isEnabled());
		// invokeLater, because the click opens a modal dialog. invokeAndWait would block the test
		// thread until the dialog closes.
		SwingUtilities.invokeLater(() -> item(window, "Start analysis").doClick());
		// Start analysis shows a message; it is closed from its own modal loop.
		await(() -> {
			for (Window dialog : Window.getWindows()) {
				if ((dialog instanceof JDialog) && dialog.isShowing()) {
					SwingUtilities.invokeLater(dialog::dispose);
				}
			}
			return item(window, "Redo").isEnabled() && item(window, "Redo all").isEnabled();
		});
		SwingUtilities.invokeAndWait(() -> item(window, "End analysis").doClick());
		assertFalse(item(window, "Redo").isEnabled());
	}


	@Test
	void keepsRespondingDuringTheMatch() throws Exception {
		GameWindow window = open();
		// at this level the first seat thinks long enough that a wait for the engine would hang
		SwingUtilities.invokeAndWait(() -> item(window, "Depth 6").doClick());
		SwingUtilities.invokeAndWait(() -> item(window, "Two engines (match)").doClick());
		// The first menu turns disabled once the match runs.
		await(() -> !window.getJMenuBar().getMenu(0).isEnabled());
		// Lets pending menu updates run before the menus are checked.
		SwingUtilities.invokeAndWait(() -> {
		});
		for (int i = 0; i < 7; i++) {
			JMenu menu = window.getJMenuBar().getMenu(i);
			// During a match only Clocks and Level stay enabled.
			assertEquals(menu.getText().equals("Clocks") || menu.getText().equals("Level"), menu.isEnabled(), menu.getText());
		}
		Path saved = Path.of("LastGame.pgn");
		// Deleted first, so the check below reads a file written now.
		Files.deleteIfExists(saved);
		// Closing saves the match's game at once, whenever it comes.
		await(() -> {
			// saveOnClose must return within a second, even while the engine thinks.
			assertTimeoutPreemptively(Duration.ofSeconds(1), window::saveOnClose);
			return Files.readString(saved).contains("2. ");
		});
		String game = Files.readString(saved);
		// The match starts from the start position, so no FEN header is written.
		assertFalse(game.contains("FEN"), game);
	}
}
