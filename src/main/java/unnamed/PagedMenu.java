/*
 * Shows a list of strings one page at a time inside a box. setBounds must run before setItems,
 * which lays out the wrapped entries and works out rows per page and page count from the box size.
 * paint draws the current page's entries and a "page/total" counter; handleKey steps pages with
 * wrap-around.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 显示多页文字
 * 
 */
public final class PagedMenu {


	private int rowHeight;
	private int textWidth;
	private int pageIndex;
	private int pageCount;
	private int padding;
	private TextLayout[] entries;

	private int mode;

	public byte alignment;
	private int boundsX, boundsY, boundsW, boundsH;
	private int contentX, contentY;
	
	public final void setItems(final String[] list) {
		padding = 2;
		rowHeight = DrawUtil.lineHeight + padding;
		contentX = boundsX + 10;
		contentY = boundsY + 10;
		textWidth = boundsW  - 20;
		// Rows per page leave 30 px for the counter: a 130 px box with 18 px lines (20 px rows)
		// fits 5 rows.
		rowsPerPage=(boundsH-30)/rowHeight;
		entries = TextLayout.splitByChars(list,
				textWidth, DrawUtil.fontWidth + 2, 2,
				alignment, DrawUtil.textColor);
		pageIndex = 0;
		pageCount = DrawUtil.divideRoundUp(entries.length, rowsPerPage);
	}

	public final void paint(final Graphics g) {
		switch (mode) {
		case 0:

			// Entry i on page p is entries[i + rowsPerPage * p], stopping early on a short last
			// page.
			for (int i = 0; i < rowsPerPage
					&& i + rowsPerPage * pageIndex < entries.length; i++) {
				entries[i + rowsPerPage * pageIndex].drawAllLines(g,
						contentX, contentY + rowHeight * i);
			}
			break;
		}

		g.setColor(0);
		g.drawString((pageIndex + 1) + "/" + pageCount, boundsX + boundsW / 2,
				boundsY + boundsH - 25, 0);
	}

	/**
	 * Key 17 returns 0 and key 18 returns -2 without paging; keys 13 and 14 page back and forward,
	 * wrapping from the first page to the last and back, and every other key returns -1.
	 */
	public final int handleKey(final int keyCode) {
		switch (keyCode) {
		case 17:
			return 0;
		case 18:
			return -2;
		}
		switch (keyCode) {
		case 13:
			if (mode == 0) {
				pageIndex--;
				if (pageIndex < 0) {
					pageIndex = pageCount - 1;
				}
			}
			break;
		case 14:
			if (mode == 0) {
				pageIndex++;
				if (pageIndex > pageCount - 1) {
					pageIndex = 0;
				}
			}
			break;
		}
		return -1;
	}
	public final void setBounds(int x,int y,int wid,int hei){
		boundsX=x;
		boundsY=y;
		boundsW=wid;
		boundsH=hei;
	}

	private int rowsPerPage;

}
