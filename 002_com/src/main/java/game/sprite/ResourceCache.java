/*
 * Keeps reference-counted tables of images, frame sets and animation sequences, listed by name in
 * one index resource and loaded lazily. Slot 0 of each table is reserved to mean none: getters
 * return null for it and releases ignore it, so real entries start at 1. Loading cascades
 * downward: a sequence acquires a frame set for each frame, and a frame set acquires its image.
 * With discardOnRelease false, releasing only lowers counts, and unloadUnused frees the entries
 * whose count has reached 0.
 */
package game.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.ralvidor.maglet.Maglet;
import ui.scene.ImageLoader;

public final class ResourceCache {

    /**
     * Sequences are freed before frame sets, and frame sets before images. Unloading a sequence
     * drops frame set counts and unloading a frame set drops image counts, so their dependents can
     * reach 0 and be freed in the same pass.
     */
    public final void unloadUnused() {
        if (sequences != null) {
            for (int i = 0; i < sequences.length; i++) {
                if (i != 0) {
                    if (sequenceRefs[i] == 0) {
                        unloadSequence(i);
                    }
                }
            }
        }
        if (frameSets != null) {
            for (int i = 0; i < frameSets.length; i++) {
                if (i != 0) {
                    if (frameSetRefs[i] == 0) {
                        unloadFrameSet(i);
                    }
                }
            }
        }
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (i != 0 && images[i] != null) {
                    if (imageRefs[i] == 0) {
                        removeImage(i);
                    }
                }
            }
        }
    }

    /**
     * The index holds three sections, images, frame sets and sequences, each a short count
     * followed by that many UTF paths; every array gets one extra slot for the reserved index 0.
     */
    private void readData(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        short datasetSize;

        datasetSize = dis.readShort();
        images = new Image[datasetSize + 1];
        imageRefs = new int[datasetSize + 1];
        imageNames = new String[datasetSize + 1];
        for (int i = 1; i < (datasetSize + 1); i++) {
            imageNames[i] = dis.readUTF();
        }

        datasetSize = dis.readShort();
        frameSets = new FrameSet[datasetSize + 1];
        frameSetRefs = new int[datasetSize + 1];
        for (int i = 1; i < (datasetSize + 1); i++) {
            String path = dis.readUTF();
            frameSets[i] = new FrameSet(path);
        }

        datasetSize = dis.readShort();
        sequences = new SequenceData[datasetSize + 1];
        sequenceRefs = new int[datasetSize + 1];
        for (int i = 1; i < (datasetSize + 1); i++) {
            String path = dis.readUTF();
            sequences[i] = new SequenceData(path);
        }
    }

    private void load(String res) throws IOException {
        InputStream is;

        if ((is = Maglet.getResourceStream(res)) == null) {
            throw new IOException("File not found: " + res);
        }

        readData(is);
    }

    public ResourceCache(String resource) throws IOException {
        load(resource);
    }

    final Image getImage(int index) {
        if (index == 0) {
            return null;
        } else {
            // imageMemory sums the pixel counts of loaded images, so a 64 by 32 image adds 2048
            // and removeImage subtracts the same.
            if (images[index] == null) {
                images[index] = ImageLoader.loadImage(imageNames[index]);
                int imageSize = images[index].getWidth() * images[index].getHeight();
                imageMemory += imageSize;
            }
            // Each call adds a reference, including the call that loaded the image, so every get
            // needs a matching release.
            imageRefs[index]++;
            return images[index];
        }
    }

    private final void releaseImage(int index) {
        if (images[index] != null) {
            imageRefs[index]--;
            if (imageRefs[index] <= 0) {
                // The count is clamped at 0 so an extra release cannot leave it negative.
                imageRefs[index] = 0;
                if (discardOnRelease) {
                    removeImage(index);
                }
            }
        }
    }

    private final void removeImage(int index) {
        int imageSize = images[index].getWidth() * images[index].getHeight();
        imageMemory -= imageSize;
        images[index] = null;
    }

    final FrameSet getFrameSet(int index) {
        if (index == 0) {
            return null;
        }
        try {
            if (!frameSets[index].loaded) {
                frameSets[index].load(this);
            }
        } catch (IOException ex) {
            // On a read failure null is returned and no reference is counted.
            return null;
        }
        frameSetRefs[index]++;
        return frameSets[index];
    }

    final void releaseFrameSet(int index) {
        if (index == 0) {
            return;
        }
        if (frameSets[index].loaded) {
            frameSetRefs[index]--;
            if (frameSetRefs[index] == 0 && discardOnRelease) {
                unloadFrameSet(index);
            }
        }
    }

    private final void unloadFrameSet(int index) {
        // The frame set holds one reference to its image, taken in FrameSet.load, and that
        // reference is given back here.
        if (index == 0 || !frameSets[index].loaded) {
            return;
        }
        releaseImage(frameSets[index].imageIndex);
        frameSets[index].unload();
    }

    final SequenceData getSequenceData(int index) {
        if (index == 0) {
            return null;
        }
        try {
            if (!sequences[index].loaded) {
                sequences[index].load(this);
            }
        } catch (IOException ex) {
            return null;
        }
        sequenceRefs[index]++;
        return sequences[index];
    }

    final void releaseSequence(int index) {
        if (index == 0) {
            return;
        }
        if (sequences[index].loaded) {
            sequenceRefs[index]--;
            if (sequenceRefs[index] == 0 && discardOnRelease) {
                unloadSequence(index);
            }
        }
    }

    private final void unloadSequence(int index) {
        if (index == 0) {
            return;
        }
        SequenceData data = sequences[index];

        if (data.loaded) {
            // links has one entry per animation, and each frame of each animation took one frame
            // set reference while loading, so one release per frame returns them; frames with
            // index 0 are ignored by releaseFrameSet.
            for (int i = 0; i < data.links.length; i++) {
                int frameNumbers = data.frameNumbers[i].length;
                for (int f = 0; f < frameNumbers; f++) {
                    releaseFrameSet(data.imageIndices[i][f]);
                }
            }
            data.unload();
        }
    }

    /**
     * Never set to true in this class, so the release methods only decrement counts.
     */
    private boolean discardOnRelease = false;
    private String[] imageNames;
    private int[] imageRefs;
    private int[] frameSetRefs;
    private int[] sequenceRefs;
    private int imageMemory = 0;
    Image[] images;
    FrameSet[] frameSets;
    private SequenceData[] sequences;
}
