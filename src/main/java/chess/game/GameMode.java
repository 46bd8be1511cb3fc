package chess.game;

/**
 * What the controller does with the game: play it, or analyse it move by move.
 */
public enum GameMode {
	/**
	 * Only ordinals are passed on, so reordering these changes the numbers that setGameMode
	 * receives.
	 */
	GAME,
	ANALYSE
}
