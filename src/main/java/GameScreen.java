/*
 * Runs one screen of a tile-board game with four enemies, a hero, two scoring sides and a timed
 * countdown. startLevel must run first: it sets the layout values, loads images and data through
 * App, and builds the Level and ScrollingBanner that paint relies on. Each paint call advances the
 * Level simulation in fixed substeps, turns level state into redraw flags, sound requests and
 * counters, and then draws the board, actors, effects and HUD. paint also moves the level state
 * from the intro message through idFinish, idPrepare, idGo and idStop to the results screen.
 * keyPressed only writes keyState, which the next paint hands to the Level; restartLevel resets a
 * level in place and releaseResources saves results and drops references.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * State of the game screen. startLevel loads a level, restartLevel resets it for another try, and
 * releaseResources frees it. paint(Graphics) runs one frame of simulation and drawing, and
 * keyPressed records key input.
 */
public final class GameScreen
{
    /**
     * Five change flags. Index 0 follows level.running, indexes 1 and 2 follow the left and right
     * target activation, and indexes 3 and 4 follow a score on each side. A flag sets redraw only
     * when it flips, so the banner redraws once per change and not on every frame.
     */
    public boolean[] partChanged;   //признаки изменения частей экрана
    /**
     * Read by the two banner draw calls in paint and cleared after them, so a full redraw happens
     * only on frames that asked for one.
     */
    public boolean redraw;          //признак необходимости перерисовки
    //
    public int[] levelIds;
    /**
     * Sum of wall-clock time between frames while the level is active. Subtracting it from
     * level.timeLimit gives the countdown in whole seconds.
     */
    public long elapsedMillis;      //время игры
    /**
     * Wall-clock stamp of the previous simulated frame; the gap to the current time is what gets
     * added to elapsedMillis.
     */
    public long lastFrameTime;      //время отрисовки предыдущего кадра
    /**
     * Written by keyPressed and read by paint, which passes it to level.update only when its
     * direction has changed.
     */
    public KeyState keyState;       //данные о нажатой клавише
    /**
     * Last direction handed to level.update. Setting this and keyState.direction both to 127 means
     * no key is applied until a new one arrives.
     */
    public byte lastKey;      
    /**
     * Vibration length passed to App.vibrate on the first counted frame of a crash.
     */
    public short caughtVibration;
    /**
     * Vibration length passed to App.vibrate when a bonus effect starts.
     */
    public short bonusVibration;
    /**
     * A lapTime above zero and no larger than this sets fastTarget; it uses the same units as
     * level.world.lapTime.
     */
    public short fastTargetTime;
    /**
     * Passed to level.applyParams in both startLevel and restartLevel.
     */
    public byte levelParams;        //параметры уровня
    /**
     * State codes written into level.state for the end sequence. They sit above the ordinary
     * states, so tests such as level.state >= idFinish or < idGo split play from the ending. paint
     * moves through idFinish, idPrepare, idGo and idStop, in that order.
     */
    public short idStop;            //коды состояний уровня
    public short idGo;
    public short idPrepare;
    public short idFinish;
    /**
     * Number of frames held in idPrepare (maxCountA) and in idStop (maxCountB) before moving on.
     */
    public short maxCountA;
    public short maxCountB;
    /**
     * Frame counters for idPrepare and idStop; each stops at its maximum.
     */
    public short countA;
    public short countB;
    /**
     * Simulation runs only in phase 0. Phase 2 is set when time runs out and phase 1 when the
     * ending finds no lives left.
     */
    public int phase;
    /**
     * Copied into banner.bandedColors during startLevel.
     */
    public boolean pendingFlag;
    /**
     * Score position while the idGo/idStop fade runs, moved from (hudA, hudB) toward (hudC, hudD).
     */
    public int titleX;
    public int titleY;
    /**
     * Step of that fade, from 0 up to hudE.
     */
    public int fadeStep;
    /**
     * The level's leftState and rightState from the previous frame. A difference requests sound 28
     * and restarts scrollPhase.
     */
    public int lastStateL;
    public int lastStateA;
    /**
     * Climbs by chargeRate * frameMs / 1000 per frame and is held at 24.
     */
    public int scrollPhase;
    /**
     * Set in a frame when any drawn enemy is in AI mode 3; it decides whether sound 23 is
     * requested or released.
     */
    public boolean warnLoud;
    /**
     * The single sound slot for this frame. Requests compete by App.soundPriority. Index 32 is the
     * reset value, and its priority is the floor a request must reach.
     */
    public int selectedSound;
    /**
     * Set when a bonus of exactly 3200 appears; it gives award 8.
     */
    public boolean bonusRevealed;
    /**
     * Gives award 9.
     */
    public boolean fastTarget;
    /**
     * Vertical offset of the intro text. It starts at 65 and shrinks by a fifteenth each frame.
     */
    public int bannerY;
    /**
     * Set to 60 and 30 when time runs out, then reduced by a fraction each finish stage. The intro
     * raises them and clears them again.
     */
    public int scoreDrift;
    public int scoreRise;
    /**
     * Intro countdown. It starts at 75, is decremented down to 1, and is set back to 75 once the
     * intro ends.
     */
    public int messageTimer;
    /**
     * Intro stage, counted from 0 to 15 after messageTimer reaches 1.
     */
    public int messageStage;
    /**
     * Finish-message stage, counted from 0 to 15. It is also part of a divisor, so 16 -
     * finishStage never reaches zero.
     */
    public int finishStage;
    /**
     * False while the intro message runs. paint sets it to true when the level starts, and from
     * then on time accumulates and the simulation steps.
     */
    public boolean levelActive;     //признак активности уровня
    /**
     * Pixel spacing between lives dots, both across and between rows.
     */
    public byte itemSpacingA;
    /**
     * Sprite frame size in pixels. It also sets the clip margins, arrow sizes and the marker step.
     */
    public byte tileSize;           //размер тайла
    /**
     * Simulated milliseconds per paint call. It is split across the substeps and feeds the substep
     * count.
     */
    public byte frameMs;            //продолжительность кадра (мсек)
    /**
     * Screen y of the two rows of history markers.
     */
    public int rowY;
    /**
     * Score popup timers. Each is set to 24 on a score and counts down once per frame.
     */
    public short leftFlashTimer;
    public short rightFlashTimer;
    public Image background;
    /**
     * Checked at the end of paint, which opens the menu when this is set before the finish states;
     * otherwise the request is dropped.
     */
    public boolean exitRequested;
    /**
     * Set when paint opens the menu so the next frame does not add the paused time to
     * elapsedMillis.
     */
    public boolean justResumed;
    public short pauseX;
    public short unusedA;
    /**
     * Banner hue used while the level is not running.
     */
    public short idleHue;
    /**
     * Pixel size of one board cell; a cell at column j, row i is drawn near cellSize * j and
     * cellSize * i.
     */
    public byte cellSize;
    /**
     * Home x positions of the two history marker rows; the markers ease back to these after being
     * pushed.
     */
    public int startX;
    public int endX;
    /**
     * Vertical offset added to every board and actor y.
     */
    public byte boardTop;           //смещение игрового поля по вертикали
    /**
     * World-to-screen mapping is ((v << 10) * scaleFixed >> 20) + offsetX, which is v * scaleFixed
     * / 1024. With scaleFixed 256, a world x of 40 gives 10 pixels before the offset. The
     * constructor leaves scaleFixed at 0, so startLevel must set it.
     */
    public int offsetX;
    public int scaleFixed;
    /**
     * Pixel offsets added to cell positions: leftPadA and padB for value-1 cells, padC and padD
     * for value-2 cells, padE and padF for value-3 targets and popups.
     */
    public byte leftPadA;
    public byte padB;
    public byte padC;
    public byte padD;
    public byte padE;
    public byte padF;
    /**
     * HUD layout. hudA/hudB place the score, hudC/hudD are the fade target, hudE is the fade
     * length, hudF/hudG place the best score and hudH/hudI place the countdown.
     */
    public short hudA;
    public short hudB;
    public short hudC;
    public short hudD;
    public short hudE;
    public short hudF;
    public short hudG;
    public short hudH;
    public short hudI;
    /**
     * Horizontal bounds outside which actors are not drawn; both are one tileSize beyond the
     * 0..130 area.
     */
    public int clipLeft;
    public int clipRight;
    //спрайты
    public Sprite tileSprite;
    /**
     * Frames are chosen by side counts or history values.
     */
    public Sprite targetSprite;
    /**
     * One sprite shared by the enemies, the hero and the lives dots; the frame is set before each
     * paint.
     */
    public Sprite actorSprite;
    public Sprite pauseIcon;
    public Sprite[] extraSprites;
    /**
     * Per-enemy counter. It is -1 at rest and is incremented on each crash frame after that enemy
     * is hidden.
     */
    public byte[] laneState;
    //объекты
    public ScrollingBanner banner;
    public Level level;             //уровень
    /**
     * Drawn for board cells whose value is 1 (dotImage) or 2 (pelletImage).
     */
    public Image dotImage;
    public Image pelletImage;
    /**
     * Eight slots per side; only the first four are drawn. -1 marks an empty slot. A value is a
     * count capped at 21, used as a targetSprite frame.
     */
    public byte[] leftHistory;
    public byte[] rightHistory;
    /**
     * Screen x of the first marker in each history row. A score pushes it by tileSize, and paint
     * moves it back one pixel per frame.
     */
    public int leftMarkerX;
    public int rightMarkerX;
    /**
     * Score count per side, capped at 21. Awards 10 and 11 need more than 8 and more than 20.
     */
    public int leftCount;
    public int rightCount;
    /**
     * True while that side's target is active and waiting; cleared when the side scores.
     */
    public boolean leftActive;
    public boolean rightActive;
    /**
     * Frame counters that cycle 0..6; together with blinkLimit they decide on which frames the
     * off-screen arrows show.
     */
    public byte leftBlink;
    public byte rightBlink;
    public byte blinkLimit;
    public Sprite[] spriteCache;
    /**
     * mapRows and mapCols are passed to banner.drawBanner. mapSize is 2 * mapRows, which is 116
     * after startLevel, and paint uses it as the horizontal wrap width, drawing wrapped items at x
     * and at x + mapSize.
     */
    public int mapRows;
    public int mapSize;
    public int mapCols;
    /**
     * The left and right banner maps and the map last revealed by a score. The reveal is copied
     * into one of the side maps.
     */
    public byte[] leftMap;
    public byte[] rightMap;
    public byte[] revealMap;
    public boolean drawBanner;
    /**
     * 3 while idle. It becomes 1 when the level starts running and 2 once more than 1000 ms of
     * frameTime have passed.
     */
    public byte warmupState;
    public long warmupStart;        
    /**
     * The level.scoredSide value already handled, so each score is counted once; it goes back to 0
     * when scoredSide does.
     */
    public int lastHint;
    /**
     * Which side scored last; true means side 2. It picks the banner mode and the map that
     * receives the reveal.
     */
    public boolean rightMode;
    /**
     * Simulated clock handed to level.world.time; it moves forward by frameMs per simulated frame.
     */
    public long frameTime;
    /**
     * While set, paint skips the simulation step but still draws.
     */
    public boolean menuOpen;
    /**
     * When set, the board cells, popups, history rows, best score and lives dots are not drawn.
     */
    public boolean skipShine;
    public Sprite digitSprite;
    public Sprite particleSprite;
    /**
     * Set to 32 on each frame the side's target is active and reset to 0 on a score. A value-3
     * board cell is drawn only while its timer is above 16.
     */
    public byte leftTimer;
    public byte rightTimer;
    /**
     * Frame counter from 0 to 14 that drives the two pulsing rectangles.
     */
    public int pulse;
    /**
     * Whether each of the four enemies is drawn. A crash hides them one by one, and the end of the
     * ending shows them again.
     */
    public boolean[] laneAlive;
    /**
     * Frames of the ending path effect played so far, up to 33.
     */
    public byte endAnim;
    public boolean endingPlaying;
    /**
     * Hero walk index 0..3 into the heroFrames row.
     */
    public byte tick;
    /**
     * One four-frame walk cycle per player direction; the rows share their first frame.
     */
    public byte[][] heroFrames;
    /**
     * Eight rows of three; the reset paths set only the third column, to 127.
     */
    public int[][] hitTable;
    /**
     * Toggles 0 and 1 each frame; it is the column into frameTable.
     */
    public byte animFrame;
    /**
     * Two-frame pairs. Rows 0-3 are the normal frames per direction, rows 4-7 the mode-3 frames,
     * and rows 8-9 the mode-2 frames. Enemies 1, 2 and 3 add 24, 8 and 16 to a normal-mode frame.
     */
    public byte[][] frameTable;
    public SpriteAnimator effects;
    /**
     * Bonus burst state. fxStep grows 0, 3, 6 and then holds, fxFrames counts frames from then on,
     * and fxX is the popup phase.
     */
    public int fxStep;
    public int fxColor;
    public int fxSize;
    public int fxFrames;
    public boolean fxActive;
    public int fxX;
    /**
     * Where the bonus popup was last drawn; it keeps being drawn there while it fades out.
     */
    public int popupX;
    public int popupY;
    /**
     * Bonus value / 400 - 1. A bonus of 1600 gives 3, which requests sound 16.
     */
    public int fxIndex;
    /**
     * Six rows passed to effects.init and effects.paintPath for the ending.
     */
    public byte[][] endPath;
    /**
     * Copy of the stored high score taken when the level loads. It is not updated during play.
     */
    public int bestScore;

