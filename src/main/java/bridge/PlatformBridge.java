package bridge;

/**
 * Callback from the game to the platform it runs on. The game tells it whether it is back on the
 * menu (true) or has opened a game or help screen (false).
 */
public interface PlatformBridge {

    void notifyState(boolean state);

}
