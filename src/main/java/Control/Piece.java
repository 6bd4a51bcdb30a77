/*
 * A map object in the tile grid with its own pixel position, whose behaviour comes from tileCode
 * through canPush, actionType and speed taken from GameCanvas.keyData. On each tick, update
 * advances the animation for the current state. In stateMove it slides the piece speed pixels
 * along facing through slideBy, which either carries on into another tile with applyMove or stops
 * it with finishMove. finishMove and strikePieceAt act on other pieces in GameCanvas.layers[0],
 * write GameCanvas.mapData and steer Creature objects in GameCanvas.layers[3], and several of
 * these paths set lastAction to 1. paint draws from GameCanvas.imageBanks using flags, which
 * update keeps pointing at the current animation image.
 */
package Control;

import javax.microedition.lcdui.Graphics;

public final class Piece extends Sprite {

    /**
     * Set only when canPush is 1, from GameCanvas.tileData. Row actionType - 1 holds the resting
     * image index at 0, the frame count at 1 and the frame image indexes from 2 on.
     */
    private byte[][] frames;
    /**
     * Position in the current animation row; setState puts it back to 0.
     */
    private byte frameIndex;
    /**
     * paint draws the main image only while this is 2, and update raises it by one per tick up to
     * 2, so setting it to 0 hides the sprite until two updates have passed.
     */
    byte blinkTimer;
    /**
     * Eight offset pairs with each part -1, 0 or 1, covering every neighbour of a cell except
     * (0,0).
     */
    byte[] dirOffsets;

    public Piece(int tileCode, int width, int height, int x, int y, int row, int col) {
        this.frames = null;
        this.frameIndex = 0;
        this.blinkTimer = 2;
        this.dirOffsets = new byte[]{-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
        this.pixelX = x;
        this.pixelY = y;
        this.lastAction = 0;
        this.mode = 1;
        this.tileY = row;
        this.tileX = col;
        this.frameWidth = width;
        this.frameHeight = height;
        this.frameIndex = 0;
        this.tileCode = tileCode;
        // Codes below 44 read row tileCode - 1 of GameCanvas.keyData as canPush, actionType and
        // speed; codes 44 and up, including the 44 and 45 that paint draws specially, get zeros.
        if (this.tileCode < 44) {
            this.canPush = GameCanvas.keyData[this.tileCode - 1][0];
            this.actionType = GameCanvas.keyData[this.tileCode - 1][1];
            this.speed = GameCanvas.keyData[this.tileCode - 1][2];
        } else {
            this.canPush = 0;
            this.actionType = 0;
            this.speed = 0;
        }
        if (this.canPush == 1) {
            this.frames = GameCanvas.tileData;
            // A pushable type 3 piece replaces the table speed with 7 and gets pushesLeft 5.
            if (this.actionType == 3) {
                this.pushesLeft = 5;
                this.speed = 7;
            }
        }
        // flags starts at tileCode - 1, the GameCanvas.imageBanks[1] index that paint uses until
        // update replaces it.
        this.flags = (byte) (this.tileCode - 1);
        this.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 1);
        this.setFrameSize(0, 0, width, height);
        // The hit box is inset 5 pixels from the left and top and covers the upper half: a 30 by
        // 30 piece gets a box at (5,5) sized 20 by 10.
        this.setHitBox(5, 5, width - 10, height / 2 - 5);
    }

    public final void setState(byte state, byte facing) {
        // Resetting stateTicks and frameIndex makes each new state start its timing and its
        // animation from the first frame.
        this.stateTicks = 0;
        this.state = state;
        this.facing = facing;
        this.frameIndex = 0;
    }

    /**
     * slideBy calls this when the piece reaches its limit and an open direction remains, so the
     * slide carries on into the next tile without stopping.
     */
    public final void applyMove(byte dir) {
        this.ready = 0;
        this.moveTile(dir);
        this.setLimitsFromTile(dir);
        this.updateBehaviour();
    }

