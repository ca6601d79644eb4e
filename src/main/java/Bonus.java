/*
 * A collectible that scrolls left in a lane, is picked up when its box meets the hero's, then
 * flies to the top-right corner while its score is added to stage.distance. update moves and tests
 * it only in state 0. render draws it and, in state 1, runs the collect animation one step per
 * render call, then respawns it.
 */
import javax.microedition.lcdui.Graphics;

public final class Bonus {
    public int x;
    public int y;
    public int type;
    public int state;
    private int timer;
    private int startX;
    private int startY;
    private Stage stage;

    public Bonus(Stage stage) {
        this.stage = stage;
        reset();
    }
    
    /**
     * Enters at the right edge in one of the Lanes. Type 0, 1 or 2 scores +2, +4 or +8.
     */
    private void reset(){
        x = 128;
        y = Lanes.values[GameController.randomInt(0, 2)];
        type = GameController.randomInt(0, 2);
        state = 0;
        timer = 0; startX = 0; startY = 0;
    }
    
    public final void update(){
        switch(state){
            case 0: //running
                // The top lane scrolls at half speed, so its bonuses drift more slowly than the
                // others.
                if(y == Lanes.values[0])
                    x -= stage.scrollSpeed / 2;
                else
                    x -= stage.scrollSpeed;
                
                // Past the left edge it respawns only when the roll exceeds 50; otherwise it waits
                // off screen and rolls again next frame.
                if(x < -10){
                    if(GameController.randomInt(0, 100) > 50){
                        reset();
                    }
                }
                if(hitsHero()){
                    setState(1);
                }
                break;
        }
    }
    
    private void setState(int num){
        this.state = num;

        switch(num){
            case 1: //collected
                timer = 0;
                // The start point anchors the flight path. x and y stay fixed while collected,
                // since update ignores state 1.
                startX = x;
                startY = y;
                break;
        }
    }
    
    public final void render(Graphics graphics){
        
        switch(state){
            case 0:
                graphics.drawImage(stage.spriteFrames[type*3 + stage.frameCounter % 3], x-4, y, 36);
                break;
            case 1:
                drawBonus(graphics);
                break;
        }
    }
    
    private void drawBonus(Graphics graphics){
        timer++;
        // Score is applied on the first collected frame only. Example: distance 2998 with type 1
        // becomes 3002, the level rises from 0 to 1, and a life is added if fewer than three
        // remain.
        if(timer == 1){
            int prevLevel = (stage.distance / 3000);
            switch(type){
                case 0:
                    stage.distance += 2;
                    break;
                case 1:
                    stage.distance += 4;
                    break;
                case 2:
                    stage.distance += 8;
                    break;
            }
            
            // every 3000 points grants an extra life, up to three
            int level = (stage.distance / 3000);
            if(level > prevLevel && stage.lifeCount < 3){
                stage.lifeCount++;
                stage.player.visible = true;
            }
        }
        
        if(stage.player.visible){
            graphics.setColor(0x000000);
            if(stage.player.kind == 5 || stage.player.kind == 4){
                graphics.drawImage(stage.coinImage, stage.player.drawX, stage.player.drawY - timer*3, 36);
                graphics.drawString("奖励一条生命", stage.player.drawX, stage.player.drawY - timer*3, 16|4);
            }
            else{
                graphics.drawImage(stage.coinImage, stage.player.drawX, stage.player.drawY + timer*3, 36);
                graphics.drawString("奖励一条生命", stage.player.drawX, stage.player.drawY + timer*3, 16|4);
            }
        }
    	
        // The three trail copies, at steps timer, timer-1 and timer-2, use frames type*3+2, +1 and
        // +0. Each is moved k/12 of the way toward (124,0); with startX 60 and timer 6 the head is
        // at x 60+68*6/12-4 = 90.
        for(int k=timer;k>timer-3;k--){
            graphics.drawImage(stage.spriteFrames[type*3+(k-timer)+2], x+((128-startX)*k)/12-4, y+((0-startY)*k)/12, 36);
        }

        switch(type){
            case 0: graphics.drawString("+2", x+((128-startX)*timer)/12-4, y+((0-startY)*timer)/12, 16|4);  break;
            case 1: graphics.drawString("+4", x+((128-startX)*timer)/12-4, y+((0-startY)*timer)/12, 16|4);  break;
            case 2: graphics.drawString("+8", x+((128-startX)*timer)/12-4, y+((0-startY)*timer)/12, 16|4);  break;
        }

        // On the 13th frame the life label is hidden and the bonus respawns at the right edge.
        if(timer > 12){
            stage.player.visible = false;
            reset();
        }
    }
    
    private boolean hitsHero(){
        return Stage.overlaps(stage.player.baseX-10,stage.player.baseY-15,20,15,
                x-4,y-8,8,8);
    }
}
