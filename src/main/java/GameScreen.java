/*
 * Drives the game: a thread sets the backlight, repaints and restarts queued sound in iterations
 * of at least 70 ms, while paint plays a short intro and then passes every frame to
 * GameController. Key presses arrive in keyCode from the event thread and are handed to the
 * controller for one frame. drawPage pages through textTable using the controller's copy of the
 * key. stop ends the loop, after which notifyDestroyed is called.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the frame loop on its own thread and paints a 128x128 area. Its
 * negative states hand each frame to the GameController instance.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    
    /**
     * 0xfffffff marks "no key", here and in releasedKey.
     */
    private int keyCode;
    public int releasedKey;
    /**
     * Counts controller frames since the last key press; keyPressed sets it back to 0.
     */
    public int idleTicks;
    private int state = 0;
    private GameController controller;
    private boolean stopped;
    
    private Image introImage;
    
    public TextTable textTable;
    
    public int pageIndex;
    public int pageCount;
    public int lineCount;
    
    private int lightLevel;
    /**
     * 0 keeps the backlight at 100; 1 toggles it between 100 and 0 each frame.
     */
    public int lightMode = 0;

    public GameScreen(){
        controller = new GameController(this);
        keyCode = 0xfffffff;
        releasedKey = 0xfffffff;
        idleTicks = 0;
        stopped = false;
    }

    public final void stop(){
        stopped = true;
    }

    public final void run(){
        try{
            while(!stopped){
                switch(lightMode){
                    case 0:
                        lightLevel = 100;
                        DeviceControl.setLights(0,lightLevel);
                        break;
                    case 1:
                        // blink the backlight on every frame
                        lightLevel = 100 - lightLevel;
                        DeviceControl.setLights(0,lightLevel);
                        break;
                }
                // repaint only queues a paint, so the loop yields until this deadline passes,
                // making each iteration last at least 70 ms.
                long frameEnd = System.currentTimeMillis() + 70L;

                repaint();
                SoundPlayer.playIfIdle();

                for(; frameEnd > System.currentTimeMillis(); Thread.yield());
            }
        } catch(Exception ex){ }
        
        // Reached after stop or after any exception in the loop, which is swallowed.
        Gamelet.instance.notifyDestroyed();
    }

    /**
     * The startup sequence runs 0 → 10 → 1 → 20 → 2, then -100 hands control to the controller.
     * States 10 and 20 only load, and return without drawing.
     */
    public final void paint(Graphics graphics){
    	SpriteSheet res;
        graphics.setClip(0, 0, 128, 128);
        
        if(state < 0){
            controller.changeState();
            // The pending key is passed on once and then cleared, so each press reaches the
            // controller for exactly one frame.
            controller.keyCode = keyCode;
            keyCode = 0xfffffff;
            controller.paint(graphics);
            idleTicks++;
            if(releasedKey != 0xfffffff)
                releasedKey = 0xfffffff;
            // A collection is requested after every controller frame.
            System.gc();
            return;
        }
        
        switch(state){
            case 0:
                // Draws the 79x52 region of the first image at (24,8) and the 47x52 region to its
                // right at (6,68), then loads the image that states 1 and 2 show.
                res = new SpriteSheet('l',0,0);
                introImage = res.loadCurrentImage();
                controller.fillBackground(graphics,0xffffff);
                res.setFrame(0);
                GameController.drawClippedImage(graphics, introImage, 24, 8, 0, 	0, 79, 52);
                GameController.drawClippedImage(graphics, introImage,  6,68, 79, 0, 47, 52);
                
                introImage = null;
                introImage = res.loadCurrentImage(); res.close();
                state = 10;
                return;
            case 1:
                graphics.setColor(0xffffff);
                // Only the 68x55 box at (60,73) is cleared, so the state 0 drawing stays. animTick
                // counts 5 down to 0, sliding the image from x 130 to 60 in 14 px steps.
                graphics.fillRect(60, 73, 68, 55);
                graphics.drawImage(introImage,60 + (controller.animTick * 14), 73, 20);
                controller.animTick--;
                if(controller.animTick < 0) state = 20;
                break;
            case 2:
                graphics.setColor(0xffffff);
                graphics.fillRect(60, 73, 68, 55);
                graphics.drawImage(introImage, 60, 73, 20);
                controller.scrollOffset++;

                // Holds the image until scrollOffset reaches 10, then frees it. Clearing the
                // pending key stops an intro key press from reaching the controller.
                if(controller.scrollOffset == 10){
                    introImage = null;
                    System.gc();
                    controller.nextState = 7;
                    keyCode = 0xfffffff;
                    state = -100;
                }
                break;
            case 10:
                controller.animTick = 5;
                controller.loadResources();
                state = 1;
                return;
            case 20:
                controller.loadSecondaryAssets();
                state = 2;
                return;
        }
    }

    public static void drawLeftLabel(Graphics graphics, String text, int color){
        graphics.setColor(color);
        // Anchor 32|4 is bottom-left, so the text sits above y 125; drawRightLabel uses 32|8,
        // bottom-right.
        graphics.drawString(text, 6, 125, 32|4);
    }

    public static void drawRightLabel(Graphics graphics, String text, int color){
        graphics.setColor(color);
        graphics.drawString(text, 122, 125, 32|8);
    }

    /**
     * 54 and 52 are the '6' and '4' key codes. The key read is the controller's copy for this
     * frame.
     */
    public final void drawPage(Graphics graphics){
    	int index;
        switch(controller.keyCode){
            // -7 returns to previousState; -4 or '6' moves forward and -3 or '4' moves back
            // through pageCount pages.
            case -7: controller.nextState = controller.previousState; break;
            case -4: case 54:
                pageIndex = GameController.wrapIncrement(pageIndex, pageCount, false);
                break;
            case -3: case 52:
                pageIndex = GameController.wrapDecrement(pageIndex, pageCount, false);
                break;
        }

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xffff00);
        graphics.drawRect(1, 1, 125, 125);
        graphics.setColor(0xffffff);
        
        // The arrows appear only when an earlier or later page exists.
        if(pageIndex > 0){
            graphics.drawLine(6, 64, 6, 58);
            graphics.drawLine(5, 64, 2, 61);
            graphics.drawLine(2, 61, 5, 58);
        }
        if(pageIndex < (pageCount - 1)){
            graphics.drawLine(121, 64, 121, 58);
            graphics.drawLine(122, 64, 125, 61);
            graphics.drawLine(125, 61, 122, 58);
        }
        
        int y = 7;
        index = pageIndex * 8;
        for(int k = 0; k < 8 && index < lineCount; k++,index++){
            graphics.drawString(textTable.getLine(index), 10, y, 16|4);
            y += 13;
        }
        graphics.drawString(new StringBuffer().append("- ")
                          .append((pageIndex + 1)).append("/")
                          .append(pageCount).append(" -").toString(), 64, 125, 32|1);
        
        drawRightLabel(graphics, "返回", 0xffffff);
    }

    public final void keyPressed(int key){
        // Only the last press before a frame is seen, since paint consumes keyCode once per frame.
        keyCode = key;
        idleTicks = 0;
    }

    public final void keyReleased(int key){
        releasedKey = key;
    }
}
