/*
 * Holds the game's fixed Chinese text: descriptions, help tips, an option label pair and one-line
 * status messages, most wrapped in single-element arrays. A builder makes the two-line progress
 * text for a multi-part send.
 */
package unnamed;

public final class GameMessages {

    /**
     * Four entries in order red, blue, purple and rainbow; the rainbow entry claims the abilities
     * of all the others.
     */
    public static final String[] gemDescriptions = {
        "代表热情的红色宝石，能够增加玩家的攻击力。",
        "代表宁静的蓝色宝石，增加玩家的移动速度。",
        "代表神秘的紫色宝石，拥有神秘的力量。",
        "最强大的彩虹宝石，拥有其他所有宝石的能力。",
    };

    /**
     * The entries describe learning every spirit skill at once, gaining 100,000 gold, and gaining
     * ten levels plus 20,000 gold.
     */
    public static final String[] skillDescriptions = {
        "可以使玩家立刻学习所有精灵技能。",
        "玩家立刻获得10万金币",
        "可以让玩家的等级立刻提升10级，并赠送2万金币",
    };

    /**
     * Tips on controls, learning and upgrading gem skills at the altar for ten gems of one colour,
     * where gems come from, and what levels raise.
     */
    public static final String[] altarHelp = {
        "5或导航中键进行攻击，0键释放精灵技能",
        "宝石技能需要在休息小屋内的祭坛处学习，学习需要消耗10颗同颜色的宝石。",
        "祭坛还可以为已经学习的技能升级，技能升级后会提高最大魔法值和技能伤害。",
        "除了每关的头目和黄金宝箱外，宝石还可以通过消灭怪物获得。",
        "玩家等级越高，伤害、最大生命、防御力、闪避几率越高。",
        "携带不同的宝石会增加不同的特性，如红色是增加攻击，蓝色是增加移动速度。",
        "所有宝石都可以在商店中购买，但不能出售。",
        "每关的头目除了掉了宝石，还会掉落大量经验和金钱，可以反复的消灭头目来提升能力。",
    };

    /**
     * A single row whose index 0 reads music on and index 1 reads music off.
     */
    public static final String[][] musicOptions = {
        new String[]{"音乐: 开", "音乐: 关"},
    };

    /**
     * Evaluated once, when the class initialises, so later changes to MainCanvas.sceneReady
     * do not change this text.
     */
    public static final String goldShortage
            = MainCanvas.sceneReady ? "金钱不够" : "金钱不够，商城中可以购买金币";

    public static final String[] cannotUse = {"不能使用"};

    public static final String[] useSuccess = {"使用成功!"};

    static {
        // This message is built but never stored
        (new String[1])[0] = "需要跟换精灵才能变身";
    }

    public static final String[] sendSuccess = {"发送成功，已经存档。"};

    public static final String[] upgradeSuccess = {"升级成功"};
    public static final String[] cannotSwapInTransform = {"变身中无法更换精灵"};
    public static final String[] cannotUseAltarInTransform = {"变身中无法使用祭坛"};
    public static final String[] notSummoned = {"尚未召唤"};
    public static final String[] summonSuccess = {"召唤成功"};
    public static final String[] alreadySummoned = {"已经召唤"};
    public static final String[] gemShortage = {"宝石数量不足"};

    /**
     * Asks the player to confirm that a new game erases earlier story-mode records.
     */
    public static final String[] newGameConfirm
            = {"新游戏会清除掉以前剧情模式的游戏记录，确定开始新游戏吗？"};
    public static final String[] activateSuccess = {"游戏激活成功，已自动存档"};
    public static final String[] needActivate = {"需激活游戏才能继续游戏"};
    public static final String[] sellSuccess = {"成功卖出"};
    public static final String[] buySuccess = {"成功购买"};
    public static final String[] operationFailed = {"操作失败"};

    /**
     * Both hints tell the player where in the menus to swap or summon a spirit.
     */
    public static final String[] needSpiritSwapHint = {"请先在精灵界面更换精灵"};
    public static final String[] notSummonedHint = {"尚未召唤精灵，请在游戏中右软键菜单中的精灵菜单中召唤"};

    public static final String[] transformStateError = {"变身状态无法更换精灵"};

    /**
     * The progress line counts from one, so currentIndex 0 with totalCount 3 reads as sending
     * message 1 of 3.
     */
    public static final String[] buildSendMessages(String taskMessage, int currentIndex, int totalCount) {
        return new String[]{
            taskMessage,
            "当前发送第" + (currentIndex + 1) + "条，共需发送" + totalCount + "条。",
        };
    }
}
