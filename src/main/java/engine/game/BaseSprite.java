package engine.game;

/**
 * Base of the game's sprite helpers (SpriteMath); it carries no state of its own.
 */
public class BaseSprite {
}
