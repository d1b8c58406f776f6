package unnamed;

// 对话框
public final class Dialogue {

    // 角色名数组
    private String[] names;

    // 对话行数组
    private String[][] lines;

    // 当前对话索引
    public int index;

    // 重复次数
    public int repeatCount;

    // 计数
    public int count;

    // 是否可见
    public boolean visible = true;

    // 偏移量
    public int offset;

    public boolean active;

    public Role view;

    public Dialogue(GameWorld world) {
    }

    // 设置对话数据
    public final void setData(String[] names, String[][] lines) {
        this.names = names;
        this.lines = lines;
    }

    // 是否有更多对话
    public final boolean hasMore() {
        // This is true while index is still inside lines; index is not checked against names.
        if (this.index <= this.lines.length - 1) {
            return true;
        }
        return false;
    }

    // 重置对话
    public final void reset() {
        this.active = false;
        index = 0;
    }

    // 获取当前对话名称
    public final String getCurrentName() {
        return names[index];
    }

    public final String[] getCurrentLines() {
        return lines[this.index];
    }

    // 推进对话（索引增加）
    public final void advance(int count) {
        // The index is not bounded here, so call hasMore before reading the current entry.
        this.index += count;
    }
}
