/*
 * Moves a view position, kept in 8-bit fixed point, toward a target. It either jumps there or
 * steps each update at a speed split across both axes. moveTo sets the target and per-axis
 * velocity, and update advances it and snaps on overshoot. follow aims at an entity and remembers
 * it, so that once stopped, update can chain on to host.getMarker(speedX) for an entity of type 1.
 */
package com.ralvidor.pykegame;

public class Camera {
    public GameLevel host;

    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int velocityX;
    public int velocityY;
    public Entity follow;
    public int speed;

    public Camera(GameLevel host) {
        this.host = host;
    }

    /**
     * Each step is velocity times tick over 16. When that rounds to zero, the step is forced to
     * 128 (half a unit) in the velocity's direction so slow moves still finish. Passing the target
     * clamps to it and zeroes that axis.
     */
    public final void update(int tick) {
        int dx;// Change in pos x.
        int dy;// Change in pos y.

        if (velocityX != 0) {

            dx = (velocityX * tick) >> 4;

            if (dx == 0) {
                dx = velocityX > 0 ? 128 : -128;
            }

            x += dx;

            if ((velocityX > 0 && x > targetX) || (velocityX < 0 && x < targetX)) {
                x = targetX;
                velocityX = 0;
            }
        }

        if (velocityY != 0) {

            dy = (velocityY * tick) >> 4;

            if (dy == 0) {
                dy = velocityY > 0 ? 128 : -128;
            }

            y += dy;

            if ((velocityY > 0 && y > targetY) || (velocityY < 0 && y < targetY)) {
                y = targetY;
                velocityY = 0;
            }
        }

        // we arrived at a position expecting to follow an entity...
        if (follow != null && isStopped()) {
            // Clearing follow keeps this from firing again on later updates. follow() below sets
            // it anew for the next marker and reuses the saved speed.
            Entity obj = follow;
            follow = null;
            if (obj.entityType == 1) {
                StepEntity entity = (StepEntity)obj;

                // follow marker clears the follow target variable so we need
                // to re-assign it
                if (entity.speedX != -1) {
                    follow(host.getMarker(entity.speedX), speed);
                }
            }
        }
    }

    public final boolean isStopped() {
        if (velocityX == 0 && velocityY == 0) {
            return true;
        }
        return false;
    }

    /**
     * Speed 0, or a target at zero distance, jumps there at once. Otherwise the offset is divided
     * by the distance from FixedMath.sqrtFixed and scaled by 256, then by speed over 256, so speed
     * becomes the combined step per 16 ticks.
     */
    public final void moveTo(int targetposX, int targetposY, int speed) {
        targetX = targetposX;
        targetY = targetposY;

        follow = null;

        if (speed == 0) {
            x = targetX;
            y = targetY;
            velocityX = 0;
            velocityY = 0;
        } else {

            int deltaX = targetX - x;

            int deltaY = targetY - y;
            int dist = FixedMath.sqrtFixed(((deltaX >> 8) * deltaX) + ((deltaY >> 8) * deltaY));

            if (dist == 0) {
                x = targetX;
                y = targetY;
                velocityX = 0;
                velocityY = 0;
            } else {
                deltaX = (deltaX << 8) / dist;// now a normalised vector
                // expressed in
                // 1/256 units
                deltaY = (deltaY << 8) / dist;

                velocityX = ((speed * deltaX) >> 8);
                velocityY = ((speed * deltaY) >> 8);

                // snap axes that have no velocity
                if (velocityX == 0) {
                    x = targetX;
                }
                if (velocityY == 0) {
                    y = targetY;
                }
            }
        }
    }

    /**
     * moveTo clears follow, so the entity is stored only after that call. Speed is kept so update
     * can re-follow at the same rate.
     */
    public final void follow(Entity entity, int speed) {
        moveTo(entity.posX << 8, entity.posY << 8, speed);
        follow = entity; // follow entity
        this.speed = speed; // preserve speed
    }
}
