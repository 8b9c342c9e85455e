import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static String[] mainMenuItems;
    static String[] rankLabels;
    static String[] pauseMenuItems;
    static String[] highScoreNames;
    static boolean showBar = true;
    static int lastBrickCount;
    static int speedStep;
    static boolean refreshSpeeds;
    static int speedBonus;
    static byte[] keyMask = new byte[5];
    static int[] levelColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static String texts[];
    static SpriteSheet bossSprite = null;
    static SpriteSheet bossShadowSprite = null;
    static int targetRange;
    static int moveDirX = 1;
    static int targetPhase;
    static int targetTimer;
    static boolean targetDrawn;
    static boolean targetScored;
    static int bodyFrame;
    static SpriteSheet slotBodySprites[] = null;
    static SpriteSheet slotLeverSprite = null;
    static SpriteSheet slotReelSprite = null;
    static int slotLightFrame;
    static int leverStep;
    static int shopRowHeight = 12;
    static boolean specialOwned = true;
    static int messageNextScene;
    static int confirmReturnScene;
    static int confirmResult = -1;
    static String messageText = null;
    static int selectedWorld;
    static boolean gameStarted;
    static boolean endingShown;
    static boolean hintQueued;
    static int highestLevel;
    static int roundCount;
    static boolean secretUnlocked;
    static SpriteSheet[] menuSprites;
    static int mapCursor;
    static Walker bonuses[];
    static int bonusCount;
    static boolean enabledFlags[];
    static Animator actors[];
    static int activeCount;
    static SpriteSheet critterSprite;
    static boolean[] unlockedPictures;
    static boolean[] partialHintShown;
    static boolean[] worldCompleteShown;
    static SpriteSheet pictureSprite;
    static int heroLevel;
    static int heroHealth;
    static Image menuImage;
    static Random random = new Random();
    static int cursor;
    static int frameCounter;
    static GameBoard board;
    static int level;
    static Player player;
    static Player rival;
    static int rivalLevel;
    static int world;
    static boolean bossStage;
    static int stageCounter;
    static int bossHits;
    static Ball[] balls;
    static int ballCount;
    static int unlockMask;
    static Animator critter;
    static int lives;
    static boolean soundOn = true;
    static int difficulty = 1;
    static long score = 100L;
    static long highScores[];
    static boolean vibrationOn = true;
    static int levelTextCount;
    static int[] levelTextOffsets;
    static int hintPage;
    static boolean hintShown;
    static int hintsSeen;
    static String wallName;
    static boolean safetyNet;
    static Image menuBackground;
    static SpriteSheet[] menuIcons = new SpriteSheet[8];
    static long timeBonus;
    static boolean finalBonusGiven;
    static Image worldImage = null;
    static Image paperBackground = null;
    static Animator hitEffect;
    static long shownMoney;
    static int shownSeconds;
    static int bossLoaded;
    static boolean timerFrozen;
    static boolean lifeLost;
    static InputStream input;
    static boolean rowDropPending;
    static boolean resourcesReady;
    static String statusText = null;
    static int statusTimer;
    static Walker loadingCell;
    static int keysHeld;
    static int keysPressed;
    static int heldKeys;
    static int keysDown;
    static int keysToRelease;
    static int currentScene = 10;
    static int state;
    static boolean paused;
    static long frameMillis;
    static Random loader = new Random();
    static byte[] stageIconOffsets = new byte[5];

    private static final void releaseGameAssets() {
        GameBoard.bonusLayer = null;
        timerFrozen = false;
        // After this call menuIcons is null, so it must be recreated before it is indexed
        // again.
        if (menuIcons != null) {
            for (int idx = 0; idx < 8; idx++) {
                menuIcons[idx] = null;
            }
            menuIcons = null;
        }
        menuBackground = null;
        GameBoard.spriteSheet = null;
        GameBoard.tileRenderer = null;
        GameBoard.bonusLayer = null;
        board = null;
        menuImage = null;
        pictureSprite = null;
        paperBackground = null;
        rival = null;
        player = null;
        if (actors != null) {
            for (int idx = 0; idx < activeCount; idx++) {
                actors[idx] = null;
            }
        }
        activeCount = 0;
        critter = null;
        critterSprite = null;
        releaseBossSprites();
        releaseSlotSprites();
        releaseBonusSprites();
        // References are cleared first so this collection can reclaim images and sprites.
        System.gc();
    }

    private static final void fillLevelTexts(int base) {
        for (int idx = 0; idx < 10; idx++) {
            // Texts are taken from level indices base*10 to base*10+9, so base 2 reads 20–29.
            loadLevelText(base * 10 + idx);
            highScoreNames[idx] = wallName;
        }
    }

    private static final String stageName(int index) {
        loadLevelText(index);
        return wallName;
    }

    private static final void loadLevelText(int index) {
        // Indices above 54 are ignored and wallName keeps its previous text, which also happens on
        // any read error.
        if (index > 54) {
            return;
        }
        try {
            input = loader.getClass().getResourceAsStream("/levels_txt.dat");
            // The file starts with 2 bytes and then levelTextCount 4-byte entries, and levelTextOffsets[index]
            // gives the entry's offset after them. The first short in each entry is skipped, and
            // the second is the text length.
            input.skip(2 + levelTextCount * 4 + levelTextOffsets[index]);
            byte[] lenBytes = new byte[2];
            input.read(lenBytes);
            readShortLe(lenBytes);
            byte[] lenBytes2 = new byte[2];
            input.read(lenBytes2);
            int length2 = readShortLe(lenBytes2);
            byte[] textBytes = new byte[length2];
            input.read(textBytes);
            StringBuffer buffer = new StringBuffer();
            buffer.setLength(length2);
            // Each byte becomes one char with no charset decoding.
            for (int pos = 0; pos < length2; pos++) {
                buffer.setCharAt(pos, (char) textBytes[pos]);
            }
            wallName = buffer.toString();
            input.close();
            input = null;
        } catch (Exception e1) {
        }
        Object unused1 = null;
        Object unused2 = null;
    }

    private static final void setPaused(boolean pausedNow) {
        if (!showBar) {
            return;
        }
        if (!pausedNow) {
            // On resume every ball's velocity is recomputed from its current speed.
            for (int idx = 0; idx < ballCount; idx++) {
                balls[idx].recalcVelocity();
            }
            currentScene = state;
            if (state == 7) {
                state = 5;
            }
            return;
        }
        // Pausing stores the current screen in state and switches currentScene to 7.
        state = currentScene;
        currentScene = 7;
        cursor = 0;
        System.gc();
    }

    protected final void hideNotify() {
        // Progress is saved and all input state is cleared before the screens are remapped.
        saveGame();
        state = currentScene;
        paused = true;
        keysHeld = 0;
        keysPressed = 0;
        heldKeys = 0;
        keysDown = 0;
        keysToRelease = 0;
        // States 38 and 40 resume into the screen held in messageNextScene or confirmReturnScene.
        if (state == 38) {
            state = messageNextScene;
        }
        if (state == 40) {
            state = confirmReturnScene;
        }
        if (state != 5) {
            cursor = 0;
            setPaused(false);
        } else {
            currentScene = 7;
        }
    }

    protected final void showNotify() {
        paused = false;
        cursor = 0;
    }

    protected static final void startLevel(int level) {
        resourcesReady = true;
        refreshSpeeds = false;
        hintQueued = false;
        hintShown = false;
        speedBonus = 0;
        timerFrozen = false;
        rowDropPending = false;
        releaseGameAssets();
        // Only regular levels below 50 raise highestLevel and trigger a save.
        if (level > highestLevel && level < 50) {
            highestLevel = level;
            saveGame();
        }
        // Levels 50–59 and those above 70 are only started from the menu. Levels 60–70 always pass
        // this check.
        if (level >= 50 && !bossStage && (level < 60 || level > 70)) {
            return;
        }
        // currentScene is set to 5 when play moves into another group of ten levels, or into 60–69.
        // It is not set on the first start, when GameCanvas.level is -1.
        if (GameCanvas.level != -1 && GameCanvas.level / 10 != level / 10 || level >= 60 && level < 70) {
            currentScene = 5;
        }
        hintsSeen = 0;
        Player.locked = false;
        statusText = null;
        bonusCount = 0;
        ballCount = 0;
        safetyNet = false;
        // The round timer starts at 180000 ms, which is 3 minutes.
        timeBonus = 180000L;
        lifeLost = false;
        roundCount = 0;
        // GameCanvas.level keeps its old value for menu levels, because later code indexes
        // stageIconOffsets by GameCanvas.level / 10.
        if (level < 50 || level >= 60 && level < 70) {
            GameCanvas.level = level;
        }
        Image backdrop;
        if (bossStage) {
            if (mapCursor == 3) {
                backdrop = loadBackground(rivalLevel, false);
                level = 55 + rivalLevel;
            } else {
                backdrop = loadBackground(level - 50, false);
            }
            stageCounter = 0;
            bossHits = 0;
        } else {
            if (level >= 60 && level < 70) {
                backdrop = loadBackground(0, true);
            } else {
                // The group of ten picks the colour scheme, so level 23 uses index 2. Levels 60–69
                // use scheme 0.
                backdrop = loadBackground(level / 10, true);
            }
        }
        board = new GameBoard();
        board.resetLevel(level);
        board.background = backdrop;
        Object unused1 = null;
        System.gc();
        player = new Player();
        actors = new Animator[60];
        hitEffect.visible = false;
        // 29184 is 114 px in 8.8 fixed point. The first ball is launched from the player's x and
        // then carried by the player.
        balls[ballCount].launch(player.x, 29184, computeSlidePosition() / 3, computeSlidePosition());
        player.carried = balls[ballCount++];
        hintPage = 0;
        frameCounter = 0;
        refreshHud();
        heroHealth = -1;
        shownSeconds = -1;
        bossLoaded = -1;
        shownMoney = -1L;
        if (level >= 60 && level < 70) {
            pictureSprite = getSprite(14);
        } else {
            // stageIconOffsets has 5 entries, so this path needs GameCanvas.level below 50.
            pictureSprite = getSprite(14 + stageIconOffsets[GameCanvas.level / 10]);
        }
        if (level >= 60 && level < 70) {
            loadLevelText(0);
        } else {
            loadLevelText(level);
        }
        playSound(0, 1);
        keysDown = 0;
        keysPressed = 0;
        heldKeys = 0;
        frameMillis = System.currentTimeMillis();
    }

    private static final Image loadBackground(int colorIndex, boolean withBadge) {
        Object unused1 = null;
        byte[] bs = new byte[1];
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        int unusedD = 0;
        Object unused2 = null;
        // This draws into a new 128x140 image and leaves SpriteSheet.graphics pointing at it for
        // later drawing.
        Image image = Image.createImage(128, 140);
        SpriteSheet.graphics = image.getGraphics();
        SpriteSheet.graphics.setClip(0, 0, 128, 140);
        // Index 5 reuses the scheme 0 colour and images, since levelColors has only 5 entries.
        if (colorIndex == 5) {
            SpriteSheet.graphics.setColor(levelColors[0]);
        } else {
            SpriteSheet.graphics.setColor(levelColors[colorIndex]);
        }
        SpriteSheet.graphics.fillRect(0, 0, 128, 140);
        Image image1;
        if (colorIndex == 5) {
            image1 = loadImage(5);
            worldImage = loadImage(0);
        } else {
            image1 = loadImage(5 + colorIndex);
            worldImage = loadImage(0 + colorIndex);
        }
        SpriteSheet.graphics.drawImage(image1, 10, 16, 0);
        SpriteSheet.graphics.setClip(0, 0, 128, 140);
        SpriteSheet frameSprite = getSprite(2);
        frameSprite.layerIndex = (byte) 1;
        if (colorIndex == 5) {
            frameSprite.layerIndex = (byte) 0;
        } else {
            frameSprite.layerIndex = (byte) colorIndex;
        }
        SpriteSheet.currentAnim = 0;
        // Border: side pieces, then top and bottom pieces, then the four corners
        for (int row = 0; row < 29; row++) {
            frameSprite.drawFrame(3, 6, 15 + row * 4, 0);
            frameSprite.drawFrame(4, 119, 15 + row * 4, 0);
        }
        for (int col = 0; col < 27; col++) {
            frameSprite.drawFrame(1, 10 + col * 4, 11, 0);
            frameSprite.drawFrame(6, 10 + col * 4, 130, 0);
        }
        frameSprite.drawFrame(0, 6, 11, 0);
        frameSprite.drawFrame(2, 119, 11, 0);
        frameSprite.drawFrame(5, 6, 130, 0);
        frameSprite.drawFrame(7, 119, 130, 0);
        Object unused3 = null;
        if (withBadge) {
            Image image2 = loadImage(10);
            SpriteSheet.graphics.drawImage(image2, 1, 3, 0);
            Object unused4 = null;
        }
        Object unused5 = null;
        System.gc();
        return image;
    }

    private static final void drawText(Graphics graphics, int x1, int y1, int w1, String text, int mode) {
        int flags = 4;
        // Only menuSprites 0–2 exist, so any other index draws nothing.
        if (x1 >= 3) {
            return;
        }
        // Mode maps to Graphics anchors: 0 is LEFT, 1 is RIGHT and 2 is HCENTER. Any other mode
        // keeps LEFT.
        switch (mode) {
            case 0:
                flags = 4;
                break;
            case 1:
                flags = 8;
                break;
            case 2:
                flags = 1;
                break;
            default:
        }
        menuSprites[x1].drawText(SpriteSheet.graphics, text, y1, w1, flags);
    }

    static final void addActor(Animator actor) {
        int unusedA = 0;
        int unusedB = 0;
        if (activeCount > 50) {
            return;
        }
        actor.visible = true;
        // Actors are appended at activeCount. With the guard above, at most 51 slots of the
        // 60-slot array ever fill.
        actors[activeCount++] = actor;
    }

    private static final void updateEffects() {
        for (int idx = 0; idx < activeCount; idx++) {
            if (actors[idx].finished) {
                // A finished actor is replaced by the last live one and idx steps back so the
                // moved actor is also updated. Draw order is therefore not preserved.
                if (--activeCount <= 0) {
                    break;
                }
                actors[idx] = null;
                actors[idx] = actors[activeCount];
                actors[activeCount] = null;
                idx--;
            } else {
                actors[idx].draw(0, 0, 0, true);
            }
        }
        if (!hitEffect.finished && hitEffect.visible) {
            Animator target = hitEffect;
            int frameIdx;
            if (target.sheet.frameRanges.length != 0) {
                // Each frame-data entry is 4 bytes and its first byte picks a rectangle of 6 ints
                // in frameTable. Masking with 0xFFF keeps the offset within 0–4095, so a byte
                // value of 10 gives offset 60.
                frameIdx = (target.sheet.frameData[(target.sheet.frameRanges[target.animation * 2 + 1] + target.frame) * 4] & 0xFF) * 6 & 0xFFF;
            } else {
                frameIdx = 0;
            }
            // Restore the background under the target before drawing it again
            SpriteSheet.graphics.setClip(hitEffect.mirror * (hitEffect.x >> 8) - target.sheet.frameTable[frameIdx + 2], (hitEffect.y >> 8) - target.sheet.frameTable[frameIdx + 3], target.sheet.frameTable[frameIdx] + 1, target.sheet.frameTable[frameIdx + 1] + 1);
            SpriteSheet.graphics.drawImage(board.background, 0, 0, 0);
            SpriteSheet.graphics.setClip(0, 0, 128, 140);
            hitEffect.draw(0, 0, 0, true);
        }
    }

    static final void spawnBonus(int type, int x1, int y1) {
        // Types 0 and 21, and anything of 30 or above, spawn nothing.
        if (type == 0 || type >= 30 || type == 21) {
            return;
        }
        // x is 8.8 fixed point. Anything left of 3840 is clamped to 2560 (10 px), so 3000 becomes
        // 2560.
        if (x1 - 1280 < 2560) {
            x1 = 2560;
        }
        // From 27904 upward, x is clamped to 27648 (108 px).
        if (x1 + 2560 >= 30464) {
            x1 = 27648;
        }
        // Type 29 does not use the pool. It records a single falling item at x1,y1 in heroLevel
        // and heroHealth, and it does not count toward roundCount.
        if (type == 29) {
            heroLevel = x1;
            heroHealth = y1;
            return;
        }
        // The pool holds 20 bonuses. When it is full the bonus is dropped, but roundCount still
        // grows.
        if (bonusCount < 20) {
            if (type != 20) {
                // Stored types are zero-based. Spawn type 1 becomes bonus type 0.
                bonuses[bonusCount].type = type - 1;
            } else {
                // The 0xFFF mask keeps the value non-negative before %, so the result is always in
                // 1–13.
                bonuses[bonusCount].type = 1 + (random.nextInt() & 0xFFF) % 13;
            }
            bonuses[bonusCount].animator.setAnimation(bonuses[bonusCount].type);
            bonuses[bonusCount].x = x1;
            bonuses[bonusCount].y = y1;
            bonusCount++;
        }
        roundCount++;
    }

    private static final void updateTarget(Graphics graphics) {
        // heroHealth is the item's y in 8.8 fixed point, and -1 means there is no item. It falls
        // 512 (2 px) per call.
        if (heroHealth > -1) {
            heroHealth += 512;
            if ((player.flags & 0x2000) == 0 && heroHealth < player.getBottom()) {
                SpriteSheet n1 = pictureSprite;
                SpriteSheet.currentAnim = 0;
                SpriteSheet n2 = pictureSprite;
                SpriteSheet.currentFrame = level % 10;
                int w1 = pictureSprite.getWidth();
                int h1 = pictureSprite.getHeight();
                // This is a box test of the item sprite against the player. The sprite size is
                // shifted left by 8 to match the 8.8 coordinates.
                if (heroLevel < player.right() && heroLevel + (w1 << 8) > player.left() && heroHealth + (h1 << 8) > player.getY()) {
                    // Only regular levels below 50 have a unlockedPictures slot.
                    if (level < 50) {
                        unlockedPictures[level] = true;
                    }
                    heroHealth = -1;
                    statusText = wallName;
                    statusTimer = 30;
                    score += 1500L;
                    board.clipDraw(5, 116, 120, 15);
                }
            } else {
                heroHealth = -1;
            }
        }
        if (heroHealth > -1) {
            SpriteSheet n1 = pictureSprite;
            SpriteSheet.currentFrame = level % 10;
            // The item is drawn only while its bottom edge is above pixel row 131. Otherwise it is
            // cleared and the strip is redrawn.
            if ((heroHealth >> 8) + pictureSprite.getHeight() < 131) {
                pictureSprite.drawFrame(level % 10, heroLevel >> 8, heroHealth >> 8, 0);
            } else {
                heroHealth = -1;
                board.clipDraw(5, 116, 120, 15);
            }
        }
    }

    private static final void updateBonuses(Graphics graphics, boolean flag) {
        for (int idx = 0; idx < bonusCount; idx++) {
            // Coordinates are 8.8 fixed point. A bonus is dropped once y exceeds 38400, which is
            // 150 px, below the 140 px playfield.
            if (bonuses[idx].y - 2560 > 35840) {
                if (--bonusCount <= 0) {
                    return;
                }
                // A leaving bonus is swapped with the last live one rather than overwritten. Every
                // pooled Walker object stays in the array, so spawnBonus can reuse
                // bonuses[bonusCount].
                loadingCell = bonuses[idx];
                bonuses[idx] = bonuses[bonusCount];
                bonuses[bonusCount] = loadingCell;
                idx--;
            } else if ((player.flags & 0x2000) == 0 && bonuses[idx].overlaps(player) && bonuses[idx].y < 35840) {
                if (!enabledFlags[bonuses[idx].type]) {
                    statusText = texts[16 + bonuses[idx].type];
                    statusTimer = 30;
                }
                score += 300L;
                // This balances the roundCount increment made in spawnBonus.
                roundCount--;
                switch (bonuses[idx].type) {
                    case 0:
                        if (lives < 99) {
                            lives++;
                        }
                        break;
                    case 1:
                        for (int idx2 = 0; idx2 < ballCount; idx2++) {
                            // 256 is one pixel per step in 8.8 fixed point. Velocities must be
                            // recomputed after the change.
                            balls[idx2].speed += 256;
                            balls[idx2].recalcVelocity();
                        }
                        speedBonus++;
                        break;
                    case 2:
                        for (int idx2 = 0; idx2 < ballCount; idx2++) {
                            balls[idx2].speed -= 256;
                            balls[idx2].recalcVelocity();
                        }
                        speedBonus--;
                        break;
                    case 3:
                        if ((player.flags & 2) == 0) {
                            player.inAir = true;
                        }
                        player.setMode(2);
                        break;
                    case 4:
                        upgrade(player);
                        break;
                    case 5:
                        if (player.carried != null) {
                            player.release();
                        }
                        spawnBricks(2, false);
                        break;
                    case 6:
                        downgrade(player);
                        break;
                    case 7:
                        for (int idx2 = 0; idx2 < ballCount; idx2++) {
                            balls[idx2].size = 2304;
                            balls[idx2].radius = 1152;
                        }
                        break;
                    case 8:
                        player.setMode(16);
                        Player.locked = true;
                        break;
                    case 9:
                        safetyNet = true;
                        break;
                    case 10:
                        player.setMode(16384);
                        break;
                    case 11:
                        score += 500L;
                        break;
                    case 12:
                        for (int idx2 = 0; idx2 < ballCount; idx2++) {
                            balls[idx2].size = 2305;
                            balls[idx2].radius = 1152;
                        }
                        break;
                    case 13:
                        if ((player.flags & 8) == 0) {
                            player.stunned = true;
                        }
                        player.setMode(8);
                        break;
                    default:
                }
                board.clipDraw(5, 116, 120, 15);
                // This is the same swap-removal as above, so the collected Walker object stays in
                // the pool.
                if (bonusCount > 0) {
                    loadingCell = bonuses[idx];
                    bonuses[idx] = bonuses[--bonusCount];
                    bonuses[bonusCount] = loadingCell;
                    idx--;
                }
            } else {
                bonuses[idx].advance(flag);
            }
        }
    }

    private static final void loadStrings(String path) {
        int count = 0;
        int unusedB = 0;
        try {
            input = loader.getClass().getResourceAsStream(path);
            byte[] countBytes = new byte[2];
            // The file layout is a 2-byte little-endian count, then for each string a 2-byte
            // length followed by that many bytes. If a read fails, the messages already read are
            // kept.
            input.read(countBytes);
            int n = readShortLe(countBytes);
            texts = new String[n];

            for (int idx = 0; idx < n; idx++) {
                byte[] lenBytes = new byte[2];
                input.read(lenBytes);
                int len = readShortAt(lenBytes, 0);

                byte[] textBytes = new byte[len];
                input.read(textBytes);
                
                StringBuffer buffer = new StringBuffer();

                buffer.setLength(len);
                for (int pos = 0; pos < len; pos++) {
                    buffer.setCharAt(pos, (char) textBytes[pos]);
                }

                texts[idx] = buffer.toString();
            }
            input.close();
        } catch (Exception e1) {
        }
        Object unused1 = null;
        Object unused2 = null;
    }

    private static final void loadSaveData() {
        byte[] bs = new byte[500];
        try {
            // Progress is record 1 of this store. Its layout must match saveGame byte for
            // byte, and it takes 145 of the 500 buffer bytes.
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);

            if (store.getNumRecords() > 0) {
                store.getRecord(1, bs, 0);
                int pos = 0;
                // The first byte is the save format version
                if (bs[pos++] != 1) {
                    store.closeRecordStore();
                    resetProgress();
                    return;
                }

                level = bs[pos++];
                difficulty = bs[pos++];
                soundOn = bs[pos++] != 0;
                vibrationOn = bs[pos++] != 0;

                for (int idx = 0; idx < 4; idx++) {
                    // Multi-byte fields are little-endian and ORed into the field. The field's
                    // existing bits stay set, so it must hold zero beforehand for the stored value
                    // to come back unchanged.
                    unlockMask |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                for (int idx = 0; idx < 4; idx++) {
                    score |= (long) ((bs[pos++] & 0xFF) << 8 * idx);
                }

                for (int idx = 0; idx <= 13; idx++) {
                    enabledFlags[idx] = bs[pos++] != 0;
                }

                for (int idx = 0; idx < 10; idx++) {
                    highScores[idx] = 0L;
                }

                for (int idx = 0; idx < 10; idx++) {
                    for (int idx3 = 0; idx3 < 4; idx3++) {
                        highScores[idx] <<= 8;
                        highScores[idx] |= (long) (bs[pos++] & 0xFF);
                    }
                }

                for (int idx = 0; idx < 50; idx++) {
                    unlockedPictures[idx] = bs[pos++] != 0;
                }

                specialOwned = bs[pos++] != 0;

                for (int idx = 0; idx < 5; idx++) {
                    partialHintShown[idx] = bs[pos++] != 0;
                    worldCompleteShown[idx] = bs[pos++] != 0;
                }

                secretUnlocked = bs[pos++] != 0;
                gameStarted = bs[pos++] != 0;
                endingShown = bs[pos++] != 0;

                for (int idx = 0; idx < 4; idx++) {
                    highestLevel |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                bossStage = bs[pos++] != 0;
                finalBonusGiven = bs[pos++] != 0;

                for (int idx = 0; idx < 4; idx++) {
                    lives |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                for (int idx = 0; idx < 4; idx++) {
                    world |= (bs[pos++] & 0xFF) << 8 * idx;
                }
            }

            store.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    private static final void saveGame() {
        byte[] bs = new byte[500];
        int pos = 0;
        // These copies are shifted while writing, which leaves the real fields unchanged.
        long scoreCopy = score;
        int bricksCopy = unlockMask;
        int maxCopy = highestLevel;
        bs[pos++] = 1;

        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            // Single-byte fields keep only the low 8 bits, so level must stay within the
            // byte range.
            bs[pos++] = (byte) level;
            bs[pos++] = (byte) difficulty;
            bs[pos++] = (byte) (soundOn ? 1 : 0);
            bs[pos++] = (byte) (vibrationOn ? 1 : 0);

            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (bricksCopy & 0xFF);
                bricksCopy >>= 8;
            }

            // Only the low 32 bits of score are stored.
            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (int) (scoreCopy & 0xFFL);
                scoreCopy >>= 8;
            }

            for (int idx = 0; idx <= 13; idx++) {
                bs[pos++] = (byte) (enabledFlags[idx] ? 1 : 0);
            }

            for (int idx = 0; idx < 10; idx++) {
                long stamp = highScores[idx];
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    bs[pos++] = (byte) (int) (stamp & 0xFFL);
                    stamp >>= 8;
                }
            }

            for (int idx = 0; idx < 50; idx++) {
                bs[pos++] = (byte) (unlockedPictures[idx] ? 1 : 0);
            }

            bs[pos++] = (byte) (specialOwned ? 1 : 0);

            for (int idx = 0; idx < 5; idx++) {
                bs[pos++] = (byte) (partialHintShown[idx] ? 1 : 0);
                bs[pos++] = (byte) (worldCompleteShown[idx] ? 1 : 0);
            }

            bs[pos++] = (byte) (secretUnlocked ? 1 : 0);
            bs[pos++] = (byte) (gameStarted ? 1 : 0);
            bs[pos++] = (byte) (endingShown ? 1 : 0);

            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (maxCopy & 0xFF);
                maxCopy >>= 8;
            }

            bs[pos++] = (byte) (bossStage ? 1 : 0);
            bs[pos++] = (byte) (finalBonusGiven ? 1 : 0);

            int brokenCopy = lives;
            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (brokenCopy & 0xFF);
                brokenCopy >>= 8;
            }

            long giCopy = world;
            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (int) (giCopy & 0xFFL);
                giCopy >>= 8;
            }

            // The first save adds record 1, and later saves overwrite it. Any failure is ignored
            // and the previous record stays in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(bs, 0, pos);
            } else {
                store.setRecord(1, bs, 0, pos);
            }

            store.closeRecordStore();
            Object unused1 = null;
            return;
        } catch (Exception e1) {
        }
    }

}
