package app.console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import app.search.Config;
import main.Game;
import main.Main;
import main.Protocol;

/**
 * The command interpreter as main.Main joins it, on the test settings; type() runs commands and
 * returns what they printed. The tests run in target/, where the programs' files land.
 */
abstract class ConsoleTest {
	private final PrintStream stdout = System.out;
	Config config;
	CommandHandler handler;

	@BeforeEach
	void start() throws Exception {
		// protocol is static, so a test that switched to xboard would otherwise silence the output
		// of later tests.
		Main.protocol = Protocol.CONSOLE.ordinal();
		config = new Config(new Game("test.properties"));
		handler = new CommandHandler(config);
	}

	@AfterEach
	void restoreOutput() {
		System.setOut(stdout);
	}

	String type(String... lines) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush makes every println land before toString reads the buffer.
		System.setOut(new PrintStream(output, true));
		try {
			for (String line : lines)
				handler.handleCommand(line.split(" "));
		} finally {
			// Output is restored even if a command throws.
			System.setOut(stdout);
		}
		return output.toString();
	}
}
