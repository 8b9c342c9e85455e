import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BreakerCanvas extends Canvas implements Runnable, CommandListener {
    static String[] labelsA;
    static String[] hintTexts;
    static String[] menuTexts;
    static String[] levelTexts;
    static boolean canUpdate = true;
    static int closeCount;
    static int ticks;
    static boolean gameOver;
    static int speedLevel;
    static byte[] scratchBuffer = new byte[5];
    static int[] levelColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static String messages[];
    static SpriteSheet fontNormal = null;
    static SpriteSheet fontLarge = null;
    static int pauseCounter;
    static int scaleFactor = 1;
    static int recordCount;
    static int recordIndex;
    static boolean soundOn;
    static boolean musicOn;
    static int indexCounter;
    static SpriteSheet fonts[] = null;
    static SpriteSheet fontHeader = null;
    static SpriteSheet fontFooter = null;
    static int lengthCounter;
    static int nextFlag;
    static int charsPerRow = 12;
    static boolean recordSaved = true;
    static int skipA;
    static int sleepB;
    static int startIndex = -1;
    static String stopText = null;
    static int stageIndex;
    static boolean flagG;
    static boolean flagH;
    static boolean flagK;
    static int maxLevel;
    static int roundCount;
    static boolean flagT;
    static SpriteSheet[] layers;
    static int levelIndex;
    static Bonus bonuses[];
    static int bonusCount;
    static boolean enabledFlags[];
    static Actor actors[];
    static int activeCount;
    static SpriteSheet backSurface;
    static boolean[] brickAlive;
    static boolean[] brickFlagL;
    static boolean[] brickFlagM;
    static SpriteSheet overlaySurface;
    static int heroLevel;
    static int heroHealth;
    static Image background;
    static Random random = new Random();
    static int frameCounter;
    static int selectorMax;
    static Playfield gameState;
    static int currentLevel;
    static Paddle player;
    static Paddle ball;
    static int barIndex;
    static int levelGI;
    static boolean inMenu;
    static int subScore;
    static int mainScore;
    static Ball[] brickArray;
    static int brickCount;
    static int brickMask;
    static Actor bonusSprite;
    static int bricksBroken;
    static boolean infiniteLives = true;
    static int difficulty = 1;
    static long score = 100L;
    static long timeStamps[];
    static boolean playerAlive = true;
    static int missCount;
    static int[] missTable;
    static int dialogStep;
    static boolean outroPlayed;
    static int wallIndex;
    static String wallName;
    static boolean wallHit;
    static Image wallImage;
    static SpriteSheet[] spriteArrayZ = new SpriteSheet[8];
    static long elapsedMillis;
    static boolean pauseFlag;
    static Image panelImage = null;
    static Image closeImage = null;
    static Actor currentTarget;
    static long lastTimerValue;
    static int indexQZ;
    static int indexRZ;
    static boolean timerFrozen;
    static boolean hudDirty;
    static InputStream dataStream;
    static boolean loadedFlag;
    static boolean resourcesReady;
    static String loadingText = null;
    static int messageTimer;
    static Bonus loadingCell;
    static int clickCount;
    static int keysPressed;
    static int heldKeys;
    static int keysCurrent;
    static int keysUp;
    static int frameDelay2 = 10;
    static int state;
    static boolean paused2;
    static long frameMillis;
    static Random auxRandom = new Random();
    static byte[] levelSpriteOffsets = new byte[5];

    private static final void releaseResources() {
        Playfield.bonusLayer = null;
        timerFrozen = false;
        // After this call spriteArrayZ is null, so it must be recreated before it is indexed
        // again.
        if (spriteArrayZ != null) {
            for (int idx = 0; idx < 8; idx++) {
                spriteArrayZ[idx] = null;
            }
            spriteArrayZ = null;
        }
        wallImage = null;
        Playfield.roundState = null;
        Playfield.tileRenderer = null;
        Playfield.bonusLayer = null;
        gameState = null;
        background = null;
        overlaySurface = null;
        closeImage = null;
        ball = null;
        player = null;
        if (actors != null) {
            for (int idx = 0; idx < activeCount; idx++) {
                actors[idx] = null;
            }
        }
        activeCount = 0;
        bonusSprite = null;
        backSurface = null;
        releaseSprites();
        releaseFonts();
        releaseSounds();
        // References are cleared first so this collection can reclaim images and sprites.
        System.gc();
    }

    private static final void fillLevelTexts(int base) {
        for (int idx = 0; idx < 10; idx++) {
            // Texts are taken from level indices base*10 to base*10+9, so base 2 reads 20–29.
            loadLevelText(base * 10 + idx);
            levelTexts[idx] = wallName;
        }
    }

    private static final String getLevelText(int index) {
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
            dataStream = auxRandom.getClass().getResourceAsStream("/levels_txt.dat");
            // The file starts with 2 bytes and then missCount 4-byte entries, and missTable[index]
            // gives the entry's offset after them. The first short in each entry is skipped, and
            // the second is the text length.
            dataStream.skip(2 + missCount * 4 + missTable[index]);
            byte[] lenBytes = new byte[2];
            dataStream.read(lenBytes);
            readShortLe(lenBytes);
            byte[] lenBytes2 = new byte[2];
            dataStream.read(lenBytes2);
            int length2 = readShortLe(lenBytes2);
            byte[] textBytes = new byte[length2];
            dataStream.read(textBytes);
            StringBuffer buffer = new StringBuffer();
            buffer.setLength(length2);
            // Each byte becomes one char with no charset decoding.
            for (int pos = 0; pos < length2; pos++) {
                buffer.setCharAt(pos, (char) textBytes[pos]);
            }
            wallName = buffer.toString();
            dataStream.close();
            dataStream = null;
        } catch (Exception e1) {
        }
        Object unused1 = null;
        Object unused2 = null;
    }

    private static final void setPausedState(boolean pausedNow) {
        if (!canUpdate) {
            return;
        }
        if (!pausedNow) {
            // On resume every ball's velocity is recomputed from its current speed.
            for (int idx = 0; idx < brickCount; idx++) {
                brickArray[idx].recalcVelocity();
            }
            frameDelay2 = state;
            if (state == 7) {
                state = 5;
            }
            return;
        }
        // Pausing stores the current screen in state and switches frameDelay2 to 7.
        state = frameDelay2;
        frameDelay2 = 7;
        frameCounter = 0;
        System.gc();
    }

    protected final void hideNotify() {
        // Progress is saved and all input state is cleared before the screens are remapped.
        saveProgress();
        state = frameDelay2;
        paused2 = true;
        clickCount = 0;
        keysPressed = 0;
        heldKeys = 0;
        keysCurrent = 0;
        keysUp = 0;
        // States 38 and 40 resume into the screen held in skipA or sleepB.
        if (state == 38) {
            state = skipA;
        }
        if (state == 40) {
            state = sleepB;
        }
        if (state != 5) {
            frameCounter = 0;
            setPausedState(false);
        } else {
            frameDelay2 = 7;
        }
    }

    protected final void showNotify() {
        paused2 = false;
        frameCounter = 0;
    }

    protected static final void startLevel(int level) {
        resourcesReady = true;
        gameOver = false;
        flagK = false;
        outroPlayed = false;
        speedLevel = 0;
        timerFrozen = false;
        loadedFlag = false;
        releaseResources();
        // Only regular levels below 50 raise maxLevel and trigger a save.
        if (level > maxLevel && level < 50) {
            maxLevel = level;
            saveProgress();
        }
        // Levels 50–59 and those above 70 are only started from the menu. Levels 60–70 always pass
        // this check.
        if (level >= 50 && !inMenu && (level < 60 || level > 70)) {
            return;
        }
        // frameDelay2 is set to 5 when play moves into another group of ten levels, or into 60–69.
        // It is not set on the first start, when currentLevel is -1.
        if (currentLevel != -1 && currentLevel / 10 != level / 10 || level >= 60 && level < 70) {
            frameDelay2 = 5;
        }
        wallIndex = 0;
        Paddle.locked = false;
        loadingText = null;
        bonusCount = 0;
        brickCount = 0;
        wallHit = false;
        // The round timer starts at 180000 ms, which is 3 minutes.
        elapsedMillis = 180000L;
        hudDirty = false;
        roundCount = 0;
        // currentLevel keeps its old value for menu levels, because later code indexes
        // levelSpriteOffsets by currentLevel / 10.
        if (level < 50 || level >= 60 && level < 70) {
            currentLevel = level;
        }
        Image backdrop;
        if (inMenu) {
            if (levelIndex == 3) {
                backdrop = buildLevelImage(barIndex, false);
                level = 55 + barIndex;
            } else {
                backdrop = buildLevelImage(level - 50, false);
            }
            subScore = 0;
            mainScore = 0;
        } else {
            if (level >= 60 && level < 70) {
                backdrop = buildLevelImage(0, true);
            } else {
                // The group of ten picks the colour scheme, so level 23 uses index 2. Levels 60–69
                // use scheme 0.
                backdrop = buildLevelImage(level / 10, true);
            }
        }
        gameState = new Playfield();
        gameState.resetLevel(level);
        gameState.background = backdrop;
        Object unused1 = null;
        System.gc();
        player = new Paddle();
        actors = new Actor[60];
        currentTarget.visible = false;
        // 29184 is 114 px in 8.8 fixed point. The first ball is launched from the player's x and
        // then carried by the player.
        brickArray[brickCount].launch(player.posX, 29184, computeSlidePosition() / 3, computeSlidePosition());
        player.carried = brickArray[brickCount++];
        dialogStep = 0;
        selectorMax = 0;
        resetLevelTimers();
        heroHealth = -1;
        indexQZ = -1;
        indexRZ = -1;
        lastTimerValue = -1L;
        if (level >= 60 && level < 70) {
            overlaySurface = getSprite(14);
        } else {
            // levelSpriteOffsets has 5 entries, so this path needs currentLevel below 50.
            overlaySurface = getSprite(14 + levelSpriteOffsets[currentLevel / 10]);
        }
        if (level >= 60 && level < 70) {
            loadLevelText(0);
        } else {
            loadLevelText(level);
        }
        setGameMode(0, 1);
        keysCurrent = 0;
        keysPressed = 0;
        heldKeys = 0;
        frameMillis = System.currentTimeMillis();
    }

    private static final Image buildLevelImage(int colorIndex, boolean withBadge) {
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
            panelImage = loadImage(0);
        } else {
            image1 = loadImage(5 + colorIndex);
            panelImage = loadImage(0 + colorIndex);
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

    private static final void drawTextWidget(Graphics graphics, int x1, int y1, int w1, String text, int mode) {
        int flags = 4;
        // Only layers 0–2 exist, so any other index draws nothing.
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
        layers[x1].drawText(SpriteSheet.graphics, text, y1, w1, flags);
    }

    static final void addActor(Actor actor) {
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

    private static final void updateActors() {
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
                actors[idx].update(0, 0, 0, true);
            }
        }
        if (!currentTarget.finished && currentTarget.visible) {
            Actor target = currentTarget;
            int frameIdx;
            if (target.animation.sequenceTable.length != 0) {
                // Each frame-data entry is 4 bytes and its first byte picks a rectangle of 6 ints
                // in frameRects. Masking with 0xFFF keeps the offset within 0–4095, so a byte
                // value of 10 gives offset 60.
                frameIdx = (target.animation.frameData[(target.animation.sequenceTable[target.animIndex * 2 + 1] + target.frameIndex) * 4] & 0xFF) * 6 & 0xFFF;
            } else {
                frameIdx = 0;
            }
            // Restore the background under the target before drawing it again
            SpriteSheet.graphics.setClip(currentTarget.facing * (currentTarget.x >> 8) - target.animation.frameRects[frameIdx + 2], (currentTarget.y >> 8) - target.animation.frameRects[frameIdx + 3], target.animation.frameRects[frameIdx] + 1, target.animation.frameRects[frameIdx + 1] + 1);
            SpriteSheet.graphics.drawImage(gameState.background, 0, 0, 0);
            SpriteSheet.graphics.setClip(0, 0, 128, 140);
            currentTarget.update(0, 0, 0, true);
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
            bonuses[bonusCount].sprite.setAnimation(bonuses[bonusCount].type);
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
            if ((player.flags & 0x2000) == 0 && heroHealth < player.bottom()) {
                SpriteSheet n1 = overlaySurface;
                SpriteSheet.currentAnim = 0;
                SpriteSheet n2 = overlaySurface;
                SpriteSheet.currentFrame = currentLevel % 10;
                int w1 = overlaySurface.getWidth();
                int h1 = overlaySurface.getHeight();
                // This is a box test of the item sprite against the player. The sprite size is
                // shifted left by 8 to match the 8.8 coordinates.
                if (heroLevel < player.right() && heroLevel + (w1 << 8) > player.left() && heroHealth + (h1 << 8) > player.top()) {
                    // Only regular levels below 50 have a brickAlive slot.
                    if (currentLevel < 50) {
                        brickAlive[currentLevel] = true;
                    }
                    heroHealth = -1;
                    loadingText = wallName;
                    messageTimer = 30;
                    score += 1500L;
                    gameState.clipDraw(5, 116, 120, 15);
                }
            } else {
                heroHealth = -1;
            }
        }
        if (heroHealth > -1) {
            SpriteSheet n1 = overlaySurface;
            SpriteSheet.currentFrame = currentLevel % 10;
            // The item is drawn only while its bottom edge is above pixel row 131. Otherwise it is
            // cleared and the strip is redrawn.
            if ((heroHealth >> 8) + overlaySurface.getHeight() < 131) {
                overlaySurface.drawFrame(currentLevel % 10, heroLevel >> 8, heroHealth >> 8, 0);
            } else {
                heroHealth = -1;
                gameState.clipDraw(5, 116, 120, 15);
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
                // pooled Bonus object stays in the array, so spawnBonus can reuse
                // bonuses[bonusCount].
                loadingCell = bonuses[idx];
                bonuses[idx] = bonuses[bonusCount];
                bonuses[bonusCount] = loadingCell;
                idx--;
            } else if ((player.flags & 0x2000) == 0 && bonuses[idx].overlaps(player) && bonuses[idx].y < 35840) {
                if (!enabledFlags[bonuses[idx].type]) {
                    loadingText = messages[16 + bonuses[idx].type];
                    messageTimer = 30;
                }
                score += 300L;
                // This balances the roundCount increment made in spawnBonus.
                roundCount--;
                switch (bonuses[idx].type) {
                    case 0:
                        if (bricksBroken < 99) {
                            bricksBroken++;
                        }
                        break;
                    case 1:
                        for (int idx2 = 0; idx2 < brickCount; idx2++) {
                            // 256 is one pixel per step in 8.8 fixed point. Velocities must be
                            // recomputed after the change.
                            brickArray[idx2].speed += 256;
                            brickArray[idx2].recalcVelocity();
                        }
                        speedLevel++;
                        break;
                    case 2:
                        for (int idx2 = 0; idx2 < brickCount; idx2++) {
                            brickArray[idx2].speed -= 256;
                            brickArray[idx2].recalcVelocity();
                        }
                        speedLevel--;
                        break;
                    case 3:
                        if ((player.flags & 2) == 0) {
                            player.inAir = true;
                        }
                        player.pressKey(2);
                        break;
                    case 4:
                        growPaddle(player);
                        break;
                    case 5:
                        if (player.carried != null) {
                            player.release();
                        }
                        spawnBricks(2, false);
                        break;
                    case 6:
                        shrinkPaddle(player);
                        break;
                    case 7:
                        for (int idx2 = 0; idx2 < brickCount; idx2++) {
                            brickArray[idx2].velocityCap = 2304;
                            brickArray[idx2].velocityFloor = 1152;
                        }
                        break;
                    case 8:
                        player.pressKey(16);
                        Paddle.locked = true;
                        break;
                    case 9:
                        wallHit = true;
                        break;
                    case 10:
                        player.pressKey(16384);
                        break;
                    case 11:
                        score += 500L;
                        break;
                    case 12:
                        for (int idx2 = 0; idx2 < brickCount; idx2++) {
                            brickArray[idx2].velocityCap = 2305;
                            brickArray[idx2].velocityFloor = 1152;
                        }
                        break;
                    case 13:
                        if ((player.flags & 8) == 0) {
                            player.stunned = true;
                        }
                        player.pressKey(8);
                        break;
                    default:
                }
                gameState.clipDraw(5, 116, 120, 15);
                // This is the same swap-removal as above, so the collected Bonus object stays in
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
            dataStream = auxRandom.getClass().getResourceAsStream(path);
            byte[] countBytes = new byte[2];
            // The file layout is a 2-byte little-endian count, then for each string a 2-byte
            // length followed by that many bytes. If a read fails, the messages already read are
            // kept.
            dataStream.read(countBytes);
            int n = readShortLe(countBytes);
            messages = new String[n];

            for (int idx = 0; idx < n; idx++) {
                byte[] lenBytes = new byte[2];
                dataStream.read(lenBytes);
                int len = readShortLeAt(lenBytes, 0);

                byte[] textBytes = new byte[len];
                dataStream.read(textBytes);
                
                StringBuffer buffer = new StringBuffer();

                buffer.setLength(len);
                for (int pos = 0; pos < len; pos++) {
                    buffer.setCharAt(pos, (char) textBytes[pos]);
                }

                messages[idx] = buffer.toString();
            }
            dataStream.close();
        } catch (Exception e1) {
        }
        Object unused1 = null;
        Object unused2 = null;
    }

    private static final void loadProgress() {
        byte[] bs = new byte[500];
        try {
            // Progress is record 1 of this store. Its layout must match saveProgress byte for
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

                currentLevel = bs[pos++];
                difficulty = bs[pos++];
                infiniteLives = bs[pos++] != 0;
                playerAlive = bs[pos++] != 0;

                for (int idx = 0; idx < 4; idx++) {
                    // Multi-byte fields are little-endian and ORed into the field. The field's
                    // existing bits stay set, so it must hold zero beforehand for the stored value
                    // to come back unchanged.
                    brickMask |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                for (int idx = 0; idx < 4; idx++) {
                    score |= (long) ((bs[pos++] & 0xFF) << 8 * idx);
                }

                for (int idx = 0; idx <= 13; idx++) {
                    enabledFlags[idx] = bs[pos++] != 0;
                }

                for (int idx = 0; idx < 10; idx++) {
                    timeStamps[idx] = 0L;
                }

                for (int idx = 0; idx < 10; idx++) {
                    for (int idx3 = 0; idx3 < 4; idx3++) {
                        timeStamps[idx] <<= 8;
                        timeStamps[idx] |= (long) (bs[pos++] & 0xFF);
                    }
                }

                for (int idx = 0; idx < 50; idx++) {
                    brickAlive[idx] = bs[pos++] != 0;
                }

                recordSaved = bs[pos++] != 0;

                for (int idx = 0; idx < 5; idx++) {
                    brickFlagL[idx] = bs[pos++] != 0;
                    brickFlagM[idx] = bs[pos++] != 0;
                }

                flagT = bs[pos++] != 0;
                flagG = bs[pos++] != 0;
                flagH = bs[pos++] != 0;

                for (int idx = 0; idx < 4; idx++) {
                    maxLevel |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                inMenu = bs[pos++] != 0;
                pauseFlag = bs[pos++] != 0;

                for (int idx = 0; idx < 4; idx++) {
                    bricksBroken |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                for (int idx = 0; idx < 4; idx++) {
                    levelGI |= (bs[pos++] & 0xFF) << 8 * idx;
                }
            }

            store.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    private static final void saveProgress() {
        byte[] bs = new byte[500];
        int pos = 0;
        // These copies are shifted while writing, which leaves the real fields unchanged.
        long scoreCopy = score;
        int bricksCopy = brickMask;
        int maxCopy = maxLevel;
        bs[pos++] = 1;

        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            // Single-byte fields keep only the low 8 bits, so currentLevel must stay within the
            // byte range.
            bs[pos++] = (byte) currentLevel;
            bs[pos++] = (byte) difficulty;
            bs[pos++] = (byte) (infiniteLives ? 1 : 0);
            bs[pos++] = (byte) (playerAlive ? 1 : 0);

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
                long stamp = timeStamps[idx];
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    bs[pos++] = (byte) (int) (stamp & 0xFFL);
                    stamp >>= 8;
                }
            }

            for (int idx = 0; idx < 50; idx++) {
                bs[pos++] = (byte) (brickAlive[idx] ? 1 : 0);
            }

            bs[pos++] = (byte) (recordSaved ? 1 : 0);

            for (int idx = 0; idx < 5; idx++) {
                bs[pos++] = (byte) (brickFlagL[idx] ? 1 : 0);
                bs[pos++] = (byte) (brickFlagM[idx] ? 1 : 0);
            }

            bs[pos++] = (byte) (flagT ? 1 : 0);
            bs[pos++] = (byte) (flagG ? 1 : 0);
            bs[pos++] = (byte) (flagH ? 1 : 0);

            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (maxCopy & 0xFF);
                maxCopy >>= 8;
            }

            bs[pos++] = (byte) (inMenu ? 1 : 0);
            bs[pos++] = (byte) (pauseFlag ? 1 : 0);

            int brokenCopy = bricksBroken;
            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (brokenCopy & 0xFF);
                brokenCopy >>= 8;
            }

            long giCopy = levelGI;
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
