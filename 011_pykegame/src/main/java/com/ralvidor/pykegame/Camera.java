/*
 * Eases the position (x, y) toward a target. moveTo sets the target and splits a speed into
 * per-axis velocities along the straight line to it. step then advances each axis by velocity
 * times delta until that axis passes the target, snaps it there and zeroes its velocity. A speed
 * of zero, or a distance that comes out as zero, jumps straight to the target. The shifts by 8
 * treat direction and speed as fixed point with 8 fractional bits.
 */
package com.ralvidor.pykegame;

public final class Camera {

    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int velocityX;
    public int velocityY;

    public Camera(LevelController level) {
    }

    public final void step(int delta) {
        if (velocityX != 0) {
            // The move is velocity*delta/16. If that truncates to zero, a fixed step of 128 in the
            // velocity's direction is taken so the axis still reaches the target. For example,
            // velocityX=3 and delta=5 give 15>>4=0, so x moves by 128.
            int move = velocityX * delta >> 4;
            if (move == 0)
                move = velocityX > 0 ? 128 : -128;
            x += move;
            // Overshoot is tested against the velocity's sign. Clamping and zeroing the velocity
            // makes later steps skip this axis.
            if ((velocityX > 0 && x > targetX) || (velocityX < 0 && x < targetX)) {
                x = targetX;
                velocityX = 0;
            }
        }
        if (velocityY != 0) {
            int move = velocityY * delta >> 4;
            if (move == 0)
                move = velocityY > 0 ? 128 : -128;
            y += move;
            if ((velocityY > 0 && y > targetY) || (velocityY < 0 && y < targetY)) {
                y = targetY;
                velocityY = 0;
            }
        }
    }

    public final void moveTo(int tx, int ty, int speed) {
        targetX = tx;
        targetY = ty;
        if (speed == 0) {
            x = targetX;
            y = targetY;
            velocityX = 0;
            velocityY = 0;
            return;
        }
        int dx = targetX - x;
        int dy = targetY - y;
        // dx*(dx>>8) is dx squared scaled down by 256. For 0 <= dx < 256 the term is 0, so short
        // moves can yield dist 0 and take the snap branch below.
        int dist = PykeGame.fixedSqrt(dx * (dx >> 8) + dy * (dy >> 8));
        if (dist == 0) {
            x = targetX;
            y = targetY;
            velocityX = 0;
            velocityY = 0;
            return;
        }
        // nx and ny are the direction scaled by 256 over dist, and the velocities are that
        // direction times speed, shifted back by 8.
        int nx = (dx << 8) / dist;
        int ny = (dy << 8) / dist;
        velocityX = nx * speed >> 8;
        velocityY = ny * speed >> 8;
        // An axis whose velocity rounds to zero would never move in step, so it is placed on its
        // target now.
        if (velocityX == 0)
            x = targetX;
        if (velocityY == 0)
            y = targetY;
    }
}
