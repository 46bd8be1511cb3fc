package chess.game;

/**
 * Item groups for the two clocks, the level and the players.
 */
enum ItemCategory {
	/**
	 * Items are grouped as first clock, second clock, level and players.
	 */
	CLOCK1_ITEMS, 
	CLOCK2_ITEMS, 
	LEVEL_ITEMS, 
	PLAYER_ITEMS
}
