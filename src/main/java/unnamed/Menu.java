/*
 * Keeps a selection index and a scroll offset for a list box, and draws the box. Every change to
 * the selection, the height or the offset goes through scroll(), which moves the offset just
 * enough to keep the selection among the visible rows. draw then paints the rows from the offset
 * on, with the selected row highlighted.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * A box of items drawn over the current screen. The title takes the first row and the items
 * the rows below it, as many as the box's height holds; the list scrolls to keep the selection
 * in view.
 */
public class Menu
{
	/**
	 * Height of a row in pixels; the title row takes one of these too.
	 */
	private static final int ROW = 20;

	private String title;
	private String[] items;
	private int x;
	private int y;
	private int width;
	private int height;
	// moving past either end wraps round
	private boolean wrap;
	private int selected;
	private int offset;

	public Menu(String title, String[] items, int x, int y, int width, int height, boolean wrap)
	{
		this.title = title;
		this.items = items;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.wrap = wrap;
	}

	public int getSelected()
	{
		return selected;
	}

	public void setSelected(int index)
	{
		selected = index;
		scroll();
	}

	public void moveUp()
	{
		// At the first item with wrap off, the selection stays put; with wrap on, it jumps to the
		// last item.
		if(selected > 0)
			selected--;
		else if(wrap)
			selected = items.length - 1;
		scroll();
	}

	public void moveDown()
	{
		if(selected < items.length - 1)
			selected++;
		else if(wrap)
			selected = 0;
		scroll();
	}

	public void setHeight(int height)
	{
		this.height = height;
		scroll();
	}

	// the first item shown
	public void setOffset(int offset)
	{
		this.offset = offset;
		// scroll() may move the offset again, so a value that would hide the selection is not
		// kept.
		scroll();
	}

	private int visibleRows()
	{
		// Counts the rows below the title: a height of 70 gives (70 - 20) / 20 = 2 items.
		return (height - ROW) / ROW;
	}

	private void scroll()
	{
		// If the selection is above the window, the offset is pulled up to it. If it is below, the
		// offset goes to the smallest value that still shows it: with 2 visible rows, selection 3
		// gives offset 3 - 2 + 1 = 2.
		if(selected < offset)
			offset = selected;
		else if(selected >= offset + visibleRows())
			offset = selected - visibleRows() + 1;
	}

	public void draw(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(x, y, width, height);
		g.setColor(0xFFFFFF);
		// Width and height are reduced by one so the outline stays inside the filled area.
		g.drawRect(x, y, width - 1, height - 1);
		g.setFont(GameMidlet.headingFont);
		g.drawString(title, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		g.setFont(GameMidlet.bodyFont);
		for(int i = offset; i < items.length && i < offset + visibleRows(); i++)
		{
			// The + 1 skips the title row, so the first item shown starts one ROW below y.
			int top = y + (i - offset + 1) * ROW;
			if(i == selected)
			{
				g.setColor(0xAA0000);
				// The highlight is inset 4 pixels on each side and is 2 pixels shorter than the
				// row, which leaves a gap between rows.
				g.fillRect(x + 4, top, width - 8, ROW - 2);
			}
			g.setColor(0xFFFFFF);
			g.drawString(items[i], x + width / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
