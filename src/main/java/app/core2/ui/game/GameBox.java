package app.core2.ui.game;

import rs.lib.gl.util.RsBox;

/**
 * A box a game is played in over the whole screen; the screen adds it with addGameBox() and
 * sizes it to itself.
 */
public class GameBox extends RsBox {
}
