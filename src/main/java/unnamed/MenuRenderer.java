/*
 * Draws every screen of the game from state held in a GameCanvas. This covers the splash, sound
 * prompt, loading bar, title, main menu and its pages, chapter select, play field with its HUD,
 * guided level, dialogs, pause box, result panels, chapter intro, story scene and final win
 * screen. Each public paint method reads fields of the canvas and the shared static image banks
 * and screen sizes in GameCanvas and GraphicsUtil, and the caller chooses which one to run each
 * frame. Private helpers draw outlined text, tiled backgrounds, digit-image numbers, wrapped
 * two-colour text and the soft key corners. Some paints also change state: paintDialogue advances
 * the canvas charIndex, and the blink and animFrame counters here step on GameCanvas.frameCounter,
 * so these advance once per paint call.
 */
package unnamed;

import Control.Blast;
import Control.GameCanvas;
import Control.GraphicsUtil;
import Control.Piece;
import Control.Sprite;
import Control.SplashScreen;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renderer that holds no game state of its own apart from the chapter grid origin and two small
 * animation counters. Everything else is read from the canvas passed to the constructor.
 */
public final class MenuRenderer implements Drawable
{
    /**
     * Source of all per-screen state (cursor, subState, volume, pages, timers). The paint methods
     * only read it, except paintDialogue, which writes charIndex.
     */
    private GameCanvas canvas;
    /**
     * Centre of the first chapter-select cell. Columns step 38 px to the right and rows 40 px down
     * from here.
     */
    private int originX = 43;
    private int originY = 110;
    /**
     * Toggles between 0 and 1 while the guided-level bubble is shown. It picks bubble image 22 or
     * 23 and lifts the digit by 0 or 2 px.
     */
    private int blink = 0;
    /**
     * Frame of the animated intro picture for page type 9. It cycles 0–8, so it selects
     * imageBanks[1][33] to [41].
     */
    private int animFrame = 0;

    public MenuRenderer(GameCanvas gameCanvas)
    {
        // Keeps the reference for the renderer's lifetime. Every paint method dereferences it, so
        // it must not be null.
        this.canvas = gameCanvas;
    }

    public final void paintSplash(Graphics graphics)
    {
        // The whole splash screen is delegated, with the canvas passed along so the drawing code
        // can read its state.
        SplashScreen.drawSplash(graphics, this.canvas);
    }

    public final void paintSoundPrompt(Graphics graphics)
    {
        // The question is drawn centred (anchor 0x11, HCENTER|TOP) 30 px above the middle of the
        // screen.
        String prompt = "要打开音效吗";
        graphics.setColor(0xFFFFFF);
        graphics.setFont(GraphicsUtil.defaultFont);
        drawOutlinedText(graphics, prompt, GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight / 2 - 30, 0x11, 0, 0xFFFFFF, GraphicsUtil.smallFont);
        String[] choices = new String[]{"打开", "关闭"};
        // The first choice sits at the bottom-left corner, 3 px in and 20 px above the bottom
        // edge, where the left soft key is.
        drawOutlinedText(graphics, choices[0], 3, GraphicsUtil.screenHeight - 20, 0, 0, 0xFFFFFF, GraphicsUtil.smallFont);
        // The second choice is placed so that it ends at the right edge: its x is screenWidth
        // minus the text's measured width.
        drawOutlinedText(graphics, choices[1], GraphicsUtil.screenWidth - GraphicsUtil.defaultFont.stringWidth(choices[1]), GraphicsUtil.screenHeight - 20, 0, 0, 0xFFFFFF, GraphicsUtil.smallFont);
    }

    /**
     * Draws text with a one-pixel outline: four copies in colour outlineColor, offset left, right, up and
     * down, then the text in color on top. The centre copy must come last or the outline would cover
     * it. The font argument replaces whatever font the caller set.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int color, Font font)
    {
        graphics.setFont(font);
        graphics.setColor(outlineColor);
        // Each of the four outline copies is moved by one pixel along one axis, so together they
        // make a one-pixel border around the glyphs.
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Tiles the image over the given columns and rows from (x, y), with every tile shifted 5
     * px down. Callers pass scaleY as the row count and scaleX as the column count.
     */
    private static void drawTiled(Graphics graphics, Image image, int x, int y, int rows, int columns)
    {
        for (int i = 0; i < rows; ++i)
        {
            for (int j = 0; j < columns; ++j)
            {
                // Tile (i, j) lands at x + j·width and y + i·height + 5. Because paintPlay passes
                // the view offset as x and y, the whole map moves with the camera.
                graphics.drawImage(image, x + j * image.getWidth(), y + i * image.getHeight() + 5, 0);
            }
        }
    }

    public final void paintPlay(Graphics graphics, Vector sprites, int viewX, int viewY)
    {
        // With no map image the background is left as it is, and only the pieces and sprites below
        // are drawn.
        if (this.canvas.mapImage != null)
        {
            drawTiled(graphics, this.canvas.mapImage, viewX, viewY, this.canvas.scaleY, this.canvas.scaleX);
        }
        // Only layer 1 is painted here. Each piece gets the view offset so that it scrolls with
        // the map.
        if (GameCanvas.layers != null && GameCanvas.layers[1] != null)
        {
            for (int i = 0; i < GameCanvas.layers[1].size(); ++i)
            {
                ((Piece) GameCanvas.layers[1].elementAt(i)).paint(graphics, viewX, viewY);
            }
        }
        int softKeyOffset = 0;
        // Sprites go on top of the map pieces, in Vector order, so later sprites cover earlier
        // ones.
        for (int i = 0; i < sprites.size(); ++i)
        {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            sprite.paint(graphics, viewX, viewY);
            if (sprite.mode != 0) continue;
            // softKeyOffset ends up as the delay of the last sprite whose mode is 0, and stays 0
            // when there is none. It shifts the right soft key drawn in state 4.
            softKeyOffset = sprite.delay;
        }
        // Effects are painted after all sprites so that blasts always show above them.
        int effectCount = GameCanvas.effects.size();
        if (effectCount > 0)
        {
            for (int j = 0; j < effectCount; ++j)
            {
                ((Blast) GameCanvas.effects.elementAt(j)).drawBlast(graphics, viewX, viewY);
            }
        }
        // HUD strip: a 21 px high band across the top, one pixel wider than the screen, filled
        // with alpha pattern 7 so the icons and numbers stand out.
        GraphicsUtil.fillBufferPattern(graphics, 0, 0, GraphicsUtil.screenWidth + 1, 21, GraphicsUtil.alphaLevels[7]);
        graphics.drawImage(GameCanvas.imageBanks[2][21], GraphicsUtil.screenWidth - 70, 4, 0);
        // The bonus count is drawn in style 1 (five right-aligned digits) 30 px from the right
        // edge, just after icon 21 placed 70 px from the right edge.
        drawNumber(graphics, GameCanvas.imageBanks[14], GameCanvas.bonus, GraphicsUtil.screenWidth - 30, 6, (byte) 1);
        graphics.drawImage(GameCanvas.imageBanks[2][20], 2, 4, 0);
        // The chapter is shown as two digits next to icon 20 in the top-left corner.
        drawNumber(graphics, GameCanvas.imageBanks[14], this.canvas.chapter, 15, 6, (byte) 2);
        // bonusTime is drawn as three digits at the bottom centre, over icon 24, which is centred
        // about 16 px left of the middle.
        drawNumber(graphics, GameCanvas.imageBanks[4], GameCanvas.bonusTime, GraphicsUtil.screenWidth / 2 - 5, GraphicsUtil.screenHeight - 15, (byte) 3);
        graphics.drawImage(GameCanvas.imageBanks[2][24], GraphicsUtil.screenWidth / 2 - 16, GraphicsUtil.screenHeight - 16, 0);
        // Only in canvas state 4 is the right soft key drawn, offset horizontally by softKeyOffset
        // from the sprite loop.
        if (this.canvas.state == 4)
        {
            graphics.drawImage(GameCanvas.imageBanks[3][8], softKeyOffset + GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, 40);
            graphics.drawImage(GameCanvas.imageBanks[3][18], softKeyOffset + GraphicsUtil.screenWidth - 18, GraphicsUtil.screenHeight - 15, 3);
        }
        graphics.drawImage(GameCanvas.imageBanks[2][6], 3, GraphicsUtil.screenHeight - 23, 0);
        // Portrait choice: a positive phase p selects imageBanks[2][p + 7], for example phase 2
        // gives image 9. Zero or a negative phase falls back to image 7.
        byte heroState = GameCanvas.getHeroPhase();
        if (heroState > 0)
        {
            graphics.drawImage(GameCanvas.imageBanks[2][heroState + 7], 5, GraphicsUtil.screenHeight - 43, 0);
        } else
        {
            graphics.drawImage(GameCanvas.imageBanks[2][7], 5, GraphicsUtil.screenHeight - 43, 0);
        }
        // While timer is positive the screen is dimmed with alphaLevels[countdown], and the hero
        // is then painted again so that it stays visible above the dimming. countdown must be a
        // valid alphaLevels index.
        if (this.canvas.timer > 0)
        {
            GraphicsUtil.fillBufferPattern(graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, GraphicsUtil.alphaLevels[this.canvas.countdown]);
            GameCanvas.hero.paint(graphics, viewX, viewY);
        }
    }

