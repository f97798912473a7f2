/**
 * Tables that GameScreen reads as StageData.x: the help pages, the time limits, the clock gauge
 * and the stage names and files.
 */
public interface StageData {
    /**
     * Each page's lines, drawn centred as about 8 characters; at most 15 lines a page.
     */
    String helpPages[][] = {
        {
            "操作说明", "",
            "左右键或4、6键", "左右移动",
            "上键或2键", "跳跃",
            "左软键", "打开游戏菜单"
        }, {
            "游戏规则", "",
            "在限定时间内", "走到终点旗帜",
            "收集宝石", "每100个加1条命",
            "最多9条命",
            "站上危险地面", "会失去1条命",
            "没有命时", "游戏结束"
        }, {
            "特殊地形", "",
            "横向弹簧", "把你弹向前方",
            "向上弹簧", "把你弹上高处",
            "泥地", "行走速度减半",
            "墙壁只有1格高", "可直接走上去"
        }, {
            "游戏模式", "",
            "普通模式", "依次通过9关",
            "全部通关可得", "新角色",
            "挑战模式", "选择已开启的关卡",
            "记录最多宝石数",
            "9关都有80个", "以上可得新角色"
        }
    };
    int helpPageCount = helpPages.length;
    /**
     * Seconds, one row per world, at index (stage << 1) + mode (0 normal, 1 challenge). Each is a
     * multiple of 10, as the gauge divides the time into tenths.
     */
    int timeLimits[][] = {
        {
            90, 80, 90, 80, 90, 80, 90, 80, 90, 80, 90, 80, 90, 80, 90, 80, 100, 90
        }, {
            90, 80, 90, 80, 90, 80, 90, 80, 90, 80, 90, 80, 90, 80, 90, 80, 100, 90
        }
    };
    /**
     * The five clock gauge cells for each tenth of the time used (0..10): 0 full, 2 half, 4
     * empty, emptying from the right.
     */
    int timeDigits[][] = {
        {0, 0, 0, 0, 0}, {0, 0, 0, 0, 2}, {0, 0, 0, 0, 4}, {0, 0, 0, 2, 4},
        {0, 0, 0, 4, 4}, {0, 0, 2, 4, 4}, {0, 0, 4, 4, 4}, {0, 2, 4, 4, 4},
        {0, 4, 4, 4, 4}, {2, 4, 4, 4, 4}, {4, 4, 4, 4, 4}
    };
    String stageNames[] = {
        "1-1", "1-2", "1-3", "2-1", "2-2", "2-3", "3-1", "3-2", "3-3"
    };
    /**
     * Stage files, opened as world number, an underscore, then the name.
     */
    String stageFiles[] = {
        "stage1", "stage2", "stage3", "stage4", "stage5", "stage6", "stage7", "stage8", "stage9"
    };
}