    //Конструктор
    public GameScreen()
    {
        byte[] bs = new byte[]{0,1,2,1};
        partChanged = new boolean[]{false, false, false, false, false};
        // Starts true so the first banner draw is a full one.
        redraw = true;                         
        levelIds = new int[5]; 
        elapsedMillis = 0; 
        lastFrameTime = 0; 
        keyState = new KeyState();
        lastKey = 0;
        caughtVibration = 1000;
        bonusVibration = 100;
        fastTargetTime = 500;
        levelParams = 5;
        idStop = 255;
        idGo = 254;
        idPrepare = 253;
        idFinish = 252;
        maxCountA = 60;
        maxCountB = 60;
        countA = 0;
        countB = 0;
        phase = 0;
        pendingFlag = false; 
        titleX = 0;
        titleY = 0;
        fadeStep = 0; 
        lastStateL = 0;
        lastStateA = 0;
        scrollPhase = 0;
        warnLoud = false;
        selectedSound = 32; 
        bonusRevealed = false;
        fastTarget = false;
        bannerY = 0; 
        scoreDrift = 0;
        scoreRise = 0; 
        messageTimer = 75; 
        messageStage = 0; 
        finishStage = 0; 
        levelActive = false;
        itemSpacingA = 13;
        tileSize = 16;
        frameMs = 60;
        rowY = 110;
        leftFlashTimer = 0; 
        rightFlashTimer = 0; 
        exitRequested = false;
        justResumed = false;
        pauseX = 360;
        unusedA = 30;
        idleHue = 200;
        cellSize = 6;
        startX = 54;
        endX = 170;
        boardTop = 0;
        offsetX = 0;
        scaleFixed = 0;
        leftPadA = 15;
        padB = 46;
        padC = 12;
        padD = 43;
        padE = 9;
        padF = 40;
        hudA = 100;
        hudB = 10;	
        hudC = 97;
        hudD = 65;
        hudE = 120;
        hudF = 220;
        hudG = 10;
        hudH = 86;
        hudI = 25;
        // With the constructor's tileSize of 16 these are -16 and 146; startLevel recomputes them
        // for its own tileSize.
        clipLeft = -tileSize;
        clipRight = 130 + tileSize;
        tileSprite = null;
        targetSprite = null;            
        actorSprite = null;          
        pauseIcon = null;            
        extraSprites = new Sprite[3];                    
        laneState = new byte[]{0,0,0,0};                            
        banner = null;
        level = null;                
        dotImage = null;       
        pelletImage = null;      
        leftHistory = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1};                          
        rightHistory = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1};                           
        // Markers start at their home positions, so the easing in paint has nothing to do at
        // first.
        leftMarkerX = startX; 
        rightMarkerX = endX; 
        leftCount = 0;     
        rightCount = 0;     
        leftActive = false;
        rightActive = false;		
        leftBlink = 0;
        rightBlink = 0;				
        blinkLimit = 3;
        spriteCache = new Sprite[2];
        drawBanner = true;
        warmupState = 3;
        warmupStart = 0;
        rightMode = false;
        lastHint = 0;
        menuOpen = false;
        frameTime = 0;                     
        digitSprite = null;                     
        particleSprite = null;                        
        leftTimer = 0;                        
        rightTimer = 0;
        skipShine = false;	
        pulse = 0;                               
        laneAlive = new boolean[]{true,true,true,true};                            
        endAnim = 0;                                 
        endingPlaying = false;
        tick = 0;
        animFrame = 0;
        heroFrames = new byte[][] {{40,41,42,41}, {40,45,46,45}, {40,43,44,43}, {40,47,48,47}};
        // Filled with zeros; the third column gets 127 only on the reset paths.
        hitTable = new int[8][3]; 
        frameTable = new byte[][] {{0,1}, {4,5}, {2,3}, {6,7}, {36,36}, {38,38}, {37,37}, {39,39}, {32,33}, {34,35}};
        // Created once here. startLevel fills its data and the ending and bonus code draw with it.
        effects = new SpriteAnimator(); 
        fxStep = 0;  
        fxColor = 80; 
        fxSize = 16; 
        fxFrames = 0; 
        fxActive = false; 
        fxX = 0; 
        popupX = 0; 
        popupY = 0; 
        fxIndex = 0; 
        endPath = new byte[][] {{0,0,10,3,4,8}, {0,0,7,5,4,8},{0,0,4,-7,4,8},{0,0,-10,3,4,8},{0,0,-5,-8,4,8},{0,0,-8,4,4,8}}; 
    }

    //Выбрать индекс, если его приоритет не ниже текущего
    public final void requestSound(int index)
    {
        // A request wins when its priority is at least the current one, so on a tie the later
        // caller in paint keeps the slot.
        if(App.soundPriority[index] >= App.soundPriority[selectedSound])
            selectedSound = index;
    }

    //Сбросить индекс, если он выбран сейчас
    public final void releaseSound(int index)
    {
        // Only the sound that holds the slot is cleared; a release for any other index does
        // nothing.
        if(selectedSound == index)
            selectedSound = 32;
    }

    //Отметить достижения по итогам игры
    public final void updateAchievements()
    {
        //Сброс признаков достижений текущей игры
        for(int i = 0; i < 12; i++)
            App.sessionAwards[i] = 0;
        //Счет больше 200000
        if(level.score > 200000L)
        {
            // awards keeps flags across games, while sessionAwards, cleared above, marks only what
            // this game earned.
            App.awards[0] = 1;
            App.sessionAwards[0] = 1;
        }
        //Счет больше 400000
        if(level.score > 400000L)
        {
            App.awards[1] = 1;
            App.sessionAwards[1] = 1;
        }
        //Время уровня истекло
        if((level.timeLimit - elapsedMillis) / 1000L <= 0L)
        {
            // Integer division makes this true once less than one whole second is left; 999 ms
            // remaining gives 0. The slot depends on the level, so levelIndex 3 sets slot 5.
            App.awards[2 + App.levelIndex] = 1;
            App.sessionAwards[2 + App.levelIndex] = 1;
        }
        if(bonusRevealed)
        {
            App.awards[8] = 1;
            App.sessionAwards[8] = 1;
        }
        if(fastTarget) 
        {
            App.awards[9] = 1;
            App.sessionAwards[9] = 1;
        }
        // Either side's count is enough. Counts are capped at 21, so both thresholds can be
        // reached.
        if(leftCount > 8 || rightCount > 8)
        {
            App.awards[10] = 1;
            App.sessionAwards[10] = 1;
        }
        if(leftCount > 20 || rightCount > 20)
        {
            App.awards[11] = 1;
            App.sessionAwards[11] = 1;
        }
    }

    //Загрузить необходимые для игры данные
    public final void startLevel()
    {
        // An exception stops loading at that point and is only printed, so any fields after that
        // step stay null.
        try
        {
            //Размеры и смещения для экрана
            selectedSound = 32;
            // These layout values replace the constructor defaults; paint uses these smaller
            // sizes.
            tileSize = 6;
            itemSpacingA = 7;
            cellSize = 2;
            startX = 34;
            endX = 86;
            boardTop = 23;
            offsetX = 4;
            scaleFixed = 256;
            leftPadA = 8;
            padB = 13;
            padC = 7;
            padD = 12;
            padE = 5;
            padF = 10;
            //
            hudA = 46;
            hudB = 13;
            hudC = 77;
            hudD = 65;
            hudE = 120;
            hudF = 123;
            hudG = 13;
            hudH = 57;
            hudI = 13;
            //
            App.loadStep++;            
            // Loads resource group 1 entries 207-209; paint later reads texts 207, 208 and 209,
            // and the intro end unloads 207 and 208.
            App.loadResources(new int[]{207, 208, 209}, 1);
            // Each request or release is followed by processLoading so it takes effect before the
            // next getImage or getData.
            App.processLoading();
            App.loadStep++;            
            App.loadStep++;            
            App.loadStep++;            
            //
            clipLeft = -tileSize;            
            clipRight = tileSize + 130;
            laneState[0] = -1;
            laneState[1] = -1;
            laneState[2] = -1;
            laneState[3] = -1;            
            App.loadStep++;            
            //
            App.requestResource(45, 1);
            App.processLoading();            
            effects.data = App.getData(45);            
            effects.init(endPath);            
            App.releaseResource(45, 1);            
            App.processLoading();            
            App.loadStep++;            
            //
            banner = new ScrollingBanner();            
            // The level id comes from levelIds[0]; applyParams and speedScale are set before any
            // track data is loaded.
            level = new Level(levelIds[0]);
            level.applyParams(levelParams);
            level.speedScale = 17;            
            App.loadStep++;            
            //
            App.requestResource(31, 2);
            App.processLoading();            
            App.loadStep++;            
            // Particle frames are 4 by 4 pixels.
            particleSprite = new Sprite(App.getImage(31), 4, 4);            
            App.releaseResource(31, 2);            
            App.loadStep++;            
            //
            frameTime = System.currentTimeMillis();            
            App.loadStep++;            
            level.setScreenSize(240, 320);
            // The track must load before startPosition is read and before the two layers are
            // filled; the same order is used in restartLevel.
            level.track.load(App.levelIndex, level);
            level.scrollY = level.track.startPosition;
            level.scrollX = 0;
            level.track.loadLayer(level.leftLayer, 29, 15, level.leftLayerData);
            level.track.loadLayer(level.rightLayer, 29, 15, level.rightLayerData);
            // Baseline for the change check in paint, so the first frame compares against the
            // loaded states.
            lastStateL = level.leftState;
            lastStateA = level.rightState;
            level.resetSides(true, true);
            level.start(App.levelIndex);
            App.loadStep++;            
            //
            App.requestResource(42, 2);
            App.processLoading();            
            // Digit frames are 4 by 7 pixels and are used for every number and popup.
            digitSprite = new Sprite(App.getImage(42), 4, 7);
            App.requestResource(43, 2);            
            App.releaseResource(42, 2);            
            App.processLoading();            
            App.loadStep++;            
            App.releaseResource(43, 2);            
            //
            App.requestResource(2, 2);
            App.processLoading();            
            // Target frames use tileSize, so they match the board scale set above.
            targetSprite = new Sprite(App.getImage(2), tileSize, tileSize);            
            App.releaseResource(2, 2);            
            App.processLoading();            
            //
            App.requestResource(11, 2);            
            App.processLoading();            
            // Pause icon frames are 10 by 9 pixels.
            pauseIcon = new Sprite(App.getImage(11), 10, 9);
            App.releaseResource(11, 2);
            App.processLoading();
            App.loadStep++;            
            //
            App.requestResource(32, 2);
            App.requestResource(33, 2);            
            App.processLoading();            
            dotImage = App.getImage(32);
            pelletImage = App.getImage(33);
            App.releaseResource(32, 2);
            App.releaseResource(33, 2);
            App.processLoading();
            //
            App.requestResource(30, 2);
            App.processLoading();            
            // Shared sprite for the enemies, the hero and the lives dots.
            actorSprite = new Sprite(App.getImage(30), tileSize, tileSize);            
            App.releaseResource(30, 2);            
            App.processLoading();            
            App.loadStep++;            
            //Настроить бегущую строку
            banner.bandedColors = pendingFlag;            
            banner.setScrollPosition(0, 0);      
            banner.start(false, 5, 0);
            banner.setHue(idleHue);            
            App.loadStep++;            
            //
            mapRows = 58;
            mapCols = 60;
            mapSize = mapRows * 2;
            leftMap = new byte[435];
            rightMap = new byte[435];
            revealMap = new byte[435];
            App.loadStep++;                
            //
            leftMap = level.track.getMap(245 + level.leftVariant);
            rightMap = level.track.getMap(258 + level.rightVariant);
            App.loadStep++;    
            banner.setRange(46, 71);
            // Sized to the 130-pixel drawing area used everywhere in paint.
            banner.init(130, 130, 5, 6, 0);
            App.loadStep++;    
            //
            App.requestResource(0, 2);
            App.processLoading();            
            // Tile frames are 4 by 4 pixels; drawBanner uses this sprite.
            tileSprite = new Sprite(App.getImage(0), 4, 4);
            App.releaseResource(0, 2);
            App.processLoading();            
            App.loadStep++;            
            //
            bestScore = App.highScores[App.levelIndex];
            lastHint = 0;                
            App.loadStep++;            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    //Освобождает ресурсы, сохраняет результаты игры и очищает параметры
    public final void releaseResources()
    {
        // Score and achievements are saved only when a level exists, and before it is released,
        // since both read level.score.
        if(level != null)
        {
            //Сохранить результат, если он лучше
            if(App.highScores[App.levelIndex] < level.score)
                App.highScores[App.levelIndex] = (int)level.score;
            updateAchievements();
        }
        App.loadStep++;            
        targetSprite = null;           
        actorSprite = null;
        if(banner != null)          
            banner.release();        
        if(level != null)           
            level.release();        
        banner = null;               
        level = null;                 
        dotImage = null;       
        pelletImage = null;     
        spriteCache[0] = null;        
        spriteCache[1] = null;
        App.loadStep++;            
        leftMap = null;
        rightMap = null;
        revealMap = null;
        digitSprite = null;       
        App.loadStep++;            
        particleSprite = null;       
        extraSprites[0] = null;
        extraSprites[1] = null;
        extraSprites[2] = null;
        App.loadStep++;            
        levelActive = true;
        background = null;
        tileSprite = null;
        effects = null;
        try
        {
            // A hint to the runtime after dropping the large references; any failure is ignored.
            System.gc(); 
        } catch(Exception ex){
        }
        //Привод в исходное состояние
        App.loadStep++;            
        bonusRevealed = false;           
        fastTarget = false;          
        leftFlashTimer = 0;         
        rightFlashTimer = 0;        
        //
        laneAlive[0] = true;        
        laneAlive[1] = true;       
        laneAlive[2] = true;         
        laneAlive[3] = true;        
        //
        laneState[0] = -1;        
        laneState[1] = -1;      
        laneState[2] = -1;       
        laneState[3] = -1;       
        //
        scoreRise = 0;              
        scoreDrift = 0;            
        bannerY = 0;           
        messageTimer = 75;         
        messageStage = 0;           
        finishStage = 0;          
        App.loadStep++;            
        //
        levelActive = false;
        countA = 0;               
        countB = 0;                 
        phase = 0;                  
        pendingFlag = false;        
        titleX = 0;	               
        titleY = 0;	                
        fadeStep = 0;               
        leftMarkerX = startX; 
        rightMarkerX = endX; 
        leftCount = 0;    
        rightCount = 0;  
        leftActive = false;	
        rightActive = false;		
        leftBlink = 0;				
        rightBlink = 0;			
        drawBanner = true; 
        warmupState = 3; 
        warmupStart = 0; 
        rightMode = false; 
        menuOpen = false; 
        skipShine = false; 
        pulse = 0; 
        endAnim = 0; 
        endingPlaying = false; 
        tick = 0; 
        animFrame = 0; 
        fxStep = 0; 
        fxColor = 80; 
        fxSize = 16; 
        fxFrames = 0; 
        fxActive = false; 
        fxX = 0; 
        popupX = 0; 
        popupY = 0; 
        fxIndex = 0; 
        App.loadStep++;            
        //
        leftHistory = null;             
        leftHistory = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1};                            
        rightHistory = null;            
        rightHistory = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1};                     
        laneAlive = new boolean[]{true,true,true,true};                          
        heroFrames = new byte[][] {{40,41,42,41}, {40,45,46,45}, {40,43,44,43}, {40,47,48,47}};
        frameTable = new byte[][] {{0,1}, {4,5}, {2,3}, {6,7}, {36,36}, {38,38}, {37,37}, {39,39}, {32,33}, {34,35}};
        endPath = new byte[][] {{0,0,10,3,4,8}, {0,0,7,5,4,8}, {0,0,4,-7,4,8}, {0,0,-10,3,4,8}, {0,0,-5,-8,4,8},{0,0,-8,4,4,8}};
        // Only the third column of each row is reset.
        for(int i = 0; i < 8; i++)
            hitTable[i][2] = 127; 
        App.loadStep++;            
        //Выгрузить ресурсы
        App.unloadResources(new int[]{78, 79, 80, 81, 82, 83, 84, 85, 86, 87}, 2);
        App.unloadResources(new int[]{App.resourceBase[App.resourceSet], App.resourceBase[App.resourceSet] + 1, App.resourceBase[App.resourceSet] + 2}, 2);
        App.unloadResources(new int[]{207, 208, 209}, 1);
        App.unloadResources(new int[]{54, 55, 56}, 2);
        App.unloadResources(new int[]{52, 53}, 2);
        App.releaseResource(45, 1);
        App.unloadResources(new int[]{34, 35, 36, 37, 38, 39, 40, 41}, 2);
        App.releaseResource(31, 2);
        App.releaseResource(1, 2);
        App.releaseResource(44, 2);
        App.releaseResource(43, 2);
        App.releaseResource(42, 2);
        App.releaseResource(2, 2);
        App.releaseResource(11, 2);
        App.releaseResource(32, 2);
        App.releaseResource(33, 2);
        App.releaseResource(30, 2);
        App.releaseResource(29, 2);
        App.releaseResource(0, 2);
    }

    //Сбросить в исходное состояние игровые параметры
    public final void restartLevel()
    {
        // Zero lets the first score of the new try be handled.
        lastHint = 0;                            
        // 127 in both lastKey and keyState.direction means no stale key reaches level.update.
        lastKey = 127;
        keyState.direction = 127;
        bonusRevealed = false;              
        fastTarget = false;           
        leftFlashTimer = 0;          
        rightFlashTimer = 0;         
        //
        laneAlive[0] = true;         
        laneAlive[1] = true;        
        laneAlive[2] = true;         
        laneAlive[3] = true;         
        //
        laneState[0] = -1;         
        laneState[1] = -1;        
        laneState[2] = -1;      
        laneState[3] = -1;        
        //
        scoreRise = 0;               
        scoreDrift = 0;             
        bannerY = 0;           
        messageTimer = 75;          
        messageStage = 0;           
        finishStage = 0;          
        //
        levelActive = false;          
        countA = 0;               
        countB = 0;                 
        phase = 0;                  
        pendingFlag = false;        
        titleX = 0;	                
        titleY = 0;	                
        fadeStep = 0;                
        leftMarkerX = startX;  
        rightMarkerX = endX; 
        leftCount = 0;      
        rightCount = 0;      
        leftActive = false;		
        rightActive = false;		
        leftBlink = 0;				
        rightBlink = 0;				
        warmupState = 3;
        warmupStart = 0; 
        rightMode = false;
        menuOpen = false;
        skipShine = false;
        pulse = 0;
        endAnim = 0;                                 
        endingPlaying = false;     
        tick = 0; 
        animFrame = 0; 
        //
        fxStep = 0;  
        fxColor = 80; 
        fxSize = 16; 
        fxFrames = 0; 
        fxActive = false; 
        fxX = 0; 
        popupX = 0; 
        popupY = 0; 
        fxIndex = 0; 
        //
        leftHistory = null;              
        leftHistory = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1};         
        rightHistory = null;            
        rightHistory = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1};                           
        laneAlive = new boolean[]{true,true,true,true};                          
        heroFrames = new byte[][] {{40,41,42,41}, {40,45,46,45}, {40,43,44,43}, {40,47,48,47}};
        frameTable = new byte[][] {{0,1}, {4,5}, {2,3}, {6,7}, {36,36}, {38,38}, {37,37}, {39,39}, {32,33}, {34,35}};
        endPath = new byte[][] {{0,0,10,3,4,8}, {0,0,7,5,4,8}, {0,0,4,-7,4,8}, {0,0,-10,3,4,8}, {0,0,-5,-8,4,8},{0,0,-8,4,4,8}};
        for(int i = 0; i < 8; i++)
            hitTable[i][2] = 127;  
        //Перезагрузка уровня
        level.reset(false);
        level.reset(true);
        level.setLevelId(levelIds[0]);
        level.applyParams(levelParams);
        level.setScreenSize(240, 320);
        level.track.load(App.levelIndex, level);
        level.scrollY = level.track.startPosition;
        level.scrollX = 0;
        level.track.loadLayer(level.leftLayer, 29, 15, level.leftLayerData);
        level.track.loadLayer(level.rightLayer, 29, 15, level.rightLayerData);
        lastStateL = level.leftState;
        lastStateA = level.rightState;
        level.resetSides(true, true);
        level.start(App.levelIndex);
        //
        leftMap = level.track.getMap(245 + level.leftVariant);
        rightMap = level.track.getMap(258 + level.rightVariant);
        revealMap = new byte[435];
        try {
            // Reloaded because the intro end unloads texts 207 and 208, and the new intro draws
            // them again. Failures are ignored.
            App.loadResources(new int[]{207, 208, 209}, 1);
            App.processLoading();
        } catch(Exception ex) { }
        //
        frameTime = System.currentTimeMillis();    
        level.running = false;
        //
        if(banner != null)
        {
            // Stops the banner and switches it through modes 0, 3 and 4 in that order.
            banner.animating = false;
            banner.pauseCounter = 0;
            banner.setMode(0);
            banner.setMode(3);
            banner.setMode(4);
        }
        //
        partChanged[0] = false;
        partChanged[1] = false;
        partChanged[2] = false;
        partChanged[3] = false;
        partChanged[4] = false;
        redraw = true;
    }

    //Отрисовать игровой экран
    public final void paint(Graphics gfx) 
    {
        int bodyX;
        int bodyY;
        int rowSpan;   //ширина развертки поля (в пикселах)
        int frameNext; //номер кадра героя
        int remaining;
        int frame;
        boolean loopFlag;
        boolean playing;

        // With sound off the slot is cleared first, but requests later in this frame can still
        // fill it.
        selectedSound = App.isSoundOff() ? 32 : selectedSound;
        if(!menuOpen)
        {
            if(levelActive)
            {
                try
                {
                    // Only phase 0 simulates; phases 1 and 2 freeze the level while the end
                    // sequence draws.
                    if(phase == 0)
                    {
                        level.prepareFrame();  
                        // A key is applied only in state 0 and only when its direction differs
                        // from the last one applied; pressed is cleared after use.
                        if(level.state == 0 && keyState.direction != lastKey)
                        {
                            level.update(keyState);
                            lastKey = (byte)keyState.direction;
                            keyState.pressed = 0;
                        }
                        //Число шагов расчета зависит от скорости
                        remaining = level.speed * frameMs / 8000 + 1;
                        if(remaining < level.steps)
                            remaining = level.steps;
                        for(int i = 0; i < remaining; i++)
                        {
                            // Each substep gives the world its previous and current time so the
                            // update can measure the step.
                            level.world.previousTime = level.world.time;
                            level.world.time = frameTime;
                            level.update(null);
                            // Integer division: with 8 steps each adds 60 / 8 = 7 ms, 56 ms in all
                            // for this frame.
                            frameTime += frameMs / remaining;
                        }
                        level.steps = remaining;
                        level.finishFrame(frameMs);
                        // After the menu closes, the paused time is not added; only the timestamp
                        // is refreshed.
                        if(!justResumed)
                            elapsedMillis += System.currentTimeMillis() - lastFrameTime;
                        lastFrameTime = System.currentTimeMillis();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            else
            {
                // During the intro the world clock is pinned and elapsed time stays at zero, so
                // the countdown starts full.
                level.world.time = frameTime;
                elapsedMillis = 0;
                lastFrameTime = System.currentTimeMillis(); 
            }
        }

        //Время пробной версии истекло
        if(App.trialMode && elapsedMillis > App.trialTime)
        {
            App.trialExpired = true;
            App.requestResource(App.trialResources[20], 0);
            updateAchievements();
            //Сохранить результат, если он лучше
            if(App.highScores[App.levelIndex] < level.score)
                App.highScores[App.levelIndex] = (int)level.score;
            App.endTrial();
        }

        //При истечении времени уровня перейти к завершению
        remaining = (int)((level.timeLimit - elapsedMillis) / 1000L);
        if(remaining == 0 && level.checkpoint > -1 && phase == 0)
        {
            phase = 2;
            level.state = idFinish;
            finishStage = 0;
            // Starting values that the finish stage reduces step by step.
            scoreDrift = 60;
            scoreRise = 30;
        }

        // A change in either side state requests sound 28 and restarts the climb.
        if(lastStateL != level.leftState || 
           lastStateA != level.rightState)
        {
            requestSound(28);
            scrollPhase = 0;
        }
        // When nothing changed and the climb is full, the sound is released and the value held at
        // 24. Otherwise it climbs: chargeRate 100 and frameMs 60 add 6 per frame, so it is full
        // after 4 frames.
        if(lastStateL == level.leftState && 
           lastStateA == level.rightState && scrollPhase >= 24)
        {
            releaseSound(28);
            scrollPhase = 24;
        }
        else
        {
            requestSound(28);
            int nextPhase = scrollPhase + level.player.chargeRate * frameMs / 1000;
            scrollPhase = nextPhase < 24 ? nextPhase : 24;
        }
        lastStateL = level.leftState;
        lastStateA = level.rightState;

        // Wrap width; popups and target checks are repeated at x + rowSpan.
        rowSpan = mapSize;
        banner.setScrollPosition(58, 0);
        
        playing = level.running;
        if(playing)
        {
            // Flag 0 follows running, so the banner redraws once when the level starts or stops.
            if(partChanged[0] == false)
            {
                partChanged[0] = true;
                redraw = true;
            }
            // Sound 21 plays while running, except in state 1.
            if(level.state != 1)
                requestSound(21);
            // Three seconds after powerTime the banner hue goes to 0; when not running it returns
            // to idleHue.
            if(level.currentTime - level.powerTime >= 3000L)
                banner.setHue(0);
            // warmupState 3 becomes 1 when running starts and 2 after more than 1000 ms of
            // frameTime.
            if(warmupState == 3)
            {
                warmupState = 1;
                warmupStart = frameTime;
            }
            if(warmupState == 1 && frameTime - warmupStart > 1000L)
                warmupState = 2;
        }
        else
        {
            if(partChanged[0] == true)
            {
                partChanged[0] = false;
                redraw = true;
            }
            releaseSound(21);
            banner.setHue(idleHue);
            warmupState = 3;
        }                            
        // Each new nonzero scoredSide is handled once; lastHint blocks repeats until scoredSide
        // returns to 0.
        if(level.scoredSide != 0 && 
           lastHint != level.scoredSide)
        {
            lastHint = level.scoredSide;     
            requestSound(26);
            remaining = 0;
            // Side 1 selects the left reveal map and shifts the left history. Slots 2..0 move into
            // 3..1, then slot 0 is raised, capped at 21. From all -1, the first score gives {0,
            // -1, ...} and the second gives {1, 0, ...}.
            if(level.scoredSide == 1)
            {
                rightMode = false;
                remaining = 245 + level.leftVariant;
                //Сдвинуть историю и увеличить последний счетчик
                for(int i = 3; i > 0; i--)
                    leftHistory[i] = leftHistory[i - 1];
                if(leftHistory[0] < 21)
                    leftHistory[0]++;
                // Pushes the opposite marker row one tile inward; paint eases it back one pixel
                // per frame.
                rightMarkerX = endX - tileSize;
                if(leftCount < 21)
                    leftCount++;
                leftActive = false;
                leftTimer = 0;
                // Starts the 24-frame score popup for this side.
                leftFlashTimer = 24;
                if(partChanged[3] == false)
                {
                    partChanged[3] = true;
                    redraw = true;
                }
            }
            if(level.scoredSide == 2)
            {
                rightMode = true;
                remaining = 258 + level.rightVariant;
                //Сдвинуть историю и увеличить последний счетчик
                for(int i = 3; i > 0; i--)
                    rightHistory[i] = rightHistory[i - 1];
                if(rightHistory[0] < 21)
                    rightHistory[0]++;
                leftMarkerX = startX + tileSize;
                if(rightCount < 21)
                    rightCount++;
                rightActive = false;
                rightTimer = 0;
                rightFlashTimer = 24;
                if(partChanged[4] == false)
                {
                    partChanged[4] = true;
                    redraw = true;
                }
            }
            // Fetched from the id chosen above; if scoredSide was neither 1 nor 2, the id stays 0.
            revealMap = level.track.getMap(remaining);

            if(rightMode)
            {            	
                banner.setMode(4);
                // This copies into the existing map array, so rightMap and leftMap must be at least
                // as long as the fetched map. Clearing flags 2 and 4, or 1 and 3, lets the next
                // true setting request a redraw again.
                System.arraycopy(revealMap, 0, rightMap, 0, revealMap.length);
                partChanged[2] = false;
                partChanged[4] = false;
                redraw = true;
            }
            else
            {
                banner.setMode(3);
                System.arraycopy(revealMap, 0, leftMap, 0, revealMap.length);
                partChanged[1] = false;
                partChanged[3] = false;
                redraw = true;
            }
        }
        else if(level.scoredSide == 0)
        {
            lastHint = 0; 
        }        
        // A side's target activates when the level reports that side in state 0 with count 0; the
        // banner mode and flag 1 or 2 follow.
        if(level.leftState == 0 && level.leftCount == 0)
        {
            leftActive = true;
            banner.setMode(1);
            if(partChanged[1] == false)
            {
                partChanged[1] = true;
                redraw = true;
            }
        }
        if(level.rightState == 0 && level.rightCount == 0)
        {
            rightActive = true;
            banner.setMode(2);
            if(partChanged[2] == false)
            {
                partChanged[2] = true;
                redraw = true;
            }
        }        
        //Обновить верхнюю линию бегущей строки
        if(level.state >= idFinish)
            redraw = false;
        // (130 - mapSize) >> 1 centres the marker line; with mapSize 116 the offset is 7.
        banner.drawMarkers(gfx, drawBanner, 0, rowSpan, clipLeft, clipRight, mapSize, 
                (130 - mapSize) >> 1, redraw); 
        // A pending score on either side forces the lower lines to redraw even if the upper line
        // did not.
        redraw = !partChanged[3] && !partChanged[4] ? redraw : true;
        if(level.state >= idFinish)
            redraw = false;
        //Обновить нижние линии бегущей строки
        banner.drawBanner(gfx, leftMap, rightMap, revealMap, rightMode, mapRows, mapCols, redraw, tileSprite);
        redraw = false;         
        //Мигание рамок
        int pulseX2 = 2 * pulse;
        gfx.setColor(0, 0, 255 - pulse * 7);      
        gfx.drawRoundRect(-10, 15 + pulse, 150, 100 - pulseX2, 10, 10);
        gfx.setColor(0, 0, 155 - pulse * 7);      
        gfx.drawRoundRect(-10, 30 + pulse, 150, 70 - pulseX2, 10, 10);
        pulse = pulse < 14 ? pulse + 1 : 0;

        if(!skipShine)
        {
            // Cells are read row by row, 29 rows of 57 cells, so level.cells must hold at least
            // 1653 entries. Any exception ends the board drawing but not the frame.
            int cellIndex = 0;
            try
            {
                //Отрисовать отмеченные клетки поля
                for(int i = 0; i < 29; i++)
                { 	
                    for(int j = 0; j < 57; j++)
                    {
                        byte cell = level.cells[cellIndex];
                        // Bit 0x40 marks a cell to draw; masking with 0xbf clears it and leaves
                        // the kind value 1, 2 or 3.
                        if((cell & 0x40) != 0)
                        {
                            cell = (byte)(cell & 0xbf);
                            if(cell == 1)
                                gfx.drawImage(dotImage, cellSize * j + leftPadA, cellSize * i + boardTop + padB, 0);
                            if(cell == 2)                           
                                gfx.drawImage(pelletImage, cellSize * j + padC, cellSize * i + boardTop + padD, 0);
                            if(cell == 3)
                            {
                                bodyX = cellSize * j + padE;
                                bodyY = cellSize * i + boardTop + padF;
                                // Columns past 29 use the left count and timer, the rest the right
                                // ones.
                                if(j > 29)
                                {
                                    targetSprite.setFrame(leftCount);
                                    targetSprite.setPosition(bodyX, bodyY);
                                    if(leftTimer > 16)
                                        targetSprite.paint(gfx);
                                }
                                else
                                {
                                    targetSprite.setFrame(rightCount);
                                    targetSprite.setPosition(bodyX, bodyY);
                                    if(rightTimer > 16)
                                        targetSprite.paint(gfx);
                                }
                            }
                        }
                        cellIndex++;
                    }                	
                }                 
            }     
            catch(Exception e)
            {
                e.printStackTrace();
            }                 
            if(leftFlashTimer > 0)
            {
                // The left popup sits at board column 34, row 14, the same cell that the left
                // target checks use.
                bodyX = cellSize * 34 + padE;
                bodyY = cellSize * 14 + boardTop + padF;
                // Rises then falls over the 24 frames: a timer of 20 gives 4, 13 gives 11, 12
                // gives 12 and 8 gives 8.
                remaining = leftFlashTimer > 12 ? 24 - leftFlashTimer : leftFlashTimer;
                // Drawn at both x and x + rowSpan so it shows on whichever copy of the wrapped
                // board is visible.
                if(bodyX > clipLeft + tileSize && 
                   bodyX < clipRight - tileSize)
                    App.drawPopup(gfx, bodyX, bodyY, remaining, (int)level.pointsValue, digitSprite, 0);
                if(bodyX + rowSpan > clipLeft + tileSize && 
                   bodyX + rowSpan < clipRight - tileSize) 
                    App.drawPopup(gfx, bodyX + rowSpan, bodyY, remaining, (int)level.pointsValue, digitSprite, 0); 
                leftFlashTimer--;   
            }

            if(rightFlashTimer > 0)
            {
                // The right popup sits at board column 22, row 14.
                bodyX = cellSize * 22 + padE;
                bodyY = cellSize * 14 + boardTop + padF;
                remaining = rightFlashTimer > 12 ? 24 - rightFlashTimer : rightFlashTimer;                
                if(bodyX > clipLeft + tileSize &&
                   bodyX < clipRight - tileSize) 
                    App.drawPopup(gfx, bodyX, bodyY, remaining, (int)level.pointsValue, digitSprite, 0);
                if(bodyX + rowSpan > clipLeft + tileSize && 
                   bodyX + rowSpan < clipRight - tileSize)
                    App.drawPopup(gfx, bodyX + rowSpan, bodyY, remaining, (int)level.pointsValue, digitSprite, 0);
                rightFlashTimer--;                
            }
                        
            //Вернуть отметки на исходные позиции
            if(leftMarkerX > startX)
                leftMarkerX--;
            if(rightMarkerX < endX)
                rightMarkerX++;
            // The right history is drawn starting at leftMarkerX and going left one tile per slot;
            // the left history starts at rightMarkerX and goes right.
            int xPos = leftMarkerX;
            for(int i = 0; i <= 3; i++)
            {
                if(rightHistory[i] != -1)
                {
                    targetSprite.setFrame(rightHistory[i]);
                    targetSprite.setPosition(xPos, rowY);
                    targetSprite.paint(gfx);
                }
                xPos -= tileSize;
            }            
            xPos = rightMarkerX;
            for(int i = 0; i <= 3; i++)
            {                           
                if(leftHistory[i] != -1)
                {
                    targetSprite.setFrame(leftHistory[i]);
                    targetSprite.setPosition(xPos, rowY);
                    targetSprite.paint(gfx);
                }
                xPos += tileSize;
            }
            // Best score drawn with 7 digits.
            App.drawNumber(gfx, hudF, hudG, bestScore, 7, digitSprite, 0, true);

            //Точки: не более трех рядов по 5 штук
            int dots = level.player.lives;
            int dotRows = dots / 5;
            if(dots % 5 != 0)
                dotRows++;
            if(dotRows > 3)
            {
                dots -= (dotRows - 3) * 5;
                dotRows = 3;
            }
            // With spacing 7 this is 65 - (14 + 3) = 48, so five dots at 7-pixel steps sit around
            // x 65.
            int dotStartX = 65 - (2 * itemSpacingA + (itemSpacingA >> 1));
            int dotX = dotStartX;
            // For 3 rows and tileSize 6: 125 - 12 + (12 >> 1) = 119 for the bottom row, with the
            // next rows at 112 and 105.
            int dotY = 125 - (tileSize << 1) + ((dotRows - 1) * tileSize >> 1);
            actorSprite.setFrame(58);
            for(int i = dotRows; i > 0; i--)
            {          	  
                for(int k = 0; k < 5 && dots > 0; dots--, k++)
                {
                    actorSprite.setPosition(dotX, dotY);
                    actorSprite.paint(gfx);  
                    dotX += itemSpacingA;
                }
                dotY -= itemSpacingA;
                dotX = dotStartX;
            }
        }
        
        warnLoud = false;
        loopFlag = false;
        //Противник 0
        int laneX0 = (((level.enemies[0].x + level.world.offsetX) << 10) * scaleFixed >> 20) + offsetX;
        int laneY0 = ((level.enemies[0].y + level.world.offsetY) << 10) * scaleFixed >> 20;
        if(laneAlive[0])
        {        	
            // Mode 2 uses row 9 for kind 1 within 3000 of powerTime and row 8 otherwise. Mode 3
            // uses rows 4-7 by direction and raises warnLoud. Any other mode uses the direction
            // row.
            if(level.enemyAi[0].mode == 2)
            {
                if(level.enemies[0].kind == 1)
                { 
                    if(level.currentTime - level.powerTime < 3000L)
                        frame = frameTable[9][animFrame];
                    else 
                        frame = frameTable[8][animFrame];
                }
                else 
                    frame = frameTable[8][animFrame];               
                loopFlag = false;
            }
            else
            {
                loopFlag = level.enemyAi[0].mode == 3;
                if(loopFlag)
                    frame = frameTable[level.enemyAi[0].direction + 4][animFrame];
                else 
                    frame = frameTable[level.enemyAi[0].direction][animFrame];
            }
            actorSprite.setFrame(frame);                
            // Drawn only when x lies strictly between the clip bounds.
            if(laneX0 > clipLeft && 
               laneX0 < clipRight)
            {
                actorSprite.setPosition(laneX0, laneY0 + boardTop);
                actorSprite.paint(gfx);
            }
        } 
        warnLoud = loopFlag ? true : warnLoud;
        //Противник 1
        int laneX1 = (((level.enemies[1].x + level.world.offsetX) << 10) * scaleFixed >> 20) + offsetX;
        int laneY1 = ((level.enemies[1].y + level.world.offsetY) << 10) * scaleFixed >> 20;
        if(laneAlive[1])
        {
            if(level.enemyAi[1].mode == 2)
            {
                if(level.enemies[1].kind == 1)
                {
                    if(level.currentTime - level.powerTime < 3000L)
                        frame = frameTable[9][animFrame];
                    else 
                        frame = frameTable[8][animFrame];
                }
                else 
                    frame = frameTable[8][animFrame];
                loopFlag = false;
            }
            else
            {
                loopFlag = level.enemyAi[1].mode == 3;
                if(loopFlag)
                    frame = frameTable[level.enemyAi[1].direction + 4][animFrame];
                else 
                    frame = 24 + frameTable[level.enemyAi[1].direction][animFrame];
            }                
            actorSprite.setFrame(frame);
            if(laneX1 > clipLeft && 
               laneX1 < clipRight)
            {
                actorSprite.setPosition(laneX1, laneY1 + boardTop);
                actorSprite.paint(gfx);
            }
        }
        warnLoud = loopFlag ? true : warnLoud;
        //Противник 2
        int laneX2 = (((level.enemies[2].x + level.world.offsetX) << 10) * scaleFixed >> 20) + offsetX;
        int laneY2 = ((level.enemies[2].y + level.world.offsetY) << 10) * scaleFixed >> 20;
        if(laneAlive[2])
        {
            if(level.enemyAi[2].mode == 2)
            {
                if(level.enemies[2].kind == 1)
                {
                    if(level.currentTime - level.powerTime < 3000L)
                        frame = frameTable[9][animFrame];
                    else 
                        frame = frameTable[8][animFrame];
                }
                else 
                    frame = frameTable[8][animFrame];
                loopFlag = false;
            }
            else
            {
                loopFlag = level.enemyAi[2].mode == 3;
                if(loopFlag)
                    frame = frameTable[level.enemyAi[2].direction + 4][animFrame];
                else 
                    frame = 8 + frameTable[level.enemyAi[2].direction][animFrame];
            }
            actorSprite.setFrame(frame);
            if(laneX2 > clipLeft && 
               laneX2 < clipRight)
            {
                actorSprite.setPosition(laneX2, laneY2 + boardTop);
                actorSprite.paint(gfx);
            }
        }
        warnLoud = loopFlag ? true : warnLoud;
        //Противник 3
        int laneX3 = (((level.enemies[3].x + level.world.offsetX) << 10) * scaleFixed >> 20) + offsetX;
        int laneY3 = ((level.enemies[3].y + level.world.offsetY) << 10) * scaleFixed >> 20;
        if(laneAlive[3])
        {
            if(level.enemyAi[3].mode == 2)
            {
                if(level.enemies[3].kind == 1)
                {
                    if(level.currentTime - level.powerTime < 3000L)
                        frame = frameTable[9][animFrame];
                    else 
                        frame = frameTable[8][animFrame];
                }
                else 
                    frame = frameTable[8][animFrame];
                loopFlag = false;
            }
            else
            {
                loopFlag = level.enemyAi[3].mode == 3;
                if(loopFlag)
                    frame = frameTable[level.enemyAi[3].direction + 4][animFrame];
                else 
                    frame = 16 + frameTable[level.enemyAi[3].direction][animFrame];
            }                
            actorSprite.setFrame(frame);
            if(laneX3 > clipLeft && 
               laneX3 < clipRight)
            {
                actorSprite.setPosition(laneX3, laneY3 + boardTop);
                actorSprite.paint(gfx);
            }
        }
        warnLoud = loopFlag ? true : warnLoud;
        // Sound 23 stays requested while any enemy was counted in mode 3 this frame.
        if(warnLoud)
            requestSound(23);
        else
            releaseSound(23);
        
        //Позиция героя на экране
        int heroX = (((level.hero.x + level.world.offsetX) << 10) * scaleFixed >> 20) + offsetX;
        int heroY = ((level.hero.y + level.world.offsetY) << 10) * scaleFixed >> 20;
        // A lap within fastTargetTime during normal play earns award 9 at the end.
        if(level.state == 0 && level.world.lapTime > 0L && level.world.lapTime <= fastTargetTime)
            fastTarget = true;
        if(level.state == 1)
        {
            // The crash counts from crashTimer 21. Counted frame 1 plays sound 24 and vibrates.
            // The hero frame is 47 + counted / 2, so counted 20 gives 57 and sound 25, and
            // anything above 57 shows 60.
            remaining = level.crashTimer > 20 ? level.crashTimer - 20 : 0; 
            if(remaining > 0)
            {
                if(remaining == 1)
                {
                    requestSound(24);
                    App.vibrate(caughtVibration);
                }
                frameNext = 47 + (remaining >> 1);
                if(frameNext == 57)
                    requestSound(25);
                if(frameNext > 57)
                    frameNext = 60;
                // Enemies vanish one per frame from counted frame 4 to 7, and their laneState
                // counters start from -1.
                if(remaining > 3)
                {
                    laneAlive[0] = false;
                    laneState[0]++;
                }
                if(remaining > 4)
                {
                    laneAlive[1] = false;
                    laneState[1]++;
                }
                if(remaining > 5)
                {
                    laneAlive[2] = false;
                    laneState[2]++;
                }
                if(remaining > 6)
                {
                    laneAlive[3] = false;
                    laneState[3]++;
                }
                // Past counted frame 42 the ending path starts once; endingPlaying keeps it from
                // restarting.
                if(remaining > 42 && !endingPlaying)
                {
                    effects.init(endPath);
                    endingPlaying = true;
                    endAnim = 0;
                }
            }
            else 
                frameNext = heroFrames[level.player.direction][tick];
        }
        else
            frameNext = heroFrames[level.player.direction][tick];
        // A return to state 0 cancels the ending and restores the enemies and hitTable.
        if(endingPlaying && level.state == 0)
        {
            endingPlaying = false;
            laneAlive[0] = true;        
            laneAlive[1] = true; 
            laneAlive[2] = true;
            laneAlive[3] = true;
            laneState[0] = -1;
            laneState[1] = -1;
            laneState[2] = -1;
            laneState[3] = -1; 
            hitTable[0][2] = 127;
            hitTable[1][2] = 127;
            hitTable[2][2] = 127;
            hitTable[3][2] = 127; 
            hitTable[4][2] = 127;
            hitTable[5][2] = 127;
            hitTable[6][2] = 127;
            hitTable[7][2] = 127; 
        }
        if(endingPlaying)
        {	        
            // Keys are blocked during the ending.
            lastKey = 127;
            keyState.direction = 127;
            // With lives left, the path plays for 33 frames. Otherwise phase 1 and idGo start the
            // score fade from the HUD score position.
            if(level.player.lives > -1)
            {
                effects.paintPath(gfx, heroX, heroY + boardTop, endPath, particleSprite, 1);
                if(endAnim < 33)
                    endAnim++;
                endingPlaying = endAnim == 33 ? false : endingPlaying;
            }
            else
            {
                phase = 1;
                level.state = idGo;             
                titleX = hudA;                        
                titleY = hudB;
            }
            // When the path finishes, the enemies and hitTable are restored for the next try.
            if(!endingPlaying)
            {
                laneAlive[0] = true;        
                laneAlive[1] = true; 
                laneAlive[2] = true;
                laneAlive[3] = true;
                laneState[0] = -1;
                laneState[1] = -1;
                laneState[2] = -1;
                laneState[3] = -1; 
                hitTable[0][2] = 127;
                hitTable[1][2] = 127;
                hitTable[2][2] = 127;
                hitTable[3][2] = 127; 
                hitTable[4][2] = 127;
                hitTable[5][2] = 127;
                hitTable[6][2] = 127;
                hitTable[7][2] = 127; 
            }
        }
        else
        {
            // The hero is drawn only when no ending is playing.
            actorSprite.setFrame(frameNext);
            actorSprite.setPosition(heroX, heroY + boardTop);
            actorSprite.paint(gfx);
        }
        
        //Кадр анимации героя; при движении анимация останавливается в нужной фазе
        if(levelActive && level.state == 0)
        {
            // While moving, the walk cycle stops on a rest frame: ticks 1 or 3 for directions 2
            // and 3, tick 2 for directions 0 and 1, at once for any other direction. When not
            // moving, it keeps cycling 0..3.
            boolean advance = true;
            if(level.player.moving)
            {
                int dir = level.player.direction;
                if(dir == 2 || dir == 3)
                    advance = tick != 1 && tick != 3;
                else if(dir == 0 || dir == 1)
                    advance = tick != 2;
                else
                    advance = false;
            }
            if(advance)
                tick = tick < 3 ? (byte)(tick + 1) : 0;
        }
        
        animFrame = animFrame < 1 ? (byte)(animFrame + 1) : 0;
        if(level.state == 2)
        {
            // First bonus frame: vibrate, reset the effect and pick a random colour and a size of
            // random(bonus / 200) + 10. A bonus of 1600 gives random(8) + 10.
            if(level.bonus > 0L)
            {
                if(!fxActive)
                {
                    App.vibrate(bonusVibration);
                    effects.reset();
                    fxActive = true;
                    fxStep = 0;
                    fxColor = App.random(255);
                    fxSize = App.random((int)level.bonus / 200) + 10;
                    fxFrames = 2;
                    fxX = 0;
                    if(level.bonus == 3200L)
                        bonusRevealed = true; 
                    fxIndex = (int)level.bonus / 400 - 1;
                    requestSound(13 + fxIndex);
                }
                // fxStep goes 0, 3, 6 and holds; fxFrames starts counting up from the frame that
                // reaches 6.
                fxIndex = (int)level.bonus / 400 - 1;
                popupX = heroX - 8;
                popupY = heroY - 24 + boardTop;
                effects.paintBurst(gfx, heroX + 8, heroY + 8 + boardTop, fxStep, fxSize, fxColor, fxFrames);
                popupY = heroY - 18 + boardTop; 
                App.drawPopup(gfx, popupX, popupY, fxX, (int)level.bonus, digitSprite, 0);
                fxStep = fxStep < 6 ? fxStep + 3 : fxStep;
                fxX = fxX < 6 ? fxX + 3 : fxX;
                fxFrames = fxStep == 6 ? fxFrames + 1 : fxFrames;
            }
        }
        else if(level.bonus > 0L)
        {
            fxActive = false;
            App.drawPopup(gfx, popupX, popupY, fxX, (int)level.bonus, digitSprite, 0);
            fxX = fxX > 0 ? fxX - 2 : fxX;
        } 
        // Everything after this is clipped to the 130 by 130 area.
        gfx.setClip(0, 0, 130, 130);

        if(leftActive)
        {
            // The sound plays only on the first active frame after a score, while leftTimer is
            // still 0; it is then held at 32.
            bodyX = cellSize * 34 + padE;
            boolean onScreen = false;
            if(bodyX > clipLeft + tileSize && 
               bodyX < clipRight - tileSize)
            {
                if(leftTimer == 0) 
                    requestSound(11);
                onScreen = true;
            }
            if(bodyX + rowSpan > clipLeft + tileSize &&
               bodyX + rowSpan < clipRight - tileSize)
            {
                if(leftTimer == 0) 
                    requestSound(11);
                onScreen = true;
            }
            leftTimer = 32;	             
            // The arrow shows while the target is off both wrapped copies and leftBlink is below
            // blinkLimit.
            if(leftBlink < blinkLimit && !onScreen) 
            {
                //Стрелка указывает сторону, где находится отметка
                boolean toLeft = false;
                // The arrow points left when the player is right of column 34. It flips when the
                // distance exceeds 28, because the other way round the wrapped board is shorter:
                // column 5 is 29 away, so it points left.
                if(34 - level.player.column < 0) 
                    toLeft = true;
                if(Math.abs(34 - level.player.column) > 28)
                    toLeft = !toLeft;
                if(!toLeft)
                { 
                    gfx.setColor(255);
                    gfx.drawLine(130 - tileSize, 65 - tileSize, 130 - tileSize, 65 + tileSize);
                    gfx.drawLine(130 - tileSize, 65 - tileSize, 130, 65);
                    gfx.drawLine(130 - tileSize, 65 + tileSize, 130, 65);
                    targetSprite.setFrame(leftCount);
                    targetSprite.setPosition(130 - tileSize - tileSize, 65 - tileSize / 2);
                    targetSprite.paint(gfx);
                }
                else
                {
                    gfx.setColor(255);
                    gfx.drawLine(tileSize, 65 - tileSize, tileSize, 65 + tileSize);
                    gfx.drawLine(tileSize, 65 - tileSize, 0, 65);
                    gfx.drawLine(tileSize, 65 + tileSize, 0, 65);
                    targetSprite.setFrame(leftCount);
                    targetSprite.setPosition(tileSize, 65 - tileSize / 2);
                    targetSprite.paint(gfx);
                }                					      
            }
        }
             
        if(rightActive)
        {    
            bodyX = cellSize * 22 + padE;
            boolean onScreen = false;
            if(bodyX > clipLeft + tileSize && bodyX < clipRight - tileSize)
            {                						        	
                if(rightTimer == 0) 
                    requestSound(11);
                onScreen = true;
            }
            if(bodyX + rowSpan > clipLeft + tileSize && 
               bodyX + rowSpan < clipRight - tileSize)
            {
                if(rightTimer == 0) 
                    requestSound(11);
                onScreen = true;
            }
            rightTimer = 32;
            // This arrow shows when rightBlink has reached blinkLimit, so the two arrows take
            // different parts of the 0..6 blink cycle.
            if(rightBlink >= blinkLimit && !onScreen)
            {                    		
                boolean toLeft = false;
                // Same direction rule as the left arrow, measured from column 22.
                if(22 - level.player.column < 0) 
                    toLeft = true;
                if(Math.abs(22 - level.player.column) > 28)
                    toLeft = !toLeft;
                gfx.setColor(0, 255, 255);
                if(!toLeft)
                {
                    gfx.setColor(255);
                    gfx.drawLine(130 - tileSize, 65 - tileSize, 130 - tileSize, 65 + tileSize);
                    gfx.drawLine(130 - tileSize, 65 - tileSize, 130, 65);
                    gfx.drawLine(130 - tileSize, 65 + tileSize, 130, 65);
                    targetSprite.setFrame(rightCount);
                    targetSprite.setPosition(130 - tileSize - tileSize, 65 - tileSize / 2);
                    targetSprite.paint(gfx);
                }
                else
                {
                    gfx.setColor(255);
                    gfx.drawLine(tileSize, 65 - tileSize, tileSize, 65 + tileSize);
                    gfx.drawLine(tileSize, 65 - tileSize, 0, 65);
                    gfx.drawLine(tileSize, 65 + tileSize, 0, 65);
                    targetSprite.setFrame(rightCount);
                    targetSprite.setPosition(tileSize, 65 - tileSize / 2);
                    targetSprite.paint(gfx);
                }         							   
            }
        }
        // Both blink counters cycle 0..6.
        leftBlink = leftBlink < 6 ? (byte)(leftBlink + 1) : 0;
        rightBlink = rightBlink < 6 ? (byte)(rightBlink + 1) : 0;
        // Countdown in whole seconds, the same value that triggers the finish.
        effects.paintCountdown(gfx, hudH, hudI, (int)((level.timeLimit - elapsedMillis) / 1000L), digitSprite, 0);
        //Сообщение перед началом уровня
        if(!levelActive)
        {
            // During the intro the level state is forced to -1 each frame, so no state branch
            // below runs.
            requestSound(27);
            level.state = -1;
            // For 60 frames text 207 slides in: bannerY starts at 65 and loses a fifteenth each
            // frame, 65 to 61 to 57. Text 208 then shows for the 15 stages after the timer reaches
            // 1.
            if(messageTimer > 1)
                messageTimer--;
            if(messageStage < 15 && messageTimer < 2)
                messageStage++;
            if(messageTimer > 0)
            {               
                if(messageTimer > 15)
                {
                    if(bannerY == 0)
                        bannerY = 65;
                    else
                        bannerY -= bannerY / 15;
                    App.font.drawString(gfx, App.getText(207), 65, 65 + bannerY - 14, 1);
                }
                else if(messageTimer > 1)
                {
                    App.font.drawString(gfx, App.getText(207), 65, 65 + bannerY - 14, 1);
                }
            }
                    
            if(messageTimer < 2)
            {
                // The divisor is at least 1 because messageStage stops at 15; stage 1 adds 50 / 15
                // = 3.
                scoreRise += 50 / (16 - messageStage);
                scoreDrift += 15 / (16 - messageStage);
                App.font.drawString(gfx, App.getText(208), 65, 65 + bannerY - 14, 1);
            }
                    
            // The intro ends on its last stage: the intro resources are unloaded, and the level
            // starts at the current simulated time with the counters ready for the next intro.
            if(messageTimer == 1 && messageStage == 15)
            {
                App.unloadResources(new int[]{App.resourceBase[App.resourceSet], App.resourceBase[App.resourceSet] + 1}, 2);
                App.unloadResources(new int[]{207, 208}, 1);
                try
                {
                    App.processLoading();
                }
                catch(Exception ex){
                }
                level.world.time = frameTime;
                level.start(App.levelIndex);
                levelActive = true;
                level.state = 0;  
                scoreRise = 0;
                scoreDrift = 0;
                bannerY = 0;
                messageTimer = 75;
                messageStage = 0;
            }
        }
        
        // The screen is blanked while the score moves from (hudA, hudB) to (hudC, hudD) over hudE
        // steps. With 46,13 to 77,65 over 120 steps, step 60 gives 46 + 31 * 60 / 120 = 61 and 13
        // + 52 * 60 / 120 = 39. The switch to idStop is checked before the increment, so it
        // happens on the frame after the fade reaches hudE.
        if(level.state == idGo || level.state == idStop)
        {	                
            gfx.setColor(0);
            gfx.fillRect(0, 0, 130, 130);
            level.state = fadeStep == hudE ? idStop : level.state;
            if(fadeStep < hudE)
                fadeStep++;
            titleX = hudA + (hudC - hudA) * fadeStep / hudE;
            titleY = hudB + (hudD - hudB) * fadeStep / hudE;
            App.drawNumber(gfx, titleX, titleY, (int)level.score, 7, digitSprite, 2, false);
        }
        else
        {
            App.drawNumber(gfx, hudA, hudB, (int)level.score, 7, digitSprite, 0, false);
        }        
        if(level.state == idFinish || level.state == idPrepare)
        {
            // After 15 stages the finish becomes idPrepare, which waits maxCountA frames and then
            // moves to idGo.
            level.state = finishStage == 15 ? idPrepare : level.state;
            scoreRise -= scoreRise / (16 - finishStage);
            scoreDrift -= scoreDrift / (16 - finishStage);
            App.font.drawString(gfx, App.getText(209), 65, 65, 1);
            if(finishStage < 15)
                finishStage++;
        } 
        if(level.state == idPrepare)
        {
            level.state = countA == maxCountA ? idGo : level.state;
            if(countA < maxCountA)
                countA++;
        }
        if(level.state == idStop)
        {
            // After maxCountB frames in idStop, the score and achievements are saved and the
            // results screen opens.
            if(countB == maxCountB)
            {
                //Сохранить результат, если он лучше
                if(App.highScores[App.levelIndex] < level.score)
                    App.highScores[App.levelIndex] = (int)level.score;
                updateAchievements();                    
                App.showResults(true);
            }
            if(countB < maxCountB)
                countB++;
        }
        // Option value 130 requests sound 0 and 132 clears the slot, overriding every request made
        // this frame.
        if(App.options[App.soundOption] == 130)	        
            requestSound(0);
        else
            releaseSound(0);
        if(App.options[App.soundOption] == 132)
            selectedSound = 32;
        
        // Placed 5 pixels in from the bottom-right corner and shown only before idGo.
        pauseIcon.setPosition(130 - pauseIcon.getWidth() - 5, 130 - pauseIcon.getHeight() - 5);        
        if(level != null && level.state < idGo)
            pauseIcon.paint(gfx);
        
        // Cleared here, after the check at the top of this frame has already used it.
        if(justResumed)
            justResumed = false;
        // Only honoured before the finish states; the request is cleared on every path, and
        // justResumed keeps the menu time out of elapsedMillis.
        if(exitRequested && level.state < idFinish)
        {
            App.pauseGame();
            App.showMenu(true);  
            exitRequested = false;
            justResumed = true;
            return;
        }    
        exitRequested = false;           
    }

    //Обработать нажатие клавиши
    public final void keyPressed(int keyCode, int action)
    {
        try {
            // Action 1 maps to direction 8, action 6 to 2, action 2 to 1 and action 5 to 4. Other
            // actions leave keyState unchanged, and the next paint applies a new direction only if
            // it differs from lastKey.
            if (1 == action) {
                keyState.pressed = 1;
                keyState.direction = 8;
            } 
            if (6 == action) {
                keyState.pressed = 1;
                keyState.direction = 2;
            }
            if (2 == action) {
                keyState.pressed = 1;
                keyState.direction = 1;
            }
            if (5 == action) {
                keyState.pressed = 1;
                keyState.direction = 4;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
