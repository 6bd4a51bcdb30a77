/*
 * Draws the startup sequence on a fixed 240x320 screen, one call of drawSplash per frame, and
 * hands control to the game afterwards. The static flags move through three phases: the game logo,
 * then a sound prompt that stays up until handleKey accepts a key, then a table-driven logo
 * animation; after that the images are released and scene 10 is entered. All phases time
 * themselves with GameCanvas.frameCounter, which drawSplash advances and resets. drawPromo draws a
 * separate screen and reloads its image if needed.
 */
package Control;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

	/**
	 * Only one phase is active at a time: showingLogo is checked first, then showingSoundAsk, then
	 * animating.
	 */
	private static boolean animating = true;
	private static boolean showingLogo = true;
	private static boolean showingSoundAsk = false;
	private static Image logo51 = null;
	private static Image logo52 = null;
	private static Image gameLogo = null;
	private static Image soundAsk = null;
	private static Image lastImage = null;
	private static Image background = null;
	private static Image[] logoFrames = null;
	/**
	 * Set by the constructor and used by handleKey, so an instance must be created before any key
	 * is handled.
	 */
	private static GameCanvas game;

	/**
	 * Images load before the GameCanvas is stored. A load failure is only printed, which leaves the
	 * remaining images unloaded.
	 */
	public SplashScreen(GameCanvas game) {
		loadImages();
		SplashScreen.game = game;
	}

	private static void loadImages() {
		try {
			gameLogo = Image.createImage("/Logo/gameLogo.png");
			soundAsk = Image.createImage("/Logo/soundAsk.png");
			background = Image.createImage("/Logo/bg.png");
			logoFrames = new Image[6];
			for (int i = 0; i < logoFrames.length; i++) {
				logoFrames[i] = Image.createImage("/Logo/logo" + i + ".png");

			}
			logo51 = Image.createImage("/Logo/logo51.png");
			logo52 = Image.createImage("/Logo/logo52.png");
			lastImage = Image.createImage("/Logo/last.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void drawSplash(Graphics g, GameCanvas game) {
		// Every phase counts frames with this shared counter, so each phase change resets it to 0.
		GameCanvas.frameCounter++;
		g.setClip(0, 0, 240, 320);
		// 绘制游戏logo
		if (showingLogo) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// Anchor 3 centres the image on the point (120, 153).
			g.drawImage(gameLogo, 120, 153, 3);
			// The logo stays up until the counter passes 20.
			if (GameCanvas.frameCounter > 20) {
				GameCanvas.frameCounter = 0;
				showingLogo = false;
				showingSoundAsk = true;
			}
			return;
		}
		// 声音询问
		if (showingSoundAsk) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(gameLogo, 120, 153, 3);
			// Anchor 33 places the prompt bottom-centre on the screen's bottom edge.
			g.drawImage(soundAsk, 120, 320, 33);
			// With this second increment the counter rises by 2 per prompt frame, so handleKey's
			// "greater than 5" test first passes on the third frame.
			GameCanvas.frameCounter++;
			return;
		}
		// 游戏初始画面
		if (animating) {
			// waitTicks only grows, so the first 14 animation frames hold the counter at 0 and
			// keep the first table row on screen.
			if (++waitTicks < 15) {
				GameCanvas.frameCounter = 0;
			}
			// Rows are chosen by counter value, and the last row is held once the counter passes
			// the table's end.
			int frame = GameCanvas.frameCounter >= frames.length - 1 ? frames.length
					- 1 : GameCanvas.frameCounter;
			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			// Columns are placed 32 pixels right of columnX, giving centres at 67, 120 and 172.
			g.drawImage(background, 32, 56, 0);
			for (int i = 0; i < 3; i++) {
				// Each row holds image index and value pairs for columns 0 to 2 at positions i*2
				// and i*2+1; index -1 draws nothing in that column.
				if (frames[frame][i * 2] != -1) {
					int x = columnX[i];
					// Index 3 always draws in the left column and index 4 always draws in the
					// right column, whatever column slot holds them.
					if (frames[frame][i * 2] == 3) {
						x = columnX[0];
					} else if (frames[frame][i * 2] == 4) {
						x = columnX[2];
					}
					// For index 5, the value selects a cell type: cellTypes[0] (18) draws logo51,
					// [1] (15) draws logoFrames[5] centred, [2] (-2) draws logo52, and [3] (0)
					// draws nothing.
					if (frames[frame][i * 2] == 5) {
						// Despite its name, this array shifts x by -1 for columns 1 and 2.
						int offsetY[] = { 0, -1, -1 };
						if (frames[frame][i * 2 + 1] == cellTypes[0]) {
							g.drawImage(logo51, x + offsetY[i] + 32, 129, 17);
						} else if (frames[frame][i * 2 + 1] == cellTypes[1]) {
							g.drawImage(logoFrames[frames[frame][i * 2]], x + 32,
									156, 3);
						} else if (frames[frame][i * 2 + 1] == cellTypes[2]) {
							g.drawImage(logo52, x + offsetY[i] + 32, 128, 17);
						}
					} else {

						// The value is a y offset from 156; for example, offsets[6] = 2 centres
						// the image at y 158.
						g.drawImage(logoFrames[frames[frame][i * 2]], x + 32,
								frames[frame][i * 2 + 1] + 100 + 56, 3);
					}
				}
			}
			// The animation ends at counter 50, well after the last row is reached.
			if (GameCanvas.frameCounter >= 50) {
				GameCanvas.frameCounter = 0;
				animating = false;
			}
			return;
		}
		// lastImage is kept because drawPromo uses it.
		background = null;
		logoFrames = null;
		gameLogo = null;
		soundAsk = null;
		logo51 = null;
		logo52 = null;
		// This game is the method's parameter, not the static field.
		game.enterScene((byte) 10, (byte) 10, (byte) -1);
	}

	public static void handleKey(int i) {
		// Keys are ignored until the prompt has shown briefly, and only while it is up. -6, -5 and
		// KEY_NUM5 turn sound on at volume 60 and start track 0. -7 mutes.
		if (GameCanvas.frameCounter > 5 && showingSoundAsk) {
			switch (i) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				showingSoundAsk = false;
				// Resetting the counter starts the animation at its first row, after the waitTicks
				// hold.
				animating = true;
				game.soundOff = 0;
				game.volume = 60;
				game.playTrack(0);
				GameCanvas.frameCounter = 0;
				break;
			case -7:
				game.soundOff = 1;
				game.volume = 0;
				showingSoundAsk = false;
				animating = true;
				GameCanvas.frameCounter = 0;
				break;
			}
		}
	}

	/**
	 * Stored in each table row after the three pairs.
	 */
	private static int frameDuration = 40;
	/**
	 * Left x of each of the three columns before the 32-pixel offset.
	 */
	private static int[] columnX = { 35, 88, 140 };

	/**
	 * Y offsets used as the values of the index 0 to 4 pairs; the last entry, 2, appears in the
	 * first and final rows.
	 */
	private static int[] offsets = { 16, 14, 5, 1, -3, -2, 2 };

	/**
	 * Compared with index 5 values; since offsets[0] is 16 and offsets[1] is 14, these are 18, 15,
	 * -2 and 0.
	 */
	private static int cellTypes[] = { offsets[0] + 2, offsets[1] + 1, -2, 0 };

	private static int[][] frames = 
		{
				{
						2,
						offsets[offsets.length - 1],
						0,
						offsets[offsets.length - 1],
						1,
						offsets[offsets.length - 1],
						500
				},
			   { 2,offsets[2],0,offsets[2],1,offsets[2],frameDuration }, 
				{ 2,offsets[1],0,offsets[1],1,offsets[1],frameDuration },
				{ 2,offsets[0],0,offsets[0],1,offsets[0],frameDuration,2}, 
				{-1,cellTypes[0],-1,cellTypes[0],-1,cellTypes[0],frameDuration},
				{-1,cellTypes[0],5,cellTypes[0],-1,cellTypes[0],frameDuration}, 
				{-1,cellTypes[0],5,cellTypes[1],-1,cellTypes[0],frameDuration},
				{-1,cellTypes[0],5,cellTypes[2],-1,cellTypes[0],frameDuration}, 
				{-1,cellTypes[0],5,cellTypes[3],-1,cellTypes[0],frameDuration},
				{-1,cellTypes[0],5,cellTypes[0],-1,cellTypes[0],frameDuration},
				{-1,cellTypes[0],5,cellTypes[1],5,cellTypes[0],frameDuration,1},
				{-1,cellTypes[0],5,cellTypes[2],5,cellTypes[1],frameDuration},
				{5,cellTypes[0],5,cellTypes[3],5,cellTypes[2],frameDuration},
				{5,cellTypes[1],5,cellTypes[0],5,cellTypes[3],frameDuration},
				{5,cellTypes[2],5,cellTypes[1],5,cellTypes[0],frameDuration},
				{5,cellTypes[3],5,cellTypes[2],5,cellTypes[1],frameDuration},
				{5,cellTypes[0],5,cellTypes[3],5,cellTypes[2],frameDuration},
				{5,cellTypes[1],5,cellTypes[0],5,cellTypes[3],frameDuration},
				{5,cellTypes[2],2,offsets[0],5,cellTypes[0],frameDuration},
				{5,cellTypes[3],2,offsets[1],5,cellTypes[1],frameDuration},
				{5,cellTypes[0],2,offsets[2],5,cellTypes[2],frameDuration},
				{5,cellTypes[1],2,offsets[3],5,cellTypes[3],frameDuration},
			    {5,cellTypes[2],2,offsets[4],5,cellTypes[0],frameDuration}, 
				{5,cellTypes[3],2,offsets[5],5,cellTypes[1],frameDuration},
				{3,offsets[0],2,offsets[6],5,cellTypes[2],frameDuration},
				{3,offsets[1],2,offsets[6],5,cellTypes[3],frameDuration},
				{3,offsets[2],2,offsets[6],5,cellTypes[0],frameDuration},
				{3,offsets[3],2,offsets[6],5,cellTypes[1],frameDuration},
				{3,offsets[4],2,offsets[6],5,cellTypes[2],frameDuration},
				{3,offsets[5],2,offsets[6],5,cellTypes[3],frameDuration},
				{4,offsets[0],2,offsets[6],3,offsets[6],frameDuration},
				{4,offsets[1],2,offsets[6],3,offsets[6],frameDuration},
				{4,offsets[2],2,offsets[6],3,offsets[6],frameDuration},
				{4,offsets[offsets.length-1],2,offsets[offsets.length-1],3,offsets[offsets.length-1],1000}	
		};

	/**
	 * Counts animation frames; the code here never resets it.
	 */
	private static int waitTicks = 0;

	public static void drawPromo(Graphics g) {
		// Loads the image on demand if loadImages failed or has not run.
		if (lastImage == null) {
			try {
				lastImage = Image.createImage("/Logo/last.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// The image is centred on GraphicsUtil's screen size, while the fill and the text use
		// fixed 240x320 coordinates.
		int w = GraphicsUtil.screenWidth / 2;
		int h = GraphicsUtil.screenHeight / 2;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(lastImage, w, h, Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(0xffffff);
		String[] lines = { "更多精彩游戏", "尽在游戏频道", "wap.games.example" };
		for (int i = 0; i < lines.length; i++) {
			// The three lines are centred at x 120, starting at y 75 and 35 pixels apart.
			g.drawString(lines[i], 120, 75 + i * 35, Graphics.HCENTER | Graphics.TOP);
		}
		// Labels for the left and right softkeys along the bottom edge.
		g.drawString("确定", 5, 287, Graphics.LEFT | Graphics.TOP);
		g.drawString("退出", 190, 287, Graphics.LEFT | Graphics.TOP);
	}
}
