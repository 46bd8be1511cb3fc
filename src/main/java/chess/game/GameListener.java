package chess.game;

/**
 * Told by the controller what happens in the game. A "row" is a file and a "col" a rank.
 */
public interface GameListener {
	void onMove(int fromRow, int fromCol, int toRow, int toCol);

	/**
	 * GameWindow answers with JFrame.repaint, which may be called from any thread.
	 */
	void repaint();

	void onNewGame();
}