    /**
     * slideBy calls this when the piece reaches its limit with no open direction; only pieces with
     * canPush 1 react, each according to its actionType.
     */
    private void finishMove() {
        if (this.canPush == 1) {
            if (this.actionType == 2) {
                // A type 2 piece hands its motion to a copy and skips steerCreatureHere below.
                this.launchCopy(0);
            } else if (this.actionType == 4) {
                // A type 4 piece bounces back while pushLimit lasts and loses 3 speed each time:
                // with pushLimit 2 and speed 9 it strikes and reverses at speed 6, then at speed
                // 3, and on the third stop placeTileObject runs.
                if (this.pushLimit > 0) {
                    this.pushLimit--;
                    this.strikeAhead();
                    this.settled = 0;
                    this.speed -= 3;
                    this.setState(GraphicsUtil.stateMove, (byte) (-this.facing));
                } else {
                    this.placeTileObject();
                    this.strikeAhead();
                    this.lastAction = 1;
                }
            } else if (this.actionType == 5) {
                // A type 5 piece leaves an intangible copy in layers[0] and writes its tileCode
                // into mapData at its cell. The copy keeps the count in hits if this piece had not
                // settled, and starts a fresh 10 otherwise.
                final Piece piece = new Piece(this.tileCode, this.frameWidth, this.frameHeight, this.pixelX, this.pixelY, this.tileY, this.tileX);
                piece.settled = this.settled;
                if (this.settled == 0) {
                    piece.hits = this.hits;
                } else {
                    piece.hits = 10;
                    piece.settled = 0;
                }
                piece.setState(GraphicsUtil.stateIntangible, this.facing);
                GameCanvas.layers[0].addElement(piece);
                GameCanvas.mapData[this.tileY][this.tileX] = (byte) this.tileCode;
                this.strikeAhead();
                this.lastAction = 1;
            } else {
                // Other types strike ahead on every stop, but placeTileObject runs only when
                // settled is already 1, so a piece with settled 0 stops once without being placed.
                this.strikeAhead();
                if (this.settled == 1) {
                    this.placeTileObject();
                    this.lastAction = 1;
                }
                this.settled = 1;
            }
            if (this.actionType != 2) {
                this.steerCreatureHere();
            }
        }
    }

    /**
     * Steers only the first creature in layer 3 that stands on this tile, or last stood on it and
     * is not in stateHop. It also records this tile as that creature's previous one.
     */
    private void steerCreatureHere() {
        // Elements of layers[3] are cast to Creature, so that layer must hold only Creature
        // objects.
        for (int i = 0; i < GameCanvas.layers[3].size(); ++i) {
            final Creature npc;
            if (((npc = (Creature) GameCanvas.layers[3].elementAt(i)).state != GraphicsUtil.stateHop
                    && npc.prevTileY == this.tileY && npc.prevTileX == this.tileX) || (npc.tileY == this.tileY && npc.tileX == this.tileX)) {
                npc.prevTileY = this.tileY;
                npc.prevTileX = this.tileX;
                npc.steer(this.facing, this.tileY, this.tileX);
                return;
            }
        }
    }

    // Spawns a sliding copy of this piece on the same tile
    private void launchCopy(final int onCreature) {
        // The copy takes this piece's code, size, pixel and tile position and starts intangible
        // with the same facing, so update plays its type 2 animation.
        final Piece piece;
        (piece = new Piece(this.tileCode, this.frameWidth, this.frameHeight, this.pixelX, this.pixelY, this.tileY, this.tileX)).setState(GraphicsUtil.stateIntangible, this.facing);
        GameCanvas.layers[0].addElement(piece);
        // onCreature is 1 when update calls this after touching a creature, and then no strike is
        // made on the tile ahead.
        if (onCreature == 0) {
            this.strikeAhead();
        }
        this.lastAction = 1;
    }

    /**
     * Looks one tile ahead of facing: dirUp means row-1, dirDown row+1,
     * dirLeft column-1 and dirRight column+1.
     */
    private void strikeAhead() {
        if (this.facing == GraphicsUtil.dirUp) {
            this.strikePieceAt(this.tileY - 1, this.tileX);
        } else if (this.facing == GraphicsUtil.dirDown) {
            this.strikePieceAt(this.tileY + 1, this.tileX);
        } else if (this.facing == GraphicsUtil.dirLeft) {
            this.strikePieceAt(this.tileY, this.tileX - 1);
        } else if (this.facing == GraphicsUtil.dirRight) {
            this.strikePieceAt(this.tileY, this.tileX + 1);
        }
    }

