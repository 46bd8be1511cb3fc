/*
 * Drives the command interpreter through ConsoleTest.type and checks both the printed text and the
 * state of seat 0's board and search: moves and take-backs, the end of a game, the xboard
 * handshake, levels, set-up positions, advice, move-tree counts and the threaded root search. Each
 * test starts from a fresh Config and handler with the console protocol, so settings made in one
 * test do not reach the next.
 */
package app.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import app.search.Board;
import app.search.Config;
import app.search.Search;
import main.Main;
import main.Protocol;

/**
 * The command interpreter as main.Main runs it: each test types commands and reads the output.
 */
class CommandHandlerTest extends ConsoleTest {
	private Board board() {
		return config.getBoard(0);
	}

	private String lastMove() {
		return board().getLastMove().toString();
	}

	@Test
	void playsAMoveAndTakesBack() {
		// The engine answers e2e4 at once, so two plies are made and White is to move again.
		String text = type("new", "e2e4");
		assertTrue(text.contains("move "), text);
		assertEquals(2, board().getMoveCount());
		assertEquals(0, board().getSideToMove());

		type("force", "d2d4");
		assertEquals(3, board().getMoveCount(), "no reply in force mode");
		assertTrue(type("go").contains("move "));
		assertEquals(4, board().getMoveCount());

		// undo takes back one ply and remove two, leaving only e2e4; with Black to move, e2e5 is
		// not legal and is reported as an unknown command.
		type("undo");
		assertEquals(3, board().getMoveCount());
		type("remove");
		assertEquals(1, board().getMoveCount());
		assertEquals("e2e4", lastMove());
		assertTrue(type("e2e5").contains("Unknown command"));
	}

	@Test
	void mateEndsTheGameAndAMatedEngineResigns() {
		type("setboard 6k1/5ppp/8/8/8/8/5PPP/R5K1 w - -");
		// White mates in one with Ra8; once the engine plays it, the ended game refuses even a
		// move for Black.
		String text = type("go");
		assertTrue(text.contains("move a1a8") && text.contains("1-0 {White mates}"), text);
		assertTrue(type("g8h8").contains("Unknown command"));

		type("setboard 6k1/5ppp/8/8/8/8/5PPP/R5K1 w - -");
		// When the user mates, the engine does not reply, and asked to play for the mated side it
		// resigns instead of moving.
		text = type("a1a8");
		assertTrue(text.contains("1-0 {White mates}") && !text.contains("move "), "no reply after the end: " + text);
		assertTrue(type("go").contains("resign"));
		assertEquals(1, board().getMoveCount(), "a resigning engine does not move");
	}

	@Test
	void speaksXboard() {
		String text = type("xboard", "protover 2", "ping 7", "accepted setboard", "random", "otim 100");
		assertEquals(Protocol.XBOARD.ordinal(), Main.protocol);
		assertTrue(text.contains("feature setboard=1") && text.contains("feature done=1"), text);
		// random and otim print nothing, so pong 7 is the last output.
		assertTrue(text.endsWith("pong 7" + System.lineSeparator()), text);
		// quit makes handleCommand return false, which ends Main's read loop.
		assertFalse(handler.handleCommand(new String[] { "quit" }));
	}

	@Test
	void setsLevels() {
		Search search = config.getSearch();
		// level 40 5 0 means 40 moves in 5 minutes, 5 × 60000 = 300000 ms; sd then adds a depth
		// limit, so the level mode becomes 3, time and depth.
		type("levelmode time", "level 40 5 0");
		assertEquals(1, search.getLevelMode());
		assertEquals(300000, search.getTime());
		type("sd 3");
		assertEquals(3, search.getDepthLimit());
		assertEquals(3, search.getLevelMode());
		// xboard's time is in centiseconds: 6000 becomes 60000 ms.
		type("time 6000");
		assertEquals(60000, search.getTimeBudget());
		type("levelmode depth", "depth 1", "quiescencesearch off", "usebook off");
		assertEquals(2, search.getLevelMode());
		assertFalse(search.isQuiescenceSearch());
		assertFalse(search.isOpenBook());
		type("new", "go");
		assertEquals(1, board().getMoveCount());
	}

	@Test
	void setsUpPositions() {
		type("clearboard", "setfield e1K", "setfield e8k", "setfield d2P", "setplayer b", "setcastlingflags 0");
		// Squares are file then rank from zero: d2 is (3, 1).
		assertEquals('P', board().getPiece(3, 1));
		assertEquals(1, board().getSideToMove());
		type("setboard rnbqkbnr/ppp1pppp/8/8/3pP3/8/PPPP1PPP/RNBQKBNR b KQkq -", "setenpassant 4");
		assertEquals(4, board().getEnPassantFile());
		assertEquals(15, board().castlingRights);
		assertTrue(type("print").contains("8 r n b q k b n r"));
		// setenpassant 4 opens the e-file, so d4e3 parses as an en passant capture.
		assertNotNull(config.getMoveGenerator(0).parse("d4e3", false), "en passant");
		assertTrue(type("eval").contains("Score = "));
	}

	@Test
	void givesAdvice() {
		type("setboard 4k3/8/8/3q4/4P3/8/8/4K3 w - -");
		assertTrue(type("hint").contains("Hint: e4d5"));
		assertTrue(type("hint x").contains("Best move(s) are:"));
		// In the first position draw prints an offer; once the colours are swapped White is
		// winning and nothing is printed.
		assertTrue(type("draw").contains("offer draw"));
		type("setboard 4k3/8/8/3Q4/4p3/8/8/4K3 w - -");
		assertTrue(type("draw").isEmpty(), "White is winning");
		String path = type("debugpath 2");
		assertTrue(Pattern.compile("debug path: [a-h][1-8][a-h][1-8] [a-h][1-8][a-h][1-8] \n").matcher(path).find(), path);
		// the path ends at mate, and neither spends the game's time nor counts its moves
		type("level 40 5 2", "setboard 6k1/5ppp/8/8/8/8/5PPP/R5K1 w - -");
		long hash = board().hash;
		int budget = config.getSearch().getTimeBudget();
		assertTrue(type("debugpath 3").contains("debug path: a1a8 \n"));
		// The equal hash shows the board is restored after the path is walked.
		assertEquals(hash, board().hash);
		assertEquals(budget, config.getSearch().getTimeBudget());
		String table = type("tableinfo");
		// At least one of the 16384 slots must be in use after these searches.
		assertTrue(table.matches("(?s)transposition table used space: [1-9][0-9]* of 16384\\s*"), table);
	}

	@Test
	void countsTheMoveTree() {
		// The node counts are pinned to exact values, so a change in move generation shows here.
		assertTrue(type("perftest 3").contains("nodes 9323 "));
		assertTrue(type("treetest 2").contains("nodes 421 "));
		type("setboard r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq -");
		assertTrue(type("perftest 2").contains("nodes 2088 "), "castling, en passant and promotions");
		assertTrue(type("generatortest 10").contains("ms"));
	}

	@Test
	void searchesWithTheRootSplit() {
		assertEquals(2, Config.threads);
		String text = type("new", "usebook off", "levelmode depth", "sd 3", "go");
		String move = lastMove();
		assertTrue(text.contains("move " + move), text);
		// Taking the move back and parsing it again checks that it was legal where it was played.
		board().unmakeMove();
		assertNotNull(config.getMoveGenerator(0).parse(move, false));
	}
}
