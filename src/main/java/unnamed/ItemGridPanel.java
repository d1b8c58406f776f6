/*
 * Lays out, draws and navigates a paged grid of item icons, with a scrolling description box below
 * it. layout derives rows, columns and origins from the bounds and the optional top and bottom
 * banner images. setItems or setItemsAndReset then compute the page count and place the pager.
 * paint draws the grid, icons, cursor and the selected record's key text. handleKey moves the
 * column, row and page position, and paintDescription turns that position into selectedIndex, so a
 * confirm returns the index computed at the last paint. The cursor, pager and images are static,
 * so every panel shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 物品 网格面板（用于道具/装备/背包界面）
public final class ItemGridPanel extends Bounds {
    private int columns = 0;
    private int rows = 0;
    /**
     * These static images are read from DarlingScreen when the class initializes, so those arrays
     * must already be filled by then.
     */
    private static Image countImage = DarlingScreen.numberImages[8];
    private static Image slotImage = DarlingScreen.uiImages[8];
    /**
     * Created lazily by the first panel that gets a nonzero page count, then reused by every
     * panel.
     */
    private static ScrollBar pager = null;
    private static Image iconSheet = DarlingScreen.uiImages[3];
    /**
     * Assigned in layout, so layout (usually through setBounds) must run before setItems calls
     * cursor.reset.
     */
    public static Cursor cursor = null;
    private int column = 0;
    private int row = 0;
    private int originX = 0;
    private int originY = 0;
    private int gridWidth = 0;
    private int gridHeight = 0;
    private int detailHeight = 0;
    private int scrollOffset = 0;
    private int pageCount = 0;
    private int pageIndex = 0;
    /**
     * Recomputed on every paintDescription from column, row and pageIndex; handleKey returns this
     * stored value.
     */
    private int selectedIndex = 0;
    public BaseRecord[] items = null;
    public boolean showCount = true;
    private boolean active = true;
    /**
     * Subtraction binds before the shift, so the inset is (width - 24) >> 1, which centres a
     * 24-pixel icon; a 32-pixel slot image gives 4.
     */
    private int iconInset = slotImage.getWidth() - 24 >> 1;
    private Image topImage;
    private Image bottomImage;
    private int topFrame;
    private int bottomFrame;
    private int bottomY;
    /**
     * When positive it fixes the row count; otherwise layout fits as many 32-pixel rows as the
     * height allows.
     */
    public int preferredRows;

    public ItemGridPanel(int n) {
    }

    // 初始化布局
    public final void layout() {
        // The shared cursor is fetched and its speed set again on every layout.
        cursor = DarlingScreen.selectionCursor;
        cursor.speed = 60;
        if (this.preferredRows > 0) {
            // 首选行数
            this.rows = this.preferredRows;
            // Each row is 32 pixels, plus 8 of padding and 5 more, so 3 rows give a grid height of
            // 109.
            this.gridHeight = this.rows * 32 + 8 + 5;
            // The description box gets the space left after a 10-pixel gap; each banner image
            // takes another 20 from it.
            this.detailHeight = this.height - this.gridHeight - 10;
            if (this.bottomImage != null) {
                this.detailHeight -= 20;
            }
            this.originY = this.y;
            this.bottomY = this.originY + gridHeight + 10;
            if (this.topImage != null) {
                this.detailHeight -= 20;
                this.originY += 20;
            }
        } else {
            // 根据可用高度计算行数
            this.detailHeight = DrawUtil.lineHeight * 3;
            this.gridHeight = this.height - this.detailHeight - 10;
            if (this.bottomImage != null) {
                this.gridHeight -= 20;
            }
            if (this.topImage != null) {
                this.gridHeight -= 30;
            }
            // Example: height 200 and line height 16 give a detail height of 48 and a grid height
            // of 142. That makes (142 - 8) / 32 = 4 rows, and originY = y + (142 - 128) / 2 - 8 =
            // y - 1.
            this.rows = (this.gridHeight - 8) / 32;
            this.originY = this.y + (this.gridHeight - this.rows * 32) / 2
                    - 8;
            this.bottomY = this.originY + gridHeight + 10;
            if (this.topImage != null) {
                this.originY += 20;
            }
        }
        this.gridWidth = this.width - 16;
        // Width 240 gives gridWidth 224 and 224 / 32 = 7 columns.
        this.columns = this.gridWidth / 32;
        // bottomY is recomputed from the final originY, which already includes the top banner's
        // 20-pixel shift.
        this.bottomY = this.originY + gridHeight + 10;
        if (this.bottomImage != null) {
            this.bottomY += 10;
        }
        this.originX = this.x + 8;
    }

    // 重置光标+分页器（有翻页时扩展）
    private final void resetCursor() {
        if (this.pageCount != 0) {
            if (pager == null) {
                pager = new ScrollBar();
            }

            // Layout is redone first, so a panel given items again is widened only once; the
            // pager is placed from that origin before the grid is widened below.
            this.layout();
            this.updatePager(this.rows * 32);
            // 留出翻页条空间
            this.originX -= 5;
            this.gridWidth += 10;
        }
        // The position goes back to the first slot of the first page.
        this.column = 0;
        this.row = 0;
        this.scrollOffset = 0;
        this.pageIndex = 0;
        this.selectedIndex = 0;
    }

    // 设置位置/尺寸（重写基类，触发重新布局）
    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        this.layout();
    }

    // 设置物品列表（不重置光标）
    public final void setItems(BaseRecord[] items) {
        // Unlike setItemsAndReset, this keeps column, row and pageIndex. If the new list is
        // shorter, the position can point past its end, and getSelectedItem then returns null.
        this.items = items;
        cursor.reset();
        this.active = true;
        if (this.items != null) {
            // 有物品
            this.active = true;
            // With zero rows or columns, pageCount keeps its old value instead of dividing by
            // zero.
            if (this.columns * this.rows != 0) {
                // 计算页数
                this.pageCount = items.length / (this.columns * this.rows) + 1;
                if (items.length % (this.columns * this.rows) == 0 && items.length > 0) {
                    this.pageCount--;
                }
            }
            if (this.pageCount != 0) {
                if (pager == null) {
                    pager = new ScrollBar();
                }

                // The pager is placed from the current origin without a new layout, so here the
                // grid is not widened as it is in resetCursor.
                this.updatePager(this.rows * 32);
            }

            this.scrollOffset = 0;
            return;
        }
        // 无物品
        this.pageCount = 1;
        this.showCount = false;
    }

    // 设置物品列表（同时重置光标）
    public final void setItemsAndReset(BaseRecord[] items) {
        // Uses the same page arithmetic as setItems, then rewinds the position through
        // resetCursor.
        this.items = items;
        cursor.reset();
        if (this.items != null) {
            this.active = true;
            if (this.columns * this.rows != 0) {
                this.pageCount = items.length / (this.columns * this.rows) + 1;
                if (items.length % (this.columns * this.rows) == 0 && items.length > 0) {
                    this.pageCount--;
                }
            }
            this.resetCursor();
        } else {
            this.pageCount = 1;
        }
    }

    // 更新分页器位置/值/显示
    private final void updatePager(int height) {
        // The pager sits 5 pixels inside the grid's right edge and 8 pixels below its top.
        int pagerX = this.originX + this.gridWidth - 5;
        int pagerY = this.originY + 8;
        // It is visible only while the current page is not the last, so a single-page list never
        // shows it.
        if (pageIndex < this.pageCount - 1) {
            // 有下一页
            pager.setPlacement(pagerX, pagerY, height - 2);
            pager.maxValue = this.pageCount - 1;
            pager.setValue(pageIndex);
            pager.setVisible(true);
        } else {
            pager.setVisible(false);
        }
    }

    // 绘制（上半+物品网格+下半描述）
    public final void paint(Graphics g) {
        // Each banner image is a sheet of four frames stacked vertically; one quarter-height
        // slice, chosen by topFrame or bottomFrame, is drawn centred across the panel.
        if (this.topImage != null) {
            DrawUtil.drawFrame(g,
                    this.topImage,
                    this.x + (this.width - this.topImage.getWidth() >> 1),
                    this.y + 5,
                    this.topImage.getWidth(),
                    this.topImage.getHeight() >> 2, this.topFrame, 0);
        }
        this.paintItems(g);
        if (this.bottomImage != null) {
            DrawUtil.drawFrame(g,
                    this.bottomImage,
                    this.x + (this.width - this.bottomImage.getWidth() >> 1),
                    this.bottomY - 15,
                    this.bottomImage.getWidth(),
                    this.bottomImage.getHeight() >> 2, this.bottomFrame, 0);
        }
        this.paintDescription(g);
    }

    private final void paintItems(Graphics g) {
        // 绘制面板背景
        GameScreen.transitionEffects.drawPanel(g, this.originX, this.originY,
                this.gridWidth, this.gridHeight);
        // The origins are shifted by the 8-pixel padding while drawing and restored at the end, so
        // no return may be added between the two steps.
        this.originX += 8;
        this.originY += 8;
        // 绘制格子
        for (int col = this.columns - 1; col >= 0; col--) {
            for (int rowIdx = this.rows - 1; rowIdx >= 0; rowIdx--) {
                g.drawImage(slotImage, this.originX + 32 * col,
                        this.originY + 32 * rowIdx, 0);
            }
        }
        // 绘制分页器
        if (this.pageCount - 1 > 0 && pager != null) {
            if (this.rows > 1 && pager.isVisible()) {
                pager.setValue(this.pageIndex);
            }

            pager.paint(g);
        }
        if (items != null) {
            // 绘制物品图标
            int slot = 0;
            // A page starts at pageIndex * columns * rows, so page 1 of a 7 by 4 grid starts at
            // item 28.
            if (this.pageIndex != 0) {
                slot = pageIndex * this.columns * this.rows;
            }
            for (int rowIdx = 0; rowIdx < this.rows; rowIdx++) {
                // The length test stops at the end of the list, leaving trailing slots on a short
                // last page empty. Null entries draw nothing but still use up a slot.
                for (int colIdx = 0; colIdx < this.columns && slot < items.length; colIdx++) {
                    if (items[slot] != null) {
                        DrawUtil.drawFrameTransformed(g, iconSheet,
                                this.originX + 32 * colIdx + this.iconInset,
                                this.originY + 32 * rowIdx + this.iconInset,
                                24, 24, 0,
                                (items[slot].slot == -1) ? 0 : items[slot].slot, 0);
                        if (showCount && (items[slot]).count > 0) {
                            // The count is right-aligned inside the 24-pixel icon area, with each
                            // digit one-eleventh of the number sheet's width. A 110-pixel sheet
                            // and a count of 15 put the number's left edge at slot x + 24 - 20 -
                            // 1.
                            DrawUtil.drawNumber(g, countImage,
                                    items[slot].count,
                                    this.originX + colIdx * 32 + 24 - countImage.getWidth() / 11 * Integer.toString(items[slot].count).length() - 1,
                                    this.originY + rowIdx * 32 + 24 - countImage.getHeight() - 1,
                                    11);
                        }
                    }
                    slot++;
                }
            }
        }
        // 绘制选择光标
        if (this.active) {
            // The cursor is drawn 2 pixels up and to the left of the slot so that it frames the
            // slot.
            cursor.setPosition(this.originX + this.column * 32 - 2,
                    this.originY + this.row * 32 - 2);
            cursor.paint(g);
        }
        this.originX -= 8;
        this.originY -= 8;
    }

    private final void paintDescription(Graphics g) {
        // 绘制描述面板背景
        GameScreen.transitionEffects.drawPanel(g, this.originX, this.bottomY,
                this.gridWidth, this.detailHeight);
        // Example: column 2, row 1 on page 1 of a 7 by 4 grid gives 2 + 7 + 28 = 37.
        this.selectedIndex = column + row * this.columns + pageIndex * this.columns * this.rows;
        if (this.getSelectedItem() != null) {
            int maxScroll;
            // A positive return is taken as the largest scroll offset, and the text then advances
            // one pixel per paint. After passing that limit it restarts at minus (detailHeight -
            // 30), which is -18 for a detail height of 48.
            if ((maxScroll = DrawUtil.drawScrollText(g, items[this.selectedIndex].key,
                    this.originX + 10, this.bottomY + 5,
                    this.gridWidth - 20, this.detailHeight - 10, DrawUtil.textColor, this.scrollOffset)) > 0) {
                // 文字滚动
                this.scrollOffset++;
                if (this.scrollOffset > maxScroll) {
                    this.scrollOffset = -(this.detailHeight - 10 - 20);
                }
            } else {
                this.scrollOffset = 0;
            }
        }
    }

    // 处理按键（方向键移动光标，确认键返回选中索引）
    public final int handleKey(int keyCode) {
        // RIGHT_SOFT 关闭
        if (keyCode == 18) {
            return -2;
        }
        // An inactive panel ignores every key except the close key handled above.
        if (!this.active) {
            return -1;
        }
        switch (keyCode) {
            case 13: // UP
                this.scrollOffset = 0;
                this.row--;
                if (this.row < 0) {
                    // Moving up past the top row lands on the bottom row of the previous page; on
                    // page 0 it stays on row 0.
                    if (this.pageIndex != 0) {
                        this.row = this.rows - 1;
                    } else {
                        this.row = 0;
                    }
                    this.pageIndex--;
                    if (this.pageIndex < 0) {
                        this.pageIndex = 0;
                    }
                }
                return -1;
            case 14: // DOWN
                this.scrollOffset = 0;
                this.row++;
                if (this.row > this.rows - 1) {
                    // Moving down past the bottom row opens the next page at row 0; on the last
                    // page the row stays at the bottom.
                    if (this.pageIndex == this.pageCount - 1) {
                        this.row = this.rows - 1;
                    } else {
                        this.row = 0;
                    }
                    this.pageIndex++;
                    if (this.pageIndex > this.pageCount - 1) {
                        this.pageIndex = this.pageCount - 1;
                    }
                }
                return -1;
            case 15: // LEFT
                this.scrollOffset = 0;
                this.column--;
                if (this.column < 0) {
                    // Left from the first column wraps to the last column of the row above. From
                    // the first slot of page 0 it wraps to the last row of the last page.
                    this.column = this.columns - 1;
                    this.row--;
                    if (this.row < 0) {
                        if (this.pageIndex == 0) {
                            this.row = 0;
                        } else {
                            this.row = this.rows - 1;
                        }
                        this.pageIndex--;
                        if (this.pageIndex < 0) {
                            this.pageIndex = this.pageCount - 1;
                            this.row = this.rows - 1;
                        }
                    }
                }
                return -1;
            case 16: // RIGHT
                this.scrollOffset = 0;
                this.column++;
                if (this.column > this.columns - 1) {
                    // Right from the last column moves to column 0 of the next row. From the final
                    // slot of the last page it wraps to the first slot of page 0.
                    this.row++;
                    if (this.row > this.rows - 1) {
                        if (this.pageIndex == this.pageCount - 1) {
                            this.row = this.rows - 1;
                        } else {
                            this.row = 0;
                        }
                        this.pageIndex++;
                        if (this.pageIndex > this.pageCount - 1) {
                            this.pageIndex = 0;
                            this.row = 0;
                        }
                    }
                    this.column = 0;
                }
                return -1;
            case 17: // LEFT_SOFT 确认
            case 19: // FIRE 确认
                // Navigation never clamps to the list length, so on a short last page the index
                // can pass the end; confirm then returns -1. Null entries inside the array are
                // still returned.
                if (items != null && this.selectedIndex < items.length
                        && this.selectedIndex >= 0) {
                    return this.selectedIndex;
                }
                return -1;
            case 18: // RIGHT_SOFT 返回
                return -2;
            default:
                return -1;
        }
    }

    // 获取当前选中的物品
    public final BaseRecord getSelectedItem() {
        if (this.items != null && this.selectedIndex < this.items.length) {
            return this.items[this.selectedIndex];
        }
        return null;
    }
}
