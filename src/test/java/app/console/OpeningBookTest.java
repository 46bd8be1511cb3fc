/*
 * Checks that the book commands typed into the interpreter write ArabianKnight.book in the working
 * directory, that bookproduct adds another book's counts into it, and that the engine plays from
 * the book instead of searching. Each book line holds the moves played so far (space separated,
 * empty at the start), the move to play, and a count. Every test begins and ends with no book
 * file, and calls super.start() again after writing one so that the interpreter starts over with
 * that file.
 */
package app.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


/**
 * Making books and playing from them through the command interpreter.
 */
class OpeningBookTest extends ConsoleTest {
	// where Search loads its book from
	private static final Path BOOK = Path.of("ArabianKnight.book");
	// 24 plies: the knights go out and back six times
	private static final String DANCE = "[Event \"dance\"]\n\n1. Nf3 Nf6 2. Ng1 Ng8 3. Nf3 Nf6 4. Ng1 Ng8 5. Nf3 Nf6 "
		+ "6. Ng1 Ng8 7. Nf3 Nf6 8. Ng1 Ng8 9. Nf3 Nf6 10. Ng1 Ng8 11. Nf3 Nf6 12. Ng1 Ng8 1/2-1/2\n\n";

	@BeforeEach
	@Override
	void start() throws Exception {
		// The book is removed before super.start(), so a file left by an earlier run cannot shape
		// the engine this test gets.
		Files.deleteIfExists(BOOK);
		super.start();
	}

	@AfterEach
	void deleteBook() throws Exception {
		Files.deleteIfExists(BOOK);
	}

	@Test
	void makesOpeningAndFullBooks() throws Exception {
		String open = "[Event \"open\"]\n\n1. e4 e5 2. Nf3 Nc6 *\n";
		// Three games: the two copies of the open game count e2e4 twice, and the dance adds g1f3
		// once.
		Files.writeString(Path.of("dance.pgn"), DANCE + open + open);
		assertTrue(type("createopenbook dance.pgn").contains("book: 3 games"));
		List<String> lines = Files.readAllLines(BOOK);
		assertTrue(lines.containsAll(List.of(";e2e4;2", ";g1f3;1", "e2e4 e7e5;g1f3;2")), lines.toString());
		// The dance's 24 plies are cut to 20 lines, and the open game adds 4 more, since its two
		// copies share their lines.
		assertEquals(20 + 4, lines.size(), "an opening book keeps 20 plies of a game");

		type("createfullbook dance.pgn");
		assertEquals(24 + 4, Files.readAllLines(BOOK).size());
	}

	@Test
	void makesTheBookProduct() throws Exception {
		Files.writeString(Path.of("other.book"), ";d2d4;2\nd2d4;d7d5;1\n");
		Files.writeString(BOOK, ";d2d4;1\n;e2e4;3\n");
		type("bookproduct other.book");
		// Counts for the same line are added, so d2d4 goes from 1 to 1 + 2 = 3. Lines found only
		// in the other book are copied over.
		assertEquals(List.of(";d2d4;3", ";e2e4;3", "d2d4;d7d5;1"), Files.readAllLines(BOOK));
	}

	@Test
	void playsFromTheBook() throws Exception {
		assertTrue(type("new", "go").contains("Depth 1 done"), "a missing book is an empty one");

		// Copies the book kept one directory up, next to the working directory.
		Files.copy(Path.of("../ArabianKnight.book"), BOOK, StandardCopyOption.REPLACE_EXISTING);
		super.start();
		String text = type("new", "go");
		assertFalse(text.contains("Depth 1 done"), "a book move needs no search: " + text);
		assertTrue(text.matches("(?s).*move (e2e4|d2d4|c2c4|g1f3)\\s.*"), text);
		assertTrue(type("a7a6").contains("Depth 1 done"), "out of the book the engine searches");
		assertTrue(type("usebook off", "new", "go").contains("Depth 1 done"));

		// the engine playing both sides, and after a take back, asks the book with the game's moves
		Files.writeString(BOOK, ";e2e4;1\ne2e4;e7e5;1\ne2e4 e7e5;g1f3;1\ne2e4 e7e5 g1f3;b8c6;1\n");
		super.start();
		// Three gos play e2e4 e7e5 g1f3 from the book. Two undos go back to after e2e4, and the
		// next two gos must find e7e5 and g1f3 again by the game's moves.
		text = type("new", "go", "go", "go", "undo", "undo", "go", "go");
		assertFalse(text.contains("Depth 1 done"), text);
		assertTrue(text.matches("(?s).*move e2e4\\s.*move e7e5\\s.*move g1f3\\s.*move e7e5\\s.*move g1f3\\s.*"), text);
		type("new");
		assertEquals("e2e4", config.getSearch().getBestMoves()[0].toString(), "the book's move is the best move");
	}
}
