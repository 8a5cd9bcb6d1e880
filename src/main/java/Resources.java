import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images are read from /img/XXXXXX.png, the code written as six hex digits.
 */
public final class Resources {

    private static final Hashtable kept = new Hashtable();

    /**
     * With keep set, the image stays loaded and later calls for the same code share it.
     */
    public static Image loadImage(int code, boolean keep) {
        // A kept image is returned even when keep is false. Example: 0x150010 loads
        // /img/150010.png, and 0xA loads /img/00000A.png.
        Integer key = new Integer(code);
        Image image = (Image) Resources.kept.get(key);
        if (image == null) {
            String name = Integer.toHexString(code).toUpperCase();
            while (name.length() < 6) {
                name = "0" + name;
            }
            try {
                image = Image.createImage("/img/" + name + ".png");
            } catch (IOException e) {
                // A missing image reaches the caller as a RuntimeException, never as null.
                throw new RuntimeException("missing image " + name);
            }
            if (keep) {
                Resources.kept.put(key, image);
            }
        }
        return image;
    }

    /**
     * Entries of -1 are padding and are skipped.
     */
    public static Image[] loadFrames(int[] codes, boolean keep) {
        // The codes are counted first so the array is sized exactly. Frames keep the order of the
        // codes, and all -1 gives an empty array.
        int count = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != -1) {
                count++;
            }
        }
        Image[] frames = new Image[count];
        count = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != -1) {
                frames[count++] = Resources.loadImage(codes[i], keep);
            }
        }
        return frames;
    }
}
