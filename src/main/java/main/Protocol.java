package main;

/**
 * How the engine talks to its user: a person at a terminal, or an xboard interface.
 */
public enum Protocol {
	/**
	 * Under XBOARD, send drops lines not marked always, and print writes nothing.
	 */
	CONSOLE,
	XBOARD
}
