import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields shared by one canvas, and the drawing code assumes a 128 x
 * 140 screen.
 */
/**
 * All game state is held in static fields. drawGame runs one frame of the scene selected by
 * currentScene.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int resultType = 0;
    static String[] mainMenuItems;
    static String[] rankLabels;
    static String[] pauseMenuItems;
    static String[] worldStageNames;
    static boolean showBar = true;
    static int lastBrickCount;
    static int speedStep;
    static int currentSpeed;
    static int rampSpeed;
    static boolean speedRamping;
    static boolean refreshSpeeds;
    static long speedUpdateTime;
    static int speedBonus;
    /**
     * Filled from the "/d" resource at start-up: 256 entries of 16 bits.
     */
    static short[] sqrtTable = new short[256];
    static byte[][] menuIconPositions = new byte[8][2];
    static byte[][] menuHighlightPositions = new byte[8][2];
    /**
     * Paddle widths in pixels, indexed by player.sizeIndex.
     */
    static byte[] paddleWidths = new byte[5];
    /**
     * Indexed by world 0..4.
     */
    static int[] levelColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static String[] texts;
    static SpriteSheet bossSprite = null;
    static SpriteSheet bossShadowSprite = null;
    static SpriteSheet bossBeamSprite = null;
    /**
     * Fixed point in 1/256 pixel, as the >>8 in drawBeamEdge shows.
     */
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
    /**
     * -1 means no yes/no decision is pending. The yes/no panel sets it to 0.
     */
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
    static int pictureX;
    static int pictureY;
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
    /**
     * Indexed by rivalLevel, so rivalLevel must stay within 0..4. Speeds and offsets are in
     * position units, where 256 is one pixel; delays are in frames.
     */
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
    static int tileDropPeriod;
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
    static int shownBossHits;
    static int shownStageCounter;
    static int shownLives;
    static boolean narrowText;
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
    /**
     * Four colour sets of three lines each, picked by animTick for the safety net.
     */
    static int[][] netColors = {{53488, 15790320, 53488}, {11595824, 15790288, 11595824}, {15790112, 15790288, 15790112},
            {11595824, 15790288, 11595824}};
    static int bonusColumn;
    static int holeColumn;
    static StringBuffer[] wrappedLines = new StringBuffer[7];
    static boolean secondPage;
    /**
     * Positions of each world's letter on the secret challenge's dotted line.
     */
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
    static Walker swapBonus;
    static int keysHeld;
    static int keysPressed;
    static int keysReleased;
    static int keysDown;
    static int keysToRelease;
    /**
     * Play starts at the splash scene.
     */
    static int currentScene = 10;
    static int resumeScene;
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
    /**
     * Only its class is used, to resolve absolute resource paths.
     */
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
    static boolean unbreakable;

    // Speed rises as the board empties; in ramp mode it climbs step by step each second.
    static final int computeBallSpeed() {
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
            speedStep = (speed - (768 + 5 * level)) / 25;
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
        // No selection sound while the scene to resume is play (5).
        if (selected && resumeScene != 5) {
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
        } else if (shownBossHits == bossHits && shownStageCounter == stageCounter) {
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
                narrowText = false;
                String time = new StringBuffer().append(minuteTens + minuteOnes).append(":").append(secondTens).append(secondOnes).toString();
                drawText(graphics, 0, 64, 42, new StringBuffer().append(texts[135]).append(time).toString(), 2);
                drawText(graphics, 2, 64, 62, new StringBuffer().append(texts[136]).append(score).toString(), 2);
            } else {
                narrowText = true;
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
            narrowText = false;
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
            narrowText = false;
            shownBossHits = bossHits;
            shownStageCounter = stageCounter;
        }
    }

    // Marks line breaks with '\\' so that no line is longer than the given width.
    private static final void wrapText(String text, int width, int slot) {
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

    private static final void drawWrappedText(String text, int x, int y) {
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
        wrapText(message, 28, 6);
        String wrapped = new String(wrappedLines[6]);
        int lineEnd = wrapped.indexOf("\\");
        drawText(SpriteSheet.graphics, 0, 64, 68, wrapped.substring(0, lineEnd), 2);
        // A second line is drawn only when the first marker is not the closing one, and its
        // trailing marker is cut off.
        if (lineEnd != wrapped.length() - 1) {
            drawText(SpriteSheet.graphics, 0, 64, 75, wrapped.substring(lineEnd + 1, wrapped.length() - 1), 2);
        }
    }

    private static final void drawPaperBackground() {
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
        wrapText(hintLines[hintPage], 33, 4);
        drawWrappedText(new String(wrappedLines[4]), 3, hintBoxTop + 5);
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

    /**
     * Runs one frame of the current scene: it updates state, draws, and reads the keys pressed
     * this frame. A scene change takes effect on the next call.
     */
    private final void drawGame(Graphics graphics) {
        // animTick wraps within 0..255.
        animTick = animTick + 1 & 0xff;
        // Score is clamped to eight digits and lives to two before anything is drawn.
        if (score > 99999999L) {
            score = 99999999L;
        }
        if (lives > 99) {
            lives = 99;
        }
        // Every 129 frames outside the pause menu, each free ball gains 64 on dx; the held ball is
        // left alone.
        if (currentScene != 7 && ++speedupTimer > 128) {
            for (int i = 0; i < ballCount; i++) {
                if (player != null && balls[i] != player.carried) {
                    balls[i].dx += 64;
                }
            }
            speedupTimer = 0;
        }
        scenes: switch (currentScene) {
            case 5:
                {
                    // The extra speed-up here does not run on the world 1 boss stage.
                    if ((world != 1 || !bossStage) && ++speedupTimer > 128) {
                        for (int i = 0; i < ballCount; i++) {
                            if (player != null && balls[i] != player.carried) {
                                balls[i].dx += 64;
                            }
                        }
                        speedupTimer = 0;
                    }
                    // Ball speeds are recomputed whenever the brick count changes or a respawn or
                    // refresh is flagged. tileCount keeps the largest count seen.
                    if (lastBrickCount != GameBoard.occupiedCount || speedRamping || refreshSpeeds) {
                        lastBrickCount = GameBoard.occupiedCount;
                        if (GameBoard.occupiedCount > GameBoard.tileCount) {
                            GameBoard.tileCount = GameBoard.occupiedCount;
                        }
                        for (int i = 0; i < ballCount; i++) {
                            if (balls[i] != player.carried && !balls[i].caught && balls[i] != null) {
                                balls[i].speed = computeBallSpeed();
                            }
                        }
                    }
                    frameCounter++;
                    showBar = true;
                    // Outside challenge mode, world is held at 4 or below when the intro starts,
                    // since 5 and above are challenge worlds.
                    if (introStep == 0 && world > 4 && !challengeMode) {
                        world = 4;
                    }
                    board.render(graphics, introStep == 0);
                    // The first stage of each normal world shows two hint lines, texts 57 + 2 *
                    // world and the one after it, while no hint has been seen yet.
                    if (level < 60 && !bossStage && level % 10 == 0 && hintsSeen < 1) {
                        setHintLineCount(2);
                        hintActive = true;
                        hintLines[0] = texts[57 + world * 2];
                        hintLines[1] = texts[57 + world * 2 + 1];
                        currentScene = 33;
                    }
                    // Exit stages drop a tile every tileDropPeriod frames while playing, so
                    // tileDropPeriod must not be 0.
                    if (GameBoard.hasExit && frameCounter % tileDropPeriod == 0 && playing) {
                        board.placeRandomTile(17);
                    }
                    if (GameBoard.flashPending) {
                        board.updateMarkers();
                    }
                    // The bottom strip (y 132, 9 pixels high) is redrawn only on two frames: at 30
                    // it shows statusText, and at 1 it is cleared, showing text 218 instead if a
                    // player message is active.
                    if (statusText != null && statusTimer != 0 || Player.locked) {
                        if (statusTimer == 1) {
                            board.clipDraw(0, 132, 128, 9);
                            if (Player.locked) {
                                drawText(graphics, 0, 64, 132, texts[218], 2);
                            }
                        } else if (statusTimer == 30) {
                            board.clipDraw(0, 132, 128, 9);
                            drawText(graphics, 0, 64, 132, statusText, 2);
                        }
                        statusTimer--;
                    }
                    // introStep 0 shows the stage or boss panels. It returns before any play
                    // logic, so nothing moves until a key advances it.
                    if (introStep == 0 && !hintActive) {
                        refreshHud();
                        drawHud(graphics, false);
                        setSoftKeys(blankCommand, nextCommand);
                        if (bossStage) {
                            // Worlds above 4 are challenge worlds; their reward is 10000 per rival
                            // level, counting from 1.
                            if (world > 4) {
                                challengeReward = (rivalLevel + 1) * 10000;
                                bonusGoalActive = false;
                                drawPanel(graphics, 8, 45, 112, 55);
                                drawText(graphics, 2, 64, 60, texts[252], 2);
                                drawText(graphics, 0, 64, 79,
                                        new StringBuffer().append(texts[253]).append(" $").append(challengeReward).toString(), 2);
                                if (keysPressed != 0) {
                                    introStep++;
                                    bonusGoalShown = false;
                                }
                            } else {
                                introStep++;
                            }
                        } else if (!bonusGoalShown) {
                            board.render(graphics, true);
                            refreshHud();
                            drawHud(graphics, false);
                            bonusGoalActive = false;
                            drawPanel(graphics, 8, 45, 112, 55);
                            if (!CustomLevelMap.isActive) {
                                drawText(graphics, 2, 64, 50, texts[30 + worldUnlockBit(world)], 2);
                            } else {
                                drawText(graphics, 2, 64, 50, texts[282], 2);
                            }
                            if (!CustomLevelMap.isActive) {
                                drawText(graphics, 0, 64, 62,
                                        new StringBuffer().append(texts[40]).append(level % 10 + 1).toString(), 2);
                            }
                            drawText(graphics, 0, 64, 75, texts[136], 2);
                            drawText(graphics, 2, 64, 84, new StringBuffer().append("").append(score).toString(), 2);
                            if (keysPressed != 0) {
                                if (!bossStage) {
                                    // The remainder lies in -2..2, so after abs, 0 has about a
                                    // one-in-five chance and 1 and 2 about two in five each. A
                                    // bonus goal is therefore offered on roughly 40% of stage
                                    // starts.
                                    bonusRoll = Math.abs(random.nextInt() % 3);
                                    if (bonusRoll == 1) {
                                        bonusGoalShown = true;
                                        bonusGoalActive = true;
                                        if (bonusGoals == null) {
                                            bonusGoals = new String[3];
                                            bonusGoals[0] = texts[220];
                                            bonusGoals[1] = texts[221];
                                            bonusGoals[2] = texts[222];
                                        }
                                        // Uses the same skewed roll, so goal 0 comes up about half
                                        // as often as goals 1 and 2.
                                        bonusGoalIndex = Math.abs(random.nextInt() % 3);
                                    } else {
                                        introStep++;
                                    }
                                } else {
                                    introStep++;
                                }
                            }
                        } else {
                            board.render(graphics, true);
                            refreshHud();
                            drawHud(graphics, false);
                            drawPanel(graphics, 8, 45, 112, 70);
                            drawText(graphics, 2, 64, 55, texts[223], 2);
                            // Example: level 12 in world 1 gives 500 + 100 * 22 = 2700.
                            bonusReward = 500 + 100 * (level + world * 10);
                            drawText(graphics, 0, 64, 75,
                                    new StringBuffer().append(bonusGoals[bonusGoalIndex]).append("!").toString(), 2);
                            drawText(graphics, 0, 64, 90, texts[224], 2);
                            drawText(graphics, 2, 64, 100, new StringBuffer().append("$").append(bonusReward).toString(), 2);
                            if (keysPressed != 0) {
                                introStep++;
                                bonusGoalShown = false;
                            }
                        }
                        frameMillis = System.currentTimeMillis();
                        return;
                    }
                    // introStep 1 waits for a launch key with play stopped; introStep 2 and above
                    // is play.
                    if (introStep == 1) {
                        board.render(graphics, true);
                        refreshHud();
                        drawHud(graphics, false);
                        setSoftKeys(blankCommand, blankCommand);
                        drawText(graphics, 0, 64, 97, texts[41], 2);
                        showBar = false;
                        playing = false;
                        frameMillis = System.currentTimeMillis();
                        if ((keysPressed & 0x810) != 0) {
                            playing = true;
                            board.render(graphics, true);
                            introStep++;
                            setSoftKeys(blankCommand, menuCommand);
                            refreshHud();
                            // introStep has just become 2, and keysPressed is overwritten with a
                            // single bit that the fire check below still accepts. The same key
                            // press therefore launches the ball in this frame, and no other key
                            // pressed this frame is seen afterwards.
                            keysPressed = 2048;
                        }
                    }
                    if (isHudDirty()) {
                        drawHud(graphics, false);
                    }
                    if (playing) {
                        syncTimer = true;
                    }
                    if (GameBoard.queueHead != GameBoard.queueTail) {
                        board.tickQueue();
                    }
                    // While the paddle is in the 0x2000 state, input is ignored. When its timer
                    // runs out, a new ball is placed from the unused slot balls[ballCount] and
                    // held, so ballCount must be below 4 here.
                    if ((player.flags & 0x2000) == 0) {
                        if ((keysDown & 0x404) != 0) {
                            player.move(false);
                        } else if ((keysDown & 0x1008) != 0) {
                            player.move(true);
                        }
                        if ((keysPressed & 0x810) != 0 && introStep > 1) {
                            // speedUpdateTime is taken at the first launch only and cleared when a
                            // life is lost.
                            if (speedUpdateTime == 0L) {
                                speedUpdateTime = System.currentTimeMillis();
                            }
                            playing = true;
                            Player.fastMode = true;
                            player.fireShot();
                            if (player.carried != null) {
                                playerHitLast = true;
                                player.release();
                            }
                        }
                    } else if (player.stateTimer == 0) {
                        if ((player.flags & 0x2000) != 0) {
                            // New balls start at x 16384 and y 29184 (64 and 114 pixels), which is
                            // the paddle's centre position.
                            balls[ballCount].launch(16384, 29184, computeBallSpeed() / 3, computeBallSpeed());
                            refreshHud();
                            shownStageCounter = 0;
                            board.render(graphics, true);
                            player.carried = balls[ballCount++];
                        }
                        player.flags = 1;
                        player.nextFlags = 1;
                        player.x = 16384;
                    }
                    cursor = player.velocityX;
                    player.update();
                    updateBonuses(graphics, true);
                    updatePicture(graphics);
                    updateEffects();
                    board.advanceBlast();
                    board.updateSlots();
                    if (!ballsFrozen) {
                        for (int i = 0; i < ballCount; i++) {
                            if (balls[i] != player.carried && !balls[i].caught) {
                                // Each frame moves and collides each free ball twice, so a ball
                                // covers two steps per frame and collisions are checked after each
                                // step. Keep each move paired with its collision call.
                                balls[i].move();
                                board.collideWithCells(balls[i]);
                                balls[i].move();
                                board.collideWithCells(balls[i]);
                                // passed becomes true once the ball's lower edge goes below the
                                // paddle's posY. A ball that is already past the paddle only has its
                                // horizontal direction flipped, and only once.
                                balls[i].passed |= balls[i].y + balls[i].radius > player.posY;
                                if (balls[i].touches(player)) {
                                    rivalAimLeft = !rivalAimLeft;
                                    rivalPause = rivalDelays[rivalLevel];
                                    if (balls[i].y - balls[i].size > player.posY) {
                                        if (!balls[i].passed && balls[i].dy > 0) {
                                            balls[i].passed = true;
                                            balls[i].dx = -balls[i].dx;
                                        }
                                    } else if ((player.flags & 2) != 0 && player.carried == null && (keysHeld & 0x800) == 0) {
                                        // sticky paddle catches the ball
                                        player.bounceStep = 1;
                                        // Catching needs flag bit 2, no ball already held, and bit
                                        // 0x800 of keysHeld clear. dx is reused to store the
                                        // ball's offset from the paddle centre, and dy = 0 stops
                                        // it.
                                        player.carried = balls[i];
                                        balls[i].dx = balls[i].x - player.x;
                                        balls[i].dy = 0;
                                    } else {
                                        balls[i].passed = false;
                                        // The horizontal term grows with the distance from the
                                        // paddle centre, is zero at the centre, and takes the sign
                                        // of the side that was hit. Half the paddle direction is
                                        // passed as the second argument.
                                        if (balls[i].bounce((balls[i].x - player.x) * 2 * balls[i].speed / player.frameWidth,
                                                cursor >> 1, true)) {
                                            player.bouncing = true;
                                            if (i == 0) {
                                                playerHitLast = true;
                                            }
                                            player.bounceOffset = -3;
                                            player.bounceStep = 1;
                                        }
                                    }
                                }
                                if (balls[i] != null) {
                                    balls[i].paint(graphics);
                                }
                                // The safety net is a line at y 33024 (129 pixels), drawn at
                                // 128..130. It reflects the first ball that reaches it and is then
                                // used up.
                                if (safetyNet && balls[i].y + balls[i].radius > 33024) {
                                    safetyNet = false;
                                    board.render(graphics, true);
                                    refreshHud();
                                    drawHud(graphics, false);
                                    balls[i].dy = -balls[i].dy;
                                    balls[i].y = 33024 + balls[i].radius;
                                }
                                // On boss stages, any ball other than ball 0 that reaches the top
                                // at 3840 (15 pixels) is removed, and its area is redrawn.
                                if (bossStage && i != 0 && balls[i].y - balls[i].radius <= 3840) {
                                    board.clipDraw(balls[i].column, balls[i].row + 1, (balls[i].size >> 8) + 1,
                                            (balls[i].size >> 8) + 2);
                                    // Removal swaps ball i with the last live ball and shrinks
                                    // ballCount, so live balls stay packed at the front. The Ball
                                    // objects stay in the array for reuse by later launches. i--
                                    // processes the swapped-in ball in this same pass. The swap is
                                    // skipped when no ball remains.
                                    if (--ballCount > 0) {
                                        swapBall = balls[i];
                                        balls[i] = balls[ballCount];
                                        balls[ballCount] = swapBall;
                                        i--;
                                    }
                                }
                                // Below 35840 (140 pixels, the bottom of the screen) a ball is
                                // lost.
                                if (balls[i].y - balls[i].radius > 35840) {
                                    // On a boss stage, losing ball 0 ends the pass at once.
                                    // stageCounter counts these losses, and the boss logic ends
                                    // the stage when it sees them.
                                    if (bossStage && i == 0) {
                                        ballCount = 0;
                                        stageCounter++;
                                        return;
                                    }
                                    // Losing the last ball costs 1000 points while solid bricks
                                    // remain, and the score never goes below 0.
                                    if (--ballCount <= 0) {
                                        if (GameBoard.solidCount > 0) {
                                            score -= 1000L;
                                        }
                                        if (score < 0L) {
                                            score = 0L;
                                        }
                                        break;
                                    }
                                    // Same swap removal as above. The lost ball moves past
                                    // ballCount, and the loop revisits index i.
                                    swapBall = balls[i];
                                    balls[i] = balls[ballCount];
                                    balls[ballCount] = swapBall;
                                    i--;
                                }
                            } else if (balls[i].caught) {
                                balls[i].paint(graphics);
                            } else {
                                // held ball stays on the paddle
                                int left = player.x - (paddleWidths[player.sizeIndex] / 2 << 8);
                                // paddleWidths holds pixels, so half the width is shifted into
                                // position units. A held ball is kept within that half width of
                                // the paddle centre. Example: width 24 gives 12 pixels, which is
                                // 3072 either side.
                                int right = player.x + (paddleWidths[player.sizeIndex] / 2 << 8);
                                if (left > balls[i].x) {
                                    balls[i].x = left;
                                }
                                if (right < balls[i].x) {
                                    balls[i].x = right;
                                }
                                balls[i].paint(graphics);
                            }
                        }
                    }
                    stageLogic: {
                        if (bossStage) {
                            if (level == 49 && !bossIntroShown && !challengeMode) {
                                bossIntroShown = true;
                                setHintLineCount(1);
                                hintLines[0] = texts[80];
                                currentScene = 33;
                                hintReturnScene = 5;
                            }
                            switch (world) {
                                case 0:
                                    {
                                        // a critter walks the board and eats bricks
                                        if (critterSprite == null) {
                                            critterSprite = getSprite(3);
                                            frameMillis = System.currentTimeMillis();
                                        }
                                        if (critter == null) {
                                            critter = new Animator(critterSprite);
                                            critter.setAnimation(0);
                                            critterSpeed = 2;
                                            critterX = 3072;
                                            critterY = 5120;
                                            critterDirX = 0;
                                            moveDirY = 0;
                                            critterState = 0;
                                            frameMillis = System.currentTimeMillis();
                                        }
                                        if (critterState != 3) {
                                            // Sprite positions add 2560 and 3840 (10 and 15
                                            // pixels), the playfield origin, to board coordinates.
                                            critter.setPosition(critterX + 2560, critterY + 3840 - 256);
                                            critter.draw(0, 0, 0, true);
                                        }
                                        // The critter's cell is 2560 by 1280 (10 by 5 pixels).
                                        int column = critterX / 2560;
                                        int row = critterY / 1280;
                                        // Critter states: 0 waits for play, 4 walks, 1 eats, 2 is
                                        // stunned after a hit, 3 dies.
                                        switch (critterState) {
                                            case 0:
                                                if (playing) {
                                                    critterState = 4;
                                                }
                                                break;
                                            case 4:
                                                // stageCounter counts losses of ball 0 on this
                                                // stage; one loss ends the stage.
                                                if (stageCounter > 0) {
                                                    playSound(5, 1);
                                                    cursor = 0;
                                                    hintShown = false;
                                                    critter = null;
                                                    critterSprite = null;
                                                    currentScene = 29;
                                                    return;
                                                }
                                                critter.setAnimation(0);
                                                // critterDirX 0 walks right, 1 walks left and 2
                                                // walks vertically, with moveDirY 0 going down and 1
                                                // going up. Each step is 512 (2 pixels).
                                                if (critterDirX == 0) {
                                                    critterX += 512;
                                                } else if (critterDirX == 1) {
                                                    critterX -= 512;
                                                } else if (moveDirY == 0) {
                                                    critterY += 512;
                                                } else if (moveDirY == 1) {
                                                    critterY -= 512;
                                                }
                                                // The critter sweeps back and forth, stepping down
                                                // or up one row at each side wall. Vertical travel
                                                // turns around at rows 19 and 4.
                                                if (critterDirX == 2 && moveDirY == 1 && critterY == row * 1280) {
                                                    critterDirX = column == 1 ? 0 : 1;
                                                }
                                                if (critterDirX == 0 && column >= 9) {
                                                    critterDirX = 2;
                                                }
                                                if (critterDirX == 1 && column < 1) {
                                                    column++;
                                                    critterX += 1024;
                                                    critterDirX = 2;
                                                }
                                                if (critterDirX == 2 && moveDirY == 0 && row != critterY / 1280) {
                                                    critterDirX = column == 1 ? 0 : 1;
                                                }
                                                if (moveDirY == 0 && row + 1 >= 20) {
                                                    moveDirY = 1;
                                                }
                                                if (critterDirX < 2 && moveDirY == 1 && row == 4) {
                                                    moveDirY = 0;
                                                }
                                                // An empty cell under the critter starts eating, and
                                                // frameCounter times the bite.
                                                if (board.tileAt(column, row) == 0) {
                                                    critterState = 1;
                                                    frameCounter = 0;
                                                }
                                                if (ballCount == 0) {
                                                    break;
                                                }
                                            case 1:
                                                critter.setAnimation(1);
                                                if (frameCounter >= 5) {
                                                    if (column - 1 >= 0) {
                                                        // tileAt takes the critter's grid position, while
                                                        // tiles is indexed one column and four rows lower.
                                                        // After 5 frames, the critter leaves tile 1 in that
                                                        // cell.
                                                        board.tiles[column - 1][row - 4] = 1;
                                                    } else {
                                                        critterX += 1024;
                                                    }
                                                    GameBoard.dirty = true;
                                                    critterState = 4;
                                                }
                                                break;
                                            case 2:
                                                critter.setAnimation(2);
                                                if (frameCounter >= 20) {
                                                    critterState = 4;
                                                }
                                                break;
                                            case 3:
                                                if (frameCounter == 4) {
                                                    spawnExplosion(0, critterX + 2560, critterY + 3840);
                                                    break;
                                                }
                                                if (frameCounter == 6) {
                                                    spawnExplosion(1, critterX + 2560, critterY + 3840);
                                                    break;
                                                }
                                                if (frameCounter == 8) {
                                                    spawnExplosion(2, critterX + 2560, critterY + 3840);
                                                    break;
                                                }
                                                if (frameCounter == 10) {
                                                    spawnExplosion(3, critterX + 2560, critterY + 3840);
                                                    break;
                                                }
                                                if (frameCounter >= 15) {
                                                    playSound(1, 1);
                                                    cursor = 0;
                                                    if (!challengeRun) {
                                                        score += 0L;
                                                    }
                                                    critterSprite = null;
                                                    critter = null;
                                                    System.gc();
                                                    releaseBonusSprites();
                                                    sceneStartTime = 0L;
                                                    resultType = 1;
                                                    currentScene = 50;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // The critter is hit when ball 0 is inside a 6912 by 4864
                                        // box (27 by 19 pixels) around it, unless it is already
                                        // stunned or dying.
                                        if (board.collideWithRect(balls[0], critterX - 3456, critterY - 4864, 6912, 4864)
                                                && critterState != 2 && critterState != 3) {
                                            bossHits++;
                                            // Ten hits kill the critter. Explosions follow on
                                            // frames 4, 6, 8 and 10 of state 3, and the stage ends
                                            // at frame 15.
                                            if (bossHits >= 10) {
                                                critterState = 3;
                                                bossDefeated();
                                                spawnExplosion(0, critterX + 2560, critterY + 3840);
                                            } else {
                                                critterState = 2;
                                            }
                                            frameCounter = 2;
                                        }
                                        frameCounter++;
                                        break stageLogic;
                                    }
                                case 1:
                                    // the boss sweeps the screen and fires a beam
                                    SpriteSheet.graphics = graphics;
                                    if (introStep == 1) {
                                        if (bossSprite == null) {
                                            bossSprite = getSprite(8);
                                            frameMillis = System.currentTimeMillis();
                                        }
                                        if (bossShadowSprite == null) {
                                            bossShadowSprite = getSprite(9);
                                            frameMillis = System.currentTimeMillis();
                                        }
                                        if (bossBeamSprite == null) {
                                            bossBeamSprite = getSprite(7);
                                            frameMillis = System.currentTimeMillis();
                                        }
                                        targetActive = true;
                                        targetX = 7680;
                                        targetY = 10240;
                                        targetRange = 6400;
                                        moveDirX = 1;
                                        targetPhase = 0;
                                        moveDirY = 1;
                                        bossHits = 0;
                                        shownBossHits = 1;
                                        targetScored = false;
                                    }
                                    if (targetDrawn) {
                                        int shadowY = (targetY >> 8) + 25;
                                        int beamFrame = 0;
                                        if ((targetTimer & 1) == 0) {
                                            shadowY += 2;
                                            beamFrame++;
                                        }
                                        bossShadowSprite.drawFrame(0, targetX >> 8, shadowY, 0);
                                        bossSprite.layerIndex = (byte) bodyFrame;
                                        bossSprite.drawFrame(0, targetX >> 8, targetY >> 8, 0);
                                        if (targetPhase == 1 && targetTimer > 10) {
                                            bossBeamSprite.setFrame(0, beamFrame);
                                            bossBeamSprite.drawFrame(beamFrame, targetX >> 8, (targetY >> 8) + 30, 0);
                                        }
                                    } else {
                                        targetDrawn = true;
                                    }
                                    targetTimer++;
                                    // Boss phases: 0 roams and tries to catch ball 0, 1 holds the
                                    // ball and fires the beam, 2 explodes after the tenth hit, and
                                    // 3 runs after the last ball is lost.
                                    switch (targetPhase) {
                                        case 0:
                                            if ((targetTimer & 1) == 0) {
                                                bodyFrame = 0;
                                            } else {
                                                bodyFrame = 1;
                                            }
                                            bossShadowSprite.layerIndex = 0;
                                            // The boss moves diagonally and bounces within x
                                            // 7680..23040 and y 10240..15360 (30..90 and 40..60
                                            // pixels).
                                            targetX += 128 * moveDirX;
                                            targetY += 256 * moveDirY;
                                            if (moveDirX == 1 && targetX >= 23040) {
                                                moveDirX = -1;
                                            } else if (moveDirX == -1 && targetX <= 7680) {
                                                moveDirX = 1;
                                            }
                                            if (moveDirY == 1 && targetY >= 15360) {
                                                moveDirY = -1;
                                            } else if (moveDirY == -1 && targetY <= 10240) {
                                                moveDirY = 1;
                                            }
                                            if (ballCount == 0) {
                                                player.setMode(8192);
                                                targetTimer = 0;
                                                targetPhase = 3;
                                                releaseBossSprites();
                                                cursor = 0;
                                                currentScene = 29;
                                            }
                                            if (balls[0] != player.carried) {
                                                // The ball centre is taken 768 (3 pixels) from its
                                                // corner, and it is caught within targetRange. A
                                                // catch counts as a hit, and the tenth hit hands the
                                                // ball to the paddle and ends the fight.
                                                if (inRange(targetX, targetY, balls[0].x + 768, balls[0].y + 768, targetRange)) {
                                                    if (!balls[0].caught) {
                                                        bodyFrame = 2;
                                                        bossShadowSprite.layerIndex = 1;
                                                        balls[0].dx = 0;
                                                        balls[0].dy = 0;
                                                        balls[0].caught = true;
                                                        balls[0].speed = 0;
                                                        targetTimer = 0;
                                                        bossHits++;
                                                        targetScored = true;
                                                        if (bossHits >= 10) {
                                                            player.carried = balls[0];
                                                            targetPhase = 2;
                                                            bossDefeated();
                                                            spawnExplosion(0, targetX, targetY);
                                                        } else {
                                                            targetPhase = 1;
                                                        }
                                                    }
                                                } else if (inRange(targetX, targetY, balls[0].x + 768, balls[0].y + 768, targetRange)) {
                                                    if (!balls[0].caught) {
                                                        balls[0].dx = 0;
                                                        balls[0].dy = 0;
                                                        balls[0].caught = true;
                                                        targetTimer = 0;
                                                        targetScored = false;
                                                        targetPhase = 1;
                                                    }
                                                } else {
                                                    balls[0].caught = false;
                                                }
                                            }
                                            break stageLogic;
                                        case 1:
                                            // Frames 2..9 draw the charge with a red fading toward
                                            // white. Frames 10..19 draw a green beam. Frames
                                            // 20..29 flash the beam and shake the screen. Frame 40
                                            // releases the ball.
                                            if (targetTimer >= 2 && targetTimer < 10) {
                                                graphics.setColor(255, targetTimer * 25, targetTimer * 25);
                                                graphics.fillRect((targetX >> 8) - 4, (targetY >> 8) + 20 - 4, 8, 4);
                                                for (int i = 0; i < 3; i++) {
                                                    graphics.drawLine((targetX >> 8) - 19 + i, (targetY >> 8) + 16 - 4 - i,
                                                            (targetX >> 8) - 14 + i, (targetY >> 8) + 20 - 4 - i);
                                                    graphics.drawLine((targetX >> 8) - 19 + i, (targetY >> 8) + 16 - 4 - i - 1,
                                                            (targetX >> 8) - 14 + i, (targetY >> 8) + 20 - 4 - i - 1);
                                                }
                                                for (int i = 0; i < 3; i++) {
                                                    graphics.drawLine((targetX >> 8) + 17 - i, (targetY >> 8) + 16 - 4 - i,
                                                            (targetX >> 8) + 13 - i, (targetY >> 8) + 20 - 4 - i);
                                                    graphics.drawLine((targetX >> 8) + 17 - i, (targetY >> 8) + 16 - 4 - i - 1,
                                                            (targetX >> 8) + 13 - i, (targetY >> 8) + 20 - 4 - i - 1);
                                                }
                                            }
                                            if (targetTimer >= 10 && targetTimer < 20) {
                                                if (targetScored) {
                                                    bodyFrame = 3;
                                                    bossShadowSprite.layerIndex = 0;
                                                }
                                                graphics.setColor((targetTimer - 10) * 25, 255, (targetTimer - 10) * 25);
                                                // The beam is clipped to the playfield, and the clip
                                                // is restored to the full 128 by 140 screen
                                                // afterwards.
                                                graphics.setClip(10, 15, 108, 115);
                                                drawBeamEdge(-18, 12, -120, 114, 1);
                                                graphics.fillRect((targetX >> 8) - 4, (targetY >> 8) + 30 - 8, 8, 120);
                                                drawBeamEdge(17, 12, 119, 114, -1);
                                                graphics.setClip(0, 0, 128, 140);
                                            }
                                            if (targetTimer >= 20 && targetTimer < 30) {
                                                graphics.setColor(targetTimer % 2 == 0 ? 16777215 : 16711680);
                                                graphics.setClip(10, 15, 108, 115);
                                                drawBeamEdge(-18, 12, -120, 114, 1);
                                                graphics.fillRect((targetX >> 8) - 4, (targetY >> 8) + 30 - 8, 8, 120);
                                                drawBeamEdge(17, 12, 119, 114, -1);
                                                graphics.setClip(0, 0, 128, 140);
                                                checkPaddleHit();
                                            }
                                            if (targetTimer == 1) {
                                                // On the first frame of the hold phase, the ball is
                                                // placed at one of three exits under the boss, each
                                                // paired with its direction. The remainder of
                                                // nextLong by 3 is folded into 0..2; 0 comes up half
                                                // as often.
                                                switch ((int) Math.abs(random.nextLong() % 3L)) {
                                                    case 0:
                                                        balls[0].x = targetX - 4608;
                                                        balls[0].y = targetY + 3840;
                                                        aimX = -1086;
                                                        aimY = 1086;
                                                        break;
                                                    case 1:
                                                        balls[0].x = targetX;
                                                        balls[0].y = targetY + 5632;
                                                        aimX = 0;
                                                        aimY = 1535;
                                                        break;
                                                    case 2:
                                                        balls[0].x = targetX + 4608;
                                                        balls[0].y = targetY + 3840;
                                                        aimX = 1086;
                                                        aimY = 1086;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (targetTimer >= 40) {
                                                // All three aim vectors have a length of about 1536:
                                                // 1086 is 1536 times the square root of one half.
                                                // Scaling by 3/4 gives about 1152, since Java
                                                // division truncates toward zero (-1086 * 3 / 4 =
                                                // -814).
                                                balls[0].dx = aimX * 3 / 4;
                                                balls[0].dy = aimY * 3 / 4;
                                                targetPhase = 0;
                                                balls[0].speed = 1408;
                                                balls[0].move();
                                            }
                                            balls[0].paint(graphics);
                                            break stageLogic;
                                        case 2:
                                            targetDrawn = false;
                                            if (targetTimer == 3) {
                                                spawnExplosion(0, targetX, targetY);
                                                break stageLogic;
                                            }
                                            if (targetTimer == 4) {
                                                spawnExplosion(1, targetX, targetY);
                                                break stageLogic;
                                            }
                                            if (targetTimer == 5) {
                                                spawnExplosion(2, targetX, targetY);
                                                break stageLogic;
                                            }
                                            if (targetTimer == 7) {
                                                spawnExplosion(3, targetX, targetY);
                                                break stageLogic;
                                            }
                                            if (targetTimer >= 7) {
                                                releaseBossSprites();
                                                releaseBonusSprites();
                                                resultType = 1;
                                                sceneStartTime = 0L;
                                                currentScene = 50;
                                            }
                                            break stageLogic;
                                        case 3:
                                            if (targetTimer == 5) {
                                                releaseBossSprites();
                                                cursor = 0;
                                                currentScene = 29;
                                                introStep = 0;
                                            }
                                            break stageLogic;
                                        default:
                                            break stageLogic;
                                    }
                                case 2:
                                    // rows of bricks scroll down from the top
                                    if (introStep < 2) {
                                        stageCounter = 120;
                                    }
                                    if (!rowDropPending) {
                                        // stageCounter is reused as the drop period here. It
                                        // starts at 120 frames and shrinks by 3 with each drop, so
                                        // the board descends faster. Frame 2 always triggers the
                                        // first drop. A pending drop waits until ball 0 is below y
                                        // 28160 (110 pixels).
                                        rowDropPending = (frameCounter + 2) % stageCounter == 0 && playing || frameCounter == 2;
                                    }
                                    if (rowDropPending && balls[0].y > 28160) {
                                        // In this world bossHits counts dropped rows. After 20
                                        // drops only empty rows come in, and the stage is won once
                                        // the board has no solid bricks, no pickups and no shot.
                                        bossHits++;
                                        rowDropPending = false;
                                        stageCounter -= 3;
                                        // Rows are copied from the bottom upward so that each row
                                        // is read before it is overwritten. Reversing the loop
                                        // would copy row 0 into every row. The old bottom row is
                                        // discarded.
                                        for (int row = GameBoard.height - 1; row > 0; row--) {
                                            for (int col = 0; col < GameBoard.width; col++) {
                                                board.tiles[col][row] = board.tiles[col][row - 1];
                                                board.cellItems[col][row] = board.cellItems[col][row - 1];
                                            }
                                        }
                                        GameBoard.dirty = true;
                                        GameBoard.blastRow++;
                                        // Every fourth filled row carries a bonus tile with item 4
                                        // at a random column, and each filled row has one gap tile
                                        // at holeColumn.
                                        if (bossHits < 20) {
                                            for (int col = 0; col < GameBoard.width; col++) {
                                                board.tiles[col][0] = 4;
                                                board.cellItems[col][0] = 0;
                                            }
                                            int previousColumn = bonusColumn;
                                            bonusColumn = (int) Math.abs(random.nextLong() % GameBoard.width);
                                            if (bossHits % 4 == 0) {
                                                board.tiles[bonusColumn][0] = 9;
                                                board.cellItems[bonusColumn][0] = 4;
                                            }
                                            holeColumn = bonusColumn;
                                            // Picks a gap column that differs from the new bonus
                                            // column and lies at least two columns from the
                                            // previous bonus column. The loop ends only when such
                                            // a column exists. Five or more columns always leave
                                            // one.
                                            while (holeColumn == bonusColumn || Math.abs(holeColumn - previousColumn) < 2) {
                                                holeColumn = (int) Math.abs(random.nextLong() % GameBoard.width);
                                            }
                                            board.tiles[holeColumn][0] = 24;
                                        } else {
                                            for (int col = 0; col < GameBoard.width; col++) {
                                                board.tiles[col][0] = 0;
                                                board.cellItems[col][0] = 0;
                                            }
                                        }
                                        GameBoard.dirty = true;
                                    }
                                    checkLost: {
                                        // The stage is lost when no ball is left or when column 0
                                        // of the bottom row is filled.
                                        if (ballCount != 0) {
                                            byte[] firstColumn = board.tiles[0];
                                            if (firstColumn[GameBoard.height - 1] == 0) {
                                                break checkLost;
                                            }
                                        }
                                        playSound(5, 1);
                                        cursor = 0;
                                        hintShown = false;
                                        currentScene = 8;
                                    }
                                    if (bossHits >= 20) {
                                        if (GameBoard.solidCount == 0 && bonusCount == 0 && pictureY == -1) {
                                            playSound(1, 1);
                                            score += 0L;
                                            cursor = 0;
                                            sceneStartTime = 0L;
                                            resultType = 1;
                                            currentScene = 50;
                                        }
                                    }
                                    break stageLogic;
                                case 3:
                                    // slot machine target
                                    if (introStep == 1) {
                                        if (slotBodySprites == null) {
                                            slotBodySprites = new SpriteSheet[2];
                                            for (int i = 0; i < 2; i++) {
                                                slotBodySprites[i] = getSprite(4);
                                            }
                                            frameMillis = System.currentTimeMillis();
                                        }
                                        if (slotLeverSprite == null) {
                                            slotLeverSprite = getSprite(5);
                                            frameMillis = System.currentTimeMillis();
                                        }
                                        if (slotReelSprite == null) {
                                            slotReelSprite = getSprite(6);
                                            frameMillis = System.currentTimeMillis();
                                        }
                                        bossHits = 0;
                                        shownBossHits = 1;
                                        targetActive = true;
                                        targetX = 7680;
                                        targetY = 10240;
                                        targetPhase = 0;
                                        moveDirX = 1;
                                        bodyFrame = 0;
                                        slotLightFrame = 0;
                                        leverStep = 0;
                                        reels = new int[3];
                                        reels[2] = 2;
                                        reels[1] = 2;
                                        reels[0] = 2;
                                    }
                                    if (targetPhase < 3) {
                                        slotBodySprites[bodyFrame].drawFrame(0, targetX >> 8, targetY >> 8, 0);
                                        slotLeverSprite.setFrame(0, 0);
                                        slotLeverSprite.drawFrame(leverStep / 2, (targetX >> 8) + 18, (targetY >> 8) - 5, 0);
                                        slotReelSprite.setFrame(0, 0);
                                        slotReelSprite.drawFrame(reels[0], (targetX >> 8) - 12, (targetY >> 8) + 2, 0);
                                        slotReelSprite.drawFrame(reels[1], (targetX >> 8) - 4, (targetY >> 8) + 2, 0);
                                        slotReelSprite.drawFrame(reels[2], (targetX >> 8) + 4, (targetY >> 8) + 2, 0);
                                    }
                                    targetTimer++;
                                    switch (targetPhase) {
                                        case 0:
                                            if (targetTimer % 4 < 2) {
                                                slotLightFrame = 0;
                                            } else {
                                                slotLightFrame = 1;
                                            }
                                            // The slot machine slides 256 (1 pixel) per frame
                                            // between x 7680 and 23040.
                                            targetX += 256 * moveDirX;
                                            if (moveDirX == 1 && targetX >= 23040) {
                                                moveDirX = -1;
                                                break;
                                            }
                                            if (moveDirX == -1 && targetX <= 7680) {
                                                moveDirX = 1;
                                            }
                                            break;
                                        case 1:
                                            // The lever advances every third frame, and its frame
                                            // is leverStep / 2. The result is rolled at step 8,
                                            // which returns to roaming.
                                            if (targetTimer % 3 == 0) {
                                                leverStep++;
                                            }
                                            if (leverStep > 2 && leverStep < 8) {
                                                for (int i = 0; i < 3; i++) {
                                                    // Reel i moves forward i + 1 frames mod 3 while the
                                                    // lever is between steps 3 and 7. Reel 0 steps by 1,
                                                    // reel 1 by 2, and reel 2 adds 3, which leaves its
                                                    // frame unchanged.
                                                    reels[i] = (reels[i] + i + 1) % 3;
                                                }
                                                break;
                                            }
                                            if (leverStep == 8) {
                                                // Math.abs of the remainder gives 0..99, with 0 half
                                                // as likely as any other value. The cut points give
                                                // about 10%, 15%, 25%, 25% and 25% to the five
                                                // outcomes. Each outcome sets the reels it shows
                                                // before awarding its prize.
                                                int roll = Math.abs(random.nextInt() % 100);
                                                if (roll < 10) {
                                                    reels[0] = 2;
                                                    reels[1] = 0;
                                                    reels[2] = 2;
                                                    awardPrize(7);
                                                } else if (roll < 25) {
                                                    reels[0] = 2;
                                                    reels[1] = 2;
                                                    reels[2] = 2;
                                                    awardPrize(9);
                                                } else if (roll < 50) {
                                                    reels[0] = 0;
                                                    reels[1] = 0;
                                                    reels[2] = 0;
                                                    awardPrize(11);
                                                } else if (roll < 75) {
                                                    reels[0] = 0;
                                                    reels[1] = 0;
                                                    reels[2] = 2;
                                                    awardPrize(5);
                                                } else {
                                                    reels[0] = 0;
                                                    reels[1] = 2;
                                                    reels[2] = 0;
                                                    awardPrize(2);
                                                }
                                                leverStep = 0;
                                                targetPhase = 0;
                                            }
                                            break;
                                        case 2:
                                            if (targetTimer == 1) {
                                                awardPrize(12);
                                            }
                                            if (targetTimer % 4 < 2) {
                                                bodyFrame = 0;
                                            } else {
                                                bodyFrame = 1;
                                            }
                                            if (targetTimer > 20) {
                                                bodyFrame = 0;
                                                targetPhase = 0;
                                            }
                                            break;
                                        case 3:
                                            if (targetTimer == 3) {
                                                spawnExplosion(0, targetX, targetY);
                                                break;
                                            }
                                            if (targetTimer == 4) {
                                                spawnExplosion(1, targetX, targetY);
                                                break;
                                            }
                                            if (targetTimer == 5) {
                                                spawnExplosion(2, targetX, targetY);
                                                break;
                                            }
                                            if (targetTimer == 6) {
                                                spawnExplosion(3, targetX, targetY);
                                                break;
                                            }
                                            if (targetTimer > 7) {
                                                playSound(1, 1);
                                                cursor = 0;
                                                releaseSlotSprites();
                                                releaseBonusSprites();
                                                if (!challengeRun) {
                                                    score += 0L;
                                                }
                                                resultType = 1;
                                                sceneStartTime = 0L;
                                                currentScene = 50;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // A hit box 7680 by 11520 (30 by 45 pixels) around the machine
                                    // takes a hit unless it is spinning. A hit starts a spin, and
                                    // the tenth hit destroys it.
                                    if (targetPhase != 1
                                            && board.collideWithRect(balls[0], targetX - 3840 - 2560, targetY - 5760 - 3840, 7680, 11520)) {
                                        bossHits++;
                                        if (bossHits >= 10) {
                                            targetPhase = 3;
                                            targetTimer = 0;
                                            bossDefeated();
                                        } else {
                                            targetPhase = 1;
                                        }
                                    }
                                    if (ballCount == 0) {
                                        player.setMode(8192);
                                        cursor = 0;
                                        introStep = 0;
                                        releaseSlotSprites();
                                        currentScene = 29;
                                    }
                                    break stageLogic;
                                case 4:
                                    // When bossHits is greater than stageCounter, the rival gets
                                    // stronger: level 3 after one or two hits, 4 after more. On
                                    // the first play frame it is set to 3.
                                    if (bossHits > stageCounter) {
                                        rivalLevel = 2;
                                        if (bossHits > 0 && bossHits < 3) {
                                            rivalLevel = 3;
                                        }
                                        if (bossHits > 2) {
                                            rivalLevel = 4;
                                        }
                                        if (rivalLevel > 4) {
                                            rivalLevel = 4;
                                        }
                                    }
                                    if (introStep == 1) {
                                        rivalLevel = 3;
                                    }
                                    break;
                                // Worlds 4 to 9 leave only this inner switch, not stageLogic, so
                                // they go on to the rival duel below. Worlds 0 to 3 end with break
                                // stageLogic and never reach it.
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    break;
                                default:
                                    break stageLogic;
                            }
                            // duel against the rival paddle at the top
                            if (rival != null) {
                                if (rival.stateTimer == 0 && rival.flags == 8192) {
                                    balls[ballCount].launch(16384, 29184, computeBallSpeed() / 3, computeBallSpeed());
                                    shownStageCounter = 0;
                                    player.carried = balls[ballCount++];
                                    refreshHud();
                                    board.render(graphics, true);
                                    rival.nextFlags = 1;
                                    rival.flags = 1;
                                    rival.x = 16384;
                                    frameMillis = System.currentTimeMillis();
                                }
                                rival.update();
                                // rivalPause counts frames during which the rival stands still. It
                                // is set from rivalDelays after each player hit.
                                if (rivalPause <= 0) {
                                    if (rival.flags != 8192) {
                                        // The rival steers so that a point offset
                                        // rivalOffsets[rivalLevel] to one side of its centre lines
                                        // up with ball 0. The side flips each time the player hits
                                        // a ball. A dead zone of 512 (2 pixels) stops it from
                                        // jittering. It moves rivalSpeeds[rivalLevel] per frame.
                                        int aim = rivalAimLeft ? rival.x - rivalOffsets[rivalLevel] : rival.x + rivalOffsets[rivalLevel];
                                        if (aim - balls[0].x > 512) {
                                            rival.x += -rivalSpeeds[rivalLevel];
                                            rival.velocityX = -1;
                                        } else if (aim - balls[0].x < -512) {
                                            rival.x += rivalSpeeds[rivalLevel];
                                            rival.velocityX = 1;
                                        }
                                        // Keeps the rival inside the playfield walls at 2560 and
                                        // 30464 (10 and 119 pixels), using half its width.
                                        if (rival.x - (rival.frameWidth >> 1) < 2560) {
                                            rival.x = 2560 + (rival.frameWidth >> 1);
                                            rival.velocityX = 0;
                                        } else if (rival.x + (rival.frameWidth >> 1) > 30464) {
                                            rival.x = 30464 - (rival.frameWidth >> 1);
                                            rival.velocityX = 0;
                                        }
                                    }
                                } else {
                                    rivalPause--;
                                }
                                rival.paint(graphics, true);
                                for (int i = 0; i < ballCount; i++) {
                                    // Only balls travelling upward can bounce off the rival, so a
                                    // ball it has just returned cannot hit it again on the way
                                    // down.
                                    if (ballCount > 0 && balls[i].dy < 0 && balls[i].touches(rival)
                                            && balls[i].bounce((balls[i].x - rival.x) * 2 * balls[i].speed / player.frameWidth,
                                                    cursor >> 1, false)) {
                                        playerHitLast = false;
                                        rival.bouncing = true;
                                        rival.bounceOffset = 3;
                                        rival.bounceStep = -1;
                                    }
                                }
                            } else {
                                rival = new Player();
                                rival.posY = 4352;
                                rival.setMode(1);
                                frameMillis = System.currentTimeMillis();
                            }
                            // A ball that gets above 4352, the rival's line, scores a point for
                            // the player. The rival then goes into the 0x2000 state, and the frame
                            // ends.
                            if (ballCount > 0 && balls[0].y - balls[0].radius < 4352) {
                                board.clipDraw(balls[0].column, balls[0].row + 1, (balls[0].size >> 8) + 1,
                                        (balls[0].size >> 8) + 2);
                                ballCount = 0;
                                bossHits++;
                                rival.setMode(8192);
                                return;
                            }
                            if (ballCount == 0) {
                                // With no ball left: if the rival is in the 0x2000 state, the
                                // paddle just waits centred. Otherwise the paddle sinks (scene
                                // 51).
                                if ((rival.nextFlags & 0x2000) != 0) {
                                    player.x = 16384;
                                    player.nextFlags |= 0x2000;
                                    player.flags = 8192;
                                } else {
                                    player.nextFlags |= 0x2000;
                                    currentScene = 51;
                                    player.flags = 8192;
                                }
                                playSound(5, 1);
                            }
                            // Five points win. In a challenge run each win moves to the next world
                            // with a stronger rival, and world 9 gives the final result. Five ball
                            // losses lose.
                            if (bossHits >= 5) {
                                playSound(1, 1);
                                cursor = 0;
                                if (!challengeRun) {
                                    sceneStartTime = 0L;
                                    resultType = 1;
                                    currentScene = 50;
                                } else {
                                    if (world < 9) {
                                        world++;
                                        rivalLevel++;
                                        resultType = 1;
                                        sceneStartTime = 0L;
                                        currentScene = 50;
                                    } else {
                                        resultType = 2;
                                        sceneStartTime = 0L;
                                        currentScene = 50;
                                    }
                                    score += challengeReward;
                                }
                            } else if (stageCounter >= 5) {
                                playSound(5, 1);
                                cursor = 0;
                                hintShown = false;
                                currentScene = 29;
                            }
                        }
                    }
                    player.paint(graphics, false);
                    if (safetyNet) {
                        // animTick >> 1 & 3 steps through the four colour sets of netColors, one
                        // step every two frames.
                        int colorSet = animTick >> 1 & 3;
                        graphics.setColor(netColors[colorSet][0]);
                        graphics.drawLine(9, 128, 119, 128);
                        graphics.setColor(netColors[colorSet][1]);
                        graphics.drawLine(9, 129, 119, 129);
                        graphics.setColor(netColors[colorSet][2]);
                        graphics.drawLine(9, 130, 119, 130);
                    }
                    // A normal stage is cleared when no solid bricks, pickups or shots remain and
                    // no blast is running. Stages 2, 4, 6 and 8 of a world first show a one-line
                    // hint while no hint has been seen.
                    if (GameBoard.solidCount == 0 && bonusCount == 0 && pictureY == -1 && !bossStage) {
                        if (GameBoard.blastType < 0) {
                            if (level % 10 == 4 && hintsSeen < 1) {
                                setHintLineCount(1);
                                hintLines[0] = texts[67 + world];
                                currentScene = 33;
                            } else if (level % 10 == 2 && hintsSeen < 1) {
                                setHintLineCount(1);
                                hintLines[0] = texts[288 + world * 3];
                                currentScene = 33;
                            } else if (level % 10 == 6 && hintsSeen < 1) {
                                setHintLineCount(1);
                                hintLines[0] = texts[288 + world * 3 + 1];
                                currentScene = 33;
                            } else if (level % 10 == 8 && hintsSeen < 1) {
                                setHintLineCount(1);
                                hintLines[0] = texts[288 + world * 3 + 2];
                                currentScene = 33;
                            } else if (level >= 50 || levelEndPending) {
                                // The second frame after clearing finishes the stage, as do stages
                                // 50 and above straight away. A stage without a lost life adds
                                // 2000.
                                levelEndPending = false;
                                ballsFrozen = false;
                                sceneStartTime = 0L;
                                playSound(1, 1);
                                if (!lifeLost) {
                                    score += 2000L;
                                }
                                resultType = 0;
                                currentScene = 50;
                                // The paddle leaves on the side it is nearer to: right when x is
                                // past 22528 (88 pixels), otherwise left.
                                if (player.x > 22528) {
                                    exitLeft = false;
                                } else {
                                    exitLeft = true;
                                }
                                for (int i = 0; i < 4; i++) {
                                    Player.leftShotY[i] = -1;
                                    Player.rightShotY[i] = -1;
                                }
                                sceneStartTime = 0L;
                                setSoftKeys(blankCommand, nextCommand);
                            } else {
                                // The first frame after clearing freezes the balls and sets
                                // levelEndPending. It may queue picture hints, either the world
                                // completion text or a one-time progress hint, before the stage
                                // ends on a later frame.
                                ballsFrozen = true;
                                levelEndPending = true;
                                if (!bossStage && unlockedPictures[level] && hintsSeen < 2) {
                                    boolean worldComplete = true;
                                    for (int i = 0; i < 10; i++) {
                                        worldComplete &= unlockedPictures[i + world * 10];
                                    }
                                    hintQueued = true;
                                    if (worldComplete) {
                                        if (!worldCompleteShown[world]) {
                                            if (world != 4) {
                                                setHintLineCount(2);
                                                hintLines[0] = texts[91 + world * 2];
                                                hintLines[1] = texts[91 + world * 2 + 1];
                                                currentScene = 33;
                                                hintQueued = true;
                                                worldCompleteShown[world] = true;
                                                saveGame();
                                            } else {
                                                messageText = texts[91 + world * 2];
                                                messageNextScene = 5;
                                                currentScene = 38;
                                                worldCompleteShown[world] = true;
                                            }
                                        }
                                    } else if (!partialHintShown[world]) {
                                        setHintLineCount(1);
                                        hintLines[0] = texts[86 + world];
                                        currentScene = 33;
                                        hintQueued = true;
                                        partialHintShown[world] = true;
                                        saveGame();
                                    }
                                }
                            }
                        }
                    }
                    // Runs once per lost ball: the 0x2000 state set at the end blocks it from
                    // running again until a new ball is launched.
                    if (ballCount == 0 && (player.nextFlags & 0x2000) == 0) {
                        // ball lost
                        playSound(5, 1);
                        bonusCount = 0;
                        if (GameBoard.solidCount != 0) {
                            // A life is taken only while solid bricks remain. lifeCost is 0 after
                            // the cheat.
                            lives -= lifeCost;
                            speedBonus = 0;
                            currentSpeed = computeBallSpeed();
                            speedRamping = true;
                            rampSpeed = 768;
                            speedUpdateTime = 0L;
                        }
                        statusText = null;
                        Player.locked = false;
                        // The paddle returns to size 2, the middle of the five widths, and loses
                        // flag bits 2 and 8 in both its current and next flags.
                        player.sizeIndex = 2;
                        lifeLost = true;
                        for (int i = 0; i < 4; i++) {
                            Player.leftShotY[i] = -1;
                            Player.rightShotY[i] = -1;
                        }
                        player.flags &= ~2;
                        player.flags &= ~8;
                        player.nextFlags &= ~2;
                        player.nextFlags &= ~8;
                        player.setMode(8192);
                        currentScene = 51;
                        playing = false;
                    }
                    // No lives left sends play to the continue screen, after the score is checked
                    // against the table.
                    if (lives == 0) {
                        playSound(5, 1);
                        cursor = 0;
                        currentScene = 8;
                        // A score that only equals the lowest entry does not enter the table.
                        // highScores must already hold ten entries; the splash scene allocates
                        // them.
                        if (score <= highScores[9]) {
                            return;
                        }
                        // insert the score into the sorted table
                        int swapped = 1;
                        // The score beat the lowest entry, so it overwrites slot 9 and is bubbled
                        // upward while the entry above it is smaller. The loop stops at the first
                        // pass without a swap, which keeps the ten scores in descending order.
                        // Example: slots 7 to 9 hold 500, 300, 100 and the score is 400. Slot 9
                        // becomes 400, swaps with 300, and then 500 is not smaller, leaving 500,
                        // 400, 300. A score equal to the one above it stays below it.
                        int slot = 9;
                        highScores[slot] = score;
                        for (; swapped != 0 && slot > 0; slot--) {
                            swapped = 0;
                            if (highScores[slot - 1] < highScores[slot]) {
                                long previous = highScores[slot - 1];
                                highScores[slot - 1] = highScores[slot];
                                highScores[slot] = previous;
                                swapped = 1;
                            }
                        }
                    }
                    if ((keysPressed & 0x80000) != 0) {
                        setPaused(true);
                    }
                    break;
                }
            case 7:
                {
                    // pause menu
                    if (frameCounter % 10 == 0) {
                        System.gc();
                    }
                    setSoftKeys(backCommand, selectCommand);
                    // The pause menu redraws the whole frozen game each frame. cursor runs from 0
                    // to 4, and any other value resets it to 0.
                    confirmResult = -1;
                    board.render(graphics, true);
                    player.paint(graphics, false);
                    for (int i = 0; i < ballCount; i++) {
                        balls[i].paint(graphics);
                    }
                    refreshHud();
                    if (critter != null) {
                        critter.draw(0, 0, 0, true);
                    }
                    if (rival != null) {
                        rival.paint(graphics, true);
                    }
                    if (slotBodySprites != null) {
                        slotBodySprites[bodyFrame].drawFrame(0, targetX >> 8, targetY >> 8, 0);
                        slotLeverSprite.drawFrame(leverStep / 2, (targetX >> 8) + 20, (targetY >> 8) - 5, 0);
                        slotReelSprite.drawFrame(reels[0], (targetX >> 8) - 12, (targetY >> 8) + 2, 0);
                        slotReelSprite.drawFrame(reels[1], (targetX >> 8) - 4, (targetY >> 8) + 2, 0);
                        slotReelSprite.drawFrame(reels[2], (targetX >> 8) + 4, (targetY >> 8) + 2, 0);
                    }
                    if (bossSprite != null) {
                        int shadowY = (targetY >> 8) + 25;
                        bossShadowSprite.drawFrame(0, targetX >> 8, shadowY, 0);
                        bossSprite.layerIndex = (byte) bodyFrame;
                        bossSprite.drawFrame(0, targetX >> 8, targetY >> 8, 0);
                    }
                    frameCounter++;
                    String suffix = "";
                    if (cursor == 1) {
                        suffix = soundOn ? texts[216] : texts[217];
                    }
                    if (cursor == 2) {
                        suffix = vibrationOn ? texts[216] : texts[217];
                    }
                    if (cursor >= 0 && cursor <= 4) {
                        drawText(graphics, 2, 64, 92, new StringBuffer().append(pauseMenuItems[cursor]).append(suffix).toString(), 2);
                    } else {
                        cursor = 0;
                    }
                    int arrowShift;
                    if (frameCounter % 4 < 2) {
                        arrowShift = 3;
                    } else {
                        arrowShift = 0;
                    }
                    graphics.drawImage(arrowLeftImage, 26 + arrowShift, 97, 10);
                    graphics.drawImage(arrowRightImage, 101 - arrowShift, 97, 6);
                    // Item 0 resumes, items 1 and 2 toggle sound and vibration, item 3 returns to
                    // the menu, and item 4 opens the yes/no panel.
                    if (menuInput(5)) {
                        if ((keysPressed & 0x100000) != 0) {
                            cursor = 0;
                        }
                        System.gc();
                        switch (cursor) {
                            case 0:
                                setSoftKeys(blankCommand, menuCommand);
                                refreshHud();
                                board.render(graphics, true);
                                showBar = true;
                                setPaused(false);
                                break;
                            case 1:
                                soundOn = !soundOn;
                                break;
                            case 2:
                                vibrationOn = !vibrationOn;
                                break;
                            case 3:
                                System.gc();
                                currentScene = 20;
                                releaseGameAssets();
                                loadMenuAssets();
                                cursor = 0;
                                drawLoading(graphics, 100);
                                break;
                            case 4:
                                if (confirmResult == -1) {
                                    confirmYes = false;
                                    currentScene = 40;
                                    confirmReturnScene = 7;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        setPaused(false);
                    }
                    break;
                }
            case 8:
                {
                    // continue or quit after game over
                    setSoftKeys(blankCommand, selectCommand);
                    board.render(graphics, true);
                    drawPanel(graphics, 8, 55, 112, 65);
                    int top = 65;
                    long cost;
                    if (!bossStage) {
                        // Continuing costs 200000, or the whole score if it is less, and is free
                        // on boss stages.
                        cost = 200000L;
                        if (cost > score) {
                            cost = score;
                        }
                    } else {
                        cost = 0L;
                    }
                    drawText(graphics, 0, 64, top - 1, texts[42], 2);
                    if (cost != 0L) {
                        drawText(graphics, 0, 64, top + 7,
                                new StringBuffer().append(texts[207]).append("$").append(cost).toString(), 2);
                    }
                    drawText(graphics, 0, 64, top + 15, texts[43], 2);
                    if (cursor == 0) {
                        drawText(graphics, 2, 44, top + 34, texts[44], 0);
                        drawText(graphics, 0, 84, top + 35, texts[45], 1);
                    } else {
                        drawText(graphics, 0, 44, top + 35, texts[44], 0);
                        drawText(graphics, 2, 84, top + 34, texts[45], 1);
                    }
                    if ((keysPressed & 0x404) != 0) {
                        playSound(2, 1);
                        if (cursor == 1) {
                            cursor = 0;
                        } else {
                            cursor = 1;
                        }
                    }
                    if ((keysPressed & 0x1008) != 0) {
                        playSound(2, 1);
                        if (cursor == 1) {
                            cursor = 0;
                        } else {
                            cursor = 1;
                        }
                    }
                    // The cost is deducted and lives reset to 10 whichever option is chosen. The
                    // choice is saved.
                    if ((keysPressed & 0x80810) != 0) {
                        score -= cost;
                        playSound(3, 1);
                        if (cursor == 1) {
                            currentScene = 12;
                            releaseGameAssets();
                            lives = 10;
                        } else {
                            lives = 10;
                            System.gc();
                            if (bossStage) {
                                startLevel(50 + world);
                            } else {
                                startLevel(level);
                            }
                            setSoftKeys(blankCommand, menuCommand);
                            currentScene = 5;
                        }
                        saveGame();
                        frameMillis = System.currentTimeMillis();
                    }
                    break;
                }
            case 10:
                SpriteSheet.graphics = graphics;
                graphics.setClip(0, 0, 128, 140);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 140);
                loadLevels();
                logoImage = loadImage(12);
                currentScene = 36;
            // Scene 10 falls through into this splash so that the first frame also draws. After 22
            // frames the save arrays are created and the resources are read.
            case 36:
                introFrame++;
                SpriteSheet.graphics = graphics;
                drawIntroFrame();
                if (introFrame > 21) {
                    // The arrays must exist before loadSaveData fills them: ten scores and 50
                    // pictures, ten per world for five worlds.
                    highScores = new long[10];
                    enabledFlags = new boolean[23];
                    unlockedPictures = new boolean[50];
                    partialHintShown = new boolean[5];
                    worldCompleteShown = new boolean[5];
                    loadSaveData();
                    try {
                        // sounds and lookup tables
                        input = loader.getClass().getResourceAsStream("/d");
                        // The resource is read strictly in sequence: six sound clips of fixed
                        // lengths, then the tables. Every length here must match the file, and the
                        // order of these reads must not change, or every later table is shifted.
                        loadBuffer = new byte[1366];
                        new DataInputStream(input).readFully(loadBuffer);
                        soundClips[0] = new AudioClip(1, loadBuffer, 0, 1366);
                        loadBuffer = new byte[948];
                        new DataInputStream(input).readFully(loadBuffer);
                        soundClips[1] = new AudioClip(1, loadBuffer, 0, 948);
                        loadBuffer = new byte[395];
                        new DataInputStream(input).readFully(loadBuffer);
                        soundClips[2] = new AudioClip(1, loadBuffer, 0, 395);
                        loadBuffer = new byte[377];
                        new DataInputStream(input).readFully(loadBuffer);
                        soundClips[3] = new AudioClip(1, loadBuffer, 0, 377);
                        loadBuffer = new byte[2537];
                        new DataInputStream(input).readFully(loadBuffer);
                        soundClips[4] = new AudioClip(1, loadBuffer, 0, 2537);
                        loadBuffer = new byte[285];
                        new DataInputStream(input).readFully(loadBuffer);
                        soundClips[5] = new AudioClip(1, loadBuffer, 0, 285);
                        for (int i = 0; i < 256; i++) {
                            // Each table entry is two bytes with the low byte first. Bytes 0x34,
                            // 0x12 give 0x1234. The cast to short turns values from 0x8000 upward
                            // negative.
                            sqrtTable[i] = (short) ((input.read() & 0xff) + ((input.read() & 0xff) << 8));
                        }
                        for (int i = 0; i < 8; i++) {
                            // Each row of menuIconPositions and menuHighlightPositions takes two bytes from the
                            // stream.
                            new DataInputStream(input).readFully(menuIconPositions[i]);
                        }
                        for (int i = 0; i < 8; i++) {
                            new DataInputStream(input).readFully(menuHighlightPositions[i]);
                        }
                        new DataInputStream(input).readFully(paddleWidths);
                        new DataInputStream(input).readFully(sprite36Links);
                        new DataInputStream(input).readFully(sprite33Links);
                        new DataInputStream(input).readFully(sprite28Links);
                        new DataInputStream(input).readFully(sprite41Links);
                        new DataInputStream(input).readFully(sprite14Links);
                        new DataInputStream(input).readFully(sprite19Links);
                        new DataInputStream(input).readFully(sprite22Links);
                        new DataInputStream(input).readFully(stageIconOffsets);
                        input.close();
                        loadBuffer = null;
                    } catch (Exception e) {}
                    // The splash picture is one of two images, chosen by the parity of the clock.
                    splashImage = loadImage(22 + (int) (System.currentTimeMillis() % 2L));
                    currentScene = 11;
                }
                break;
            case 11:
                if (loadStep == -1) {
                    loadStep = 1;
                }
                // Loading runs one step per frame, and each step leaves the scene switch so the
                // progress bar is drawn between steps. Step 1 must load the strings before any
                // text is read.
                switch (loadStep) {
                    case 1:
                        setCommandListener(this);
                        setSoftKeys(blankCommand, blankCommand);
                        loadStrings("/strings.str");
                        drawLoading(graphics, 10);
                        drawSplashScreen(graphics);
                        logoImage = null;
                        loadStep++;
                        break scenes;
                    case 2:
                        drawLoading(graphics, 20);
                        // The four effect arrays are created only once and survive later reloads.
                        if (Player.leftShotX == null) {
                            Player.leftShotX = new int[4];
                            Player.leftShotY = new int[4];
                            Player.rightShotX = new int[4];
                            Player.rightShotY = new int[4];
                        }
                        sprites = new SpriteSheet[48];
                        for (int i = 0; i < 48; i++) {
                            sprites[i] = new SpriteSheet(i);
                        }
                        loadStep++;
                        break scenes;
                    case 3:
                        if (loadIndex == -1) {
                            openPack("/s");
                            loadIndex = 0;
                        }
                        // packSizes holds two sizes per sprite. This step adds both sizes of one
                        // sprite per frame, so after 48 frames packBytes is the length of all
                        // sprite data and the pack is read into one buffer. Progress shows 20 +
                        // loadIndex / 2, which runs from 20 to 43.
                        packBytes += packSizes[2 * loadIndex] + packSizes[2 * loadIndex + 1];
                        drawLoading(graphics, 20 + loadIndex / 2);
                        loadIndex++;
                        if (loadIndex >= 48) {
                            try {
                                input = loader.getClass().getResourceAsStream(packName);
                                // Sprite data begins after the header and the first sprite offset.
                                // The sizes summed above must cover exactly the bytes that follow,
                                // because they are read with a single call.
                                input.skip(packOffsets[0] + packHeaderSize);
                                loadBuffer = new byte[packBytes];
                                new DataInputStream(input).readFully(loadBuffer);
                                input.close();
                                input = null;
                                loadIndex = -1;
                                loadStep++;
                            } catch (Exception e) {}
                        }
                        break scenes;
                    case 4:
                        if (loadIndex == -1) {
                            loadIndex = 0;
                            packOffset = 0;
                            packEnd = packSizes[0];
                        }
                        // Walks the shared buffer one sprite per frame. Sprite i starts at
                        // packOffset and ends at packOffset plus its first size; its second size
                        // is passed separately. The offset then advances by both sizes. Example:
                        // sizes (100, 20) and (50, 10) give sprite 0 the range 0..100 with 20
                        // extra, and sprite 1 starts at 120 and ends at 170.
                        sprites[loadIndex].load(loadBuffer, packOffset, packEnd, packSizes[2 * loadIndex + 1]);
                        packOffset += packSizes[2 * loadIndex] + packSizes[2 * loadIndex + 1];
                        packEnd = packOffset + packSizes[2 * (loadIndex + 1)];
                        drawLoading(graphics, 40 + loadIndex / 2);
                        loadIndex++;
                        if (loadIndex >= 48) {
                            loadBuffer = null;
                            linkAllFrames();
                            System.gc();
                            loadStep++;
                        }
                        break scenes;
                    case 5:
                        drawLoading(graphics, 70);
                        if (stageNames == null) {
                            stageNames = new String[50];
                            for (int i = 0; i < 50; i++) {
                                stageNames[i] = stageName(i);
                            }
                        }
                        loadStep++;
                        break scenes;
                    case 6:
                        drawLoading(graphics, 72);
                        System.gc();
                        if (menuSprites == null) {
                            menuSprites = new SpriteSheet[3];
                            menuSprites[0] = getSprite(45);
                            menuSprites[1] = getSprite(46);
                            menuSprites[2] = getSprite(47);
                        }
                        loadStep++;
                        break scenes;
                    case 7:
                        drawLoading(graphics, 75);
                        // Map entries 0 and 1 are always open.
                        unlockMask |= 1;
                        unlockMask |= 2;
                        loadStep++;
                        break scenes;
                    case 8:
                        drawLoading(graphics, 78);
                        arrowRightImage = loadImage(16);
                        arrowLeftImage = loadImage(17);
                        menuBottomImage = loadImage(19);
                        playSound(4, 1);
                        menuTopImage = loadImage(18);
                        highlightImage = loadImage(20);
                        loadStep++;
                        break scenes;
                    case 9:
                        pictureSprite = null;
                        releaseGameAssets();
                        menuBackground = loadBackground(5, false);
                        loadMenuAssets();
                        currentScene = 12;
                        drawLoading(graphics, 100);
                        loadStep = -1;
                        if (sparkleSprite == null) {
                            sparkleSprite = getSprite(40);
                            hitEffect = new Animator(sparkleSprite);
                        }
                        break scenes;
                    default:
                        break scenes;
                }
            case 12:
                setSoftKeys(blankCommand, blankCommand);
                mainMenuItems = new String[7];
                mainMenuItems[0] = texts[0];
                mainMenuItems[1] = texts[2];
                mainMenuItems[2] = texts[242];
                mainMenuItems[3] = texts[8];
                mainMenuItems[4] = texts[9];
                mainMenuItems[5] = texts[151];
                mainMenuItems[6] = texts[10];
                rankLabels = new String[5];
                rankLabels[0] = texts[51];
                rankLabels[1] = texts[52];
                rankLabels[2] = texts[53];
                rankLabels[3] = texts[54];
                rankLabels[4] = texts[55];
                pauseMenuItems = new String[5];
                pauseMenuItems[0] = texts[153];
                pauseMenuItems[1] = texts[154];
                pauseMenuItems[2] = texts[240];
                pauseMenuItems[3] = texts[155];
                pauseMenuItems[4] = texts[156];
                worldStageNames = new String[10];
                currentScene = 20;
                break;
            case 13:
                // load the game sprites step by step
                setSoftKeys(blankCommand, blankCommand);
                // cursor serves as the loading step counter here and is reset to 0 when the stage
                // starts. Old effects are released and collected before new ones are allocated.
                switch (cursor) {
                    case 0:
                        drawLoading(graphics, 5);
                        cursor++;
                        break scenes;
                    case 1:
                        if (effectSprites != null) {
                            for (int i = 0; i < effectSprites.length; i++) {
                                effectSprites[i] = null;
                            }
                            effectSprites = null;
                        }
                        if (actors != null) {
                            for (int i = 0; i < actors.length; i++) {
                                actors[i] = null;
                            }
                            actors = null;
                        }
                        System.gc();
                        drawLoading(graphics, 20);
                        cursor++;
                        break scenes;
                    case 2:
                        effectSprites = new SpriteSheet[6];
                        drawLoading(graphics, 40);
                        cursor++;
                        break scenes;
                    case 3:
                        effectSprites[5] = getSprite(13);
                        drawLoading(graphics, 60);
                        cursor++;
                        break scenes;
                    case 4:
                        // The 20 pickups and 4 balls are created once and reused for every stage.
                        if (pickupSprite == null) {
                            pickupSprite = getSprite(41);
                            bonuses = new Walker[20];
                            for (int i = 0; i < 20; i++) {
                                bonuses[i] = new Walker(pickupSprite);
                            }
                        }
                        if (ballSprite == null) {
                            ballSprite = getSprite(33);
                            balls = new Ball[4];
                            for (int i = 0; i < 4; i++) {
                                balls[i] = new Ball();
                            }
                        }
                        drawLoading(graphics, 80);
                        cursor++;
                        break scenes;
                    case 5:
                        System.gc();
                        if (bossStage) {
                            startLevel(50 + world);
                        } else {
                            startLevel(level);
                        }
                        frameMillis = System.currentTimeMillis();
                        currentScene = 5;
                        setSoftKeys(blankCommand, menuCommand);
                        cursor = 0;
                        break scenes;
                    default:
                        break scenes;
                }
            case 14:
                {
                    // level complete: count down the time bonus
                    board.render(graphics, true);
                    refreshHud();
                    drawHud(graphics, false);
                    setSoftKeys(blankCommand, nextCommand);
                    int extraHeight = 0;
                    if (unlockedPictures[level] && !CustomLevelMap.isActive) {
                        extraHeight = 30;
                    }
                    if (System.currentTimeMillis() - sceneStartTime > 2000L && System.currentTimeMillis() - sceneStartTime <= 7000L) {
                        if ((int) (System.currentTimeMillis() - sceneStartTime) > 0) {
                            // Between 2 and 7 seconds after sceneStartTime, each frame moves 10000
                            // of timeBonus into 100 points. A remainder under 10000 pays 10 points
                            // per 1000. Example: 25000 pays 100, 100, then 50. Past 7 seconds the
                            // rest is paid at once at 100 per full 10000.
                            int chunk = 10000;
                            if (timeBonus - chunk >= 0L) {
                                timeBonus -= chunk;
                                score += 100L;
                            } else {
                                int seconds = (int) (timeBonus / 1000L);
                                score += 10 * seconds;
                                timeBonus = 0L;
                            }
                        } else {
                            timeBonus = 0L;
                            score += timeBonus / 10000L * 100L;
                        }
                    } else if (System.currentTimeMillis() - sceneStartTime > 7000L) {
                        score += timeBonus / 10000L * 100L;
                        timeBonus = 0L;
                    }
                    drawPanel(graphics, 8, 25, 112, 70 + extraHeight);
                    drawText(graphics, 2, 64, 32, texts[159], 2);
                    if (!lifeLost) {
                        drawText(graphics, 0, 64, 52, texts[162], 2);
                    }
                    if (bonusReward == 0 && bonusGoalActive) {
                        drawText(graphics, 2, 64, 72, texts[157], 2);
                    }
                    if (level <= 50) {
                        if (unlockedPictures[level] && !CustomLevelMap.isActive) {
                            drawText(graphics, 2, 64, 82, texts[163], 2);
                            drawText(graphics, 0, 64, 92, wallName, 2);
                            SpriteSheet.graphics = graphics;
                            pictureSprite.setFrame(0, level % 10);
                            int halfWidth = pictureSprite.getWidth() / 2;
                            pictureSprite.drawFrame(level % 10, 64 - halfWidth, 102, 0);
                        } else if (!CustomLevelMap.isActive) {
                            drawText(graphics, 0, 64, 82, texts[164], 2);
                        }
                    }
                    drawHud(graphics, true);
                    if ((keysPressed & 0x80810) != 0) {
                        // A key press pays what is left at 10 points per 1000, which matches the
                        // per-frame rate apart from truncation.
                        int seconds = (int) (timeBonus / 1000L);
                        score += 10 * seconds;
                        timeBonus = 0L;
                        currentScene = 70;
                        drawLoading(graphics, 10);
                    }
                    break;
                }
            case 20:
                {
                    // main menu, with two key sequences as cheats
                    confirmResult = -1;
                    narrowText = false;
                    if (keysPressed != 0) {
                        // Two four-key sequences are tracked by separate step counters. They share
                        // their first two keys, so both advance together until they differ. Any
                        // key outside the sequence resets a counter to 0.
                        if ((keysPressed & 0x20000) != 0 && unlockCheatStep == 0) {
                            unlockCheatStep++;
                        } else if ((keysPressed & 0x40000) != 0 && unlockCheatStep == 1) {
                            unlockCheatStep++;
                        } else if ((keysPressed & 0x80) != 0 && unlockCheatStep == 2) {
                            unlockCheatStep++;
                        } else if ((keysPressed & 0x200) != 0 && unlockCheatStep == 3) {
                            unlockCheatStep++;
                        } else {
                            unlockCheatStep = 0;
                        }
                        if ((keysPressed & 0x20000) != 0 && livesCheatStep == 0) {
                            livesCheatStep++;
                        } else if ((keysPressed & 0x40000) != 0 && livesCheatStep == 1) {
                            livesCheatStep++;
                        } else if ((keysPressed & 0x2000) != 0 && livesCheatStep == 2) {
                            livesCheatStep++;
                        } else if ((keysPressed & 0x8000) != 0 && livesCheatStep == 3) {
                            livesCheatStep++;
                        } else {
                            livesCheatStep = 0;
                        }
                        // The first sequence opens every map entry, owns all 50 pictures and marks
                        // every world as completed.
                        if (unlockCheatStep == 4) {
                            unlockMask = 255;
                            for (int i = 0; i < 50; i++) {
                                unlockedPictures[i] = true;
                            }
                            for (int i = 0; i < 5; i++) {
                                worldCompleteShown[i] = true;
                            }
                            cheatMessageTimer = 25;
                            cheatMessage = texts[168];
                        }
                        // The second sequence makes lost balls cost no lives.
                        if (livesCheatStep == 4) {
                            lifeCost = 0;
                            cheatMessageTimer = 25;
                            cheatMessage = texts[169];
                        }
                    }
                    setSoftKeys(blankCommand, selectCommand);
                    if (titleBackground == null) {
                        titleBackground = loadImage(21);
                    }
                    SpriteSheet.graphics = graphics;
                    SpriteSheet.graphics.drawImage(titleBackground, 0, 0, 0);
                    graphics.drawImage(menuTopImage, 90, 97, 33);
                    graphics.drawImage(menuBottomImage, 90, 112, 17);
                    if (!gameStarted) {
                        mainMenuItems[1] = texts[1];
                    } else {
                        mainMenuItems[1] = texts[2];
                    }
                    int item = cursor;
                    if (item < 0) {
                        item = 6;
                    } else if (item >= 7) {
                        item = 0;
                    }
                    drawText(graphics, 2, 90, 100, mainMenuItems[item], 2);
                    if (cheatMessageTimer > 0) {
                        drawText(graphics, 0, 64, 70,
                                new StringBuffer().append("Cheat activated: ").append(cheatMessage).toString(), 2);
                        cheatMessageTimer--;
                    }
                    if (menuInput(7)) {
                        if ((keysPressed & 0x100000) != 0) {
                            cursor = 0;
                        } else {
                            cheatMessageTimer = 0;
                            // Continue is not offered before a game exists, so it acts as item 0.
                            if (cursor == 1 && !gameStarted) {
                                cursor = 0;
                            }
                            switch (cursor) {
                                case 0:
                                    titleBackground = null;
                                    cursor = 0;
                                    bossStage = false;
                                    CustomLevelMap.isActive = false;
                                    mapTimer = -1;
                                    if (!gameStarted) {
                                        hintBoxTop = 1;
                                        setSoftKeys(backCommand, nextCommand);
                                        secondPage = false;
                                        lives = 10;
                                        currentScene = 34;
                                        gameStarted = true;
                                        saveGame();
                                    } else {
                                        currentScene = 21;
                                    }
                                    showMessage(texts[331]);
                                    break;
                                case 1:
                                    {
                                        GameBoard.queueHead = GameBoard.queueTail;
                                        loadSaveData();
                                        titleBackground = null;
                                        CustomLevelMap.isActive = false;
                                        challengeRun = false;
                                        // A saved world above 4 resumes the challenge run, with
                                        // the rival level taken from the world number.
                                        if (world > 4) {
                                            rivalLevel = world - 5;
                                            bossStage = true;
                                            challengeRun = true;
                                            challengeMode = true;
                                            mapCursor = 3;
                                        }
                                        currentScene = 13;
                                        break;
                                    }
                                case 2:
                                    cursor = 0;
                                    currentScene = 47;
                                    showMessage(texts[331]);
                                    break;
                                case 3:
                                    if (menuBackground == null) {
                                        menuBackground = loadBackground(5, false);
                                    }
                                    cursor = 0;
                                    currentScene = 23;
                                    SpriteSheet.graphics = graphics;
                                    showMessage(texts[331]);
                                    break;
                                case 4:
                                    if (menuBackground == null) {
                                        menuBackground = loadBackground(5, false);
                                    }
                                    currentScene = 24;
                                    cursor = 0;
                                    SpriteSheet.graphics = graphics;
                                    showMessage(texts[331]);
                                    break;
                                case 5:
                                    secondPage = false;
                                    currentScene = 43;
                                    showMessage(texts[331]);
                                    break;
                                case 6:
                                    if (confirmResult == -1) {
                                        confirmYes = false;
                                        currentScene = 40;
                                        confirmReturnScene = 20;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        keysPressed = 0;
                    }
                    break;
                }
            case 21:
                {
                    // world map
                    setSoftKeys(backCommand, selectCommand);
                    mapTimer++;
                    if (mapCursor < 0) {
                        mapCursor = 7;
                    } else if (mapCursor > 7) {
                        mapCursor = 0;
                    }
                    drawMenu(graphics, mapTimer);
                    drawWorldCursor(graphics);
                    if ((keysPressed & 0x80810) != 0) {
                        // Each map entry is selectable only if its bit in unlockMask is set.
                        // Loading always sets bits 0 and 1, bit 3 comes from clearing world 1, and
                        // bit 7 comes from the shop's special item.
                        if ((unlockMask & 1 << mapCursor) != 0) {
                            if (mapCursor == 1) {
                                releaseGameAssets();
                                pictureSprite = null;
                                pictureSprite = getSprite(14);
                                if (shopItemSprite == null) {
                                    shopItemSprite = getSprite(32);
                                }
                                currentScene = 37;
                                menuBackground = loadBackground(5, false);
                                SpriteSheet.graphics = graphics;
                                showMessage(texts[331]);
                                break;
                            }
                            if (mapCursor == 7) {
                                cursor = 0;
                                mapNotice = false;
                                bossStage = false;
                                System.gc();
                                releaseGameAssets();
                                CustomLevelMap.isActive = true;
                                GameBoard.offsetX = 0;
                                GameBoard.offsetY = 0;
                                challengeRun = false;
                                currentScene = 13;
                                break;
                            }
                            if (mapCursor == 3) {
                                mapNotice = false;
                                releaseGameAssets();
                                menuBackground = loadBackground(5, false);
                                currentScene = 45;
                                challengeMode = true;
                                break;
                            }
                            if (mapCursor == 6) {
                                // Until highestLevel reaches 40, this entry costs 1,000,000.
                                // Paying sets highestLevel to 40, so the charge is taken only
                                // once.
                                if (highestLevel < 40) {
                                    if (score < 1000000L) {
                                        messageText = texts[287];
                                        messageNextScene = 21;
                                        mapNotice = true;
                                        currentScene = 38;
                                        break;
                                    }
                                    playSound(3, 1);
                                    challengeMode = false;
                                    cursor = 0;
                                    challengeRun = false;
                                    bossStage = false;
                                    CustomLevelMap.isActive = false;
                                    level = world * 10;
                                    menuBackground = null;
                                    System.gc();
                                    currentScene = 49;
                                    mapNotice = false;
                                    score -= 1000000L;
                                    messageText = new StringBuffer().append(texts[207]).append(" $1000000 ").toString();
                                    messageNextScene = 49;
                                    currentScene = 38;
                                    highestLevel = 40;
                                    break;
                                }
                                playSound(3, 1);
                                challengeMode = false;
                                cursor = 0;
                                challengeRun = false;
                                bossStage = false;
                                CustomLevelMap.isActive = false;
                                level = world * 10;
                                menuBackground = null;
                                System.gc();
                                currentScene = 49;
                                mapNotice = false;
                                break;
                            }
                            playSound(3, 1);
                            challengeMode = false;
                            cursor = 0;
                            challengeRun = false;
                            bossStage = false;
                            CustomLevelMap.isActive = false;
                            level = world * 10;
                            menuBackground = null;
                            System.gc();
                            currentScene = 49;
                            mapNotice = false;
                        }
                        break;
                    }
                    if ((keysPressed & 0x505) != 0) {
                        playSound(2, 1);
                        mapCursor--;
                    }
                    if ((keysPressed & 0x500a) != 0) {
                        playSound(2, 1);
                        mapCursor++;
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        SpriteSheet.graphics = graphics;
                        showMessage(texts[331]);
                        playSound(3, 1);
                        releaseGameAssets();
                        loadMenuAssets();
                        System.gc();
                        cursor = 0;
                        currentScene = 20;
                    }
                    break;
                }
            case 23:
                {
                    // help pages; "*" splits a text into two lines
                    setSoftKeys(backCommand, blankCommand);
                    if (menuBackground == null) {
                        menuBackground = loadBackground(5, false);
                    }
                    graphics.drawImage(menuBackground, 0, 0, 0);
                    if (cursor == 0) {
                        setSoftKeys(menuCommand, nextCommand);
                        drawText(graphics, 2, 64, 25, texts[7], 2);
                        // Each of these texts must contain '*': the part before it is the first
                        // line, and the part after it, less its final character, is the second.
                        int split1 = texts[244].indexOf("*");
                        drawText(graphics, 0, 64, 40, texts[244].substring(0, split1), 2);
                        drawText(graphics, 0, 64, 50,
                                texts[244].substring(split1 + 1, texts[244].length() - 1), 2);
                        int split2 = texts[245].indexOf("*");
                        drawText(graphics, 0, 64, 60, texts[245].substring(0, split2), 2);
                        drawText(graphics, 0, 64, 70,
                                texts[245].substring(split2 + 1, texts[245].length() - 1), 2);
                        int textIndex = 261;
                        int split3 = texts[textIndex].indexOf("*");
                        drawText(graphics, 0, 64, 80, texts[textIndex].substring(0, split3), 2);
                        drawText(graphics, 0, 64, 90, texts[textIndex].substring(split3 + 1, texts[textIndex].length() - 1),
                                2);
                        textIndex++;
                        drawText(graphics, 0, 64, 100, texts[textIndex], 2);
                        textIndex++;
                        int split4 = texts[textIndex].indexOf("*");
                        drawText(graphics, 0, 64, 110, texts[textIndex].substring(0, split4), 2);
                        drawText(graphics, 0, 64, 120, texts[textIndex].substring(split4 + 1, texts[textIndex].length() - 1),
                                2);
                    } else {
                        setSoftKeys(backCommand, menuCommand);
                        int textIndex = 264;
                        int split1 = texts[textIndex].indexOf("*");
                        drawText(graphics, 0, 64, 20, texts[textIndex].substring(0, split1), 2);
                        drawText(graphics, 0, 64, 30, texts[textIndex].substring(split1 + 1, texts[textIndex].length() - 1),
                                2);
                        textIndex++;
                        int split2 = texts[textIndex].indexOf("*");
                        drawText(graphics, 0, 64, 40, texts[textIndex].substring(0, split2), 2);
                        drawText(graphics, 0, 64, 50, texts[textIndex].substring(split2 + 1, texts[textIndex].length() - 1),
                                2);
                        textIndex++;
                        drawText(graphics, 0, 64, 60, texts[textIndex], 2);
                        textIndex++;
                        int split3 = texts[textIndex].indexOf("*");
                        drawText(graphics, 0, 64, 70, texts[textIndex].substring(0, split3), 2);
                        drawText(graphics, 0, 64, 80, texts[textIndex].substring(split3 + 1, texts[textIndex].length() - 1),
                                2);
                    }
                    if (keysPressed != 0) {
                        if ((keysPressed & 0x100000) == 0 && (keysPressed & 4) == 0 && (keysPressed & 0x400) == 0) {
                            cursor++;
                        } else {
                            cursor--;
                        }
                        // Page 0 and page 1 exist; stepping to 2 or back to -1 leaves help and
                        // frees the background.
                        if (cursor != 2 && cursor != -1) {
                            break;
                        }
                        cursor = 0;
                        menuBackground = null;
                        currentScene = 20;
                        keysPressed = 0;
                    }
                    break;
                }
            case 24:
                // about pages
                if (cursor < 3) {
                    setSoftKeys(backCommand, nextCommand);
                } else {
                    setSoftKeys(backCommand, okCommand);
                }
                if (menuBackground == null) {
                    menuBackground = loadBackground(5, false);
                }
                SpriteSheet.graphics = graphics;
                SpriteSheet.graphics.drawImage(menuBackground, 0, 0, 0);
                switch (cursor) {
                    case 0:
                        drawText(graphics, 0, 64, 30, texts[172], 2);
                        drawText(graphics, 0, 64, 46, texts[173], 2);
                        drawText(graphics, 0, 64, 62, texts[174], 2);
                        drawText(graphics, 0, 64, 88, texts[175], 2);
                        // The version is read from the MIDlet-Version attribute of the application
                        // descriptor.
                        drawText(graphics, 0, 64, 108,
                                new StringBuffer().append(texts[176]).append(" ")
                                .append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 2);
                        drawText(graphics, 0, 64, 120, texts[177], 2);
                        break;
                    case 1:
                        drawText(graphics, 2, 64, 20, texts[178], 2);
                        drawText(graphics, 0, 64, 35, texts[336], 2);
                        drawText(graphics, 0, 64, 47, texts[181], 2);
                        drawText(graphics, 0, 64, 59, texts[180], 2);
                        drawText(graphics, 0, 64, 71, texts[179], 2);
                        drawText(graphics, 2, 64, 86, texts[182], 2);
                        drawText(graphics, 0, 64, 100, texts[183], 2);
                        drawText(graphics, 0, 64, 111, texts[246], 2);
                        drawText(graphics, 0, 64, 122, texts[247], 2);
                        break;
                    case 2:
                        drawText(graphics, 2, 64, 19, texts[184], 2);
                        drawText(graphics, 0, 64, 33, texts[185], 2);
                        drawText(graphics, 0, 64, 44, texts[259], 2);
                        drawText(graphics, 0, 64, 55, texts[260], 2);
                        drawText(graphics, 2, 64, 69, texts[186], 2);
                        drawText(graphics, 0, 64, 83, texts[187], 2);
                        drawText(graphics, 0, 64, 94, texts[249], 2);
                        drawText(graphics, 2, 64, 106, texts[188], 2);
                        drawText(graphics, 0, 64, 120, texts[189], 2);
                        break;
                    case 3:
                        drawText(graphics, 2, 64, 45, texts[250], 2);
                        drawText(graphics, 0, 64, 60, texts[270], 2);
                        break;
                    default:
                        break;
                }
                if (keysPressed != 0) {
                    if ((keysPressed & 0x100000) != 0) {
                        cursor--;
                    } else {
                        cursor++;
                    }
                    // The about pages run from 0 to 3; moving to 4 or -1 returns to the main menu.
                    if (cursor != 4 && cursor != -1) {
                        break;
                    }
                    cursor = 0;
                    menuBackground = null;
                    System.gc();
                    currentScene = 20;
                    keysPressed = 0;
                }
                break;
            case 27:
                // world cleared
                board.render(graphics, true);
                setSoftKeys(blankCommand, nextCommand);
                drawText(graphics, 2, 64, 65, texts[228], 2);
                // Clearing world 4 doubles the score once; finalBonusGiven blocks repeats.
                if (world == 4 && !finalBonusGiven) {
                    score *= 2L;
                    finalBonusGiven = true;
                }
                if ((keysPressed & 0x80810) != 0) {
                    // Maps the cleared world to the unlockMask bit it opens: 0 to 2, 1 to 4, 2 to
                    // 5, 3 to 6, 4 to 7.
                    int unlockBit = 2;
                    switch (world) {
                        case 0:
                            unlockBit = 2;
                            break;
                        case 1:
                            unlockBit = 4;
                            break;
                        case 2:
                            unlockBit = 5;
                            break;
                        case 3:
                            unlockBit = 6;
                            break;
                        case 4:
                            unlockBit = 7;
                            break;
                        default:
                            break;
                    }
                    // Clearing world 1 also opens map entry 3, the secret challenge.
                    if (unlockBit == 4) {
                        unlockMask |= 8;
                    }
                    // The first clear of a world shows two hint pages and then the unlock screen
                    // (scene 28). A world cleared before goes straight on to its next stage.
                    if ((unlockMask & 1 << unlockBit) == 0) {
                        if (world < 4) {
                            setHintLineCount(2);
                            hintLines[0] = texts[72 + world * 2];
                            hintLines[1] = texts[72 + world * 2 + 1];
                            currentScene = 33;
                            hintReturnScene = 28;
                            unlockMask |= 1 << unlockBit;
                        } else {
                            secondPage = false;
                            endingShown = false;
                            currentScene = 44;
                        }
                    } else if (world == 3 && highestLevel < 40) {
                        mapCursor = 6;
                        currentScene = 21;
                    } else if (world < 4) {
                        bossStage = false;
                        CustomLevelMap.isActive = false;
                        startLevel(level + 1);
                        frameMillis = System.currentTimeMillis();
                        currentScene = 5;
                        world++;
                    } else {
                        currentScene = 44;
                    }
                    saveGame();
                }
                break;
            case 28:
                // next world unlocked
                System.gc();
                board.render(graphics, true);
                setSoftKeys(blankCommand, nextCommand);
                drawPanel(graphics, 16, 36, 97, 59);
                drawText(graphics, 0, 64, 50, texts[230], 2);
                drawText(graphics, 0, 64, 70, texts[30 + worldUnlockBit(world + 1)], 2);
                mapNotice = true;
                nextWorldIcon = worldUnlockBit(world + 1);
                mapCursor = nextWorldIcon;
                if ((keysPressed & 0x80810) != 0) {
                    playSound(3, 1);
                    // Only worlds below 3 advance here, and play restarts at the first stage of
                    // the new world.
                    if (world < 3) {
                        bossStage = false;
                        world++;
                        level = world * 10;
                        CustomLevelMap.isActive = false;
                    }
                    releaseGameAssets();
                    loadMenuAssets();
                    currentScene = 21;
                    saveGame();
                }
                break;
            case 29:
                rival = null;
                currentScene = 8;
                introStep = 0;
                break;
            case 33:
                {
                    // hint text pages
                    int currentWorld = level / 10;
                    int lastUnlocked = 0;
                    // lastUnlocked becomes the highest world index whose unlock bit is set.
                    for (int i = 0; i < 5; i++) {
                        int unlockBit = worldUnlockBit(i);
                        if ((unlockMask & 1 << unlockBit) != 0) {
                            lastUnlocked = i;
                        }
                    }
                    // The hint is skipped when it is not queued, or a custom map is on, and the
                    // stage lies behind the player's progress. That means a later world is
                    // unlocked and this is not the highest stage, or this is the last unlocked
                    // world and a higher stage was reached. On a world's first stage, the one-page
                    // world text 254 + level / 10 is shown instead of skipping.
                    if ((!hintQueued || CustomLevelMap.isActive)
                            && (lastUnlocked > currentWorld && highestLevel != level
                                    || lastUnlocked == currentWorld && highestLevel > level || CustomLevelMap.isActive)) {
                        if (level % 10 != 0 || CustomLevelMap.isActive) {
                            setSoftKeys(blankCommand, menuCommand);
                            currentScene = hintReturnScene;
                            board.render(graphics, true);
                            hintActive = false;
                            hintReturnScene = 5;
                            hintPage += 2;
                            hintsSeen++;
                            return;
                        }
                        hintPageCount = 1;
                        hintLines[0] = new String(texts[254 + level / 10]);
                    }
                    board.render(graphics, true);
                    refreshHud();
                    drawHud(graphics, false);
                    setSoftKeys(skipCommand, nextCommand);
                    // A '*' in the line splits it into two pages and adds one to the page count.
                    int split = hintLines[hintPage].indexOf("*");
                    if (split > 0) {
                        hintPageCount++;
                        hintLines[1] = new String(hintLines[0].substring(split + 1, hintLines[0].length()));
                        hintLines[0] = new String(hintLines[0].substring(0, split));
                    }
                    drawHintText(graphics);
                    int skipAll = 0;
                    // Keys are honoured only once frameCounter reaches 10. Skip jumps to the last
                    // page, and the check below then closes the hint.
                    if (keysPressed != 0 && frameCounter >= 10 && (keysPressed & 0x100000) != 0) {
                        hintPage = hintPageCount - 1;
                        skipAll = 1;
                    }
                    if (keysPressed != 0 && frameCounter >= 10 && (keysPressed & 0x80810) != 0 || skipAll != 0) {
                        keysPressed = 0;
                        hintPage++;
                        if (hintPage == hintPageCount) {
                            hintsSeen++;
                            hintActive = false;
                            // Finishing a hint on the newest world records this stage as the
                            // highest reached.
                            if (lastUnlocked == currentWorld && level > highestLevel) {
                                highestLevel = level;
                                saveGame();
                            }
                            if (hintQueued) {
                                hintQueued = false;
                            }
                            setSoftKeys(blankCommand, menuCommand);
                            currentScene = hintReturnScene;
                            board.render(graphics, true);
                            refreshHud();
                            // After the world 2 boss hint, a fee of 250000 is charged, or the
                            // whole score if it is smaller, and a message then shows before play
                            // resumes.
                            if (bossStage && world == 2) {
                                currentScene = 38;
                                if (score >= 250000L) {
                                    messageText = new StringBuffer().append(texts[207]).append(" 250000 !").toString();
                                    score -= 250000L;
                                } else {
                                    messageText = new StringBuffer().append(texts[207]).append(" ").append(score).append(" !")
                                            .toString();
                                    score = 0L;
                                }
                                messageNextScene = hintReturnScene;
                            }
                            hintReturnScene = 5;
                        }
                    }
                    frameCounter++;
                    break;
                }
            case 34:
                // story pages
                drawPaperBackground();
                if (!secondPage) {
                    drawText(SpriteSheet.graphics, 2, 64, 41, texts[150], 2);
                }
                if (!secondPage) {
                    wrapText(texts[137], 32, 0);
                    drawWrappedText(new String(wrappedLines[0]), 5, 55);
                }
                if (!secondPage) {
                    wrapText(texts[138], 32, 1);
                    drawWrappedText(new String(wrappedLines[1]), 5, 98);
                }
                if (secondPage) {
                    wrapText(texts[139], 32, 2);
                    drawWrappedText(new String(wrappedLines[2]), 5, 45);
                }
                if (secondPage) {
                    wrapText(texts[140], 32, 3);
                    drawWrappedText(new String(wrappedLines[3]), 5, 102);
                }
                if ((keysPressed & 0x80810) != 0) {
                    if (secondPage) {
                        currentScene = 21;
                    } else {
                        secondPage = true;
                    }
                }
                if ((keysPressed & 0x100000) != 0) {
                    cursor = 0;
                    currentScene = 20;
                }
                break;
            case 37:
                {
                    // shop
                    setSoftKeys(backCommand, selectCommand);
                    SpriteSheet.graphics = graphics;
                    SpriteSheet.graphics.drawImage(menuBackground, 0, 0, 0);
                    drawText(graphics, 0, 64, shopTextY - 7, texts[195], 2);
                    drawText(graphics, 0, 64, shopTextY + 5, texts[196], 2);
                    drawText(SpriteSheet.graphics, 0, 64, 2, new StringBuffer().append("$").append(score).toString(), 2);
                    int split = texts[197].indexOf("*");
                    drawText(graphics, 0, 64, shopTextY + shopLineHeight + 3, texts[197].substring(0, split), 2);
                    drawText(graphics, 0, 64, shopTextY + shopLineHeight + 10,
                            texts[197].substring(split + 1, texts[197].length()), 2);
                    for (int i = 0; i < 3; i++) {
                        shopRowStyles[i] = 0;
                    }
                    shopRowStyles[shopCursor] = 2;
                    drawText(graphics, shopRowStyles[0], 55, shopTop, texts[198], 1);
                    drawText(graphics, shopRowStyles[1], 55, shopTop + shopRowHeight, texts[199], 1);
                    drawText(graphics, shopRowStyles[2], 55, shopTop + 2 * shopRowHeight, texts[200], 1);
                    drawText(graphics, shopRowStyles[0], 62, shopTop, "$10000", 0);
                    drawText(graphics, shopRowStyles[1], 62, shopTop + shopRowHeight, texts[201], 0);
                    drawText(graphics, shopRowStyles[2], 62, shopTop + 2 * shopRowHeight, "$1500000", 0);
                    graphics.setColor(16711925);
                    graphics.drawRect(47, 64, 34, 26);
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(46, 63, 36, 28);
                    graphics.setColor(12977379);
                    graphics.drawRect(45, 62, 38, 30);
                    graphics.setColor(6684792);
                    graphics.fillRect(48, 65, 33, 25);
                    switch (shopCursor) {
                        case 0:
                            if (livesIcon == null) {
                                livesIcon = loadImage(10);
                            }
                            SpriteSheet.graphics.drawImage(livesIcon, 60, 75, 0);
                            break;
                        case 1:
                            if (pictureSprite != null) {
                                SpriteSheet.currentFrame = 2;
                                pictureSprite.drawFrame(2, 58, 71, 0);
                            }
                            break;
                        case 2:
                            {
                                SpriteSheet.currentFrame = 1;
                                shopItemSprite.drawFrame(1, 59, 71, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    SpriteSheet.graphics.drawImage(arrowRightImage, 56, shopTop + shopCursor * shopRowHeight, 20);
                    // A non-negative confirmResult means the yes/no panel has just returned here.
                    // The purchase runs again on this frame without a key press, reads confirmYes,
                    // and sets confirmResult back to -1 before buying.
                    if ((keysPressed & 0x80810) != 0 || confirmResult != -1) {
                        playSound(3, 1);
                        switch (shopCursor) {
                            case 0:
                                // A life costs 10000, needs a score strictly above that, and is
                                // refused at 99 lives.
                                if (lives < 99) {
                                    if (score > 10000L) {
                                        score -= 10000L;
                                        lives++;
                                        playSound(3, 0);
                                        messageText = texts[202];
                                        messageNextScene = 37;
                                        currentScene = 38;
                                        saveGame();
                                        break;
                                    }
                                    messageText = texts[203];
                                    messageNextScene = 37;
                                    currentScene = 38;
                                    break;
                                }
                                messageText = texts[332];
                                messageNextScene = 37;
                                currentScene = 38;
                                break;
                            case 1:
                                pictureSprite = getSprite(14);
                                fillLevelTexts(world);
                                currentScene = 39;
                                pictureCursor = 0;
                                break;
                            case 2:
                                // The special item needs a score strictly above its price and
                                // confirmation in the yes/no panel.
                                if (score > 1500000L) {
                                    // Ownership of the special item is bit 7 of unlockMask, which
                                    // also opens map entry 7.
                                    if ((unlockMask & 0x80) == 0) {
                                        specialOwned = false;
                                    }
                                    if (!specialOwned) {
                                        if (confirmResult == -1) {
                                            confirmYes = false;
                                            currentScene = 40;
                                            confirmReturnScene = 37;
                                            break;
                                        }
                                        confirmResult = -1;
                                        if (confirmYes) {
                                            specialOwned = true;
                                            score -= 1500000L;
                                            playSound(3, 0);
                                            messageText = texts[204];
                                            messageNextScene = 37;
                                            currentScene = 38;
                                            unlockMask |= 0x80;
                                            saveGame();
                                        }
                                        break;
                                    }
                                    messageText = texts[285];
                                    messageNextScene = 37;
                                    currentScene = 38;
                                    break;
                                }
                                messageText = texts[203];
                                messageNextScene = 37;
                                currentScene = 38;
                                break;
                            default:
                                break;
                        }
                    }
                    if ((keysPressed & 0x101) != 0) {
                        playSound(2, 1);
                        if (shopCursor > 0) {
                            shopCursor--;
                        } else {
                            shopCursor = 2;
                        }
                    }
                    if ((keysPressed & 0x4002) != 0) {
                        playSound(2, 1);
                        if (shopCursor < 2) {
                            shopCursor++;
                        } else {
                            shopCursor = 0;
                        }
                    }
                    if ((keysPressed & 0x110000) != 0) {
                        SpriteSheet.graphics = graphics;
                        showMessage(texts[331]);
                        currentScene = 21;
                        releaseGameAssets();
                        loadMenuAssets();
                        playSound(3, 1);
                    }
                    break;
                }
            case 38:
                setSoftKeys(blankCommand, nextCommand);
                showMessage(messageText);
                if ((keysPressed & 0x80810) != 0) {
                    currentScene = messageNextScene;
                }
                break;
            case 39:
                {
                    // picture shop
                    SpriteSheet.graphics.drawImage(menuBackground, 0, 0, 0);
                    drawText(SpriteSheet.graphics, 0, 64, 2, new StringBuffer().append("$").append(score).toString(), 2);
                    setSoftKeys(backCommand, selectCommand);
                    drawText(graphics, 2, 64, 20, texts[47], 2);
                    int first;
                    int last;
                    // Shows three rows around the cursor. Cursor 0 shows entries 0..2 with row 0
                    // marked; 1..48 shows cursor - 1..cursor + 1 with the middle row marked; 49
                    // shows 47..49 with row 2 marked.
                    if (pictureCursor >= 1 && pictureCursor <= 48) {
                        first = pictureCursor - 1;
                        last = pictureCursor + 1;
                        listCursorRow = 1;
                    } else if (pictureCursor < 1) {
                        first = 0;
                        last = 2;
                        listCursorRow = pictureCursor;
                    } else {
                        first = 47;
                        last = 49;
                        listCursorRow = pictureCursor - 47;
                    }
                    int row = 0;
                    for (int entry = first; entry <= last; entry++) {
                        if ((pictureCursor >= 2 && pictureCursor <= 47 || row != pictureCursor % 10 % 5)
                                && (pictureCursor < 2 || pictureCursor > 47 || row != 2)) {
                            drawText(graphics, 0, 64, 40 + row * 12, stageNames[entry], 2);
                        } else {
                            drawText(graphics, 0, 64, 40 + row * 12, stageNames[entry], 2);
                        }
                        row++;
                    }
                    blinkCounter += 1L;
                    // The cursor frame is white on every fifth frame, which gives the blink.
                    if (blinkCounter % 5L == 0L) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16724471);
                    }
                    graphics.drawRect(15, 36 + listCursorRow * 12 + 1, 98, 12);
                    // The preview sprite is reloaded only when the cursor crosses into another
                    // world, using that world's icon offset.
                    if (previewWorld != pictureCursor / 10) {
                        previewWorld = pictureCursor / 10;
                        pictureSprite = null;
                        pictureSprite = getSprite(14 + stageIconOffsets[previewWorld]);
                    }
                    graphics.setColor(16711925);
                    graphics.drawRect(18, 82, 30, 35);
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(17, 81, 32, 37);
                    graphics.setColor(12977379);
                    graphics.drawRect(16, 80, 34, 39);
                    graphics.setColor(6684792);
                    graphics.fillRect(19, 83, 28, 33);
                    pictureSprite.setFrame(0, pictureCursor % 10);
                    int halfWidth = pictureSprite.getWidth() / 2;
                    int halfHeight = pictureSprite.getHeight() / 2;
                    pictureSprite.drawFrame(pictureCursor % 10, 34 - halfWidth, 100 - halfHeight, 0);
                    // Price grows with the index: picture 0 costs 1500 and picture 49 costs 75000.
                    int price = 1500 * (pictureCursor + 1);
                    drawText(graphics, 0, 85, 90, texts[208], 2);
                    drawText(graphics, 0, 85, 100, new StringBuffer().append("$").append(price).toString(), 2);
                    int unlockBit = worldUnlockBit(pictureCursor / 10);
                    // The status line shows one of three texts: world locked, picture owned, or
                    // picture for sale.
                    if ((unlockMask & 1 << unlockBit) == 0) {
                        drawText(graphics, 0, 85, 111, texts[209], 2);
                    } else if (unlockedPictures[pictureCursor]) {
                        drawText(graphics, 0, 85, 111, texts[210], 2);
                    } else {
                        drawText(graphics, 0, 85, 111, texts[211], 2);
                    }
                    if ((keysPressed & 0x101) != 0) {
                        playSound(2, 1);
                        if (pictureCursor > 0) {
                            pictureCursor--;
                        } else {
                            pictureCursor = 49;
                        }
                    }
                    if ((keysPressed & 0x4002) != 0) {
                        playSound(2, 1);
                        if (pictureCursor < 49) {
                            pictureCursor++;
                        } else {
                            pictureCursor = 0;
                        }
                    }
                    if ((keysPressed & 0x110000) != 0) {
                        playSound(3, 1);
                        currentScene = 37;
                        if (pictureSprite != null) {
                            pictureSprite = null;
                        }
                        pictureSprite = getSprite(14);
                        keysPressed = 0;
                    }
                    selectedWorld = pictureCursor / 10;
                    // Same handshake as the shop: returning from the yes/no panel with
                    // confirmResult set re-runs the purchase once without a key press.
                    if ((keysPressed & 0x80810) == 0 && confirmResult == -1) {
                        break;
                    }
                    playSound(3, 1);
                    if ((unlockMask & 1 << unlockBit) != 0) {
                        // A picture is bought only if its world is unlocked, score is at least the
                        // price, the picture is not owned yet, and the yes/no panel confirmed it.
                        // Here an equal score is enough.
                        if (score >= price) {
                            if (unlockedPictures[pictureCursor]) {
                                messageText = texts[212];
                                messageNextScene = 39;
                                currentScene = 38;
                                break;
                            }
                            if (confirmResult == -1) {
                                confirmYes = false;
                                currentScene = 40;
                                confirmReturnScene = 39;
                                break;
                            }
                            confirmResult = -1;
                            if (confirmYes) {
                                unlockedPictures[pictureCursor] = true;
                                score -= price;
                                messageText = new StringBuffer().append(texts[213]).append(stageName(pictureCursor))
                                        .append(texts[214]).toString();
                                playSound(3, 0);
                                messageNextScene = 39;
                                currentScene = 38;
                                boolean worldComplete = true;
                                int i = 0;
                                while (true) {
                                    if (i >= 10) {
                                        // Owning all ten pictures of a world shows that world's
                                        // completion text once. Worlds 0 to 3 get two hint pages
                                        // over the shop (scene 41); world 4 gets a single message.
                                        if (worldComplete && !worldCompleteShown[selectedWorld]) {
                                            if (selectedWorld != 4) {
                                                setHintLineCount(2);
                                                hintQueued = true;
                                                currentScene = 41;
                                                hintLines[0] = texts[91 + selectedWorld * 2];
                                                hintLines[1] = texts[91 + selectedWorld * 2 + 1];
                                                worldCompleteShown[selectedWorld] = true;
                                                world = selectedWorld;
                                                if (world == 5) {
                                                    worldImage = loadImage(0);
                                                } else {
                                                    worldImage = loadImage(0 + world);
                                                }
                                            } else {
                                                messageText = texts[91 + selectedWorld * 2];
                                                messageNextScene = 39;
                                                currentScene = 38;
                                                worldCompleteShown[selectedWorld] = true;
                                            }
                                        }
                                        saveGame();
                                        break;
                                    }
                                    worldComplete &= unlockedPictures[i + selectedWorld * 10];
                                    i++;
                                }
                            }
                            break;
                        }
                        messageText = new StringBuffer().append(texts[203]).append("!").toString();
                        if (unlockedPictures[pictureCursor]) {
                            messageText = texts[212];
                        }
                        messageNextScene = 39;
                        currentScene = 38;
                        break;
                    }
                    messageText = texts[215];
                    messageNextScene = 39;
                    currentScene = 38;
                    break;
                }
            case 40:
                {
                    // yes/no confirmation
                    drawPanel(SpriteSheet.graphics, 14, 70, 100, 50);
                    if (confirmReturnScene == 47) {
                        drawText(SpriteSheet.graphics, 0, 64, 76, new StringBuffer().append(texts[192]).append(" ?").toString(), 2);
                        int split = texts[271].indexOf("*");
                        drawText(SpriteSheet.graphics, 0, 64, 84, texts[271].substring(0, split), 2);
                        drawText(SpriteSheet.graphics, 0, 64, 93, texts[271].substring(split + 1, texts[271].length()), 2);
                    } else if (confirmReturnScene != 20 && confirmReturnScene != 7) {
                        drawText(SpriteSheet.graphics, 0, 64, 80, new StringBuffer().append(texts[192]).append(" ?").toString(), 2);
                    } else {
                        drawText(SpriteSheet.graphics, 0, 64, 78, texts[192], 2);
                        drawText(SpriteSheet.graphics, 0, 64, 86, texts[251], 2);
                    }
                    if (confirmYes) {
                        drawText(graphics, 2, 41, 103, texts[193], 0);
                        drawText(graphics, 0, 87, 104, texts[194], 1);
                    } else {
                        drawText(graphics, 0, 41, 104, texts[193], 0);
                        drawText(graphics, 2, 87, 103, texts[194], 1);
                    }
                    if ((keysPressed & 0x140c) != 0) {
                        confirmYes = !confirmYes;
                        playSound(2, 1);
                    }
                    // For callers 20, 7 and 47, this panel decides the outcome itself. Yes sends
                    // 47 to the progress reset (scene 52) and the other two to scene -1; no
                    // returns to the caller. Every other caller gets control back and reads
                    // confirmYes. confirmResult = 0 marks that a decision was made.
                    if ((keysPressed & 0x80810) != 0) {
                        playSound(3, 1);
                        // Setting confirmResult to 0 below is what lets the shop and picture shop
                        // act on the answer on their next frame.
                        if (confirmReturnScene != 20 && confirmReturnScene != 7 && confirmReturnScene != 47) {
                            currentScene = confirmReturnScene;
                        } else if (confirmYes) {
                            if (confirmReturnScene == 47) {
                                showMessage(texts[331]);
                                currentScene = 52;
                            } else {
                                currentScene = -1;
                            }
                        } else {
                            if (confirmReturnScene == 20) {
                                currentScene = 20;
                                cursor = 0;
                            } else {
                                currentScene = 7;
                            }
                            if (confirmReturnScene == 47) {
                                currentScene = confirmReturnScene;
                            }
                        }
                        confirmResult = 0;
                    }
                    break;
                }
            case 41:
                {
                    // hint pages over the shop background
                    setSoftKeys(skipCommand, nextCommand);
                    SpriteSheet.graphics = graphics;
                    SpriteSheet.graphics.drawImage(menuBackground, 0, 0, 0);
                    drawHintText(graphics);
                    int skipAll = 0;
                    if (keysPressed != 0 && frameCounter >= 10 && (keysPressed & 0x100000) != 0) {
                        hintPage = hintPageCount - 1;
                        skipAll = 1;
                    }
                    if (keysPressed != 0 && frameCounter >= 10 && (keysPressed & 0x80810) != 0 || skipAll != 0) {
                        hintPage++;
                        if (hintPage == hintPageCount) {
                            hintsSeen++;
                            currentScene = 39;
                            galleryState = 0;
                            selectedWorld = world;
                        }
                    }
                    frameCounter++;
                    break;
                }
            case 42:
                // bonus goal result
                if (bonusGoalActive) {
                    setSoftKeys(blankCommand, nextCommand);
                    switch (bonusGoalIndex) {
                        case 0:
                            if (lifeLost) {
                                bonusReward = 0;
                            }
                            break;
                        case 1:
                            // The cast applies to timeBonus before the division. The timed goal
                            // fails below 120.
                            if ((int) timeBonus / 1000 < 120) {
                                bonusReward = 0;
                            }
                            break;
                        case 2:
                            if (roundCount != 0) {
                                bonusReward = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // A reward of 0 marks a failed goal and skips its panel.
                    if (bonusReward == 0) {
                        currentScene = 14;
                        sceneStartTime = System.currentTimeMillis();
                        break;
                    }
                    setSoftKeys(blankCommand, nextCommand);
                    drawPanel(graphics, 8, 55, 112, 55);
                    if (bonusReward == 0) {
                        drawText(graphics, 2, 64, 60, texts[157], 2);
                    } else {
                        drawText(graphics, 2, 64, 60, texts[158], 2);
                    }
                    drawText(graphics, 0, 64, 73, bonusGoals[bonusGoalIndex], 2);
                    drawText(graphics, 0, 64, 83, texts[224], 2);
                    drawText(graphics, 2, 64, 95, new StringBuffer().append("$").append(bonusReward).toString(), 2);
                    if ((keysPressed & 0x80810) != 0) {
                        board.render(graphics, true);
                        currentScene = 14;
                        sceneStartTime = System.currentTimeMillis();
                        resultType = 0;
                        score += bonusReward;
                    }
                    break;
                }
                currentScene = 14;
                resultType = 0;
                sceneStartTime = System.currentTimeMillis();
                break;
            case 43:
                drawPaperBackground();
                drawText(SpriteSheet.graphics, 2, 64, 45, texts[143], 2);
                drawText(SpriteSheet.graphics, 0, 64, 58, texts[239], 2);
                // secondPage is set after the first frame, so the text is wrapped only once.
                if (!secondPage) {
                    wrapText(texts[144], 32, 5);
                }
                drawText(SpriteSheet.graphics, 2, 64, 118, new StringBuffer().append("$").append(score).toString(), 2);
                drawWrappedText(new String(wrappedLines[5]), 10, 75);
                secondPage = true;
                setSoftKeys(backCommand, blankCommand);
                if ((keysPressed & 0x110000) != 0) {
                    currentScene = 20;
                    cursor = 0;
                }
                break;
            case 44:
                // ending
                if (!endingShown) {
                    drawPaperBackground();
                    drawText(SpriteSheet.graphics, 2, 64, 45, texts[141], 2);
                    // As on the other paper screens, the text is wrapped on the first frame only.
                    if (!secondPage) {
                        wrapText(texts[142], 32, 6);
                    }
                    drawText(SpriteSheet.graphics, 2, 64, 110, new StringBuffer().append("$").append(score).toString(), 2);
                    drawWrappedText(new String(wrappedLines[6]), 6, 60);
                    secondPage = true;
                }
                setSoftKeys(blankCommand, nextCommand);
                // If the ending was already shown, this scene passes straight on to the map.
                if ((keysPressed & 0x80810) == 0 && !endingShown) {
                    break;
                }
                currentScene = 21;
                endingShown = true;
                saveGame();
                releaseGameAssets();
                loadMenuAssets();
                pictureSprite = null;
                break;
            case 45:
                {
                    // secret challenge: needs every world completed
                    SpriteSheet.graphics = graphics;
                    if (menuBackground != null) {
                        SpriteSheet.graphics.drawImage(menuBackground, 0, 0, 0);
                    }
                    int split = texts[145].indexOf("*");
                    drawText(SpriteSheet.graphics, 0, 64, 20, texts[145].substring(0, split), 2);
                    drawText(SpriteSheet.graphics, 0, 64, 30, texts[145].substring(split + 1, texts[145].length() - 1), 2);
                    drawText(SpriteSheet.graphics, 0, 64, 60, texts[146], 2);
                    drawText(SpriteSheet.graphics, 0, 9, 90, "...........  .....   ......  ...  ....................", 0);
                    int missing = 5;
                    // Counts worlds whose completion was shown. Each such world places its letter
                    // on the dotted line at letterOffsets[i]. All five give access to the
                    // challenge.
                    for (int i = 0; i < 5; i++) {
                        if (worldCompleteShown[i]) {
                            drawText(SpriteSheet.graphics, 0, 9 + letterOffsets[i], 85, texts[81 + i], 0);
                            missing--;
                        }
                    }
                    if (missing != 0) {
                        if (missing > 1) {
                            drawText(SpriteSheet.graphics, 0, 64, 120,
                                    new StringBuffer().append(texts[147]).append(" ").append(missing).append(" ")
                                    .append(texts[148]).toString(), 2);
                        } else {
                            // For exactly one missing world, the character just before the first
                            // '!' of texts[148] is dropped and the '!' kept, e.g. "items!" becomes
                            // "item!". texts[148] must contain '!' after its first character.
                            int mark = texts[148].indexOf("!");
                            drawText(SpriteSheet.graphics, 2, 64, 120,
                                    new StringBuffer().append(texts[147]).append(" ").append(missing).append(" ")
                                    .append(texts[148].substring(0, mark - 1))
                                    .append(texts[148].substring(mark, mark + 1)).toString(), 2);
                        }
                    } else {
                        drawText(SpriteSheet.graphics, 0, 64, 120, texts[149], 2);
                        secretUnlocked = true;
                    }
                    if (secretUnlocked) {
                        setSoftKeys(backCommand, nextCommand);
                    } else {
                        setSoftKeys(backCommand, blankCommand);
                    }
                    if ((keysPressed & 0x110000) != 0) {
                        currentScene = 21;
                        loadMenuAssets();
                        System.gc();
                        cursor = 0;
                    }
                    if ((keysPressed & 0x80810) != 0 && secretUnlocked) {
                        rivalLevel = 0;
                        // Challenge worlds start at 5, with rivalLevel counting from 0.
                        world = 5 + rivalLevel;
                        bossStage = true;
                        CustomLevelMap.isActive = false;
                        challengeRun = true;
                        currentScene = 13;
                    }
                    break;
                }
            case 47:
                {
                    // options
                    setSoftKeys(backCommand, selectCommand);
                    confirmResult = -1;
                    // The first three main menu labels are borrowed for the option labels. They
                    // must be restored when options are left, or the main menu shows these labels.
                    mainMenuItems[0] = texts[154];
                    mainMenuItems[1] = texts[240];
                    mainMenuItems[2] = texts[241];
                    SpriteSheet.graphics.drawImage(titleBackground, 0, 0, 0);
                    graphics.drawImage(menuTopImage, 90, 97, 33);
                    graphics.drawImage(menuBottomImage, 90, 112, 17);
                    String suffix = "";
                    int item = cursor;
                    if (item < 0) {
                        item = 2;
                    } else if (item >= 3) {
                        item = 0;
                    }
                    if (item == 0) {
                        suffix = soundOn ? texts[5] : texts[6];
                    }
                    if (item == 1) {
                        suffix = vibrationOn ? texts[5] : texts[6];
                    }
                    drawText(graphics, 2, 90, 100, new StringBuffer().append(mainMenuItems[item]).append(suffix).toString(), 2);
                    if ((keysPressed & 0x110000) != 0) {
                        currentScene = 20;
                        // Restores the main menu labels that this scene overwrote.
                        mainMenuItems[0] = texts[0];
                        mainMenuItems[1] = texts[2];
                        mainMenuItems[2] = texts[242];
                        saveGame();
                        cursor = 0;
                    }
                    if ((keysPressed & 0x4002) != 0) {
                        playSound(2, 1);
                        if (cursor < 2) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                    }
                    if ((keysPressed & 0x101) != 0) {
                        playSound(2, 1);
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = 2;
                        }
                    }
                    if ((keysPressed & 0x80810) != 0) {
                        playSound(3, 1);
                        switch (cursor) {
                            case 0:
                                soundOn = !soundOn;
                                break;
                            case 1:
                                vibrationOn = !vibrationOn;
                                break;
                            case 2:
                                if (confirmResult == -1) {
                                    confirmYes = false;
                                    currentScene = 40;
                                    confirmReturnScene = 47;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 49:
                {
                    // world info before playing
                    setSoftKeys(backCommand, nextCommand);
                    if (menuBackground == null) {
                        menuBackground = loadBackground(world, false);
                    }
                    SpriteSheet.graphics = graphics;
                    SpriteSheet.graphics.drawImage(menuBackground, 0, 0, 0);
                    graphics.drawImage(worldImage, 128 - worldImage.getWidth(), 140 - worldImage.getHeight(), 0);
                    graphics.setColor(levelColors[world]);
                    graphics.drawLine(12, 20, 117, 20);
                    graphics.drawLine(12, 62, 117, 62);
                    graphics.drawLine(12, 106, 85, 106);
                    drawText(graphics, 2, 12, 25, texts[30 + worldUnlockBit(world)], 0);
                    int split = texts[303 + world * 2].indexOf("*");
                    int textLength = texts[303 + world * 2].length();
                    drawText(graphics, 0, 12, 40, texts[303 + world * 2].substring(0, split), 0);
                    drawText(graphics, 0, 12, 50, texts[303 + world * 2].substring(split + 1, textLength), 0);
                    // Graphics.setColor(int) ignores the high byte, so only the low 24 bits of
                    // this negative value are used.
                    graphics.setColor(-1303574);
                    graphics.fillRect(14, 90, 44, 8);
                    graphics.setColor(16777215);
                    graphics.drawRect(14, 90, 44, 8);
                    int rank = 0;
                    int owned = 0;
                    // One 3-pixel cell per picture of the world, 4 pixels apart; owned pictures
                    // are drawn white.
                    for (int i = 0; i < 10; i++) {
                        if (unlockedPictures[world * 10 + i]) {
                            owned++;
                            graphics.setColor(16777215);
                            graphics.fillRect(16 + 4 * i + 1, 92, 3, 5);
                        } else {
                            graphics.setColor(11512496);
                            graphics.fillRect(16 + 4 * i + 1, 92, 3, 5);
                        }
                    }
                    drawText(graphics, 0, 12, 76,
                            new StringBuffer().append(texts[313]).append(": ").append(owned).toString(), 0);
                    // Rank 3 needs all ten pictures of the world. Otherwise it depends on how far
                    // highestLevel is past the world's first stage: more than 10 gives rank 2,
                    // more than 5 gives rank 1. Example: world 1 and highestLevel 17 give 7, so
                    // rank 1.
                    if (owned == 10) {
                        rank = 3;
                    } else if (highestLevel - world * 10 > 10) {
                        rank = 2;
                    } else if (highestLevel - world * 10 > 5) {
                        rank = 1;
                    }
                    drawText(graphics, 0, 12, 65,
                            new StringBuffer().append(texts[314]).append(texts[326 + rank]).toString(), 0);
                    drawText(graphics, 0, 80, 110, texts[320], 1);
                    drawText(graphics, 0, 80, 120, texts[321 + world], 1);
                    if ((keysPressed & 0x80810) != 0) {
                        menuBackground = null;
                        System.gc();
                        currentScene = 13;
                    }
                    if ((keysPressed & 0x110000) != 0) {
                        menuBackground = null;
                        System.gc();
                        currentScene = 21;
                    }
                    break;
                }
            case 50:
                // stage end: clear the board, show the result, slide the paddle out
                setSoftKeys(blankCommand, blankCommand);
                // Stage end has three phases. While sceneStartTime is below 1000 it is only a
                // flag, and the board is cleared. It then holds a timestamp for the 4-second
                // result display. After that the paddle is moved off the playfield, and the scene
                // ends once player.x leaves 2560..30464.
                if (sceneStartTime < 1000L) {
                    int boardEmpty = 1;
                    // Scans rows from the bottom and clears only the first non-empty tile found,
                    // with a blast, so the board empties one tile per frame. When no tile remains,
                    // the timestamp is taken and the next phase starts.
                    for (int row = GameBoard.height - 1; row >= 0; row--) {
                        if (boardEmpty != 0) {
                            for (int col = 0; col < GameBoard.width; col++) {
                                if (board.tiles[col][row] != 0) {
                                    boardEmpty = 0;
                                    GameBoard.dirty = true;
                                    board.tiles[col][row] = 0;
                                    Animator blast = new Animator(effectSprites[5]);
                                    blast.setPosition((col + GameBoard.offsetX) * 2560 + 2560,
                                            (row + GameBoard.offsetY) * 1280 + 3840);
                                    addActor(blast);
                                    break;
                                }
                            }
                        }
                    }
                    if (boardEmpty != 0) {
                        sceneStartTime = System.currentTimeMillis();
                    }
                    board.render(graphics, true);
                    player.paint(graphics, false);
                } else if (System.currentTimeMillis() - sceneStartTime < 4000L) {
                    board.render(graphics, true);
                    switch (resultType) {
                        case 0:
                            drawText(graphics, 2, 64, 60, texts[330], 2);
                            drawText(graphics, 2, 64, 70, texts[159], 2);
                            break;
                        case 1:
                            drawText(graphics, 2, 64, 65, texts[228], 2);
                            break;
                        case 2:
                            drawText(graphics, 2, 64, 60, texts[330], 2);
                            drawText(graphics, 2, 64, 70, texts[160], 2);
                            drawText(graphics, 2, 64, 80, texts[161], 2);
                            break;
                        default:
                            break;
                    }
                    // Adding 1 each frame pushes the 4-second deadline back by 1 millisecond per
                    // frame, and its parity alternates the two firework sprites.
                    sceneStartTime += 1L;
                    Animator firework;
                    if (sceneStartTime % 2L == 0L) {
                        firework = new Animator(effectSprites[5]);
                    } else {
                        firework = new Animator(sparkleSprite);
                    }
                    // The remainder of nextInt by 7680 lies in -7679..7679, so fireworks land
                    // within about 30 pixels of the point (60, 70).
                    firework.setPosition(15360 + random.nextInt() % 7680, 17920 + random.nextInt() % 7680);
                    addActor(firework);
                    player.velocityX = 0;
                    player.paint(graphics, false);
                } else if (player.x >= 2560 && player.x <= 30464) {
                    board.render(graphics, true);
                    int halfWidth = paddleWidths[player.sizeIndex] << 8;
                    graphics.setClip(10, 15, 110, 115);
                    sceneStartTime += 1L;
                    if (sceneStartTime < 4L) {
                        player.move(!exitLeft);
                        if (exitLeft) {
                            player.x -= 1536;
                            if (player.x - halfWidth > 2560) {
                                player.x = 2560 + halfWidth;
                                player.velocityX = 0;
                            }
                        } else {
                            player.x += 1536;
                            if (player.x + halfWidth < 30464) {
                                player.x = 30464 - halfWidth;
                                player.velocityX = 0;
                            }
                        }
                    } else if (sceneStartTime < 10L) {
                        player.move(true);
                    } else {
                        player.move(exitLeft);
                        if (!exitLeft) {
                            player.x -= 6144;
                        } else {
                            player.x += 6144;
                        }
                    }
                    player.paint(graphics, false);
                } else {
                    graphics.setClip(0, 0, 128, 140);
                    // Result 0 goes to the bonus goal screen, 1 to the next boss of a challenge
                    // run or to world clear, and 2 back to the map.
                    switch (resultType) {
                        case 0:
                            currentScene = 42;
                            break;
                        case 1:
                            if (challengeRun) {
                                startLevel(50 + world);
                                frameMillis = System.currentTimeMillis();
                                currentScene = 5;
                                return;
                            }
                            currentScene = 27;
                            break;
                        case 2:
                            currentScene = 21;
                            releaseGameAssets();
                            loadMenuAssets();
                            playSound(3, 1);
                            return;
                        default:
                            break;
                    }
                    sceneStartTime = System.currentTimeMillis();
                }
                updateEffects();
                switch (resultType) {
                    case 0:
                        drawText(graphics, 2, 64, 60, texts[330], 2);
                        drawText(graphics, 2, 64, 70, texts[159], 2);
                        break;
                    case 1:
                        drawText(graphics, 2, 64, 65, texts[228], 2);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, 128, 140);
                refreshHud();
                drawHud(graphics, false);
                break;
            case 51:
                {
                    // paddle sinks out after losing the ball
                    board.render(graphics, true);
                    player.paint(graphics, false);
                    drawHud(graphics, false);
                    Animator blast = new Animator(effectSprites[5]);
                    blast.setPosition(player.x - 1024 + random.nextInt() % 2560, player.posY + random.nextInt() % 1024);
                    addActor(blast);
                    player.velocityX = 0;
                    // The paddle sinks 384 (1.5 pixels) per frame until y 33280 (130 pixels), then
                    // play resumes with it centred.
                    if (player.posY < 33280) {
                        player.posY += 384;
                    } else {
                        currentScene = 5;
                        player.x = 16384;
                    }
                    vibrate(1);
                    updateEffects();
                    break;
                }
            case 52:
                resetProgress();
                saveGame();
                messageText = texts[272];
                messageNextScene = confirmReturnScene;
                currentScene = 38;
                mapCursor = 0;
                releaseGameAssets();
                loadMenuAssets();
                System.gc();
                break;
            case 70:
                // After the ninth stage of a world, the world's boss stage comes next. Custom maps
                // replay the same stage, and stage numbers wrap at 50.
                if (level < 60) {
                    if (!CustomLevelMap.isActive && (level + 1) % 10 == 0) {
                        bossStage = true;
                        startLevel(50 + world);
                    } else {
                        startLevel((level + (CustomLevelMap.isActive ? 0 : 1)) % 50);
                    }
                } else {
                    startLevel(level + 1);
                }
                saveGame();
                frameMillis = System.currentTimeMillis();
                currentScene = 5;
                break;
            default:
                break;
        }
    }

    private static final void resetProgress()
    {
        try
        {
            // Every reset below runs only if the store deletion does not throw.
            RecordStore.deleteRecordStore("BlockBreaker");
            level = 0;
            difficulty = 0;
            soundOn = true;
            vibrationOn = true;
            unlockMask = 0;
            // Only menus 0 and 1 start unlocked.
            unlockMask |= 1;
            unlockMask |= 2;
            score = 100L;
            cursor = 0;
            bossStage = false;
            finalBonusGiven = false;
            lives = 10;
            world = 0;
            // enabledFlags needs at least 14 entries, unlockedPictures at least 50, and the item arrays
            // at least 5.
            for (int v = 0; v <= 13; v++)
            {
                enabledFlags[v] = false;
            }
            for (int v = 0; v < 50; v++)
            {
                unlockedPictures[v] = false;
            }
            specialOwned = false;
            for (int w = 0; w < 5; w++)
            {
                partialHintShown[w] = false;
                worldCompleteShown[w] = false;
            }
            secretUnlocked = false;
            gameStarted = false;
            endingShown = false;
            highestLevel = 0;
            level = 0;
        }
        catch (Exception e)
        {
        }
    }

    // Square root through a 256-entry table, scaled by the magnitude of the argument
    static final int lookupScaled(int value)
    {
        // The shifts only agree if table entry i holds about 16*sqrt(i). Shifting the argument
        // right by 2k and the result by k keeps the index within 64..255 above 255. For example,
        // 1000000 takes the 262144 branch: 1000000>>12 = 244, 16*sqrt(244) is about 250, and
        // 250<<2 = 1000.
        if (value >= 65536)
        {
            if (value >= 16777216)
            {
                if (value >= 268435456)
                {
                    if (value >= 1073741824)
                    {
                        return sqrtTable[value >> 24] << 8;
                    }
                    return sqrtTable[value >> 22] << 7;
                }
                if (value >= 67108864)
                {
                    return sqrtTable[value >> 20] << 6;
                }
                return sqrtTable[value >> 18] << 5;
            }
            if (value >= 1048576)
            {
                if (value >= 4194304)
                {
                    return sqrtTable[value >> 16] << 4;
                }
                return sqrtTable[value >> 14] << 3;
            }
            if (value >= 262144)
            {
                return sqrtTable[value >> 12] << 2;
            }
            return sqrtTable[value >> 10] << 1;
        }
        if (value >= 256)
        {
            if (value >= 4096)
            {
                if (value >= 16384)
                {
                    return sqrtTable[value >> 8];
                }
                return sqrtTable[value >> 6] >> 1;
            }
            if (value >= 1024)
            {
                return sqrtTable[value >> 4] >> 2;
            }
            return sqrtTable[value >> 2] >> 3;
        }
        if (value >= 0)
        {
            return sqrtTable[value] >> 4;
        }
        // Negative arguments give 0.
        return 0;
    }

    GameCanvas()
    {
        // instance is set before the thread starts, because static code reaches the canvas through
        // it.
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    protected final void keyPressed(int ch)
    {
        keysDown |= keyBit(ch);
    }

    protected final void keyRepeated(int ch)
    {
        keysDown |= keyBit(ch);
    }

    protected final void keyReleased(int ch)
    {
        Player.fastMode = false;
        // A key already latched as held is cleared at once.
        if ((keysHeld & keyBit(ch)) != 0)
        {
            keysDown &= ~keyBit(ch);
            return;
        }
        // A key released before the next latch is only queued, so a press and release within one
        // frame is still seen as pressed for that frame.
        keysToRelease |= keyBit(ch);
    }

    // Maps a device key code to the game's key bit
    private static int keyBit(int ch)
    {
        // Arrow codes share bits with the digit keys: -1 with 2, -3 with 4, -5 with 5, -4 with 6,
        // -2 with 8. Codes 21 and 22 come only from commandAction. Unmapped codes give 0 and are
        // ignored.
        switch (ch)
        {
            case -11:
                return 64;
            case -10:
                return 32;
            case -5:
                return 2048;
            case -4:
                return 4096;
            case -3:
                return 1024;
            case -2:
                return 16384;
            case -1:
                return 256;
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
            case 20:
                return 16;
            case 21:
                return 1048576;
            case 22:
                return 524288;
            case 35:
                return 262144;
            case 42:
                return 131072;
            case 48:
                return 65536;
            case 49:
                return 128;
            case 50:
                return 256;
            case 51:
                return 512;
            case 52:
                return 1024;
            case 53:
                return 2048;
            case 54:
                return 4096;
            case 55:
                return 8192;
            case 56:
                return 16384;
            case 57:
                return 32768;
            default:
                return 0;
        }
    }

    private static void latchKeys()
    {
        // Bits are edges since the last latch. With held 0b01 and down 0b11, pressed becomes 0b10
        // and released becomes 0.
        keysPressed = ~keysHeld & keysDown;
        keysReleased = keysHeld & ~keysDown;
        keysHeld = keysDown;
    }

    private static void releaseKeys()
    {
        keysDown &= ~keysToRelease;
        keysToRelease = 0;
    }

    public static final void loadLevels()
    {
        try
        {
            input = loader.getClass().getResourceAsStream("/levels.dat");
            byte[] countBytes = new byte[2];
            new DataInputStream(input).readFully(countBytes);
            // The file starts with a 2-byte count, followed by one 4-byte offset per entry. The
            // same layout is read again from the text file below.
            levelCount = readShortLe(countBytes);
            levelOffsets = new int[levelCount];
            byte offsetBytes[] = new byte[4];
            for (int i = 0; i < levelCount; i++)
            {
                new DataInputStream(input).readFully(offsetBytes);
                levelOffsets[i] = readIntLe(offsetBytes);
            }

            input.close();
            input = loader.getClass().getResourceAsStream("/levels_txt.dat");
            byte[] textCountBytes = new byte[2];
            new DataInputStream(input).readFully(textCountBytes);
            levelTextCount = readShortLe(textCountBytes);
            levelTextOffsets = new int[levelTextCount];
            byte textOffsetBytes[] = new byte[4];
            for (int j = 0; j < levelTextCount; j++)
            {
                new DataInputStream(input).readFully(textOffsetBytes);
                levelTextOffsets[j] = readIntLe(textOffsetBytes);
            }

            input.close();
            input = null;
        }
        catch (Exception e)
        {
        }
    }

    public final void refresh()
    {
        if (paused)
        {
            // Resuming also makes the canvas current again.
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void pauseGame()
    {
        paused = true;
    }

    public final void onIdle()
    {
    }

    public final void run()
    {
        // Setting currentScene to -1 ends the loop, frees resources and destroys the MIDlet.
        while (currentScene != -1)
        {
            long curTime = System.currentTimeMillis();
            // A gap of more than a second between frames in these states opens the pause menu.
            if (currentScene == 5 || currentScene == 7)
            {
                long delta = curTime - frameMillis;
                if (!paused)
                {
                    if (delta > 1000L)
                    {
                        setPaused(true);
                    }
                }
            }
            // On the first tick lastTick is still 0, so dt is forced to 0 to avoid subtracting the
            // whole clock value. timeBonus never goes below 0.
            if (syncTimer)
            {
                int dt = (int) (curTime - lastTick);
                if (lastTick == 0L)
                {
                    dt = 0;
                    lastTick = curTime;
                }
                timeBonus -= dt;
                if (timeBonus < 0L)
                {
                    timeBonus = 0L;
                }
                syncTimer = false;
            }
            // lastTick advances every frame, so a later sync only subtracts the time since the
            // previous frame.
            lastTick = curTime;
            frameMillis = curTime;
            if (!paused)
            {
                repaint();
                serviceRepaints();
            }
            Thread.yield();
            try
            {
                // Waits until frameDelay (55 ms) has passed since the frame started, about 18
                // frames a second.
                while (System.currentTimeMillis() - frameMillis < frameDelay)
                {
                    Thread.sleep(1L);
                }
            }
            catch (Exception e)
            {
            }
        }
        releaseGameAssets();
        cMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
        // Latch before the pause check. While paused, releaseKeys never runs, so queued releases
        // wait until play resumes.
        latchKeys();
        if (paused)
        {
            return;
        }
        drawGame(g);
        // Queued releases are dropped only after drawGame has seen this frame's presses.
        releaseKeys();
    }

    private static final void playSound(int id, int vol)
    {
        if (!soundOn)
        {
            return;
        }
        // Only ids 0..5 have clips.
        if (id >= 6)
        {
            return;
        }

        soundClips[id].play(1, 5);
    }

    private static final boolean inRange(int x1, int y1, int x2, int y2, int threshold)
    {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // Squared distances avoid a root. Coordinate differences above 46340 overflow int.
        return dx * dx + dy * dy <= threshold * threshold;
    }

    private static final void drawMenu(Graphics g, int time)
    {
        loadMenuAssets();
        if (menuImage == null)
        {
            menuImage = loadImage(13);
        }
        g.setColor(-13358494);
        g.fillRect(0, 0, 128, 140);
        g.drawImage(menuImage, 0, 18, 0);
        for (int i = 0; i < 8; i++)
        {
            byte x = menuIconPositions[i][0];
            byte y = menuIconPositions[i][1];
            boolean visible = true;
            // Bit i of unlockMask opens icon i. Locked icons use frame 2.
            if ((unlockMask & 1 << i) != 0)
            {
                menuIcons[i].currentFrame = 0;
            }
            else
            {
                menuIcons[i].currentFrame = 2;
            }
            if (i == mapCursor)
            {
                if ((unlockMask & 1 << i) != 0)
                {
                    // A selected open icon alternates frames 0 and 1 every 4 ticks, with the
                    // highlight raised 3 pixels in step. A selected locked icon blinks instead.
                    if (time % 8 < 4)
                    {
                        menuIcons[i].currentFrame = 0;
                        g.drawImage(highlightImage, menuHighlightPositions[i][0], menuHighlightPositions[i][1], 0);
                    }
                    else
                    {
                        menuIcons[i].currentFrame = 1;
                        g.drawImage(highlightImage, menuHighlightPositions[i][0], menuHighlightPositions[i][1] - 3, 0);
                    }
                    visible = true;
                }
                else
                {
                    visible = time % 8 < 4;
                }
            }
            if (visible)
            {
                menuIcons[i].drawFrame(0, x, y, 0);
            }
        }

    }

    private static final void setHintLineCount(int screen)
    {
        frameCounter = 0;
        hintPage = 0;
        hintPageCount = screen;
        // State 33 is the transition state. Its timers restart from 0 for each change.
        currentScene = 33;
    }

    private static final int worldUnlockBit(int id)
    {
        switch (id)
        {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
            case 3:
            case 4:
                return id + 2;
            default:
                return 0;
        }
    }

    private static final void drawBeamEdge(int x1, int y1, int x2, int y2, int dx)
    {
        // Each step draws two lines 1 pixel apart and shifts the next pair down 1 and across dx,
        // giving a band 5 pixels tall.
        for (int step = 0; step < 4; step++)
        {
            SpriteSheet.graphics.drawLine((targetX >> 8) + x1 + step * dx, (targetY >> 8) + y1 + step,
                    (targetX >> 8) + x2 + step * dx, (targetY >> 8) + y2 + step);
            SpriteSheet.graphics.drawLine((targetX >> 8) + x1 + step * dx, (targetY >> 8) + y1 + step + 1,
                    (targetX >> 8) + x2 + step * dx, (targetY >> 8) + y2 + step + 1);
        }

    }

    private static final void bossDefeated()
    {
        releaseBonusSprites();
        explosionSheet = getSprite(13);
        for (int b = 0; b < 5; b++)
        {
            explosions[b] = new Animator(explosionSheet);
        }

    }

    private static final void spawnExplosion(int idx, int x, int y)
    {
        // nextInt() % 15 can be negative, so the blast lands up to 14 pixels either side.
        int xx = x - (random.nextInt() % 15 << 8);
        int yy = y - (random.nextInt() % 15 << 8);
        explosions[idx].frame = 0;
        explosions[idx].setAnimation(0);
        explosions[idx].setPosition(xx, yy);
        addActor(explosions[idx]);
        for (int step = 0; step < 10; step++)
        {
            sceneStartTime += 1L;
            Animator sp;
            // Sparks alternate between two sheets by counter parity.
            if (sceneStartTime % 2L == 0L)
            {
                sp = new Animator(effectSprites[5]);
            }
            else
            {
                sp = new Animator(sparkleSprite);
            }
            sp.setPosition(xx - 2560 + random.nextInt() % 5120, yy - 2560 + random.nextInt() % 5120);
            addActor(sp);
        }

    }

    private static final void releaseBossSprites()
    {
        bossSprite = null;
        bossShadowSprite = null;
        bossBeamSprite = null;
    }

    private static final void releaseSlotSprites()
    {
        if (slotBodySprites != null)
        {
            for (int i = 0; i < 2; i++)
            {
                slotBodySprites[i] = null;
            }

        }
        slotBodySprites = null;
        slotLeverSprite = null;
        slotReelSprite = null;
    }

    private static final void releaseBonusSprites()
    {
        explosionSheet = null;
        if (explosions != null)
        {
            for (int i = 0; i < 5; i++)
            {
                explosions[i] = null;
            }

        }
    }

    private static final void loadMenuAssets()
    {
        if (menuIcons == null)
        {
            menuIcons = new SpriteSheet[8];
            menuIcons[0] = getSprite(0);
            menuIcons[1] = getSprite(31);
            menuIcons[2] = getSprite(11);
            menuIcons[3] = getSprite(27);
            menuIcons[4] = getSprite(12);
            menuIcons[5] = getSprite(10);
            menuIcons[6] = getSprite(44);
            menuIcons[7] = getSprite(1);
        }
    }

    private static final int mapMenuIndex(int id)
    {
        switch (id)
        {
            case 0:
                return 0;
            case 1:
                return 5;
            case 2:
                return 1;
            case 3:
                return 6;
            case 4:
            case 5:
            case 6:
                return id - 2;
            case 7:
                return 7;
            default:
                return 5;
        }
    }

    private static final void drawWorldCursor(Graphics g)
    {
        if ((unlockMask & 1 << mapCursor) != 0)
        {
            if (mapCursor != 1 && mapCursor != 3 && mapCursor != 7)
            {
                int ownedCount = 0;
                world = mapMenuIndex(mapCursor);
                for (int b = 0; b < 10; b++)
                {
                    // Menus other than 1, 3 and 7 map to worlds 0..4, and each world owns ten
                    // entries of unlockedPictures. This also sets world.
                    ownedCount += unlockedPictures[b + world * 10] ? 1 : 0;
                }

                drawText(g, 0, 61, 9, new StringBuffer().append(texts[236]).append(ownedCount).toString(), 2);
            }
            if (mapCursor == 1)
            {
                drawText(g, 0, 61, 9, new StringBuffer().append("$").append(score).toString(), 2);
            }
            if (mapCursor == 3)
            {
                drawText(g, 0, 64, 9, texts[281], 2);
            }
            if (mapCursor == 7)
            {
                drawText(g, 0, 64, 9, texts[280], 2);
            }
            drawText(g, 0, 64, 1, texts[30 + mapCursor], 2);
        }
        else
        {
            drawText(g, 0, 64, 2, texts[238], 2);
            if (mapCursor == 7 || mapCursor == 3)
            {
                if (mapCursor == 7)
                {
                    drawText(g, 0, 64, 10, texts[283], 2);
                }
                else
                {
                    drawText(g, 0, 64, 10, texts[284], 2);
                }
            }
            else
            {
                drawText(g, 0, 64, 10, texts[39], 2);
            }
        }
    }

    private static final void awardPrize(int type)
    {
        // Offsets in pixels are (-20, +30.5), (0, +22.5) and (+15, +37.5).
        spawnBonus(type, targetX - 5120, targetY + 5760 + 2048);
        spawnBonus(type, targetX, targetY + 5760);
        spawnBonus(type, targetX + 3840, targetY + 5760 + 3840);
    }

    private static final void checkPaddleHit()
    {
        int top = targetY + 5120;
        int paddleY = player.posY;
        int centerX = targetX;
        // Positions are in 1/256 pixel, so 6656 is 26 pixels. The outer two points move apart by
        // one unit for each unit the paddle lies below top.
        int leftX = centerX - 6656 + top - paddleY;
        int rightX = paddleY - top + (centerX + 6656);
        // Touching any of the three points ends play with no balls.
        if (player.right() >= centerX && player.left() <= centerX || player.right() >= leftX && player.left() <= leftX
                || player.right() >= rightX && player.left() <= rightX)
        {
            ballCount = 0;
            targetTimer = 0;
            targetPhase = 3;
        }
    }

    // Adds up to count copies of the first ball, each with a randomly varied horizontal speed
    static final void spawnBalls(int count, boolean spawned)
    {
        // The game stops at 4 balls, even if fewer than count were added.
        for (int n = 0; n < count && ballCount < 4; n++)
        {
            balls[ballCount].copyFrom(balls[0]);
            // ballCount - n is the ball count before this call, so the speed is copied from a ball
            // that already existed. Masking with 0xfff keeps the dividend non-negative before %.
            balls[ballCount].dx = balls[(random.nextInt() & 0xfff) % (ballCount - n)].dx
                    + (computeBallSpeed() - (random.nextInt() & 0xfff) % (computeBallSpeed() * 2));
            // Every new ball heads upward, whatever the sign of the first ball's vertical speed.
            balls[ballCount].dy = -Math.abs(balls[0].dy);
            balls[ballCount].recalcVelocity();
            balls[ballCount].ricochet = spawned;
            ballCount++;
        }
    }

    private static final void upgrade(Player target)
    {
        // The level stays within 0..4. At either limit the mode for the current level is applied
        // again.
        if (target.sizeIndex < 4)
        {
            target.sizeIndex++;
        }
        // The mode depends on the direction as well as the new level: reaching level 1 upward uses
        // 4096, but downward uses 64.
        switch (target.sizeIndex)
        {
            case 1:
                target.setMode(4096);
                break;
            case 2:
                target.setMode(128);
                break;
            case 3:
                target.setMode(1024);
                break;
            case 4:
                target.setMode(512);
                break;
            default:
                break;
        }
    }

    private static final void downgrade(Player target)
    {
        if (target.sizeIndex > 0)
        {
            target.sizeIndex--;
        }
        switch (target.sizeIndex)
        {
            case 0:
                target.setMode(32);
                break;
            case 1:
                target.setMode(64);
                break;
            case 2:
                target.setMode(2048);
                break;
            case 3:
                target.setMode(256);
                break;
            default:
                break;
        }
    }

    static final void transferUpgrade()
    {
        // The winner gains a level and the loser loses one.
        if (playerHitLast)
        {
            upgrade(player);
            downgrade(rival);
        }
        else
        {
            upgrade(rival);
            downgrade(player);
        }
    }

    private static final void setSoftKeys(Command left, Command right)
    {
        // The same pair again changes nothing. Re-adding it would only make the host repaint the
        // canvas, and every extra paint runs another frame of the game.
        if (left == leftCommand && right == rightCommand)
        {
            return;
        }
        // The old pair is removed before adding, so the canvas holds at most these two commands.
        if (rightCommand != null)
        {
            instance.removeCommand(rightCommand);
        }
        if (leftCommand != null)
        {
            instance.removeCommand(leftCommand);
        }
        instance.addCommand(left);
        instance.addCommand(right);
        leftCommand = left;
        rightCommand = right;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == leftCommand)
        {
            // Soft commands take the same path as keys. Because the key is not held yet, the
            // release is queued and the press lasts one frame.
            keyPressed(21);
            keyReleased(21);
        }
        if (command == rightCommand)
        {
            keyPressed(22);
            keyReleased(22);
        }
    }

    // Reads the entry table of a resource pack: a little-endian count followed by 32-bit offsets
    private static final boolean openPack(String name)
    {
        packName = name;
        try
        {
            input = loader.getClass().getResourceAsStream(name);
            // The count is little-endian. The header is 2 + 4*count bytes, so 10 entries take 42
            // bytes.
            packCount = input.read() & 0xff;
            packCount += (input.read() & 0xff) << 8;
            packHeaderSize = 2 + 4 * packCount;
            packOffsets = new int[packCount];
            packSizes = new int[packCount];
            for (int i = 0; i < packCount; i++)
            {
                packOffsets[i] = input.read() & 0xff;
                packOffsets[i] += (input.read() & 0xff) << 8;
                packOffsets[i] += (input.read() & 0xff) << 16;
                packOffsets[i] += (input.read() & 0xff) << 24;
                if (i != 0)
                {
                    // A size is the gap to the next offset. The last entry has no successor, so
                    // its size stays 0.
                    packSizes[i - 1] = packOffsets[i] - packOffsets[i - 1];
                }
            }
            input.close();
            input = null;
            return true;
        }
        catch (Exception ex)
        {
        }
        return true;
    }

    static final SpriteSheet getSprite(int id)
    {
        return sprites[id];
    }

    private static final Image loadImage(int id)
    {
        input = null;
        byte[] data = null;
        try
        {
            input = loader.getClass().getResourceAsStream("/i");
            // Each offset equals the previous offset plus the previous size (0+739 = 739, 739+661
            // = 1400), so the two tables must be edited together.
            input.skip(imageOffsets[id]);
            data = new byte[imageSizes[id]];
            new DataInputStream(input).readFully(data);
            input.close();
            input = null;
        }
        catch (Exception ex)
        {
        }
        Image image = Image.createImage(data, 0, imageSizes[id]);
        return image;
    }

    // Shares frames of the following sprites into the base sprite, as listed in the link table
    private static final void linkFrames(int count, byte[] links, int base)
    {
        byte[] used = new byte[count];
        for (int i = 0; i < count; i++)
        {
            used[i] = 0;
        }
        for (int i = 0; i < links.length; i++)
        {
            if (links[i] != 0)
            {
                // Each nonzero link k gives frame i of the base sprite the next unused frame of
                // sprite base+k. With links {0,1,1,2}, frames 1 and 2 take frames 0 and 1 of
                // base+1, and frame 3 takes frame 0 of base+2. count must exceed the largest link.
                sprites[base].images[0][i] = sprites[base + links[i]].images[0][used[links[i]]];
                used[links[i]]++;
            }
        }
    }

    private static final void linkAllFrames()
    {
        linkFrames(4, sprite36Links, 36);
        linkFrames(3, sprite33Links, 33);
        linkFrames(2, sprite28Links, 28);
        linkFrames(3, sprite41Links, 41);
        linkFrames(4, sprite14Links, 14);
        linkFrames(3, sprite19Links, 19);
        linkFrames(4, sprite22Links, 22);
    }

    private static final void refreshHud()
    {
        // -1 differs from any value shown, so every cached field is redrawn on the next pass.
        shownSeconds = -1;
        shownMoney = -1L;
        shownLives = -1;
        shownBossHits = -1;
        shownStageCounter = -1;
    }

    static final void vibrate(int duration)
    {
        if (vibrationOn)
        {
            // Stopping first lets a new request restart the vibration rather than overlap it.
            Vibration.stop();
            Vibration.start(duration, 2);
        }
    }

    private static final void releaseGameAssets() {
        GameBoard.armourHits = null;
        narrowText = false;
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
        GameBoard.armourHits = null;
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
            worldStageNames[idx] = wallName;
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
            byte[] skipBytes = new byte[2];
            new DataInputStream(input).readFully(skipBytes);
            readShortLe(skipBytes);
            byte[] lenBytes = new byte[2];
            new DataInputStream(input).readFully(lenBytes);
            int length = readShortLe(lenBytes);
            byte[] textBytes = new byte[length];
            new DataInputStream(input).readFully(textBytes);
            StringBuffer buffer = new StringBuffer();
            buffer.setLength(length);
            // Each byte becomes one char with no charset decoding.
            for (int pos = 0; pos < length; pos++) {
                buffer.setCharAt(pos, (char) textBytes[pos]);
            }
            wallName = buffer.toString();
            input.close();
            input = null;
        } catch (Exception e) {
        }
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
            currentScene = resumeScene;
            if (resumeScene == 7) {
                resumeScene = 5;
            }
            return;
        }
        // Pausing stores the current screen in resumeScene and switches currentScene to 7.
        resumeScene = currentScene;
        currentScene = 7;
        cursor = 0;
        System.gc();
    }

    protected final void hideNotify() {
        // Progress is saved and all input state is cleared before the screens are remapped.
        saveGame();
        resumeScene = currentScene;
        paused = true;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysDown = 0;
        keysToRelease = 0;
        // States 38 and 40 resume into the screen held in messageNextScene or confirmReturnScene.
        if (resumeScene == 38) {
            resumeScene = messageNextScene;
        }
        if (resumeScene == 40) {
            resumeScene = confirmReturnScene;
        }
        if (resumeScene != 5) {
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
        narrowText = false;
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
        // Every stage opens with its intro panel and the launch prompt.
        introStep = 0;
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
        System.gc();
        player = new Player();
        actors = new Animator[60];
        hitEffect.visible = false;
        // 29184 is 114 px in 8.8 fixed point. The first ball is launched from the player's x and
        // then carried by the player.
        balls[ballCount].launch(player.x, 29184, computeBallSpeed() / 3, computeBallSpeed());
        player.carried = balls[ballCount++];
        hintPage = 0;
        frameCounter = 0;
        refreshHud();
        pictureY = -1;
        shownSeconds = -1;
        shownBossHits = -1;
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
        keysReleased = 0;
        frameMillis = System.currentTimeMillis();
    }

    private static final Image loadBackground(int colorIndex, boolean withBadge) {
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
        if (withBadge) {
            Image image2 = loadImage(10);
            SpriteSheet.graphics.drawImage(image2, 1, 3, 0);
        }
        System.gc();
        return image;
    }

    private static final void drawText(Graphics graphics, int font, int x, int y, String text, int mode) {
        int flags = 4;
        // Only menuSprites 0–2 exist, so any other index draws nothing.
        if (font >= 3) {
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
        menuSprites[font].drawText(SpriteSheet.graphics, text, x, y, flags);
    }

    static final void addActor(Animator actor) {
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

    static final void spawnBonus(int type, int x, int y) {
        // Types 0 and 21, and anything of 30 or above, spawn nothing.
        if (type == 0 || type >= 30 || type == 21) {
            return;
        }
        // x is 8.8 fixed point. Anything left of 3840 is clamped to 2560 (10 px), so 3000 becomes
        // 2560.
        if (x - 1280 < 2560) {
            x = 2560;
        }
        // From 27904 upward, x is clamped to 27648 (108 px).
        if (x + 2560 >= 30464) {
            x = 27648;
        }
        // Type 29 does not use the pool. It records a single falling item at x,y in pictureX
        // and pictureY, and it does not count toward roundCount.
        if (type == 29) {
            pictureX = x;
            pictureY = y;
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
            bonuses[bonusCount].x = x;
            bonuses[bonusCount].y = y;
            bonusCount++;
        }
        roundCount++;
    }

    private static final void updatePicture(Graphics graphics) {
        // pictureY is the item's y in 8.8 fixed point, and -1 means there is no item. It falls
        // 512 (2 px) per call.
        if (pictureY > -1) {
            pictureY += 512;
            if ((player.flags & 0x2000) == 0 && pictureY < player.getBottom()) {
                SpriteSheet.currentAnim = 0;
                SpriteSheet.currentFrame = level % 10;
                int width = pictureSprite.getWidth();
                int height = pictureSprite.getHeight();
                // This is a box test of the item sprite against the player. The sprite size is
                // shifted left by 8 to match the 8.8 coordinates.
                if (pictureX < player.right() && pictureX + (width << 8) > player.left() && pictureY + (height << 8) > player.getY()) {
                    // Only regular levels below 50 have a unlockedPictures slot.
                    if (level < 50) {
                        unlockedPictures[level] = true;
                    }
                    pictureY = -1;
                    statusText = wallName;
                    statusTimer = 30;
                    score += 1500L;
                    board.clipDraw(5, 116, 120, 15);
                }
            } else {
                pictureY = -1;
            }
        }
        if (pictureY > -1) {
            SpriteSheet.currentFrame = level % 10;
            // The item is drawn only while its bottom edge is above pixel row 131. Otherwise it is
            // cleared and the strip is redrawn.
            if ((pictureY >> 8) + pictureSprite.getHeight() < 131) {
                pictureSprite.drawFrame(level % 10, pictureX >> 8, pictureY >> 8, 0);
            } else {
                pictureY = -1;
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
                swapBonus = bonuses[idx];
                bonuses[idx] = bonuses[bonusCount];
                bonuses[bonusCount] = swapBonus;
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
                        spawnBalls(2, false);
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
                    swapBonus = bonuses[idx];
                    bonuses[idx] = bonuses[--bonusCount];
                    bonuses[bonusCount] = swapBonus;
                    idx--;
                }
            } else {
                bonuses[idx].advance(flag);
            }
        }
    }

    private static final void loadStrings(String path) {
        try {
            input = loader.getClass().getResourceAsStream(path);
            byte[] countBytes = new byte[2];
            // The file layout is a 2-byte little-endian count, then for each string a 2-byte
            // length followed by that many bytes. If a read fails, the messages already read are
            // kept.
            new DataInputStream(input).readFully(countBytes);
            int n = readShortLe(countBytes);
            texts = new String[n];

            for (int idx = 0; idx < n; idx++) {
                byte[] lenBytes = new byte[2];
                new DataInputStream(input).readFully(lenBytes);
                int len = readShortAt(lenBytes, 0);

                byte[] textBytes = new byte[len];
                new DataInputStream(input).readFully(textBytes);
                
                StringBuffer buffer = new StringBuffer();

                buffer.setLength(len);
                for (int pos = 0; pos < len; pos++) {
                    buffer.setCharAt(pos, (char) textBytes[pos]);
                }

                texts[idx] = buffer.toString();
            }
            input.close();
        } catch (Exception e) {
        }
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

                unlockMask = 0;
                for (int idx = 0; idx < 4; idx++) {
                    // Multi-byte fields are little-endian and ORed into the field, which is
                    // zeroed first so that the stored value comes back unchanged.
                    unlockMask |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                score = 0L;
                for (int idx = 0; idx < 4; idx++) {
                    score |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                for (int idx = 0; idx <= 13; idx++) {
                    enabledFlags[idx] = bs[pos++] != 0;
                }

                for (int idx = 0; idx < 10; idx++) {
                    highScores[idx] = 0L;
                }

                for (int idx = 0; idx < 10; idx++) {
                    for (int idx3 = 0; idx3 < 4; idx3++) {
                        highScores[idx] |= (long) (bs[pos++] & 0xFF) << 8 * idx3;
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

                highestLevel = 0;
                for (int idx = 0; idx < 4; idx++) {
                    highestLevel |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                bossStage = bs[pos++] != 0;
                finalBonusGiven = bs[pos++] != 0;

                lives = 0;
                for (int idx = 0; idx < 4; idx++) {
                    lives |= (bs[pos++] & 0xFF) << 8 * idx;
                }

                world = 0;
                for (int idx = 0; idx < 4; idx++) {
                    world |= (bs[pos++] & 0xFF) << 8 * idx;
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static final void saveGame() {
        byte[] bs = new byte[500];
        int pos = 0;
        // These copies are shifted while writing, which leaves the real fields unchanged.
        long scoreCopy = score;
        int unlockCopy = unlockMask;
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
                bs[pos++] = (byte) (unlockCopy & 0xFF);
                unlockCopy >>= 8;
            }

            // Only the low 32 bits of score are stored.
            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (scoreCopy & 0xFFL);
                scoreCopy >>= 8;
            }

            for (int idx = 0; idx <= 13; idx++) {
                bs[pos++] = (byte) (enabledFlags[idx] ? 1 : 0);
            }

            for (int idx = 0; idx < 10; idx++) {
                long entry = highScores[idx];
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    bs[pos++] = (byte) (entry & 0xFFL);
                    entry >>= 8;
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

            int livesCopy = lives;
            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (livesCopy & 0xFF);
                livesCopy >>= 8;
            }

            long worldCopy = world;
            for (int idx = 0; idx < 4; idx++) {
                bs[pos++] = (byte) (worldCopy & 0xFFL);
                worldCopy >>= 8;
            }

            // The first save adds record 1, and later saves overwrite it. Any failure is ignored
            // and the previous record stays in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(bs, 0, pos);
            } else {
                store.setRecord(1, bs, 0, pos);
            }

            store.closeRecordStore();
            return;
        } catch (Exception e) {
        }
    }
}
