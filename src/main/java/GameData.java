/*
 * Holds the game's shared state and fixed tables as static fields: the four character stats,
 * purchase counters and unlock flags, consumable, gem and treasure inventories, weapon level,
 * images and sprite clip arrays. Its methods read these arrays to work out stage indices, kill
 * rewards and defense reduction, and to build menu strings that pair names with current counts.
 * applyEquipmentBonus recomputes max HP from the HP level and the equipped treasure, then clamps
 * GameScene.heroHealth to it. Fields with no initializer, such as weaponNames and
 * weaponDescriptions, are null until assigned, so the forge text builders need them set first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameData {

    // ===== 角色四项属性 =====
    public static int[] statLevels   = {1, 1, 1, 1};
    public static int[] expProgress   = new int[4];
    public static int[] baseCap      = {100, 100, 100, 100};
    public static int[] statValues    = {1, 1, 1, 1};
    /**
     * Max HP is baseHp[0] + statLevels[0] * statIncrements[0] plus bonuses, as computed in
     * applyEquipmentBonus.
     */
    public static final int[] baseHp  = {90, 2, 2, 1};
    /**
     * Entries follow statNames order; index 0 adds 10 max HP per HP level in applyEquipmentBonus.
     */
    public static final int[] statIncrements = {10, 3, 3, 1};

    /**
     * Three tables indexed by stage number, each with 0 in slot 0, matching the empty slot 0 of
     * stageNames.
     */
    public static final byte[] minionCounts = {0, 0, 6, 5, 5, 6, 6}, gateColumns = {0, 13, 14, 15, 15, 17, 18}, bossUnitIndices = {0, 3, 10, 8, 8, 7, 10};

    public static String[] chapterNames;

    public static byte[] tutorialSteps;

    public static String[] helpTexts;
    public static String[] viewTitles;
    public static String upgradeDetail;

    // ===== 菜单说明文本 =====
    public static final String[] functionMenuTexts = {
        "角色四大属性升级",
        "更换随身佩带的宝珠",
        "你所搜集的所有道具",
        "短信激活各种超爽功能",
    };
    /**
     * Five entries, the same length as smsPrompts and smsCounters.
     */
    public static final String[] shopDescriptions = {
        "此宝箱内含5个浩天石",
        "此宝箱内含3种珍稀宝珠",
        "可获得10个鸡翅膀",
        "战斗所获得的经验值翻倍",
        "开启所有关卡与等级上限",
    };
    public static final String[] smsPrompts = {
        "购买3个浩天石，可用来升级武器，再赠送2个浩天石。",
        "购买热血、战神、金刚共3种宝珠，再赠送2个浩天石。",
        "购买8个鸡翅膀，可用来回复生命，再赠送2个鸡翅膀。",
        "购买双倍经验。战斗所获的经验值翻倍，再赠送2个浩天石。",
        "正版激活，开启所有关卡与等级上限。",
    };

    public static final String[] smsConfirmTexts = {
        "需支付信息费2元，需发送2条短信，1元/条（不含通信费）。",
        "需支付信息费2元，您已经成功发送1条短信，还需要发送1条。",
    };

    public static byte[] limitExtendCounters = new byte[4];
    public static byte[] limitRemoveCounters = new byte[4];
    public static byte[] smsCounters = new byte[5];
    public static byte unlockStagesCounter  = 0;
    public static byte reviveCounter   = 0;
    public static boolean[] unlockedStages  = new boolean[4];
    public static boolean[] claimedRewards  = new boolean[4];
    public static boolean fullVersion;
    public static boolean doubleExp;
    public static boolean isMuted;

    public static String title;

    // ===== 属性标签 =====
    public static String[] extraLabels = {"", "", "", ""};
    /**
     * This index order (HP, attack, defense, crit) is shared by statLevels, baseHp,
     * statIncrements, statValues and gemNames 0 to 3.
     */
    public static final String[] statNames = {"生命","攻击","防御","暴击"};
    public static final String[] statLimitNames = {"力","力","力","率"};

    // ===== 关卡名（6关：5个第X关 + 1个副本）=====
    public static final String[] chapterNumerals = {"", "一", "二", "三", "四", "五"};
    /**
     * Slot 0 is empty so stages are numbered 1 to 6; stageMenuText reads from 1 upward and
     * getCopyStageLabel reads slot 6.
     */
    public static final String[] stageNames = {"", "叹息之城", "魔岩洞窟", "审判森林", "末世堡垒", "屠龙之颠", "封龙大殿"};
    public static final String[] itemNames  = {"鸡翅膀"};
    public static final String[] itemDescriptions = {"生命恢复25%，1键使用"};
    /**
     * Parallel to itemNames and itemCounts; itemMenuHeader reads all three with one index.
     */
    private static String[] itemUnits  = {"个"};
    /**
     * Its length, 1, is the offset between consumable and gem indices in getMissingItemText and
     * forgeInfo, so index 1 there means gemNames[0].
     */
    public static int[] itemCounts = new int[1];


    // ===== 宝珠系统（5种）=====
    public static final String[] gemNames = {"热血符","战神符","金刚符","会心符","浩天石"};
    /**
     * Declared above materialDescriptions because static initializers run in textual order and
     * that array reads gemUnits while it is built.
     */
    private static String[] gemUnits = {"张","张","张","张","颗"};
    public static final String[] materialDescriptions = {
        "6"+gemUnits[0]+gemNames[0]+"可激化3点"+statNames[0],
        "6"+gemUnits[1]+gemNames[1]+"可激化3点"+statNames[1],
        "6"+gemUnits[2]+gemNames[2]+"可激化3点"+statNames[2],
        "6"+gemUnits[3]+gemNames[3]+"可激化1点"+statNames[3],
        "天外神石！最强合成原料",
    };
    /**
     * Indexed like gemNames, so index 4 is the forging stone count that craftInfo and forgeInfo (5
     * - 1 = 4) read.
     */
    public static int[] gemCounts = new int[5];

    /**
     * craftInfo shows index 4 (12) as the cost for gems 0 to 3 and index 5 (6) as the cost for gem
     * 4.
     */
    public static final byte[] gemCosts = {3, 20, 3, 5, 12, 6};
    /**
     * Index 0 is added straight into max HP by applyEquipmentBonus.
     */
    public static int[] equipmentBonus = new int[3];

    // ===== 神器系统 =====
    private static String[] treasureNames = {"热血宝珠","战神宝珠","金刚宝珠","会心宝珠","狂怒宝珠"};
    /**
     * Matches the equipmentType cases in applyEquipmentBonus: type 0 adds 100 HP, 1 adds 30
     * attack, 2 adds 30 defense and 4 sets rage to 250; type 3 sets no bonus there.
     */
    public static final String[] gemDescriptions = {
        "生命值提升100点", "攻击力提升30点",
        "防御力提升30点", "暴击率提升10%", "满怒气无限施放技能"
    };
    public static byte[] gemsOwned = new byte[5];
    /**
     * Holds at most 100 here, which fits a byte.
     */
    private static byte bonusHp;
    public static byte bonusAttack;
    public static byte bonusDefense;
    public static byte equipmentType;
    /**
     * Index 0 reads as not obtained and 1 as obtained, so a gemsOwned entry selects the label
     * directly.
     */
    private static String[] obtainedLabels = {"未获得", "已获得"};

    // ===== 武器系统 =====
    public static String[] weaponNames;
    public static String[] weaponDescriptions;
    /**
     * Starts at 1 so buildForgeSuccessText can read weaponNames[weaponLevel - 1]; weaponNames
     * needs at least weaponLevel + 1 entries.
     */
    public static byte weaponLevel = 1;

    // ===== 图片 =====
    public static Image[] roleImages;
    public static Image[] foregroundImages;
    public static Image[] tileImages;

    public static final byte[] chapterMapIds = {0,1,4,3,6,5,2};
    public static final byte[] tileSheetColumns = {0,11,13,13,11,14,9};

    public static final byte[] mapTileIdsA = {12,13,25,26,38,39,51,52,64,65,77,78,90,91,92,93,94,95,96,97,98,99,100,101,102,103,104};
    public static final byte[] mapTileIdsB = {55,56,69,70,83,84,119,120,121};
    public static final byte[][] tileGroups = {{},{},{36,37},{},{1,2,7,8,9,10,12,22,27,46,52},{7,10,11,16}};

    // ===== 字体 =====
    public static final Font font = Font.getFont(64, 0, 8);

    // ===== 颜色表 =====
    public static final int[] colorPalette = {0, 5417211, 14919514, 7748539, 722198, 7667717, 5417211, 16711680, -1, 0};

    public static int enemyHpFillWidth;
    public static int enemyHpFrameWidth;

    public static int frameDigitWidth;

    public static int[][] dialogClips;
    public static int[] frameClip;
    public static int[] bannerClip;
    public static int[] bannerSmallClip;
    public static int[] hudLeftClip;
    public static int[] hudRightClip;
    public static int[] planeClipA;
    public static int[] planeClipB;
    public static int[] skillClipA;
    public static int[] skillClipB;
    public static int[] foodClipA;
    public static int[] foodClipB;
    public static int[] weaponClipA;
    public static int[] weaponClipB;
    public static final int[] numberClip = {0, 0, 8, 9, 0};
    public static final int[] iconClip      = {80, 0, 5, 8};
    public static final int[] hudClip        = {86, 0, 8, 7};
    public static final int[] buttonClip        = {0, 9, 60, 7};
    public static final int[] slotClip   = {61, 10, 60, 5};
    public static final int[] cursorClip   = {0, 16, 80, 13};
    public static final int[] badgeClip  = {0, 29, 132, 13};
    /**
     * Five frames; animBClips repeats these with the first value raised by 69 and every other
     * value unchanged.
     */
    public static final int[][] animAClips = {{0,0,14,14,0,33},{14,0,14,14,7,41},{28,0,13,14,19,45},{41,0,14,14,30,42},{55,0,14,14,39,35}};
    public static final int[][] animBClips= {{69,0,14,14,0,33},{83,0,14,14,7,41},{97,0,13,14,19,45},{110,0,14,14,30,42},{124,0,14,14,39,35}};
    public static final int[] panelAClip  = {0, 0, 112, 58, 0, 0};
    public static final int[] panelBClip    = {0, 58, 54, 3, 47, 11};
    public static final int[] barRedClip   = {93, 58, 9, 3, 47, 11};
    public static final int[] barGreenClip   = {54, 58, 39, 3, 47, 19};
    public static final int[] barBlueClip   = {0, 61, 39, 3, 47, 19};
    public static final int[] bossAClip    = {0, 0, 128, 14, 24, 181};
    public static final int[] bossBClip   = {0, 14, 106, 5, 35, 185};
    public static final int[] storyPanOffsets   = {34, 100, 58, 0, 34};
    public static final int[] glyphTable   = {30041, 5793, 12071, 0, 0, 0, 0, 0, 0, 0,
                                                 889, 0, 9588, 28225, 28595, 28971,
                                                 11123, 35504, 33486, 0, 18578,
                                                 17953, 15165, 12265, 6090, 0};

    /**
     * Together with stageRoleImages this covers each id from 0 to 126 exactly once.
     */
    public static final byte[] commonRoleImages = {1,6,11,13,15,16,19,20,21,23,24,25,26,27,29,31,32,33,35,36,37,38,39,41,47,48,49,50,52,53,55,56,57,58,59,60,61,62,63,64,65,66,67,68,74,94,96,97,98,99,100,101,102,103,104,105,106,107,108,121,122,126};
    public static final byte[] stageRoleImages = {0,2,3,4,5,7,8,9,10,12,14,17,18,22,28,30,34,40,42,43,44,45,46,51,54,69,70,71,72,73,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,91,92,93,95,109,110,111,112,113,114,115,116,117,118,119,120,123,124,125};
    /**
     * Fourteen sets; every id in them is drawn from stageRoleImages, never from commonRoleImages.
     */
    public static final byte[][] stageRoleImageSets = {
        {18,42,43,45,46,2,40,116,117,118,119},
        {116,4,86,9,87,88,89},
        {0,30,34,73,75,82,4,86},
        {5,28,51,95,123,124},
        {0,30,34,73,75,82,5,28,51,95,123,124},
        {12,70,71,72,77,78,83,84,85,115,14},
        {3,44,76,79,93,125,5,28,51,95,123,124},
        {10,90,91,92,17},
        {0,30,34,73,75,82,4,86},
        {9,87,88,89,14},
        {3,44,76,79,93,125,5,28,51,95,123,124},
        {7,69,109,110,111,112,113,120,17},
        {8,22,54,80,81,114,5,28,51,95,123,124},
        {12,70,71,72,77,78,83,84,85,115,14},
    };

    /**
     * The chapter is added unscaled, five per tier, so tier 1 chapter 1 gives 1.
     */
    public static final int getStageIndex(int tier, int chapter) {
        // Tier 5 is remapped to 20 so its stages land past the ordinary range: tier 2 chapter
        // 3 gives 8, tier 5 chapter 1 gives 96.
        if (tier == 5) tier = 20;
        return (tier - 1) * 5 + chapter;
    }
    public static final int getDefenseReduction(int a, int b) {
        // Subtraction binds tighter than the shift, so this is (a - b) >> 1 with a floor of 2: a =
        // 20, b = 9 gives 5, and a = 5, b = 10 gives -3, raised to 2.
        return Math.max(a - b >> 1, 2);
    }
    public static final int enemyKillReward(int stageIndex) {
        // Stage index 8 gives 480; bossKillReward pays twenty times this.
        return stageIndex * 60;
    }
    public static final int bossKillReward(int stageIndex) {
        // Stage index 3 gives 3600.
        return stageIndex * 60 * 20;
    }

    // ===== 文本构建方法 =====
    public static String stageMenuText(byte chapter) {
        String result = "选择关卡\n\n";
        // Lists chapters 1 to chapter - 1: chapter 4 gives three lines, and chapter 1 or less
        // gives only the heading. A chapter above 6 runs past chapterNumerals and throws.
        for (byte i = 1; i - chapter < 0; i++)
            result = new StringBuffer(String.valueOf(result)).append("第").append(chapterNumerals[i]).append("关：").append(stageNames[i]).append("\n").toString();
        return result;
    }

    public static String getCopyStageLabel() {
        // Index 6 is the sixth stage, listed on its own rather than by stageMenuText.
        String result = new StringBuffer(String.valueOf("选择关卡\n\n")).append("副本关：").append(stageNames[6]).append("\n").toString();
        return result;
    }

    public static String getMissingItemText(byte item) {
        String result = null;
        // Indices below itemCounts.length (1) are consumables; higher ones shift down by 1 into
        // gemNames, so item 3 names gemNames[2]. A negative item throws.
        if (item - itemCounts.length < 0)
            result = new StringBuffer("你目前没有").append(itemNames[item]).append("！").toString();
        else
            result = new StringBuffer("你拥有的").append(gemNames[item - itemCounts.length]).append("不足以激化").toString();
        return result;
    }

    public static String craftInfo(byte gem) {
        String result = null;
        // Any gem outside 0 to 4 matches no case and returns null.
        switch (gem) {
            case 0: case 1: case 2: case 3:
                result = new StringBuffer(String.valueOf(gemNames[gem])).append("：")
                    .append(gemCosts[4]).append(" / ").append(gemCounts[gem]).toString();
                break;
            case 4:
                result = new StringBuffer(String.valueOf(gemNames[4])).append("：")
                    .append(gemCosts[5]).append(" / ").append(gemCounts[4]).toString();
                break;
        }
        return result;
    }

    public static String itemMenuHeader() {
        String result = "道具列表\n\n";
        // Consumables come first, then all five gems, one line each with count and unit.
        for (byte i = 0; i - itemNames.length < 0; i++)
            result = new StringBuffer(String.valueOf(result)).append(itemNames[i]).append("：").append(itemCounts[i]).append(itemUnits[i]).append("\n").toString();
        for (byte i = 0; i - gemCounts.length < 0; i++)
            result = new StringBuffer(String.valueOf(result)).append(gemNames[i]).append("：").append(gemCounts[i]).append(gemUnits[i]).append("\n").toString();
        return result;
    }

    public static String craftMenuHeader() {
        String result = "道具合成\n\n";
        // Each gemsOwned entry must be 0 or 1, since it indexes obtainedLabels.
        for (byte i = 0; i - gemsOwned.length < 0; i++)
            result = new StringBuffer(String.valueOf(result)).append(treasureNames[i]).append("：").append(obtainedLabels[gemsOwned[i]]).append("\n").toString();
        return result;
    }

    public static String gemMenuHeader() {
        String result = "箱神\n\n";
        // Same listing as craftMenuHeader under another heading, and the same 0 or 1 rule
        // applies.
        for (byte i = 0; i - gemsOwned.length < 0; i++)
            result = new StringBuffer(String.valueOf(result)).append(treasureNames[i]).append("：").append(obtainedLabels[gemsOwned[i]]).append("\n").toString();
        return result;
    }

    public static String craftResultText(byte treasure) {
        return new StringBuffer("合成成功！\n获得").append(treasureNames[treasure]).toString();
    }

    public static void applyEquipmentBonus() {
        // Resetting all three bonuses first keeps a previous treasure's bonus from carrying over
        // when equipment changes.
        bonusAttack = 0;
        bonusDefense = 0;
        bonusHp = 0;
        switch (equipmentType) {
            case 0: bonusHp = 100; break;
            case 1: bonusAttack = 30; break;
            case 2: bonusDefense = 30; break;
            // Type 3 and any other value add no bonus here; bonusAttack and bonusDefense are set
            // but not folded into statValues in this method.
            case 4: GameScene.rage = 250; break;
        }
        // Index 0 is HP. With statLevels[0] = 1, equipment type 0 and no equipmentBonus this gives
        // 90 + 10 + 100 + 0 = 200.
        statValues[0] = baseHp[0] + statLevels[0] * statIncrements[0] + bonusHp + equipmentBonus[0];
        // Clamping keeps current HP within the new maximum, so removing the HP treasure lowers
        // health that was above it.
        GameScene.heroHealth = Math.min(GameScene.heroHealth, statValues[0]);
    }

    public static String buildForgeSuccessText() {
        // With weaponLevel 2 this shows weaponNames[1] → weaponNames[2] and attack +40;
        // weaponLevel must be at least 1.
        return new StringBuffer("锻造成功！\n")
            .append(weaponNames[weaponLevel - 1]).append(" → ").append(weaponNames[weaponLevel])
            .append("\n武器等级").append(weaponLevel)
            .append("，攻击力+").append(weaponLevel * 20).toString();
    }

    public static String forgeInfo() {
        // With weaponLevel 1 this shows level 1 → 2 and attack 20 → 40; the cost is always shown
        // as 3 against the forging stone count at gemCounts[4].
        return new StringBuffer("武器等级：").append(weaponLevel)
            .append(" → ").append(weaponLevel + 1)
            .append("\n攻击力提升：").append(weaponLevel * 20)
            .append(" → ").append((weaponLevel + 1) * 20)
            .append("\n\n所需浩天石：").append(3)
            .append(" / ").append(gemCounts[5 - itemCounts.length]).toString();
    }

    public static String forgeMenuHeader() {
        // Shows weaponNames[weaponLevel], the same entry buildForgeSuccessText names as the new
        // weapon.
        return new StringBuffer("武器锻造\n\n")
            .append(weaponNames[weaponLevel]).append("\n")
            .append(weaponDescriptions[weaponLevel]).append("\n\n").toString();
    }

}
