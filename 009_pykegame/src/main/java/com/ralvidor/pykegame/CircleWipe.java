/*
 * Animates and draws a circular wipe that fills the screen outside a circle of the current radius
 * around (centerX, centerY) with one color. Shrinking the radius closes the view in on a point,
 * and growing it opens the view up. Each target method either jumps at once or stores the
 * remaining distance in deltaRadius, deltaX and deltaY with a time budget in radiusTime and
 * moveTime. advance spends that budget frame by frame, and finishAnimation applies whatever is
 * left in one go. Screen size is read through level.game on every call, so the level must be set
 * first.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

public class CircleWipe {
    public GameLevel level;
    public int centerX, centerY;
    /**
     * Distance still to travel to the target center; advance adds it piece by piece, so center
     * plus delta always equals the target.
     */
    public int deltaX, deltaY;
    public int radius, deltaRadius;
    /**
     * Time left for each animation, in the same units as advance's elapsed argument; zero or less
     * means that part is idle.
     */
    public int radiusTime, moveTime;
    /**
     * step is the height of each strip that draw fills and the amount r drops per outline step, so
     * 1 gives a pixel-exact edge.
     */
    public int step, color;

    public CircleWipe(GameLevel level) {
        this.level = level;
        // Starts centered with the radius at its maximum, so isVisible is false and nothing is
        // drawn until a smaller target is set.
        centerX = level.game.gameWidth >> 1;
        centerY = level.game.gameHeight >> 1;
        deltaX = 0;
        deltaY = 0;
        radius = getMaxRadius();
        deltaRadius = 0;
        radiusTime = 0;
        moveTime = 0;
        step = 1;
        color = 0;
    }

    /**
     * Restores the same idle state the constructor sets: centered, fully open, no pending motion.
     */
    public final void reset() {
        centerX = level.game.gameWidth >> 1;
        centerY = level.game.gameHeight >> 1;
        deltaX = 0;
        deltaY = 0;
        radius = getMaxRadius();
        deltaRadius = 0;
        radiusTime = 0;
        moveTime = 0;
        step = 1;
        color = 0;
    }

    /**
     * Radius that leaves the whole screen uncovered: the longer side plus a quarter of the width.
     * For example, 240x320 gives 320 + 60 = 380.
     */
    public final int getMaxRadius() {
        if (level.game.gameWidth > level.game.gameHeight) {
            return level.game.gameWidth + (level.game.gameWidth >> 2);
        }
        return level.game.gameHeight + (level.game.gameWidth >> 2);
    }

    /**
     * Grows toward the maximum radius; any radius passed elsewhere is ignored here. With a
     * duration of zero or less, that part jumps at once and its time is stored as given, so
     * isAnimating stays false for it.
     */
    public final void animateRadiusTo(int x, int y, int radiusDuration, int moveDuration) {
        if (radiusDuration > 0) {
            deltaRadius = getMaxRadius() - radius;
        } else {
            radius = getMaxRadius();
        }
        if (moveDuration > 0) {
            deltaX = x - centerX;
            deltaY = y - centerY;
        } else {
            centerX = x;
            centerY = y;
        }
        radiusTime = radiusDuration;
        moveTime = moveDuration;
    }

    /**
     * Same scheme toward radius 0, where draw covers the whole screen around the center.
     */
    public final void shrinkRadiusTo(int x, int y, int radiusDuration, int moveDuration) {
        if (radiusDuration > 0) {
            deltaRadius = -radius;
        } else {
            radius = 0;
        }
        if (moveDuration > 0) {
            deltaX = x - centerX;
            deltaY = y - centerY;
        } else {
            centerX = x;
            centerY = y;
        }
        radiusTime = radiusDuration;
        moveTime = moveDuration;
    }

    /**
     * Moves only the center, leaving the radius and its timer untouched, so it can run alongside a
     * radius animation.
     */
    public final void moveCenterTo(int x, int y, int duration) {
        if (duration > 0) {
            deltaX = x - centerX;
            deltaY = y - centerY;
        } else {
            centerX = x;
            centerY = y;
        }
        moveTime = duration;
    }

    /**
     * Lands exactly on the targets, because advance keeps each delta equal to target minus
     * current.
     */
    public final void finishAnimation() {
        moveTime = 0;
        radiusTime = 0;
        radius += deltaRadius;
        deltaRadius = 0;
        centerX += deltaX;
        deltaX = 0;
        centerY += deltaY;
        deltaY = 0;
    }

    public final void setTarget(int x, int y, int targetRadius, int radiusDuration, int moveDuration) {
        // Clamps the target radius into 0..getMaxRadius(); for example, -5 becomes 0.
        if (targetRadius > getMaxRadius()) {
            targetRadius = getMaxRadius();
        } else if (targetRadius < 0) {
            targetRadius = 0;
        }

        if (moveDuration > 0) {
            deltaX = x - centerX;
            deltaY = y - centerY;
        } else {
            centerX = x;
            centerY = y;
        }
        if (radiusDuration > 0) {
            deltaRadius = targetRadius - radius;
        } else {
            radius = targetRadius;
        }
        radiusTime = radiusDuration;
        moveTime = moveDuration;
    }

    public final boolean isAnimating() {
        return radiusTime > 0 || moveTime > 0;
    }

    /**
     * A radius at the maximum counts as fully open and is not drawn.
     */
    public final boolean isVisible() {
        return radius >= 0 && radius < getMaxRadius();
    }

    /**
     * Each call moves the fraction elapsed/timeLeft of the remaining distance in 8.8 fixed point,
     * then cuts the time by elapsed. For example, with deltaRadius 100, radiusTime 1000 and
     * elapsed 250: speed = 64000/1000 = 64 and the move = 64*100 >> 8 = 25, leaving 75 over 750.
     * Rounding leftovers stay in the delta and are applied whole once elapsed reaches the time
     * left.
     */
    public final void advance(int elapsed) {
        int speed;
        int posSpeed;
        int posSpeedX;
        int posSpeedY;
        if (radiusTime > 0) {
            if (elapsed >= radiusTime) {
                radius += deltaRadius;
                radiusTime = 0;
                deltaRadius = 0;
            } else {
                speed = (elapsed << 8) / radiusTime;
                posSpeed = (speed * deltaRadius) >> 8;
                radiusTime -= elapsed;
                radius += posSpeed;
                deltaRadius -= posSpeed;
            }
        }
        if (moveTime > 0) {
            if (elapsed >= moveTime) {
                centerX += deltaX;
                centerY += deltaY;
                moveTime = 0;
                deltaX = 0;
                deltaY = 0;
                // Returning here skips nothing else, since the radius was already updated above.
                return;
            }
            speed = (elapsed << 8) / moveTime;
            posSpeedX = (speed * deltaX) >> 8;
            posSpeedY = (speed * deltaY) >> 8;
            moveTime -= elapsed;
            centerX += posSpeedX;
            centerY += posSpeedY;
            deltaX -= posSpeedX;
            deltaY -= posSpeedY;
        }
    }

    // Fills everything outside the circle, walking its outline with the midpoint algorithm.
    public final void draw(Graphics g) {
        if (!isVisible()) {
            return;
        }
        g.setColor(color);

        // Bands above and below the circle's bounding box are filled whole. In MIDP a zero or
        // negative height draws nothing, which is what happens when the circle reaches past a
        // screen edge.
        g.fillRect(0, 0, level.game.gameWidth, centerY - radius);
        g.fillRect(0, centerY + radius, level.game.gameWidth, level.game.gameHeight - (centerY + radius));

        // Midpoint decision variable; r walks down from radius while y walks up, so each pass
        // covers one point of the first octant and its mirrors.
        int d = 3 - (radius << 1);
        int r = radius;
        for (int y = 0; y <= r; y += step) {
            if (d < 0) {
                d = d + (y << 2) + 6;
            } else {
                d = d + ((y - r) << 2) + 10;
                r -= step;
            }
            // Rows at centerY±r are filled outside half-width y and rows at centerY±y outside
            // half-width r, left and right of the edge, covering all four quadrants.
            g.fillRect(0, centerY + r, centerX - y, step);
            g.fillRect(centerX + y, centerY + r, level.game.gameWidth - (centerX + y), step);
            g.fillRect(0, centerY + y, centerX - r, step);
            g.fillRect(centerX + r, centerY + y, level.game.gameWidth - (centerX + r), step);
            g.fillRect(0, centerY - r, centerX - y, step);
            g.fillRect(centerX + y, centerY - r, level.game.gameWidth - (centerX + y), step);
            g.fillRect(0, centerY - y, centerX - r, step);
            g.fillRect(centerX + r, centerY - y, level.game.gameWidth - (centerX + r), step);
        }
    }
}