    /**
     * row and col give the cell. Only the first piece with the same canPush on that cell reacts,
     * and only types 2, 4 and 5 do.
     */
    private void strikePieceAt(final int row, final int col) {
        // Elements of layers[0] are cast to Piece. A match needs the same canPush and the target
        // cell; pieces of other types there are passed over and the search goes on.
        for (int i = 0; i < GameCanvas.layers[0].size(); ++i) {
            Piece piece;
            if ((piece = (Piece) GameCanvas.layers[0].elementAt(i)).canPush == this.canPush
                    && piece.actionType == 2 && row == piece.tileY && col == piece.tileX) {
                // A struck type 2 piece starts its intangible animation in the striker's
                // direction, and its mapData cell is cleared to 0.
                piece.setState(GraphicsUtil.stateIntangible, this.facing);
                GameCanvas.mapData[row][col] = 0;
                return;
            }
            if (piece.canPush == this.canPush && piece.actionType == 4
                    && row == piece.tileY && col == piece.tileX) {
                // A struck type 4 piece replays its unsettled animation. A striker that is not
                // type 4 bounces back losing 3 speed and is placed once speed reaches 0 or below,
                // so speed 5 bounces at 2 and is placed on the next such hit.
                piece.settled = 0;
                if (this.actionType != 4) {
                    this.setState(GraphicsUtil.stateMove, (byte) (-this.facing));
                    this.speed -= 3;
                    this.settled = 0;
                    if (this.speed <= 0) {
                        this.placeTileObject();
                        this.lastAction = 1;
                    }
                }
                return;
            }
            if (piece.canPush == this.canPush && piece.actionType == 5
                    && row == piece.tileY && col == piece.tileX) {
                // Only a type 5 piece that is not yet intangible is started, with a fresh count of
                // 10; one already counting down keeps its count.
                if (piece.state != GraphicsUtil.stateIntangible) {
                    piece.settled = 0;
                    piece.hits = 10;
                    piece.setState(GraphicsUtil.stateIntangible, this.facing);
                }
                return;
            }
        }
    }

    /**
     * Moves by (dx, dy) pixels and checks whether the piece has passed its limit along facing.
     * limits[0] is the x limit and limits[1] the y limit.
     */
    private void slideBy(final int dx, final int dy) {
        this.pixelX += dx;
        this.pixelY += dy;
        // findOpenDirection picks where to continue; a nonzero moveDone forces 0, which means
        // stop.
        byte directionCode = this.findOpenDirection();
        if (this.moveDone != 0) {
            directionCode = 0;
        }
        // The limits are worked out again on every step from the chosen direction, before the
        // overshoot test below uses them.
        this.setLimitsFromTile(directionCode);
        if (this.facing == GraphicsUtil.dirUp) {
            if (this.pixelY <= this.limits[1]) {
                if (directionCode > 0) {
                    this.applyMove(directionCode);
                } else {
                    // Snapping to the limit removes the overshoot: moving up at speed 6 from y 44
                    // toward a limit of 40 lands at 38, which is set back to 40 before finishMove.
                    this.pixelY = this.limits[1];
                    this.finishMove();
                }
            }
        } else if (this.facing == GraphicsUtil.dirDown) {
            if (this.pixelY >= this.limits[1]) {
                if (directionCode > 0) {
                    this.applyMove(directionCode);
                } else {
                    this.pixelY = this.limits[1];
                    this.finishMove();
                }
            }
        } else if (this.facing == GraphicsUtil.dirLeft) {
            if (this.pixelX <= this.limits[0]) {
                if (directionCode > 0) {
                    this.applyMove(directionCode);
                } else {
                    this.pixelX = this.limits[0];
                    this.finishMove();
                }
            }
        } else if (this.facing == GraphicsUtil.dirRight && this.pixelX >= this.limits[0]) {
            if (directionCode > 0) {
                this.applyMove(directionCode);
            } else {
                this.pixelX = this.limits[0];
                this.finishMove();
            }
        }
    }

