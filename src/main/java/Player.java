/*
 * Keeps one sprite's lane, timed lane changes and animations for a Stage, and draws it from the
 * Stage's resources sheet. setKind moves it to a lane by setting baseY, starts a four-render
 * switch animation and, for kinds 0, 2, 4 and 6, a 120-update timer; updateTimer counts that timer
 * and calls setKind with the fallback kind when it runs out. render draws the countdown, then the
 * mode: switch or idle animation in mode 0, nothing in mode 1, and in mode 2 the reaction to
 * subState, which after 101 renders returns itself to mode 0. Animation frames follow the Stage's
 * frameCounter.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player-side sprite. kind picks the lane, timed kinds revert after 120 updates, and mode 2 plays
 * a reaction to the actor state held in subState.
 */
public final class Player {
    /**
     * Owning Stage, which supplies the sheet, frameCounter, the tile and bar images and the player
     * whose position places the bar.
     */
    private Stage game;
    /**
     * True from setKind until the fourth render in mode 0.
     */
    public boolean animating = false;
    /**
     * True while a timed kind's countdown runs; cleared by updateTimer when it expires.
     */
    public boolean timing = false;
    public boolean visible = false;
    public int mode;
    public int kind;
    /**
     * Horizontal anchor; each kind draws a fixed distance left of it, e.g. kind 3 at 14 - 14 = 0
     * after reset.
     */
    public int baseX;
    /**
     * Bottom edge of the sprite, since every sheet frame is drawn with anchor 36, BOTTOM|LEFT.
     */
    public int baseY;
    /**
     * Position of the last frame drawn, recomputed before each draw.
     */
    public int drawX;
    public int drawY;
    /**
     * Counts renders of the switch animation after setKind; the animation ends when it reaches 4.
     */
    public int frame;
    public int lastKind;
    /**
     * Updates since a timed kind was set; it only advances while timing is true.
     */
    public int timer;
    /**
     * Renders spent in the mode 2 reaction; setMode(2) restarts it at 0.
     */
    public int tick;
    /**
     * Value whose pair with kind picks the reaction in renderKind; 7 means none.
     */
    public int subState;

    public Player(Stage game) {
        this.game = game;
        reset();
    }

    /**
     * Back to lane kind 3 at (14, 86), idle, with no timer or reaction pending.
     */
    public final void reset() {
        this.baseX = 14;
        this.baseY = 86;
        this.mode = 0;
        // Set directly, not through setKind, so no switch animation or timer starts; baseY 86
        // matches what setKind gives kind 3.
        this.kind = 3;
        // 7 matches no case, so it stands for "none" in both lastKind and subState.
        this.lastKind = 7;
        this.timer = 0;
        this.frame = 0;
        this.timing = false;
        this.animating = false;
        this.tick = 0;
        this.subState = 7;
    }

    public final void updateTimer() {
        // Call once per game update; nothing happens unless a timed kind is active.
        if (this.timing) {
            this.timer++;
            // Expires on the 121st update. Timed kinds fall back: 0 to 1, 2 and 6 to 3, 4 to 5.
            if (this.timer > 120) {
                // Cleared before setKind, and the fallback kinds 1, 3 and 5 never set timing, so
                // it stays false until the next timed kind.
                this.timing = false;
                // An untimed kind set while a timer was still running keeps that timer going; on
                // expiry it has no case, so only timing is cleared and the kind is kept.
                switch (this.kind) {
                    case 0:
                        setKind(1);
                        break;
                    case 6:
                    case 2:
                        setKind(3);
                        break;
                    case 4:
                        setKind(5);
                        break;
                }
            }
        }
    }

    public final void setMode(int mode) {
        // Only mode 2 resets anything; other modes leave tick as it was.
        this.mode = mode;
        switch (this.mode) {
            case 2:
                // tick restarts so the reaction in renderKind runs its full length.
                this.tick = 0;
                break;
        }
    }

    public final void setKind(int kind) {
        this.kind = kind;
        // frame 0 with animating true starts the four-render switch animation in render.
        this.frame = 0;
        this.animating = true;
        // Lanes are 0,1 at y 27, 2,3,6 at y 86 and 4,5 at y 108, the same bottoms as the Actor
        // lanes. Timed kinds also restart the timer. Untimed kinds leave timing as it is.
        switch (this.kind) {
            case 1:
                this.baseY = 27;
                break;
            case 5:
                this.baseY = 108;
                break;
            case 3:
                this.baseY = 86;
                break;
            case 0:
                this.baseY = 27;
                this.timing = true;
                this.timer = 0;
                break;
            case 2:
                this.baseY = 86;
                this.timing = true;
                this.timer = 0;
                break;
            case 4:
                this.baseY = 108;
                this.timing = true;
                this.timer = 0;
                break;
            case 6:
                this.baseY = 86;
                this.timing = true;
                this.timer = 0;
                break;
        }
        // lastKind is set by a projectile hit and cleared here once that kind is taken.
        if (this.lastKind == this.kind) {
            this.lastKind = 7;
        }
    }

