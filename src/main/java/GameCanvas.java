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
    static int frameCount = 0;
    static String[] menuLabels;
    static String[] optionLabels;
    static String[] helpLabels;
    static String[] creditLabels;
    static boolean soundEnabled = true;
    static int tickCount;
    static int speedStep;
    static int currentSpeed;
    static int rampSpeed;
    static boolean speedRamping;
    static boolean speedCapped;
    static long speedUpdateTime;
    static int speedBonus;
    static short[] lookupTable = new short[256];
    static byte[][] startPositions = new byte[8][2];
    static byte[][] endPositions = new byte[8][2];
    static byte[] levelFlags = new byte[5];
    static int[] paletteColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static String[] textLabels;
    static SpriteSheet cursorSprite = null;
    static SpriteSheet arrowSprite = null;
    static SpriteSheet fontSprite = null;
    static int cursorX;
    static int cursorY;
    static int scrollOffset;
    static int stageNumber = 1;
    static int recordCount;
    static int recordIndex;
    static boolean resourcesLoaded;
    static boolean layoutReady;
    static boolean gamePaused;
    static int itemIndex;
    static SpriteSheet[] digitSprites = null;
    static SpriteSheet buttonSprite = null;
    static SpriteSheet pressedButtonSprite = null;
    static int labelLength;
    static int randomValue;
    static int[] randomTable;
    static Image titleImage = null;
    static SpriteSheet playerSprite;
    static int volumeLevel = 95;
    static int rowCount = 12;
    static int frameDelay = 25;
    static int columnCount = 12;
    static int[] selectedOptions = new int[3];
    static int fontStyle;
    static int listLength;
    static boolean firstRun = true;
    static int skipCounter;
    static int sleepTime;
    static int startIndex = -1;
    static String statusText = null;
    static long startTime;
    static boolean showText;
    static int waitCounter;
    static int stateTimer;
    static String[] itemNames;
    static int bonusPoints;
    static boolean gameOver;
    static boolean levelCleared;
    static boolean ballLaunched;
    static int comboCount;
    static int maxCombo;
    static int overlayMode = -1;
    static String[] levelNames;
    static int paddleX;
    static int paddleTarget;
    static int bounceCount;
    static boolean timerRunning;
    static Image introLogo;
    static Image loadingIcon;
    static SpriteSheet[] effectSprites;
    static Image remainingIcon;
    static int animationFrame;
    static int loopIndex;
    static SpriteSheet shadowSprite;
    static Brick[] bricks;
    static int brickCount;
    static boolean[] brickHit;
    static SpriteSheet[] iconSprites;
    static Ball[] balls;
    static int ballCount;
    static SpriteSheet explosionSprite;
    static SpriteSheet sparkSprite;
    static Ball[] ballPool = new Ball[5];
    static boolean[] unlockedLevels;
    static boolean[] clearedLevels;
    static boolean[] bonusCollected;
    static SpriteSheet paddleSprite;
    static int offsetX;
    static int offsetY;
    static Image hudImage;
    static SpriteSheet ballSprite;
    static Random random = new Random();
    static int viewX;
    static int viewY;
    static int menuSelection;
    static int menuTop;
    static GameBoard gameState;
    static int levelNumber;
    static boolean turboActive;
    static Paddle playerPaddle;
    static Paddle opponentPaddle;
    static int[] startSpeeds = {768, 768, 768, 768, 768};
    static int[] paddleWidths = {8, 7, 7, 6, 6};
    static int[] speedLimits = {512, 768, 1024, 1280, 1536};
    static int selectedLevel;
    static boolean levelBought;
    static int selectedStage;
    static int gameMode;
    static boolean[] upgradesOwned = new boolean[5];
    static boolean ballLost;
    static boolean versusMode;
    static int lostTimer;
    static boolean autoPlay;
    static int opponentScore;
    static int playerScore;
    static boolean scoreChanged;
    static int roundNumber;
    static PowerUp[] powerUps;
    static int powerUpCount;
    static int nextPowerUp;
    static boolean powerUpsEnabled;
    static Ball mainBall;
    static int mainBallIndex;
    static int hitCount;
    static int lastHitCount;
    static int bestTime;
    static int levelTime;
    static int totalTime;
    static int lives;
    static long money = 100L;
    static boolean moneyChanged;
    static long[] highScores;
    static int unlockedLevel = 1;
    static boolean vibrationEnabled = true;
    static boolean musicEnabled = true;
    static int musicTrack;
    static int[] levelOrder;
    static int levelCount;
    static int[] prizeMoney;
    static boolean prizeAwarded;
    static boolean levelFinished;
    static int finishTimer;
    static int countdown = 5;
    static boolean countdownActive;
    static boolean gameStarted;
    static String[] hintTexts = new String[3];
    static int hintIndex;
    static int hintTimer;
    static boolean hintVisible;
    static int messageTimer;
    static int messageX;
    static int messageY;
    static String messageText;
    static boolean messageVisible;
    static Image messageImage;
    static SpriteSheet[] numberSprites = new SpriteSheet[8];
    static boolean needsRepaint = true;
    static boolean fullRepaint;
    static long elapsedTime;
    static long lastFrameTime;
    static boolean timeFrozen;
    static Image hintPortrait = null;
    static Image paperBackground = null;
    static SpriteSheet frameSprite = null;
    static Ball trackedBall;
    static long shownMoney;
    static int shownSeconds;
    static int shownPlayerScore;
    static int shownOpponentScore;
    static int shownLives;
    static boolean hudDrawing;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int scrollLimit;
    static int scrollDirection = 1;
    static String inputText;
    static boolean inputActive;
    static Image menuBackground;
    static Image menuFrame;
    static Image arrowImage;
    static Image mapImage;
    static Image flagImage;
    static int hintBoxTop;
    static int[][] lightColors = {{53488, 15790320, 53488}, {11595824, 15790288, 11595824}, {15790112, 15790288, 15790112},
            {11595824, 15790288, 11595824}};
    static int lightPhase;
    static int lightTimer;
    static StringBuffer[] wrappedLines = new StringBuffer[7];
    static boolean textWrapped;
    static int[] menuItemOffsets = {0, 25, 41, 58, 68};
    static int introFrame = -1;
    static int[] flameColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * 8 layers times 20 rows times a left and a right edge gives 320 entries, filled in
     * drawIntroFrame.
     */
    static int[] flameEdges = new int[320];
    static int pendingScreen = -1;
    static int transitionTimer;
    static PowerUp activePowerUp;
    static InputStream resourceStream;
    static boolean streamOpen;
    static boolean loadFailed;
    static String errorText = null;
    static int loadStep;
    static Brick lastBrick;
    static int pressedKey;
    static int keyState;
    static int lastKeyState;
    static int keyRepeat;
    static int keyHoldTime;
    static int screenState = 10;
    static int currentMenu;
    static boolean running;
    static int frameInterval = 55;
    static boolean paused;
    static long frameStartTime;
    static long frameEndTime;
    static int canvasWidth;
    static int canvasHeight;
    static GameCanvas instance;
    static Command emptyCommand = new Command(" ", 1, 1);
    static Command backCommand = new Command("Back", 1, 1);
    static Command menuCommand = new Command("Menu", 1, 1);
    static Command selectCommand = new Command("Select", 1, 1);
    static Command nextCommand = new Command("Next", 1, 1);
    static Command skipCommand = new Command("Skip", 1, 1);
    static Command gameMenuCommand = new Command("Menu", 1, 1);
    static Command leftCommand = null;
    static Command rightCommand = null;
    static String playerName;
    static int nameCursor;
    static int[] saveData;
    static int saveSlot;
    static int[] settings;
    static byte[] resourceBuffer = null;
    static int resourceOffset;
    static int resourceSize;
    static Random effectRandom = new Random();
    /**
     * Entries lie back to back: each offset equals the previous offset plus its length, e.g. 739 +
     * 661 = 1400. Both arrays must keep the same length (24) and stay in step.
     */
    static int[] resourceOffsets = {0, 739, 1400, 2301, 3096, 3798, 5513, 7925, 9458, 11624, 13190, 13322, 13454, 14170, 16685,
            17396, 17541, 17661, 17782, 17902, 18021, 18144, 22593, 23293};
    static int[] resourceLengths = {739, 661, 901, 795, 702, 1715, 2412, 1533, 2166, 1566, 132, 132, 716, 2515, 711, 145, 120, 121,
            120, 119, 123, 4449, 700, 936};
    static SpriteSheet[] loadedSprites;
    static byte[] brickData = new byte[27];
    static byte[] levelData = new byte[16];
    static byte[] upgradeData = new byte[20];
    static byte[] paddleData = new byte[14];
    static byte[] bestScores = new byte[10];
    static byte[] bestTimes = new byte[10];
    static byte[] levelRecords = new byte[10];
    static byte[] ballColors = new byte[5];
    static AudioClip[] audioClips = new AudioClip[6];
    static Vibration vibration = new Vibration();

    // Speed rises as the board empties; in ramp mode it climbs step by step each second.
    static final int computeSpeed() {
        int minSpeed = 768 + 5 * levelNumber;
        if (!versusMode && !autoPlay && !GameBoard.bonusActive) {
            int progress = GameBoard.remaining;
            if (progress != GameBoard.total) {
                // Once bricks are gone, each removed brick counts 1.8 against progress instead of
                // 1. With 50 in total and 40 remaining this gives 40 - 10*4/5 = 32. Progress turns
                // negative when fewer than about 44% remain, which pushes speed past 1536 until
                // the clamp below.
                progress = GameBoard.remaining - (GameBoard.total - GameBoard.remaining) * 4 / 5;
            }
            // Speed falls linearly from 1536 at zero progress to minSpeed at a full board. Level
            // 0, total 50 and progress 32 give 1536 - 768*32/50 = 1045. GameBoard.total must be
            // non-zero here and in the cap below.
            int speed = 1536 - (1536 - minSpeed) * progress / GameBoard.total;
            if (speed > 1536) {
                speed = 1536;
            }
            // Outside ramp mode a single call may raise speed by at most one brick's share of the
            // range, e.g. 768/50 = 15 at level 0 with 50 bricks.
            if (speed - currentSpeed > (1536 - minSpeed) / GameBoard.total && !speedRamping) {
                speed = currentSpeed + (1536 - minSpeed) / GameBoard.total;
                speedCapped = true;
            }
            // This is the per-second increment used by the ramp branch, truncated by integer
            // division.
            speedStep = (speed - 768 + 5 * levelNumber) / 25;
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
                rampSpeed = speedStep * seconds + 768 + 5 * levelNumber;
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

    public static final int readShortLE(byte[] bs) {
        // This reads an unsigned little-endian 16-bit value. Masking with 0xff stops sign
        // extension, so {0x34, 0x12} gives 0x1234 and {-1, -1} gives 65535.
        return bs[0] & 0xff | (bs[1] & 0xff) << 8;
    }

    public static final int readShortAt(byte[] bs, int offset) {
        return bs[offset] & 0xff | (bs[offset + 1] & 0xff) << 8;
    }

    public static final int readIntLE(byte[] bs) {
        // Same byte order over four bytes. A top byte of 0x80 or more yields a negative int.
        return bs[0] & 0xff | (bs[1] & 0xff) << 8 | (bs[2] & 0xff) << 16 | (bs[3] & 0xff) << 24;
    }

    // Moves the menu selection with wrap-around; returns true when an item is chosen.
    private static final boolean handleMenuInput(int itemCount) {
        // Both directions can fire in one call and cancel out. The wrap below handles only a
        // single step past either end.
        if ((keyState & 0x505) != 0) {
            playSound(2, 1);
            menuSelection--;
        }
        if ((keyState & 0x500a) != 0) {
            playSound(2, 1);
            menuSelection++;
        }
        if (menuSelection < 0) {
            menuSelection = itemCount - 1;
        }
        if (menuSelection == itemCount) {
            menuSelection = 0;
        }
        boolean selected = (keyState & 0x80810) != 0;
        if ((keyState & 0x110000) != 0) {
            selected = true;
        }
        // Menu 5 gets no selection sound here.
        if (selected && currentMenu != 5) {
            playSound(3, 1);
        }
        return selected;
    }

    private static final void drawLoadingScreen(Graphics graphics, int percent) {
        int shift = 0;
        // -1 means a full-screen loading page. Otherwise text and bar are drawn 43 px lower over
        // whatever is already on screen.
        if (overlayMode == -1) {
            setCommands(emptyCommand, emptyCommand);
            graphics.setClip(0, 0, 128, 140);
            graphics.setColor(4456538);
            graphics.fillRect(0, 0, 128, 140);
            // In state 70 only the text is shown, with no bar.
            if (screenState == 70) {
                drawOutlinedText(graphics, 2, 64, 78, textLabels[134], 2);
                return;
            }
            drawOutlinedText(graphics, 2, 64, 78, textLabels[134], 2);
        } else {
            shift = 43;
            graphics.setColor(16730112);
            graphics.setFont(Font.getFont(64, 1, 8));
            graphics.drawString(textLabels[134], 66, 78 + shift, 17);
        }
        if (overlayMode != -1) {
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

    private static final void drawFramedBox(Graphics graphics, int x, int y, int width, int height) {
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
        int secondsDigit = (int) elapsedTime / 1000 % 10;
        if (!versusMode) {
            if (shownSeconds == secondsDigit && shownMoney == money && shownLives == lives) {
                return false;
            }
        } else if (shownPlayerScore == playerScore && shownOpponentScore == opponentScore) {
            return false;
        }
        return true;
    }

    private static final void drawHud(Graphics graphics, boolean full) {
        int totalSeconds = (int) elapsedTime / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int minuteTens = minutes / 10 % 10;
        int minuteOnes = minutes % 10;
        int secondTens = seconds / 10 % 10;
        int secondOnes = seconds % 10;
        if (!versusMode) {
            if (full) {
                hudDrawing = false;
                String time = new StringBuffer().append(minuteTens + minuteOnes).append(":").append(secondTens).append(secondOnes).toString();
                drawOutlinedText(graphics, 0, 64, 42, new StringBuffer().append(textLabels[135]).append(time).toString(), 2);
                drawOutlinedText(graphics, 2, 64, 62, new StringBuffer().append(textLabels[136]).append(money).toString(), 2);
            } else {
                hudDrawing = true;
                String time = new StringBuffer().append(minuteTens + minuteOnes).append(":").append(secondTens).append(secondOnes).toString();
                if (shownSeconds != seconds) {
                    graphics.setClip(104, 2, 24, 9);
                    graphics.drawImage(gameState.background, 0, 0, 0);
                    drawOutlinedText(graphics, 1, 117, 1, time, 2);
                    graphics.setClip(0, 0, 128, 140);
                    shownSeconds = secondOnes;
                }
                if (shownMoney != money) {
                    // Partial redraw: clip to the field, repaint that piece of the board
                    // background, draw the value, then restore the full 128x140 clip.
                    graphics.setClip(31, 2, 66, 9);
                    graphics.drawImage(gameState.background, 0, 0, 0);
                    drawOutlinedText(graphics, 1, 67, 1, new StringBuffer().append("$").append(money).toString(), 2);
                    graphics.setClip(0, 0, 128, 140);
                    shownMoney = money;
                }
            }
            if (lives != shownLives) {
                graphics.setClip(10, 2, 16, 9);
                graphics.drawImage(gameState.background, 0, 0, 0);
                drawOutlinedText(graphics, 1, 8, 1, new StringBuffer().append("").append(lives).toString(), 0);
                graphics.setClip(0, 0, 128, 140);
                shownLives = lives;
            }
            hudDrawing = false;
        } else if (gameMode != 2) {
            SpriteSheet.graphics.setClip(0, 0, 128, 9);
            SpriteSheet.graphics.drawImage(gameState.background, 0, 0, 0);
            graphics.setClip(0, 0, 128, 140);
            // Mode 4 and modes 5 and above show a score line. Lower modes draw one icon for each
            // slot from playerScore up to 9.
            if (gameMode != 4 && gameMode < 5) {
                if (remainingIcon == null) {
                    remainingIcon = loadImage(11);
                }
                for (int slot = 0; slot < 10; slot++) {
                    if (playerScore <= slot) {
                        SpriteSheet.graphics.drawImage(remainingIcon, 20 + 9 * slot, 2, 0);
                    }
                }
            } else {
                drawOutlinedText(graphics, 1, 64, 2,
                        new StringBuffer().append("").append(playerScore).append(" : ").append(opponentScore).toString(), 2);
            }
            hudDrawing = false;
            shownPlayerScore = playerScore;
            shownOpponentScore = opponentScore;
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
                drawOutlinedText(SpriteSheet.graphics, 0, x, y + line * 8, part, 0);
                line++;
            }
        }
    }

    private static final void drawMessageBox(String message) {
        drawFramedBox(SpriteSheet.graphics, 11, 64, 107, 19);
        wrapText(message, 28, 6);
        String wrapped = new String(wrappedLines[6]);
        int lineEnd = wrapped.indexOf("\\");
        drawOutlinedText(SpriteSheet.graphics, 0, 64, 68, wrapped.substring(0, lineEnd), 2);
        // A second line is drawn only when the first marker is not the closing one, and its
        // trailing marker is cut off.
        if (lineEnd != wrapped.length() - 1) {
            drawOutlinedText(SpriteSheet.graphics, 0, 64, 75, wrapped.substring(lineEnd + 1, wrapped.length() - 1), 2);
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
    private static final void drawHintBubble(Graphics graphics) {
        // The box holds two more 8 px rows than length/33, plus 10 px padding: 40 characters give
        // (1 + 2) * 8 + 10 = 34.
        int boxHeight = (hintTexts[hintIndex].length() / 33 + 2) * 8 + 10;
        // The box ends 5 px above the portrait so the tail fits between them.
        hintBoxTop = 140 - hintPortrait.getHeight() - boxHeight - 5;
        SpriteSheet.graphics.drawImage(hintPortrait, 128 - hintPortrait.getWidth(), 140 - hintPortrait.getHeight(), 0);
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
        wrapText(hintTexts[hintIndex], 33, 4);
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
            SpriteSheet.graphics.drawImage(introLogo, 10, 50, 0);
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
        g.drawString(textLabels[333], 64, 14, 17);
        g.drawString(textLabels[334], 64, 24, 17);
        g.drawImage(loadingIcon, 64, 70, 3);
        g.drawString(textLabels[335], 64, 106, 17);
    }
}
