/*
 * Holds one sequence's animations, read from its resource on demand by the cache. For each
 * animation the stream gives a frame count. Then, for each frame, it gives an anchor x and y, a
 * frame set index and a frame number within that set. After the frames come a link count and that
 * many shorts, which form the animation's program run by Sprite. Each frame's frame set is
 * acquired from the cache while reading, and unload only drops the arrays; the cache releases
 * those references.
 */
package game.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ralvidor.maglet.Maglet;

public final class SequenceData {

    final void load(ResourceCache cache) throws IOException {
        InputStream is = Maglet.getResourceStream(path);
        DataInputStream dis = new DataInputStream(is);

        short animationCount = dis.readShort();
        links = new short[animationCount][];
        positions = new short[animationCount][];
        imageIndices = new short[animationCount][];
        frameNumbers = new short[animationCount][];

        for (int f = 0; f < animationCount; f++) {

            short frameCount = dis.readShort();
            // Anchor positions are stored as x,y pairs, so frame i uses entries 2i and 2i+1.
            positions[f] = new short[frameCount * 2];
            imageIndices[f] = new short[frameCount];
            frameNumbers[f] = new short[frameCount];
            for (int i = 0; i < frameCount; i++) {
                positions[f][i * 2 + 0] = dis.readShort();
                positions[f][i * 2 + 1] = dis.readShort();
                imageIndices[f][i] = dis.readShort();
                frameNumbers[f][i] = dis.readShort();
                // Make sure that adequate frame data is loaded
                cache.getFrameSet(imageIndices[f][i]);
            }

            short linkCount = dis.readShort();
            // An animation with no links keeps a null entry, which Sprite treats as having no
            // program.
            if (linkCount != 0) {
                links[f] = new short[linkCount];
                for (int i = 0; i < linkCount; i++) {
                    links[f][i] = dis.readShort();
                }
            }
        }
        is.close();
        loaded = true;
    }

    final void unload() {
        links = null;
        positions = null;
        imageIndices = null;
        frameNumbers = null;
        loaded = false;
    }

    SequenceData(String path) {
        this.path = path;
    }

    private String path;
    public boolean loaded = false;
    public short[][] links;
    public short[][] positions;
    public short[][] imageIndices;
    public short[][] frameNumbers;
}