    public final void render(Graphics graphics) {
        if (this.timing) {
            // A countdown shows for kinds 0, 2 and 4 only. At timer 20 it draws 100.
            int remainingTime = 120 - this.timer;
            // Black text, anchor 36, so its bottom-left sits at x 4 on the lane's baseY row.
            graphics.setColor(0);
            switch (this.kind) {
                case 0:
                    graphics.drawString(Integer.toString(remainingTime), 4, 27, 36);
                    break;
                case 2:
                    graphics.drawString(Integer.toString(remainingTime), 4, 86, 36);
                    break;
                case 4:
                    graphics.drawString(Integer.toString(remainingTime), 4, 108, 36);
                    break;
            }
        }
        switch (this.mode) {
            case 0:
                // After setKind, frames 13 to 16 cycle by frameCounter for 4 renders, then idle
                // drawing resumes on the next render.
                if (this.animating) {
                    // frame is raised before the test, so the fourth render both draws and ends
                    // the animation.
                    this.frame++;
                    // The switch animation uses the same offset, 15, for every kind.
                    this.drawX = this.baseX - 15;
                    this.drawY = this.baseY;
                    // The shown frame follows frameCounter, not frame: at frameCounter 10 it is 13
                    // + 10 % 4 = 15.
                    this.game.resources.setFrame(13 + (this.game.frameCounter % 4));
                    graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                    // Both branches return. This check only ends the animation.
                    if (this.frame == 4) {
                        this.animating = false;
                        return;
                    }
                    return;
                }
                // Once animating is false, each mode 0 render draws the kind's idle cycle.
                renderIdle(graphics);
                return;
            // Mode 1 draws nothing.
            case 1:
                return;
            case 2:
                renderKind(graphics);
                return;
        }
    }

