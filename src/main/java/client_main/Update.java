package client_main;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a game library into Library/ under the URL's file name, replacing the old one.
 */
class Update {
    private String url;

    /**
     * @param window, progress not used by the console launcher
     */
    Update(String url, Object window, Object progress) {
        this.url = url;
    }

    void run() throws Exception {
        URL source = new URL(url);
        File target = new File(Library.DIR, new File(source.getPath()).getName());
        try (InputStream in = source.openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
