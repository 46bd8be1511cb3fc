/*
 * Checks game and position files end to end through the command interpreter: saving and loading
 * PGN games, with and without a set-up position, the save that quit makes, loading positions from
 * bench files and running an EPD suite. Files are written into the working directory, and the ones
 * kept in the project root are copied there first.
 */
package app.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import app.search.Board;

/**
 * Game files through the command interpreter.
 */
class GameFilesTest extends ConsoleTest {
	@Test
	void savesAndLoadsGames() throws Exception {
		Board board = config.getBoard(0);
		// castling rights lost on one side, an en passant file open at the end
		type("new", "force", "e2e4", "g8f6", "e1e2", "f6g8", "e4e5", "d7d5");
		// The hash is kept to show that loading rebuilds the same position, castling and en
		// passant state included.
		long hash = board.hash;
		type("savegame saved");
		String pgn = Files.readString(Path.of("saved.pgn"));
		assertTrue(pgn.contains("[Result \"*\"]") && pgn.contains("[White \"Player\"]") && !pgn.contains("FEN"), pgn);

		type("new", "loadgame saved");
		assertEquals(6, board.getMoveCount());
		assertEquals(0, board.getSideToMove());
		// White's king move lost both white castling rights; the black pair left is 12, against 15
		// for all four.
		assertEquals(12, board.castlingRights);
		// d7d5 leaves the d-file, 3, open for en passant, so e5d6 parses.
		assertEquals(3, board.getEnPassantFile());
		assertEquals(hash, board.hash);
		assertEquals("e5d6", config.getMoveGenerator(0).parse("e5d6", false).toString());

		// Deleting the file first proves that quit itself writes it.
		Files.deleteIfExists(Path.of("LastGame.pgn"));
		handler.handleCommand(new String[] { "quit" });
		assertTrue(Files.readString(Path.of("LastGame.pgn")).contains("3. e4e5 d7d5 *"));

		// a game from a set-up position is saved with the position and loads back from it
		type("setboard 4k3/8/8/8/8/8/4P3/4K3 b - - 0 1", "e8d7", "e2e4");
		hash = board.hash;
		type("savegame setup", "new", "loadgame setup");
		assertTrue(Files.readString(Path.of("setup.pgn")).contains("[FEN \"4k3/8/8/8/8/8/4P3/4K3 b - - 0 1\"]"));
		// Black moved first from the set-up position, so after two plies Black is to move again.
		assertEquals(2, board.getMoveCount());
		assertEquals(1, board.getSideToMove());
		assertEquals(hash, board.hash);
	}

	@Test
	void loadsBenchPositions() throws Exception {
		Files.copy(Path.of("../ArabianKnight.bench"), Path.of("ArabianKnight.bench"), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(Path.of("other.bench"), "8/8/8/8/8/8/8/K6k w - -\n4k3/8/8/8/8/8/8/4K2R w K -\n");
		Board board = config.getBoard(0);
		// A bare number picks from the copied default bench file; its second position has the
		// white queen on f3 and 49 nodes at depth 1.
		type("loadboard 2");
		assertEquals('Q', board.getPiece(5, 2), "Kiwipete has the white queen on f3");
		assertTrue(type("perftest 1").contains("nodes 49 "));
		type("loadboard other.bench 2");
		// The second line of other.bench has the rook on h1 and only White's short castling, value
		// 1.
		assertEquals('R', board.getPiece(7, 0));
		assertEquals(1, board.castlingRights);
	}

	@Test
	void runsAnEpdTest() throws Exception {
		Files.writeString(Path.of("suite.epd"),
			"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - bm Ke2; id \"miss, in the book\";\n"
			+ "6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - bm Ra8#; id \"mate\";\n"
			+ "4k3/8/8/3q4/4P3/8/8/4K3 w - - bm exd5; id \"capture\";\n\n");
		Files.copy(Path.of("../ArabianKnight.book"), Path.of("ArabianKnight.book"), StandardCopyOption.REPLACE_EXISTING);
		try {
			// A new Config and handler are built after the book is copied in, so they can find it.
			start();
			String text = type("levelmode depth", "sd 2", "epdtest suite");
			assertTrue(text.contains("Failed: rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - bm Ke2 my move: "), text);
			// The first position misses its best move; the mate and the capture are found, 2 of 3.
			assertTrue(text.contains("Passed 2.0/3"), text);
			assertTrue(Files.readString(Path.of("epdtest")).contains("2. 6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - bm Ra8#"));
		} finally {
			// The book is removed so other tests run without it.
			Files.delete(Path.of("ArabianKnight.book"));
		}
	}
}
