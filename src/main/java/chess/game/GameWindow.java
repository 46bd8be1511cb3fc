package chess.game;

import main.Game;

public final class GameWindow {
	public static void open(Game game) {
	}
}
