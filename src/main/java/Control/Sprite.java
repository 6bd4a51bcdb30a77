/*
 * Base class for objects on the tile map in GameCanvas.mapData: it moves them between cells in
 * pixel steps, draws multi-part animation frames and runs simple tile-based AI. A step starts with
 * applyMove, which changes the tile, aims limits at the new cell and runs updateBehaviour;
 * repeated moveForward calls then carry the pixels across until moveBy reaches the target and
 * finishMove sets ready again. updateAi re-reads the tile from the pixels and picks a facing
 * through the chase, detour and random-turn helpers, which test cells with isWalkable and other
 * creatures with findBlocker. The map, the object layers, the image banks, the hero and the clip
 * size are static and shared by every sprite.
 */
package Control;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base sprite with movement, tile logic, animation, and collision helpers.
public abstract class Sprite {

    /**
     * Map pixel position; setTilePosition puts it on a tile corner (tileX * tileW) and moveBy
     * advances it toward limits.
     */
    public int pixelX;

    public int pixelY;

    public boolean active = true;

    public int animTick;

    public abstract void paint(Graphics g, int x, int y);

    public abstract void update();

    /**
     * Set by setFrameSize and passed into the Piece that placeTileObject creates.
     */
    public int frameWidth;

    public int frameHeight;

    /**
     * Hit box fields are written only by setHitBox, which fixes both offsets at 5.
     */
    private int hitOffsetX;

    private int hitOffsetY;

    private int hitWidth;

    private int hitHeight;

    /**
     * Cell in mapData, indexed [tileY][tileX]; moveTile steps it and setPixelPosition re-derives
     * it from pixels.
     */
    public int tileY = 0;

    public int tileX = 0;

    /**
     * Cell the current step started from: applyMove copies the tile here before stepping, and
     * finishMove and setTilePosition make it equal to the tile again.
     */
    public int prevTileY = 0;

    public int prevTileX = 0;

    public byte moveStep = 0;

    public byte queuedDir = 0;

    public byte moveCounter = 0;

    public byte phase = 0;

    /**
     * findBlocker ignores creatures with the same ownerId and reports the blocker's ownerId.
     */
    public byte ownerId = 0;

    /**
     * Chooses rule sets: isWalkable treats 0 differently from all other values, and
     * updateBehaviour runs push logic for 1 and AI counters for 2.
     */
    public byte mode = 0;

    public byte lastAction = 0;

    /**
     * When 1, findOpenDirection also accepts a boulder cell and updateBehaviour's mode 1 logic
     * runs.
     */
    public byte canPush = 0;

    public byte actionType = 0;

    public byte state = 0;

    public byte facing = 0;

    public byte flags = 0;

    /**
     * Nonzero makes isPathClear pass; trySlide offsets slide frames by 8 per variant.
     */
    public byte variant = 0;

    /**
     * Walking frames are 4 plus the direction index (up 4, down 5, left 6, right 7); leaps add 8.
     */
    public byte frame = 0;

    public byte settled = 1;

    public byte stateTicks = 0;

    public int counter = 0;

    /**
     * updateAi reads it: 2 chases the hero, 3 counts down and parks, 4 chases with detour leaps,
     * any other value turns at random.
     */
    public byte behaviour = 0;

    /**
     * Step counter used by updateAi and updateBehaviour; behaviours 2 and 4 reload it to 3 and 2.
     */
    public byte cooldown = 0;

    public byte stepSize = 8;

    // "tileCode" is the map tile id placed when generating collision tiles.
    int tileCode;

    // "speed" is the per-frame pixel speed used when moving.
    int speed;

    public int delay = 0;

    /**
     * Indexed by the frame numbers in animations; each row is a run of four-short parts.
     */
    short[][] frameData;

    /**
     * Each row lists frameData indexes in play order.
     */
    short[][] animations;

    public int animIndex;

    /**
     * -1 after setAnimIndex means not started; drawAnimFrame and nextAnimFrame treat it as 0.
     */
    private int animFrame;

    private int clipX = 0;

    private int clipY = 0;

    /**
     * Shared by all sprites: 240 by 320 until any sprite calls setViewport.
     */
    private static int clipWidth = 240;

    private static int clipHeight = 320;

    /**
     * Stores both tables as given and restarts animation 0. A null or empty animation table
     * becomes one animation holding frame index 0, so drawing then uses frameData[0].
     */
    public final void setFrameData(short[][] defs, short[][] animDefs) {
        frameData = defs;
        animations = animDefs;
        if (animations == null || animations.length == 0) {
            animations = new short[][]{new short[1]};
        }
        setAnimIndex(0);
    }

    /**
     * Each frameData row is a run of 4-short parts: x offset, y offset, image index, flip. A
     * palette of -1 draws from GameCanvas.imageBanks[0]; any other palette p draws from GameCanvas.imageBanks[p +
     * 7].
     */
    public final void drawAnimFrame(Graphics g, int x, int y, int palette) {
        // An out-of-range animation index or an empty animation draws nothing.
        if (animIndex < 0 || animIndex >= animations.length || animations[animIndex].length == 0) return;
        // The unstarted value -1 left by setAnimIndex is drawn as the first frame and stored as 0.
        if (animFrame < 0) animFrame = 0;
        int frameIndex = animations[animIndex][animFrame];
        // The clip size is static and shared by every sprite; the origin is this sprite's own.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Each pass draws one part: for a row {0, 0, 3, 0, 8, 0, 4, 2}, i = 0 draws image 3 at (x,
        // y) untransformed and i = 4 draws image 4 at (x + 8, y) with flip 2.
        for (int i = 0; i < frameData[frameIndex].length; i += 4) {
            if (palette == -1) {
                drawImageFrame(g, GameCanvas.imageBanks[0][frameData[frameIndex][i + 2]], frameData[frameIndex][i] + x, frameData[frameIndex][i + 1] + y, frameData[frameIndex][i + 3]);
            } else {
                drawImageFrame(g, GameCanvas.imageBanks[palette + 7][frameData[frameIndex][i + 2]], frameData[frameIndex][i] + x, frameData[frameIndex][i + 1] + y, frameData[frameIndex][i + 3]);
            }
        }
    }

    /**
     * Out-of-range indices are ignored; a valid one restarts at -1 even if it equals the current
     * index.
     */
    public final void setAnimIndex(int index) {
        if (index >= animations.length || index < 0) return;
        animIndex = index;
        animFrame = -1;
    }

    public final int getAnimIndex() {
        return animIndex;
    }