    public final void paintLoading(Graphics graphics)
    {
        // The bar grows from 20 px at progress 0 to screenWidth − 50 at progress 100. With
        // screenWidth 240 and progress 50 it is 20 + 170·50/100 = 105.
        int barWidth = 20 + (GraphicsUtil.screenWidth - 70) * this.canvas.progress / 100;
        if (this.canvas.tipLines != null)
        {
            // Tip lines are centred from y 40, with each line lineHeight + 2 px below the previous
            // one.
            for (int i = 0; i < this.canvas.tipLines.length; ++i)
            {
                drawOutlinedText(graphics, this.canvas.tipLines[i], GraphicsUtil.screenWidth / 2, 40 + i * (GraphicsUtil.lineHeight + 2), 0x11, 0, 0xFFFFFF, GraphicsUtil.smallFont);
            }
        }
        // The clip trims the last 15 px tile to the exact bar width. (barWidth + 14)/15 tiles from x 20
        // fill it, for example 7 tiles for a width of 105.
        graphics.setClip(20, GraphicsUtil.screenHeight - 44, barWidth, 40);
        for (int i = 0; i < (barWidth + 14) / 15; ++i)
        {
            graphics.drawImage(GameCanvas.imageBanks[3][15], 20 + i * 15, GraphicsUtil.screenHeight - 44, 0);
        }
        // The clip is reset to the full screen so that the frame and any later drawing are not
        // trimmed to the bar.
        graphics.setClip(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
        // The frame is drawn after the bar so that its border covers the bar's edges.
        GraphicsUtil.drawPanelFrame(graphics, GameCanvas.imageBanks[3], 15, GraphicsUtil.screenHeight - 60, GraphicsUtil.screenWidth - 30, 40, (byte) 1);
    }

    /**
     * Main menu and its sub-screens, laid out in a 240 px wide column centred on the screen, with
     * left as its left edge. subState 0 is the item list, and any other subState also gets the right
     * soft key.
     */
    public final void paintMainMenu(Graphics graphics, Image[] menuImages, Image[] itemImages, String[] names, int[] scores)
    {
        // left is the x of a 240 px column centred on the screen. On a 240 px screen it is 0, and
        // on wider screens it grows by half the extra width.
        int left = GraphicsUtil.screenWidth / 2 - 120;
        // The background image is centred on the screen (anchor 3, HCENTER|VCENTER).
        graphics.drawImage(menuImages[0], GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight / 2, 3);
        graphics.drawImage(menuImages[4], left + 140, 10, 0);
        graphics.drawImage(menuImages[1], left + 30, 110, 0);
        // The content panel is 180×200 px, starting 27 px into the column and 100 px from the top.
        GraphicsUtil.drawPanelFrame(graphics, GameCanvas.imageBanks[3], left + 27, 100, 180, 200, (byte) 2);
        graphics.drawImage(menuImages[3], left + 142 + menuImages[4].getWidth() / 2, 13 + menuImages[4].getHeight() / 2, 3);
        // The item list shows the large header pair (images 6 and 2), while every sub-page shows
        // image 4 and a mirrored image 3 at the top left instead.
        if (this.canvas.subState == 0)
        {
            graphics.drawImage(menuImages[6], left + 0, 0, 0);
            graphics.drawImage(menuImages[2], left + 48, 44, 3);
        } else
        {
            graphics.drawImage(menuImages[4], left + 12, 10, 0);
            GraphicsUtil.drawMirroredImage(graphics, menuImages[3], left + 14, 25, 0);
        }
        // A subState outside 0–4 draws only the shared background and frame, plus the soft key
        // below.
        switch (this.canvas.subState)
        {
            case 0: 
            {
                // itemImages holds seven normal item images followed by seven highlighted ones.
                // cursor must therefore be 0–6 and the array at least 14 long.
                for (int i = 0; i < 7; ++i)
                {
                    graphics.drawImage(itemImages[i], GraphicsUtil.screenWidth / 2, 147 + i * 21, 3);
                }
                // The highlight bar is drawn under the selected item before that item's
                // highlighted image. For example, cursor 2 puts both at y 147 + 42 = 189.
                graphics.drawImage(menuImages[5], GraphicsUtil.screenWidth / 2, 147 + this.canvas.cursor * 21, 3);
                graphics.drawImage(itemImages[7 + this.canvas.cursor], GraphicsUtil.screenWidth / 2, 147 + this.canvas.cursor * 21, 3);
                break;
            }
            case 2: 
            {
                graphics.drawImage(menuImages[16], GraphicsUtil.screenWidth / 2, 75, 3);
                graphics.setColor(0x9A6024);
                // Each 20 volume units fill one bar, so volume 60 fills three and volume 100 fills
                // all five. The fill is 2 px inside each frame.
                for (int i = 0; i < this.canvas.volume / 20; ++i)
                {
                    graphics.fillRect(60 + i * 25 + 2, GraphicsUtil.screenHeight - 110 - i * 10 + 12, 10, i * 10 + 7);
                }
                for (int i = 0; i < 5; ++i)
                {
                    // Frame i is i·10 + 10 px tall and starts 10·i px higher, so all five frames
                    // share the bottom edge H − 90 and rise like a staircase.
                    graphics.drawRect(60 + i * 25, GraphicsUtil.screenHeight - 110 - i * 10 + 10, 13, i * 10 + 10);
                }
                break;
            }
            case 1: 
            {
                graphics.drawImage(menuImages[15], GraphicsUtil.screenWidth / 2, 75, 3);
                // i = 1 draws menuImages[13] at x 100 instead of the computed 105. i = 0 and i = 2
                // draw images 12 and 14 at x 50 and x 160.
                for (int i = 0; i < 3; ++i)
                {
                    if (i == 1)
                    {
                        graphics.drawImage(menuImages[13], 100, 145, 0);
                        continue;
                    }
                    graphics.drawImage(menuImages[i + 12], 50 + i * 55, 145, 0);
                }
                // names and scores need at least five entries each. The numbers are
                // right-aligned at x 180.
                for (int i = 0; i < 5; ++i)
                {
                    // The rank icons are menuImages[7] to [11], one per row. Rows are lineHeight +
                    // 3 apart from y 165, with the text 4 px higher.
                    graphics.drawImage(menuImages[i + 7], 60, 165 + i * (GraphicsUtil.lineHeight + 3), 0);
                    drawOutlinedText(graphics, names[i], 80, 161 + i * (GraphicsUtil.lineHeight + 3), 0, 0, 0xFFFFFF, GraphicsUtil.smallFont);
                    // Anchor 0x18 (TOP|RIGHT) makes the score end at x 180 whatever its digit
                    // count.
                    drawOutlinedText(graphics, "" + scores[i], 180, 161 + i * (GraphicsUtil.lineHeight + 3), 0x18, 0, 0xFFFFFF, GraphicsUtil.smallFont);
                }
                break;
            }
            case 3: 
            {
                graphics.drawImage(menuImages[17], GraphicsUtil.screenWidth / 2, 75, 3);
                // Without loaded pageLines only the page title is drawn.
                if (this.canvas.pageLines == null) break;
                graphics.setColor(0xFFFFFF);
                graphics.setFont(GraphicsUtil.smallFont);
                drawColoredText(graphics, this.canvas.pageLines[this.canvas.pageOffset], 40, 145, this.canvas.boxWidth, 0xFFFFFF);
                // The page label adds 1 to pageNumber, so page 0 reads "←1/total→". Colour 65535
                // is 0x00FFFF.
                GraphicsUtil.drawOutlinedString(graphics, "\u2190" + (this.canvas.pageNumber + 1) + "/" + this.canvas.totalPages + "\u2192", GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight - 50, 0x11, 0, 65535, GraphicsUtil.smallFont);
                break;
            }
            case 4: 
            {
                graphics.drawImage(menuImages[18], GraphicsUtil.screenWidth / 2, 75, 3);
                graphics.setFont(GraphicsUtil.smallFont);
                graphics.setColor(0xFFFFFF);
                // Fixed text lines are drawn at 20 px steps from y 120. Most of them start 20 px
                // further left than the first and last.
                graphics.drawString("游戏名称：绿", GraphicsUtil.screenWidth / 2 - 57, 120, 0);
                graphics.drawString("兽人之悲惨童年", GraphicsUtil.screenWidth / 2 - 57 - 20, 140, 0);
                graphics.drawString("公司名称:示例", GraphicsUtil.screenWidth / 2 - 57 - 20, 160, 0);
                graphics.drawString("开发工作室", GraphicsUtil.screenWidth / 2 - 57 - 20, 180, 0);
                graphics.drawString("客服邮箱:support", GraphicsUtil.screenWidth / 2 - 57 - 20, 200, 0);
                graphics.drawString("@mail.example", GraphicsUtil.screenWidth / 2 - 57 - 20, 220, 0);
                graphics.drawString("客服电话:000-", GraphicsUtil.screenWidth / 2 - 57 - 20, 240, 0);
                graphics.drawString("00000000", GraphicsUtil.screenWidth / 2 - 57, 260, 0);
                break;
            }
        }
        if (this.canvas.subState != 0)
        {
            // Every sub-page shows the right soft key (kind 1), the key used to leave that page.
            this.drawSoftKeys(graphics, (byte) 1);
        }
    }

    public final void paintChapterSelect(Graphics graphics)
    {
        // Layering: the background image, a dim pattern over it, a panel from y 60 to the bottom
        // of the screen, and then the title image centred 10 px below the top plus half its
        // height.
        graphics.drawImage(this.canvas.topImages[0], 0, 0, 0);
        GraphicsUtil.fillBufferPattern(graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, GraphicsUtil.alphaLevels[8]);
        GraphicsUtil.drawPanelFrame(graphics, GameCanvas.imageBanks[3], 0, 60, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight - 60, (byte) 2);
        graphics.drawImage(this.canvas.topImages[1], GraphicsUtil.screenWidth / 2, this.canvas.topImages[1].getHeight() / 2 + 10, 3);
        // 5x5 grid of level cells for the current page
        for (int i = 0; i < 25; ++i)
        {
            int x = this.originX + i % 5 * 38;
            int y = this.originY + i / 5 * 40;
            graphics.drawImage(GameCanvas.imageBanks[3][1], x, y, 3);
            // The index is cast to byte, so every cell is correct only while secondPage*25 + 24
            // stays at or below 127, that is secondPage 0–4. Example: secondPage 1 and i 7 give
            // level 32, with the cell centred at (119, 150).
            byte level = (byte) (i + this.canvas.secondPage * 25);
            // Cells at or beyond maxChapter show the lock image instead of a button.
            if (level >= this.canvas.maxChapter)
            {
                graphics.drawImage(GameCanvas.imageBanks[3][9], x, y, 3);
            } else
            {
                // Level numbers are 1-based: cell index 0 shows level 1 and is compared with
                // sliderValue in that form.
                byte levelNumber = (byte) (level + 1);
                if (levelNumber == this.canvas.sliderValue)
                {
                    // buttons[0] draws the selected level and [1] draws all the others. Each
                    // button is moved to the cell and drawn at once, so one object serves many
                    // cells.
                    this.canvas.buttons[0].setValueAt(levelNumber, x, y);
                    this.canvas.buttons[0].paint(graphics);
                    // The cell and marker sizes place each marker flush with one edge of the
                    // selected cell.
                    int cellWidth = GameCanvas.imageBanks[3][1].getWidth();
                    int cellHeight = GameCanvas.imageBanks[3][1].getHeight();
                    int markerWidth = GameCanvas.imageBanks[3][12].getWidth();
                    int markerHeight = GameCanvas.imageBanks[3][12].getHeight();
                    // markers on the right, bottom, left and top side of the selected cell
                    if (this.canvas.blockedRight(levelNumber) == 0)
                    {
                        graphics.drawImage(GameCanvas.imageBanks[3][11], x + cellWidth / 2 + markerWidth / 2 - 1, y, 3);
                    }
                    if (this.canvas.blockedDown(levelNumber) == 0)
                    {
                        graphics.drawImage(GameCanvas.imageBanks[3][12], x - markerWidth / 2 + 1, y + cellHeight / 2 + 1, 0);
                    }
                    if (GameCanvas.blockedLeft(levelNumber) == 0)
                    {
                        graphics.drawImage(GameCanvas.imageBanks[3][13], x - cellWidth / 2 - markerWidth / 2 + 3, y, 3);
                    }
                    if (GameCanvas.blockedUp(levelNumber) == 0)
                    {
                        graphics.drawImage(GameCanvas.imageBanks[3][14], x - markerWidth / 2 + 1, y - cellHeight / 2 - markerHeight + 1, 0);
                    }
                } else
                {
                    this.canvas.buttons[1].setValueAt(levelNumber, x, y);
                    this.canvas.buttons[1].paint(graphics);
                }
            }
        }
        // Both soft keys are drawn here, left and right, unlike the menus, which draw only the
        // right one.
        this.drawSoftKeys(graphics, (byte) 0);
        this.drawSoftKeys(graphics, (byte) 1);
    }

    public final void paintInPlayMenu(Graphics graphics, Image[] icons)
    {
        // The whole play field is dimmed with alpha level 8 before the menu panel is drawn over
        // it.
        GraphicsUtil.fillBufferPattern(graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, GraphicsUtil.alphaLevels[8]);
        graphics.drawImage(icons[13], 33, 80, 0);
        GraphicsUtil.drawPanelFrame(graphics, GameCanvas.imageBanks[3], 20, 65, GraphicsUtil.screenWidth - 40, GraphicsUtil.screenHeight - 120, (byte) 2);
        // menuMode 3 shows volume bars, menuMode 4 shows a help page, and every other value shows
        // the five-item list.
        if (this.canvas.menuMode == 3)
        {
            graphics.drawImage(icons[11], GraphicsUtil.screenWidth / 2, 115, 3);
            graphics.setColor(0x9A6024);
            // These are the same bars as in the main menu, drawn 30 px higher, so the shared
            // bottom edge is at H − 120.
            for (int i = 0; i < this.canvas.volume / 20; ++i)
            {
                graphics.fillRect(60 + i * 25 + 2, GraphicsUtil.screenHeight - 140 - i * 10 + 12, 10, i * 10 + 7);
            }
            for (int i = 0; i < 5; ++i)
            {
                graphics.drawRect(60 + i * 25, GraphicsUtil.screenHeight - 140 - i * 10 + 10, 13, i * 10 + 10);
            }
        } else if (this.canvas.menuMode != 4)
        {
            // The highlight is drawn first so the item image sits on top of it. Items use
            // icons[0–4], or [5–9] for the one under menuCursor.
            graphics.drawImage(icons[10], GraphicsUtil.screenWidth / 2, 100 + this.canvas.menuCursor * 30, 3);
            for (int i = 0; i < 5; ++i)
            {
                if (i == this.canvas.menuCursor)
                {
                    graphics.drawImage(icons[i + 5], GraphicsUtil.screenWidth / 2, 100 + i * 30, 3);
                    continue;
                }
                graphics.drawImage(icons[i + 0], GraphicsUtil.screenWidth / 2, 100 + i * 30, 3);
            }
        } else
        {
            // The help header is drawn at y 90, and the page text starts at y 110 in the same
            // two-colour wrapping as the main menu help.
            graphics.drawImage(icons[12], GraphicsUtil.screenWidth / 2, 90, 3);
            if (this.canvas.pageLines != null)
            {
                graphics.setColor(0xFFFFFF);
                graphics.setFont(GraphicsUtil.smallFont);
                drawColoredText(graphics, this.canvas.pageLines[this.canvas.pageOffset], 40, 110, this.canvas.boxWidth, 0xFFFFFF);
                // The page label sits at a fixed y of 233 instead of being measured from the
                // bottom of the screen.
                GraphicsUtil.drawOutlinedString(graphics, "\u2190" + (this.canvas.pageNumber + 1) + "/" + this.canvas.totalPages + "\u2192", GraphicsUtil.screenWidth / 2, 233, 0x11, 0, 65535, GraphicsUtil.smallFont);
            }
        }
        // The right soft key is shown in all three modes.
        this.drawSoftKeys(graphics, (byte) 1);
    }

    /**
     * Title screen. Each row of offsets is a vertical offset table for one layer, and topFrames
     * picks the current entry in rows 0, 1 and 2.
     */
    public final void paintTitle(Graphics graphics, Image[] images, short[][] offsets)
    {
        // Rows of offsets are shared as follows: row 0 moves images 4 and 1 together, row 1 moves
        // image 2, and row 2 moves image 3. Each topFrames entry must be a valid index into its
        // row.
        graphics.drawImage(images[0], GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight / 2, 3);
        graphics.drawImage(images[4], GraphicsUtil.screenWidth / 2 - 120 + 140, 10 + offsets[0][this.canvas.topFrames[0]], 0);
        graphics.drawImage(images[1], GraphicsUtil.screenWidth / 2 - 120, offsets[0][this.canvas.topFrames[0]], 0);
        graphics.drawImage(images[3], GraphicsUtil.screenWidth / 2 - 120 + 142 + images[4].getWidth() / 2, 13 + images[4].getHeight() / 2 + offsets[2][this.canvas.topFrames[2]], 3);
        graphics.drawImage(images[2], GraphicsUtil.screenWidth / 2 - 120 + 48, 44 + offsets[1][this.canvas.topFrames[1]], 3);
        // The prompt shows for 7 of every 10 frames, so it blinks. It appears only once topState
        // reaches 2.
        if (this.canvas.topState == 2 && GameCanvas.frameCounter % 10 < 7)
        {
            // Here the colours are swapped compared with other text: a white outline around black
            // glyphs.
            drawOutlinedText(graphics, "按确认键进入游戏", GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight - 50, 0x11, 0xFFFFFF, 0, GraphicsUtil.smallFont);
        }
    }

    public final void paintDialog(Graphics graphics)
    {
        // dialogType 6 is a plain message: a 70 px panel with no dimming and no choices. Every
        // other type dims the screen and adds two choices.
        if (this.canvas.dialogType == 6)
        {
            GraphicsUtil.drawPanelFrame(graphics, GameCanvas.imageBanks[3], 50, GraphicsUtil.screenHeight / 2 - 60, GraphicsUtil.screenWidth - 100, 70, (byte) 3);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(GraphicsUtil.defaultFont);
            GraphicsUtil.drawOutlinedString(graphics, this.canvas.dialogText, GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight / 2 - 40, 0x11, 0, 0xFFFFFF, GraphicsUtil.smallFont);
        } else
        {
            GraphicsUtil.fillBufferPattern(graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, GraphicsUtil.alphaLevels[8]);
            GraphicsUtil.drawPanelFrame(graphics, GameCanvas.imageBanks[3], 20, GraphicsUtil.screenHeight / 2 - 60, GraphicsUtil.screenWidth - 40, 120, (byte) 3);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(GraphicsUtil.defaultFont);
            GraphicsUtil.drawOutlinedString(graphics, this.canvas.dialogText, GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight / 2 - 40, 0x11, 0, 0xFFFFFF, GraphicsUtil.smallFont);
            String[] choices = new String[]{"是", "否"};
            // The choices are anchored BOTTOM|LEFT (0x24) at x 40 and BOTTOM|RIGHT (0x28) at
            // screenWidth − 40, so they hug opposite sides of the panel.
            GraphicsUtil.drawOutlinedString(graphics, choices[0], 40, GraphicsUtil.screenHeight / 2 + 45, 0x24, 0, 0xFFFFFF, GraphicsUtil.smallFont);
            GraphicsUtil.drawOutlinedString(graphics, choices[1], GraphicsUtil.screenWidth - 40, GraphicsUtil.screenHeight / 2 + 45, 0x28, 0, 0xFFFFFF, GraphicsUtil.smallFont);
        }
    }

    public final void paintPause(Graphics graphics)
    {
        String[] lines = new String[]{"游戏暂停", "请按右软键继续"};
        // The box is sized to the second, longer line: its width is that line's width + 7 and its
        // height is two font heights + 6. With a 16 px font it starts at H/2 − 20 and is 38 px
        // tall.
        GraphicsUtil.drawBorderBox(graphics, GraphicsUtil.screenWidth / 2 - GraphicsUtil.smallFont.stringWidth(lines[1]) / 2 - 4, GraphicsUtil.screenHeight / 2 - GraphicsUtil.smallFont.getHeight() - 4, GraphicsUtil.smallFont.stringWidth(lines[1]) + 7, (GraphicsUtil.smallFont.getHeight() << 1) + 6, (byte) 0);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(GraphicsUtil.smallFont);
        // Both lines are centred (0x11). The first ends at the middle of the screen and the second
        // starts 2 px below it.
        graphics.drawString(lines[0], GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight / 2 - GraphicsUtil.smallFont.getHeight(), 0x11);
        graphics.drawString(lines[1], GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight / 2 + 2, 0x11);
    }

    private void drawSoftKeys(Graphics graphics, byte kind)
    {
        // Kind 0 draws the left corner with icon 16, kind 1 the right corner with icon 17, and
        // kind 2 the right corner with icon 19. Any other kind draws nothing. Each icon is centred
        // 18 px from the side and 15 px from the bottom.
        if (kind == 0)
        {
            graphics.drawImage(GameCanvas.imageBanks[3][8], 0, GraphicsUtil.screenHeight, 36);
            graphics.drawImage(GameCanvas.imageBanks[3][16], 18, GraphicsUtil.screenHeight - 15, 3);
        } else if (kind == 1)
        {
            graphics.drawImage(GameCanvas.imageBanks[3][8], GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, 40);
            graphics.drawImage(GameCanvas.imageBanks[3][17], GraphicsUtil.screenWidth - 18, GraphicsUtil.screenHeight - 15, 3);
        } else if (kind == 2)
        {
            graphics.drawImage(GameCanvas.imageBanks[3][8], GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, 40);
            graphics.drawImage(GameCanvas.imageBanks[3][19], GraphicsUtil.screenWidth - 18, GraphicsUtil.screenHeight - 15, 3);
        }
    }

    public final void paintDialogue(Graphics graphics)
    {
        // The box grows with textPhase: its top is H − 61 − 10·phase and its height is 40 +
        // 20·phase. At phase 2 it starts at H − 81 and is 80 px tall.
        GraphicsUtil.drawBorderBox(graphics, 0, GraphicsUtil.screenHeight - (60 + this.canvas.textPhase * 10) - 1, GraphicsUtil.screenWidth, 40 + this.canvas.textPhase * 20, (byte) 9);
        if (this.canvas.textPhase >= 2)
        {
            String[] lines = this.canvas.wrappedLines;
            int textY = GraphicsUtil.screenHeight - this.canvas.lineSpacing;
            int textWidth = GraphicsUtil.screenWidth - 10;
            // typewriter effect: reveal one more character per frame
            if (this.canvas.visible != 0 && lines != null)
            {
                // charIndex is advanced here, inside painting, so the reveal speed follows the
                // paint rate. It is clamped to the line length, so substring below stays in range.
                this.canvas.charIndex++;
                if (this.canvas.charIndex > lines[this.canvas.lineIndex].length())
                {
                    this.canvas.charIndex = lines[this.canvas.lineIndex].length();
                }
            }
            graphics.setFont(GraphicsUtil.smallFont);
            // Only the revealed prefix is drawn, 8 px from the left, with wrapping at screenWidth
            // − 10.
            GraphicsUtil.drawRichText(graphics, lines[this.canvas.lineIndex].substring(0, this.canvas.charIndex), 8, textY, textWidth, 16771001);
        }
    }

    /**
     * Same layering as paintPlay without the HUD, plus a bubble beside the hero.
     */
    public final void paintGuidedLevel(Graphics graphics, int viewX, int viewY, Vector sprites)
    {
        if (this.canvas.mapImage != null)
        {
            drawTiled(graphics, this.canvas.mapImage, viewX, viewY, this.canvas.scaleY, this.canvas.scaleX);
        }
        if (GameCanvas.layers != null && GameCanvas.layers[1] != null)
        {
            for (int i = 0; i < GameCanvas.layers[1].size(); ++i)
            {
                ((Piece) GameCanvas.layers[1].elementAt(i)).paint(graphics, viewX, viewY);
            }
        }
        // Unlike paintPlay, sprites are painted with no mode check and no soft key offset is
        // collected.
        for (int i = 0; i < sprites.size(); ++i)
        {
            ((Sprite) sprites.elementAt(i)).paint(graphics, viewX, viewY);
        }
        int effectCount = GameCanvas.effects.size();
        if (effectCount > 0)
        {
            for (int i = 0; i < effectCount; ++i)
            {
                ((Blast) GameCanvas.effects.elementAt(i)).drawBlast(graphics, viewX, viewY);
            }
        }
        // pendingDir -1 hides the bubble, and so does a stored value of 0. A positive value is
        // used as a digit image index.
        if (this.canvas.pendingDir >= 0 && this.canvas.directionKeys[this.canvas.pendingDir] > 0)
        {
            // The bubble is centred 20 px right of and 42 px above the hero's pixel position,
            // shifted by the same view offset as the map.
            int bubbleX = GameCanvas.hero.pixelX + viewX + 20;
            int bubbleY = GameCanvas.hero.pixelY + viewY - 45 + 3;
            graphics.drawImage(GameCanvas.imageBanks[2][22 + this.blink], bubbleX, bubbleY, 3);
            // The digit image is index directionKeys[pendingDir] in bank 14. It sits 5 px above
            // the bubble centre, or 3 px above it when blink is 1.
            graphics.drawImage(GameCanvas.imageBanks[14][this.canvas.directionKeys[this.canvas.pendingDir]], bubbleX, bubbleY - 5 + (this.blink << 1), 3);
            // blink flips only on even frame counts, so each bubble image stays for two frames.
            if (GameCanvas.frameCounter % 2 == 0)
            {
                this.blink = (this.blink + 1) % 2;
            }
        }
    }

    /**
     * Result panel, where slide is the current slide-in offset added to every y. State 6 uses a taller
     * panel (top 25, height 280), and state 7 a shorter one showing only the total. Other states
     * draw just the panel, the hero and the soft key.
     */
    public final void paintResult(Graphics graphics)
    {
        // slide is the current entry of the scroll table. Adding it to every y moves the whole
        // panel, hero and soft key together.
        int slide = this.canvas.scrollSteps[this.canvas.stepIndex];
        int panelTop = 50;
        int panelHeight = 230;
        // panelBottom is always panelTop + panelHeight: 50 + 230 = 280 by default, and 25 + 280 =
        // 305 in state 6.
        int panelBottom = 280;
        int left = GraphicsUtil.screenWidth / 2 - 120;
        int buttonHeight = GameCanvas.imageBanks[3][10].getHeight();
        int buttonWidth = GameCanvas.imageBanks[3][10].getWidth();
        if (this.canvas.state == 6)
        {
            panelTop = 25;
            panelHeight = 280;
            panelBottom = 305;
        }
        // The play field behind is dimmed with alpha level 8 first.
        GraphicsUtil.fillBufferPattern(graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, GraphicsUtil.alphaLevels[8]);
        GraphicsUtil.drawPanelFrame(graphics, GameCanvas.imageBanks[3], left + 10, panelTop + slide, 220, panelHeight, (byte) 0);
        // The hero's idle pose is centred horizontally 40 px above the panel bottom, so it moves
        // with the panel in state 6.
        GameCanvas.hero.paintIdle(graphics, GraphicsUtil.screenWidth / 2, panelBottom - 40 + slide);
        if (this.canvas.state == 6)
        {
            graphics.drawImage(GameCanvas.imageBanks[13][0], GraphicsUtil.screenWidth / 2, slide + 60, 3);
            graphics.drawImage(GameCanvas.imageBanks[13][3 + this.canvas.animStep], GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight / 2 + slide, 3);
            // The clip keeps the horizontally sliding score rows inside the panel: from x left +
            // 25, 220 px wide. A row whose scoreSteps entry is still large starts left of the clip
            // and is hidden.
            graphics.setClip(left + 10 + 15, panelTop + slide, 220, panelHeight);
            // Each label and number has its own scoreSteps entry (0–5), so rows can slide in one
            // after another. An entry of 0 puts a row at its final centred place.
            graphics.drawImage(GameCanvas.imageBanks[13][1], GraphicsUtil.screenWidth / 2 - this.canvas.scoreSteps[0], slide + 90, 3);
            drawNumber(graphics, GameCanvas.imageBanks[4], GameCanvas.bonus, GraphicsUtil.screenWidth / 2 - 4 - this.canvas.scoreSteps[1], slide + 105, (byte) 0);
            graphics.drawImage(GameCanvas.imageBanks[2][24], GraphicsUtil.screenWidth / 2 - this.canvas.scoreSteps[2], slide + 130, 3);
            drawNumber(graphics, GameCanvas.imageBanks[4], GameCanvas.bonusTime, GraphicsUtil.screenWidth / 2 - 4 - this.canvas.scoreSteps[3], slide + 147, (byte) 0);
            graphics.drawImage(GameCanvas.imageBanks[13][10], GraphicsUtil.screenWidth / 2 - this.canvas.scoreSteps[4], slide + 175, 3);
            drawNumber(graphics, GameCanvas.imageBanks[4], GameCanvas.score, GraphicsUtil.screenWidth / 2 - 4 - this.canvas.scoreSteps[5], slide + 193, (byte) 0);
            // The clip is reset before the button so that the button is not cut by the score area.
            graphics.setClip(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
            // The button background (imageBanks[3][10]) is drawn first, then the label image at
            // the same centre: bank 13 image 2 in state 6 and image 3 in state 7.
            graphics.drawImage(GameCanvas.imageBanks[3][10], left + 230 - buttonWidth / 2 - 28, panelBottom - buttonHeight + slide + 3, 3);
            graphics.drawImage(GameCanvas.imageBanks[13][2], left + 230 - buttonWidth / 2 - 28, panelBottom - buttonHeight + slide + 3, 3);
        } else
        {
            if (this.canvas.state == 7)
            {
                graphics.drawImage(GameCanvas.imageBanks[13][0], GraphicsUtil.screenWidth / 2, slide + 95, 3);
                graphics.drawImage(GameCanvas.imageBanks[13][1], GraphicsUtil.screenWidth / 2, slide + 135, 3);
                drawNumber(graphics, GameCanvas.imageBanks[4], GameCanvas.score, GraphicsUtil.screenWidth / 2 - 4, slide + 155, (byte) 0);
                graphics.drawImage(GameCanvas.imageBanks[3][10], left + 230 - buttonWidth / 2 - 28, panelBottom - buttonHeight + slide + 3, 3);
                graphics.drawImage(GameCanvas.imageBanks[13][3], left + 230 - buttonWidth / 2 - 28, panelBottom - buttonHeight + slide + 3, 3);
            }
        }
        int keyWidth = GameCanvas.imageBanks[3][8].getWidth();
        int keyHeight = GameCanvas.imageBanks[3][8].getHeight();
        // Left soft key inside the panel: the corner image is anchored BOTTOM|LEFT (36) at left +
        // 38, and icon 17 is centred on it.
        graphics.drawImage(GameCanvas.imageBanks[3][8], left + 10 + 28, panelBottom - 12 + slide, 36);
        graphics.drawImage(GameCanvas.imageBanks[3][17], left + 10 + 28 + keyWidth / 2, panelBottom - keyHeight / 2 - 12 + slide, 3);
    }

    /**
     * Draws value with one image per digit, so digits must hold the digits 0–9 in order. The width
     * of digits[3] is the fixed digit pitch w. Style 0 draws six digits centred on their
     * positions, style 1 five digits right-aligned at the top, and styles 2 and 3 two and three
     * digits left-aligned at the top. Leading zeros are kept, and any other style draws nothing. value
     * must not be negative, since each digit is used as an array index.
     */
    private static void drawNumber(Graphics graphics, Image[] digits, int value, int x, int y, byte style)
    {
        byte align = 0;
        int digitWidth;
        int anchor = 0;
        if (style == 0)
        {
            // Style 0 combines HCENTER and VCENTER, which is anchor 3, so each digit is centred on
            // its slot.
            anchor = Graphics.HCENTER;
            align = Graphics.VCENTER;
        } else if (style == 1)
        {
            anchor = Graphics.TOP;
            align = Graphics.RIGHT;
        } else if (style == 2 || style == 3)
        {
            anchor = Graphics.TOP;
            align = Graphics.LEFT;
        }
        // digits[3] sets the pitch for every digit, so the images should all share one width or
        // the spacing will be uneven.
        digitWidth = digits[3].getWidth();
        if (style == 0)
        {
            // A value with more digits than the style shows is skipped entirely rather than cut.
            // 1234 draws 0,0,1,2,3,4 at x-2w through x+3w.
            if (value > 999999) return;
            graphics.drawImage(digits[value / 100000], x - digitWidth * 2, y, align | anchor);
            graphics.drawImage(digits[value % 100000 / 10000], x - digitWidth, y, align | anchor);
            graphics.drawImage(digits[value % 10000 / 1000], x, y, align | anchor);
            graphics.drawImage(digits[value % 1000 / 100], x + digitWidth, y, align | anchor);
            graphics.drawImage(digits[value % 100 / 10], x + digitWidth * 2, y, align | anchor);
            graphics.drawImage(digits[value % 10], x + digitWidth * 3, y, align | anchor);
        } else if (style == 1)
        {
            if (value > 99999) return;
            // Style 1 example: 1234 draws 0,1,2,3,4 at x − w through x + 3w. With the RIGHT anchor
            // each digit ends at its slot x.
            graphics.drawImage(digits[value / 10000], x - digitWidth, y, align | anchor);
            graphics.drawImage(digits[value % 10000 / 1000], x, y, align | anchor);
            graphics.drawImage(digits[value % 1000 / 100], x + digitWidth, y, align | anchor);
            graphics.drawImage(digits[value % 100 / 10], x + digitWidth * 2, y, align | anchor);
            graphics.drawImage(digits[value % 10], x + digitWidth * 3, y, align | anchor);
        } else if (style == 2)
        {
            // Two digits at x+2w and x+3w, so a chapter of 7 reads 07.
            if (value > 99) return;
            graphics.drawImage(digits[value / 10], x + digitWidth * 2, y, align | anchor);
            graphics.drawImage(digits[value % 10], x + digitWidth * 3, y, align | anchor);
        } else if (style == 3)
        {
            // Three digits starting at x+w, so a score of 42 reads 042.
            if (value > 999) return;
            graphics.drawImage(digits[value % 1000 / 100], x + digitWidth, y, align | anchor);
            graphics.drawImage(digits[value % 100 / 10], x + digitWidth * 2, y, align | anchor);
            graphics.drawImage(digits[value % 10], x + digitWidth * 3, y, align | anchor);
        }
    }

    /**
     * Draws text one char at a time inside a box of the given width. It wraps on a fixed charSpacing
     * advance rather than on measured glyph widths. Null or empty strings draw nothing.
     */
    private void drawColoredText(Graphics graphics, String text, int x, int y, int width, int color)
    {
        int k;
        if (text == null || text.length() == 0)
        {
            return;
        }
        // Start x centres the wrapped lines inside the box. width & (charSpacing - 1) equals width
        // modulo charSpacing only when charSpacing is a power of two, and half of that remainder
        // goes on the left. With charSpacing 16 and width 200, the remainder is 8 and the start x is
        // 44, so characters land at 44, 60 … 220, twelve per line.
        int cursorX = (width & GraphicsUtil.charSpacing - 1) / 2 + 40;
        int cursorY = y;
        int currentColor = color;
        graphics.setColor(color);
        char[] chars = text.toCharArray();
        for (k = 0; k < chars.length; ++k)
        {
            // '$' toggles red highlighting, '|' forces a line break
            if (chars[k] == '$')
            {
                // Each '$' swaps between the given colour and red. With white as the colour,
                // "a$b$c" draws b in red and a and c in white.
                currentColor = currentColor == color ? 0xFF0000 : color;
                graphics.setColor(currentColor);
                continue;
            }
            if (chars[k] == '|')
            {
                // A '|' when the pen is already at the line start is skipped. So a break right
                // after a wrap adds no blank line.
                if (cursorX <= (width & GraphicsUtil.charSpacing - 1) / 2 + 40) continue;
                cursorX = (width & GraphicsUtil.charSpacing - 1) / 2 + 40;
                cursorY += GraphicsUtil.lineHeight;
                continue;
            }
            // Anchor 0x14 (TOP|LEFT) puts each character's top-left corner at the pen position.
            graphics.drawChar(chars[k], cursorX, cursorY, 0x14);
            // Wraps once the next pen position would pass width + 40 - charSpacing. In the example
            // above, a thirteenth character would sit at 236 > 224, so it starts a new line
            // instead.
            if ((cursorX += GraphicsUtil.charSpacing) <= width + 40 - GraphicsUtil.charSpacing) continue;
            cursorX = (width & GraphicsUtil.charSpacing - 1) / 2 + 40;
            cursorY += GraphicsUtil.lineHeight;
        }
    }

    public final void paintChapterIntro(Graphics graphics)
    {
        // Like the result panel, the intro panel (220×230 from y 40) moves vertically with the
        // current scroll step.
        int slide = this.canvas.scrollSteps[this.canvas.stepIndex];
        int left = GraphicsUtil.screenWidth / 2 - 120;
        GraphicsUtil.drawPanelFrame(graphics, GameCanvas.imageBanks[3], left + 10, slide + 40, 220, 230, (byte) 0);
        byte page = this.canvas.introIndex;
        // introSeq[0] holds the page count and introIndex is shown as it is in the label, so page
        // types are read from introSeq[1] onward.
        byte pageCount = this.canvas.introSeq[0];
        byte pageType = this.canvas.introSeq[this.canvas.introIndex];
        Vector sprites = this.canvas.introSprites;
        // Intro sprites are painted with this offset, so their coordinates are relative to the
        // panel's left edge and 10 px above its top.
        int pictureY = slide + 40 - 10;
        int pictureX = left + 10;
        // Types 0–3 paint only the intro sprites with mode 2 and behaviour type + 1. Types 4–11
        // draw one centred picture from imageBanks[1]. Any other type draws no picture.
        switch (pageType)
        {
            case 0: 
            {
                for (int i = 0; i < sprites.size(); ++i)
                {
                    Sprite sprite = (Sprite) sprites.elementAt(i);
                    if (sprite.mode != 2 || sprite.behaviour != 1) continue;
                    sprite.paint(graphics, pictureX, pictureY);
                }
                break;
            }
            case 1: 
            {
                for (int i = 0; i < sprites.size(); ++i)
                {
                    Sprite sprite = (Sprite) sprites.elementAt(i);
                    if (sprite.mode != 2 || sprite.behaviour != 2) continue;
                    sprite.paint(graphics, pictureX, pictureY);
                }
                break;
            }
            case 2: 
            {
                for (int i = 0; i < sprites.size(); ++i)
                {
                    Sprite sprite = (Sprite) sprites.elementAt(i);
                    if (sprite.mode != 2 || sprite.behaviour != 3) continue;
                    sprite.paint(graphics, pictureX, pictureY);
                }
                break;
            }
            case 3: 
            {
                for (int i = 0; i < sprites.size(); ++i)
                {
                    Sprite sprite = (Sprite) sprites.elementAt(i);
                    if (sprite.mode != 2 || sprite.behaviour != 4) continue;
                    sprite.paint(graphics, pictureX, pictureY);
                }
                break;
            }
            case 5: 
            {
                graphics.drawImage(GameCanvas.imageBanks[1][25], GraphicsUtil.screenWidth / 2, pictureY + 75, 3);
                break;
            }
            case 6: 
            {
                graphics.drawImage(GameCanvas.imageBanks[1][24], GraphicsUtil.screenWidth / 2, pictureY + 75, 3);
                break;
            }
            case 7: 
            {
                graphics.drawImage(GameCanvas.imageBanks[1][22], GraphicsUtil.screenWidth / 2, pictureY + 75, 3);
                break;
            }
            case 9: 
            {
                graphics.drawImage(GameCanvas.imageBanks[1][33 + this.animFrame], GraphicsUtil.screenWidth / 2, pictureY + 75, 3);
                // The picture advances only on every tenth frame, so each of the nine frames lasts
                // ten paints.
                if (GameCanvas.frameCounter % 10 != 0) break;
                this.animFrame = (this.animFrame + 1) % 9;
                break;
            }
            case 10: 
            {
                graphics.drawImage(GameCanvas.imageBanks[1][53], GraphicsUtil.screenWidth / 2, pictureY + 75, 3);
                // Type 10 stacks image 27 one pixel above image 53 at the same centre.
                graphics.drawImage(GameCanvas.imageBanks[1][27], GraphicsUtil.screenWidth / 2, pictureY + 74, 3);
                break;
            }
            case 11: 
            {
                graphics.drawImage(GameCanvas.imageBanks[1][28], GraphicsUtil.screenWidth / 2, pictureY + 75, 3);
                break;
            }
            case 8: 
            {
                graphics.drawImage(GameCanvas.imageBanks[1][26], GraphicsUtil.screenWidth / 2, pictureY + 75, 3);
                break;
            }
            case 4: 
            {
                graphics.drawImage(GameCanvas.imageBanks[1][23], GraphicsUtil.screenWidth / 2, pictureY + 75, 3);
                break;
            }
        }
        // The label is centred 5 px right of the middle, just below the panel at slide + 240.
        GraphicsUtil.drawOutlinedString(graphics, "\u2190" + page + "/" + pageCount + "\u2192", GraphicsUtil.screenWidth / 2 + 5, slide + 240, 0x11, 0, 65535, GraphicsUtil.smallFont);
        if (this.canvas.introText != null)
        {
            for (int i = 0; i < this.canvas.introText.length; ++i)
            {
                // Intro text lines are centred from 115 px below the panel top, one lineHeight
                // apart.
                drawOutlinedText(graphics, this.canvas.introText[i], GraphicsUtil.screenWidth / 2, slide + 40 + 115 + i * GraphicsUtil.lineHeight, 0x11, 0, 0xFFFFFF, GraphicsUtil.smallFont);
            }
        }
        // Kind 2 puts icon 19 in the right soft key corner.
        this.drawSoftKeys(graphics, (byte) 2);
    }

    public final void paintFinalWin(Graphics graphics)
    {
        int left = GraphicsUtil.screenWidth / 2 - 120;
        graphics.drawImage(this.canvas.winImages[1], GraphicsUtil.screenWidth / 2, GraphicsUtil.screenHeight / 2 + 40, 3);
        // The full-screen frame starts at left rather than 0. On a 240 px screen left is 0 and the
        // frame covers the screen exactly.
        GraphicsUtil.drawPanelFrame(graphics, GameCanvas.imageBanks[3], left, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, (byte) 2);
        graphics.drawImage(this.canvas.winImages[0], GraphicsUtil.screenWidth / 2, 21, 3);
        // The same animated image, winImages[2 + animStep], is drawn twice: top left and lower
        // right.
        graphics.drawImage(this.canvas.winImages[2 + this.canvas.animStep], left + 25, 30, 0);
        graphics.drawImage(this.canvas.winImages[2 + this.canvas.animStep], left + 155, 100, 0);
        this.drawSoftKeys(graphics, (byte) 2);
        // The bottom-left button is centred half its width in from left and 15 px above the
        // bottom, with label winImages[9] on top.
        graphics.drawImage(GameCanvas.imageBanks[3][10], left + GameCanvas.imageBanks[3][10].getWidth() / 2, GraphicsUtil.screenHeight - 15, 3);
        graphics.drawImage(this.canvas.winImages[9], left + GameCanvas.imageBanks[3][10].getWidth() / 2, GraphicsUtil.screenHeight - 15, 3);
    }

    public final void paintStory(Graphics graphics)
    {
        // sceneFlag 0 shows frame 11 from the top-left corner. Otherwise frame 0 is anchored
        // BOTTOM|LEFT (36) at the bottom of the screen.
        if (this.canvas.sceneFlag == 0)
        {
            graphics.drawImage(this.canvas.cartoonFrames[11], 0, 0, 0);
        } else
        {
            graphics.drawImage(this.canvas.cartoonFrames[0], 0, GraphicsUtil.screenHeight, 36);
        }
        // Below stage 13 the picture is built up in steps: more parts appear as storyStage reaches
        // 2, 4, 6, 8 and 10.
        if (this.canvas.storyStage < 13)
        {
            if (this.canvas.storyStage >= 2)
            {
                graphics.drawImage(this.canvas.cartoonFrames[1], 103, 200, 3);
            }
            if (this.canvas.storyStage >= 4)
            {
                graphics.drawImage(this.canvas.cartoonFrames[3], 77, 112, 3);
                // animCycle[headFrame] gives how many of the three trailing images are shown: 0
                // shows none and 3 shows all. The body and leg groups use the same scheme with
                // their own frame index.
                if (this.canvas.animCycle[this.canvas.headFrame] >= 1)
                {
                    graphics.drawImage(this.canvas.cartoonFrames[5], 64, 84, 3);
                }
                if (this.canvas.animCycle[this.canvas.headFrame] >= 2)
                {
                    graphics.drawImage(this.canvas.cartoonFrames[6], 54, 73, 3);
                }
                if (this.canvas.animCycle[this.canvas.headFrame] >= 3)
                {
                    graphics.drawImage(this.canvas.cartoonFrames[8], 33, 59, 3);
                }
            }
            if (this.canvas.storyStage >= 6)
            {
                graphics.drawImage(this.canvas.cartoonFrames[10], 145, 75, 3);
                if (this.canvas.animCycle[this.canvas.bodyFrame] >= 1)
                {
                    graphics.drawImage(this.canvas.cartoonFrames[5], 158, 52, 3);
                }
                if (this.canvas.animCycle[this.canvas.bodyFrame] >= 2)
                {
                    graphics.drawImage(this.canvas.cartoonFrames[6], 167, 41, 3);
                }
                if (this.canvas.animCycle[this.canvas.bodyFrame] >= 3)
                {
                    graphics.drawImage(this.canvas.cartoonFrames[9], 188, 19, 3);
                }
            }
            if (this.canvas.storyStage >= 8)
            {
                graphics.drawImage(this.canvas.cartoonFrames[4], 109, 295, 3);
                if (this.canvas.animCycle[this.canvas.legFrame] >= 1)
                {
                    graphics.drawImage(this.canvas.cartoonFrames[5], 135, 278, 3);
                }
                if (this.canvas.animCycle[this.canvas.legFrame] >= 2)
                {
                    graphics.drawImage(this.canvas.cartoonFrames[6], 148, 263, 3);
                }
                if (this.canvas.animCycle[this.canvas.legFrame] >= 3)
                {
                    graphics.drawImage(this.canvas.cartoonFrames[7], 170, 245, 3);
                }
            }
            if (this.canvas.storyStage >= 10)
            {
                // At stage 10 and above a frame picked by storyTick (12 + storyTick) is drawn,
                // plus a mirrored frame 2 just below it.
                graphics.drawImage(this.canvas.cartoonFrames[12 + this.canvas.storyTick], 14, 220, 0);
                GraphicsUtil.drawMirroredImage(graphics, this.canvas.cartoonFrames[2], 9, 235, 0);
            }
            // The pixel buffer is blended over the whole picture with alpha (the last argument is
            // true). Its scan length equals screenWidth, so it must hold screenWidth ×
            // screenHeight values.
            graphics.drawRGB(this.canvas.pixelBuffer, 0, GraphicsUtil.screenWidth, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, true);
        }
        if (this.canvas.storyStage >= 12)
        {
            // From stage 12 the scene is dimmed with alphaLevels[sceneCounter] before the text. At
            // stage 12 both the picture and this dimming are drawn.
            GraphicsUtil.fillBufferPattern(graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, GraphicsUtil.alphaLevels[this.canvas.sceneCounter]);
            if (this.canvas.storyLines != null)
            {
                for (int i = 0; i < this.canvas.storyIndex; ++i)
                {
                    drawOutlinedText(graphics, this.canvas.storyLines[i], GraphicsUtil.screenWidth - 40 - i / 8 * (2 * GraphicsUtil.charSpacing), 50 + i % 8 * GraphicsUtil.lineHeight, 0x14, 0, 0xFFFFFF, GraphicsUtil.smallFont);
                }
            }
        } else if (this.canvas.storyLines != null)
        {
            for (int i = 0; i < this.canvas.storyIndex; ++i)
            {
                drawOutlinedText(graphics, this.canvas.storyLines[i], GraphicsUtil.screenWidth - 40 - i / 15 * GraphicsUtil.charSpacing, 50 + i % 15 * GraphicsUtil.lineHeight, 0x14, 0, 0xFFFFFF, GraphicsUtil.smallFont);
            }
        }
    }
}
