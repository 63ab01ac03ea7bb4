/*
 * Runs the startup splash sequence as an event handler. Tick events (code 3) move through stages 0
 * to 3, and paint events (code 1) draw the current image or animation centred on a black screen.
 * Stages 0, 2 and 3 each load a still image on their first tick, show it for 2000, 2000 and 4000
 * ms and then drop it. Stage 1 loops a sprite from main.spk for 4000 ms. Time is measured by the
 * wall clock between ticks; event 4 sets a 17 ms tick interval and event 7 sets 0.
 */
package com.ralvidor.pykegame;

import com.ralvidor.engine.BaseGameMidlet;
import com.ralvidor.sprite.ResourceBank;
import com.ralvidor.sprite.Sprite;
import com.ralvidor.graphics.EventHandler;
import com.ralvidor.graphics.SpriteImage;
import com.ralvidor.graphics.Surface;

public final class LogoScreen implements EventHandler {
    private BaseGameMidlet device = BaseGameMidlet.getInstance();
    private SpriteImage logoImage;
    private int elapsed;
    private long lastTick;
    /**
     * Stage runs from 0 to 3. Stage 4 means the sequence is over, and from then on tick events
     * return false.
     */
    private int stage = 0;
    private Sprite animation;
    private ResourceBank resourcePack;

    /**
     * If the pack fails to load, the exception is ignored and resourcePack stays null.
     */
    public LogoScreen() {
        try {
            this.resourcePack = new ResourceBank("/main.spk");
        } catch (Exception e) {
        }
    }

    @Override
    public final boolean handleEvent(int eventCode, Object eventData) {
        switch (eventCode) {
            case 1:
                Surface gfx = (Surface) eventData;
                LogoScreen self = this;
                // When handleResize reports true, nothing below is drawn in this event.
                if (!BaseGameMidlet.getInstance().handleResize(gfx)) {
                    int screenW = this.device.getWidth();
                    int screenH = this.device.getHeight();
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, this.device.getWidth(), this.device.getHeight());
                    if (self.logoImage != null) {
                        // Centres the image. For example, a 100-wide image on a 240-wide screen is
                        // drawn at x = 70.
                        self.logoImage.drawImage2(gfx, (self.device.getWidth() - self.logoImage.getWidth()) / 2, (self.device.getHeight() - self.logoImage.getHeight()) / 2);
                    }
                    if (self.stage == 1) {
                        if (self.animation == null) {
                            // In stage 1 before the sprite exists, this only requests another
                            // frame.
                            self.device.requestRedraw();
                        } else {
                            self.animation.paint(gfx, (screenW / 2) - (self.animation.getFrameWidth() / 2), (screenH / 2) - (self.animation.getFrameHeight() / 2));
                        }
                    }
                }
                return true;
            // Codes 2, 5, 6, 8 and any unlisted code are accepted without any action.
            case 2:
            case 5:
            case 6:
            case 8:
            default:
                return true;
            case 3:
                LogoScreen self2 = this;
                // delta is the wall-clock time since the previous tick. elapsed only grows once
                // the stage's image or sprite exists, so the tick that loads it adds nothing. On
                // the first tick lastTick is still 0, but that tick only loads the first image and
                // does not use delta.
                long now = System.currentTimeMillis();
                int delta = (int) (now - self2.lastTick);
                self2.lastTick = now;
                if (self2.stage == 0) {
                    if (self2.logoImage == null) {
                        self2.logoImage = SpriteImage.load("/c2m_logo.png");
                        self2.device.requestRedraw();
                    } else if (self2.elapsed >= 2000) {
                        self2.elapsed = 0;
                        self2.logoImage = null;
                        self2.stage = 1;
                    } else {
                        self2.elapsed += delta;
                        self2.device.requestRedraw();
                    }
                } else if (self2.stage == 1) {
                    if (self2.animation == null) {
                        self2.animation = new Sprite(self2.resourcePack, 0);
                        self2.animation.setAnimation(1);
                        self2.animation.setSequence(0);
                        self2.device.requestRedraw();
                    } else if (self2.elapsed >= 4000) {
                        self2.elapsed = 0;
                        self2.logoImage = null;
                        self2.stage = 2;
                    } else {
                        self2.animation.update(delta);
                        self2.elapsed += delta;
                        self2.device.requestRedraw();
                        // The sprite restarts at sequence 0 each time it finishes, so it loops
                        // until the 4000 ms limit.
                        if (self2.animation.isFinished()) {
                            self2.animation.setSequence(0);
                        }
                    }
                } else if (self2.stage == 2) {
                    if (self2.logoImage == null) {
                        self2.logoImage = SpriteImage.load("/logo_10tsm.png");
                        self2.device.requestRedraw();
                    } else if (self2.elapsed >= 2000) {
                        self2.elapsed = 0;
                        self2.logoImage = null;
                        self2.stage = 3;
                    } else {
                        self2.elapsed += delta;
                        self2.device.requestRedraw();
                    }
                } else if (self2.stage != 3) {
                    return false;
                } else {
                    if (self2.logoImage == null) {
                        self2.logoImage = SpriteImage.load("/logo_fss.png");
                        self2.device.requestRedraw();
                    } else if (self2.elapsed >= 4000) {
                        self2.elapsed = 0;
                        self2.logoImage = null;
                        self2.stage = 4;
                    } else {
                        self2.elapsed += delta;
                        self2.device.requestRedraw();
                    }
                }
                return true;
            case 4:
                // A 17 ms interval gives roughly 59 ticks a second.
                this.device.setTickInterval(17L);
                return true;
            case 7:
                this.device.setTickInterval(0L);
                return true;
        }
    }
}
