/*
 * Declares drawing operations, one per screen or state, each painting into the given MIDP Graphics
 * context; some also receive the images, texts, scores or sprites that screen needs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Drawable{

	public void paintSoundPrompt(Graphics g);
	public void paintLoading(Graphics g);
	public void paintMainMenu(Graphics g, Image[] menuImages, Image[] itemImages,
			String[] names, int[] scores);
	/**
	 * The sprites come in a raw Vector, so the types of its elements are not fixed by this
	 * signature.
	 */
	public void paintPlay(Graphics g, Vector sprites, int viewX,
			int viewY);
	public void paintSplash(Graphics g);
	public void paintInPlayMenu(Graphics g, Image[] icons);
	public void paintDialog(Graphics g);
	public void paintDialogue(Graphics g);
	public void paintPause(Graphics g);
	public void paintChapterSelect(Graphics g);
	public void paintTitle(Graphics g, Image[] images, short[][] offsets);
	
	/**
	 * Unlike paintPlay, the two int view arguments come before the sprite Vector, so callers must
	 * follow this order.
	 */
	public void paintGuidedLevel(Graphics g, int viewX, int viewY, Vector sprites);
	public void paintResult(Graphics g);
	public void paintChapterIntro(Graphics g);
	public void paintFinalWin(Graphics g);
	public void paintStory(Graphics g);
}
