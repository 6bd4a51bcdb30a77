package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Painting contract for lcdui screens; the interface itself fixes no order in which these methods
 * are called.
 */
public interface Drawable{

	public void paint(Graphics g);
	public void paintBackground(Graphics g);
	public void paintSprites(Graphics g, Image[] images, Image[] frames,
			String[] labels, int[] keyframes);
	/**
	 * Items come in a raw Vector, so implementations must cast each element themselves.
	 */
	public void paintItems(Graphics g, Vector items, int startSquareX,
			int startSquareY);
	public void paintForeground(Graphics g);
	public void paintFrames(Graphics g, Image[] frames);
	public void paintBorder(Graphics g);
	public void paintCursor(Graphics g);
	public void paintLabels(Graphics g);
	public void paintHighlight(Graphics g);
	public void paintTiles(Graphics g, Image[] tiles, short[][] tilemap);
	
	public void paintList(Graphics g, int startX, int startY, Vector options);
	public void paintStatus(Graphics g);
	public void paintMenu(Graphics g);
	public void paintTitle(Graphics g);
	public void paintScore(Graphics g);
}
