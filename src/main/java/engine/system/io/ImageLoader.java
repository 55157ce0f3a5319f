package engine.system.io;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Images are bundled as plain PNG data under a .dat name; MIDP decodes them as they are.
 */
public class ImageLoader {
    public static Image load(String path) throws IOException {
        return Image.createImage(path);
    }
}
