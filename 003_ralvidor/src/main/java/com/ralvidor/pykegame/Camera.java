/*
 * Moves a view position toward a target in 8.8 fixed point, where >> 8 gives pixels. moveTo clamps
 * the requested centre against the map size, taken from the level's tile grid and the game's tile
 * set, then sets a velocity along the straight line to it. update advances by velocity scaled by
 * the frame delta and snaps onto the target once it passes it. With autoPan on, each time the
 * camera comes to rest, update sends it to the next map corner.
 */
package com.ralvidor.pykegame;

public final class Camera {
    private Level game;
    public int x;
    public int y;
    /**
     * Fixed-point position the camera steers toward, as clamped by moveTo.
     */
    private int targetX;
    private int targetY;
    /**
     * update moves velocity × delta >> 4 per call; zero means this axis is at rest.
     */
    private int velocityX;
    private int velocityY;
    public boolean autoPan;
    /**
     * Next corner for auto-pan, cycling through 1, 2, 3 and 0.
     */
    private int panStep;

    public Camera(Level level) {
        this.game = level;
        this.autoPan = false;
        this.panStep = 1;
    }

    public final void setAutoPan(boolean enabled) {
        this.autoPan = enabled;
        this.panStep = 1;
        // Sends the camera to the origin; the corner tour starts on a later update once that move
        // has finished.
        this.moveTo(0, 0, 128);
    }

    public final void update(int delta) {
        if (this.velocityX != 0) {
            int step = ((this.velocityX * delta) >> 4);
            // A slow velocity or short delta can round the step to zero, as with velocity 3 and
            // delta 5 (15 >> 4 = 0). Forcing 128 (half a pixel) keeps the camera from stalling
            // short of its target.
            if (step == 0) {
                if (this.velocityX > 0) {
                    step = 128;
                } else {
                    step = -128;
                }
            }
            this.x += step;
            // Passing the target snaps this axis onto it and stops only this axis.
            if (this.velocityX > 0 && this.x > this.targetX || this.velocityX < 0 && this.x < this.targetX) {
                this.x = this.targetX;
                this.velocityX = 0;
            }
        }
        if (this.velocityY != 0) {
            int step = ((this.velocityY * delta) >> 4);
            if (step == 0) {
                if (this.velocityY > 0) {
                    step = 128;
                } else {
                    step = -128;
                }
            }
            this.y += step;
            if (this.velocityY > 0 && this.y > this.targetY || this.velocityY < 0 && this.y < this.targetY) {
                this.y = this.targetY;
                this.velocityY = 0;
            }
        }
        // Auto-pan visits the map corners in turn once the camera has stopped.
        if (this.autoPan && this.velocityX == 0 && this.velocityY == 0) {
            // Without a grid or tile set the map size stays 0, so the corners collapse to the
            // origin before moveTo clamps them.
            int mapWidth = 0;
            int mapHeight = 0;
            if (this.game.tiles != null && this.game.tiles.grid != null && this.game.game != null && this.game.game.tileSet != null) {
                mapWidth = (this.game.tiles.grid.width * this.game.game.tileSet.originX);
                mapHeight = (this.game.tiles.grid.height * this.game.game.tileSet.originY);
            }
            if (this.panStep == 1) {
                this.moveTo(0, (mapHeight << 8), 128);
            } else if (this.panStep == 2) {
                this.moveTo((mapWidth << 8), (mapHeight << 8), 128);
            } else if (this.panStep == 3) {
                this.moveTo((mapWidth << 8), 0, 128);
            } else {
                this.moveTo(0, 0, 128);
            }
            // The corners come in the order bottom-left, bottom-right, top-right, origin, then
            // wrap.
            this.panStep = ((this.panStep + 1) % 4);
        }
    }