    /**
     * x and y are an origin added to the pixel position. Every piece is drawn 10 pixels above its
     * position.
     */
    public final void paint(final Graphics graphics, int x, int y) {
        if (this.active) {
            x += this.pixelX;
            y += this.pixelY - 10;
            // Code 33 draws flags directly, without the canPush offsets, shadow or hit count used
            // below.
            if (this.tileCode == 33) {
                graphics.drawImage(GameCanvas.imageBanks[1][this.flags], x, y, 0);
            } else if (this.tileCode == 43) {
                if (this.state != GraphicsUtil.stateTriggered) {
                    graphics.drawImage(GameCanvas.imageBanks[1][42], x, y, 0);
                } else {
                    // In stateTriggered, the two rows of trapFrames give a base image and an
                    // overlay for each stateTimer tick; an overlay index of 0 draws nothing.
                    graphics.drawImage(GameCanvas.imageBanks[1][this.trapFrames[0][this.stateTimer]], x, y, 0);
                    if (this.trapFrames[1][this.stateTimer] > 0) {
                        graphics.drawImage(GameCanvas.imageBanks[1][this.trapFrames[1][this.stateTimer]], x, y - 2, 0);
                    }
                }
            } else if (this.tileCode == 44) {
                // Codes 44 and 45 draw a fixed base image, then drawPulseIcon at the centre of the
                // frame.
                graphics.drawImage(GameCanvas.imageBanks[1][9], x, y, 0);
                drawPulseIcon(graphics, x + this.frameWidth / 2, y + this.frameHeight / 2);
            } else if (this.tileCode == 45) {
                graphics.drawImage(GameCanvas.imageBanks[1][11], x, y, 0);
                drawPulseIcon(graphics, x + this.frameWidth / 2, y + this.frameHeight / 2);
            } else {
                // For canPush 2 the shadow lands at x when actionType is 0 and at x+2 otherwise,
                // while the sprite itself shifts right by 2.
                final int shadowX = x + 2;
                if (this.canPush == 2) {
                    int shadowShift;
                    if (this.actionType == 0) {
                        shadowShift = 2;
                    } else {
                        shadowShift = 0;
                    }
                    x += 2;
                    // shadow sits 15 pixels below the sprite's top edge
                    graphics.drawImage(GameCanvas.imageBanks[2][19], shadowX - shadowShift, y + 15, 0);
                } else if (this.canPush == 1 && this.actionType == 2 && this.state == GraphicsUtil.stateIntangible && this.frameIndex > 0) {
                    // An intangible type 2 piece past its first frame is drawn 15 pixels further
                    // left and up.
                    x -= 15;
                    y -= 15;
                } else if (this.canPush == 1 && this.actionType == 4 && this.settled == 0 && this.frameIndex > 0) {
                    // An unsettled type 4 piece past its first frame is drawn 2 pixels left and up
                    // from its rest position while its animation plays.
                    x -= 2;
                    y -= 2;
                }
                if (this.blinkTimer == 2) {
                    graphics.drawImage(GameCanvas.imageBanks[1][this.flags], x, y, 0);
                }
                // The remaining hits of an unsettled type 5 piece are printed centred across the
                // frame, 7 pixels below its top.
                if (this.canPush == 1 && this.actionType == 5 && this.settled == 0 && this.hits >= 0) {
                    Sprite.drawNumber(graphics, this.hits, x + this.frameWidth / 2, y + 7);
                }
            }
        }
    }