    private void renderKind(Graphics graphics) {
        // The kind and subState pairs here are the same as the outcome table in Actor.update.
        // Bonus pairs draw the tile and "+50". Life-losing pairs blink barImage over the player on
        // even ticks. subState 7, or any pair not listed, draws only nothing.
        switch (this.kind) {
            // Bonus pairs are kind/subState 0/0, 2/2, 4/5 and 6/6; every other listed pair blinks
            // the bar.
            case 0:
                // Each kind uses the same x offset as in renderIdle, so the reaction frame lines
                // up with the idle one.
                this.drawX = this.baseX - 22;
                this.drawY = this.baseY;
                switch (this.subState) {
                    case 0:
                        // The reaction reuses the first idle frame, 11, held still instead of
                        // cycling.
                        this.game.resources.setFrame(11);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        // Anchor 40 is BOTTOM|RIGHT. The bar's anchor 3, HCENTER|VCENTER, centres
                        // it on the given point.
                        graphics.drawImage(this.game.tileImage, 128, 64, 40);
                        graphics.drawString("+50", 96, 39, 20); //$NON-NLS-1$
                        break;
                    case 1:
                        this.game.resources.setFrame(11);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            // The bar is centred 7 pixels above the base point of game.player.
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                }
                break;
            case 1:
                this.drawX = this.baseX - 6;
                this.drawY = this.baseY;
                switch (this.subState) {
                    case 0:
                        this.game.resources.setFrame(17);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                    case 1:
                        this.game.resources.setFrame(17);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                }
                break;
            case 2:
                this.drawX = this.baseX - 25;
                this.drawY = this.baseY;
                switch (this.subState) {
                    case 2:
                        // Kind 2 shows frame 19 for its bonus but frame 21, past its idle pair,
                        // when the bar blinks.
                        this.game.resources.setFrame(19);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        graphics.drawImage(this.game.tileImage, 128, 64, 40);
                        graphics.drawString("+50", 96, 39, 20); //$NON-NLS-1$
                        break;
                    case 3:
                        this.game.resources.setFrame(21);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                    case 4:
                        this.game.resources.setFrame(21);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                    case 6:
                        this.game.resources.setFrame(21);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                }
                break;
            case 3:
                this.drawX = this.baseX - 14;
                this.drawY = this.baseY;
                switch (this.subState) {
                    case 2:
                        this.game.resources.setFrame(26);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                    case 4:
                        this.game.resources.setFrame(26);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                    case 6:
                        this.game.resources.setFrame(26);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                }
                break;
            case 4:
                this.drawX = this.baseX - 19;
                this.drawY = this.baseY;
                switch (this.subState) {
                    // Kind 4 reacts only to subState 5, the same value that makes kind 5 blink the
                    // bar.
                    case 5:
                        // Frame 33 shows for the first two ticks, then frame 34.
                        if (this.tick < 2) {
                            this.game.resources.setFrame(33);
                            graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        } else {
                            this.game.resources.setFrame(34);
                            graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        }
                        // The tile and +50 are drawn at the same fixed screen spot for every bonus
                        // pair, whatever the lane.
                        graphics.drawImage(this.game.tileImage, 128, 64, 40);
                        graphics.drawString("+50", 96, 39, 20); //$NON-NLS-1$
                        break;
                }
                break;
            case 5:
                this.drawX = this.baseX - 13;
                this.drawY = this.baseY;
                switch (this.subState) {
                    case 5:
                        this.game.resources.setFrame(29);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                }
                break;
            case 6:
                this.drawX = this.baseX - 8;
                this.drawY = this.baseY;
                switch (this.subState) {
                    case 2:
                        this.game.resources.setFrame(27);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                    case 4:
                        this.game.resources.setFrame(27);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        if (this.tick % 2 == 0) {
                            graphics.drawImage(this.game.barImage, this.game.player.baseX,
                                    this.game.player.baseY - 7, 3);
                        }
                        break;
                    case 6:
                        this.game.resources.setFrame(27);
                        graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                        graphics.drawImage(this.game.tileImage, 128, 64, 40);
                        graphics.drawString("+50", 96, 39, 20); //$NON-NLS-1$
                        break;
                }
                break;
        }
        // tick counts every mode 2 render, even when no pair matched and nothing was drawn.
        this.tick++;
        // After 101 renders this returns to mode 0 and resets subState to 7, so a stale reaction
        // is not replayed.
        if (this.tick > 100) {
            // setMode(0) leaves tick at 101; it restarts only on the next setMode(2).
            setMode(0);
            this.subState = 7;
        }
    }

    private void renderIdle(Graphics graphics) {
        // Each kind alternates two frames, 11/12, 17/18, 19/20, 31/32, 29/30 or 27/28, except kind
        // 3.
        switch (this.kind) {
            case 0:
                this.drawX = this.baseX - 22;
                this.drawY = this.baseY;
                // The shift holds each frame for two game frames. At frameCounter 6, (6>>1)%2 = 1,
                // which gives frame 12 for kind 0.
                this.game.resources.setFrame(11 + ((this.game.frameCounter >> 1) % 2));
                graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                return;
            case 1:
                this.drawX = this.baseX - 6;
                this.drawY = this.baseY;
                this.game.resources.setFrame(17 + ((this.game.frameCounter >> 1) % 2));
                graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                return;
            case 2:
                this.drawX = this.baseX - 25;
                this.drawY = this.baseY;
                this.game.resources.setFrame(19 + ((this.game.frameCounter >> 1) % 2));
                graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                return;
            case 3:
                this.drawX = this.baseX - 14;
                this.drawY = this.baseY;
                // Kind 3 cycles four frames, 22 to 25, rather than two.
                this.game.resources.setFrame(22 + ((this.game.frameCounter >> 1) % 4));
                graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                return;
            case 4:
                this.drawX = this.baseX - 19;
                this.drawY = this.baseY;
                this.game.resources.setFrame(31 + ((this.game.frameCounter >> 1) % 2));
                graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                return;
            case 5:
                this.drawX = this.baseX - 13;
                this.drawY = this.baseY;
                this.game.resources.setFrame(29 + ((this.game.frameCounter >> 1) % 2));
                graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                return;
            case 6:
                this.drawX = this.baseX - 8;
                this.drawY = this.baseY;
                this.game.resources.setFrame(27 + ((this.game.frameCounter >> 1) % 2));
                graphics.drawImage(this.game.resources.currentImage, this.drawX, this.drawY, 36);
                return;
            // Any other kind draws nothing and leaves drawX and drawY as they were.
            default:
                return;
        }
    }
}
