/*
 * Holds one running level: images, the distance score, lives, scroll offsets, the player and pools
 * of 10 Bonus, 2 Actor and 1 Projectile. reset must run before update or render, because only
 * reset fills the pools. Each frame, update sets the scroll speed and advances the player timer
 * and every entity. render draws the wrapping backgrounds and, in controller state 16, the
 * playfield. onKey turns keys into player kinds, and overlaps is the box test the entities share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
    public SpriteSheet resources;
    public GameController controller;
    public Image digitImage;
    public Image tileImage; 
    public Image barImage;  
    public Image coinImage; 
    public Image groundImage;
    public Image cloudImage; 
    public Image[] heroFrames;
    public Image[] attackFrames;
    public Image[] spriteFrames;
    public int distance;
    public int lifeCount;
    public int frameCounter; 
    public int scrollSpeed;
    private int scrollX;
    private int bgScrollX;
    public Player player;
    public Bonus[] coins;
    public Actor[] bats;
    public Projectile[] projectiles;
    
    public Stage(GameController controller){
        this.controller = controller;
        this.player = new Player(this);

        this.coins = new Bonus[10]; 
        this.bats = new Actor[2];
        this.projectiles = new Projectile[1];
    }

    public final void render(Graphics graphics){
        
        controller.fillBackground(graphics, GameController.randomInt(0, 0xffffff));
        // Each layer is drawn twice, 128 px apart, so an offset kept modulo 128 wraps with no gap.
        graphics.drawImage(controller.loader.currentImage, -scrollX, 30,20);
        graphics.drawImage(controller.loader.currentImage, 128 - scrollX, 30,20);
        graphics.drawImage(cloudImage, -bgScrollX, 0,20);
        graphics.drawImage(cloudImage, 128 - bgScrollX, 0,20);
        
        // Only state 16 draws the playfield. The player and distance are drawn in every state.
        switch(controller.currentState){
            case 16:
            	int i;
                graphics.drawImage(groundImage, 0, 108, 20);
                drawLives(graphics);
                drawHero(graphics);
                for(i=0;i<2;i++){
                    bats[i].render(graphics);
                }
                for(i=0;i<1;i++){
                	projectiles[i].render(graphics);
                }
                for(i=0;i<10;i++){
                    coins[i].render(graphics);
                }
            	break;
        }
        player.render(graphics);
        drawDistance(graphics);
    }

    private void drawDistance(Graphics graphics){
        String str = distance + "";

        int numLength = str.length(); int drx = 122;
        // the decimal digits are read back as hex so each nibble is one digit
        int disNumber = Integer.parseInt(distance + "", 16);
        // Digits are drawn right to left from x 122, one nibble per step. Example: 1234 becomes
        // 0x1234; 4 is drawn at x 122, then 3, 2 and 1 at 116, 110 and 104. Steps past numLength
        // draw nothing.
        for(int k=0;k<7 + 10;k++){
            int n = disNumber >> (k<<2) & 0x0f;
            
            if(k < numLength){
                // The digit strip stacks 6x8 cells vertically, with digit n at y n*8.
                GameController.drawClippedImage(graphics, digitImage, drx, 0, 0, n*8, 6, 8);
                drx -= 6;
            }
        }
    }

    private void drawLives(Graphics graphics){
        // A count outside 1 to 3 draws no icons.
        if(lifeCount == 1)
            graphics.drawImage(coinImage, 13, 113, 20);
        if(lifeCount == 2){
            graphics.drawImage(coinImage, 13, 113, 20);
            graphics.drawImage(coinImage, 8, 120, 20);
        }
        if(lifeCount == 3){
            graphics.drawImage(coinImage, 13, 113, 20);
            graphics.drawImage(coinImage, 8, 120, 20);
            graphics.drawImage(coinImage, 18, 120, 20);
        }
    }

    private void drawHero(Graphics graphics){
        // lastKind 7 means nothing is held. The held figure alternates two frames unless
        // player.timing is set, and even kinds 0 to 6 pick attackFrames[kind/2].
        if(player.lastKind != 7){
            if(player.timing)
                graphics.drawImage(heroFrames[0], 104, 110, 20);
            else
                graphics.drawImage(heroFrames[frameCounter%2], 104, 110, 20);
            
            switch(player.lastKind){
               case 0: graphics.drawImage(attackFrames[0], 107, 110+7, 20);  break;
               case 2: graphics.drawImage(attackFrames[1], 107, 110+7, 20);  break;
               case 4: graphics.drawImage(attackFrames[2], 107, 110+7, 20);  break;
               case 6: graphics.drawImage(attackFrames[3], 107, 110+7, 20);  break;
            }
        }
        // Odd kinds 1, 3 and 5 place the marker at x 42, 57 or 72; even kinds place it at 104.
        switch(player.kind){
            case 0: case 2: case 4: case 6:
            	graphics.drawImage(heroFrames[2], 104, 110, 20);
            	break;
            case 1:
                graphics.drawImage(heroFrames[2], 42, 110, 20);
                break;
            case 3:
                graphics.drawImage(heroFrames[2], 57, 110, 20);
                break;
            case 5:    
                graphics.drawImage(heroFrames[2], 72, 110, 20);
                break;
        }
    }

    public final void onKey(int key){
        switch(key){
            case -6:
                controller.nextState = 6;
                break;
            
            case 50: //2
                if(player.kind == 1)
                    return;
                player.setKind(1);
                break;
                
            case 53: //5
                if(player.kind == 3)
                    return;
                player.setKind(3);
                break;
            case 54: //6
                // Key 6 hands lastKind back to the player once and marks it used with 7, so the
                // key is ignored until lastKind is refilled.
                if(player.lastKind == 7)
                    return;
                player.setKind(player.lastKind);player.lastKind = 7;
                break;
            case 56: //8
                if(player.kind == 5)
                    return;
                player.setKind(5);break;
        }
        
    }

    public final void update(){
    	int i;
        // Speed grows by one per 1000 distance, so 2500 gives 4. Any bat that has acted sets it to
        // 0, which also halts the entities that move by scrollSpeed.
        scrollSpeed = 2 + (distance / 1000);
        for(i=0;i<2;i++){
            if(bats[i].acted){
                scrollSpeed = 0; break;
            }
        }
        scrollX += scrollSpeed;
        scrollX %= 128;
        // The far layer moves at half speed, rounded down, so speed 3 moves it 1 px.
        bgScrollX += scrollSpeed / 2;
        bgScrollX %= 128;
        
        player.updateTimer();

        frameCounter++;
        if(frameCounter > 65535)
            frameCounter = 0;
        
        for(i=0;i<10;i++){
            coins[i].update();
        }
        for(i=0;i<2;i++){
            bats[i].update();
        }
        for(i=0;i<1;i++){
        	projectiles[i].update();
        }
    }

    public final void reset(){
    	int i;
        distance = 1;
        bgScrollX = 0;
        scrollX = 0;
        frameCounter = 0;
        scrollSpeed = 2;
        controller.loader.setFrame(0);
        controller.nextState = 17;
        
        lifeCount = 3;
        player.reset();
        // Entities are rebuilt as new objects on every reset.
        for(i=0;i<10;i++){
            coins[i] = new Bonus(this);
        }
        for(i=0;i<2;i++){
            bats[i] = new Actor(this);
        }
        for(i=0;i<1;i++){
        	projectiles[i] = new Projectile(this);
        }
        
    }

    public static boolean overlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2){
        // Touching edges count as overlap because the tests are strict: x 0 with width 10 against
        // x2 10 gives 10 < 10, which is false.
        if((x + w) < x2) return false;
        if((y + h) < y2) return false;
        if((x2 + w2) < x) return false;
        if((y2 + h2) < y) return false;
        return true;
    }

}
