import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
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
        catch (Exception ex8)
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
        heldKeys = keysHeld & ~keysDown;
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
            byte[] abyte = new byte[2];
            input.read(abyte);
            // The file starts with a 2-byte count, followed by one 4-byte offset per entry. The
            // same layout is read again from the text file below.
            levelCount = readShortLe(abyte);
            levelOffsets = new int[levelCount];
            byte abyte0[] = new byte[4];
            for (int i = 0; i < levelCount; i++)
            {
                input.read(abyte0);
                levelOffsets[i] = readIntLe(abyte0);
            }

            input.close();
            input = loader.getClass().getResourceAsStream("/levels_txt.dat");
            byte[] abyte1 = new byte[2];
            input.read(abyte1);
            levelTextCount = readShortLe(abyte1);
            levelTextOffsets = new int[levelTextCount];
            byte abyte2[] = new byte[4];
            for (int j = 0; j < levelTextCount; j++)
            {
                input.read(abyte2);
                levelTextOffsets[j] = readIntLe(abyte2);
            }

            input.close();
            input = null;
        }
        catch (Exception ex1)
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
            // A gap of more than a second between frames in these states marks the frame as timed.
            // When paused, a short gap clears the mark.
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
                else if (delta < 1000L)
                {
                    setPaused(false);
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
                timeBonus -= (long) dt;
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
            catch (Exception ex13)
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
                int aliveCount = 0;
                world = mapMenuIndex(mapCursor);
                for (int b = 0; b < 10; b++)
                {
                    // Menus other than 1, 3 and 7 map to worlds 0..4, and each world owns ten
                    // entries of unlockedPictures. This also sets world.
                    aliveCount += unlockedPictures[b + world * 10] ? 1 : 0;
                }

                drawText(g, 0, 61, 9, new StringBuffer().append(texts[236]).append(aliveCount).toString(), 2);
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
    static final void spawnBricks(int count, boolean spawned)
    {
        // The game stops at 4 balls, even if fewer than count were added.
        for (int n = 0; n < count && ballCount < 4; n++)
        {
            balls[ballCount].copyFrom(balls[0]);
            // ballCount - n is the ball count before this call, so the speed is copied from a ball
            // that already existed. Masking with 0xfff keeps the dividend non-negative before %.
            balls[ballCount].dx = balls[(random.nextInt() & 0xfff) % (ballCount - n)].dx
                    + (computeSlidePosition() - (random.nextInt() & 0xfff) % (computeSlidePosition() * 2));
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
            input.read(data);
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
        bossLoaded = -1;
        launchTimer = -1;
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

    static String[] mainMenuItems;
    static String[] rankLabels;
    static String[] pauseMenuItems;
    static String[] highScoreNames;
    static boolean showBar = true;
    static int lastBrickCount;
    static int speedStep;
    static int currentSpeed;
    static int rampSpeed;
    static short[] sqrtTable = new short[256];
    static byte[][] menuIconPositions = new byte[8][2];
    static byte[][] menuHighlightPositions = new byte[8][2];
    static byte[] keyMask = new byte[5];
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
    static int targetPhase;
    static int targetTimer;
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
    static boolean gameStarted;
    static boolean endingShown;
    static int highestLevel;
    static boolean secretUnlocked;
    static int mapCursor;
    static boolean[] enabledFlags;
    static SpriteSheet[] effectSprites;
    static SpriteSheet explosionSheet;
    static Animator[] explosions = new Animator[5];
    static boolean[] unlockedPictures;
    static boolean[] partialHintShown;
    static boolean[] worldCompleteShown;
    static Image menuImage;
    static Random random = new Random();
    static int cursor;
    static int frameCounter;
    static int level;
    static Player player;
    static Player rival;
    static int world;
    static boolean bossStage;
    static Ball[] balls;
    static int ballCount;
    static int unlockMask;
    static boolean playerHitLast;
    static int lives;
    static long score = 100L;
    static int difficulty = 1;
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    static int levelCount;
    static int[] levelOffsets;
    static int levelTextCount;
    static int[] levelTextOffsets;
    static int hintPage;
    static int hintPageCount;
    static SpriteSheet[] menuIcons = new SpriteSheet[8];
    static boolean syncTimer = true;
    static long timeBonus;
    static long sceneStartTime;
    static boolean finalBonusGiven;
    static SpriteSheet sparkleSprite = null;
    static long shownMoney;
    static int shownSeconds;
    static int bossLoaded;
    static int launchTimer;
    static int shownLives;
    static Image highlightImage;
    static InputStream input;
    static int keysHeld;
    static int keysPressed;
    static int heldKeys;
    static int keysDown;
    static int keysToRelease;
    static int currentScene = 10;
    static boolean paused;
    static int frameDelay = 55;
    static long lastTick;
    static long frameMillis;
    static GameCanvas instance;
    static Command leftCommand = null;
    static Command rightCommand = null;
    static String packName;
    static int packCount;
    static int[] packOffsets;
    static int packHeaderSize;
    static int[] packSizes;
    /**
     * Only its class is used, to resolve absolute resource paths.
     */
    static Random loader = new Random();
    static int[] imageOffsets = {0, 739, 1400, 2301, 3096, 3798, 5513, 7925, 9458, 11624, 13190, 13322, 13454, 14170,
            16685, 17396, 17541, 17661, 17782, 17902, 18021, 18144, 22593, 23293};
    static int[] imageSizes = {739, 661, 901, 795, 702, 1715, 2412, 1533, 2166, 1566, 132, 132, 716, 2515, 711, 145,
            120, 121, 120, 119, 123, 4449, 700, 936};
    static SpriteSheet[] sprites;
    static byte[] sprite36Links = new byte[27];
    static byte[] sprite33Links = new byte[16];
    static byte[] sprite28Links = new byte[20];
    static byte[] sprite41Links = new byte[14];
    static byte[] sprite14Links = new byte[10];
    static byte[] sprite19Links = new byte[10];
    static byte[] sprite22Links = new byte[10];
    static AudioClip[] soundClips = new AudioClip[6];
    static Vibration vibration = new Vibration();
}
