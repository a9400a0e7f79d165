package client;

import java.io.File;
import java.net.URISyntaxException;

public class ProgramPath {
    /**
     * The folder of the running jar (for classes run from a folder, that folder's parent).
     */
    public static String getProgramPath() {
        try {
            return new File(ProgramPath.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
