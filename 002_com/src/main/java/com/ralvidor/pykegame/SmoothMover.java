/*
 * Moves a point toward a target at a set speed: moveTo turns the distance into a velocity for each
 * axis, and step advances each axis until it passes the target, where it snaps and stops.
 */
package com.ralvidor.pykegame;

public final class SmoothMover {
	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	public int velX;
	public int velY;

	public SmoothMover(GameField parent) {
	}

	// Advances toward the target; a step that rounds to zero still moves by a minimum amount.
	public final void step(int deltaTime) {
		int distance;
		if (this.velX != 0) {
			// velX 3 over 5 ms gives 15 >> 4 = 0, so the axis moves 128 instead.
			if ((distance = this.velX * deltaTime >> 4) == 0) {
				if (this.velX > 0) {
					distance = 128;
				} else {
					distance = -128;
				}
			}

			this.posX += distance;
			if (this.velX > 0 && this.posX > this.targetX || this.velX < 0 && this.posX < this.targetX) {
				this.posX = this.targetX;
				this.velX = 0;
			}
		}

		if (this.velY != 0) {
			if ((distance = this.velY * deltaTime >> 4) == 0) {
				if (this.velY > 0) {
					distance = 128;
				} else {
					distance = -128;
				}
			}

			this.posY += distance;
			if (this.velY > 0 && this.posY > this.targetY || this.velY < 0 && this.posY < this.targetY) {
				this.posY = this.targetY;
				this.velY = 0;
			}
		}

	}

	/**
	 * depth 0, or a target so close that fixedSqrt returns 0, jumps straight there; otherwise the
	 * velocity is depth times the unit direction scaled by 256, and an axis whose share rounds to
	 * 0 snaps at once.
	 */
	public final void moveTo(int targetX, int targetY, int depth) {
		this.targetX = targetX;
		this.targetY = targetY;
		if (depth == 0) {
			this.posX = this.targetX;
			this.posY = this.targetY;
			this.velX = 0;
			this.velY = 0;
		} else {
			int deltaX = this.targetX - this.posX;
			int deltaY = this.targetY - this.posY;
			int distance;
			if ((distance = PykeGame.fixedSqrt(deltaX * (deltaX >> 8) + deltaY * (deltaY >> 8))) == 0) {
				this.posX = this.targetX;
				this.posY = this.targetY;
				this.velX = 0;
				this.velY = 0;
			} else {
				int normalX = (deltaX << 8) / distance;
				int normalY = (deltaY << 8) / distance;
				this.velX = depth * normalX >> 8;
				this.velY = depth * normalY >> 8;
				if (this.velX == 0) {
					this.posX = this.targetX;
				}

				if (this.velY == 0) {
					this.posY = this.targetY;
				}

			}
		}
	}
}
