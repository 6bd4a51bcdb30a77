/*
 * Moves a creature across the shared tile map and decides when its contact kills the hero. update
 * runs once per tick: it syncs the animation to frame, then acts by state, walking through
 * moveAlongFacing and stepBy, running and landing a hop, counting down the stunned and idle
 * timers, or sliding while grabbed. steer takes a facing and a tile and picks a side step, a
 * reverse step or an eight-way hop; beginStep and hopToFreeTile store the hop target in limits.
 * Hop targets are reserved by writing 100 into GameCanvas.mapData with the old value kept in
 * savedTile, and finishMove or the stunned countdown puts it back.
 */
package Control;

import javax.microedition.lcdui.Graphics;

public final class Creature extends Sprite {
    /**
     * Per-frame (width, height) in pixels, indexed by frame; paint uses it to centre the image and
     * align its bottom.
     */
    public byte[][] frameSizes = null;
    // Vertical offsets for the hop animation
    private byte[] bounceOffsets = new byte[]{-5, -10, -15, -23, -30, -23, -15, -5, 0};
    /**
     * Indexes both bounceOffsets and shadowFrames, so both arrays need the same length (9) and this
     * must stay within 0..8.
     */
    private byte frameIndex = 0;
    // Which shadow frame to show for each hop step
    private byte[] shadowFrames = new byte[]{0, 0, 1, 1, 2, 2, 1, 1, 0};
    /**
     * Eight (dy, dx) pairs that hopToFreeTile tries in order: two tiles up, down, left and right, then
     * the four diagonals. hopFrames and hopFacings are indexed by the pair number, so all
     * three arrays must stay in step.
     */
    private byte[] stepOffsets = new byte[]{-2, 0, 2, 0, 0, -2, 0, 2, -1, -1, -1, 1, 1, -1, 1, 1};
    /**
     * Resting frame after a stun is this value minus 4, so diagonal hops come back as frame 6 or
     * 7.
     */
    private byte[] hopFrames = new byte[]{8, 9, 10, 11, 10, 11, 10, 11};
    private byte[] hopFacings = new byte[]{GraphicsUtil.dirUp, GraphicsUtil.dirDown, GraphicsUtil.dirLeft, GraphicsUtil.dirRight, GraphicsUtil.diagonalUpLeft, GraphicsUtil.diagonalUpRight, GraphicsUtil.diagonalDownLeft, GraphicsUtil.diagonalDownRight};
    /**
     * Pixels moved this tick, recomputed on every moveAlongFacing call.
     */
    private int stepPixels = 0;

