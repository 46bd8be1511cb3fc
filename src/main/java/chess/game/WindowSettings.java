package chess.game;

/**
 * Takes back the window data that a saved game holds.
 */
public interface WindowSettings {
	/**
	 * GameWindow applies only arrays of four or more values, read as x, y, width, height.
	 */
	void setWindowData(int[] parameters);
}