    public final int getAnimFrame() {
        return animFrame;
    }

    /**
     * No range check; drawAnimFrame only corrects negative values.
     */
    public final void setAnimFrame(int frame) {
        animFrame = frame;
    }

    /**
     * Advances and wraps: for an animation of 3 entries animFrame goes -1 to 0, 0 to 1, 1 to 2 and
     * 2 back to 0.
     */
    public final void nextAnimFrame() {
        if (animIndex < 0 || animIndex >= animations.length || animations[animIndex].length == 0) return;
        animFrame = (animFrame == animations[animIndex].length - 1 || animFrame < 0) ? 0 : animFrame + 1;
    }

    /**
     * Width and height are static, so this changes the clip size for all sprites at once; the
     * origin is this sprite's own.
     */
    public final void setViewport(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * flip is passed to drawRegion as its MIDP transform argument; 0 takes the plain drawImage
     * path with anchor 0, which MIDP treats as TOP|LEFT.
     */
    private static void drawImageFrame(Graphics g, Image img, int x, int y, int flip) {
        if (flip == 0) {
            g.drawImage(img, x, y, 0);
            return;
        }
        // Each transform gets its own anchor from the Graphics constants: 36 is BOTTOM|LEFT, 24
        // TOP|RIGHT, 40 BOTTOM|RIGHT and 20 TOP|LEFT; a flip outside 1 to 7 keeps 0.
        int anchor = 0;
        if (flip == 1) {
            anchor = 36;
        } else if (flip == 2) {
            anchor = 24;
        } else if (flip == 3) {
            anchor = 40;
        } else if (flip == 4) {
            anchor = 20;
        } else if (flip == 5) {
            anchor = 24;
        } else if (flip == 6) {
            anchor = 36;
        } else if (flip == 7) {
            anchor = 40;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flip, x, y, anchor);
    }

    /**
     * Cleared by applyMove when a step starts and set back to 1 by finishMove.
     */
    public byte ready = 1;

    /**
     * Pixel target of the current step as {x, y}; moveBy clamps to it.
     */
    public int[] limits = new int[2];

    public int pathStep = 0;

    public int pathIndex = 0;

    /**
     * Last frame value before the most recent change through setFacing or setStateAndFrame.
     */
    public byte prevFrame;

    public int tickCount = 0;

    /**
     * Rebuilt on every chooseRandomTurn call.
     */
    private Vector candidates = null;

    /**
     * Map code that updateAi replaced with 101 when behaviour 3 parked the sprite.
     */
    public byte savedTile = 0;

    /**
     * pushLimit and pushesLeft drive the actionType 4 and 3 branches of updateBehaviour.
     */
    public byte pushLimit = 4;

    public byte pushesLeft = 3;

    /**
     * Only derives tile coordinates; pixelX and pixelY stay as they are. With a tile width of 16,
     * x = 40 gives tileX 2. The previous tile is set to the result as well.
     */
    public final void setPixelPosition(int x, int y) {
        int tw = GameCanvas.tileW;
        int th = GameCanvas.tileH;
        tileX = (x / tw);
        tileY = (y / th);
        prevTileY = tileY;
        prevTileX = tileX;
    }

    /**
     * Steps one cell: 2 is a row up, 8 a row down, 4 a column left, 6 a column right; any other
     * code, such as 0 from findOpenDirection, leaves the tile unchanged. Callers must keep the
     * result inside mapData.
     */
    public final void moveTile(byte dir) {
        switch (dir) {
            case 2:
                tileY--;
                break;
            case 4:
                tileX--;
                break;
            case 6:
                tileX++;
                break;
            case 8:
                tileY++;
                break;
            default:
                break;
        }
    }

    /**
     * Raised to 1 by updateBehaviour's counters and by findBlocker; cleared whenever the AI picks
     * a new facing.
     */
    byte moveDone = 0;

    /**
     * Returns false only when this sprite stands on the cell directly behind the last Piece in
     * objects[2], measured against that tile's facing. An empty list or a nonzero variant always
     * passes.
     */
    public final boolean isPathClear() {
        int count;
        // The last element of layers[2] must be a Piece.
        if ((count = GameCanvas.layers[2].size()) <= 0 || variant != 0) {
            return true;
        }
        Piece last = (Piece) GameCanvas.layers[2].elementAt(count - 1);
        // pos is {row, column} of the cell behind the Piece: facing up at row 5, col 3 gives row
        // 6, col 3. A facing matching none of the four leaves {0, 0}.
        int[] pos = new int[2];
        if (last.facing == GraphicsUtil.dirUp) {
            pos[0] = last.tileY + 1;
            pos[1] = last.tileX;
        } else if (last.facing == GraphicsUtil.dirDown) {
            pos[0] = last.tileY - 1;
            pos[1] = last.tileX;
        } else if (last.facing == GraphicsUtil.dirLeft) {
            pos[0] = last.tileY;
            pos[1] = last.tileX + 1;
        } else if (last.facing == GraphicsUtil.dirRight) {
            pos[0] = last.tileY;
            pos[1] = last.tileX - 1;
        }
        if (pos[0] == tileY && pos[1] == tileX) {
            return false;
        }
        return true;
    }

    /**
     * Consecutive steps with the hero straight ahead; two trigger a leap in updateBehaviour.
     */
    private byte stuckCount = 0;

    public byte hits = 0;

    /**
     * Adds the offset to the pixel position and allows 35 pixels outside the screen on every side.
     * If screenWidth were 240, a result of 270 is visible and 276 is not.
     */
    public final boolean isVisibleAt(int positionX, int positionY) {
        positionX = pixelX + positionX;
        positionY = pixelY + positionY;
        return (positionX >= -35 && positionX <= GraphicsUtil.screenWidth + 35 && positionY >= -35 && positionY <= GraphicsUtil.screenHeight + 35);

    }

    /**
     * A facing matching none of the four constants leaves the sprite still.
     */
    public final void moveForward() {
        if (facing == GraphicsUtil.dirUp) {
            moveBy(0, -speed);
        } else if (facing == GraphicsUtil.dirDown) {
            moveBy(0, speed);
        } else if (facing == GraphicsUtil.dirLeft) {
            moveBy(-speed, 0);
        } else if (facing == GraphicsUtil.dirRight) {
            moveBy(speed, 0);
        }
    }

    /**
     * Adds the step, then checks only the facing axis: reaching or passing the target snaps
     * exactly onto it and calls finishMove. A null limits array stops all movement.
     */
    private void moveBy(int x, int y) {
        if (limits == null) return;
        pixelX += x;
        // Vertical steps are one pixel shorter toward zero, so speed 5 moves 5 pixels sideways but
        // 4 up or down, and speed 1 gives no vertical motion.
        if (y > 0) y--;
        else if (y < 0) y++;
        pixelY += y;

        if (facing == GraphicsUtil.dirUp) {
            if (pixelY <= limits[1]) {
                pixelY = limits[1];
                finishMove();

            }

        } else if (facing == GraphicsUtil.dirDown) {
            if (pixelY >= limits[1]) {
                pixelY = limits[1];
                finishMove();

            }
        } else if (facing == GraphicsUtil.dirLeft) {
            if (pixelX <= limits[0]) {
                pixelX = limits[0];
                finishMove();

            }
        } else if (facing == GraphicsUtil.dirRight) {
            if (pixelX >= limits[0]) {
                pixelX = limits[0];
                finishMove();

            }
        }
    }

    /**
     * Ends a step: ready goes to 1 and moveCounter to 0 on every path; a sliding sprite also
     * clears moveStep and turns idle keeping its frame.
     */
    private void finishMove() {
        byte i;
        if (state == GraphicsUtil.stateSlide) {
            ready = 1;
            moveCounter = 0;
            moveStep = 0;
            setStateAndFrame(GraphicsUtil.stateIdle, frame);
        } else {
            if (frame > 3) {
                ready = 1;
                moveCounter = 0;
                if ((i = (byte) (frame - 4)) < 0) {
                    setStateAndFrame(GraphicsUtil.stateIdle, i);
                }
            } else {
                ready = 1;
                moveCounter = 0;
                if ((i = (byte) (prevFrame - 4)) < 0) {
                    setStateAndFrame(GraphicsUtil.stateIdle, (byte) (prevFrame - 4));
                }
            }
        }
        // Makes the finished cell the start point of the next applyMove.
        prevTileY = tileY;
        prevTileX = tileX;
    }

    /**
     * Arguments are (row, column), as mapData is indexed. Pixels and limits both go to the tile
     * corner, so for any of the four facings the next moveForward is already on target and only
     * calls finishMove.
     */
    public final void setTilePosition(int y, int x) {
        tileY = y;
        tileX = x;
        prevTileY = tileY;
        prevTileX = tileX;
        int tw = GameCanvas.tileW;
        int th = GameCanvas.tileH;
        pixelX = (tileX * tw);
        pixelY = (tileY * th);

        limits[1] = pixelY;
        limits[0] = pixelX;
    }

    /**
     * Aims limits at the current tile's corner; a dir of 0 or less leaves them as they were.
     * Detour codes such as 21 from updateAi are positive and so count the same as a direction.
     */
    public final void setLimitsFromTile(byte dir) {
        if (dir > 0) {
            limits[1] = (tileY * GameCanvas.tileH);
            limits[0] = (tileX * GameCanvas.tileW);
        }
    }

    /**
     * Starts a one-cell step: clears ready, records the cell being left, moves the tile, aims
     * limits at the new corner and runs updateBehaviour. Pixels stay put until moveForward moves
     * them.
     */
    public void applyMove(byte dir) {
        ready = 0;
        prevTileY = tileY;
        prevTileX = tileX;
        moveTile(dir);
        setLimitsFromTile(dir);
        updateBehaviour();
    }

    /**
     * Negative sizes throw IllegalArgumentException before anything changes; otherwise animTick
     * restarts.
     */
    public final void setFrameSize(int x, int y, int w, int h) {
        if (w < 0 || h < 0) {
            throw new IllegalArgumentException();
        }
        this.animTick = 0;
        this.frameWidth = w;
        this.frameHeight = h;
    }

    /**
     * The box is inset 5 pixels on both axes from pixelX/pixelY; width and height come from the
     * arguments and must not be negative.
     */
    public final void setHitBox(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        this.hitOffsetX = 5;
        this.hitOffsetY = 5;
        this.hitWidth = width;
        this.hitHeight = height;
    }

    /**
     * Box test on both hit boxes. Both get the same view offset, which cancels, so only map pixels
     * matter.
     */
    private boolean overlaps(Sprite other) {
        int px = GameCanvas.viewX;
        int py = GameCanvas.viewY;
        int x0 = px + other.pixelX + other.hitOffsetX;
        int y0 = py + other.pixelY + other.hitOffsetY;
        int x1 = x0 + other.hitWidth;
        int y1 = y0 + other.hitHeight;
        int ax0 = pixelX + hitOffsetX + px;
        int ay0 = pixelY + hitOffsetY + py;
        int ax1 = ax0 + hitWidth;
        int ay1 = ay0 + hitHeight;
        // Strict comparisons: boxes 10 wide starting at 5 and 15 only touch (15 > 15 fails) and do
        // not count.
        return (ax0 < x1 && ay0 < y1 && ax1 > x0 && ay1 > y0);
    }

    /**
     * Keeps the last overlapping index, so hits at 1 and 3 return 3; elements in stateGrab are
     * skipped and -1 means none. Elements must be Sprites.
     */
    public final byte indexOfHit(Vector v) {
        byte idx = -1;
        for (byte i = 0; i < v.size(); i++) {
            Sprite sp;
            if ((sp = (Sprite) v.elementAt(i)).state != GraphicsUtil.stateGrab && overlaps(sp)) {
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Returns 0 on a hit and -1 otherwise, so callers test == 0; targets in stateIntangible never
     * count.
     */
    public final byte collidesWith(Sprite sp) {
        byte ret = -1;
        if (overlaps(sp) && sp.state != GraphicsUtil.stateIntangible) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Only the current facing is checked. Returns its direction code when the next cell is
     * walkable, or holds a boulder and canPush is 1; otherwise 0.
     */
    public final byte findOpenDirection() {
        if (facing == GraphicsUtil.dirUp) {
            if ((tileY > 0 && isWalkable(tileY - 1, tileX)) || (canPush == 1 && isBoulder(tileY - 1, tileX))) {
                return 2;
            }
        } else if (facing == GraphicsUtil.dirDown) {
            if ((tileY < GameCanvas.mapData.length - 1 && isWalkable(tileY + 1, tileX)) || (canPush == 1 && isBoulder(tileY + 1, tileX))) {
                return 8;
            }
        } else if (facing == GraphicsUtil.dirLeft) {
            if ((tileX > 0 && isWalkable(tileY, tileX - 1)) || (canPush == 1 && isBoulder(tileY, tileX - 1))) {
                return 4;
            }
        } else if (facing == GraphicsUtil.dirRight) {
            if ((tileX < GameCanvas.mapData[0].length - 1 && isWalkable(tileY, tileX + 1)) || (canPush == 1 && isBoulder(tileY, tileX + 1))) {
                return 6;
            }
        }
        return 0;
    }

    // Returns dir * 10 + (gap - 2) when a walkable tile lies beyond a blocked neighbour, else 0.
    public final byte findDetour(int dir) {
        // A positive dir names the direction to test and 0 uses the facing; either way a result
        // comes only in stateMove and only when the neighbour is blocked, the nearest walkable
        // cell 2 to 4 away winning. Facing left with columns -1 and -2 blocked and -3 walkable
        // gives 41.
        if (dir > 0) {
            if (state == GraphicsUtil.stateMove) {
                if (dir == 2) {
                    if (!isWalkable(tileY - 1, tileX)) {
                        if (tileY > 1 && isWalkable(tileY - 2, tileX)) {
                            return 20;
                        }
                        if (tileY > 2 && isWalkable(tileY - 3, tileX)) {
                            return 21;
                        }
                        if (tileY > 3 && isWalkable(tileY - 4, tileX)) {
                            return 22;
                        }
                    }
                } else if (dir == 8) {
                    if (!isWalkable(tileY + 1, tileX)) {
                        if (tileY < GameCanvas.mapData.length - 2 && isWalkable(tileY + 2, tileX)) {
                            return 80;
                        }
                        if (tileY < GameCanvas.mapData.length - 3 && isWalkable(tileY + 3, tileX)) {
                            return 81;
                        }
                        if (tileY < GameCanvas.mapData.length - 4 && isWalkable(tileY + 4, tileX)) {
                            return 82;
                        }
                    }
                } else if (dir == 4) {
                    if (!isWalkable(tileY, tileX - 1)) {
                        if (tileX > 1 && isWalkable(tileY, tileX - 2)) {
                            return 40;
                        }
                        if (tileX > 2 && isWalkable(tileY, tileX - 3)) {
                            return 41;
                        }
                        if (tileX > 3 && isWalkable(tileY, tileX - 4)) {
                            return 42;
                        }
                    }
                } else if (dir == 6) {
                    if (!isWalkable(tileY, tileX + 1)) {
                        if (tileX < GameCanvas.mapData[0].length - 2 && isWalkable(tileY, tileX + 2)) {
                            return 60;
                        }
                        if (tileX < GameCanvas.mapData[0].length - 3 && isWalkable(tileY, tileX + 3)) {
                            return 61;
                        }
                        if (tileX < GameCanvas.mapData[0].length - 4 && isWalkable(tileY, tileX + 4)) {
                            return 62;
                        }
                    }
                }
            }
        } else if (state == GraphicsUtil.stateMove) {
            // dir 0: the same search along the current facing.
            if (facing == GraphicsUtil.dirUp) {
                if (!isWalkable(tileY - 1, tileX)) {
                    if (tileY > 1 && isWalkable(tileY - 2, tileX)) {
                        return 20;
                    }
                    if (tileY > 2 && isWalkable(tileY - 3, tileX)) {
                        return 21;
                    }
                    if (tileY > 3 && isWalkable(tileY - 4, tileX)) {
                        return 22;
                    }
                }
            } else if (facing == GraphicsUtil.dirDown) {
                if (!isWalkable(tileY + 1, tileX)) {
                    if (tileY < GameCanvas.mapData.length - 2 && isWalkable(tileY + 2, tileX)) {
                        return 80;
                    }
                    if (tileY < GameCanvas.mapData.length - 3 && isWalkable(tileY + 3, tileX)) {
                        return 81;
                    }
                    if (tileY < GameCanvas.mapData.length - 4 && isWalkable(tileY + 4, tileX)) {
                        return 82;
                    }
                }
            } else if (facing == GraphicsUtil.dirLeft) {
                if (!isWalkable(tileY, tileX - 1)) {
                    if (tileX > 1 && isWalkable(tileY, tileX - 2)) {
                        return 40;
                    }
                    if (tileX > 2 && isWalkable(tileY, tileX - 3)) {
                        return 41;
                    }
                    if (tileX > 3 && isWalkable(tileY, tileX - 4)) {
                        return 42;
                    }
                }
            } else if (facing == GraphicsUtil.dirRight) {
                if (!isWalkable(tileY, tileX + 1)) {
                    if (tileX < GameCanvas.mapData[0].length - 2 && isWalkable(tileY, tileX + 2)) {
                        return 60;
                    }
                    if (tileX < GameCanvas.mapData[0].length - 3 && isWalkable(tileY, tileX + 3)) {
                        return 61;
                    }
                    if (tileX < GameCanvas.mapData[0].length - 4 && isWalkable(tileY, tileX + 4)) {
                        return 62;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reads mapData with no bounds check, so the cell must be inside the map. Mode 0 accepts codes
     * 0, 43, 99, 28 to 33 and 101; any other mode accepts the same set without 101, so a cell
     * parked with 101 blocks all but mode 0 sprites.
     */
    public final boolean isWalkable(int tileY, int tileX) {
        byte[][] map = GameCanvas.mapData;
        if (mode == 0) {
            if (map[tileY][tileX] == 0 || map[tileY][tileX] == 43 || map[tileY][tileX] == 99 || (map[tileY][tileX] >= 28 && map[tileY][tileX] <= 33) || map[tileY][tileX] == 101) {
                return true;
            }
        } else if (map[tileY][tileX] == 0 || map[tileY][tileX] == 43 || map[tileY][tileX] == 99 || (map[tileY][tileX] >= 28 && map[tileY][tileX] <= 33) && map[tileY][tileX] != 101) {
            return true;
        }
        return false;
    }

    /**
     * Boulder cells carry code 100.
     */
    public static boolean isBoulder(int row, int col) {
        if (GameCanvas.mapData[row][col] == 100) {
            return true;
        }
        return false;
    }

    /**
     * Static form of the non-zero-mode rule: 0, 43, 99 and 28 to 33 pass, 101 does not.
     */
    public static boolean isPassable(int row, int col) {
        byte[][] map = GameCanvas.mapData;
        if (map[row][col] == 0 || map[row][col] == 43 || map[row][col] == 99 || (map[row][col] >= 28 && map[row][col] <= 33 && map[row][col] != 101)) {
            return true;
        }
        return false;
    }

    public static byte randomDelay() {
        return (byte) GraphicsUtil.randomRange(2, 10);
    }

    /**
     * Nothing happens in stateGrab. Each other call makes one decision according to behaviour.
     */
    public final void updateAi() {
        // Re-reads the cell from the pixels so decisions use the cell actually reached.
        setPixelPosition(pixelX, pixelY);
        if (state != GraphicsUtil.stateGrab) {
            // cooldown only drops while moving; below zero the sprite parks, saving the cell code
            // in savedTile and writing 101 in its place, then idles with frame - 4. From cooldown
            // 1, the second moving call parks it.
            if (behaviour == 3) {
                if (state == GraphicsUtil.stateMove) {
                    cooldown--;
                }
                if (cooldown < 0) {
                    prevTileY = tileY;
                    prevTileX = tileX;
                    savedTile = GameCanvas.mapData[tileY][tileX];

                    GameCanvas.mapData[tileY][tileX] = 101;
                    setStateAndFrame(GraphicsUtil.stateIdle, (byte) (frame - 4));
                    stateTicks = 0;
                } else {
                    chooseRandomTurn();
                }
            } else if (behaviour == 2) {
                // Leaving a leap: back to stateMove without the leap offset of 8, with stuckCount
                // cleared.
                if (state == GraphicsUtil.stateLeap) {
                    setStateAndFrame(GraphicsUtil.stateMove, (byte) (frame - 8));
                    chaseHero();
                    stuckCount = 0;
                    moveDone = 0;
                } else {
                    chaseHero();
                    moveDone = 0;
                }
            } else if (behaviour == 4) {
                // A blocked neighbour with an open cell past it makes the sprite jump: the tile
                // advances several cells at once, limits aim there and it enters stateLeap with
                // frame + 8.
                if (state == GraphicsUtil.stateMove) {
                    byte detour;
                    if ((detour = findDetour(0)) > 0) {
                        // Detour 41 gives dir 4 and extraSteps 1, so the loop steps left 3 times,
                        // onto the cell findDetour found.
                        int dir = detour / 10;
                        int extraSteps = detour % 10;
                        for (int i = 0; i < extraSteps + 2; ++i) {
                            moveTile((byte) dir);
                        }
                        setLimitsFromTile(detour);
                        setStateAndFrame(GraphicsUtil.stateLeap, (byte) (frame + 8));

                        moveDone = 0;
                    } else {
                        chaseHeroWithLeaps();
                        moveDone = 0;
                    }
                } else if (isWalkable(prevTileY, prevTileX)) {
                    // In any other state the sprite returns to stateMove, dropping the offset of
                    // 8, once its previous cell reads walkable.
                    setStateAndFrame(GraphicsUtil.stateMove, (byte) (frame - 8));
                    chaseHeroWithLeaps();
                }
            } else {
                chooseRandomTurn();
            }
        }
    }

    /**
     * Tries up, down, left, right in that order, each only while the hero is more than one cell
     * away on that axis and not in the direction findBlocker reports. Only the first axis test
     * that passes is tried, so a closed way up with the hero far above falls to chooseRandomTurn.
     * A blocked neighbour counts when findDetour, which needs stateMove, finds a gap.
     */
    private void chaseHeroWithLeaps() {
        int dirIndex = -1;
        int dir = -1;
        byte[] blocker = findBlocker();
        int targetY = GameCanvas.hero.tileY;
        int targetX = GameCanvas.hero.tileX;
        if (targetY < tileY - 1 && tileY > 0 && blocker[0] != GraphicsUtil.dirUp) {
            if (isWalkable(tileY - 1, tileX) || (findDetour(2) > 0 && !isWalkable(tileY - 1, tileX))) {
                dirIndex = 0;
                dir = 2;
            }
        } else if (targetY > tileY + 1 && tileY < GameCanvas.mapData.length - 1 && blocker[0] != GraphicsUtil.dirDown) {
            if (isWalkable(tileY + 1, tileX) || (findDetour(8) > 0 && !isWalkable(tileY + 1, tileX))) {
                dirIndex = 1;
                dir = 8;
            }
        } else if (targetX < tileX - 1 && tileX > 0 && blocker[0] != GraphicsUtil.dirLeft) {
            if (isWalkable(tileY, tileX - 1) || (findDetour(4) > 0 && !isWalkable(tileY, tileX - 1))) {
                dirIndex = 2;
                dir = 4;
            }
        } else if (targetX > tileX + 1 && tileX < GameCanvas.mapData[0].length - 1 && blocker[0] != GraphicsUtil.dirRight && (isWalkable(tileY, tileX + 1) || (findDetour(6) > 0 && !isWalkable(tileY, tileX + 1)))) {
            dirIndex = 3;
            dir = 6;
        }

        // The frame becomes 4 plus the direction index and limits go to the current tile's corner.
        if (dirIndex >= 0) {
            setFacing(facingOf(dirIndex), (byte) (dirIndex + 4));
            setLimitsFromTile((byte) dir);
            moveDone = 0;
        } else {
            chooseRandomTurn();
        }
    }

    /**
     * findBlocker runs first and may itself reverse the sprite or raise moveDone. The candidates
     * are every in-map walkable neighbour except the blocked direction; with none, nothing more
     * changes.
     */
    public final void chooseRandomTurn() {
        candidates = new Vector();
        byte[] blocker = findBlocker();
        if (tileY > 0 && isWalkable(tileY - 1, tileX) && blocker[0] != GraphicsUtil.dirUp) {
            candidates.addElement(new Integer(0));
        }
        if (tileY < GameCanvas.mapData.length - 1 && isWalkable(tileY + 1, tileX) && blocker[0] != GraphicsUtil.dirDown) {
            candidates.addElement(new Integer(1));
        }
        if (tileX > 0 && isWalkable(tileY, tileX - 1) && blocker[0] != GraphicsUtil.dirLeft) {
            candidates.addElement(new Integer(2));
        }
        if (tileX < GameCanvas.mapData[0].length - 1 && isWalkable(tileY, tileX + 1) && blocker[0] != GraphicsUtil.dirRight) {
            candidates.addElement(new Integer(3));
        }
        if (candidates.size() > 0) {
            // Picks one candidate at random; the index is then turned into a facing and a frame of
            // 4 plus the index.
            byte pick = (byte) GraphicsUtil.randomRange(0, candidates.size() - 1);
            byte dirIndex = (byte) ((Integer) candidates.elementAt(pick)).intValue();
            setFacing(facingOf(dirIndex), (byte) (dirIndex + 4));
            // The chosen cell was checked walkable above, so findOpenDirection returns a nonzero
            // code and limits reset to the current corner.
            setLimitsFromTile(findOpenDirection());
            candidates.removeElementAt(pick);
            moveDone = 0;
        }
    }

    /**
     * Same priority as chaseHeroWithLeaps, except a blocked neighbour is never accepted.
     */
    private void chaseHero() {
        int dirIndex = -1;
        int dir = 0;
        byte[] blocker = findBlocker();
        int targetY = GameCanvas.hero.tileY;
        int targetX = GameCanvas.hero.tileX;
        if (targetY < tileY - 1 && tileY > 0 && isWalkable(tileY - 1, tileX) && blocker[0] != GraphicsUtil.dirUp) {
            dirIndex = 0;
            dir = 2;
        } else if (targetY > tileY + 1 && tileY < GameCanvas.mapData.length - 1 && isWalkable(tileY + 1, tileX) && blocker[0] != GraphicsUtil.dirDown) {
            dirIndex = 1;
            dir = 8;
        } else if (targetX < tileX - 1 && tileX > 0 && isWalkable(tileY, tileX - 1) && blocker[0] != GraphicsUtil.dirLeft) {
            dirIndex = 2;
            dir = 4;
        } else if (targetX > tileX + 1 && tileX < GameCanvas.mapData[0].length - 1 && isWalkable(tileY, tileX + 1) && blocker[0] != GraphicsUtil.dirRight) {
            dirIndex = 3;
            dir = 6;
        }

        if (dirIndex >= 0) {
            setFacing(facingOf(dirIndex), (byte) (dirIndex + 4));
            setLimitsFromTile((byte) dir);
            moveDone = 0;
        } else {
            chooseRandomTurn();
        }
    }

    /**
     * prevFrame changes only when the frame really changes; finishMove reads it.
     */
    public final void setFacing(byte facing, byte frame) {
        this.facing = facing;
        if (this.frame != frame) {
            prevFrame = this.frame;
            this.frame = frame;
        }
    }

    /**
     * Index order 0 to 3 is up, down, left, right, matching chooseRandomTurn and the chase
     * methods; other indices give -1.
     */
    private static byte facingOf(int index) {
        byte dir = -1;
        if (index == 0) {
            dir = GraphicsUtil.dirUp;
        } else if (index == 1) {
            dir = GraphicsUtil.dirDown;
        } else if (index == 2) {
            dir = GraphicsUtil.dirLeft;
        } else if (index == 3) {
            dir = GraphicsUtil.dirRight;
        }
        return dir;
    }

    /**
     * phase is zeroed only on a real change into stateHit, while tickCount is zeroed on every call
     * ending in stateMove, stateSlide or stateIdle, changed or not.
     */
    public void setStateAndFrame(byte state, byte frame) {
        if (this.state != state) {
            this.state = state;
            if (this.state == GraphicsUtil.stateHit) {
                phase = 0;
            }
        }
        if (this.state == GraphicsUtil.stateMove || this.state == GraphicsUtil.stateSlide) {
            tickCount = 0;
        } else if (this.state == GraphicsUtil.stateIdle) {
            tickCount = 0;
        }

        if (this.frame != frame) {
            prevFrame = this.frame;
            this.frame = frame;
        }
    }

    public final void setPhase(byte phase) {
        this.phase = phase;
    }

    /**
     * Called from applyMove at the start of each step. Mode 1 handles pushing and hero kills, mode
     * 2 runs the AI step counters, other modes do nothing.
     */
    public final void updateBehaviour() {
        if (mode == 1) {
            if (canPush == 1) {
                // actionType 4: pushesLeft falls only while pushLimit is 0, raising moveDone at 0;
                // any pushLimit below 4 kills an overlapping hero.
                if (actionType == 4) {

                    if (pushLimit == 0) {
                        pushesLeft--;
                        if (pushesLeft == 0) {
                            moveDone = 1;
                        }
                    }
                    if (pushLimit < 4 && collidesWith(GameCanvas.hero) == 0) {
                        GameCanvas.hero.die();
                    }
                } else if (actionType == 3) {
                    // actionType 3: each step costs a push and a pixel of speed; from 3 pushes and
                    // speed 8 the third step leaves 0 and 5 and raises moveDone.
                    pushesLeft--;
                    speed--;
                    if (pushesLeft == 0) {
                        moveDone = 1;
                    }
                } else if (actionType == 1 && speed < 14 && collidesWith(GameCanvas.hero) == 0) {
                    // actionType 1 kills an overlapping hero only while speed is below 14.
                    GameCanvas.hero.die();
                }
            }
        } else if (mode == 2) {
            byte[] blocker;
            // Counters run only when findBlocker's second entry is negative; its side effects
            // happen regardless.
            if ((blocker = findBlocker())[1] < 0) {
                if (behaviour == 3) {
                    if (cooldown > 0) {
                        cooldown--;
                    } else {
                        moveDone = 1;
                    }
                } else if (behaviour == 2) {
                    if (state == GraphicsUtil.stateMove) {
                        int inLine;
                        if (facing == GraphicsUtil.dirUp) {
                            // inLine is 1 when the hero is straight ahead of the cell just left,
                            // on the same column or row.
                            inLine = GameCanvas.hero.tileY < prevTileY && GameCanvas.hero.tileX == prevTileX ? 1 : 0;
                        } else if (facing == GraphicsUtil.dirDown) {
                            inLine = GameCanvas.hero.tileY > prevTileY && GameCanvas.hero.tileX == prevTileX ? 1 : 0;
                        } else if (facing == GraphicsUtil.dirLeft) {
                            inLine = GameCanvas.hero.tileX < prevTileX && GameCanvas.hero.tileY == prevTileY ? 1 : 0;
                        } else {
                            inLine = 0;
                            if (facing == GraphicsUtil.dirRight) {
                                inLine = GameCanvas.hero.tileX > prevTileX && GameCanvas.hero.tileY == prevTileY ? 1 : 0;
                            }
                        }
                        if (inLine != 0) {
                            stuckCount ++;
                        } else {
                            stuckCount = 0;
                        }
                        // Two steps in a row with the hero in line switch to stateLeap with frame
                        // + 8; a step without resets the count.
                        if (stuckCount >= 2) {
                            setStateAndFrame(GraphicsUtil.stateLeap, (byte) (frame + 8));
                        }
                        // With the reload of 3, moveDone rises every fourth step: at 0 it reloads
                        // and rises, then 3, 2 and 1 count down with moveDone 0.
                        if (cooldown > 0) {
                            moveDone = 0;
                            cooldown--;
                        } else {
                            cooldown = 3;
                            moveDone = 1;
                        }
                    }
                } else if (behaviour == 4) {
                    // Same cycle with a reload of 2, so moveDone rises every third step. Behaviour
                    // 3 has no reload and raises moveDone on every step once at 0.
                    if (cooldown > 0) {
                        moveDone = 0;
                        cooldown --;
                    } else {
                        cooldown = 2;
                        moveDone = 1;
                    }
                }
            }
        }
    }

    /**
     * Scans layers[3] for creatures of another ownerId and returns {direction, ownerId} for the
     * first found, else {-1, -1}; list order decides which wins. Sharing a cell reverses the
     * sprite, and a creature one or two cells ahead raises moveDone.
     */
    private byte[] findBlocker() {
        byte[] dir = new byte[2];
        for (int i = 0; i < GameCanvas.layers[3].size(); ++i) {
            Creature enemy;
            if ((enemy = (Creature) GameCanvas.layers[3].elementAt(i)).ownerId != this.ownerId) {
                // Same cell: the frame becomes the walk frame of the opposite direction (up gets
                // 5, left 7), facing is negated and the result is {old facing, 0}.
                if (this.tileY == enemy.tileY && this.tileX == enemy.tileX) {
                    dir[1] = 0;
                    dir[0] = this.facing;
                    if (this.facing == GraphicsUtil.dirUp) {
                        this.frame = 5;
                    } else if (this.facing == GraphicsUtil.dirDown) {
                        this.frame = 4;
                    } else if (this.facing == GraphicsUtil.dirLeft) {
                        this.frame = 7;
                    } else if (this.facing == GraphicsUtil.dirRight) {
                        this.frame = 6;
                    }
                    // The frame is already written, so setFacing leaves prevFrame alone.
                    setFacing((byte) (-this.facing), this.frame);

                    return dir;
                }
                // Ahead means the same column or row, one or two cells along the facing: facing up
                // at row 7, col 4 is blocked by a creature at row 6 or 5, col 4.
                if (this.facing == GraphicsUtil.dirUp) {
                    if (this.tileY - 2 == enemy.tileY || this.tileY - 1 == enemy.tileY) {
                        if (this.tileX == enemy.tileX) {
                            moveDone = 1;
                            dir[1] = enemy.ownerId;
                            dir[0] = this.facing;
                            return dir;
                        }
                    }
                } else if (this.facing == GraphicsUtil.dirDown) {
                    if (this.tileY + 2 == enemy.tileY || this.tileY + 1 == enemy.tileY) {
                        if (this.tileX == enemy.tileX) {
                            moveDone = 1;
                            dir[1] = enemy.ownerId;
                            dir[0] = this.facing;
                            return dir;
                        }
                    }
                } else if (this.facing == GraphicsUtil.dirLeft) {
                    if (this.tileY == enemy.tileY) {
                        if (this.tileX - 1 == enemy.tileX || this.tileX - 2 == enemy.tileX) {
                            moveDone = 1;
                            dir[1] = enemy.ownerId;
                            dir[0] = this.facing;
                            return dir;
                        }
                    }
                } else if (this.facing == GraphicsUtil.dirRight) {
                    if (this.tileY == enemy.tileY) {
                        if (this.tileX + 1 == enemy.tileX || this.tileX + 2 == enemy.tileX) {
                            moveDone = 1;
                            dir[1] = enemy.ownerId;
                            dir[0] = this.facing;
                            return dir;
                        }
                    }
                }
            }
        }
        dir[0] = -1;
        dir[1] = -1;
        return dir;
    }

    /**
     * The Piece object and the map cell are written together, so collision lookups and the object
     * list agree.
     */
    public final void placeTileObject() {
        // The map keeps only the low byte of tileCode; the Piece gets the full int.
        GameCanvas.layers[0].addElement(new Piece(tileCode, frameWidth, frameHeight, pixelX, pixelY, tileY, tileX));
        GameCanvas.mapData[tileY][tileX] = (byte) tileCode;
    }

    /**
     * Glyphs come from GameCanvas.imageBanks[4] and are centred (TOP|HCENTER = 17). Only 10 is split into
     * two digits, 10 pixels apart, so other values must be single digits.
     */
    public static void drawNumber(Graphics g, int number, int x, int y) {
        // 10 is drawn as glyph 1 at x - 5 and glyph 0 at x + 5.
        if (number == 10) {
            g.drawImage(GameCanvas.imageBanks[4][number / 10], x - 5, y, 17);
            g.drawImage(GameCanvas.imageBanks[4][number % 10], x + 5, y, 17);
        } else {
            g.drawImage(GameCanvas.imageBanks[4][number], x, y, 17);
        }
    }

    /**
     * True from showNumber until the eleventh fadeNumber call.
     */
    public boolean numberVisible = false;

    private byte numberFrame = 0;

    private int numberOffsetY = 0;

    private int numberValue = 0;

    /**
     * Restarts the popup at its base position even when one is already showing.
     */
    public final void showNumber(int number) {
        this.numberVisible = true;
        this.numberValue = number;
        numberFrame = 0;
        numberOffsetY = 0;
    }

    /**
     * Draws digits from imageBanks[14], lifted by numberOffsetY. Values of 100 and up get glyphs
     * at x - 7, x and x + 8 (256 gives 2, 5, 6); smaller values always get two, so 7 shows as 0
     * then 7.
     */
    public final void drawNumberPopup(Graphics g, int x, int y) {
        if (this.numberVisible) {
            if (this.numberValue >= 100) {
                g.drawImage(GameCanvas.imageBanks[14][this.numberValue / 100], x - 7, y + this.numberOffsetY, 17);
                g.drawImage(GameCanvas.imageBanks[14][this.numberValue % 100 / 10], x, y + this.numberOffsetY, 17);
                g.drawImage(GameCanvas.imageBanks[14][this.numberValue % 10], x + 8, y + this.numberOffsetY, 17);
            } else {
                g.drawImage(GameCanvas.imageBanks[14][this.numberValue / 10], x - 5, y + this.numberOffsetY, 17);
                g.drawImage(GameCanvas.imageBanks[14][this.numberValue % 10], x + 5, y + this.numberOffsetY, 17);
            }
        }
    }

    /**
     * Each call lifts the popup 3 pixels; the eleventh call, at offset -33, hides it and resets
     * the frame count.
     */
    public final void fadeNumber() {
        if (numberVisible) {
            numberOffsetY -= 3;
            if (++numberFrame > 10) {
                numberFrame = 0;
                numberVisible = false;
            }
        }
    }

    public byte stateTimer = 0;

    private byte pulseFrame;

    /**
     * Stacks glyphs 0 and 1 of imageBanks[2] with an animated glyph 2 to 5 above; the animation
     * advances on every draw, so its speed follows the paint rate. Nothing is drawn when the bank
     * is null.
     */
    public final void drawPulseIcon(Graphics g, int x, int y) {
        if (GameCanvas.imageBanks[2] != null) {
            g.drawImage(GameCanvas.imageBanks[2][0], x, y - 6, 17);
            g.drawImage(GameCanvas.imageBanks[2][1], x, y - 15, 17);
            g.drawImage(GameCanvas.imageBanks[2][2 + pulseFrame], x, y - 17, 17);
            pulseFrame = (byte) ((pulseFrame + 1) % 4);
        }
    }

    private byte flashFrame;

    /**
     * Cycles glyphs 13, 14 and 15 of imageBanks[2], one per draw.
     */
    public final void drawFlashIcon(Graphics g, int x, int y) {
        if (GameCanvas.imageBanks[2] != null) {
            g.drawImage(GameCanvas.imageBanks[2][13 + flashFrame], x, y, 17);
            flashFrame = (byte) ((flashFrame + 1) % 3);
        }
    }

    /**
     * x is the row (first mapData index) and y the column. Returns {kind, code, row, col}: kind 1
     * for codes 23 to 27, kind 2 for 34 to 42, else kind 0 with the rest left 0; code 36 at row 4,
     * col 9 gives {2, 36, 4, 9}.
     */
    public static int[] probeTileItem(int x, int y) {
        int[] tileInfo = new int[4];
        byte tile = GameCanvas.mapData[x][y];
        if (tile > 22 && tile < 28) {
            tileInfo[0] = 1;
            tileInfo[1] = tile;
            tileInfo[2] = x;
            tileInfo[3] = y;
        } else if (tile > 33 && tile < 43) {
            tileInfo[0] = 2;
            tileInfo[1] = tile;
            tileInfo[2] = x;
            tileInfo[3] = y;
        } else {
            tileInfo[0] = 0;
        }
        return tileInfo;
    }

    private static boolean isSlideTile(int row, int col) {
        // Border cells never count. A true result therefore guarantees that all four neighbours
        // are inside the map, which getSlideDirection relies on through short-circuit evaluation.
        if (row > 0 && col > 0 && row < GameCanvas.mapData.length - 1 && col < GameCanvas.mapData[row].length - 1) {
            if (GameCanvas.mapData[row][col] >= 29 && GameCanvas.mapData[row][col] <= 32) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tests the cell just left: if it is a slide tile (codes 29 to 32, off the border) and the
     * cell past it in the facing is walkable, applyMove starts a step from the current tile and
     * the sprite enters stateSlide.
     */
    public final void trySlide() {
        if (facing == GraphicsUtil.dirUp) {
            if (isSlideTile(prevTileY, prevTileX)) {
                if (isWalkable(prevTileY - 1, prevTileX)) {
                    applyMove((byte) 2);
                    // Slide frames are the direction index plus 8 per variant: up 0, down 1, left
                    // 2, right 3, so variant 1 facing left gives 10.
                    setStateAndFrame(GraphicsUtil.stateSlide, (byte) (8 * variant));
                }
            }
        } else if (facing == GraphicsUtil.dirDown) {
            if (isSlideTile(prevTileY, prevTileX)) {
                if (isWalkable(prevTileY + 1, prevTileX)) {
                    applyMove((byte) 8);
                    setStateAndFrame(GraphicsUtil.stateSlide, (byte) (1 + 8 * variant));
                }
            }
        } else if (facing == GraphicsUtil.dirLeft) {
            if (isSlideTile(prevTileY, prevTileX)) {
                if (isWalkable(prevTileY, prevTileX - 1)) {
                    applyMove((byte) 4);
                    setStateAndFrame(GraphicsUtil.stateSlide, (byte) (2 + 8 * variant));
                }
            }
        } else if (facing == GraphicsUtil.dirRight) {
            if (isSlideTile(prevTileY, prevTileX)) {
                if (isWalkable(prevTileY, prevTileX + 1)) {
                    applyMove((byte) 6);
                    setStateAndFrame(GraphicsUtil.stateSlide, (byte) (3 + 8 * variant));
                }
            }
        }
    }

    /**
     * Returns the facing's code when standing on a slide tile and the next cell is another slide
     * tile or a walkable non-boulder cell; otherwise 0.
     */
    public final byte getSlideDirection() {
        if (facing == GraphicsUtil.dirUp) {
            if (isSlideTile(tileY, tileX) && (isSlideTile(tileY - 1, tileX) || (isWalkable(tileY - 1, tileX) && !isBoulder(tileY - 1, tileX)))) {
                return 2;
            }
        } else if (facing == GraphicsUtil.dirDown) {
            if (isSlideTile(tileY, tileX) && (isSlideTile(tileY + 1, tileX) || (isWalkable(tileY + 1, tileX) && !isBoulder(tileY + 1, tileX)))) {
                return 8;
            }
        } else if (facing == GraphicsUtil.dirLeft) {
            if (isSlideTile(tileY, tileX) && (isSlideTile(tileY, tileX - 1) || (isWalkable(tileY, tileX - 1) && !isBoulder(tileY, tileX - 1)))) {
                return 4;
            }
        } else if (facing == GraphicsUtil.dirRight) {
            if (isSlideTile(tileY, tileX) && (isSlideTile(tileY, tileX + 1) || (isWalkable(tileY, tileX + 1) && !isBoulder(tileY, tileX + 1)))) {
                return 6;
            }
        }
        return 0;
    }

    /**
     * Both rows hold 48 entries.
     */
    public byte[][] trapFrames = {{42, 42, 51, 51, 52, 52, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 53, 52, 52, 51, 51, 42, 42}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 48, 48, 49, 49, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 49, 49, 48, 48, -1, -1, -1, -1, -1, -1, -1, -1}};

    /**
     * Sets the state directly, skipping setStateAndFrame, so tickCount, phase and frames are left
     * as they were.
     */
    public final void enterTriggeredState() {
        this.state = GraphicsUtil.stateTriggered;
        this.stateTimer = 0;
    }

    /**
     * Like enterTriggeredState it writes the state directly, so tickCount, phase and frame keep
     * their values; only stateTimer restarts.
     */
    public final void resetState() {
        this.state = GraphicsUtil.stateIdle;
        this.stateTimer = 0;
    }
}
