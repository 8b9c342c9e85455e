/*
 * Holds the brick grid of one level and the rules that change it. resetLevel fills tiles and
 * hidden items, either from a generator or from levels.dat. collideWithCells and collideWithRect
 * test four corner probes of a ball and bounce it, and hitCell applies per-type damage, scoring
 * and bonus drops. Explosive tiles feed a byte ring that tickQueue drains one batch per call,
 * while advanceBlast, updateSlots and updateMarkers drive timed tile changes. Tile changes during
 * play set the static dirty flag, so render redraws changed cells on screen and in the cached
 * background. Positions use 256 per pixel, cells are 10 by 5 pixels, and the board origin lies 10
 * pixels right and 15 down.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameBoard {

    // cell columns of the four probe corners of the last collision test
    int[] cornerColumns = new int[]{0, 0, 0, 0};
    // cell rows of the four probe corners
    int[] cornerRows = new int[]{0, 0, 0, 0};
    // tiles found under the four probe corners
    byte[] cornerTiles = new byte[]{0, 0, 0, 0};
    int[] deltasX = new int[]{0, 0, 0, 0};
    int[] deltasY = new int[]{0, 0, 0, 0};
    byte[] neighborCells = new byte[]{0, 0, 0, 0};
    byte[] neighbors = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] liftX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] liftY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    // remaining hits of the armoured tiles (type 4)
    static byte[][] armourHits;
    // sprite sheet holding the tile graphics
    static SpriteSheet spriteSheet;
    // full background image used to erase sprites
    Image background;
    // background part below the board, used to erase removed tiles
    Image tileCache;
    // queue of cells waiting to explode: x, y, countdown
    byte[] eventQueue;
    // tile frames as last drawn into the background
    byte[][] renderedTiles;
    // tile type of every cell
    byte[][] tiles;
    // item hidden in every cell
    byte[][] cellItems;
    // cells of the cycling marker tiles
    int[][] markerCells;
    // timers of the cycling marker tiles, -1 when unused
    int[] markerTimers;
    // set when tiles changed and the board must be redrawn
    static boolean dirty;
    /**
     * Set by resetLevel when any cell holds item 21; each such cell also lowers
     * GameCanvas.tileDropPeriod.
     */
    static boolean hasExit;
    /**
     * Raised by render once tiles of type 19 exist and none of type 18 remain; updateMarkers
     * clears it when it removes the 19 tiles.
     */
    static boolean flashPending;
    /**
     * Frame counter of updateMarkers: at 1 it spawns the animations, and from 18 on it removes the
     * tiles and returns to 0.
     */
    static int markerFrame;
    // board position in cells
    static int offsetX;
    static int offsetY;
    // board size in cells
    static int width;
    static int height;
    /**
     * Fifth header byte of a level read from levels.dat, taken unsigned as 0..255.
     */
    static int timeLimit;
    /**
     * Counted from non-empty tiles and items while loading, then recounted by render's first pass
     * from tiles only, leaving out types 4, 16 and 17.
     */
    static int tileCount = 0;
    // tiles that still have to be destroyed
    static int solidCount;
    /**
     * Number of non-empty cells counted during render's redraw, including the types 4, 16 and 17
     * that solidCount leaves out.
     */
    static int occupiedCount;
    /**
     * Start of the oldest unprocessed entry in the eventQueue ring; it stays in 0..255 because
     * every advance masks with 255.
     */
    static int queueHead;
    /**
     * Where enqueueCell writes the next three-byte entry; equal to queueHead when nothing is
     * queued.
     */
    static int queueTail;
    /**
     * Set to 5 when a type 29 tile transfers an upgrade and lowered by one per render, so another
     * transfer waits five rendered frames.
     */
    static int swapCooldown;
    // corners of the last collision test that touched something
    static byte neighborMask;
    // running blast: type (-1 when none), radius and centre cell
    static byte blastType;
    /**
     * Current reach in cells: advanceBlast adds 1 per call for the square blasts and 2 for the
     * line blast of type 4.
     */
    static byte blastRadius;
    /**
     * Row and column of the blast centre are relative to the board, unlike the absolute cells
     * passed to hitCell and tileAt.
     */
    static byte blastRow;
    static byte blastCol;
    /**
     * Animator over the tile sheet, shared by all boards; render selects animation frame minus 1
     * for each cell before drawing it.
     */
    static Animator tileRenderer;
    int[] fixedValues = new int[]{256, 0, 0};
    byte[] frameTableA = new byte[]{0, 1, 3, 4};
    byte[] frameTableB = new byte[]{2, 1, 5, 4};
    byte[] frameTableC = new byte[]{6, 7, 3, 4};
    byte[] frameTableD = new byte[]{8, 5, 7, 4};

    /**
     * Loads sprite sheet 36 and its animator only on the first construction, since both are
     * static, and gives each board its own event ring.
     */
    GameBoard() {
        super();
        if (spriteSheet == null) {
            spriteSheet = GameCanvas.getSprite(36);
            tileRenderer = new Animator(spriteSheet);
        }
        // 256 bytes form the ring; the extra three let an entry that starts at index 255 write its
        // y and countdown bytes without wrapping.
        eventQueue = new byte[259];
    }

    /**
     * Prepares a new level. It marks the four left and four right shot slots as -1, stops any
     * blast and marker cycling, and drops the tile cache so that render rebuilds it. It then fills
     * tiles and cellItems. solidCount is set to 1 here and is recounted by render's first pass,
     * which runs because tileCache is null.
     */
    final void resetLevel(int levelNumber) {
        for (int i = 0; i < 4; i++) {
            Player.rightShotY[i] = -1;
            Player.leftShotY[i] = -1;
        }
        solidCount = 1;
        blastType = -1;
        hasExit = false;
        flashPending = false;
        markerFrame = 0;
        tileCache = null;
        System.gc();
        markerCells = new int[20][2];
        markerTimers = new int[20];
        // The drop period starts at 100 and each exit item found below lowers it.
        GameCanvas.tileDropPeriod = 100;
        for (int i = 0; i < 20; i++) {
            markerTimers[i] = -1;
        }
        // Generated levels have a fixed 11 by 13 layout, read row by row from the generator's
        // arrays with a stride of 11.
        if (CustomLevelMap.isActive) {
            CustomLevelMap generator = new CustomLevelMap();
            width = 11;
            height = 13;
            tiles = new byte[13][13];
            cellItems = new byte[13][13];
            // generate until the level has enough tiles
            short filled = 0;
            // Repeats the whole generation until at least 30 cells hold a tile; in each attempt
            // items are copied first and tiles counted after.
            while (filled < 30) {
                filled = 0;
                generator.generate();
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        cellItems[col][row] = (byte) generator.items[row * 11 + col];
                        if (cellItems[col][row] == 21) {
                            hasExit = true;
                            // Each exit item lowers the period by 10, not below 20: three exits
                            // give 70.
                            if (GameCanvas.tileDropPeriod > 20) {
                                GameCanvas.tileDropPeriod -= 10;
                            }
                        }
                    }
                }
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        tiles[col][row] = (byte) generator.tiles[row * 11 + col];
                        filled += tiles[col][row] > 0 ? 1 : 0;
                    }
                }
            }
            // Only tiles are counted here, while the file branch also counts items.
            tileCount = filled;
            generator = null;
        } else {
            try {
                // levels.dat is read from the application's resources; the skip passes 2 bytes,
                // then 4 bytes per level, then this level's offset, to reach its 5-byte header.
                GameCanvas.input = GameCanvas.instance.getClass().getResourceAsStream("/levels.dat");
                GameCanvas.input.skip(2 + GameCanvas.levelCount * 4 + GameCanvas.levelOffsets[levelNumber]);
                byte[] header = new byte[5];
                new DataInputStream(GameCanvas.input).readFully(header);
                // Header bytes are read unsigned: board x and y in cells, width, height and time
                // limit.
                offsetX = header[0] & 0xFF;
                offsetY = header[1] & 0xFF;
                width = header[2] & 0xFF;
                height = header[3] & 0xFF;
                timeLimit = header[4] & 0xFF;
                // Two layers of width*height bytes follow, tiles and then items, each stored row
                // by row; the same buffer is reused for both.
                byte[] layer = new byte[width * height];
                new DataInputStream(GameCanvas.input).readFully(layer);
                tiles = new byte[width][height];
                armourHits = new byte[width][height];
                tileCount = 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // Stored transposed as [col][row], the indexing used throughout this
                        // class.
                        tiles[col][row] = layer[col + row * width];
                        if (tiles[col][row] != 0) {
                            tileCount++;
                        }
                        if (tiles[col][row] == 4) {
                            // An armoured tile takes 25 hits before hitCell removes it without the
                            // shield override.
                            armourHits[col][row] = 25;
                        } else {
                            armourHits[col][row] = 0;
                        }
                    }
                }
                // Item layer; non-zero items also add to tileCount.
                new DataInputStream(GameCanvas.input).readFully(layer);
                cellItems = new byte[width][height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        cellItems[col][row] = layer[col + row * width];
                        if (cellItems[col][row] != 0) {
                            tileCount++;
                        }
                        if (cellItems[col][row] == 21) {
                            hasExit = true;
                            if (GameCanvas.tileDropPeriod > 20) {
                                GameCanvas.tileDropPeriod -= 10;
                            }
                        }
                    }
                }
                GameCanvas.input.close();
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Queues every non-empty cell except armour (type 4) in the square of the given radius around
     * absolute cell x,y, clipped to the board. It returns true if at least one new entry was
     * appended, which tells tickQueue to close the batch with a sentinel. Example: radius 1 around
     * the board's top-left cell checks 9 positions, but only the 4 on the board can be queued.
     */
    private final boolean markBlast(int x, int y, int radius) {
        boolean queued = false;
        final int dx = x - offsetX;
        final int dy = y - offsetY;
        for (int row = -radius; row <= radius; row++) {
            for (int col = -radius; col <= radius; col++) {
                if (dx + col >= 0 && dx + col < width && dy + row >= 0 && dy + row < height && tiles[dx + col][dy + row] != 0 && tiles[dx + col][dy + row] != 4) {
                    queued |= enqueueCell(dx + col + offsetX, dy + row + offsetY);
                }
            }
        }
        return queued;
    }

    /**
     * Appends a three-byte entry x, y, countdown 2 at the tail. An x of -1 is the batch sentinel
     * and skips the duplicate check, so it is always written. Any other cell already between head
     * and tail is refused with false.
     */
    private final boolean enqueueCell(int x, int y) {
        // anything in the queue at this point?
        if (x != -1 && queueHead != queueTail) {
            if (queueHead < queueTail) {
                // is the cell already queued
                for (int p = queueHead; p < queueTail; p = p + 3) {
                    if (eventQueue[p] == x && eventQueue[p + 1] == y) {
                        return false;
                    }
                }
            } else {
                // Wrapped queue: the scan runs from head through 255+tail with masked indices.
                // Example: head 250 and tail 6 visit 250, 253, 0 and 3.
                for (int p = queueHead; p <= 255 + queueTail; p = p + 3) {
                    if (eventQueue[p & 255] == x && eventQueue[(p + 1) & 255] == y) {
                        return false;
                    }
                }
            }
        }
        eventQueue[queueTail] = (byte) x;
        eventQueue[queueTail + 1] = (byte) y;
        eventQueue[queueTail + 2] = 2;
        // Java groups this as (queueTail + 3) & 255, so the tail wraps past 255.
        queueTail = queueTail + 3 & 255;
        return true;
    }

    /**
     * Processes one batch. It walks from queueHead to the next entry whose x is -1, explodes each
     * entry still at countdown 2, and then moves queueHead past that sentinel, so it relies on
     * such a sentinel being present. Cells queued during the batch land after the sentinel and, if
     * any were added, get a sentinel of their own. A chain reaction therefore spreads one ring of
     * cells per call.
     */
    final void tickQueue() {
        int queueReadPointer = queueHead;
        boolean queuedMore = false;
        for (; eventQueue[queueReadPointer] != -1; queueReadPointer = queueReadPointer + 3 & 255) {
            // Countdown 2 marks a cell not yet exploded; it is decremented right after, so each
            // entry explodes once.
            if (eventQueue[queueReadPointer + 2] == 2) {
                final byte cellX = eventQueue[queueReadPointer];
                final byte cellY = eventQueue[queueReadPointer + 1];
                // An explosive tile (type 3) queues its whole 3 by 3 neighbourhood. The check
                // includes the cell itself, so markBlast always runs at least once, and repeated
                // calls add nothing because of the duplicate check.
                if (tiles[cellX - offsetX][cellY - offsetY] == 3) {
                    for (int iY = -1; iY <= 1; iY++) {
                        for (int iX = -1; iX <= 1; iX++) {
                            if (cellX + iX - offsetX >= 0 && cellX + iX - offsetX < width && cellY + iY - offsetY >= 0 && cellY + iY - offsetY < height && tiles[cellX + iX - offsetX][cellY + iY - offsetY] == 3) {
                                queuedMore |= markBlast(cellX, cellY, 1);
                            }
                        }
                    }
                }
                // Tiles 20 to 22 reached by the chain also start a square blast of type 0 to 2
                // centred on their cell.
                if (tiles[cellX - offsetX][cellY - offsetY] == 20 || tiles[cellX - offsetX][cellY - offsetY] == 21 || tiles[cellX - offsetX][cellY - offsetY] == 22) {
                    blastType = (byte) (tiles[cellX - offsetX][cellY - offsetY] - 20);
                    blastCol = (byte) (cellX - offsetX);
                    blastRow = (byte) (cellY - offsetY);
                    blastRadius = 1;
                }
                tiles[cellX - offsetX][cellY - offsetY] = 0;
                dirty = true;
                // The bonus drops from the cell's bottom centre: x plus half a cell (1280), y at
                // the next row's top edge, both shifted by the board origin.
                GameCanvas.spawnBonus(cellItems[cellX - offsetX][cellY - offsetY], cellX * 2560 + 2560 + 1280, (cellY + 1) * 1280 + 3840);
                Animator animEffect = new Animator(GameCanvas.effectSprites[5]);
                animEffect.setPosition(cellX * 2560 + 2560, cellY * 1280 + 3840);
                GameCanvas.addActor(animEffect);
                // Each exploded cell scores 150, whatever its type.
                GameCanvas.score = GameCanvas.score + 150;
                cellItems[cellX - offsetX][cellY - offsetY] = 0;
            }
            eventQueue[queueReadPointer + 2]--;
        }
        queueHead = queueReadPointer + 3 & 255;
        if (queuedMore) {
            enqueueCell(-1, -1);
        }
    }

    /**
     * Takes absolute cell coordinates; any cell off the board reads as 0, so probes outside the
     * board count as empty.
     */
    final byte tileAt(int x, int y) {
        final int cellX = x - offsetX;
        final int cellY = y - offsetY;
        if (cellX >= 0 && cellX < width && cellY >= 0 && cellY < height) {
            return tiles[cellX][cellY];
        } else {
            return 0;
        }
    }

    /**
     * Restarts the single shared hit effect on absolute cell x,y. If the effect is still playing,
     * the rectangle of its current frame is first restored from the background, so the old frame
     * does not stay on screen.
     */
    private final void spawnCellEffect(int positionX, int positionY) {
        // erase the effect at its previous place
        if (!GameCanvas.hitEffect.finished) {
            Animator actor = GameCanvas.hitEffect;
            if (actor.sheet.frameRanges.length != 0) {
                // Frame lookup: the first byte of the frame's 4-byte record, times 6 and masked to
                // 12 bits, indexes frameTable. Its entries give width, height and the x and y
                // offsets used for the clip; render uses the same formula.
                final int frameType = (actor.sheet.frameData[(actor.sheet.frameRanges[actor.animation * 2 + 1] + actor.frame) * 4] & 0xff) * 6 & 0xFFF;
                SpriteSheet.graphics.setClip(GameCanvas.hitEffect.mirror * (GameCanvas.hitEffect.x >> 8) - actor.sheet.frameTable[frameType + 2], (GameCanvas.hitEffect.y >> 8) - actor.sheet.frameTable[frameType + 3], actor.sheet.frameTable[frameType] + 1, actor.sheet.frameTable[frameType + 1] + 1);
                SpriteSheet.graphics.drawImage(GameCanvas.board.background, 0, 0, 0);
                SpriteSheet.graphics.setClip(0, 0, 128, 140);
            }
        }
        // restart it on the hit cell
        GameCanvas.hitEffect.setAnimation(0);
        GameCanvas.hitEffect.setPosition(positionX * 2560 + 2560, positionY * 1280 + 3840);
        // The effect is drawn once at once at the new position, then marked visible and running.
        GameCanvas.hitEffect.draw(0, 0, 0, true);
        GameCanvas.hitEffect.visible = true;
        GameCanvas.hitEffect.finished = false;
    }

    /**
     * Applies one hit to absolute cell x,y and returns a weight that collideWithCells adds to
     * ball.hits. The weight is 1 for most tiles and 4 for armour or a closed side of a directional
     * tile. It is 0 for tiles that only trigger something. The cell must lie on the board, since
     * its index is not checked. quadrant is the side the ball came from, and isRicochet keeps
     * tiles 28 and 29 from triggering.
     */
    final int hitCell(int x, int y, boolean ignoresShield, int quadrant, boolean isRicochet, boolean recompute) {
        if (recompute) {
            // With recompute, the shield is also ignored when ball 0 has a size of at least 2304
            // or an action timer runs, unless the player is busy. && binds before ||, so a
            // caller's true stays true.
            ignoresShield = ignoresShield || (GameCanvas.balls[0].size >= 2304 || Player.actionTimer > 0) && !Player.busy;
        }
        int weight = 0;
        final int absX = x - offsetX;
        final int absY = y - offsetY;
        switch (tiles[absX][absY]) {
            // Example: a cracked tile scores 600 here and 300 more in the shared removal below,
            // 900 in total.
            case 6:
                GameCanvas.score = GameCanvas.score + 600;
            // falls through: the cracked tile is removed like the plain ones
            case 1:
            case 9:
            case 16:
            case 17:
                // tile 16 reappears somewhere else on the board
                if (tiles[absX][absY] == 16) {
                    // Placed before this cell is cleared, so the new tile cannot land on the same
                    // cell.
                    placeRandomTile(16);
                    GameCanvas.score += 15;
                } else if (tiles[absX][absY] == 17) {
                    GameCanvas.score += 15;
                } else {
                    GameCanvas.score += 300;
                }
                GameCanvas.spawnBonus(cellItems[absX][absY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
                tiles[absX][absY] = 0;
                cellItems[absX][absY] = 0;
                dirty = true;
                spawnCellEffect(x, y);
                weight++;
                break;
            case 2:
            case 11:
            case 23:
                // Without the shield override, 23 becomes 11, and both 2 and 11 become 6. A 23
                // therefore needs three hits and a 2 two hits before the resulting 6 is removed.
                if (ignoresShield) {
                    if (tiles[absX][absY] == 2) {
                        GameCanvas.score = GameCanvas.score + 600;
                    } else {
                        GameCanvas.score = GameCanvas.score + 900;
                    }
                    GameCanvas.spawnBonus(cellItems[absX][absY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
                    cellItems[absX][absY] = 0;
                    tiles[absX][absY] = 0;
                    dirty = true;
                    spawnCellEffect(x, y);
                    weight += 1;
                } else {
                    // crack the tile a little further
                    byte newTileValue;
                    if (tiles[absX][absY] == 23) {
                        newTileValue = 11;
                    } else {
                        newTileValue = 6;
                    }
                    tiles[absX][absY] = newTileValue;
                    dirty = true;
                    weight = weight + 1;
                }
                break;
            case 3:
                // The explosion is not applied here; the cell and a sentinel are queued, and
                // tickQueue removes the cell on its next call.
                enqueueCell(x, y);
                enqueueCell(-1, -1);
                weight += 1;
                break;
            case 4:
                weight += 4;
                // Every hit uses up one of the 25 starting hits, and the 25th removes the tile
                // unless GameCanvas.unbreakable is set. The shield override removes it at once.
                int hitsLeft = armourHits[absX][absY] - 1;
                armourHits[absX][absY] = (byte) hitsLeft;
                if (ignoresShield || (armourHits[absX][absY] <= 0 && !GameCanvas.unbreakable)) {
                    GameCanvas.spawnBonus(cellItems[absX][absY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
                    spawnCellEffect(x, y);
                    tiles[absX][absY] = 0;
                    cellItems[absX][absY] = 0;
                    dirty = true;
                    GameCanvas.score += 900;
                } else {
                    Animator animCrack = new Animator(spriteSheet);
                    animCrack.setAnimation(6);
                    animCrack.setPosition(x * 2560 + 2560, y * 1280 + 3840);
                    GameCanvas.addActor(animCrack);
                }
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // these tiles only break when hit from their open side
                if ((ignoresShield || (tiles[absX][absY] == 12 && (quadrant & 1) == 0)) || (tiles[absX][absY] == 13 && ((quadrant & 1) != 0)) || (tiles[absX][absY] == 14 && quadrant < 2) || (tiles[absX][absY] == 15 && quadrant > 1)) {
                    GameCanvas.spawnBonus(cellItems[absX][absY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
                    spawnCellEffect(x, y);
                    tiles[absX][absY] = 0;
                    cellItems[absX][absY] = 0;
                    dirty = true;
                    GameCanvas.score += 750;
                } else {
                    weight += 4;
                }
                break;
            case 18:
                // Type 18 only turns into 19 here; render raises flashPending once no 18 is left,
                // and updateMarkers then removes every 19.
                tiles[absX][absY] = 19;
                dirty = true;
                break;
            case 20:
            case 21:
            case 22:
            case 24:
                // The blast type is the tile minus 20, giving 0, 1, 2 or 4; type 4 is the
                // horizontal line blast in advanceBlast.
                blastType = (byte) (tiles[absX][absY] - 20);
                blastCol = (byte) (absX);
                blastRow = (byte) (absY);
                blastRadius = 1;
                GameCanvas.spawnBonus(cellItems[absX][absY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
                tiles[absX][absY] = 0;
                dirty = true;
                spawnCellEffect(x, y);
                tiles[absX][absY] = 0;
                cellItems[absX][absY] = 0;
                dirty = true;
                GameCanvas.score = GameCanvas.score + 300;
                break;
            case 25:
            case 26:
            case 27:
                // A cell that is already cycling is not restarted. Otherwise the first free slot
                // of the 20 takes it, and if none is free the hit does nothing.
                for (int markerIndex = 0; markerIndex < 20; markerIndex = markerIndex + 1) {
                    if (markerTimers[markerIndex] >= 0 && markerCells[markerIndex][0] == absX && markerCells[markerIndex][1] == absY) {
                        return weight;
                    }
                }
                for (int markerIndex = 0; markerIndex < 20; markerIndex = markerIndex + 1) {
                    if (markerTimers[markerIndex] < 0) {
                        markerTimers[markerIndex] = 0;
                        markerCells[markerIndex][0] = absX;
                        markerCells[markerIndex][1] = absY;
                        return weight;
                    }
                }
                break;
            case 28:
                if (!isRicochet) {
                    GameCanvas.spawnBalls(3, true);
                }
                break;
            case 29:
                // The cooldown of 5 rendered frames keeps the next hits from transferring again
                // straight away.
                if (swapCooldown == 0 && !isRicochet) {
                    GameCanvas.transferUpgrade();
                    swapCooldown = 5;
                }
                break;
            default:
                break;
        }
        return weight;
    }

    /**
     * Grows the running blast by one step per call and ends it once its radius exceeds both width
     * and height. The line blast (type 4) clears the cells at the radius and one beyond it on each
     * side of its row, with no score or bonus. The square blasts (types 0 to 2) turn hidden items
     * within the radius into tiles.
     */
    final void advanceBlast() {
        if (blastType < 0) {
            return;
        } else if (blastType == 4) {
            // Example: for centre column 5, radius 1 clears columns 4, 3, 6 and 7, and the next
            // call at radius 3 clears 2, 1, 8 and 9.
            if (blastCol - blastRadius >= 0) {
                tiles[blastCol - blastRadius][blastRow] = 0;
            }
            if ((blastCol - blastRadius) - 1 >= 0) {
                tiles[(blastCol - blastRadius) - 1][blastRow] = 0;
            }
            if (blastCol + blastRadius < width) {
                tiles[blastCol + blastRadius][blastRow] = 0;
            }
            if (blastCol + blastRadius + 1 < width) {
                tiles[(blastCol + blastRadius) + 1][blastRow] = 0;
            }
            dirty = true;
            blastRadius = (byte) (blastRadius + 2);
        } else {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // Every cell inside the square is checked again on each call. Cells already
                    // reached do not change again, because their items are replaced by values
                    // outside the trigger ranges.
                    if (Math.abs(blastCol - col) <= blastRadius && Math.abs(blastRow - row) <= blastRadius) {
                        // Items 30+10t to 39+10t belong to blast type t, and the last digit picks
                        // the tile. Example: item 42 under a type 1 blast gives tile 23, and digit
                        // 8 empties the cell.
                        if (cellItems[col][row] >= 30 + 10 * blastType && cellItems[col][row] < 30 + 10 * (blastType + 1)) {
                            switch (cellItems[col][row] - (30 + 10 * blastType)) {
                                case 0:
                                    tiles[col][row] = 1;
                                    break;
                                case 1:
                                    tiles[col][row] = 2;
                                    break;
                                case 2:
                                    tiles[col][row] = 23;
                                    break;
                                case 3:
                                    tiles[col][row] = 3;
                                    break;
                                case 4:
                                    tiles[col][row] = 12;
                                    break;
                                case 5:
                                    tiles[col][row] = 13;
                                    break;
                                case 6:
                                    tiles[col][row] = 14;
                                    break;
                                case 7:
                                    tiles[col][row] = 15;
                                    break;
                                case 8:
                                    tiles[col][row] = 0;
                                    break;
                                default:
                                    break;
                            }
                            cellItems[col][row] = 0;
                            dirty = true;
                        } else if (cellItems[col][row] >= 60 + 10 * blastType && cellItems[col][row] < 60 + 10 * (blastType + 1)) {
                            switch (cellItems[col][row] - (60 + 10 * blastType)) {
                                case 0:
                                    tiles[col][row] = 9;
                                    cellItems[col][row] = 14;
                                    break;
                                case 1:
                                    tiles[col][row] = 9;
                                    cellItems[col][row] = 13;
                                    break;
                                case 2:
                                    tiles[col][row] = 9;
                                    cellItems[col][row] = 8;
                                    break;
                                case 3:
                                    tiles[col][row] = 9;
                                    cellItems[col][row] = 6;
                                    break;
                                default:
                                    break;
                            }
                            dirty = true;
                        }
                    }
                }
            }
            blastRadius = (byte) (blastRadius + 1);
        }
        // Example: on an 11 by 13 board a square blast stops once its radius reaches 14. The line
        // blast goes 1, 3, 5 and so on, and stops after reaching 15.
        if (blastRadius > width && blastRadius > height) {
            blastType = -1;
        }
    }

    /**
     * Returns 0 to 3. Bit 1 is set when x lies right of the centre and bit 2 when y lies below it;
     * a point on the centre counts as left and above. Example: x > centerX with y < centerY gives
     * 1.
     */
    private static final int quadrantBits(int x, int y, int centerX, int centerY) {
        int bits = 0;
        if (y > centerY) {
            bits += 2;
        }
        if (x > centerX) {
            bits += 1;
        }
        return bits;
    }

    /**
     * Tests the ball against the given rectangle and bounces it off
     * the touched corners. Returns whether the ball touched the rectangle.
     */
    final boolean collideWithRect(Ball ball, int pX, int pY, int pWidth, int pHeight) {
        // Probe box in board space: ball position minus radius, minus the board origin of 10 and
        // 15 pixels. The left and top probes sit one pixel (256) inside it, and the right and
        // bottom ones at size.
        int minX = ball.x - ball.radius - 2560;
        int minY = ball.y - ball.radius - 3840;
        // quick rejection test
        if (minX + ball.size < pX
                || minX + 256 >= pX + pWidth
                || minY + 256 + ball.size < pY
                || minY >= pY + pHeight) {
            return false;
        } else {
            // build the overlap mask, one bit per corner
            boolean cornerInside = ((minX + 256) >= pX)
                    && ((minX + 256) <= pX + pWidth)
                    && ((minY + 256) >= pY)
                    && ((minY + 256) <= pY + pHeight);
            // Corner bits: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right. This is the
            // mask reflect receives.
            neighborMask = (byte) ((cornerInside) ? 8 : 0);
            cornerInside = ((minX + ball.size) >= pX)
                    && ((minX + ball.size) <= pX + pWidth)
                    && ((minY + 256) >= pY)
                    && ((minY + 256) <= pY + pHeight);
            neighborMask |= (byte) ((cornerInside) ? 4 : 0);
            cornerInside = ((minX + 256) >= pX)
                    && ((minX + 256) <= pX + pWidth)
                    && ((minY + ball.size) >= pY)
                    && ((minY + ball.size) <= pY + pHeight);
            neighborMask |= (byte) ((cornerInside) ? 2 : 0);
            cornerInside = ((minX + ball.size) >= pX)
                    && ((minX + ball.size) <= pX + pWidth)
                    && ((minY + ball.size) >= pY)
                    && ((minY + ball.size) <= pY + pHeight);
            neighborMask |= (byte) ((cornerInside) ? 1 : 0);
            // proceed if the sprite is overlapped
            if (neighborMask != 0) {
                if (neighborMask == 15) {
                    // fully inside: step back along the velocity and test again
                    int speed = GameCanvas.lookupScaled(ball.dx * ball.dx + ball.dy * ball.dy);
                    // The velocity is scaled by 256 over the value lookupScaled gives for the
                    // squared speed. The recursion repeats until the four corners are no longer
                    // all inside, and true is returned whatever the last test found.
                    int stepX = (int) (((long) (ball.dx << 8) / (long) speed));
                    int stepY = (int) (((long) (ball.dy << 8) / (long) speed));
                    ball.x -= stepX;
                    ball.y -= stepY;
                    collideWithRect(ball, pX, pY, pWidth, pHeight);
                } else {
                    // reflect gets the corner mask together with the rectangle size.
                    ball.reflect(neighborMask, pWidth, pHeight);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Tests the ball against the board cells, hits the touched cells
     * and bounces the ball. Returns whether any cell was touched.
     */
    final boolean collideWithCells(Ball ball) {
        // Quadrant of each touched corner; corners on empty cells keep 0.
        int[] quadrants = new int[4];
        // Same probe box as in collideWithRect, in board space with one pixel inset at the top and
        // left.
        int minX = ball.x - ball.radius - 2560;
        int minY = ball.y - ball.radius - 3840;
        // quick rejection test against the board bounds
        if ((minX + ball.size) / 2560 < offsetX
                || (minX + 256) / 2560 >= offsetX + width
                || ((minY + 256 + ball.size) / 1280) < offsetY
                || (minY / 1280) >= offsetY + height) {
            return false;
        } else {
            // Each corner probe maps to an absolute cell by dividing by the cell size: 2560 across
            // and 1280 down.
            cornerColumns[0] = (minX + 256) / 2560;
            cornerRows[0] = (minY + 256) / 1280;
            cornerTiles[0] = tileAt(cornerColumns[0], cornerRows[0]);
            neighborMask = (byte) ((cornerTiles[0] != 0) ? 8 : 0);
            if (cornerTiles[0] != 0) {
                // The quadrant uses the corner's position one step earlier (minus dx and dy),
                // measured against the cell centre half a cell in (1280, 640). It tells which side
                // the ball entered from.
                quadrants[0] = quadrantBits(minX - ball.dx + 256, minY - ball.dy + 256, cornerColumns[0] * 2560 + 1280, cornerRows[0] * 1280 + 640);
            }
            cornerColumns[1] = (minX + ball.size) / 2560;
            cornerRows[1] = (minY + 256) / 1280;
            cornerTiles[1] = tileAt(cornerColumns[1], cornerRows[1]);
            neighborMask |= (byte) ((cornerTiles[1] != 0) ? 4 : 0);
            if (cornerTiles[1] != 0) {
                quadrants[1] = quadrantBits(minX - ball.dx + ball.size, minY - ball.dy + 256, cornerColumns[1] * 2560 + 1280, cornerRows[1] * 1280 + 640);
            }
            cornerColumns[2] = (minX + 256) / 2560;
            cornerRows[2] = (minY + ball.size) / 1280;
            cornerTiles[2] = tileAt(cornerColumns[2], cornerRows[2]);
            neighborMask |= (byte) ((cornerTiles[2] != 0) ? 2 : 0);
            if (cornerTiles[2] != 0) {
                quadrants[2] = quadrantBits(minX - ball.dx + 256, minY - ball.dy + ball.size, cornerColumns[2] * 2560 + 1280, cornerRows[2] * 1280 + 640);
            }
            cornerColumns[3] = (minX + ball.size) / 2560;
            cornerRows[3] = (minY + ball.size) / 1280;
            cornerTiles[3] = tileAt(cornerColumns[3], cornerRows[3]);
            neighborMask |= (byte) ((cornerTiles[3] != 0) ? 1 : 0);
            if (cornerTiles[3] != 0) {
                quadrants[3] = quadrantBits(minX - ball.dx + ball.size, minY - ball.dy + ball.size, cornerColumns[3] * 2560 + 1280, cornerRows[3] * 1280 + 640);
            }
            // proceed if the sprite is overlapped
            if (neighborMask != 0) {
                // A ball of size exactly 2305 skips the step-back and hits the cells even when
                // fully inside.
                if (neighborMask == 15 && ball.size != 2305) {
                    // fully inside: step back along the velocity and test again
                    int speed = GameCanvas.lookupScaled(ball.dx * ball.dx + ball.dy * ball.dy);
                    int stepX = (int) (((long) (ball.dx << 8) / (long) speed));
                    int stepY = (int) (((long) (ball.dy << 8) / (long) speed));
                    ball.x -= stepX;
                    ball.y -= stepY;
                    collideWithCells(ball);
                    return true;
                }
                // hit every touched cell once
                if (cornerTiles[0] > 0) {
                    // The shield override passed in is a ball size of at least 2304, and hitCell
                    // may widen it further.
                    ball.hits = (ball.hits + hitCell(
                            cornerColumns[0], cornerRows[0], ball.size >= 2304, quadrants[0],
                            ball.ricochet, true));
                }
                // Corner 1 is skipped when it shares corner 0's cell, and corner 2 likewise.
                // Corner 3 is checked against 1 and 2, which also covers corner 0. Example: a ball
                // within one cell touches it with all four corners but hits it once.
                if (cornerTiles[1] > 0
                        && (cornerColumns[0] != cornerColumns[1]
                        || cornerRows[0] != cornerRows[1])) {
                    ball.hits = (ball.hits + hitCell(
                            cornerColumns[1], cornerRows[1], ball.size >= 2304, quadrants[1],
                            ball.ricochet, true));
                }
                if (cornerTiles[2] > 0
                        && (cornerColumns[0] != cornerColumns[2]
                        || cornerRows[0] != cornerRows[2])) {
                    ball.hits = (ball.hits + hitCell(
                            cornerColumns[2], cornerRows[2], ball.size >= 2304, quadrants[2],
                            ball.ricochet, true));
                }
                if (cornerTiles[3] > 0
                        && (cornerColumns[1] != cornerColumns[3]
                        || cornerRows[1] != cornerRows[3])
                        && (cornerColumns[2] != cornerColumns[3]
                        || cornerRows[2] != cornerRows[3])) {
                    ball.hits = (ball.hits + hitCell(
                            cornerColumns[3], cornerRows[3], ball.size >= 2304, quadrants[3],
                            ball.ricochet, true));
                }
                // The bounce uses the cell size, 2560 by 1280, after all hits are applied.
                ball.reflect(neighborMask, 2560, 1280);
                return true;
            }
            return false;
        }
    }

    /**
     * Puts the tile on an empty cell near a random start, searching squares of growing radius.
     * Within a square the scan runs row by row, so the first free cell in that order wins, not
     * necessarily the nearest. If no cell is free within radius min(width, height) minus 1,
     * nothing is placed.
     */
    final void placeRandomTile(int tile) {
        // % leaves a value in -(width-1)..width-1, and abs folds it into 0..width-1.
        int gridX = Math.abs(GameCanvas.random.nextInt() % width);
        int gridY = Math.abs(GameCanvas.random.nextInt() % height);
        // search outwards from a random cell for a free one
        for (int radius = 0; radius < Math.min(height, width); radius++) {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    if (Math.abs(gridX - col) <= radius && Math.abs(gridY - row) <= radius) {
                        if (tiles[col][row] == 0) {
                            tiles[col][row] = (byte) tile;
                            dirty = true;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the background inside one rectangle of the 128 by 140 screen through
     * SpriteSheet.graphics, then resets the clip to the whole screen.
     */
    final void clipDraw(int x, int y, int w, int h) {
        SpriteSheet.graphics.setClip(x, y, w, h);
        SpriteSheet.graphics.drawImage(background, 0, 0, 0);
        SpriteSheet.graphics.setClip(0, 0, 128, 140);
    }

    /**
     * Erases moving objects by redrawing the background over their previous rectangles, then
     * brings the tiles up to date. The first call after resetLevel draws every tile into the
     * background image. Later calls redraw only cells whose value differs from renderedTiles, both
     * on screen and in the background, so the next erase shows them. It also recounts solidCount
     * and occupiedCount, counts down swapCooldown and raises flashPending.
     */
    final void render(Graphics g, boolean fullRepaint) {
        int waitingCount = 0;
        int unhitCount = 0;
        // SpriteSheet.graphics is a shared static target. It is switched between the screen and
        // the background below and set back to g before returning.
        SpriteSheet.graphics = g;
        if (swapCooldown > 0) {
            swapCooldown--;
        }
        if (fullRepaint || GameCanvas.hintActive) {
            clipDraw(0, 0, 128, 140);
            GameCanvas.hintActive = false;
        } else if (GameCanvas.ballCount + GameCanvas.activeCount >= 8) {
            clipDraw(7, 12, 117, 121);
        } else {
            // erase every moving object with the background
            for (int ballIndex = 0; ballIndex < GameCanvas.ballCount; ballIndex++) {
                if (GameCanvas.balls[ballIndex] != null) {
                    // Each ball's column and row fields give the top-left of its rectangle, which
                    // is 1 pixel wider and 2 taller than size>>8.
                    clipDraw(GameCanvas.balls[ballIndex].column, GameCanvas.balls[ballIndex].row + 1, (GameCanvas.balls[ballIndex].size >> 8) + 1, (GameCanvas.balls[ballIndex].size >> 8) + 2);
                }
            }
            if (GameCanvas.player.sizeIndex >= 0 && GameCanvas.player.sizeIndex < 5) {
                // Paddle rectangle: 3 pixels left of the previous position, 7 wider than the width
                // for its size index, and 12 tall. An index outside 0..4 is skipped.
                clipDraw(GameCanvas.player.prevX - 3, GameCanvas.player.prevY - 1, GameCanvas.paddleWidths[GameCanvas.player.sizeIndex] + 7, 12);
            }
            if (GameCanvas.rival != null && GameCanvas.rival.sizeIndex >= 0 && GameCanvas.rival.sizeIndex < 5) {
                clipDraw(GameCanvas.rival.prevX - 3, GameCanvas.rival.prevY - 1, GameCanvas.paddleWidths[GameCanvas.rival.sizeIndex] + 7, 12);
            }
            for (int actorIndex = 0; actorIndex < GameCanvas.activeCount; actorIndex++) {
                Animator actor = GameCanvas.actors[actorIndex];
                if (actor.sheet.frameRanges.length != 0) {
                    final int frameType = (actor.sheet.frameData[(actor.sheet.frameRanges[actor.animation * 2 + 1] + actor.frame) * 4] & 0xff) * 6 & 0xFFF;
                    clipDraw(
                            GameCanvas.actors[actorIndex].mirror * (GameCanvas.actors[actorIndex].x >> 8) - actor.sheet.frameTable[frameType + 2],
                            (GameCanvas.actors[actorIndex].y >> 8) - actor.sheet.frameTable[frameType + 3],
                            actor.sheet.frameTable[frameType] + 1,
                            actor.sheet.frameTable[frameType + 1] + 1);
                }
            }
            if (GameCanvas.pictureY > -1 && GameCanvas.pictureY >> 8 < 121) {
                // The picture's frame is chosen by the level's last digit, at 6 bytes per frame in
                // frameTable.
                int frameType = (GameCanvas.level % 10) * 6;
                byte touchedSpriteWidth = GameCanvas.pictureSprite.frameTable[frameType];
                byte touchedSpriteHeight = GameCanvas.pictureSprite.frameTable[frameType + 1];
                clipDraw((GameCanvas.pictureX >> 8) - GameCanvas.pictureSprite.frameTable[frameType + 2],
                        (GameCanvas.pictureY >> 8) - GameCanvas.pictureSprite.frameTable[frameType + 3],
                        touchedSpriteWidth,
                        touchedSpriteHeight);
            }
            for (int bonusIndex = 0; bonusIndex < GameCanvas.bonusCount; bonusIndex++) {
                // Bonuses at or below pixel row 126 are not erased.
                if (GameCanvas.bonuses[bonusIndex].y >> 8 < 126) {
                    {
                        Animator actor = GameCanvas.bonuses[bonusIndex].animator;
                        if (actor.sheet.frameRanges.length != 0) {
                            final int frameType = (actor.sheet.frameData[(actor.sheet.frameRanges[actor.animation * 2 + 1] + actor.frame) * 4] & 0xff) * 3 * 2 & 0xFFF;
                            clipDraw(
                                    (GameCanvas.bonuses[bonusIndex].x >> 8) - actor.sheet.frameTable[frameType + 2],
                                    (GameCanvas.bonuses[bonusIndex].y >> 8) - actor.sheet.frameTable[frameType + 3],
                                    actor.sheet.frameTable[frameType] + 1,
                                    actor.sheet.frameTable[frameType + 1]);
                        }
                    }
                }
            }
            for (int shotIndex = 0; shotIndex < 4; shotIndex++) {
                boolean renderedAny = false;
                // Shots at pixel row 15 or above are not erased; each shot's rectangle is 3 by 6
                // pixels, starting one pixel left of its x.
                if (Player.leftShotY[shotIndex] > 0 && (Player.leftShotY[shotIndex] >> 8 > 15)) {
                    g.setClip(-1 + (Player.leftShotX[shotIndex] >> 8), Player.leftShotY[shotIndex] >> 8, 3, 6);
                    renderedAny = true;
                }
                if (Player.rightShotY[shotIndex] > 0 && (Player.rightShotY[shotIndex] >> 8 > 15)) {
                    g.setClip(-1 + (Player.rightShotX[shotIndex] >> 8), Player.rightShotY[shotIndex] >> 8, 3, 6);
                    renderedAny = true;
                }
                if (renderedAny) {
                    g.drawImage(GameCanvas.board.background, 0, 0, 0);
                    g.setClip(0, 0, 128, 140);
                }
            }
            if (GameCanvas.critter != null) {
                Animator anim = GameCanvas.critter;
                int frameType;
                if (anim.sheet.frameRanges.length != 0) {
                    frameType = (anim.sheet.frameData[(anim.sheet.frameRanges[anim.animation * 2 + 1] + anim.frame) * 4] & 0xff) * 6 & 0xFFF;
                } else {
                    frameType = 0;
                }
                clipDraw(
                        anim.mirror * (GameCanvas.critterX + 2560 >> 8) - anim.sheet.frameTable[frameType + 2] - 2,
                        anim.mirror * (GameCanvas.critterY + 3840 - 256 >> 8) - anim.sheet.frameTable[frameType + 3] - 2,
                        anim.sheet.frameTable[frameType] + 4,
                        anim.sheet.frameTable[frameType + 1] + 8);
            }
            if (GameCanvas.bossSprite != null) {
                clipDraw(10, 15, 111, 116);
            }
            if (GameCanvas.slotBodySprites != null) {
                clipDraw((GameCanvas.targetX >> 8) - 17, (GameCanvas.targetY >> 8) - 24, 44, 48);
            }
        }
        // Pixel position of board cell 0,0: 10 pixels per cell across and 5 down, plus the board
        // origin of 10 and 15.
        final int gridLeft = offsetX * 10 + 10;
        final int gridTop = offsetY * 5 + 15;
        if (tileCache == null) {
            // first frame: keep the background below the board and draw all tiles
            tileCache = Image.createImage(width * 10, height * 5 + 1);
            renderedTiles = new byte[width][height];
            solidCount = 0;
            occupiedCount = 0;
            tileCount = 0;
            SpriteSheet.graphics = background.getGraphics();
            Graphics fg = tileCache.getGraphics();
            fg.setClip(0, 0, width * 10, height * 5 + 1);
            // Copied before any tile is drawn, so tileCache keeps the empty board area used later
            // to erase removed tiles.
            fg.drawImage(background, -gridLeft, -gridTop, 0);
            for (int rowCounter = 0; rowCounter < height; rowCounter++) {
                for (int colCounter = 0; colCounter < width; colCounter++) {
                    int tile = tiles[colCounter][rowCounter] & 255;
                    renderedTiles[colCounter][rowCounter] = (byte) tile;
                    // Types 4, 16 and 17 are left out of all three counts.
                    if (tile > 0 && tile != 4 && tile != 17 && tile != 16) {
                        solidCount++;
                        occupiedCount++;
                        tileCount++;
                    }
                    // map the tile type to its frame
                    if (tile == 20 || tile == 21 || tile == 22 || tile == 24) {
                        tile = 10;
                    } else if (tile == 23) {
                        tile = 2;
                    } else if (tile == 25 || tile == 26 || tile == 27) {
                        tile -= 5;
                    } else if (tile == 28 || tile == 29) {
                        tile = 9;
                    }
                    if (tile > 0) {
                        SpriteSheet.graphics.setClip(0, 0, 128, 140);
                        tileRenderer.setAnimation(tile - 1);
                        tileRenderer.draw(-colCounter * 10 - gridLeft, -rowCounter * 5 - gridTop, 0, false);
                    }
                    // Replaces the raw type stored above with the frame number.
                    renderedTiles[colCounter][rowCounter] = (byte) tile;
                }
            }
            dirty = false;
        } else if (dirty) {
            // redraw only the cells that changed
            solidCount = 0;
            occupiedCount = 0;
            SpriteSheet.graphics = background.getGraphics();
            for (int boardRow = 0; boardRow < height; boardRow++) {
                for (int boardCol = 0; boardCol < width; boardCol++) {
                    int tile = tiles[boardCol][boardRow] & 255;
                    int shown = renderedTiles[boardCol][boardRow] & 255;
                    if (tile > 0) {
                        occupiedCount = occupiedCount + 1;
                        if (tile != 4 && tile != 17 && tile != 16) {
                            solidCount = solidCount + 1;
                        }
                    }
                    if (tile == 19) {
                        waitingCount++;
                    } else if (tile == 18) {
                        unhitCount++;
                    }
                    if (tile != shown) {
                        renderedTiles[boardCol][boardRow] = (byte) tile;
                        // A removed cell copies its 10 by 6 patch from tileCache to the screen and
                        // into the background, since later erasing draws from the background.
                        if (tile == 0) {
                            SpriteSheet.graphics = g;
                            SpriteSheet.graphics.setClip(gridLeft + boardCol * 10, gridTop + boardRow * 5, 10, 6);
                            SpriteSheet.graphics.drawImage(tileCache, gridLeft, gridTop, 0);
                            SpriteSheet.graphics.setClip(0, 0, 128, 140);
                            SpriteSheet.graphics = background.getGraphics();
                            SpriteSheet.graphics.setClip(gridLeft + boardCol * 10, gridTop + boardRow * 5, 10, 6);
                            SpriteSheet.graphics.drawImage(tileCache, gridLeft, gridTop, 0);
                        } else {
                            SpriteSheet.graphics.setClip(0, 0, 128, 140);
                            if (tile == 20 || tile == 21 || tile == 22 || tile == 24) {
                                tile = 10;
                            } else if (tile == 23) {
                                tile = 2;
                            } else if (tile == 25 || tile == 26 || tile == 27) {
                                tile -= 5;
                            } else if (tile == 28 || tile == 29) {
                                tile = 9;
                            }
                            SpriteSheet.graphics = g;
                            tileRenderer.setAnimation(tile - 1);
                            // Drawn on the screen first and then into the background, so both show
                            // the new tile.
                            tileRenderer.draw(-boardCol * 10 - gridLeft, -boardRow * 5 - gridTop, 0, true);
                            SpriteSheet.graphics.setClip(0, 0, 128, 140);
                            SpriteSheet.graphics = background.getGraphics();
                            tileRenderer.setAnimation(tile - 1);
                            tileRenderer.draw(-boardCol * 10 - gridLeft, -boardRow * 5 - gridTop, 0, false);
                        }
                    }
                }
            }
            dirty = false;
        }
        SpriteSheet.graphics = g;
        // Set only on frames that redrew the board, since both counters are filled only in the
        // dirty branch: some 19 tiles exist and no 18 is left.
        if (waitingCount > 0 && unhitCount == 0) {
            flashPending = true;
        }
    }

    /**
     * Advances the removal of type 19 tiles by one frame. On frame 1 it puts animation 22 on every
     * such tile; frames 2 to 17 only count. From frame 18 on it removes them all, each with its
     * bonus, an effect and 300 points, then clears flashPending and resets the counter.
     */
    final void updateMarkers() {
        markerFrame = markerFrame + 1;
        if (markerFrame == 1) {
            for (int dy = 0; dy < height; dy++) {
                for (int dx = 0; dx < width; dx++) {
                    if (tiles[dx][dy] == 19) {
                        Animator animGroundTile = new Animator(spriteSheet);
                        animGroundTile.setAnimation(22);
                        animGroundTile.setPosition((dx + offsetX) * 2560 + 2560, (dy + offsetY) * 1280 + 3840);
                        GameCanvas.addActor(animGroundTile);
                    }
                }
            }
        } else if (markerFrame >= 18) {
            for (int dy = 0; dy < height; dy++) {
                for (int dx = 0; dx < width; dx++) {
                    if (tiles[dx][dy] == 19) {
                        GameCanvas.spawnBonus(cellItems[dx][dy], (dx + offsetX) * 2560 + 2560 + 1280, (dy + offsetY + 1) * 1280 + 3840);
                        cellItems[dx][dy] = 0;
                        tiles[dx][dy] = 0;
                        dirty = true;
                        Animator brickBreak = new Animator(GameCanvas.effectSprites[5]);
                        brickBreak.setPosition((dx + offsetX) * 2560 + 2560, (dy + offsetY) * 1280 + 3840);
                        GameCanvas.addActor(brickBreak);
                        GameCanvas.score = GameCanvas.score + 300;
                    }
                }
            }
            flashPending = false;
            markerFrame = 0;
        }
    }

    /**
     * Advances every active marker slot by one tick. The tile changes every 2 ticks up to tick 19,
     * every 4 up to 39, every 6 up to 59 and every 10 up to 79. At tick 80 the slot is freed, and
     * the cell is removed for 1500 points only if it shows 27.
     */
    final void updateSlots() {
        int nMarker = 0;
        int DURATION_5 = 5;
        do {
            if (markerTimers[nMarker] >= 0) {
                markerTimers[nMarker]++;
                // the marker cycles slower and slower until it settles
                if (markerTimers[nMarker] < 4 * DURATION_5) {
                    cycleMarker(nMarker, 2);
                } else if (markerTimers[nMarker] >= 4 * DURATION_5 && markerTimers[nMarker] < 8 * DURATION_5) {
                    cycleMarker(nMarker, 4);
                } else if (markerTimers[nMarker] < 8 * DURATION_5 || markerTimers[nMarker] >= 12 * DURATION_5) {
                    if (markerTimers[nMarker] < 16 * DURATION_5) {
                        cycleMarker(nMarker, 10);
                    } else {
                        markerTimers[nMarker] = -1;
                        // Tiles 25 and 26 stay on the board as they are.
                        if (tiles[markerCells[nMarker][0]][markerCells[nMarker][1]] == 27) {
                            GameCanvas.spawnBonus(cellItems[markerCells[nMarker][0]][markerCells[nMarker][1]],
                                    (markerCells[nMarker][0] + offsetX) * 2560 + 2560 + 1280,
                                    (markerCells[nMarker][1] + offsetY + 1) * 1280 + 3840);
                            tiles[markerCells[nMarker][0]][markerCells[nMarker][1]] = 0;
                            cellItems[markerCells[nMarker][0]][markerCells[nMarker][1]] = 0;
                            dirty = true;
                            Animator destroyEffect = new Animator(GameCanvas.effectSprites[5]);
                            destroyEffect.setPosition((markerCells[nMarker][0] + offsetX) * 2560 + 2560, (markerCells[nMarker][1] + offsetY) * 1280 + 3840);
                            GameCanvas.addActor(destroyEffect);
                            GameCanvas.score = GameCanvas.score + 1500;
                        }
                    }
                } else {
                    cycleMarker(nMarker, 6);
                }
            }
            nMarker++;
        } while (nMarker < 20);
    }

    /**
     * On ticks divisible by the interval, replaces the marker's tile with a random one of 25 to 27
     * that always differs from the current one.
     */
    private final void cycleMarker(int index, int interval) {
        if (markerTimers[index] % interval == 0) {
            byte currentTile = tiles[markerCells[index][0]][markerCells[index][1]];
            // pick another of the tiles 25..27
            byte newTile = (byte) (25 + Math.abs(GameCanvas.random.nextInt() % 3));
            if (newTile == currentTile) {
                // A repeat moves to the next value cyclically. Example: a current 27 drawn again
                // gives (2+1)%3 = 0, so 25.
                newTile = (byte) (25 + Math.abs((newTile - 25 + 1) % 3));
            }
            tiles[markerCells[index][0]][markerCells[index][1]] = newTile;
            dirty = true;
        }
    }
}
