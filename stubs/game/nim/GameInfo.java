package nim;

/**
 * STAND-IN game library (see NIM_Game): the version the server checks, from the jar's manifest.
 */
public class GameInfo {
    public String getGameVersion() {
        return GameInfo.class.getPackage().getImplementationVersion();
    }
}
