/*
 * Animates an explosion and applies its effect to the cells around a target piece. drawBlast
 * paints two stacked 3x3 grids of the current frame around the centre while frame is 0 to 4. tick
 * advances the frame, and from frame 4 on it walks the target's dirOffsets pairs: it clears each
 * hit cell in GameCanvas.mapData, flags the piece or creature found there through lastAction,
 * kills the hero, or queues a chained Blast in GameCanvas.effects. Both methods read static state
 * held in GameCanvas.
 */
package Control;

import javax.microedition.lcdui.Graphics;

public final class Blast {
    /**
     * Animation step: drawBlast draws only for 0 to 4, and tick starts the area effect once it
     * passes 3.
     */
    public int frame = 0;
    private int centerX;
    private int centerY;
    /**
     * Piece whose tile and dirOffsets pick the affected cells; when null, tick only advances the
     * frame.
     */
    private Piece target;

    public Blast(int centerX, int centerY, Piece target) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.frame = 0;
        this.target = target;
    }

    /**
     * mapX and mapY shift map pixels to the screen. Anchor 3 is HCENTER|VCENTER, so each image is
     * centred on its point. Example: centre (100, 60) with zero offsets gives columns at x 60, 100
     * and 140 and rows at y 36, 60 and 84.
     */
    public final void drawBlast(Graphics g, int mapX, int mapY) {
        if (this.frame <= 4) {
            g.drawImage(GameCanvas.imageBanks[12][this.frame], this.centerX - 40 + mapX, this.centerY - 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][this.frame], this.centerX + mapX, this.centerY - 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][this.frame], this.centerX + 40 + mapX, this.centerY - 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][this.frame], this.centerX - 40 + mapX, this.centerY + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][this.frame], this.centerX + mapX, this.centerY + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][this.frame], this.centerX + 40 + mapX, this.centerY + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][this.frame], this.centerX - 40 + mapX, this.centerY + 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][this.frame], this.centerX + mapX, this.centerY + 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][this.frame], this.centerX + 40 + mapX, this.centerY + 24 + mapY, 3);
            // Second layer from entries 5 to 9 of bank 12, drawn over the first at the same nine
            // points, so the bank needs at least ten images.
            g.drawImage(GameCanvas.imageBanks[12][5 + this.frame], this.centerX - 40 + mapX, this.centerY - 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][5 + this.frame], this.centerX + mapX, this.centerY - 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][5 + this.frame], this.centerX + 40 + mapX, this.centerY - 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][5 + this.frame], this.centerX - 40 + mapX, this.centerY + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][5 + this.frame], this.centerX + mapX, this.centerY + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][5 + this.frame], this.centerX + 40 + mapX, this.centerY + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][5 + this.frame], this.centerX - 40 + mapX, this.centerY + 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][5 + this.frame], this.centerX + mapX, this.centerY + 24 + mapY, 3);
            g.drawImage(GameCanvas.imageBanks[12][5 + this.frame], this.centerX + 40 + mapX, this.centerY + 24 + mapY, 3);
        }
    }

    /**
     * frame is never capped, so once it passes 3 the area effect runs again on every call.
     */
    public final void tick() {
        this.frame++;
        if (this.frame > 3 && this.target != null) {
            // dirOffsets holds (dy, dx) pairs. Example: target at tile (3, 7) with pair (0, 1)
            // probes row 3, column 8.
            for (int i = 0; i < this.target.dirOffsets.length / 2; i++) {
                final int tileY = this.target.tileY + this.target.dirOffsets[(i << 1)];
                final int tileX = this.target.tileX + this.target.dirOffsets[(i << 1) + 1];
                // Element 1 of the probe is the item code on that cell; a positive code means a
                // piece is there, otherwise the hero and creatures are checked instead.
                final int tileCode = Sprite.probeTileItem(tileY, tileX)[1];
                if (tileCode > 0) {
                    for (int i1 = 0; i1 < GameCanvas.layers[0].size(); i1++) {
                        Piece item = (Piece) GameCanvas.layers[0].elementAt(i1);
                        if (item.tileCode == tileCode && tileY == item.tileY && tileX == item.tileX) {
                            // A pushable piece with actionType 5 explodes in turn through its own
                            // Blast, so chains spread one blast at a time; any other piece is only
                            // flagged.
                            if (item.actionType == 5 && item.canPush == 1) {
                                GameCanvas.effects.addElement(new Blast(item.pixelX + this.target.frameWidth / 2, item.pixelY, item));
                            } else {
                                item.lastAction = 1;
                            }

                            // The cell is cleared whichever branch ran, and the search stops at
                            // the first matching piece.
                            GameCanvas.mapData[tileY][tileX] = 0;
                            break;
                        }
                    }
                } else {
                    // The hero is matched on its prevTile fields.
                    if (tileY == GameCanvas.hero.prevTileY && tileX == GameCanvas.hero.prevTileX) {
                        GameCanvas.hero.die();
                    } else {
                        for (int i1 = 0; i1 < GameCanvas.layers[3].size(); i1++) {
                            Creature enemy = (Creature) GameCanvas.layers[3].elementAt(i1);
                            if (tileY == enemy.prevTileY && tileX == enemy.prevTileX) {
                                // A behaviour 3 creature is hit only when not idle; an idle one is
                                // skipped and the loop moves on. Only the first hit creature on a
                                // cell is flagged.
                                if (enemy.behaviour == 3 && enemy.state != GraphicsUtil.stateIdle) {
                                    enemy.lastAction = 1;
                                    GameCanvas.mapData[tileY][tileX] = 0;
                                    break;
                                }

                                if (enemy.behaviour != 3) {
                                    enemy.lastAction = 1;
                                    GameCanvas.mapData[tileY][tileX] = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The target itself is flagged after all its neighbours.
            this.target.lastAction = 1;
        }
    }
}
