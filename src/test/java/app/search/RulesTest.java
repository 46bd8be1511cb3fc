/*
 * Checks the chess rules of the board and move generator of slot 0 of one Config that every test
 * shares: mate, stalemate and the draw rules, legal moves under pins and castling limits, hashes
 * that return after moves are taken back, and the reading of SAN. Before each test the shared
 * board starts a new game, and play() makes coordinate moves, failing at the first one the
 * generator will not parse.
 */
package app.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import main.Game;

/**
 * The chess rules the jobs rest on, on the board that Config builds.
 */
class RulesTest {
	/**
	 * The Config is built once in build(), so it is static. The board and generator are fetched
	 * again in setUp().
	 */
	private static Config config;
	private Board board;
	private MoveGenerator generator;

	@BeforeAll
	static void build() throws Exception {
		config = new Config(new Game("test.properties"), 1);
	}

	@BeforeEach
	void setUp() {
		board = config.getBoard(0);
		generator = config.getMoveGenerator(0);
		// The board is shared by all tests, so this clears whatever position the last test left.
		board.newGame(false);
	}

	private void play(String... moves) {
		for (String text : moves) {
			// parse returns null for a move that is not legal here, and the assertion reports it
			// by name before makeMove is reached.
			Move move = generator.parse(text, false);
			assertTrue(move != null, text + " is legal");
			board.makeMove(move);
		}
	}

	@Test
	void endsGamesByMateStalemateAndDrawRules() {
		board.setPosition("7k/5Q2/6K1/8/8/8/8/8 b - -");
		assertTrue(config.checkGameOver(false, false), "stalemate");
		assertEquals("1/2-1/2", board.result);
		board.setPosition("7k/6Q1/6K1/8/8/8/8/8 b - -");
		assertTrue(config.checkGameOver(false, false));
		assertEquals("1-0", board.result);

		board.newGame(false);
		// Knights out and back. After these 7 plies the start position has come twice (plies 0 and
		// 4), and f6g8 brings it a third time, at ply 8.
		play("g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
		assertFalse(config.checkGameOver(true, false));
		play("f6g8");
		assertTrue(board.isGameOver() && board.drawReason == 3, "threefold repetition");
		board.unmakeMove();
		assertFalse(board.isGameOver(), "taking the move back undoes the draw");

		board.setPosition("4k3/8/8/8/8/8/8/R3K3 w - -");
		// At 99, one more move that is neither a capture nor a pawn move reaches 100 half moves.
		board.halfmoveClock = 99;
		play("a1a2");
		assertTrue(config.checkGameOver(true, false) && board.drawReason == 2, "fifty moves");

		// The king takes the knight on e2, leaving king and bishop against king.
		board.setPosition("4k3/8/8/8/8/8/4n3/4KB2 w - -");
		play("e1e2");
		assertTrue(board.isGameOver() && board.drawReason == 1, "king and bishop against king");
	}

	@Test
	void keepsMovesLegal() {
		// the bishop pins the knight, and the rook guards f1, which the king may not enter nor cross
		board.setPosition("4kr2/8/8/b7/8/8/3N4/R3K2R w KQ -");
		assertNull(generator.parse("d2f3", false));
		assertNull(generator.parse("e1f1", false));
		assertNull(generator.parse("e1g1", false));
		play("e1c1");
		assertEquals('R', board.getPiece(3, 0));
		assertEquals(0, board.castlingRights & 3);
		// a rook taken on its corner takes the castling right with it
		board.setPosition("4k3/8/8/7R/8/8/6b1/4K2R b K -");
		play("g2h1", "h5h1", "e8d8");
		assertNull(generator.parse("e1g1", false));
	}

	@Test
	void takesMovesBackToTheSameHash() {
		board.newGame(false);
		board.setPosition(Board.START_POSITION);
		long start = board.hash;
		play("e2e4", "d7d5", "e4d5", "c7c5", "d5c6", "b8c6", "g1f3", "c8g4", "f1e2", "d8d7", "e1g1", "e8c8");
		// Sets up the position those 12 plies reach, with no castling rights left since both sides
		// have castled.
		board.setPosition("2kr1bnr/pp1qpppp/2n5/8/6b1/5N2/PPPPBPPP/RNBQ1RK1 w - -");
		long edited = board.hash;
		board.newGame(false);
		play("e2e4", "d7d5", "e4d5", "c7c5", "d5c6", "b8c6", "g1f3", "c8g4", "f1e2", "d8d7", "e1g1", "e8c8");
		assertEquals(edited, board.hash, "played and set up positions hash alike");
		for (int i = 0; i < 12; i++)
			board.unmakeMove();
		assertEquals(start, board.hash);
		assertEquals('r', board.getPiece(0, 7));
		assertEquals(16, board.countPieces(0));
	}

	@Test
	void readsSan() {
		// Knights on b2 and d2 both reach c4. A capture onto a8 with no piece named is read as a
		// queen promotion.
		board.setPosition("r3k2r/pPpn1ppp/8/3p4/4P3/8/1N1N1PPP/R3K2R w KQkq -");
		assertEquals("e4d5", Config.toMoveString(board, generator, "exd5", false));
		assertEquals("b2c4", Config.toMoveString(board, generator, "Nbc4", false));
		assertEquals("d2c4", Config.toMoveString(board, generator, "Ndc4", false));
		assertEquals("e1c1", Config.toMoveString(board, generator, "O-O-O", false));
		assertEquals("e1g1", Config.toMoveString(board, generator, "0-0+", false));
		assertEquals("b7a8q", Config.toMoveString(board, generator, "bxa8", false));
		assertEquals("b7b8n", Config.toMoveString(board, generator, "b8=N", false));
		assertEquals("a1d1", Config.toMoveString(board, generator, "Rad1", false));
		assertNull(Config.toMoveString(board, generator, "Nc3", false), "no knight reaches c3");
		// With no castling rights, O-O has no move to match and gives null.
		board.setPosition("4k3/8/8/8/8/8/8/R3K2R b - -");
		assertNull(Config.toMoveString(board, generator, "O-O", false));
	}
}
