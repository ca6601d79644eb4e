/*
 * Moves one actor leftward across the stage and resolves its single contact with the player. While
 * idle, update scrolls it by the stage's scrollSpeed and tests overlap with the player; on contact
 * it either takes a life or adds 50 to distance, then switches to the active action state. While
 * active, render plays a short reaction animation whose tick advances once per render call; when
 * it ends, the player returns to mode 0, game over may be requested, and the actor respawns.
 * Frames come from the stage's shared resources sheet, so each draw selects a frame right before
 * drawing its currentImage.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int x;
    public int y;
    /**
     * Kind of this actor, picked by randomize; it fixes the y row, the reach and the sprite frame.
     */
    public int state;
    /**
     * 0 while waiting for contact, 1 while the reaction animation plays.
     */
    public int actionState;
    /**
     * Set on contact so the actor reacts once; cleared again when the reaction ends.
     */
    public boolean acted;
    /**
     * Counts render calls in the active state; reset to 0 on entering it.
     */
    private int frameTick;
    /**
     * Half width of the hit box, set per state at the end of each update.
     */
    private int attackReach;
    private Stage game;

    public Actor(Stage game) {
        this.game = game;
        randomize();
    }

    /**
     * Respawns the actor at the right with a random kind. x comes from randomInt(158, 198), and y
     * is a bottom row chosen by state: 27 for 0 and 1, 86 for 2, 3, 4 and 6, and 108 for 5. It
     * also clears the action state, the tick and the acted flag.
     */
    private void randomize() {
        this.state = GameController.randomInt(0, 5);
        this.x = GameController.randomInt(158, 198);
        switch (this.state) {
            case 0:
            case 1:
                this.y = 27;
                break;
            case 3:
            case 4:
            case 6:
            case 2:
                this.y = 86;
                break;
            case 5:
                this.y = 108;
                break;
        }
        this.actionState = 0;
        this.frameTick = 0;
        this.acted = false;
    }

    public final void update() {
        // Scrolls in both action states, including while the reaction plays.
        this.x -= this.game.scrollSpeed;
        switch (this.actionState) {
            case 0:
                // attackReach here is still the value set at the end of the previous update, so
                // the first test after a respawn uses the previous kind's reach, or 0 on a new
                // actor.
                if (inRange() && !this.acted) {
                    // The player is told which kind it touched before the outcome is applied.
                    this.game.player.subState = this.state;
                    // Outcome per player kind. 0: state 1 costs a life, 0 is a bonus. 1: 0 and 1
                    // cost. 2: 3, 4 and 6 cost, 2 is a bonus. 3: 2, 4 and 6 cost. 4: 5 is a bonus.
                    // 5: 5 costs. 6: 2 and 4 cost, 6 is a bonus. Other pairs do nothing.
                    // Player.renderKind draws the same pairs.
                    switch (this.game.player.kind) {
                        case 0:
                            switch (this.state) {
                                default:
                                    break;
                                case 1:
                                    shootArrow();
                                    break;
                                case 0:
                                    collectBonus();
                                    break;
                            }
                            break;
                        case 1:
                            switch (this.state) {
                                default:
                                    break;
                                case 0:
                                case 1:
                                    shootArrow();
                                    break;
                            }
                            break;
                        case 2:
                            switch (this.state) {
                                case 3:
                                case 4:
                                case 6:
                                    shootArrow();
                                    break;
                                case 2:
                                    collectBonus();
                                    break;
                            }
                            break;
                        case 3:
                            switch (this.state) {
                                case 2:
                                case 4:
                                case 6:
                                    shootArrow();
                                    break;
                            }
                            break;
                        case 4:
                            switch (this.state) {
                                default:
                                    break;
                                case 5:
                                    collectBonus();
                                    break;
                            }
                            break;
                        case 5:
                            switch (this.state) {
                                default:
                                    break;
                                case 5:
                                    shootArrow();
                                    break;
                            }
                            break;
                        case 6:
                            switch (this.state) {
                                case 2:
                                case 4:
                                    shootArrow();
                                    break;
                                case 6:
                                    collectBonus();
                                    break;
                            }
                            break;
                    }
                }
                break;
        }
        // Respawn past x -10 happens only when randomInt(0, 100) exceeds 50, so it can lag by
        // several updates and spacing between actors varies.
        if (this.x < -10 && GameController.randomInt(0, 100) > 50) {
            randomize();
        }
        // Example: state 1 gives reach 10, so its hit box spans x-10 to x+10.
        switch (this.state) {
            case 0:
                this.attackReach = 5;
                break;
            case 1:
                this.attackReach = 10;
                break;
            case 2:
                this.attackReach = 9;
                break;
            case 3:
                this.attackReach = 3;
                break;
            case 4:
                this.attackReach = 4;
                break;
            case 5:
                this.attackReach = 10;
                break;
            case 6:
                this.attackReach = 4;
                break;
        }
    }

    /**
     * Contact that costs a life: starts the reaction, puts the player in mode 2 and decrements
     * lifeCount. Game over is checked only when the animation ends in renderActive.
     */
    private void shootArrow() {
        setAction(1);
        this.game.player.setMode(2);
        this.game.lifeCount--;
        this.acted = true;
    }

    /**
     * Rewarding contact: same reaction and player mode as shootArrow, but it adds 50 to the stage
     * distance instead of taking a life.
     */
    private void collectBonus() {
        setAction(1);
        this.game.player.setMode(2);
        this.game.distance += 50;
        this.acted = true;
    }

    /**
     * Entering 0 respawns the actor through randomize; entering 1 restarts the animation tick.
     */
    private void setAction(int newState) {
        this.actionState = newState;
        switch (this.actionState) {
            case 0:
                randomize();
                break;
            case 1:
                this.frameTick = 0;
                break;
        }
    }

    public final void render(Graphics graphics) {
        switch (this.actionState) {
            case 0:
                renderIdle(graphics);
                break;
            case 1:
                renderActive(graphics);
                break;
        }
    }

    /**
     * Draws the reaction frame for this kind, then a coin that zigzags upward. Anchor 36 is
     * Graphics.BOTTOM | Graphics.LEFT, so y is the sprite's bottom edge, matching the hit box that
     * ends at y.
     */
    private void renderActive(Graphics graphics) {
        switch (this.state) {
            case 0:
                // Kind 0 shows frame 2 only against player kind 0, the pair that gives a bonus.
                if (this.game.player.kind == 0) {
                    this.game.resources.setFrame(2);
                } else {
                    this.game.resources.setFrame(0);
                }
                graphics.drawImage(this.game.resources.currentImage, this.x - 10, this.y, 36);
                break;
            case 1:
                this.game.resources.setFrame(3);
                graphics.drawImage(this.game.resources.currentImage, this.x - 21, this.y, 36);
                break;
            case 2:
                // Kind 2 shows frame 4 for ticks 0-1, 5 for 2-3 and 6 for 4-5, sliding one pixel
                // left per tick, and draws nothing from tick 6 on.
                if (this.frameTick < 6) {
                    this.game.resources.setFrame(4 + (this.frameTick / 2));
                    graphics.drawImage(this.game.resources.currentImage, (this.x - 19) - this.frameTick, this.y, 36);
                }
                break;
            case 3:
                this.game.resources.setFrame(7);
                graphics.drawImage(this.game.resources.currentImage, this.x - 7, this.y, 36);
                break;
            case 4:
                this.game.resources.setFrame(9);
                graphics.drawImage(this.game.resources.currentImage, this.x - 9, this.y, 36);
                break;
            case 5:
                this.game.resources.setFrame(10);
                graphics.drawImage(this.game.resources.currentImage, this.x - 20, this.y, 36);
                break;
            case 6:
                this.game.resources.setFrame(8);
                graphics.drawImage(this.game.resources.currentImage, this.x - 9, this.y, 36);
                break;
        }
        // The tick advances per render call, so the animation's length in time depends on how
        // often render runs.
        this.frameTick++;
        // x alternates between 19 on odd ticks and 15 on even ticks, while y rises 2 per tick;
        // tick 1 gives (19, 116). Anchor 20 is TOP | LEFT.
        graphics.drawImage(this.game.coinImage,
                17 + (((this.frameTick % 2 * 2) - 1) * 2), 118 - (this.frameTick * 2), 20);
        // The reaction ends after 11 render calls; only then is a lost last life turned into state
        // 19.
        if (this.frameTick > 10) {
            if (this.game.lifeCount < 1) {
                this.game.controller.nextState = 19;
                this.game.controller.changeState();
            }
            this.game.player.setMode(0);
            // setAction(0) respawns through randomize, which also clears acted.
            setAction(0);
            this.acted = false;
        }
    }

    /**
     * Offsets match renderActive, so the sprite does not jump when a reaction starts.
     */
    private void renderIdle(Graphics graphics) {
        switch (this.state) {
            case 0:
                // Kind 0 alternates frames 0 and 1 with the parity of the stage frame counter.
                this.game.resources.setFrame(0 + (this.game.frameCounter % 2));
                graphics.drawImage(this.game.resources.currentImage, this.x - 10, this.y, 36);
                break;
            case 1:
                this.game.resources.setFrame(3);
                graphics.drawImage(this.game.resources.currentImage, this.x - 21, this.y, 36);
                break;
            case 2:
                this.game.resources.setFrame(4);
                graphics.drawImage(this.game.resources.currentImage, this.x - 19, this.y, 36);
                break;
            case 3:
                this.game.resources.setFrame(7);
                graphics.drawImage(this.game.resources.currentImage, this.x - 7, this.y, 36);
                break;
            case 4:
                this.game.resources.setFrame(9);
                graphics.drawImage(this.game.resources.currentImage, this.x - 9, this.y, 36);
                break;
            case 5:
                this.game.resources.setFrame(10);
                graphics.drawImage(this.game.resources.currentImage, this.x - 20, this.y, 36);
                break;
            case 6:
                this.game.resources.setFrame(8);
                graphics.drawImage(this.game.resources.currentImage, this.x - 9, this.y, 36);
                break;
        }
    }

    /**
     * The player box starts 10 left of baseX and 15 above baseY with sizes 20 and 15. The actor
     * box starts attackReach left of x and 15 above y with sizes 2*attackReach and 15.
     */
    private boolean inRange() {
        return Stage.overlaps(this.game.player.baseX - 10, this.game.player.baseY - 15, 20, 15,
                this.x - this.attackReach, this.y - 15, 2 * this.attackReach, 15);
    }
}
