package game.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ralvidor.maglet.Maglet;

/**
 * Frame rectangles for one image, read from a resource and shared through ResourceCache, which
 * counts references to it.
 */
public final class FrameSet {

    final void load(ResourceCache cache) throws IOException {
        InputStream is = Maglet.getResourceStream(path);
        DataInputStream dis = new DataInputStream(is);

        imageIndex = dis.readShort();               // Definition of image to be loaded from the resource cache
        // Takes a reference on the image so it stays cached while this set is loaded;
        // ResourceCache releases it on unload.
        cache.getImage(imageIndex);

        short count = dis.readShort();              // Definition of frames in the image
        // Four shorts per frame (x, y, width, height), so frame n starts at n * 4; 3 frames give
        // 12 entries.
        frames = new short[count * 4];

        for (int i =0; i < count; i++) {
            frames[i * 4 + 0] = dis.readShort();    // X offset on image
            frames[i * 4 + 1] = dis.readShort();    // Y offset on image
            frames[i * 4 + 2] = dis.readShort();    // Width
            frames[i * 4 + 3] = dis.readShort();    // Height
        }

        is.close();
        loaded = true;
    }

    final void unload() {
        frames = null;
        loaded = false;
    }

    FrameSet(String path) {
        this.path = path;
    }

    private String path;

    public int imageIndex;
    public short[] frames;
    public boolean loaded = false;
}
