import javax.microedition.lcdui.Graphics;

public final class Projectile {
    public int x;
    public int y;
    public int kind;
    public int state;
    private int timer;
    private int startX;
    private int startY;
    private Stage stage;

    public Projectile(Stage stage) {
        this.stage = stage;
        resetPosition();
    }
    
    
    /**
     * Spawns 90 px past the right edge, at x 218, in one of the Lanes. kind is always even, so
     * kind/2 indexes attackFrames and matches drawHero's even kinds.
     */
    private void resetPosition(){
        x = 128+90;
        y = Lanes.values[GameController.randomInt(0, 2)];
        kind = GameController.randomInt(0, 2)*2;
        state = 0;
        timer = 0; startX = 0; startY = 0;
    }
    
    public final void update(){
        switch(state){
            case 0: //running
                x -= stage.scrollSpeed;
                // Once off the left edge, it respawns only when the roll exceeds 98. Until then it
                // keeps drifting left.
                if(x < -10){
                    if(GameController.randomInt(0, 100) > 98)
                        resetPosition();
                }
                // State 1 is not advanced here. Its timer moves in render via drawFlight.
                if(hitsHero()){
                    setState(1);
                }
                break;
        }
    }
    
    private void setState(int num){
        this.state = num;
        switch(num){
            case 0:
                resetPosition();
                break;
            case 1: //hit
                timer = 0;
                startX = x;
                startY = y;
                break;
        }
    }
    
    public final void render(Graphics graphics){
        switch(state){
            case 0:
                graphics.drawImage(stage.heroFrames[0], x-7, y-17, 20);
                graphics.drawImage(stage.attackFrames[kind/2], x-4, y-8-3, 20);
                break;
            case 1:
                drawFlight(graphics);
                break;
        }
    }
    
    /**
     * Moves from the hit point toward (98,108) in 12 steps: at k 12 the offset is the full
     * distance. On the 13th frame lastKind takes kind and the projectile respawns.
     */
    private void drawFlight(Graphics graphics){
        timer++;
        // three trailing copies flying towards the hero
        for(int k=timer;k>timer-3;k--){
            graphics.drawImage(stage.heroFrames[0], x+((98-startX)*k)/12-4, y+((108-startY)*k)/12, 36);
        }
        if(timer > 12){
            stage.player.lastKind = kind;
            setState(0);
        }
    }
    
    /**
     * The hero box is 20x15 above-left of base. The projectile box matches its sprite drawn at
     * (x-7, y-17).
     */
    private boolean hitsHero(){
        return Stage.overlaps(stage.player.baseX-10,stage.player.baseY-15,20,15,
                x-7,y-17,14,17);
    }

    
}