    public final void update() {
        // The first chain chooses flags for this tick's animation; the second applies movement or
        // timing for the same state.
        if (this.state == GraphicsUtil.stateIdle) {
            if (this.canPush == 1) {
                // A pushable type 4 piece that is not settled plays its frames once from index 2
                // of its row, then goes back to the rest image and settles: a row of {5, 3, 6, 7,
                // 8} shows 6, 7 and 8, then 5.
                if (this.settled == 0 && this.actionType == 4) {
                    this.flags = this.frames[this.actionType - 1][this.frameIndex + 2];
                    if (++this.frameIndex >= this.frames[this.actionType - 1][1]) {
                        this.frameIndex = 0;
                        this.settled = 1;
                        this.flags = this.frames[this.actionType - 1][0];
                    }
                } else {
                    this.flags = this.frames[this.actionType - 1][0];
                }
            }
        } else if (this.state == GraphicsUtil.stateMove) {
            // The same one-shot animation as in stateIdle, so a bouncing type 4 piece animates
            // while it slides.
            if (this.settled == 0 && this.actionType == 4) {
                this.flags = this.frames[this.actionType - 1][this.frameIndex + 2];
                if (++this.frameIndex >= this.frames[this.actionType - 1][1]) {
                    this.frameIndex = 0;
                    this.settled = 1;
                    this.flags = this.frames[this.actionType - 1][0];
                }
            }
        } else if (this.state != GraphicsUtil.stateTriggered) {
            if (this.state == GraphicsUtil.stateIntangible && this.canPush == 1 && this.actionType == 2) {
                // An intangible type 2 piece plays its frames and then holds frameIndex at the
                // frame count, setting lastAction to 1 on each update from the last frame on.
                this.flags = this.frames[this.actionType - 1][this.frameIndex + 2];
                if (++this.frameIndex >= this.frames[this.actionType - 1][1]) {
                    this.frameIndex = this.frames[this.actionType - 1][1];
                    this.lastAction = 1;
                }
            }
        }
        // In stateMove the piece moves speed pixels per update along facing.
        if (this.state == GraphicsUtil.stateMove) {
            if (this.facing == GraphicsUtil.dirUp) {
                this.slideBy(0, -this.speed);
            } else if (this.facing == GraphicsUtil.dirDown) {
                this.slideBy(0, this.speed);
            } else if (this.facing == GraphicsUtil.dirLeft) {
                this.slideBy(-this.speed, 0);
            } else if (this.facing == GraphicsUtil.dirRight) {
                this.slideBy(this.speed, 0);
            }
            final byte hit;
            // Only a result of 0 or more counts as a touch. The touched creature is steered along
            // this piece's facing from the piece's current tile.
            if ((hit = this.indexOfHit(GameCanvas.layers[3])) >= 0) {
                if (this.actionType == 2) {
                    this.launchCopy(1);
                }
                ((Creature) GameCanvas.layers[3].elementAt(hit)).steer(this.facing, this.tileY, this.tileX);
            }
        } else if (this.state == GraphicsUtil.stateHop) {
            // stateTicks wraps to 0 after passing 50. Past the threshold for facing (3 for
            // dirUp, 2 for dirDown, 1 for the others), each update moves
            // stepSize pixels and sets lastAction.
            this.stateTicks++;
            if (this.stateTicks > 50) {
                this.stateTicks = 0;
            }
            if (this.facing == GraphicsUtil.dirUp) {
                if (this.stateTicks > 3) {
                    this.pixelY -= this.stepSize;
                }
                if (this.stateTicks > 3) {
                    this.lastAction = 1;
                }
            } else if (this.facing == GraphicsUtil.dirDown) {
                if (this.stateTicks > 2) {
                    this.pixelY += this.stepSize;
                }
                if (this.stateTicks > 2) {
                    this.lastAction = 1;
                }
            } else if (this.facing == GraphicsUtil.dirLeft) {
                if (this.stateTicks > 1) {
                    this.pixelX -= this.stepSize;
                }
                if (this.stateTicks > 1) {
                    this.lastAction = 1;
                }
            } else if (this.facing == GraphicsUtil.dirRight) {
                if (this.stateTicks > 1) {
                    this.pixelX += this.stepSize;
                }
                if (this.stateTicks > 1) {
                    this.lastAction = 1;
                }
            }
        } else if (this.state == GraphicsUtil.stateTriggered) {
            if (this.canPush == 3 && this.actionType == 3) {
                // stateTimer is also the column that paint reads from both rows of trapFrames.
                ++this.stateTimer;
                // The cell reads 99 from tick 23 through 39 and 43 from tick 40. resetState runs
                // once stateTimer passes the last column of trapFrames[0].
                if (this.stateTimer == 23) {
                    GameCanvas.mapData[this.tileY][this.tileX] = 99;
                }
                if (this.stateTimer == 40) {
                    GameCanvas.mapData[this.tileY][this.tileX] = 43;
                }
                if (this.stateTimer > this.trapFrames[0].length - 1) {
                    this.resetState();
                }
            }
        } else if (this.state == GraphicsUtil.stateIntangible && this.canPush == 1) {
            if (this.actionType == 5) {
                // hits drops by one on every tenth increment of counter, so a count of 10 lasts
                // about 100 updates. At 0 a Blast is added at the top centre of the piece and its
                // mapData cell is cleared.
                ++this.counter;
                if (this.counter % 10 == 0) {
                    --this.hits;
                }
                if (this.hits == 0) {
                    this.lastAction = 1;
                    GameCanvas.effects.addElement(new Blast(this.pixelX + this.frameWidth / 2, this.pixelY, this));
                    GameCanvas.mapData[this.tileY][this.tileX] = 0;
                }
            }
            // This runs on every update while the piece is intangible, not only when it stops, so
            // a creature is steered as soon as it meets the tile test.
            this.steerCreatureHere();
        }
        if (++this.blinkTimer > 2) {
            this.blinkTimer = 2;
        }
    }
}
