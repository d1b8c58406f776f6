/*
 * Describes a buff or debuff record and builds its instances. create looks up a loaded definition
 * of kind 2 through the resource loader and copies it; when there is none it builds one from the
 * id, taking the name, timed flag, category and debuff flag from the static id tables. In both
 * cases the caller's chance, duration, value and percent then overwrite the copied values.
 * readFrom fills a definition from a stream and resolves its visual effect as a kind-4 definition.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Buff 效果
public final class Buff extends BaseRecord {
    // 效果id
    public int effectId;
    // 分类
    public int category;
    // 地图效果定义
    public MapObjectDef effect;
    // 数值
    public int value;
    // 按最大值计的百分比
    public int percent;
    // 持续时间（毫秒）
    public int duration;
    public long timestamp;
    /**
     * Comes from isThrowType, so it is true only for ids 21, 22, 23, 26, 31, 32 and 33, both for
     * built records and for copies.
     */
    public boolean debuff;
    // 命中概率
    public int chance = 100;
    // 效果是否画在角色前面
    public boolean inFront;
    /**
     * readFrom and the fallback path of create derive this from isTimedEffect; copy carries it
     * over unchanged.
     */
    public boolean timed = true;

    // 是否为抛击类效果
    private static final boolean isThrowType(int id) {
        switch (id) {
            case 21:
            case 22:
            case 23:
            case 26:
            case 31:
            case 32:
            case 33: {
                return true;
            }
        }
        return false;
    }

    // 分类判定
    private static final int getCategory(int id) {
        // Ids 1, 8, 20 and 27 give category 1; every other id, unknown ones included, gives 0.
        switch (id) {
            case 1:
            case 8:
            case 20: {
                return 1;
            }
            case 27: {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Only ids 24 and 25 report false; every other id, listed or not, counts as timed.
     */
    private static final boolean isTimedEffect(int id) {
        switch (id) {
            case 24:
            case 25: {
                return false;
            }
        }
        return true;
    }

    /**
     * Used only when no loaded definition exists. Ids with no case, such as 27 to 29, 31 and 32,
     * get a placeholder that carries the id, so id 31 yields "error buff=31".
     */
    private static final String getBuffName(int id) {
        switch (id) {
            case 1: {
                return "回蓝";
            }
            case 2: {
                return "加攻";
            }
            case 3: {
                return "加防";
            }
            case 4: {
                return "加暴击";
            }
            case 5: {
                return "加闪避";
            }
            case 6: {
                return "加移动速度";
            }
            case 7: {
                return "加跳跃高度";
            }
            case 8: {
                return "无敌";
            }
            case 9: {
                return "减攻击速度";
            }
            case 10: {
                return "去血";
            }
            case 11: {
                return "去蓝";
            }
            case 12: {
                return "减攻击";
            }
            case 13: {
                return "减防御";
            }
            case 14: {
                return "减暴击";
            }
            case 15: {
                return "减闪避";
            }
            case 16: {
                return "去有害Buff";
            }
            case 17: {
                return "眩晕";
            }
            case 18: {
                return "灼烧";
            }
            case 19: {
                return "中毒";
            }
            case 20: {
                return "回血";
            }
            case 21: {
                return "往后抛";
            }
            case 22: {
                return "往斜后抛";
            }
            case 23: {
                return "砸晕";
            }
            case 24: {
                return "震屏";
            }
            case 25: {
                return "闪屏";
            }
            case 26: {
                return "往上抛";
            }
            case 30: {
                return "时间停止";
            }
            case 33: {
                return "附冰冻";
            }
        }
        return "error buff=" + id;
    }

    public Buff() {
        // Kind 2 is the same kind that create passes to findDef before casting the result to Buff.
        this.kind = 2;
    }

    /**
     * The template is copied, not shared, so overwriting duration, value, percent and chance below
     * leaves the loaded definition unchanged.
     */
    public final static Buff create(int id, int chance, int duration, int value, int percent) {
        Buff template = (Buff) GameScreen.resourceLoader.findDef(id, 2);
        Buff result;
        if (template == null) {
            result = new Buff();
            result.id = id;
            result.name = getBuffName(id);
            result.timed = isTimedEffect(id);
            result.category = getCategory(id);
            result.debuff = isThrowType(id);
        } else {
            result = template.copy();
        }
        // A duration of 0 is stored as -1.
        result.duration = (duration == 0) ? -1 : duration;
        result.value = value;
        result.percent = percent;
        result.chance = chance;
        return result;
    }

    // 复制 Buff
    public final Buff copy() {
        // effect is shared by reference. debuff is recomputed from the id instead of being read
        // from this record, and timestamp keeps its default.
        Buff copy = new Buff();
        copy.id = this.id;
        copy.name = this.name;
        copy.key = this.key;
        copy.effectId = this.effectId;
        copy.slot = this.slot;
        copy.flags = this.flags;
        copy.value = this.value;
        copy.percent = this.percent;
        copy.chance = this.chance;
        copy.duration = this.duration;
        copy.inFront = this.inFront;
        copy.timed = this.timed;
        copy.effect = this.effect;
        copy.category = this.category;
        copy.debuff = isThrowType(this.id);
        return copy;
    }

    // 从流读取数据
    public final void readFrom(DataInputStream in) {
        // The stream must hold, in this order: short id, UTF name, UTF key, short effect id, short
        // flags, byte slot and boolean inFront. timed and category come from the id tables, not
        // from the stream.
        try {
            this.id = in.readShort();
            this.name = in.readUTF();
            this.key = in.readUTF();
            this.effectId = in.readShort();
            this.flags = in.readShort();
            this.slot = in.readByte();
            this.inFront = in.readBoolean();
            this.timed = isTimedEffect(this.id);
            this.category = getCategory(this.id);
            // An effect id of zero or less leaves effect null.
            if (this.effectId > 0) {
                this.effect = (MapObjectDef) GameScreen.resourceLoader.findDef(this.effectId, 4);
            }
        } catch (IOException e) {
            // On a read error the record keeps whatever fields were read before it failed.
            e.printStackTrace();
        }
    }
}
