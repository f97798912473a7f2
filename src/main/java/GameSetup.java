/**
 * Built by kaeruten.initGame before the first scene is shown; it holds no setup of its own.
 */
public final class GameSetup {
}