    /**
     * Starts in stateMove with frame 5, with the previous tile equal to the current one. The
     * hit box is a 30x15 area inset 5 pixels, covering the top half of the 40x40 frame.
     */
    public Creature(byte behaviour, int tileY, int tileX, byte[][] frameSizes, short[][] frameData, short[][] animations, byte ownerId) {
        this.lastAction = 0;
        this.mode = 2;
        this.tileY = tileY;
        this.tileX = tileX;
        // The previous tile starts on the spawn cell, so steer and Blast, which read prevTile, see
        // where the creature stands.
        this.prevTileY = this.tileY;
        this.prevTileX = this.tileX;
        this.frameWidth = 40;
        this.frameHeight = 40;
        this.behaviour = behaviour;
        this.ownerId = ownerId;
        this.frameSizes = frameSizes;
        this.setViewport(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
        this.setFrameData(frameData, animations);
        this.speed = 2;
        this.setTilePosition(this.tileY, this.tileX);
        this.setStateAndFrame(GraphicsUtil.stateMove, (byte) 5);
        this.chooseRandomTurn();
        this.setFrameSize(0, 0, this.frameWidth, this.frameHeight);
        this.setHitBox(5, 5, this.frameWidth - 10, (this.frameHeight / 2) - 5);
    }

    /**
     * Ignored while a hop is running. Relative to the direction opposite facing, it tries these in
     * order: straight on, if walkable and not the hero's tile; then the two sides, if walkable and
     * free of boulders; then back; and finally the eight-way search in hopToFreeTile.
     */
    public final void steer(byte facing, int targetY, int targetX) {
        // A running hop keeps its target in limits; any step chosen here would overwrite it.
        if (this.state == GraphicsUtil.stateHop) {
            return;
        }
        // Negating facing gives the direction that every test below works from.
        final int reversed = -facing;
        final int tileW = GameCanvas.tileW;
        final int tileH = GameCanvas.tileH;

        // Snap the axis across the reversed direction onto the given tile and refresh prevTile
        // from the snapped pixel, so the side checks use an exact row or column.
        if (reversed == GraphicsUtil.dirUp || reversed == GraphicsUtil.dirDown) {
            this.pixelX = targetX * tileW;
            this.prevTileX = this.pixelX / tileW;
        } else if (reversed == GraphicsUtil.dirLeft || reversed == GraphicsUtil.dirRight) {
            this.pixelY = targetY * tileH;
            this.prevTileY = this.pixelY / tileH;
        }

        // Attempt to step in the opposite direction
        if (reversed == GraphicsUtil.dirUp) {
            // Going straight needs a walkable cell without the hero; boulders are not tested here,
            // while the side and back steps test boulders but not the hero.
            if (this.isWalkable(this.prevTileY - 1, this.prevTileX) && isHeroTile(this.prevTileY - 1, this.prevTileX) == 0) {
                this.beginStep(GraphicsUtil.dirUp, GraphicsUtil.dirUp, targetY, targetX);
            } else {
                if (this.isWalkable(this.prevTileY, this.prevTileX - 1) && !isBoulder(this.prevTileY, this.prevTileX - 1)) {
                    this.beginStep(GraphicsUtil.dirUp, GraphicsUtil.dirLeft, targetY, targetX);
                    return;
                }
                if (this.isWalkable(this.prevTileY, this.prevTileX + 1) && !isBoulder(this.prevTileY, this.prevTileX + 1)) {
                    this.beginStep(GraphicsUtil.dirUp, GraphicsUtil.dirRight, targetY, targetX);
                    return;
                }
                // Going back from this branch needs the current tile and the two below it walkable
                // and boulder-free; the down, left and right branches check only the current tile
                // and the one behind it.
                if (this.isWalkable(this.prevTileY, this.prevTileX) && !isBoulder(this.prevTileY, this.prevTileX)
                        && this.isWalkable(this.prevTileY + 1, this.prevTileX) && !isBoulder(this.prevTileY + 1, this.prevTileX)
                        && this.isWalkable(this.prevTileY + 2, this.prevTileX) && !isBoulder(this.prevTileY + 2, this.prevTileX)) {
                    this.beginStep(GraphicsUtil.dirUp, GraphicsUtil.dirDown, targetY, targetX);
                    return;
                }
                // hopToFreeTile receives tileW and tileH as its pixel scale for x and y.
                this.hopToFreeTile(tileW, tileH);
                return;
            }
        } else if (reversed == GraphicsUtil.dirDown) {
            if (this.isWalkable(this.prevTileY + 1, this.prevTileX) && isHeroTile(this.prevTileY + 1, this.prevTileX) == 0) {
                this.beginStep(GraphicsUtil.dirDown, GraphicsUtil.dirDown, targetY, targetX);
            } else {
                if (this.isWalkable(this.prevTileY, this.prevTileX - 1) && !isBoulder(this.prevTileY, this.prevTileX - 1)) {
                    this.beginStep(GraphicsUtil.dirDown, GraphicsUtil.dirLeft, targetY, targetX);
                    return;
                }
                if (this.isWalkable(this.prevTileY, this.prevTileX + 1) && !isBoulder(this.prevTileY, this.prevTileX + 1)) {
                    this.beginStep(GraphicsUtil.dirDown, GraphicsUtil.dirRight, targetY, targetX);
                    return;
                }
                // Inverted form of the back-step test: any blocked cell sends the creature to
                // hopToFreeTile, otherwise it steps back.
                if (!this.isWalkable(this.prevTileY, this.prevTileX) || isBoulder(this.prevTileY, this.prevTileX)
                        || !this.isWalkable(this.prevTileY - 1, this.prevTileX) || isBoulder(this.prevTileY - 1, this.prevTileX)) {
                    this.hopToFreeTile(tileW, tileH);
                    return;
                }
                this.beginStep(GraphicsUtil.dirDown, GraphicsUtil.dirUp, targetY, targetX);
                return;
            }
        } else if (reversed == GraphicsUtil.dirLeft) {
            if (this.isWalkable(this.prevTileY, this.prevTileX - 1) && isHeroTile(this.prevTileY, this.prevTileX - 1) == 0) {
                this.beginStep(GraphicsUtil.dirLeft, GraphicsUtil.dirLeft, targetY, targetX);
            } else {
                if (this.isWalkable(this.prevTileY - 1, this.prevTileX) && !isBoulder(this.prevTileY - 1, this.prevTileX)) {
                    this.beginStep(GraphicsUtil.dirLeft, GraphicsUtil.dirUp, targetY, targetX);
                    return;
                }
                if (this.isWalkable(this.prevTileY + 1, this.prevTileX) && !isBoulder(this.prevTileY + 1, this.prevTileX)) {
                    this.beginStep(GraphicsUtil.dirLeft, GraphicsUtil.dirDown, targetY, targetX);
                    return;
                }
                if (!this.isWalkable(this.prevTileY, this.prevTileX) || isBoulder(this.prevTileY, this.prevTileX)
                        || !this.isWalkable(this.prevTileY, this.prevTileX + 1) || isBoulder(this.prevTileY, this.prevTileX + 1)) {
                    this.hopToFreeTile(tileW, tileH);
                    return;
                }
                this.beginStep(GraphicsUtil.dirLeft, GraphicsUtil.dirRight, targetY, targetX);
                return;
            }
        } else if (reversed == GraphicsUtil.dirRight) {
            if (this.isWalkable(this.prevTileY, this.prevTileX + 1) && isHeroTile(this.prevTileY, this.prevTileX + 1) == 0) {
                this.beginStep(GraphicsUtil.dirRight, GraphicsUtil.dirRight, targetY, targetX);
            } else {
                if (this.isWalkable(this.prevTileY - 1, this.prevTileX) && !isBoulder(this.prevTileY - 1, this.prevTileX)) {
                    this.beginStep(GraphicsUtil.dirRight, GraphicsUtil.dirUp, targetY, targetX);
                    return;
                }
                if (this.isWalkable(this.prevTileY + 1, this.prevTileX) && !isBoulder(this.prevTileY + 1, this.prevTileX)) {
                    this.beginStep(GraphicsUtil.dirRight, GraphicsUtil.dirDown, targetY, targetX);
                    return;
                }
                if (!this.isWalkable(this.prevTileY, this.prevTileX) || isBoulder(this.prevTileY, this.prevTileX)
                        || !this.isWalkable(this.prevTileY, this.prevTileX - 1) || isBoulder(this.prevTileY, this.prevTileX - 1)) {
                    this.hopToFreeTile(tileW, tileH);
                    return;
                }
                this.beginStep(GraphicsUtil.dirRight, GraphicsUtil.dirLeft, targetY, targetX);
            }
        }
    }

    /**
     * fromFacing is the direction being left and hopFacing is the hop direction. Hop frames 8-11 match
     * the four directions, and update later subtracts 4 from them for the resting frame.
     */
    private void beginStep(int fromFacing, int hopFacing, int targetY, int targetX) {
        final int tileW = GameCanvas.tileW;
        final int tileH = GameCanvas.tileH;

        // Snap the coordinate across the old fromFacing to the grid
        if ((fromFacing == GraphicsUtil.dirUp || fromFacing == GraphicsUtil.dirDown)) {
            pixelX = targetX * tileW;
            this.prevTileX = pixelX / tileW;
        } else if (fromFacing == GraphicsUtil.dirLeft || fromFacing == GraphicsUtil.dirRight) {
            pixelY = targetY * tileH;
            this.prevTileY = pixelY / tileH;
        }

        // finishMove has to run before limits are written, because it zeroes limits and returns
        // any earlier reservation to the map before a new one overwrites savedTile.
        if (hopFacing == GraphicsUtil.dirUp) {
            finishMove();
            // limits holds the destination's pixel corner, x in [0] and y in [1]. Example:
            // prevTile (4, 6) with 16-pixel tiles gives limits (96, 48) for an up hop.
            limits[1] = (prevTileY - 1) * tileH;
            limits[0] = prevTileX * tileW;
            // Only a walkable destination gets the 100 marker; the hop state is set either way.
            if (isWalkable(prevTileY - 1, prevTileX)) {
                savedTile = GameCanvas.mapData[prevTileY - 1][prevTileX];
                GameCanvas.mapData[prevTileY - 1][prevTileX] = 100;
            }
            setStateAndFrame(GraphicsUtil.stateHop, (byte) 8);
            setFacing(GraphicsUtil.dirUp, (byte) 8);
        } else if (hopFacing == GraphicsUtil.dirDown) {
            finishMove();
            limits[1] = (prevTileY + 1) * tileH;
            limits[0] = prevTileX * tileW;
            if (isWalkable(prevTileY + 1, prevTileX)) {
                savedTile = GameCanvas.mapData[prevTileY + 1][prevTileX];
                GameCanvas.mapData[prevTileY + 1][prevTileX] = 100;
            }
            setStateAndFrame(GraphicsUtil.stateHop, (byte) 9);
            setFacing(GraphicsUtil.dirDown, (byte) 9);
        } else if (hopFacing == GraphicsUtil.dirLeft) {
            finishMove();
            limits[1] = prevTileY * tileH;
            limits[0] = (prevTileX - 1) * tileW;
            if (isWalkable(prevTileY, prevTileX - 1)) {
                savedTile = GameCanvas.mapData[prevTileY][prevTileX - 1];
                GameCanvas.mapData[prevTileY][prevTileX - 1] = 100;
            }
            setStateAndFrame(GraphicsUtil.stateHop, (byte) 10);
            setFacing(GraphicsUtil.dirLeft, (byte) 10);
        } else if (hopFacing == GraphicsUtil.dirRight) {
            finishMove();
            limits[1] = prevTileY * tileH;
            limits[0] = (prevTileX + 1) * tileW;
            if (isWalkable(prevTileY, prevTileX + 1)) {
                savedTile = GameCanvas.mapData[prevTileY][prevTileX + 1];
                GameCanvas.mapData[prevTileY][prevTileX + 1] = 100;
            }
            setStateAndFrame(GraphicsUtil.stateHop, (byte) 11);
            setFacing(GraphicsUtil.dirRight, (byte) 11);
        }
    }

    /**
     * Searches from tileY/tileX as they stand before finishMove runs. The first pair that is
     * inside the map, walkable and not the hero's tile wins; from tile (5, 5) the first try is (3,
     * 5), giving hop frame 8 facing up. If none qualifies nothing changes, and the creature keeps
     * its current state.
     */
    private void hopToFreeTile(int tileW, int tileH) {
        for (int s = 0; s < stepOffsets.length / 2; s++) {
            int tryY = tileY + stepOffsets[(s << 1)];
            int tryX = tileX + stepOffsets[(s << 1) + 1];
            // Bounds are tested first, so an out-of-range row or column never reaches isWalkable
            // or mapData.
            if (tryY >= 0 && tryX >= 0
                    && tryY < GameCanvas.mapData.length
                    && tryX < GameCanvas.mapData[0].length
                    && isWalkable(tryY, tryX) && isHeroTile(tryY, tryX) == 0) {
                this.finishMove();

                this.limits[1] = tryY * tileH;
                this.limits[0] = tryX * tileW;

                if (this.isWalkable(tryY, tryX)) {
                    this.savedTile = GameCanvas.mapData[tryY][tryX];
                    GameCanvas.mapData[tryY][tryX] = 100;
                }

                this.setStateAndFrame(GraphicsUtil.stateHop, hopFrames[s]);
                this.setFacing(hopFacings[s], hopFrames[s]);
                return;
            }
        }
    }

    /**
     * Returns 1 when (row, col) is the hero's current tileY/tileX, else 0; callers compare the
     * result with 0.
     */
    private static byte isHeroTile(int row, int col) {
        byte hit = 0;
        if (row == GameCanvas.hero.tileY && col == GameCanvas.hero.tileX) {
            hit = 1;
        }
        return hit;
    }

    /**
     * Commits the tile by integer division of the pixel position; for example pixelX 100 with
     * tileW 16 gives column 6. A 100 marker on that tile gets savedTile back. The pixel position
     * must lie inside the map, or the array access fails. Zeroed limits leave no hop target until
     * a caller sets new ones.
     */
    private void finishMove() {
        int tileW = GameCanvas.tileW;
        int tileH = GameCanvas.tileH;
        this.tileX = this.pixelX / tileW;
        this.tileY = this.pixelY / tileH;

        if (GameCanvas.mapData[this.tileY][this.tileX] == 100) {
            GameCanvas.mapData[this.tileY][this.tileX] = this.savedTile;
        }

        this.limits[0] = 0;
        this.limits[1] = 0;
    }

    /**
     * prevFrame changes only when the frame really changes, so setting the same frame twice keeps
     * the older prevFrame. counter is reset on every call, which restarts the stunned and grab
     * timers.
     */
    public final void setStateAndFrame(byte state, byte frame) {
        if (this.state != state) {
            this.state = state;
        }

        if (this.frame != frame) {
            this.prevFrame = this.frame;
            this.frame = frame;
        }

        this.counter = 0;
    }

    private void moveAlongFacing() {
        // Hops and leaps move at twice speed: with speed 2, that is 4 pixels per tick.
        if (this.state == GraphicsUtil.stateHop || this.state == GraphicsUtil.stateLeap) {
            this.stepPixels = this.speed << 1;
        } else {
            this.stepPixels = this.speed;
        }

        // A facing that matches none of the four cardinal constants moves nothing here; update's
        // per-axis correction after the bounce brings such a hop to its target.
        if (this.facing == GraphicsUtil.dirUp) {
            this.stepBy(0, -this.stepPixels);
        } else if (this.facing == GraphicsUtil.dirDown) {
            this.stepBy(0, this.stepPixels);
        } else if (this.facing == GraphicsUtil.dirLeft) {
            this.stepBy(-this.stepPixels, 0);
        } else if (this.facing == GraphicsUtil.dirRight) {
            this.stepBy(this.stepPixels, 0);
        }
    }

    /**
     * Adds the delta, then handles passing the end of the current step along facing. For walking
     * and leaping, a direction code is chosen and setLimitsFromTile sets the next limit; once the
     * position passes it, a positive code goes to applyMove, while zero clamps to the limit and
     * calls updateAi. During a hop the position is only clamped at the hop target.
     */
    private void stepBy(int dx, int dy) {
        this.pixelX += dx;
        this.pixelY += dy;
        byte dir = 0;
        if (this.state != GraphicsUtil.stateHop && this.state != GraphicsUtil.stateLeap) {
            dir = this.findOpenDirection();
            // A nonzero moveDone forces the clamp-and-updateAi path when the limit is reached.
            if (this.moveDone != 0) {
                dir = 0;
            }

            this.setLimitsFromTile(dir);

            if (this.facing == GraphicsUtil.dirUp) {
                if (this.pixelY <= this.limits[1]) {
                    if (dir > 0) {
                        this.applyMove(dir);
                    } else {
                        this.pixelY = this.limits[1];
                        this.updateAi();
                    }
                }
            } else if (this.facing == GraphicsUtil.dirDown) {
                if (this.pixelY >= this.limits[1]) {
                    if (dir > 0) {
                        this.applyMove(dir);
                    } else {
                        this.pixelY = this.limits[1];
                        this.updateAi();
                    }
                }
            } else if (this.facing == GraphicsUtil.dirLeft) {
                if (this.pixelX <= this.limits[0]) {
                    if (dir > 0) {
                        this.applyMove(dir);
                    } else {
                        this.pixelX = this.limits[0];
                        this.updateAi();
                    }
                }
            } else if (this.facing == GraphicsUtil.dirRight) {
                if (this.pixelX >= this.limits[0]) {
                    if (dir > 0) {
                        this.applyMove(dir);
                    } else {
                        this.pixelX = this.limits[0];
                        this.updateAi();
                    }
                }
            }

            return;
        }

        // The leap paths ignore moveDone, unlike the walking path above.
        if (this.state == GraphicsUtil.stateLeap) {
            // Behaviour 4 uses findDetour(0) in place of findOpenDirection while leaping.
            if (this.behaviour == 4) {
                dir = this.findDetour(0);
                this.setLimitsFromTile(dir);

                if (this.facing == GraphicsUtil.dirUp) {
                    if (this.pixelY <= this.limits[1]) {
                        if (dir > 0) {
                            this.applyMove(dir);
                        } else {
                            this.pixelY = this.limits[1];
                            this.updateAi();
                        }
                    }
                } else if (this.facing == GraphicsUtil.dirDown) {
                    if (this.pixelY >= this.limits[1]) {
                        if (dir > 0) {
                            this.applyMove(dir);
                        } else {
                            this.pixelY = this.limits[1];
                            this.updateAi();
                        }
                    }
                } else if (this.facing == GraphicsUtil.dirLeft) {
                    if (this.pixelX <= this.limits[0]) {
                        if (dir > 0) {
                            this.applyMove(dir);
                        } else {
                            this.pixelX = this.limits[0];
                            this.updateAi();
                        }
                    }
                } else if (this.facing == GraphicsUtil.dirRight) {
                    if (this.pixelX >= this.limits[0]) {
                        if (dir > 0) {
                            this.applyMove(dir);
                        } else {
                            this.pixelX = this.limits[0];
                            this.updateAi();
                        }
                    }
                }

                return;
            }

            dir = this.findOpenDirection();
            this.setLimitsFromTile(dir);
            if (this.facing == GraphicsUtil.dirUp) {
                if (this.pixelY <= this.limits[1]) {
                    if (dir > 0) {
                        this.applyMove(dir);
                    } else {
                        this.pixelY = this.limits[1];
                        this.updateAi();
                    }
                }
            } else if (this.facing == GraphicsUtil.dirDown) {
                if (this.pixelY >= this.limits[1]) {
                    if (dir > 0) {
                        this.applyMove(dir);
                    } else {
                        this.pixelY = this.limits[1];
                        this.updateAi();
                    }
                }
            } else if (this.facing == GraphicsUtil.dirLeft) {
                if (this.pixelX <= this.limits[0]) {
                    if (dir > 0) {
                        this.applyMove(dir);
                    } else {
                        this.pixelX = this.limits[0];
                        this.updateAi();
                    }
                }
            } else if (this.facing == GraphicsUtil.dirRight) {
                if (this.pixelX >= this.limits[0]) {
                    if (dir > 0) {
                        this.applyMove(dir);
                    } else {
                        this.pixelX = this.limits[0];
                        this.updateAi();
                    }
                }
            }

            return;
        }

        // Only hops reach here; the clamp stops the doubled steps from passing the target, so a
        // step that would overshoot by 2 pixels ends exactly on it.
        if (this.facing == GraphicsUtil.dirUp) {
            if (this.pixelY <= this.limits[1]) {
                this.pixelY = this.limits[1];
                this.setPixelPosition(this.pixelX, this.pixelY);
            }
        } else if (this.facing == GraphicsUtil.dirDown) {
            if (this.pixelY >= this.limits[1]) {
                this.pixelY = this.limits[1];
                this.setPixelPosition(this.pixelX, this.pixelY);
            }
        } else if (this.facing == GraphicsUtil.dirLeft) {
            if (this.pixelX <= this.limits[0]) {
                this.pixelX = this.limits[0];
                this.setPixelPosition(this.pixelX, this.pixelY);
            }
        } else if (this.facing == GraphicsUtil.dirRight) {
            if (this.pixelX >= this.limits[0]) {
                this.pixelX = this.limits[0];
                this.setPixelPosition(this.pixelX, this.pixelY);
            }
        }
    }

    /**
     * Landing: enters stateStunned, which update holds for 70 ticks. frameIndex resets so the
     * next hop's bounce starts at the first entry of bounceOffsets.
     */
    private void land() {
        this.setPixelPosition(this.pixelX, this.pixelY);
        this.counter = 0;
        this.frameIndex = 0;
        // state is set directly, not through setStateAndFrame, so frame keeps its hop value of 8
        // to 11 for the later frame - 4.
        this.state = GraphicsUtil.stateStunned;
    }

    /**
     * The two offsets shift map pixels to the screen. The image is centred on pixelX +
     * frameWidth/2 - 1, with its bottom at pixelY + frameHeight - 16. With frameWidth 40, pixelX
     * 80 and a 30-wide image, drawX is offset + 84 and the bottom is at pixelY + 24.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        int drawWidth = this.frameSizes[this.frame][0];
        int drawHeight = this.frameSizes[this.frame][1];
        int drawX = offsetX + (this.pixelX + this.frameWidth / 2 - 1) - drawWidth / 2;
        int drawY = offsetY + this.pixelY + this.frameHeight - 16 - drawHeight;
        // During a hop the image rises by bounceOffsets[frameIndex]; at index 4 it is drawn 30
        // pixels higher.
        if (this.state == GraphicsUtil.stateHop) {
            drawY = offsetY + this.pixelY + this.frameHeight - 16 - drawHeight + this.bounceOffsets[this.frameIndex];
        }

        // The flash icon is centred 15 pixels above the image's top edge in the hop, stunned and
        // grab states.
        if (this.state == GraphicsUtil.stateHop || this.state == GraphicsUtil.stateStunned || this.state == GraphicsUtil.stateGrab) {
            drawFlashIcon(g, drawX + drawWidth / 2, drawY - 15);
        }


        // The shadow ignores the bounce: it is centred at pixelX + frameWidth/2 and pixelY + 17,
        // taking bank 2 entries 16 to 18 by frameIndex.
        g.drawImage(GameCanvas.imageBanks[2][shadowFrames[this.frameIndex] + 16], offsetX + this.pixelX + this.frameWidth / 2, offsetY + this.pixelY + 17, 3);
        // drawAnimFrame receives the image's bottom-centre point, with behaviour passed through.
        this.drawAnimFrame(g, drawX + drawWidth / 2, drawY + drawHeight, this.behaviour);


        return;
    }

    public final void update() {
        // Keeps the animation index equal to frame, so a frame set by any state change shows from
        // this tick on.
        if (this.state == GraphicsUtil.stateIdle) {
            if (this.frame != this.getAnimIndex()) {
                this.setAnimIndex(this.frame);
            }
        } else if (this.state == GraphicsUtil.stateMove || this.state == GraphicsUtil.stateHop || this.state == GraphicsUtil.stateLeap) {
            if (this.behaviour == 4 && this.state == GraphicsUtil.stateLeap) {
                if (this.frame != this.getAnimIndex()) {
                    this.setAnimIndex(this.frame);
                }

                // While leaping, behaviour 4 sends the animation back to frame 2 when it reaches
                // its third-to-last frame, so it loops instead of running to the end.
                if (this.getAnimFrame() == this.animations[this.animIndex].length - 3) {
                    this.setAnimFrame(2);
                }
            } else if (this.frame != this.getAnimIndex()) {
                this.setAnimIndex(this.frame);
            }
        }

        // stateTicks wraps to 0 once it passes 1000.
        this.stateTicks++;
        if (this.stateTicks > 1000) {
            this.stateTicks = 0;
        }

        if (this.state == GraphicsUtil.stateIdle) {
            // A behaviour 3 creature leaves idle after more than 80 ticks with a new cooldown and
            // turn and moveDone cleared, and a 101 marker on its tile goes back to savedTile. The
            // move state is set directly, so frame and counter stay as they are.
            if (this.behaviour == 3 && this.stateTicks > 80) {
                this.cooldown = randomDelay();
                this.chooseRandomTurn();
                this.moveDone = 0;
                if (GameCanvas.mapData[this.tileY][this.tileX] == 101) {
                    GameCanvas.mapData[this.tileY][this.tileX] = this.savedTile;
                }

                this.state = GraphicsUtil.stateMove;
            }

            // Contact is tested even while idle; a result of 0 from collidesWith kills the hero.
            if (this.collidesWith(GameCanvas.hero) == 0) {
                GameCanvas.hero.die();
            }
        } else if (this.state == GraphicsUtil.stateMove) {
            this.moveAlongFacing();
            if (this.collidesWith(GameCanvas.hero) == 0) {
                GameCanvas.hero.die();
            }
        } else if (this.state == GraphicsUtil.stateHop) {
            this.moveAlongFacing();
            // frameIndex advances before the test, so hop ticks 1 to 8 use offsets 1 to 8; from
            // the ninth tick it holds at 8 and arrival is tested on each tick. At speed 2 that is
            // up to 36 pixels along facing, less any clamping.
            this.frameIndex++;
            if (this.frameIndex > this.bounceOffsets.length - 1) {
                this.frameIndex = (byte) (this.bounceOffsets.length - 1);
                // Landing needs both axes exactly on the target.
                if (this.pixelX == this.limits[0] && this.pixelY == this.limits[1]) {
                    this.land();
                } else {
                    // Moves each axis by speed toward limits and clamps so it never overshoots.
                    // This covers any axis that moveAlongFacing did not move.
                    if (this.pixelX != this.limits[0]) {
                        if (this.pixelX > this.limits[0]) {
                            this.pixelX -= this.speed;
                            if (this.pixelX < this.limits[0]) {
                                this.pixelX = this.limits[0];
                            }
                        } else if (this.pixelX < this.limits[0]) {
                            this.pixelX += this.speed;
                            if (this.pixelX > this.limits[0]) {
                                this.pixelX = this.limits[0];
                            }
                        }
                    }

                    if (this.pixelY != this.limits[1]) {
                        if (this.pixelY > this.limits[1]) {
                            this.pixelY -= this.speed;
                            if (this.pixelY < this.limits[1]) {
                                this.pixelY = this.limits[1];
                            }
                        } else if (this.pixelY < this.limits[1]) {
                            this.pixelY += this.speed;
                            if (this.pixelY > this.limits[1]) {
                                this.pixelY = this.limits[1];
                            }
                        }
                    }

                    if (this.pixelX == this.limits[0] && this.pixelY == this.limits[1]) {
                        this.land();
                    }
                }
            }
        } else if (this.state == GraphicsUtil.stateLeap) {
            this.moveAlongFacing();
            // Only behaviour 2 kills on contact while leaping.
            if (this.behaviour == 2) {
                if (this.collidesWith(GameCanvas.hero) == 0) {
                    GameCanvas.hero.die();
                }
            }
        } else if (this.state == GraphicsUtil.stateStunned) {
            this.counter++;
            // After 71 ticks stunned, a 100 marker on tileY/tileX is restored and walking resumes
            // with the hop frame minus 4; for example 9 becomes 5.
            if (this.counter > 70) {
                if (GameCanvas.mapData[this.tileY][this.tileX] == 100) {
                    GameCanvas.mapData[this.tileY][this.tileX] = this.savedTile;
                }

                this.setStateAndFrame(GraphicsUtil.stateMove, (byte) (this.frame - 4));
            }
        } else if (this.state == GraphicsUtil.stateGrab) {
            // counter cycles 0 to 50. Ticks with counter 0 to 3 hold still; on every later tick
            // the creature slides stepSize pixels along facing and lastAction is set to 1.
            this.counter++;
            if (this.counter > 50) {
                this.counter = 0;
            }

            if (this.facing == GraphicsUtil.dirUp) {
                if (this.counter > 3) {
                    this.pixelY -= this.stepSize;
                }

                if (this.counter > 3) {
                    this.lastAction = 1;
                }
            } else if (this.facing == GraphicsUtil.dirDown) {
                if (this.counter > 3) {
                    this.pixelY += this.stepSize;
                }

                if (this.counter > 3) {
                    this.lastAction = 1;
                }
            } else if (this.facing == GraphicsUtil.dirLeft) {
                if (this.counter > 3) {
                    this.pixelX -= this.stepSize;
                }

                if (this.counter > 3) {
                    this.lastAction = 1;
                }
            } else if (this.facing == GraphicsUtil.dirRight) {
                if (this.counter > 3) {
                    this.pixelX += this.stepSize;
                }

                if (this.counter > 3) {
                    this.lastAction = 1;
                }
            }
        }

        // Advances the animation once per tick, after all the state handling.
        this.nextAnimFrame();
    }
}
