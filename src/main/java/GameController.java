/*
 * Runs the game's screens as a state machine: currentState picks what paint draws and how it reads
 * keyCode, and each screen asks for a move only by setting nextState, which takes effect when
 * changeState is next called. changeState keeps the old state in previousState, clears the
 * per-screen counters and stops sound before the new screen starts its own. loadResources and then
 * loadSecondaryAssets fill the shared Stage with images read in a fixed order, while Stage does
 * the gameplay update and drawing. Scores reach the SaveData table through insertScore, and
 * paintHighScores shows them with the new entry marked.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController  {
    /**
     * Mutable so paintMainMenu can overwrite the sound mark in place rather than build a new
     * string each frame.
     */
    private StringBuffer mainMenuText = new StringBuffer("\u5f00\u59cb\u6e38\u620f\u6e38\u620f\u5e2e\u52a9\u9ad8\u5206\u6392\u884c\u97f3\u6548 \u5f00\u9000\u51fa\u6e38\u620f"); // "Start Game / Game Help / High Scores / Sound On / Exit Game"
    private StringBuffer pauseMenuText = new StringBuffer("\u97f3\u6548 \u5f00\u9000\u81f3\u83dc\u5355"); // "Sound On / Back To Menu"
    public SoundPlayer music;
    public Stage stage;
    public SpriteSheet loader;
    public GameScreen canvas; 
    /**
     * Selects the screen in paint; a state with no case there, such as 20, draws nothing, and
     * state 2 has an empty case.
     */
    public int  currentState;
    /**
     * -1 means no request; changeState ignores negatives, so only values of 0 or more switch
     * screens.
     */
    public int  nextState = -1;
    public int  previousState = -1;
    /**
     * Per-screen frame counter, reset by changeState and wrapped to 0..7 on the title and 0..3 in
     * the menus.
     */
    public int  animTick;   
    /**
     * Pixels the ground has risen in the scroll-in; changeState sets it back to 0.
     */
    public int  scrollOffset;
    /**
     * Key read by every screen handler on each paint; nothing in this class clears it, so a value
     * is seen again on every frame until it changes.
     */
    public int  keyCode;
     
    /**
     * Backing store for the score table; written only by insertScore and read by paintHighScores.
     */
    private SaveData highScores;    
    /**
     * Cursor row shared by the main menu (0..4) and the pause menu (0..1).
     */
    private int selectedItem;
    /**
     * Row to mark in the high score table, or -1 when the last insert placed nothing.
     */
    private int highlightedRank;

    // descriptor of the high score table in SaveData: five 4-byte values from offset 0
    private static final int kHighScoreTable = 1074069504;

    /**
     * Static so randomInt can be called without an instance; each constructor replaces it.
     */
    private static Random random;

    /**
     * Returns a value from min to max inclusive, e.g. randomInt(3,5) gives abs(n)%3+3. Needs max
     * >= min, and random is only set once a GameController has been constructed.
     */
    public static int randomInt(int min, int max) {      
        return Math.abs(random.nextInt())%(max-min+1)+min;    
    }
    
    /**
     * Needs canvas set by the constructor, as it stores the text table and page counts there;
     * stage, loader and highScores are created here, so paint must not run before it.
     */
    public final void loadResources() {
        DebugLog.log("_loading0");
        stage = new Stage(this);  
        highScores = new SaveData();
        loader = new SpriteSheet('r', 2, 1);
        // The arrays are sized before reading so the loops below fill exactly 3, 4 and 9 images.
        stage.heroFrames = new Image[3];
        stage.attackFrames = new Image[4];
        stage.spriteFrames = new Image[9];
        // Each call fills a different slot, so the calls read the sheet in sequence. Reordering
        // them assigns images to the wrong fields.
        stage.tileImage = loader.loadCurrentImage();
        stage.barImage = loader.loadCurrentImage();
        for(int i = 0; i < 3; i++)
            stage.heroFrames[i] = loader.loadCurrentImage();
        stage.coinImage = loader.loadCurrentImage();
        stage.digitImage = loader.loadCurrentImage();
        for(int i = 0; i < 4; i++)
            stage.attackFrames[i] = loader.loadCurrentImage();
        for(int i = 0; i < 9; i++)
            stage.spriteFrames[i] = loader.loadCurrentImage();
        stage.cloudImage = loader.loadCurrentImage();
        stage.groundImage = loader.loadCurrentImage();
        music = new SoundPlayer(loader);
        // The text stream is read before loader.close() below.
        canvas.textTable = new TextTable(loader.getStream());
        canvas.lineCount = canvas.textTable.lineCount;
        // Rounds up to whole pages of eight lines: 20 lines give 2, and the remainder adds a
        // third; 16 lines give exactly 2.
        canvas.pageCount = canvas.textTable.lineCount/8;
        if(canvas.lineCount % 8 != 0)
            canvas.pageCount++;
        loader.close();
        DebugLog.log("_loading0 end");
    }

    /**
     * Must run after loadResources, because stage is created there and would be null here
     * otherwise.
     */
    public final void loadSecondaryAssets() {
        DebugLog.log("_loading1");
        stage.resources = new SpriteSheet('p', 35, 17);   
        stage.resources.close();
        DebugLog.log("_loading1 end");
    }

    /**
     * Only stores canvas and seeds the shared Random from the clock; no assets are loaded here.
     */
    public GameController(GameScreen canvas) {  
        this.canvas = canvas; 
        // Starts below every real state so the first changeState records -1 as previousState.
        currentState = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Shows the w by h area of the image starting at (clipX, clipY) at screen position (x, y).
     * Anchor 20 is TOP|LEFT. The clip is reset to the full 128x128 screen afterwards.
     */
    public static void drawClippedImage(Graphics g, Image i, int x, int y, int clipX, int clipY,int w, int h) {
        g.setClip(x, y, w, h);
        // Shifting by the clip origin makes image pixel (clipX, clipY) land at (x, y): with x 10
        // and clipX 16 the image is drawn at -6, so only columns 16 to 16+w-1 fall inside the
        // clip.
        g.drawImage(i, (x - clipX), (y - clipY), 20);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * With clamp true the value wraps to 0, e.g. (4,5,true) gives 0. Otherwise it sticks at max-1,
     * e.g. (4,5,false) gives 4.
     */
    public static int wrapIncrement(int val, int max, boolean clamp) {
        val++;
        if(val >= max) {
            if(clamp)
                val = 0;
            else val = max - 1;
        }
        return val;
    }   
    /**
     * With clamp true the value wraps to max-1, e.g. (0,5,true) gives 4. Otherwise it stays at 0.
     */
    public static int wrapDecrement(int val, int max, boolean clamp) {
        val--;       
        if(val < 0)
            if(clamp)
                val = max - 1;
            else val = 0;
        return val;
    }

    /**
     * Does nothing until a nextState is requested. It consumes the request, resets per-state
     * counters and stops the previous sound before the new state starts its own.
     */
    public final void changeState() {
        if(nextState < 0)
            return;
        // Kept so the pause menu's right soft key can return to the state it came from.
        previousState = currentState;
        currentState = nextState;
        nextState = -1;
        // Both counters restart so the new screen's blink, color cycle and scroll-in begin from
        // zero.
        animTick = scrollOffset = 0;
        // Sound is stopped on every change; only states 0 and 16 start music again below.
        SoundPlayer.stopCurrent();
        // States with no case here, such as 6, 7, 17 and 19, get only the resets above.
        switch(currentState) {
            case 0: // title screen
                music.play();
                canvas.lightMode = 1;
                break;
            case 1: // main menu
                selectedItem = 0;
                canvas.lightMode = 0;
                break;  
            case 4: // help pages
                canvas.pageIndex = 0;
                break;
            case 5: // high scores
                 break;
            // Resets the cursor as for the main menu; paint has no screen for this state.
            case 20:
                selectedItem = 0;
                break;  
            case 16: // gameplay
                music.play();
                break;   
        }
    }

    public final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }
    
    public final void paint(Graphics g) {
        // Every screen draws with the small font, set on each paint before dispatch.
        g.setFont(GameScreen.smallFont);
        switch(currentState) {
           case 1: // main menu
               paintMainMenu(g);
               break;
           case 6: // pause menu
               paintPauseMenu(g);       
               break;  
           case 7: // sound prompt
               paintSoundPrompt(g); 
               break;  
            case 0:  // title screen
                if(keyCode != 0xfffffff)  {
                   nextState = 1;
                }
                fillBackground(g, 0);
                loader.setFrame(1);
                g.drawImage(loader.currentImage, 17,4, 20);
                // The prompt is shown for animTick 0..3 and hidden for 4..7, blinking on an
                // 8-frame cycle.
                if(animTick < 4) {
                    // Four black copies offset by one pixel give the white text an outline. Anchor
                    // 17 is TOP|HCENTER.
                    g.setColor(0);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 63, 90, 17);// Press any key to start
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 65, 90,17);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 64, 91, 17);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 64, 89, 17);
                    g.setColor(0xffffff);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 64, 90, 17);
                }
                // The mask keeps animTick in 0..7: 7 becomes 8, which masks to 0.
                animTick++;
                animTick &= 7;
                g.setColor(0xffff00);
                g.drawString("WAP.PORTAL.EXAMPLE", 65, 116, 17);
                    break;
            case 19:  // gameOver
                paintGameOver(g);    
                break;
            case 2:            
                break; 
            case 16: // gameplay
                // Input, then update, then draw, so the drawn frame already reflects this frame's
                // key.
                stage.onKey(keyCode);
                stage.update();
                stage.render(g);
                break;    
            case 4: // help pages
                canvas.drawPage(g);
                break;  
            case 5: // high scores
                paintHighScores(g);
                break;  
            case 17: // scrollIn
                // No key is passed on during the scroll-in; the stage still updates while the
                // ground rises.
                stage.update();
                paintScrollIn(g);        
                break;
        }
    }

    private void paintMainMenu(Graphics g) {
        // The key is handled before drawing, so the cursor and sound mark shown are already
        // updated.
        switch(keyCode) { 
            case -6: case -5: case 53: // left soft key, select, 5
                switch(selectedItem) {
                    case 0: // start game
                        // Unlike the other entries, this sets no nextState; it only calls
                        // stage.reset.
                        stage.reset();
                        break;  
                        case 1: // help
                         nextState = 4;
                        break;  
                    case 2: // high scores
                        nextState = 5;
                        changeState();
                        break;  
                  case 3: // sound on/off
                      // Flips between 0 and 255; any nonzero volume counts as on, here and in the
                      // menu mark.
                      SoundPlayer.volume = (SoundPlayer.volume != 0) ? 0: 255;
                        break;   
                    case 4: // exit
                        canvas.stop();
                        break;  
                }
                break;
            case -2: case 56: // down, 8
                // Five entries wrap: down from 4 gives 0, up from 0 gives 4.
                selectedItem = wrapIncrement(selectedItem, 5, true);
                break;
            case -1: case 50: // up, 2
                selectedItem = wrapDecrement(selectedItem, 5, true);
        }
        fillBackground(g, 0);
        animTick++;
        // Masked to 0..3, one step per paint, to drive the high score entry's color cycle.
        animTick &= 3;        
        int iY = 40;
        // Each menu entry is four characters, and index 15 is the last character of the fourth
        // entry, the sound on/off mark.
        mainMenuText.setCharAt(15, (SoundPlayer.volume != 0) ? '\u5f00': '\u5173'); // on / off
        String menu = mainMenuText.toString();
        for(int i = 0; i < 5; i++) {
            g.setColor(0xFFFFFF);
            if(selectedItem == i)
                g.drawString(">", 30, iY, 20);
            if(i == 2)
                g.setColor(0xff0ff000 >> (animTick<<2) & 0xFFFFFF);             
            // Entry i occupies characters i*4 to i*4+3.
            g.drawSubstring(menu, i<<2, 4, 64, iY, 17);
            // Rows are 13 pixels apart from y 40, so the fifth entry sits at y 92.
            iY += 13;
        }
    }
    
    private void paintSoundPrompt(Graphics g) {
        fillBackground(g, 0);
        switch(keyCode) {
           case -7: // right soft key
                SoundPlayer.volume = 0;
                // Either answer moves to the title screen; only the volume differs.
                nextState = 0;
                break;     
           case -6: case -5: case 53: // left soft key, select, 5
                SoundPlayer.volume = 255;
                nextState = 0;
                break;    
        }
        g.setColor(0xffffff);
        g.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 64 ,52, 17);//Open sound? 
        GameScreen.drawLeftLabel(g, "\u6253\u5f00", 0xffffff);         //Open 
        GameScreen.drawRightLabel(g,"\u5173\u95ed" 
                                           , 0xffffff);        //Close 
    }    

    private void paintPauseMenu(Graphics g) {
        switch(keyCode) {
            case -7: // right soft key
                // Returns to whichever state changeState recorded when this menu was entered.
                nextState = previousState;
                break;  
            case -6: case -5: case 53: // left soft key, select, 5
                // selectedItem is reset to 0 only for states 1 and 20 in changeState, so this menu
                // uses whatever value it last held.
                switch(selectedItem) {
                    case 0: // sound on/off
                        SoundPlayer.volume = (SoundPlayer.volume != 0) ? 0: 255;
                        break; 
                    case 1: // back to menu
                        // Leaving mid-game records the current distance before showing the table.
                        insertScore(stage.distance);
                        nextState = 5;
                        break;
                 }
                break;  
            case -2: case 56: // down, 8
                // With two entries, up and down both just toggle between 0 and 1.
                selectedItem = wrapIncrement(selectedItem, 2, true);
                break;
            case -1: case 50: // up, 2
                selectedItem = wrapDecrement(selectedItem, 2, true);
       }
        fillBackground(g, 0);
        animTick++;
        animTick &= 3;
        int iY = 40;       
        // Index 3 is the last character of the first entry, the sound on/off mark.
        pauseMenuText.setCharAt(3, (SoundPlayer.volume != 0) ? '\u5f00': '\u5173');
        String menu = pauseMenuText.toString();
        for(int i = 0; i < 2; i++) {
            g.setColor(0xFFFFFF);
            if(selectedItem == i)
                g.drawString(">", 30, iY,20);
            g.drawSubstring(menu, i<<2, 4, 64, iY,17);
            iY += 13;
        }  
        GameScreen.drawLeftLabel(g, "\u786e\u5b9a", 0xffffff); // "ok"
        GameScreen.drawRightLabel(g,"\u8fd4\u56de"  // Back
                                           , 0xffffff);        
    }
    
    private void paintGameOver(Graphics g) {
        switch(keyCode) {
           case -7: // right soft key
                // The score goes in before the table is shown, so paintHighScores can mark the new
                // rank.
                insertScore(stage.distance);
                nextState = 5;
                break;                 
        }
        // Only two black bands are painted, behind the title text and the soft key labels; the
        // rest of the screen is not cleared here.
        g.setColor(0);
        g.fillRect(0, 51, 128, 15);
        g.fillRect(0, 112, 128, 15);
        g.setColor(0xffffff);
        g.drawString("\u6e38 \u620f \u5931 \u8d25" // Game over
                              , 64, 52, 17);
       GameScreen.drawLeftLabel(g, " ", 0xffffff);
       GameScreen.drawRightLabel(g,"\u9000\u51fa" // Exit
                                   ,0xffffff);         
    }

    private void paintScrollIn(Graphics g) {
        // The stage is drawn first so the rising ground covers its lower part.
        stage.render(g);
        scrollOffset++;
        // The ground rises one pixel per frame from y=128 and stops at y=108. After 20 frames
        // gameplay begins.
        if(128 - scrollOffset >= 108)  
            g.drawImage(stage.groundImage, 0, 128 - scrollOffset, 20);
        else g.drawImage(stage.groundImage, 0, 108, 20);
        stage.player.frame++;
        // nextState is only requested; the switch to gameplay happens on the next changeState.
        if(scrollOffset >= 20)
            nextState = 16;
    }
    
    private void paintHighScores(Graphics g) {
        switch(keyCode) {
           case -7: // right soft key
                nextState = 1; 
                break; 
        }
        fillBackground(g, 0);
        // Row count is taken from the table descriptor, the same count insertScore walks.
        int size = SaveData.extractSize(kHighScoreTable);
        int y = 31;
        g.setColor(0xff0000);
        g.drawString("\u9ad8\u5206\u6392\u884c" // High Scores
                                  , 64, 15, 17);
        // Rows start at y=31 and are 15 pixels apart.
        for(int i = 0; i < size; i++) {
            g.setColor(0xfffd34);
            // highlightedRank -1 matches no row, so nothing is marked after a score that placed
            // nowhere.
            if((i) == highlightedRank) {
                if(animTick > 3) {
                    g.setColor(0xFF8800);
                    g.setColor(0xffffff);
                }
                else {
                    g.setColor(0xffff00);
                    g.setColor(0xFF8800); 
                }
            }
            int val = highScores.readValue(kHighScoreTable, i);
            // Scores are zero-padded to five digits: 42 has length 2, so "00000".substring(2) adds
            // three zeros. Values must have at most five digits, or substring gets a start index
            // past the end.
            g.drawString("\u7b2c" + (i + 1) +"\u540d       " +
                                 "00000".substring(Long.toString(val).length())
                                  + val, 64, y, 17);
            y += 15;
        }
        GameScreen.drawRightLabel(g,"\u4e3b\u83dc\u5355" // Main Menu 
                                              , 0xff0000);  
    }

    /**
     * Keeps the table sorted in descending order by carrying the displaced entry downward, so the
     * last entry drops off. For example, with [50,30,10] and value 40, the result is [50,40,30] and
     * highlightedRank is 1. Ties do not displace an entry because the comparison is strict. If
     * nothing is beaten, highlightedRank stays -1 and no row is highlighted.
     */
    private void insertScore(int value) {
        highlightedRank = -1;
        int temp;
        int size = SaveData.extractSize(kHighScoreTable);
        for(int i = 0; i < size; i++) {
            temp = highScores.readValue(kHighScoreTable, i);
            if(value > temp) {
                // Only the first row written is marked; later writes in the loop are older scores
                // moving down.
                if(highlightedRank < 0)
                    highlightedRank = i;
                highScores.writeValue(value, kHighScoreTable, i);
                value = temp;
            } 
        }
        // Saves even when no entry changed.
        highScores.save();
    }  
}
