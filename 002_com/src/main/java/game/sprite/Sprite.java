/*
 * Shows one animation of a sequence from the cache and steps it with a small program of shorts
 * taken from that animation's links. update consumes elapsed time, running instructions that
 * change the frame, the visibility or the program counter until a wait is not yet done or the
 * program ends, which sets finished. paint draws the current frame's region of its frame set image
 * at the given point less the frame's anchor. The sprite holds one reference to its sequence,
 * which it gives back when setSequence switches to another.
 */
package game.sprite;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public Sprite(ResourceCache cache, int sequence) {
        this.cache = cache;
        loadSequence(sequence);
    }

    public final void setSequence(int sequence) {
        // Setting the same sequence keeps the loaded data and the current animation state.
        if (this.sequence != sequence) {
            cache.releaseSequence(this.sequence);
            loadSequence(sequence);
        }
    }

    private void loadSequence(int sequence) {
        this.sequence = sequence;
        data = cache.getSequenceData(sequence);
        visible = true;
        frame = 0;
        pc = 0;     // Program counter
        setAnimation(0);
    }

    public final void setAnimation(int sequence) {
        animation = sequence;
        // Sequence 0 has null data, so the sequence is checked first to avoid reading links from
        // it.
        if (this.sequence == 0 || data.links == null || data.links.length <= 0 ||
                data.links[animation] == null || data.links[animation].length <= 0) {
            program = null;
        } else {
            program = data.links[animation];
        }
        frame = 0;
        pc = 0;
        counter = 0;
        finished = program == null || program.length == 0;
        // update(0) runs the instructions that take no time, such as a leading set-frame or hide,
        // before the first paint.
        update(0);
    }

    public final void update(int d) {
        if (finished || program == null || program.length == 0) {
            return;
        }
        delta = d;
        // The loop keeps executing while advance sets again; a wait that is not yet done, or an
        // opcode not listed here, leaves again false and ends the call.
        do {
            again = false;
            switch (program[pc]) {
                case 0: // Wait
                    // Wait until the given duration has elapsed
                    short duration = program[pc + 1];
                    // counter is 0 when a wait starts, so this only passes a wait of 0 or less at once.
                    if (counter >= duration) {
                        counter -= duration;
                        advance(2);
                    } else {
                        counter += delta;
                        delta = 0;
                        // Example: duration 100, counter 70 and d 50 give counter 120; delta
                        // becomes 20 for the next instruction and counter falls back to 0.
                        if (counter >= duration) {
                            delta = counter - duration;
                            counter = 0;
                            advance(2);
                        }
                    }
                    break;
                case 2: // Next frame
                    // Jump to next frame
                    frame++;
                    // Frames wrap to 0 after the animation's last one.
                    if (frame >= data.frameNumbers[animation].length) {
                        frame = 0;
                    }
                    advance(1);
                    break;
                case 3: // Skip
                    // Skip this two-word instruction
                    advance(2);
                    break;
                case 4: // Jump
                    // Jump to another program counter to loop, for example
                    pc = program[pc + 1];
                    // advance(0) checks the new pc against the program length and runs the target
                    // instruction at once.
                    advance(0);
                    break;
                case 5: // Set frame
                    // Set frame by absolute frame #
                    frame = program[pc + 1];
                    advance(2);
                    break;
                case 6: // Skip words
                    // Skip the given number of following program words
                    advance(2 + program[pc + 1]);
                    break;
                case 7: // Show
                    // Make the sprite visible
                    visible = true;
                    advance(1);
                    break;
                case 8: // Hide
                    // Hides the sprite
                    visible = false;
                    advance(1);
                    break;
            }
        } while (again);
    }

    private void advance(int steps) {
        pc += steps;
        // Running past the end stops the animation instead of looping; looping needs an explicit
        // jump.
        if (pc >= program.length) {
            pc = 0;         // Wrap the program counter
            again = false;
            finished = true;
        } else {
            again = true;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (!visible || sequence == 0) {
            return;
        }
        short frameIndex;
        FrameSet frameSet;
        Image image;
        int frameOffsetX, frameOffsetY;

        // A frame set index of 0 marks an empty frame with nothing to draw.
        if ((frameIndex = data.imageIndices[animation][frame]) == 0) {
            // Skip empty frames
            return;
        }
        // Render the frame
        frameSet = cache.frameSets[frameIndex];
        // The arrays are read directly without taking references, relying on the sequence's load
        // to have loaded the frame set and its image.
        image = cache.images[frameSet.imageIndex];
        // Draw the image relative to the frames anchor point
        frameOffsetX = x - data.positions[animation][frame << 1];
        frameOffsetY = y - data.positions[animation][(frame << 1) + 1];
        // Each frame in a frame set takes four shorts: x, y, width and height on the image.
        int index = data.frameNumbers[animation][frame] * 4;
        g.drawRegion(image, frameSet.frames[index], frameSet.frames[index + 1],
                frameSet.frames[index + 2], frameSet.frames[index + 3], 0, frameOffsetX, frameOffsetY, 0);
    }

    public final short getPointX() {
        return getPoint(animation, frame, 2);
    }

    public final short getPointY() {
        return getPoint(animation, frame, 3);
    }

    public final short getMaxPointX() {
        return getMaxPoint(animation, 2);
    }

    public final short getMaxPointY() {
        return getMaxPoint(animation, 3);
    }

    /**
     * which picks a field of the frame rectangle: 2 for width, 3 for height. The frame set is
     * acquired and released around the read, so the reference counts end unchanged.
     */
    private short getPoint(int animation, int frame, int which) {
        short frameIndex = data.imageIndices[animation][frame];
        if (frameIndex == 0) {
            return 0;
        }
        short imageIndex = data.frameNumbers[animation][frame];
        FrameSet frameSet = cache.getFrameSet(frameIndex);
        short point = frameSet.frames[imageIndex * 4 + which];
        cache.releaseFrameSet(frameIndex);
        return point;
    }

    private short getMaxPoint(int animation, int which) {
        // Starting at 0 makes an animation with only empty frames give 0.
        short maxPoint = 0;
        for (int i = 0; i < data.imageIndices[animation].length; i++) {
            short coord = getPoint(animation, i, which);
            if (maxPoint < coord) {
                maxPoint = coord;
            }
        }
        return maxPoint;
    }

    protected ResourceCache cache;
    protected SequenceData data;
    protected int sequence;
    protected int animation;
    protected int frame;
    protected int delta;
    protected short[] program;
    protected int pc;
    protected int counter;
    protected boolean again;
    public boolean finished;
    protected boolean visible;

    static {
        new Random();
    }
}
