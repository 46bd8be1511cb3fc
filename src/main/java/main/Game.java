package main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The engine's settings, read from a properties file on the class path. Keys are read as they are
 * written, "<OptionalValue>" prefix included.
 */
public final class Game {
	private final Properties settings = new Properties();

	public Game(String resource) throws IOException {
		// The name is looked up from the root of the class path, with no leading slash.
		try (InputStream in = Game.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null)
				throw new IOException("settings not found: " + resource);
			settings.load(in);
		}
	}

	public boolean has(String key) {
		return settings.containsKey(key);
	}

	public String getString(String key) {
		// getProperty gives null for a missing key, and trim then throws NullPointerException;
		// check with has first.
		return settings.getProperty(key).trim();
	}

	public int getInt(String key) {
		// A value that is not a number throws NumberFormatException.
		return Integer.parseInt(getString(key));
	}

	public boolean getBoolean(String key) {
		// Anything but "true", in any case, reads as false.
		return Boolean.parseBoolean(getString(key));
	}
}
