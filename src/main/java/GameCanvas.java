import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields shared by one canvas, and the drawing code assumes a 128 x
 * 140 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int resultType = 0;
    static String[] mainMenuItems;
    static String[] rankLabels;
    static String[] pauseMenuItems;
    static String[] highScoreNames;
    static boolean showBar = true;
    static int lastBrickCount;
    static int speedStep;
    static int currentSpeed;
    static int rampSpeed;
    static boolean speedRamping;
    static boolean refreshSpeeds;
    static long speedUpdateTime;
    static int speedBonus;
    static short[] sqrtTable = new short[256];
    static byte[][] menuIconPositions = new byte[8][2];
    static byte[][] menuHighlightPositions = new byte[8][2];
    static byte[] keyMask = new byte[5];
    static int[] levelColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static String[] texts;
    static SpriteSheet bossSprite = null;
    static SpriteSheet bossShadowSprite = null;
    static SpriteSheet bossBeamSprite = null;
    static int targetX;
    static int targetY;
    static int targetRange;
    static int moveDirX = 1;
    static int targetPhase;
    static int targetTimer;
    static boolean targetDrawn;
    static boolean targetScored;
    static boolean targetActive;
    static int bodyFrame;
    static SpriteSheet[] slotBodySprites = null;
    static SpriteSheet slotLeverSprite = null;
    static SpriteSheet slotReelSprite = null;
    static int slotLightFrame;
    static int leverStep;
    static int[] reels;
    static Image titleBackground = null;
    static SpriteSheet shopItemSprite;
    static int shopTop = 95;
    static int shopRowHeight = 12;
    static int shopTextY = 25;
    static int shopLineHeight = 12;
    static int[] shopRowStyles = new int[3];
    static int shopCursor;
    static int listCursorRow;
    static boolean specialOwned = true;
    static int messageNextScene;
    static int confirmReturnScene;
    static int confirmResult = -1;
    static String messageText = null;
    static long blinkCounter;
    static boolean confirmYes;
    static int selectedWorld;
    static int pictureCursor;
    static String[] stageNames;
    static int previewWorld;
    static boolean gameStarted;
    static boolean endingShown;
    static boolean hintQueued;
    static int galleryState;
    static int highestLevel;
    static int loadStep = -1;
    static String[] bonusGoals;
    static int bonusGoalIndex;
    static int bonusReward;
    static int roundCount;
    static boolean secretUnlocked;
    static Image logoImage;
    static Image splashImage;
    static SpriteSheet[] menuSprites;
    static Image livesIcon;
    static int mapTimer;
    static int mapCursor;
    static SpriteSheet pickupSprite;
    static Walker[] bonuses;
    static int bonusCount;
    static boolean[] enabledFlags;
    static SpriteSheet[] effectSprites;
    static Animator[] actors;
    static int activeCount;
    static SpriteSheet critterSprite;
    static SpriteSheet explosionSheet;
    static Animator[] explosions = new Animator[5];
    static boolean[] unlockedPictures;
    static boolean[] partialHintShown;
    static boolean[] worldCompleteShown;
    static SpriteSheet pictureSprite;
    static int heroLevel;
    static int heroHealth;
    static Image menuImage;
    static SpriteSheet ballSprite;
    static Random random = new Random();
    static int bonusRoll;
    static int speedupTimer;
    static int cursor;
    static int frameCounter;
    static GameBoard board;
    static int level;
    static boolean bossIntroShown;
    static Player player;
    static Player rival;
    static int[] rivalSpeeds = {768, 768, 768, 768, 768};
    static int[] rivalDelays = {8, 7, 7, 6, 6};
    static int[] rivalOffsets = {512, 768, 1024, 1280, 1536};
    static int rivalLevel;
    static boolean challengeMode;
    static int rivalPause;
    static int world;
    static boolean[] upgradesOwned = new boolean[5];
    static boolean rivalAimLeft;
    static boolean bossStage;
    static int challengeReward;
    static boolean challengeRun;
    static int stageCounter;
    static int bossHits;
    static boolean mapNotice;
    static int nextWorldIcon;
    static Ball[] balls;
    static int ballCount;
    static int unlockMask;
    static boolean playerHitLast;
    static Animator critter;
    static int critterX;
    static int critterY;
    static int critterState;
    static int critterDirX;
    static int moveDirY;
    static int critterSpeed;
    static int lives;
    static long score = 100L;
    static boolean exitLeft;
    static long[] highScores;
    static int difficulty = 1;
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    static int levelCount;
    static int[] levelOffsets;
    static int levelTextCount;
    static int[] levelTextOffsets;
    static boolean bonusGoalShown;
    static boolean bonusGoalActive;
    static int introStep;
    static int hintReturnScene = 5;
    static boolean levelEndPending;
    static boolean ballsFrozen;
    static String[] hintLines = new String[3];
    static int hintPage;
    static int hintPageCount;
    static boolean hintShown;
    static int hintsSeen;
    static int levelFactor;
    static int messageY;
    static String wallName;
    static boolean safetyNet;
    static Image menuBackground;
    static SpriteSheet[] menuIcons = new SpriteSheet[8];
    static boolean syncTimer = true;
    static boolean playing;
    static long timeBonus;
    static long sceneStartTime;
    static boolean finalBonusGiven;
    static Image worldImage = null;
    static Image paperBackground = null;
    static SpriteSheet sparkleSprite = null;
    static Animator hitEffect;
    static long shownMoney;
    static int shownSeconds;
    static int bossLoaded;
    static int launchTimer;
    static int shownLives;
    static boolean timerFrozen;
    static int animTick;
    static int unlockCheatStep;
    static int livesCheatStep;
    static int cheatMessageTimer;
    static int lifeCost = 1;
    static String cheatMessage;
    static boolean lifeLost;
    static Image arrowLeftImage;
    static Image arrowRightImage;
    static Image menuTopImage;
    static Image menuBottomImage;
    static Image highlightImage;
    static int hintBoxTop;
    static int[][] netColors = {{53488, 15790320, 53488}, {11595824, 15790288, 11595824}, {15790112, 15790288, 15790112},
            {11595824, 15790288, 11595824}};
    static int bonusColumn;
    static int holeColumn;
    static StringBuffer[] wrappedLines = new StringBuffer[7];
    static boolean secondPage;
    static int[] letterOffsets = {0, 25, 41, 58, 68};
    static int introFrame = -1;
    static int[] flameColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * 8 layers times 20 rows times a left and a right edge gives 320 entries, filled in
     * drawIntroFrame.
     */
    static int[] flameEdges = new int[320];
    static int loadIndex = -1;
    static int packBytes;
    static Ball swapBall;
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
    static int frameDelay = 55;
    static boolean hintActive;
    static long lastTick;
    static long frameMillis;
    static int aimX;
    static int aimY;
    static GameCanvas instance;
    static Command blankCommand = new Command(" ", 1, 1);
    static Command backCommand = new Command("Back", 1, 1);
    static Command menuCommand = new Command("Menu", 1, 1);
    static Command selectCommand = new Command("Select", 1, 1);
    static Command nextCommand = new Command("Next", 1, 1);
    static Command skipCommand = new Command("Skip", 1, 1);
    static Command okCommand = new Command("Menu", 1, 1);
    static Command leftCommand = null;
    static Command rightCommand = null;
    static String packName;
    static int packCount;
    static int[] packOffsets;
    static int packHeaderSize;
    static int[] packSizes;
    static byte[] loadBuffer = null;
    static int packOffset;
    static int packEnd;
    static Random loader = new Random();
    /**
     * Entries lie back to back: each offset equals the previous offset plus its length, e.g. 739 +
     * 661 = 1400. Both arrays must keep the same length (24) and stay in step.
     */
    static int[] imageOffsets = {0, 739, 1400, 2301, 3096, 3798, 5513, 7925, 9458, 11624, 13190, 13322, 13454, 14170, 16685,
            17396, 17541, 17661, 17782, 17902, 18021, 18144, 22593, 23293};
    static int[] imageSizes = {739, 661, 901, 795, 702, 1715, 2412, 1533, 2166, 1566, 132, 132, 716, 2515, 711, 145, 120, 121,
            120, 119, 123, 4449, 700, 936};
    static SpriteSheet[] sprites;
    static byte[] sprite36Links = new byte[27];
    static byte[] sprite33Links = new byte[16];
    static byte[] sprite28Links = new byte[20];
    static byte[] sprite41Links = new byte[14];
    static byte[] sprite14Links = new byte[10];
    static byte[] sprite19Links = new byte[10];
    static byte[] sprite22Links = new byte[10];
    static byte[] stageIconOffsets = new byte[5];
    static AudioClip[] soundClips = new AudioClip[6];
    static Vibration vibration = new Vibration();

    // Speed rises as the board empties; in ramp mode it climbs step by step each second.
    static final int computeSlidePosition() {
        int minSpeed = 768 + 5 * level;
        if (!bossStage && !challengeRun && !GameBoard.hasExit) {
            int progress = GameBoard.occupiedCount;
            if (progress != GameBoard.tileCount) {
                // Once bricks are gone, each removed brick counts 1.8 against progress instead of
                // 1. With 50 in total and 40 remaining this gives 40 - 10*4/5 = 32. Progress turns
                // negative when fewer than about 44% remain, which pushes speed past 1536 until
                // the clamp below.
                progress = GameBoard.occupiedCount - (GameBoard.tileCount - GameBoard.occupiedCount) * 4 / 5;
            }
            // Speed falls linearly from 1536 at zero progress to minSpeed at a full board. Level
            // 0, total 50 and progress 32 give 1536 - 768*32/50 = 1045. GameBoard.tileCount must be
            // non-zero here and in the cap below.
            int speed = 1536 - (1536 - minSpeed) * progress / GameBoard.tileCount;
            if (speed > 1536) {
                speed = 1536;
            }
            // Outside ramp mode a single call may raise speed by at most one brick's share of the
            // range, e.g. 768/50 = 15 at level 0 with 50 bricks.
            if (speed - currentSpeed > (1536 - minSpeed) / GameBoard.tileCount && !speedRamping) {
                speed = currentSpeed + (1536 - minSpeed) / GameBoard.tileCount;
                refreshSpeeds = true;
            }
            // This is the per-second increment used by the ramp branch, truncated by integer
            // division.
            speedStep = (speed - 768 + 5 * level) / 25;
            if (!speedRamping) {
                // Speed is recomputed at most every 500 ms. In between, the cached speed is
                // returned, raised to minSpeed if it is lower. An update time of 0 forces a
                // recompute.
                if (System.currentTimeMillis() - speedUpdateTime <= 500L && speedUpdateTime != 0L) {
                    if (currentSpeed < minSpeed) {
                        currentSpeed = minSpeed;
                    }
                    return currentSpeed;
                }
                speedUpdateTime = System.currentTimeMillis();
                if (speedBonus != 0) {
                    // Each bonus unit shifts speed by 256, and the result is kept within
                    // minSpeed..1536.
                    speed += speedBonus * 256;
                    if (speed < minSpeed) {
                        speed = minSpeed;
                    }
                    if (speed > 1536) {
                        speed = 1536;
                    }
                }
                currentSpeed = speed;
                return speed;
            }
            // Ramp mode with no update time set yet starts at the level minimum.
            if (speedUpdateTime == 0L) {
                return minSpeed;
            }
            int seconds = 1;
            if (speedUpdateTime != 0L) {
                seconds = (int) ((System.currentTimeMillis() - speedUpdateTime) / 1000L);
            }
            // The ramp grows linearly for 25 s: speedStep 10 at 12 s gives minSpeed + 120. After
            // that ramping stops and the timer restarts, so the last ramp value is returned once
            // more and later calls take the throttled path.
            if (seconds <= 25) {
                rampSpeed = speedStep * seconds + 768 + 5 * level;
                currentSpeed = rampSpeed;
            } else {
                speedRamping = false;
                speedUpdateTime = System.currentTimeMillis();
            }
            return rampSpeed;
        }
        // Versus, auto play and bonus play ignore the board and use a fixed 1408 plus any bonus.
        int speed = 1408;
        if (speedBonus != 0) {
            speed += speedBonus * 256;
            if (speed < minSpeed) {
                speed = minSpeed;
            }
            if (speed > 1536) {
                speed = 1536;
            }
        }
        return speed;
    }

    public static final int readShortLe(byte[] bs) {
        // This reads an unsigned little-endian 16-bit value. Masking with 0xff stops sign
        // extension, so {0x34, 0x12} gives 0x1234 and {-1, -1} gives 65535.
        return bs[0] & 0xff | (bs[1] & 0xff) << 8;
    }

    public static final int readShortAt(byte[] bs, int offset) {
        return bs[offset] & 0xff | (bs[offset + 1] & 0xff) << 8;
    }

    public static final int readIntLe(byte[] bs) {
        // Same byte order over four bytes. A top byte of 0x80 or more yields a negative int.
        return bs[0] & 0xff | (bs[1] & 0xff) << 8 | (bs[2] & 0xff) << 16 | (bs[3] & 0xff) << 24;
    }

    // Moves the menu selection with wrap-around; returns true when an item is chosen.
    private static final boolean menuInput(int itemCount) {
        // Both directions can fire in one call and cancel out. The wrap below handles only a
        // single step past either end.
        if ((keysPressed & 0x505) != 0) {
            playSound(2, 1);
            cursor--;
        }
        if ((keysPressed & 0x500a) != 0) {
            playSound(2, 1);
            cursor++;
        }
        if (cursor < 0) {
            cursor = itemCount - 1;
        }
        if (cursor == itemCount) {
            cursor = 0;
        }
        boolean selected = (keysPressed & 0x80810) != 0;
        if ((keysPressed & 0x110000) != 0) {
            selected = true;
        }
        // Menu 5 gets no selection sound here.
        if (selected && state != 5) {
            playSound(3, 1);
        }
        return selected;
    }

    private static final void drawLoading(Graphics graphics, int percent) {
        int shift = 0;
        // -1 means a full-screen loading page. Otherwise text and bar are drawn 43 px lower over
        // whatever is already on screen.
        if (loadStep == -1) {
            setSoftKeys(blankCommand, blankCommand);
            graphics.setClip(0, 0, 128, 140);
            graphics.setColor(4456538);
            graphics.fillRect(0, 0, 128, 140);
            // In state 70 only the text is shown, with no bar.
            if (currentScene == 70) {
                drawText(graphics, 2, 64, 78, texts[134], 2);
                return;
            }
            drawText(graphics, 2, 64, 78, texts[134], 2);
        } else {
            shift = 43;
            graphics.setColor(16730112);
            graphics.setFont(Font.getFont(64, 1, 8));
            graphics.drawString(texts[134], 66, 78 + shift, 17);
        }
        if (loadStep != -1) {
            graphics.setColor(0);
            graphics.drawRect(47, 90 + shift - 1, 37, 4);
            graphics.setColor(16730112);
            graphics.drawRect(48, 90 + shift, 35, 2);
            graphics.setColor(16777215);
            // Fill width is percent*35/100 - 1, so 100 gives 34 px inside the frame. Below 6
            // percent the width is zero or less and nothing is filled.
            graphics.fillRect(49, 91 + shift, percent * 35 / 100 - 1, 1);
        } else {
            graphics.setColor(7995628);
            graphics.drawRect(37, 88 + shift, 48, 5);
            graphics.setColor(11534335);
            // The bar ends at x = 34 + percent/2, so 100 gives 84, the last pixel inside the
            // frame.
            graphics.drawLine(38, 91 + shift, 37 + percent * 50 / 100 - 3, 91 + shift);
            graphics.drawLine(38, 90 + shift, 37 + percent * 50 / 100 - 3, 90 + shift);
            graphics.setColor(3724031);
            graphics.drawLine(38, 89 + shift, 37 + percent * 50 / 100 - 3, 89 + shift);
            graphics.drawLine(38, 92 + shift, 37 + percent * 50 / 100 - 3, 92 + shift);
        }
    }

    private static final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(4456538);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(7995628);
        // drawRect covers width + 1 pixels, so widths +5, +3 and +1 put the three rings exactly 3,
        // 2 and 1 px outside the filled area.
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);
        graphics.setColor(3724031);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        graphics.setColor(2765820);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    // True when a value shown in the status bar differs from what was last drawn.
    private static final boolean isHudDirty() {
        // Only the ones digit of the seconds is compared, so the clock alone triggers at most one
        // repaint per second.
        int secondsDigit = (int) timeBonus / 1000 % 10;
        if (!bossStage) {
            if (shownSeconds == secondsDigit && shownMoney == score && shownLives == lives) {
                return false;
            }
        } else if (bossLoaded == bossHits && launchTimer == stageCounter) {
            return false;
        }
        return true;
    }

    private static final void drawHud(Graphics graphics, boolean full) {
        int totalSeconds = (int) timeBonus / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int minuteTens = minutes / 10 % 10;
        int minuteOnes = minutes % 10;
        int secondTens = seconds / 10 % 10;
        int secondOnes = seconds % 10;
        if (!bossStage) {
            if (full) {
                timerFrozen = false;
                String time = new StringBuffer().append(minuteTens + minuteOnes).append(":").append(secondTens).append(secondOnes).toString();
                drawText(graphics, 0, 64, 42, new StringBuffer().append(texts[135]).append(time).toString(), 2);
                drawText(graphics, 2, 64, 62, new StringBuffer().append(texts[136]).append(score).toString(), 2);
            } else {
                timerFrozen = true;
                String time = new StringBuffer().append(minuteTens + minuteOnes).append(":").append(secondTens).append(secondOnes).toString();
                if (shownSeconds != seconds) {
                    graphics.setClip(104, 2, 24, 9);
                    graphics.drawImage(board.background, 0, 0, 0);
                    drawText(graphics, 1, 117, 1, time, 2);
                    graphics.setClip(0, 0, 128, 140);
                    shownSeconds = secondOnes;
                }
                if (shownMoney != score) {
                    // Partial redraw: clip to the field, repaint that piece of the board
                    // background, draw the value, then restore the full 128x140 clip.
                    graphics.setClip(31, 2, 66, 9);
                    graphics.drawImage(board.background, 0, 0, 0);
                    drawText(graphics, 1, 67, 1, new StringBuffer().append("$").append(score).toString(), 2);
                    graphics.setClip(0, 0, 128, 140);
                    shownMoney = score;
                }
            }
            if (lives != shownLives) {
                graphics.setClip(10, 2, 16, 9);
                graphics.drawImage(board.background, 0, 0, 0);
                drawText(graphics, 1, 8, 1, new StringBuffer().append("").append(lives).toString(), 0);
                graphics.setClip(0, 0, 128, 140);
                shownLives = lives;
            }
            timerFrozen = false;
        } else if (world != 2) {
            SpriteSheet.graphics.setClip(0, 0, 128, 9);
            SpriteSheet.graphics.drawImage(board.background, 0, 0, 0);
            graphics.setClip(0, 0, 128, 140);
            // Mode 4 and modes 5 and above show a score line. Lower modes draw one icon for each
            // slot from bossHits up to 9.
            if (world != 4 && world < 5) {
                if (livesIcon == null) {
                    livesIcon = loadImage(11);
                }
                for (int slot = 0; slot < 10; slot++) {
                    if (bossHits <= slot) {
                        SpriteSheet.graphics.drawImage(livesIcon, 20 + 9 * slot, 2, 0);
                    }
                }
            } else {
                drawText(graphics, 1, 64, 2,
                        new StringBuffer().append("").append(bossHits).append(" : ").append(stageCounter).toString(), 2);
            }
            timerFrozen = false;
            bossLoaded = bossHits;
            launchTimer = stageCounter;
        }
    }

    // Marks line breaks with '\\' so that no line is longer than the given width.
    private static final void drawEntryPrompt(String text, int width, int slot) {
        // Text must not be empty, and every stretch of width characters after a break must contain
        // a space, or the backward scan runs past the start and throws. The last character is
        // always overwritten with the marker, so "AB CD" at width 3 becomes "AB\\C\\".
        int pos = 0;
        int size = text.length();
        wrappedLines[slot] = new StringBuffer(text);
        int done = 0;
        while (done == 0) {
            // The next break is searched width characters after the previous one.
            pos += width;
            if (pos >= size) {
                wrappedLines[slot].setCharAt(size - 1, '\\');
                done = 1;
            }
            if (done == 0) {
                if (wrappedLines[slot].charAt(pos) == ' ') {
                    wrappedLines[slot].setCharAt(pos, '\\');
                } else {
                    for (; wrappedLines[slot].charAt(pos) != ' '; pos--) {}
                    wrappedLines[slot].setCharAt(pos, '\\');
                }
            }
        }
    }

    private static final void drawEntryText(String text, int x, int y) {
        int lineStart = 0;
        int line = 0;
        // Only pieces ending in '\\' are drawn, so text after the last marker is dropped. Lines
        // are 8 px apart.
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\\') {
                String part = text.substring(lineStart, pos);
                lineStart = pos + 1;
                drawText(SpriteSheet.graphics, 0, x, y + line * 8, part, 0);
                line++;
            }
        }
    }

    private static final void showMessage(String message) {
        drawPanel(SpriteSheet.graphics, 11, 64, 107, 19);
        drawEntryPrompt(message, 28, 6);
        String wrapped = new String(wrappedLines[6]);
        int lineEnd = wrapped.indexOf("\\");
        drawText(SpriteSheet.graphics, 0, 64, 68, wrapped.substring(0, lineEnd), 2);
        // A second line is drawn only when the first marker is not the closing one, and its
        // trailing marker is cut off.
        if (lineEnd != wrapped.length() - 1) {
            drawText(SpriteSheet.graphics, 0, 64, 75, wrapped.substring(lineEnd + 1, wrapped.length() - 1), 2);
        }
    }

    private static final void drawEntryBackground() {
        if (paperBackground == null) {
            paperBackground = loadImage(14);
        }
        SpriteSheet.graphics.setClip(0, 0, 128, 140);
        SpriteSheet.graphics.setColor(14736818);
        SpriteSheet.graphics.fillRect(0, 0, 128, 140);
        SpriteSheet.graphics.drawImage(paperBackground, 0, 0, 0);
        SpriteSheet.graphics.setColor(0);
        SpriteSheet.graphics.drawLine(1, 139, 128, 139);
        SpriteSheet.graphics.drawLine(1, 0, 1, 140);
        SpriteSheet.graphics.drawLine(126, 0, 126, 140);
    }

    // Speech bubble above the portrait in the lower right corner.
    private static final void drawHintText(Graphics graphics) {
        // The box holds two more 8 px rows than length/33, plus 10 px padding: 40 characters give
        // (1 + 2) * 8 + 10 = 34.
        int boxHeight = (hintLines[hintPage].length() / 33 + 2) * 8 + 10;
        // The box ends 5 px above the portrait so the tail fits between them.
        hintBoxTop = 140 - worldImage.getHeight() - boxHeight - 5;
        SpriteSheet.graphics.drawImage(worldImage, 128 - worldImage.getWidth(), 140 - worldImage.getHeight(), 0);
        graphics.setColor(16777215);
        graphics.drawRect(0, hintBoxTop, 127, boxHeight - 1);
        graphics.setColor(0);
        graphics.drawRect(1, hintBoxTop + 1, 125, boxHeight - 3);
        graphics.setColor(4065912);
        graphics.fillRect(2, hintBoxTop + 2, 124, boxHeight - 4);
        graphics.setColor(16777215);
        graphics.drawLine(90, hintBoxTop + boxHeight, 94, hintBoxTop + 4 + boxHeight);
        graphics.drawLine(98, hintBoxTop + boxHeight, 94, hintBoxTop + 4 + boxHeight);
        graphics.setColor(0);
        graphics.drawLine(90, hintBoxTop + boxHeight - 1, 94, hintBoxTop + 4 + boxHeight - 1);
        graphics.drawLine(98, hintBoxTop + boxHeight - 1, 94, hintBoxTop + 4 + boxHeight - 1);
        graphics.setColor(4065912);
        // This fills the tail between its outlines, one pixel narrower on each side per row.
        for (int row = 0; row <= 4; row++) {
            graphics.drawLine(90 + row, hintBoxTop + boxHeight - 2 + row, 98 - row, hintBoxTop + boxHeight - 2 + row);
        }
        drawEntryPrompt(hintLines[hintPage], 33, 4);
        drawEntryText(new String(wrappedLines[4]), 3, hintBoxTop + 5);
    }

    private static final void drawFlameRows(int layers, int spread) {
        int index = 0;
        // Every layer reads its own 40 entries counted from the start of flameEdges, so layers may
        // not exceed 8. Each unit of spread pushes both edges 10 px outward, and rows whose edges
        // cross are skipped.
        for (int layer = 0; layer < layers; layer++) {
            SpriteSheet.graphics.setColor(flameColors[layer]);
            for (int row = 0; row < 20; row++) {
                int left = flameEdges[index++] - spread * 10;
                int right = 128 - flameEdges[index++] + spread * 10;
                if (left < right) {
                    SpriteSheet.graphics.drawLine(left, 60 + row, right, 60 + row);
                }
            }
        }
    }

    private static final void drawIntroFrame() {
        // Frame 10 clears the screen and seeds the flame edges once; later frames reuse them.
        if (introFrame == 10) {
            SpriteSheet.graphics.setColor(12593);
            SpriteSheet.graphics.fillRect(0, 0, 128, 140);
        }
        if (introFrame == 10) {
            int index = 0;
            for (int layer = 0; layer < 8; layer++) {
                for (int row = 0; row < 20; row++) {
                    int distance = row - 10;
                    if (distance < 0) {
                        distance = -distance;
                    }
                    int curve = distance * distance;
                    // Edge inset is random 0..49, plus 20 per layer, plus (row-10)^2. Later layers
                    // are therefore narrower, and the band is widest at row 10 and pinched at the
                    // top and bottom rows. For example, row 0 of layer 0 has an inset of 100 to
                    // 149.
                    flameEdges[index++] = Math.abs(random.nextInt() % 50) + layer * 20 + curve;
                    flameEdges[index++] = Math.abs(random.nextInt() % 50) + layer * 20 + curve;
                }
            }
        }
        // Frames 11 to 19 clear only the band y 50..89 that holds the flames and the logo.
        if (introFrame >= 11 && introFrame <= 19) {
            SpriteSheet.graphics.setColor(12593);
            SpriteSheet.graphics.fillRect(0, 50, 128, 40);
        }
        // Frames 11 to 14 draw 2, 4, 6, 8 layers with spread 7, 5, 3, 1, closing inward. Frames 15
        // to 18 draw the same layer counts with spread 2, 4, 6, 8, opening outward.
        if (introFrame >= 11 && introFrame <= 14) {
            int layers = (introFrame - 10) * 2;
            drawFlameRows(layers, 9 - layers);
        }
        if (introFrame >= 15 && introFrame <= 18) {
            int layers = (introFrame - 14) * 2;
            drawFlameRows(layers, layers);
        }
        if (introFrame == 19) {
            SpriteSheet.graphics.drawImage(logoImage, 10, 50, 0);
        }
    }

    private static final void drawSplashScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 140);
        g.setColor(1591368);
        g.fillRect(0, 37, 128, 66);
        g.setColor(16762368);
        g.setFont(Font.getFont(64, 1, 0));
        // Anchor 17 is TOP|HCENTER, and anchor 3 centres the icon on both axes.
        g.drawString(texts[333], 64, 14, 17);
        g.drawString(texts[334], 64, 24, 17);
        g.drawImage(splashImage, 64, 70, 3);
        g.drawString(texts[335], 64, 106, 17);
    }
}
