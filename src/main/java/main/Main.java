package main;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import app.console.CommandHandler;
import app.search.Config;
import chess.game.GameWindow;

/**
 * The start of both programs, and the output every part writes through. Without arguments it runs
 * the command interpreter on standard input and output, as a terminal or xboard drives it; with
 * the argument "window" it opens the game window.
 */
public final class Main {
	public static final String SETTINGS = "engine.properties";
	public static String engineName = "AlphaBeta Chess";
	/**
	 * This holds a Protocol ordinal; the "xboard" command switches it, as CommandHandlerTest
	 * expects.
	 */
	public static int protocol = Protocol.CONSOLE.ordinal();

	public static void main(String[] args) throws Exception {
		Game game = new Game(SETTINGS);
		// open returns at once; the Swing event thread keeps the program running after main
		// returns.
		if (args.length > 0 && args[0].equals("window")) {
			GameWindow.open(game);
			return;
		}
		CommandHandler handler = new CommandHandler(new Config(game));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// A blank line splits into one empty word and is skipped below.
			String[] words = line.trim().split("\\s+");
			// The loop ends when handleCommand returns false, as it does for quit.
			if (!words[0].isEmpty() && !handler.handleCommand(words))
				break;
		}
	}

	/**
	 * Writes a line. Lines that are not always wanted go to a person at a terminal only, so an
	 * xboard interface reads just the protocol; errors go to standard error.
	 */
	public static void send(String text, boolean always, boolean error) {
		if (always || protocol != Protocol.XBOARD.ordinal())
			(error ? System.err : System.out).println(text);
	}

	public static void log(String text, boolean always) {
		send(text, always, false);
	}

	public static void log(String text, boolean always, boolean error) {
		send(text, always, error);
	}

	// Search traces are for the terminal only.
	public static void logSearch(String text, boolean always, boolean error) {
		// The always argument is ignored, so traces are always dropped under xboard.
		send(text, false, error);
	}

	// Writes without ending the line; the boards draw with it.
	public static void print(String text) {
		if (protocol != Protocol.XBOARD.ordinal())
			System.out.print(text);
	}

	public static void show(String text) {
		send(text, true, false);
	}

	public static void logError(Exception e) {
		// The trace goes to standard error whatever the protocol.
		e.printStackTrace();
	}

	public static void reportError(Exception e) {
		send("Error: " + e, true, true);
	}
}