    public final void moveTo(int destX, int destY, int speed) {
        this.targetX = destX;
        this.targetY = destY;
        int viewWidth = this.game.game.viewWidth;
        int viewHeight = this.game.game.viewHeight;
        int centerX = (destX >> 8);
        int centerY = (destY >> 8);
        // Without tile data the map is treated as exactly the view size, with 0-pixel cells.
        int mapWidth = viewWidth;
        int mapHeight = viewHeight;
        short cellWidth = 0;
        short cellHeight = 0;
        if (this.game.tiles != null && this.game.tiles.grid != null && this.game.game != null && this.game.game.tileSet != null) {
            cellWidth = this.game.game.tileSet.originX;
            cellHeight = this.game.game.tileSet.originY;
            mapWidth = (this.game.tiles.grid.width * cellWidth);
            mapHeight = (this.game.tiles.grid.height * cellHeight);
        }
        // Four cell rows are taken off the view height, so the vertical range is clamped against a
        // shorter view.
        int visibleHeight = (viewHeight - (cellHeight << 2));
        // Keep the view inside the map, or centre it when the map is smaller than the view.
        if ((centerX - (viewWidth / 2)) < (-cellWidth)) {
            // The view may reach one cell past each map edge. With a view 176 wide, 16-pixel cells
            // and a map 320 wide, a centre of 20 gives 20 - 88 = -68 < -16, so the target becomes
            // 88 - 16 = 72 pixels. A centre of 300 passes 336 on the right and becomes 16 + 320 -
            // 88 = 248.
            if (mapWidth < viewWidth) {
                this.targetX = ((mapWidth / 2) << 8);
            } else {
                this.targetX = (((viewWidth / 2) - cellWidth) << 8);
            }
        } else {
            if ((centerX + (viewWidth / 2)) > (mapWidth + cellWidth)) {
                if (mapWidth < viewWidth) {
                    this.targetX = ((mapWidth / 2) << 8);
                } else {
                    this.targetX = (((cellWidth + mapWidth) - (viewWidth / 2)) << 8);
                }
            }
        }
        if ((centerY - (visibleHeight / 2)) < (-cellHeight)) {
            if (mapHeight < visibleHeight) {
                this.targetY = ((mapHeight / 2) << 8);
            } else {
                this.targetY = (((visibleHeight / 2) - cellHeight) << 8);
            }
        } else {
            if ((centerY + (visibleHeight / 2)) > (mapHeight + cellHeight)) {
                if (mapHeight < visibleHeight) {
                    this.targetY = ((mapHeight / 2) << 8);
                } else {
                    this.targetY = (((cellHeight + mapHeight) - (visibleHeight / 2)) << 8);
                }
            }
        }
        // Speed 0 jumps straight to the clamped target.
        if (speed == 0) {
            this.x = this.targetX;
            this.y = this.targetY;
            this.velocityX = 0;
            this.velocityY = 0;
        } else {
            int dx = (this.targetX - this.x);
            int dy = (this.targetY - this.y);
            // dx × (dx >> 8) is dx² in 8.8 scale, so isqrt returns the distance in the same scale.
            // A dx of 100 pixels (25600) with dy 0 gives 2560000 and a distance of 25600.
            int distance = ByteUtil.isqrt(((dx * (dx >> 8)) + (dy * (dy >> 8))));
            if (distance == 0) {
                this.x = this.targetX;
                this.y = this.targetY;
                this.velocityX = 0;
                this.velocityY = 0;
            } else {
                // The direction is a unit vector in 8.8 scale. In the example directionX is 256,
                // so speed 128 gives velocityX 128, which update turns into 8 × delta fixed units
                // per call.
                int directionX = (((dx << 8) / distance));
                int directionY = (((dy << 8) / distance));
                this.velocityX = ((speed * directionX) >> 8);
                this.velocityY = ((speed * directionY) >> 8);
                // update skips an axis whose velocity is zero, so that axis must be placed on its
                // target here or it would never arrive.
                if ((this.velocityX) == 0) {
                    this.x = this.targetX;
                }
                if ((this.velocityY) == 0) {
                    this.y = this.targetY;
                }
            }
        }
    }
}
