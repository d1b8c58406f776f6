/*
 * Holds an event script as parallel arrays of command names and argument lists, walked by an index
 * that the caller moves with advance. setData must run before any query, and reset rewinds the
 * index and clears done.
 */
package unnamed;

// 事件脚本
public final class Dialogue {

    // 命令名数组
    private String[] names;

    // 命令参数数组
    private String[][] lines;

    // 当前命令索引
    public int index;

    // 脚本编号
    public int scriptId;

    // 启动方式，0 为读入即运行
    public int startType;

    // 运行完后可再次运行
    public boolean repeatable = true;

    // 初始化段的长度
    public int initLength;

    public boolean done;

    public Role ownerRole;

    public Dialogue(GameWorld world) {
    }

    // 设置对话数据
    public final void setData(String[] names, String[][] lines) {
        this.names = names;
        this.lines = lines;
    }

    // 是否有更多对话
    public final boolean hasMore() {
        // Callers check this before getCurrentName or getCurrentLines, because advancing past the
        // last entry leaves index outside both arrays.
        if (this.index <= this.lines.length - 1) {
            return true;
        }
        return false;
    }

    // 重置对话
    public final void reset() {
        this.done = false;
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
        this.index += count;
    }
}
