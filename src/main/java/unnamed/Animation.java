/*
 * Loads a sprite sheet once, when it is built, reading every frame rectangle and the frame table
 * from the binary resource. It draws one frame at a time by cutting that frame's rectangle out of
 * the image. Callers look up frame ids in frameTable rows and pass them to drawFrame or to the
 * size getters.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: the image /NAME.png and its frame list /NAME.bin, which holds a short frame
 * count, then each frame's rectangle in the image (x, y, width, height as shorts), then a short
 * row count and each row of the frame table as a short length followed by that many frame ids.
 */
public class Animation
{
	private Image image;
	private short[][] rects;
	public short[][] frameTable;

	public Animation(String name)
	{
		try
		{
			image = Image.createImage("/" + name + ".png");
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".bin"));
			// Each frame record is four shorts in the order x, y, width, height, so index 2 is the
			// width and index 3 is the height.
			rects = new short[in.readShort()][4];
			for(int i = 0; i < rects.length; i++)
				for(int j = 0; j < 4; j++)
					rects[i][j] = in.readShort();
			frameTable = new short[in.readShort()][];
			for(int i = 0; i < frameTable.length; i++)
			{
				// Rows can differ in length, and a row of length 0 gives an empty array.
				frameTable[i] = new short[in.readShort()];
				for(int j = 0; j < frameTable[i].length; j++)
					frameTable[i][j] = in.readShort();
			}
			in.close();
		}
		catch(Exception ex)
		{
			// Any failure, such as a missing resource or a short .bin, is rethrown unchecked with
			// the sheet name, so the caller never gets a half-filled sheet.
			throw new RuntimeException("sprite sheet " + name + ": " + ex);
		}
	}

	public int getFrameWidth(short frame)
	{
		return rects[frame][2];
	}

	public int getFrameHeight(short frame)
	{
		return rects[frame][3];
	}

	/**
	 * Not anchored, the frame's top-left is at x, y. Anchored, the frame is centred on x with its
	 * bottom on y.
	 */
	public void drawFrame(Graphics g, short frame, int x, int y, boolean anchored)
	{
		short[] r = rects[frame];
		if(anchored)
		{
			// For example, a 24x16 frame anchored at (100, 132) is drawn from (88, 116).
			x -= r[2] / 2;
			y -= r[3];
		}
		g.drawRegion(image, r[0], r[1], r[2], r[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
