// One board cell of GameScreen's 8x8 board (cells[64] is the spare slot used when swapping).
final class Cell {
	// 0 plain, 1 and 2 goal pieces, 3 to 5 specials, -1 none
	int kind;
	// tile colour 0 to 6
	int color;
	// bit mask of the cell's current animation and flags
	int state;
	// current sprite frame and the last frame of the current animation
	int frame;
	/**
	 * BoardRulesTest.board writes frame and endFrame to the same value for every tile it places.
	 */
	int endFrame;
	// pixel position
	int posX;
	int posY;
	// accumulatedDelta time when the current step ends
	int timeout;
}
