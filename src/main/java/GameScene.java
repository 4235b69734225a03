/*
 * Runs one playable stage or the hub map. It reads map, role and tileset resources into grids and
 * Sprite arrays, scales unit stats, steps the hero and enemy state machines, resolves tile
 * collision and hits, and draws the camera view with effects and HUD. loadRoleImages must allocate
 * roleImages before loadRoleSprites fills it and builds roleTemplates; loadMap then builds units
 * from those templates and releases them. enterStage picks heroIndex, which initStage and every
 * per-frame method rely on. Each frame, updateMonsters or checkTownContact advance states, and
 * drawScene moves the camera, draws, and also runs hits, collision, enemy AI and respawns for
 * units inside activeTileRange.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    /**
     * Hero's current hit points. initStage refills it from statValues[0] when gameMode is 0,
     * resolveHit subtracts enemy damage, and a value below 1 on landing sends the hero into the
     * dying state 7.
     */
    public static int heroHealth;

    /**
     * Special-move meter kept within 0..250. Each landed hero hit outside the special adds 3, the
     * special drains it in steps of 4, and the town, restartStage and item type 9 refill it to
     * 250.
     */
    public static int rage;

    /**
     * Running total of kill rewards. updateAnimFrames turns it into GameCanvas.animFrames, and
     * resetProgress clears it.
     */
    public static int experience;

    public static int level;

    /**
     * Chapter to return to after chapter 6. enterStage records every chapter except 6 here, and
     * advanceStage sends the player back to it when chapter 6 runs past mode 4.
     */
    protected int lastChapter = 1;

    /**
     * Smallest stat cap, as computed by updateBaseStat. updateAnimFrames divides it into fifths to
     * count frames.
     */
    private int baseStat;

    /**
     * Experience granted per kill. It is fixed per stage on boss stages; on other stages each kill
     * rerolls it between minRange and maxRange.
     */
    protected int killReward;
    private int minRange;
    private int maxRange;

    /**
     * Freezes the stage. While set, enemy AI in drawScene is skipped and the town x-limits of
     * 48..624 give way to the map-edge limits. Boss stages start locked, and enterGate and dying
     * boss-stage units set it too.
     */
    protected boolean stageLocked;

    /**
     * Set by enterStage for chapter 6 mode 4 and for mode 3 of other chapters. It switches on boss
     * stats, summons, boss music, always-visible units and the boss AI branch.
     */
    protected boolean bossStage;

    /**
     * Set when the boss dies. After that the hero can use exit tiles on a boss stage, and
     * boss-stage units with _len 1 are drawn.
     */
    protected boolean exitTriggered;

    /**
     * HUD copy of the boss hit points. initStage sets it from the unit at bossIndex, each hero hit
     * on a boss stage refreshes it, and non-boss stages hold 0.
     */
    protected int bossHealth;
    protected int bossMaxHp;

    /**
     * Hero's creepSpeed at stage entry. Units get it back when a stagger, stun or respawn ends,
     * undoing the knockback values 8 or 30.
     */
    private byte defaultCreepSpeed;
    private byte bossIndex;
    /**
     * Number of summoned minions. Units 0..minionCount-1 are the ones the boss summon launches,
     * and non-boss stages keep it at 0.
     */
    private byte minionCount;
    private TileMap stageMap;
    /**
     * Frames spent airborne. On landing, more than 15 frames picks the longer recovery state 57
     * over state 8.
     */
    private int airTicks;
    /**
     * In checkTownContact, the index of the last unit whose hit box overlaps the hero's. It is 0
     * when none overlaps, and drawScene shows the food prompt while it is non-zero.
     */
    protected byte collidedIndex;
    private long lastComboTime;
    /**
     * Hero attack animation in use, 14..23 while chaining. performAttack advances it,
     * resetHeroAnim and resolveHit read it, and castSpell sets it to 0.
     */
    private byte comboStep = 14;
    private boolean cutsceneActive;
    /**
     * Time the hero last took damage. Enemy hits are ignored for 2000 ms after it.
     */
    protected long lastDamageTime;
    /**
     * On boss stages, the time an enemy last landed in state 54. The hero's normal hits do nothing
     * for 3000 ms afterwards unless the special is playing.
     */
    private long lastHitTime;
    private long lastScoreTime;
    /**
     * Consecutive hits, capped at 99999. drawScene shows the count and resets it 3000 ms after
     * lastScoreTime.
     */
    private int comboCount;

    /**
     * Per-unit timestamps, indexed like units and reallocated by loadMap at spriteCount entries.
     * Each one times a state in updateMonsters or drawScene: the death animation, hit reaction,
     * launch, landing, stun, attack cooldown and AI decision.
     */
    private long deathStartTimes[];
    private long hitReactTimes[];
    private long lastHurtTimes[];
    private long lastRecoveryTimes[];
    private long lastStunEndTimes[];
    private long lastCounterTimes[];
    private long lastAiDecisionTimes[];

    private static Random random = new Random();

    private byte dropItemPart = 29;

    /**
     * Top-left corner, in map pixels, of the 176 x 220 view. enterStage sets it, drawScene eases
     * it toward the hero, and clampCamera keeps it inside the map.
     */
    private static int cameraX;
    private static int cameraY;

    /**
     * Tile ranges stored as {firstCol, endCol, firstRow, endRow}. The ends are exclusive loop
     * bounds, and clampRange keeps all four inside the map.
     */
    private int visibleTileRange[];
    private int activeTileRange[];
    private int collisionTileRange[];

    private StringBuffer textBuffer;

    /**
     * AI choice per unit, rerolled every 500 ms. In the town, slot 8 is used instead as the frame
     * counter for unit 8's blinking and the bobbing offset.
     */
    private byte aiStates[];

    /**
     * True while a boss summon is running. It blocks the hero's hits and further AI decisions
     * until updateMonsters has launched every minion.
     */
    private boolean bossAttacking;
    private long attackStartTime;

    protected Sprite heroSprite;
    /**
     * Index of the hero in units, chosen by enterStage as the unit with the largest _len.
     */
    protected byte heroIndex;

    /**
     * Map size in 16-pixel tiles, read by loadMap. Pixel sizes are these values shifted left by 4.
     */
    public static byte mapWidth;
    public static byte mapHeight;

    private Tileset[] tilesets;
    private Sprite roleTemplates[];
    private Sprite units[];
    private byte tileAttributes[][];
    /**
     * Foreground tile per cell. 0 is empty; otherwise it is a 1-based index into tilesets, whose
     * attribute drives the push rules in resolveTileCollision.
     */
    private byte tileLayer[][];
    /**
     * Unit per cell. loadMap first reads a 1-based template index, then rewrites it to a 1-based
     * unit index; 0 means no unit.
     */
    private byte unitGrid[][];
    /**
     * Solid cells. 0 is empty, any non-zero value blocks sideways, negative values allow ledge
     * grabs and turn enemies around, and values from -122 to -100 mark exits.
     */
    private byte collisionGrid[][];

    /**
     * Map id whose tile images are loaded. loadMap and loadTileset compare against it to skip
     * reloading.
     */
    private int currentMapId;

    private int dashTicks;
    protected int effectX;
    protected int targetY;
    /**
     * Frame of a one-off effect drawn from hero animation 25 at effectX, targetY. drawScene shows
     * it only while it is 20..22 and advances it every 100 ms.
     */
    protected byte effectFrame;
    protected long effectTime;
    /**
     * Frame count shared by the rising states. It is reset on landing, ledge grab and wall kick.
     */
    protected int riseTicks;
    /**
     * Set when a rising hero touches a tile with attribute 2 or 3. It shows the wall prompt icon,
     * and every hero applyAction clears it.
     */
    protected boolean wallContact;
    private byte wallKickTicks;
    protected byte rollCounter;
    private byte recoverCounter;
    protected boolean fadeInActive;
    /**
     * Set once a stage change or reload is requested. While it is set, exit tiles are ignored so
     * advanceStage cannot fire twice.
     */
    protected boolean loadPending;
    /**
     * When set, drawScene skips both stageMap and tileLayer. The special flashes it so only the
     * background colour shows.
     */
    protected boolean hideMap;

    private long cutsceneStartTime;
    /**
     * Number of 32-pixel segments from the hero to the screen edge he faces. The special's beam is
     * drawn over these segments, and resolveHit uses it as the hit width.
     */
    private int cutsceneTileSpan;
    private int rageDrained;
    /**
     * Special-move frame, 0..21. drawScene advances it every 100 ms, so the move lasts about 2.2
     * s.
     */
    private byte cutsceneFrame;
    private boolean showHintOne;
    private boolean showHintTwo;
    /**
     * Part of animation 24 drawn by drawSkillEffect. It toggles between 0 and 1.
     */
    private byte skillIndex = 0;
    private int shakeCounter;
    private boolean weakShake;
    private boolean strongShake;

    // Scales the stats of every non-hero unit to the current stage.
    protected final void initStage() {
        // Every non-hero unit takes stats from the stage index. At index 2, boss stages give each
        // unit 6000 hit points, 60 attack and 20 defense, while other stages give 1200, 30 and 10.
        int _stageIndex = GameData.getStageIndex(MainCanvas.tier, GameCanvas.chapter);
        if (bossStage) {
            for (int _idx = 0, _len = units.length; _idx - _len < 0; _idx++) {
                if (_idx - heroIndex != 0) {
                    units[_idx].hitPoints = units[_idx].maxHitPoints = _stageIndex * 3000;
                    units[_idx].attack = _stageIndex * 30;
                    units[_idx].defense = _stageIndex * 10;
                }
            }
            // Boss stages also give minions and every other non-hero unit the boss figures, so
            // only bossIndex is mirrored into the HUD.
            bossHealth = bossMaxHp = units[bossIndex].hitPoints;
            killReward = GameData.bossKillReward(_stageIndex);
        } else {
            for (int _idx = 0, _len = units.length; _idx - _len < 0; _idx++) {
                if (_idx - heroIndex != 0) {
                    units[_idx].hitPoints = units[_idx].maxHitPoints = _stageIndex * 600;
                    units[_idx].attack = _stageIndex * 15;
                    units[_idx].defense = _stageIndex * 5;
                }
            }
            killReward = GameData.enemyKillReward(_stageIndex);
            // Non-boss kills roll their reward within plus or minus 1/8 of killReward. 80
            // gives 70..90.
            minRange = killReward - killReward / 8;
            maxRange = killReward + killReward / 8;
        }
        // Cap for each of the four stats is 100 per level, so level 3 gives 300. Stat 3 keeps the
        // value resetProgress computed; the other three are rebuilt from base plus level times
        // increment.
        for (byte _idx = 0; _idx - 4 < 0; _idx++) {
            GameData.baseCap[_idx] = 100 * GameData.statLevels[_idx];
            if (_idx - 3 != 0) {
                GameData.statValues[_idx] = GameData.baseHp[_idx] + GameData.statLevels[_idx] * GameData.statIncrements[_idx];
            }
        }
        for (byte _idx = 0; _idx - 3 < 0; _idx++) {
            GameData.extraLabels[_idx] = new StringBuffer(String.valueOf(GameData.statNames[_idx])).append("\n").toString();
        }
        GameData.extraLabels[3] = new StringBuffer(String.valueOf(GameData.statNames[3])).append("\n").toString();
        // updateBaseStat can only lower baseStat, so it is first reset to cap 0 and then reduced
        // to the smallest of the four caps.
        baseStat = GameData.baseCap[0];
        GameData.applyEquipmentBonus();
        // Entering the town fully refills health and rage.
        if (GameCanvas.gameMode == 0) {
            heroHealth = GameData.statValues[0];
            rage = 250;
        }
        updateBaseStat();
        updateAnimFrames();
        // In chapter 1 mode 1, units 8..10 get zero defense and hit points tied to the hero's own
        // damage. A normal hit does twice the base reduction, so unit 8 takes 75 hits and units 9
        // and 10 take 20 each, not counting critical hits.
        if (GameCanvas.chapter - 1 == 0 && GameCanvas.gameMode - 1 == 0) {
            units[8].defense = 0;
            units[8].hitPoints = units[8].maxHitPoints = GameData.getDefenseReduction(GameData.statValues[1] + GameData.weaponLevel * 20 + GameData.bonusAttack + GameData.equipmentBonus[1], 0) * 150;
            for (byte _idx = 9; _idx - 8 - 3 < 0; _idx++) {
                units[_idx].defense = 0;
                units[_idx].hitPoints = units[_idx].maxHitPoints = GameData.getDefenseReduction(GameData.statValues[1] + GameData.weaponLevel * 20 + GameData.bonusAttack + GameData.equipmentBonus[1], 0) * 40;
            }
            return;
        }
    }

    /**
     * Sets stat levels back to 1 and clears equipment bonuses, experience, items and gems.
     */
    protected static void resetProgress() {
        for (byte _idx = 0; _idx - 4 < 0; _idx++) {
            // Resets every stat's level to 1 and clears bonuses, experience and all counts.
            GameData.statLevels[_idx] = 1;
            GameData.expProgress[_idx] = 0;
        }
        for (byte _idx = 0; _idx - 3 < 0; _idx++) {
            GameData.equipmentBonus[_idx] = 0;
        }
        // Only stat 3's value is rebuilt here; initStage rebuilds stats 0..2 from the reset
        // levels.
        GameData.statValues[3] = GameData.baseHp[3] + GameData.statLevels[3] * GameData.statIncrements[3];
        GameData.weaponLevel = 1;
        experience = 0;
        for (byte _idx = 0; _idx - GameData.itemCounts.length < 0; _idx++) {
            GameData.itemCounts[_idx] = 0;
        }
        for (byte _idx = 0; _idx - GameData.gemCounts.length < 0; _idx++) {
            GameData.gemCounts[_idx] = 0;
        }
        for (byte _idx = 0; _idx - GameData.gemsOwned.length < 0; _idx++) {
            GameData.gemsOwned[_idx] = 0;
        }
        // equipmentType gets gemsOwned.length, one past the last gem index.
        GameData.equipmentType = (byte) GameData.gemsOwned.length;
    }

    /**
     * Lowers baseStat to the smallest baseCap. Callers must reset it first, as initStage does.
     */
    protected final void updateBaseStat() {
        for (byte _idx = 0; _idx - 4 < 0; _idx++) {
            baseStat = Math.min(baseStat, GameData.baseCap[_idx]);
        }
    }

    protected final void updateAnimFrames() {
        // A baseStat below 5 would make the divisor zero, so frames are left unchanged.
        if (baseStat / 5 == 0) {
            return;
        }
        // One frame per fifth of baseStat in experience, up to 5. baseStat 100 and experience 45
        // give 2 frames; experience of 100 or more gives 5 and the fast 200 ms interval.
        if ((GameCanvas.animFrames = Math.min(experience / (baseStat / 5), 5)) - 5 == 0) {
            GameCanvas.animInterval = 200;
            return;
        }
        GameCanvas.animInterval = 1000;
    }

    /**
     * Sets up per-stage state after loadMap has filled units and grids. It builds the TileMap,
     * picks the hero and his speeds, configures boss or normal play, builds the title message and
     * places the camera. drawScene and updateMonsters need the tile-range arrays this allocates.
     */
    protected final void enterStage() {
        // TileMap takes its size in pixels; for example a 40 x 14 tile map is 640 x 224.
        stageMap = new TileMap(mapWidth << 4, mapHeight << 4, tileAttributes);
        stageLocked = false;
        exitTriggered = false;
        GameCanvas.lastKey = 0;
        GameCanvas.actionCode = 0;
        GameCanvas.messageIndex = 0;
        collidedIndex = 0;
        GameCanvas.messageVisible = true;
        GameCanvas.messageTime = System.currentTimeMillis();
        GameCanvas.messageY = 73;
        GameCanvas.backgroundColor = GameData.colorPalette[GameData.chapterMapIds[GameCanvas.chapter]];
        // Chapter 6 is not recorded, so lastChapter still names the chapter it was entered from.
        if (GameCanvas.chapter - 6 != 0) {
            lastChapter = GameCanvas.chapter;
        }
        GameCanvas.frameDelay = 44;
        // Scans for the unit with the largest _len; on a tie the earlier index keeps the hero
        // slot. Units with _len 3, which drawScene makes attack on a timer, are nudged 8 pixels
        // right.
        byte _maxLen = 0;
        for (byte _idx = 0; _idx - units.length < 0; _idx++) {
            if (units[_idx]._len - _maxLen > 0) {
                _maxLen = units[_idx]._len;
                heroIndex = _idx;
            }
            if (units[_idx]._len - 3 == 0) {
                units[_idx].posX += 8;
            }
        }
        // In the town, units 1..6 are lifted 12 pixels. These are the same six units that
        // drawScene labels with chapterNames.
        if (GameCanvas.gameMode == 0) {
            for (byte _idx = 1; _idx - 7 < 0; _idx++) {
                units[_idx].posY -= 12;
            }
        }
        heroSprite = units[heroIndex];
        // Walk 8 and climb 6 are the resting speeds that every state exit restores.
        heroSprite.walkSpeed = 8;
        heroSprite.climbSpeed = 6;
        if (GameCanvas.gameMode == 0) {
            heroSprite.fallSpeed = 6;
        } else {
            heroSprite.fallSpeed = 10;
        }
        defaultCreepSpeed = heroSprite.creepSpeed;
        resetHeroAnim();
        cutsceneActive = false;
        // Turns the hero to direction 1 unless the chapter and mode are one of (2,1), (2,2),
        // (2,3), (3,2), (4,1), (4,2), (4,3), (6,1) or (6,3). Those pairs keep the facing from the
        // template.
        if ((GameCanvas.chapter - 2 != 0 || GameCanvas.gameMode - 1 != 0) && (GameCanvas.chapter - 2 != 0 || GameCanvas.gameMode - 2 != 0) && (GameCanvas.chapter - 2 != 0 || GameCanvas.gameMode - 3 != 0) && (GameCanvas.chapter - 3 != 0 || GameCanvas.gameMode - 2 != 0) && (GameCanvas.chapter - 4 != 0 || GameCanvas.gameMode - 1 != 0) && (GameCanvas.chapter - 4 != 0 || GameCanvas.gameMode - 2 != 0) && (GameCanvas.chapter - 4 != 0 || GameCanvas.gameMode - 3 != 0) && (GameCanvas.chapter - 6 != 0 || GameCanvas.gameMode - 1 != 0) && (GameCanvas.chapter - 6 != 0 || GameCanvas.gameMode - 3 != 0)) {
            heroSprite.direction = 1;
        }
        // Boss stages are chapter 6 mode 4 and mode 3 of every other chapter. The same test
        // selects the title, music and stageRoleImageSets row.
        if (GameCanvas.chapter - 6 == 0 && GameCanvas.gameMode - 4 == 0 || GameCanvas.chapter - 6 != 0 && GameCanvas.gameMode - 3 == 0) {
            stageLocked = true;
            GameCanvas.cutsceneOn = true;
            bossStage = true;
            bossIndex = GameData.bossUnitIndices[GameCanvas.chapter];
            // A hero facing 0 has the boss turned to direction 1; otherwise the boss keeps its
            // template facing.
            if (heroSprite.direction == 0) {
                units[bossIndex].direction = 1;
            }
            minionCount = GameData.minionCounts[GameCanvas.chapter];
            // Bosses of chapters 2, 3 and 6 idle on animation 1, matching the idle refresh in
            // updateMonsters; the others use animation 0.
            if (GameCanvas.chapter - 2 != 0 && GameCanvas.chapter - 3 != 0 && GameCanvas.chapter - 6 != 0) {
                units[bossIndex].state = 0;
                units[bossIndex].setAnimation((byte) 0, -1, 0);
            } else {
                units[bossIndex].state = 1;
                units[bossIndex].setAnimation((byte) 1, -1, 0);
            }
            heroSprite.state = 1;
        } else {
            GameCanvas.cutsceneOn = false;
            bossStage = false;
            minionCount = 0;
            bossHealth = bossMaxHp = 0;
        }
        if (GameCanvas.chapter - 6 == 0 && GameCanvas.gameMode - 4 == 0 || GameCanvas.chapter - 6 != 0 && GameCanvas.gameMode - 3 == 0) {
            // Title is the stage name plus a suffix picked by the same boss test. The town and
            // ordinary stages use their own suffixes, and ordinary stages add
            // chapterNumerals[gameMode].
            GameCanvas.messageText = new StringBuffer(String.valueOf(GameData.stageNames[GameCanvas.chapter])).append(" \uff1a ").append("\u5173\u5e95\u6218").toString();
        } else if (GameCanvas.gameMode == 0) {
            GameCanvas.messageText = new StringBuffer(String.valueOf(GameData.stageNames[GameCanvas.chapter])).append(" \uff1a ").append("\u98de\u7a7a\u8247").toString();
        } else {
            GameCanvas.messageText = new StringBuffer(String.valueOf(GameData.stageNames[GameCanvas.chapter])).append(" \uff1a ").append("\u7b2c").append(GameData.chapterNumerals[GameCanvas.gameMode]).append("\u6218").toString();
        }
        // Reused by drawScene for item pop-up text, so no buffer is allocated per frame.
        textBuffer = new StringBuffer(10);
        // Facing 1 places the hero 64 pixels from the left edge, and facing 0 places him 64 pixels
        // from the right edge of the 176-pixel view. Vertically he sits 142 pixels below the top,
        // which is the same target drawScene eases toward.
        if (heroSprite.direction - 1 == 0) {
            cameraX = heroSprite.posX - 64;
        } else {
            cameraX = heroSprite.posX - 176 + 64;
        }
        cameraY = heroSprite.posY - 110 - 32;
        clampCamera();
        visibleTileRange = new int[4];
        activeTileRange = new int[4];
        collisionTileRange = new int[4];
        // Town music takes priority over boss music, and any other stage plays the default track.
        if (MainCanvas.musicOn) {
            playStageMusic();
        }
    }

    protected final void playStageMusic() {
        String _musicPath = "/mid/stage-1.mid";
        if (GameCanvas.gameMode == 0) {
            _musicPath = "/mid/town.mid";
        } else if (bossStage) {
            _musicPath = "/mid/boss.mid";
        }
        MainCanvas.bgm = MainCanvas.music.loadMidi(_musicPath);
    }

    /**
     * Per-frame state update for stages. It advances the hero's state, refreshes idle animations,
     * steps every unit whose unitGrid cell lies in activeTileRange, and then runs a pending boss
     * summon. Nothing advances while paused.
     */
    protected final void updateMonsters() {
        if (GameCanvas.paused) {
            return;
        }
        // Airborne and falling states count airTicks, which sets the recovery length on landing.
        switch (heroSprite.state) {
            case 3:
            case 4:
            case 6:
            case 55:
            case 56: {
                airTicks++;
            }
            default: {
                break;
            }
        }
        switch (heroSprite.state) {
            // Rising: each call adds 1 to riseTicks and climbSpeed, so after 9 frames, with
            // climbSpeed reaching 15, state 3 hands over to 56 and state 6 to 55.
            case 3: {
                advanceTimedAnim((byte) 105, (byte) 56);
                break;
            }
            case 4: {
                applyAction(heroIndex, 101);
                break;
            }
            // Ledge hang holds its animation; resolveTileCollision and input, not this switch,
            // move the hero out of state 5.
            case 5: {
                heroSprite.setAnimation((byte) 5, -1, 0);
                break;
            }
            case 6: {
                advanceTimedAnim((byte) 100, (byte) 55);
                break;
            }
            // Dying uses animation 7 for the first second and animation 2 for the next, then after
            // 2 s calls reviveHero once. The loop flag keeps the call from repeating on later
            // frames.
            case 7: {
                if (System.currentTimeMillis() - deathStartTimes[heroIndex] - 1000L < 0L) {
                    heroSprite.setAnimation((byte) 7, -1, 1);
                    break;
                }
                if (System.currentTimeMillis() - deathStartTimes[heroIndex] - 2000L < 0L) {
                    heroSprite.setAnimation((byte) 2, -1, 1);
                    break;
                }
                if (!heroSprite.loop) {
                    heroSprite.loop = true;
                    GameCanvas.screenId = 13;
                    MainCanvas.gameCanvas.reviveHero();
                }
                break;
            }
            case 8: {
                // Landing recovery: state 8 ends after 4 frames and state 57 after 7, because
                // advanceRecover leaves only when its counter exceeds the limit.
                advanceRecover(3);
                break;
            }
            case 9:
            case 10: {
                heroSprite.setAnimation(heroSprite.state, -1, 0);
                // Hit reaction lasts 500 ms, after which the knockback creepSpeed is undone.
                if (System.currentTimeMillis() - hitReactTimes[heroIndex] - 500L > 0L) {
                    heroSprite.state = 0;
                    heroSprite.walkSpeed = 8;
                    heroSprite.creepSpeed = defaultCreepSpeed;
                }
                break;
            }
            case 11: {
                heroSprite.setAnimation((byte) 11, -1, 0);
                // Wall kick runs 7 frames, then flips the facing and starts a fresh rise in state
                // 3 off the wall.
                wallKickTicks++;
                if (wallKickTicks - 6 > 0) {
                    if (heroSprite.direction == 0) {
                        heroSprite.direction = 1;
                    } else {
                        heroSprite.direction = 0;
                    }
                    heroSprite.state = 3;
                    wallKickTicks = 0;
                    wallContact = false;
                    heroSprite.climbSpeed = 6;
                    heroSprite.walkSpeed = 8;
                    riseTicks = 0;
                }
                break;
            }
            case 12: {
                // Dash at walkSpeed 11 for 11 frames. resetHeroAnim runs each frame so a long
                // combo animation does not carry into the dash.
                heroSprite.walkSpeed = 11;
                dashTicks++;
                if (heroSprite.direction == 0) {
                    applyAction(heroIndex, 106);
                } else {
                    applyAction(heroIndex, 107);
                }
                if (dashTicks - 10 > 0) {
                    heroSprite.state = 0;
                    heroSprite.climbSpeed = 6;
                    heroSprite.walkSpeed = 8;
                    dashTicks = 0;
                }
                resetHeroAnim();
                break;
            }
            case 13: {
                heroSprite.setAnimation((byte) 13, -1, 0);
                rollCounter++;
                if (heroSprite.direction == 0) {
                    // Roll moves the hero 5 pixels per frame directly, about 55 pixels over its 11
                    // frames.
                    heroSprite.posX -= 5;
                } else {
                    heroSprite.posX += 5;
                }
                if (rollCounter - 10 > 0) {
                    heroSprite.state = 0;
                    heroSprite.climbSpeed = 6;
                    heroSprite.walkSpeed = 8;
                    rollCounter = 0;
                }
                break;
            }
            case 55:
            case 56: {
                // Falling after a rise slows the walk speed by 1 per frame down to 5, going 8, 7,
                // 6, 5, 5 and so on.
                heroSprite.walkSpeed--;
                heroSprite.walkSpeed = (byte) Math.max(heroSprite.walkSpeed, 5);
                applyAction(heroIndex, 104);
                break;
            }
            case 57: {
                advanceRecover(6);
                break;
            }
        }
        // Idle units re-apply their idle animation, and the boss of chapters 2, 3 and 6 uses
        // animation 1 as enterStage set.
        for (int _idx = 0, _len = units.length; _idx - _len < 0; _idx++) {
            if (units[_idx].state == 0) {
                if (GameCanvas.chapter - 2 != 0 && GameCanvas.chapter - 3 != 0 && GameCanvas.chapter - 6 != 0 || !bossStage || _idx - bossIndex != 0) {
                    units[_idx].setAnimation((byte) 0, -1, 0);
                } else {
                    units[_idx].setAnimation((byte) 1, -1, 0);
                }
            }
        }
        // No method here moves entries in unitGrid after loadMap. This loop therefore finds each
        // unit through its spawn cell, not through its current position.
        for (int _row = activeTileRange[2], _maxRow = activeTileRange[3]; _row - _maxRow < 0; _row++) {
            for (int _col = activeTileRange[0], _maxCol = activeTileRange[1]; _col - _maxCol < 0; _col++) {
                if (unitGrid[_row][_col] <= 0 || unitGrid[_row][_col] - 1 - heroIndex == 0) {
                    continue;
                }
                byte _enemyIdx = (byte) (unitGrid[_row][_col] - 1);
                switch (units[_enemyIdx].state) {
                    case 4: {
                        applyAction(_enemyIdx, 101);
                        break;
                    }
                    // Stagger ends after 250 ms and restores the unit's creep speed.
                    case 5: {
                        units[_enemyIdx].setAnimation((byte) 5, -1, 0);
                        if (System.currentTimeMillis() - hitReactTimes[_enemyIdx] - 250L > 0L) {
                            units[_enemyIdx].state = 0;
                            units[_enemyIdx].creepSpeed = defaultCreepSpeed;
                        }
                        break;
                    }
                    case 6: {
                        // Launched units stay in state 6 for 350 ms and then start falling as
                        // state 51.
                        if (System.currentTimeMillis() - lastHurtTimes[_enemyIdx] - 350L <= 0L) {
                            break;
                        }
                        units[_enemyIdx].state = 51;
                        break;
                    }
                    case 7: {
                        // Units with _len 2 are dropped items; once collected they only show
                        // animation 1 while drawScene plays their pop-up.
                        if (units[_enemyIdx]._len - 2 == 0) {
                            units[_enemyIdx].setAnimation((byte) 1, -1, 1);
                            break;
                        }
                        units[_enemyIdx].setAnimation((byte) 7, -1, 0);
                        // Ordinary deaths set loop, which marks the unit removed, 2000 ms after
                        // death, and unlock a boss stage at that point. Bosses of chapters 2, 3
                        // and 6 unlock at once and sink 4 pixels per frame until posY reaches 370.
                        if (GameCanvas.chapter - 2 != 0 && GameCanvas.chapter - 3 != 0 && GameCanvas.chapter - 6 != 0 || !bossStage) {
                            if (System.currentTimeMillis() - deathStartTimes[_enemyIdx] - 2000L <= 0L) {
                                break;
                            }
                            units[_enemyIdx].loop = true;
                            if (!bossStage) {
                                break;
                            }
                            stageLocked = false;
                            break;
                        }
                        stageLocked = false;
                        if (units[_enemyIdx].posY - 220 - 150 < 0) {
                            units[_enemyIdx].posY += 4;
                            break;
                        }
                        units[_enemyIdx].loop = true;
                        break;
                    }
                    case 8: {
                        units[_enemyIdx].setAnimation((byte) 8, -1, 0);
                        // Stun ends 150 ms after lastStunEndTimes was set.
                        if (System.currentTimeMillis() - lastStunEndTimes[_enemyIdx] - 150L <= 0L) {
                            break;
                        }
                        units[_enemyIdx].state = 0;
                        units[_enemyIdx].creepSpeed = defaultCreepSpeed;
                        break;
                    }
                    case 51: {
                        // Falling enemies freeze in mid-air while the hero's special plays.
                        if (cutsceneActive) {
                            break;
                        }
                        applyAction(_enemyIdx, 109);
                        break;
                    }
                    case 52: {
                        applyAction(_enemyIdx, 110);
                        // On a boss stage a unit launched with no hit points left slows frames to
                        // 300 ms and locks the stage until it lands.
                        if (bossStage && units[_enemyIdx].hitPoints - 1 < 0) {
                            GameCanvas.frameDelay = 300;
                            stageLocked = true;
                        }
                        // The launch state gives way to the falling launch, state 53, after 80 ms.
                        if (System.currentTimeMillis() - lastHurtTimes[_enemyIdx] - 80L <= 0L) {
                            break;
                        }
                        units[_enemyIdx].state = 53;
                        break;
                    }
                    case 53: {
                        applyAction(_enemyIdx, 111);
                        break;
                    }
                    case 54: {
                        units[_enemyIdx].setAnimation((byte) 7, -1, 0);
                        // A unit that lands with no hit points left dies here. On a boss stage
                        // this also starts the ending and the exit.
                        if (units[_enemyIdx].hitPoints - 1 < 0) {
                            if (bossStage) {
                                GameCanvas.endingOn = true;
                                exitTriggered = true;
                                GameCanvas.actionCode = 100;
                                GameCanvas.frameDelay = 44;
                            } else {
                                // A boss kill keeps the fixed killReward as the reward; other
                                // kills roll a new one. A purchase doubles it.
                                killReward = randomRange(minRange, maxRange);
                            }
                            if (GameData.doubleExp) {
                                killReward <<= 1;
                            }
                            // With minRange 70 and maxRange 90, a roll of 75 with double
                            // experience adds 150.
                            experience += killReward;
                            updateAnimFrames();
                            units[_enemyIdx].state = 7;
                            deathStartTimes[_enemyIdx] = System.currentTimeMillis();
                            break;
                        }
                        // Surviving units lie on the ground for 1000 ms and then enter the stun
                        // state 8.
                        if (System.currentTimeMillis() - lastRecoveryTimes[_enemyIdx] - 1000L <= 0L) {
                            break;
                        }
                        units[_enemyIdx].state = 8;
                        lastStunEndTimes[_enemyIdx] = System.currentTimeMillis();
                        break;
                    }
                }
            }
        }
        // The summon runs only on boss stages while bossAttacking is set and the special is not
        // playing.
        if (!bossStage || !bossAttacking || cutsceneActive) {
            return;
        }
        // Boss summons its minions one after another
        switch (GameCanvas.chapter) {
            case 2:
            case 6: {
                // Units 0..minionCount-1 are the minions. Unit i is launched i * 200 ms after the
                // summon; with three minions the window closes after 400 ms. Until then launched
                // minions are placed beside the boss every frame.
                for (byte _idx = 0; _idx - minionCount < 0; _idx++) {
                    if (System.currentTimeMillis() - attackStartTime - _idx * 200 > 0L) {
                        units[bossIndex].setAnimation((byte) 3, -1, 0);
                        units[_idx].state = 2;
                        units[_idx].setAnimation((byte) 1, 0, 0);
                        units[_idx].posY = units[bossIndex].posY;
                        if (units[bossIndex].direction == 0) {
                            units[_idx].posX = units[bossIndex].posX - _idx * 32;
                        } else {
                            units[_idx].posX = units[bossIndex].posX + _idx * 32;
                        }
                    }
                }
                if (System.currentTimeMillis() - attackStartTime - (minionCount - 1) * 200 > 0L) {
                    bossAttacking = false;
                }
            }
            break;
            // Chapter 3 waits an extra 1000 ms and spaces minions 48 pixels apart starting 16
            // pixels out, so with three minions the last one goes out at 1400 ms, 112 pixels from
            // the boss.
            case 3: {
                for (byte _idx = 0; _idx - minionCount < 0; _idx++) {
                    if (System.currentTimeMillis() - attackStartTime - _idx * 200 - 1000L > 0L) {
                        units[bossIndex].setAnimation((byte) 3, -1, 0);
                        units[_idx].state = 2;
                        units[_idx].setAnimation((byte) 1, units[bossIndex].direction, 0);
                        units[_idx].posY = units[bossIndex].posY;
                        if (units[bossIndex].direction == 0) {
                            units[_idx].posX = units[bossIndex].posX - _idx * 48 - 16;
                        } else {
                            units[_idx].posX = units[bossIndex].posX + _idx * 48 + 16;
                        }
                    }
                }
                if (System.currentTimeMillis() - attackStartTime - (minionCount - 1) * 200 - 1000L > 0L) {
                    bossAttacking = false;
                }
            }
            break;
            case 4: {
                // Chapter 4 launches all minions together in one frame once 850 ms have passed.
                if (System.currentTimeMillis() - attackStartTime - 350L - 500L > 0L) {
                    for (byte _idx = 0; _idx - minionCount < 0; _idx++) {
                        units[_idx].state = 2;
                        units[_idx].setAnimation((byte) 1, 0, 0);
                        units[_idx].posY = units[bossIndex].posY;
                        if (units[bossIndex].direction == 0) {
                            units[_idx].posX = units[bossIndex].posX - _idx * 32;
                        } else {
                            units[_idx].posX = units[bossIndex].posX + _idx * 32;
                        }
                    }
                    bossAttacking = false;
                }
            }
            break;
            case 5: {
                // Chapter 5 starts 600 ms in and places minions 16 pixels lower, always counted
                // leftward from posX + 16 whatever the boss faces. Minion 0 sits at boss + 16 and
                // minion 1 at boss - 32.
                for (byte _idx = 0; _idx - minionCount < 0; _idx++) {
                    if (System.currentTimeMillis() - attackStartTime - _idx * 200 - 600L > 0L) {
                        units[bossIndex].setAnimation((byte) 3, -1, 0);
                        units[_idx].state = 2;
                        units[_idx].setAnimation((byte) 1, 0, 0);
                        units[_idx].posY = units[bossIndex].posY + 16;
                        units[_idx].posX = units[bossIndex].posX - _idx * 48 - 16 + 32;
                    }
                }
                if (System.currentTimeMillis() - attackStartTime - (minionCount - 1) * 200 - 600L > 0L) {
                    bossAttacking = false;
                    return;
                }
            }
            break;
        }
    }

    /**
     * Per-frame update without combat. Each non-hero unit shows animation 1 while its hit box
     * overlaps the hero's and animation 0 otherwise; collidedIndex keeps the last overlapping
     * index. A falling hero still gets action 101 so he lands.
     */
    protected final void checkTownContact() {
        if (GameCanvas.paused) {
            return;
        }
        if (stageLocked) {
            // While the stage is locked, unit 1 plays animation 2 facing 1 every frame.
            units[1].setAnimation((byte) 2, 1, 0);
        }
        int _heroBoxX = heroSprite.posX + heroSprite.getHitBox()[0];
        int _heroBoxY = heroSprite.posY + heroSprite.getHitBox()[1];
        int _heroBoxW = heroSprite.getHitBox()[2];
        int _heroBoxH = heroSprite.getHitBox()[3];
        collidedIndex = 0;
        if (heroSprite.state - 4 == 0) {
            applyAction(heroIndex, 101);
        }
        for (int _idx = 0, _len = units.length; _idx - _len < 0; _idx++) {
            switch (units[_idx].state) {
                case 0: {
                    units[_idx].setAnimation((byte) 0, -1, 0);
                }
                default: {
                    break;
                }
            }
            if (_idx - heroIndex != 0) {
                if (GameScene.boxOverlap(_heroBoxX, _heroBoxY, _heroBoxW, _heroBoxH, units[_idx].posX + units[_idx].getHitBox()[0], units[_idx].posY + units[_idx].getHitBox()[1], units[_idx].getHitBox()[2], units[_idx].getHitBox()[3])) {
                    units[_idx].setAnimation((byte) 1, -1, 0);
                    collidedIndex = (byte) _idx;
                } else {
                    units[_idx].setAnimation((byte) 0, -1, 0);
                }
            }
        }
    }

    /**
     * Starts animation 2 facing 1 on unit 6.
     */
    protected final void triggerSpecial() {
        units[6].setAnimation((byte) 2, 1, 0);
    }

    // The hero chains attack animations 15..23 when hits follow within two seconds.
    protected final void performAttack(byte unitIdx, int animType) {
        units[unitIdx].state = 2;
        if (unitIdx - heroIndex == 0) {
            heroSprite.climbSpeed = 6;
            heroSprite.walkSpeed = 8;
            // The next step is used only below 23 and within 2 s of the previous attack. Attacks
            // at 0, 1.5 and 3.0 s play 14, 15 and 16, while a 2 s gap or reaching 23 restarts at
            // 14.
            if (comboStep - 23 < 0 && System.currentTimeMillis() - lastComboTime - 2000L < 0L) {
                heroSprite.setAnimation(++comboStep, animType, 0);
            } else {
                heroSprite.setAnimation((byte) 14, animType, 0);
                comboStep = 14;
            }
            lastComboTime = System.currentTimeMillis();
            return;
        }
        // Non-hero units always use attack animation 2 with the given facing.
        units[unitIdx].setAnimation((byte) 2, animType, 0);
    }

    /**
     * Starts the special. drawScene plays cutsceneFrame 0..21 and returns the hero to idle
     * afterwards; any boss summon is cancelled and rageDrained restarts at 0.
     */
    protected final void castSpell() {
        heroSprite.state = 24;
        cutsceneActive = true;
        cutsceneFrame = 0;
        cutsceneStartTime = System.currentTimeMillis();
        comboStep = 0;
        bossAttacking = false;
        rageDrained = 0;
    }

    /**
     * Builds the attack box for the attacker and type, then applies damage. Type 0 is a normal
     * attack, while types 1 and 2 are the special's two shapes, valid only in their frame windows;
     * outside them the body box is used. The hero's attack is tested against enemies in
     * activeTileRange, and an enemy's attack is tested against the hero.
     */
    private void resolveHit(byte attackerIdx, byte attackType) {
        if (GameCanvas.paused) {
            return;
        }
        int _hitBoxX;
        int _hitBoxY;
        int _hitBoxW;
        int _hitBoxH;
        // During frames 9-20 of the special move the box is a 70-pixel band reaching
        // cutsceneTileSpan * 32 pixels ahead of the hero.
        if (attackType - 1 == 0 && cutsceneFrame - 9 >= 0 && cutsceneFrame - 20 <= 0) {
            _hitBoxY = heroSprite.posY - 78;
            _hitBoxH = 70;
            _hitBoxW = cutsceneTileSpan << 5;
            if (heroSprite.direction == 0) {
                _hitBoxX = heroSprite.posX - (cutsceneTileSpan << 5);
            } else {
                _hitBoxX = heroSprite.posX;
            }
        } else if (attackType - 2 == 0 && cutsceneFrame - 10 >= 0 && cutsceneFrame - 17 <= 0) {
            // Type 2 is a 120 x 90 box covering 80 pixels in front of the hero and 40 behind,
            // during frames 10..17.
            _hitBoxY = heroSprite.posY - 90;
            _hitBoxH = 90;
            _hitBoxW = 120;
            if (heroSprite.direction == 0) {
                _hitBoxX = heroSprite.posX - 80;
            } else {
                _hitBoxX = heroSprite.posX - 40;
            }
        } else {
            _hitBoxX = units[attackerIdx].posX + units[attackerIdx].getBodyBox()[0];
            _hitBoxY = units[attackerIdx].posY + units[attackerIdx].getBodyBox()[1];
            _hitBoxW = units[attackerIdx].getBodyBox()[2];
            _hitBoxH = units[attackerIdx].getBodyBox()[3];
            // Facing 1 mirrors the box around posX. With box offset 4 and width 20, facing 0
            // covers posX+4..posX+24 and facing 1 covers posX-24..posX-4.
            if (units[attackerIdx].direction - 1 == 0) {
                _hitBoxX += -(units[attackerIdx].getBodyBox()[0] << 1) - _hitBoxW;
            }
        }
        if (attackerIdx - heroIndex == 0) {
            // The hero deals no damage during a boss summon, or within 3 s of an enemy landing on
            // a boss stage unless the special is playing.
            if (bossStage && bossAttacking || System.currentTimeMillis() - lastHitTime - 3000L < 0L && !cutsceneActive) {
                return;
            }
            for (int _row = activeTileRange[2], _maxRow = activeTileRange[3]; _row - _maxRow < 0; _row++) {
                for (int _col = activeTileRange[0], _maxCol = activeTileRange[1]; _col - _maxCol < 0; _col++) {
                    // Only live units with _len 9 can be hit. Empty cells, the hero, removed
                    // (loop) units and dead units in state 7 are skipped, and boss stages also
                    // skip units in state 53.
                    if (unitGrid[_row][_col] <= 0 || unitGrid[_row][_col] - 1 - heroIndex == 0 || units[unitGrid[_row][_col] - 1]._len - 9 != 0 || units[unitGrid[_row][_col] - 1].loop || units[unitGrid[_row][_col] - 1].state - 7 == 0) {
                        continue;
                    }
                    if (bossStage && units[unitGrid[_row][_col] - 1].state - 53 == 0) {
                        continue;
                    }
                    byte _enemyIdx = (byte) (unitGrid[_row][_col] - 1);
                    if (!GameScene.boxOverlap(_hitBoxX, _hitBoxY, _hitBoxW, _hitBoxH, units[_enemyIdx].posX + units[_enemyIdx].getHitBox()[0], units[_enemyIdx].posY + units[_enemyIdx].getHitBox()[1], units[_enemyIdx].getHitBox()[2], units[_enemyIdx].getHitBox()[3])) {
                        continue;
                    }
                    comboCount++;
                    comboCount = Math.min(comboCount, 99999);
                    lastScoreTime = System.currentTimeMillis();
                    // Damage is twice the reduced attack against the unit's defense; a reduction
                    // of 25 deals 50, or 100 on a critical hit.
                    int damage = GameData.getDefenseReduction(GameData.statValues[1] + GameData.weaponLevel * 20 + GameData.bonusAttack + GameData.equipmentBonus[1], units[_enemyIdx].defense) << 1;
                    // critical hit doubles the damage
                    if (randomRange(1, 130 - GameData.statValues[3]) - 20 < 0 && !GameCanvas.tutorialOn) {
                        // The roll succeeds for 19 of the 130 - statValues[3] possible values, so
                        // 30 gives 19 in 100. The tutorial never rolls critical hits, and visible
                        // marks the number for the banner image.
                        damage <<= 1;
                        units[_enemyIdx].visible = true;
                    } else {
                        units[_enemyIdx].visible = false;
                    }
                    // Restarts the rising damage number that drawDamageNumber shows.
                    units[_enemyIdx].damageRise = 0;
                    units[_enemyIdx].hitCount = damage;
                    units[_enemyIdx].lastUpdateTime = System.currentTimeMillis();
                    // In the tutorial the last frame (20) of the special sets the target's hit
                    // points straight to zero.
                    if (GameCanvas.tutorialOn && cutsceneActive && cutsceneFrame - 20 == 0) {
                        units[_enemyIdx].hitPoints = 0;
                    } else {
                        units[_enemyIdx].hitPoints -= damage;
                    }
                    if (!cutsceneActive) {
                        // Each hit adds 3 rage outside the special: 248 becomes 251 and is capped
                        // to 250.
                        if (rage - 250 < 0) {
                            rage += 3;
                        }
                        rage = Math.min(rage, 250);
                    }
                    if (bossStage) {
                        bossHealth = units[_enemyIdx].hitPoints;
                        bossAttacking = false;
                    }
                    // Starts the first hit spark unless it is already running. drawScene shows
                    // parts 9..11 of hero animation 25, one every 50 ms.
                    if (units[_enemyIdx].damage == 0) {
                        units[_enemyIdx].startTime = System.currentTimeMillis();
                        units[_enemyIdx].damage = 1;
                        units[_enemyIdx].health = 9;
                    }
                    if (units[_enemyIdx].hitTop == 0) {
                        units[_enemyIdx].endTime = System.currentTimeMillis();
                        units[_enemyIdx].hitTop = 1;
                        // Second spark: light hits play parts 0..2. The special and combo steps
                        // 15, 18, 21 and 23 play the heavy parts 3..8 instead.
                        if (heroSprite.state - 24 != 0 && (heroSprite.state - 2 != 0 || comboStep - 15 != 0 && comboStep - 18 != 0 && comboStep - 21 != 0 && comboStep - 23 != 0)) {
                            units[_enemyIdx].hitRight = 0;
                            units[_enemyIdx].hitBottom = 3;
                        } else {
                            units[_enemyIdx].hitRight = 3;
                            units[_enemyIdx].hitBottom = 6;
                        }
                    }
                    // A unit that survives is launched or staggered. The late frames of combo step
                    // 23 count as finishing, as does reaching 0 hit points.
                    if (units[_enemyIdx].hitPoints - 1 >= 0 && (heroSprite.state - 2 != 0 || comboStep - 23 != 0 || heroSprite.animations[23].count - 4 <= 0)) {
                        // Launches unless this is a boss stage of chapter 2, 5 or 6. The trigger
                        // is combo 17 during an attack, combo 18 or 21, or a target already
                        // launched in state 6 or 51, which keeps juggling it.
                        if ((GameCanvas.chapter - 2 != 0 && GameCanvas.chapter - 5 != 0 && GameCanvas.chapter - 6 != 0 || !bossStage) && (heroSprite.state - 2 == 0 && comboStep - 17 == 0 || comboStep - 18 == 0 || comboStep - 21 == 0 || units[_enemyIdx].state - 6 == 0 || units[_enemyIdx].state - 51 == 0)) {
                            units[_enemyIdx].state = 6;
                            lastHurtTimes[_enemyIdx] = System.currentTimeMillis();
                            if (units[_enemyIdx].posY - heroSprite.posY - heroSprite.getHitBox()[1] - 4 > 0) {
                                applyAction(_enemyIdx, 108);
                            }
                        } else if (units[_enemyIdx].state - 54 != 0 && units[_enemyIdx].state - 8 != 0 && units[_enemyIdx].state - 52 != 0 && units[_enemyIdx].state - 53 != 0) {
                            units[_enemyIdx].state = 5;
                            hitReactTimes[_enemyIdx] = System.currentTimeMillis();
                            // Outside the chapter 5 boss stage, a staggered unit turns to face the
                            // hero and may get the knockback action with creepSpeed 8.
                            if (GameCanvas.chapter - 5 != 0 || GameCanvas.gameMode - 3 != 0) {
                                if (heroSprite.posX - units[_enemyIdx].posX > 0) {
                                    units[_enemyIdx].direction = 1;
                                    if (units[_enemyIdx].posX - heroSprite.posX + heroSprite.getHitBox()[0] - 16 > 0) {
                                        units[_enemyIdx].creepSpeed = 8;
                                        applyAction(_enemyIdx, 102);
                                    }
                                } else {
                                    units[_enemyIdx].direction = 0;
                                    if (units[_enemyIdx].posX - heroSprite.posX + heroSprite.getHitBox()[2] + 16 < 0) {
                                        units[_enemyIdx].creepSpeed = 8;
                                        applyAction(_enemyIdx, 103);
                                    }
                                }
                            }
                        }
                    } else if (GameCanvas.chapter - 5 == 0 && GameCanvas.gameMode - 3 == 0) {
                        if (units[_enemyIdx].hitPoints - 1 < 0) {
                            units[_enemyIdx].state = 7;
                            stageLocked = true;
                            GameCanvas.endingOn = true;
                            exitTriggered = true;
                            GameCanvas.actionCode = 100;
                        }
                    } else {
                        // A finishing hit launches the unit into state 52; creepSpeed 8 is undone
                        // when it recovers.
                        units[_enemyIdx].creepSpeed = 8;
                        units[_enemyIdx].state = 52;
                        lastHurtTimes[_enemyIdx] = System.currentTimeMillis();
                    }
                }
            }
            return;
        }
        // An enemy hits the hero only after his 2 s grace period and only if the boxes overlap.
        // The hero is immune in states 9, 10, 5, 13, 12, 7 and 24, except that _len 3 attackers
        // still hit a dashing hero.
        if (System.currentTimeMillis() - lastDamageTime - 2000L > 0L && (units[attackerIdx]._len - 3 == 0 && heroSprite.state - 12 == 0 || heroSprite.state - 9 != 0 && heroSprite.state - 10 != 0 && heroSprite.state - 5 != 0 && heroSprite.state - 13 != 0 && heroSprite.state - 12 != 0 && heroSprite.state - 7 != 0 && heroSprite.state - 24 != 0) && GameScene.boxOverlap(_hitBoxX, _hitBoxY, _hitBoxW, _hitBoxH, heroSprite.posX + heroSprite.getHitBox()[0], heroSprite.posY + heroSprite.getHitBox()[1], heroSprite.getHitBox()[2], heroSprite.getHitBox()[3])) {
            int damage;
            resetHeroAnim();
            // The hero takes twice the reduction of the attacker's attack against his total
            // defense.
            heroSprite.hitCount = damage = GameData.getDefenseReduction(units[attackerIdx].attack, GameData.statValues[2] + GameData.bonusDefense + GameData.equipmentBonus[2]) << 1;
            heroSprite.lastUpdateTime = System.currentTimeMillis();
            heroHealth -= damage;
            lastDamageTime = System.currentTimeMillis();
            // Knockback uses creepSpeed 30 on boss stages and 8 elsewhere. The hit-reaction state
            // restores it after 500 ms.
            if (bossStage) {
                heroSprite.creepSpeed = 30;
            } else {
                heroSprite.creepSpeed = 8;
            }
            hitReactTimes[heroIndex] = System.currentTimeMillis();
            // State 10 is used when hero and attacker face different ways, and state 9 when they
            // face the same way.
            if (heroSprite.direction - units[attackerIdx].direction != 0) {
                heroSprite.state = 10;
            } else {
                heroSprite.state = 9;
            }
            if (units[attackerIdx].posX - heroSprite.posX > 0) {
                applyAction(heroIndex, 112);
            } else {
                applyAction(heroIndex, 113);
            }
            // applyAction re-runs resolveTileCollision, which can change the hero's state. If the
            // result is one of the airborne states listed, it becomes the falling state 4.
            if (heroSprite.state - 3 == 0 || heroSprite.state - 56 == 0 || heroSprite.state - 4 == 0 || heroSprite.state - 6 == 0 || heroSprite.state - 55 == 0 || heroSprite.state - 11 == 0) {
                heroSprite.state = 4;
            }
        }
    }

    /**
     * Inclusive on both ends: randomRange(70, 90) takes the remainder modulo 21, giving -20..20,
     * whose absolute value plus 70 is 70..90. A maximum one below the minimum makes the modulus 0
     * and throws ArithmeticException.
     */
    public static int randomRange(int minInclusive, int maxInclusive) {
        return Math.abs(random.nextInt() % (maxInclusive - minInclusive + 1)) + minInclusive;
    }

    private static boolean boxOverlap(int aLeft, int aTop, int aW, int aH, int bLeft, int bTop, int bW, int bH) {
        // Boxes with zero or negative width or height never overlap. Touching edges count, so a
        // box at x 0 width 10 meets one starting at x 10.
        if (aW > 0 && aH > 0 && bW > 0 && bH > 0) {
            if (bTop + bH - aTop >= 0 && aTop + aH - bTop >= 0 && bLeft + bW - aLeft >= 0 && aLeft + aW - bLeft >= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Keeps one unit consistent with the tiles. It handles ledge grabs and exits for the hero,
     * then ground under the box: starting a fall, turning at edges, landing or dying. Next come
     * sideways pushes from solid cells and tile attributes, and finally the map limits.
     * applyAction calls it after every hero action.
     */
    private void resolveTileCollision(byte unitIdx) {
        if (GameCanvas.paused) {
            return;
        }
        int _boxX = units[unitIdx].posX + units[unitIdx].getHitBox()[0];
        int _boxY = units[unitIdx].posY + units[unitIdx].getHitBox()[1];
        int _boxW = units[unitIdx].getHitBox()[2];
        int _boxH = units[unitIdx].getHitBox()[3];
        // Range spans the box plus one tile on each side; a box at x 40 with width 20 gives
        // columns 1..4. Padding 1 in clampRange keeps the ends at most width-1 and height-1, so
        // the direct reads of column [1] and row [3] stay inside the grids.
        collisionTileRange[0] = _boxX / 16 - 1;
        collisionTileRange[1] = (_boxX + _boxW) / 16 + 1;
        collisionTileRange[2] = _boxY / 16 - 1;
        collisionTileRange[3] = (_boxY + _boxH) / 16 + 1;
        clampRange(collisionTileRange, (byte) 1);
        if (unitIdx - heroIndex == 0 && GameCanvas.gameMode != 0) {
            if (heroSprite.state - 6 == 0 || heroSprite.state - 55 == 0 || heroSprite.state - 3 == 0 || heroSprite.state - 56 == 0) {
                // grab a ledge while jumping
                for (int _row = collisionTileRange[2], _maxRow = collisionTileRange[3]; _row - _maxRow < 0; _row++) {
                    if (heroSprite.direction == 0) {
                        int _wallCol = collisionTileRange[0] + 1;
                        int _nextCol = Math.min(_wallCol + 1, mapWidth - 1);
                        // Facing 0, the grab happens when the column just inside the left end is
                        // negative and the next column is empty. The hero is snapped beside that
                        // wall at this row in hang state 5, with the air counters cleared.
                        if (!(collisionGrid[_row][_wallCol] >= 0 || collisionGrid[_row][_nextCol] != 0)) {
                            heroSprite.state = 5;
                            heroSprite.setAnimation((byte) 5, 0, 0);
                            heroSprite.posX = (_wallCol << 4) + 16 + _boxW + heroSprite.getHitBox()[0];
                            heroSprite.posY = (_row << 4) + _boxH + heroSprite.getHitBox()[1] + 1;
                            airTicks = 0;
                            riseTicks = 0;
                            wallContact = false;
                        }
                    } else {
                        int _wallCol = collisionTileRange[1] - 1;
                        int _prevCol = Math.max(_wallCol - 1, 0);
                        // Mirror of the facing-0 grab, using the column just inside the right end
                        // and the one before it.
                        if (!(collisionGrid[_row][_wallCol] >= 0 || collisionGrid[_row][_prevCol] != 0)) {
                            heroSprite.state = 5;
                            heroSprite.setAnimation((byte) 5, 1, 0);
                            heroSprite.posX = (_wallCol << 4) - _boxW - heroSprite.getHitBox()[0] - 1;
                            heroSprite.posY = (_row << 4) + _boxH + heroSprite.getHitBox()[1] + 1;
                            airTicks = 0;
                            riseTicks = 0;
                            wallContact = false;
                        }
                    }
                }
            } else if (!loadPending && (!bossStage || exitTriggered) && collisionGrid[heroSprite.posY / 16][heroSprite.posX / 16] - -100 <= 0 && collisionGrid[heroSprite.posY / 16][heroSprite.posX / 16] - -122 >= 0) {
                // exit tiles lie between -122 and -100
                heroSprite.state = 0;
                heroSprite.setAnimation((byte) 0, -1, 0);
                advanceStage();
                return;
            }
        }
        // Ground is tested on the bottom row of the range. When both cells just inside the ends
        // are empty, the unit has nothing underfoot.
        if (collisionGrid[collisionTileRange[3]][collisionTileRange[0] + 1] == 0 && collisionGrid[collisionTileRange[3]][collisionTileRange[1] - 1] == 0) {
            // An enemy whose outer bottom cell is negative turns around and is put back beside it
            // instead of falling off. Other units not already rising, hanging or falling start to
            // fall: the hero as state 4, enemies as state 51.
            if (unitIdx - heroIndex != 0 && collisionGrid[collisionTileRange[3]][collisionTileRange[0]] < 0) {
                units[unitIdx].direction = 0;
                units[unitIdx].posX = (collisionTileRange[0] + 1 << 4) + _boxW + units[unitIdx].getHitBox()[0] + 2;
            } else if (unitIdx - heroIndex != 0 && collisionGrid[collisionTileRange[3]][collisionTileRange[1]] < 0) {
                units[unitIdx].direction = 1;
                units[unitIdx].posX = (collisionTileRange[1] << 4) - _boxW - units[unitIdx].getHitBox()[0] - 1;
            } else if (units[unitIdx].state - 6 != 0 && units[unitIdx].state - 55 != 0 && units[unitIdx].state - 3 != 0 && units[unitIdx].state - 56 != 0 && units[unitIdx].state - 11 != 0 && units[unitIdx].state - 5 != 0 && units[unitIdx].state - 52 != 0 && units[unitIdx].state - 53 != 0) {
                if (unitIdx - heroIndex == 0) {
                    units[unitIdx].state = 4;
                } else {
                    units[unitIdx].state = 51;
                }
            }
        } else if (units[unitIdx].state - 55 != 0 && units[unitIdx].state - 56 != 0 && units[unitIdx].state - 4 != 0 && units[unitIdx].state - 51 != 0 && units[unitIdx].state - 53 != 0) {
            // Standing units are left alone here. Only units in hit reaction are snapped to the
            // ground, and a hero hit while out of health starts dying.
            if (units[unitIdx].state - 9 == 0 || units[unitIdx].state - 10 == 0) {
                units[unitIdx].posY = (collisionTileRange[3] << 4) - _boxH - units[unitIdx].getHitBox()[1] - 1;
                if (unitIdx - heroIndex == 0 && heroSprite.state - 7 != 0 && heroHealth - 1 < 0) {
                    resetHeroAnim();
                    heroSprite.state = 7;
                    deathStartTimes[heroIndex] = System.currentTimeMillis();
                }
            }
        } else {
            // Landing snaps the box bottom to one pixel above the bottom row of the range.
            units[unitIdx].posY = (collisionTileRange[3] << 4) - _boxH - units[unitIdx].getHitBox()[1] - 1;
            if (unitIdx - heroIndex == 0) {
                if (!loadPending && (!bossStage || exitTriggered) && collisionGrid[heroSprite.posY / 16][heroSprite.posX / 16] - -100 <= 0 && collisionGrid[heroSprite.posY / 16][heroSprite.posX / 16] - -122 >= 0) {
                    heroSprite.state = 0;
                    heroSprite.setAnimation((byte) 0, -1, 0);
                    advanceStage();
                    return;
                } else if (heroSprite.state - 7 != 0 && heroHealth - 1 < 0) {
                    resetHeroAnim();
                    heroSprite.state = 7;
                    deathStartTimes[heroIndex] = System.currentTimeMillis();
                } else {
                    // More than 15 airborne frames choose the longer 7-frame recovery.
                    if (airTicks - 15 > 0) {
                        heroSprite.state = 57;
                    } else {
                        heroSprite.state = 8;
                    }
                    airTicks = 0;
                    riseTicks = 0;
                    dashTicks = 0;
                    wallContact = false;
                }
            } else {
                // Enemies land into state 54. On boss stages this also starts the 3 s window in
                // which the hero's normal hits are ignored.
                units[unitIdx].state = 54;
                lastRecoveryTimes[unitIdx] = System.currentTimeMillis();
                if (bossStage) {
                    lastHitTime = System.currentTimeMillis();
                }
            }
        }
        // Pushes the unit sideways out of overlapping cells. A unit at or left of the cell's
        // centre is moved to the left of it, otherwise to the right. With a cell at x 80, a unit
        // at 85 is moved left.
        for (int _row = collisionTileRange[2] + 2, _maxRow = collisionTileRange[3]; _row - _maxRow < 0; _row++) {
            for (int _col = collisionTileRange[0], _maxCol = collisionTileRange[1] + 1; _col - _maxCol < 0; _col++) {
                if (collisionGrid[_row][_col] != 0) {
                    int _tilePixelX = _col << 4;
                    if (GameScene.boxOverlap(_boxX, _boxY, _boxW, _boxH, _tilePixelX, _row << 4, 16, 16)) {
                        if (units[unitIdx].posX - _tilePixelX - 8 <= 0) {
                            units[unitIdx].posX = _tilePixelX - _boxW - units[unitIdx].getHitBox()[0] - 1;
                        } else if (units[unitIdx].posX - _tilePixelX - 8 >= 0) {
                            units[unitIdx].posX = _tilePixelX + 16 + _boxW + units[unitIdx].getHitBox()[0] + 2;
                        }
                    }
                }
                if (tileLayer[_row][_col] != 0) {
                    int _tilePixelX = _col << 4;
                    int tilePixelY = _row << 4;
                    byte attribute = tilesets[tileLayer[_row][_col] - 1].getAttribute();
                    if (GameScene.boxOverlap(_boxX, _boxY, _boxW, _boxH, _tilePixelX, tilePixelY, 16, 16)) {
                        switch (attribute) {
                            // Attribute 1 blocks from below and from either side. Attributes 2 and
                            // 3 push left and right; enemies turn around, and a jumping hero sets
                            // wallContact, which shows the prompt icon.
                            case 1: {
                                // Attribute 1 pushes the unit down below the tile when it is under
                                // the tile's bottom, and otherwise sideways like a solid cell.
                                if (units[unitIdx].posY - tilePixelY - 16 > 0) {
                                    units[unitIdx].posY = tilePixelY + _boxH + 2;
                                } else if (units[unitIdx].posX - _tilePixelX - 8 <= 0) {
                                    units[unitIdx].posX = _tilePixelX - _boxW - units[unitIdx].getHitBox()[0] - 1;
                                } else if (units[unitIdx].posX - _tilePixelX - 8 >= 0) {
                                    units[unitIdx].posX = _tilePixelX + 16 + _boxW + units[unitIdx].getHitBox()[0] + 2;
                                }
                                break;
                            }
                            case 2: {
                                units[unitIdx].posX = _tilePixelX - _boxW - units[unitIdx].getHitBox()[0] - 1;
                                if (unitIdx - heroIndex != 0) {
                                    units[unitIdx].direction = 0;
                                } else if (heroSprite.state - 6 == 0 || heroSprite.state - 3 == 0 || heroSprite.state - 55 == 0 || heroSprite.state - 56 == 0) {
                                    wallContact = true;
                                    heroSprite.climbSpeed = 6;
                                    heroSprite.walkSpeed = 8;
                                }
                                break;
                            }
                            case 3: {
                                units[unitIdx].posX = _tilePixelX + 16 + _boxW + units[unitIdx].getHitBox()[0] + 2;
                                if (unitIdx - heroIndex != 0) {
                                    units[unitIdx].direction = 1;
                                } else if (heroSprite.state - 6 == 0 || heroSprite.state - 3 == 0 || heroSprite.state - 55 == 0 || heroSprite.state - 56 == 0) {
                                    wallContact = true;
                                    heroSprite.climbSpeed = 6;
                                    heroSprite.walkSpeed = 8;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The town limits the x position to 48..624 until the stage is locked; stages keep it 16
        // pixels inside the map edges. posY is kept at least box height plus 16 from the top.
        if (GameCanvas.gameMode == 0 && !stageLocked) {
            units[unitIdx].posX = Math.max(units[unitIdx].posX, 48);
            units[unitIdx].posX = Math.min(units[unitIdx].posX, 624);
        } else {
            units[unitIdx].posX = Math.max(units[unitIdx].posX, 16);
            units[unitIdx].posX = Math.min(units[unitIdx].posX, (mapWidth << 4) - 16);
        }
        units[unitIdx].posY = Math.max(units[unitIdx].posY, units[unitIdx].getHitBox()[3] + 16);
    }

    /**
     * Padding 0 lets the ends equal the map size, which works as an exclusive bound. Padding 1
     * keeps them one smaller, so callers may index at the end.
     */
    private static void clampRange(int tileRange[], byte paddingTiles) {
        tileRange[0] = Math.max(0, tileRange[0]);
        tileRange[1] = Math.min(mapWidth - paddingTiles, tileRange[1]);
        tileRange[2] = Math.max(0, tileRange[2]);
        tileRange[3] = Math.min(mapHeight - paddingTiles, tileRange[3]);
    }

    /**
     * Draws a frame and also runs game logic for it. It eases the camera, draws the map and
     * foreground tiles, and draws the hero or the special. It then runs the hero's hits, town
     * decorations, and for units in activeTileRange their collision, drawing, pick-ups, HP bars,
     * enemy hits, sparks, AI and respawn. The HUD prompts and combo counter come last.
     */
    protected final void drawScene(Graphics _g2) {
        int _heroX = heroSprite.posX;
        int _heroY = heroSprite.posY;
        int _heroDir = heroSprite.direction;
        int _lookX = _heroX;
        int _lookY = _heroY;
        // the camera follows the hero in steps of 12 pixels
        if (_heroDir - 1 == 0) {
            // Facing 1 targets cameraX = heroX - 64. Off by more than 12 the camera moves 12 per
            // frame, otherwise it snaps: camera 100 with hero at 200 targets 136 and moves 112,
            // 124, then 136.
            if (cameraX + 64 - _lookX - 12 > 0) {
                cameraX -= 12;
            } else if (cameraX + 64 - _lookX + 12 < 0) {
                cameraX += 12;
            } else {
                cameraX = _lookX - 64;
            }
        } else if (cameraX + 176 - 64 - _lookX - 12 > 0) {
            cameraX -= 12;
        } else if (cameraX + 176 - 64 - _lookX + 12 < 0) {
            cameraX += 12;
        } else {
            cameraX = _lookX - 176 + 64;
        }
        // Vertical target is heroY - 142 whatever the facing, with the same 12-pixel easing.
        if (cameraY + 110 + 32 - _lookY - 12 > 0) {
            cameraY -= 12;
        } else if (cameraY + 110 + 32 - _lookY + 12 < 0) {
            cameraY += 12;
        } else {
            cameraY = _lookY - 110 - 32;
        }
        // Late frames of combo step 23 trigger the strong shake; the weak one takes precedence
        // when both are set.
        if (comboStep - 23 == 0 && heroSprite.animations[23].count - 2 > 0) {
            strongShake = true;
        }
        // Shake offsets are applied after easing and before clampCamera, so the map edge limits
        // the shake too.
        if (weakShake) {
            shakeCamera(3, 2);
        } else if (strongShake) {
            shakeCamera(5, 3);
        }
        clampCamera();
        // View spans 176/16 = 11 columns and 220/16 = 13 rows, plus one extra each for partial
        // tiles; cameraX 100 gives columns 6 up to 18.
        visibleTileRange[0] = cameraX / 16;
        visibleTileRange[1] = (cameraX + 176) / 16 + 1;
        visibleTileRange[2] = cameraY / 16;
        visibleTileRange[3] = (cameraY + 220) / 16 + 1;
        clampRange(visibleTileRange, (byte) 0);
        if (!hideMap) {
            stageMap.draw(_g2, cameraX, cameraY);
        }
        // Foreground tiles are drawn up to 3 tiles outside the view, and the widened range is also
        // the base for activeTileRange.
        visibleTileRange[0] -= 3;
        visibleTileRange[1] += 3;
        visibleTileRange[2] -= 3;
        visibleTileRange[3] += 3;
        clampRange(visibleTileRange, (byte) 0);
        for (int _row = visibleTileRange[2], _maxRow = visibleTileRange[3]; _row - _maxRow < 0; _row++) {
            for (int _col = visibleTileRange[0], _maxCol = visibleTileRange[1]; _col - _maxCol < 0; _col++) {
                if (tileLayer[_row][_col] != 0 && !hideMap) {
                    tilesets[tileLayer[_row][_col] - 1].draw(_g2, (_col << 4) - cameraX, (_row << 4) - cameraY);
                }
            }
        }
        // On the chapter 5 boss stage the boss and units 9..18 are drawn before the hero. The unit
        // loop below skips drawing the boss and units 10..18 to avoid drawing them twice.
        if (GameCanvas.chapter - 5 == 0 && GameCanvas.gameMode - 3 == 0) {
            units[bossIndex].draw(_g2, cameraX, cameraY);
            for (byte _idx = 9; _idx - 18 <= 0; _idx++) {
                units[_idx].draw(_g2, cameraX, cameraY);
            }
        }
        // In stages the hero is drawn here unless he is down or dying. Those states, and the town,
        // draw him after the units instead.
        if (GameCanvas.gameMode != 0 && heroSprite.state - 54 != 0 && heroSprite.state - 7 != 0) {
            if (cutsceneActive) {
                int _spriteScreenX = heroSprite.posX - cameraX;
                int _spriteScreenY = heroSprite.posY - cameraY;
                int _effectScreenX = _spriteScreenX;
                Graphics _graphics = _g2;
                GameScene _scene = this;
                // the special skill drains rage while it plays
                if (GameData.equipmentType != 4) {
                    // rageDrained allows drains at 0, 4, ..., 120, so one special takes at most 31
                    // * 4 = 124 rage. With equipmentType 4 it takes none.
                    if (rage > 0 && !GameCanvas.paused && _scene.rageDrained - 125 + 4 <= 0) {
                        rage -= 4;
                        _scene.rageDrained += 4;
                    }
                    rage = Math.max(rage, 0);
                }
                boolean _facingRight = true;
                if (_scene.heroSprite.direction == 0) {
                    _facingRight = false;
                }
                // Frame 0 shows the first hint and a weak shake, frames 2 and 6 the second hint,
                // and frame 10 a strong shake.
                switch (_scene.cutsceneFrame) {
                    case 0: {
                        _scene.showHintOne = true;
                        _scene.weakShake = true;
                        break;
                    }
                    case 2:
                    case 6: {
                        _scene.showHintTwo = true;
                        break;
                    }
                    case 10: {
                        _scene.strongShake = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Background flashes: frames 0, 9 and 17 use palette 7, frames 2, 8 and 13 palette
                // 8, and frame 3 palette 9, all with the map hidden. Frames 1, 10, 14 and 18
                // restore the chapter colour and map, and frames not listed keep the previous
                // look.
                switch (_scene.cutsceneFrame) {
                    case 0:
                    case 9:
                    case 17: {
                        GameCanvas.backgroundColor = GameData.colorPalette[7];
                        _scene.hideMap = true;
                        break;
                    }
                    case 1:
                    case 10:
                    case 14:
                    case 18: {
                        GameCanvas.backgroundColor = GameData.colorPalette[GameData.chapterMapIds[GameCanvas.chapter]];
                        _scene.hideMap = false;
                        break;
                    }
                    case 2:
                    case 8:
                    case 13: {
                        GameCanvas.backgroundColor = GameData.colorPalette[8];
                        _scene.hideMap = true;
                        break;
                    }
                    case 3: {
                        GameCanvas.backgroundColor = GameData.colorPalette[9];
                        _scene.hideMap = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Hero body parts: 6 and 7 in frames 0..1, alternating 8/9 raised 16 pixels in
                // 2..7, alternating 10/11 in 8..17, then 7 and 6 in 18..19.
                if (_scene.cutsceneFrame >= 0 && _scene.cutsceneFrame - 1 <= 0) {
                    _scene.drawHeroPart(_graphics, _scene.cutsceneFrame + 6, _effectScreenX, _spriteScreenY);
                } else if (_scene.cutsceneFrame - 2 >= 0 && _scene.cutsceneFrame - 7 <= 0) {
                    _scene.drawHeroPart(_graphics, _scene.cutsceneFrame % 2 + 8, _effectScreenX, _spriteScreenY - 16);
                } else if (_scene.cutsceneFrame - 8 >= 0 && _scene.cutsceneFrame - 17 <= 0) {
                    _scene.drawHeroPart(_graphics, _scene.cutsceneFrame % 2 + 10, _effectScreenX, _spriteScreenY);
                } else if (_scene.cutsceneFrame - 18 >= 0 && _scene.cutsceneFrame - 19 <= 0) {
                    _scene.drawHeroPart(_graphics, 25 - _scene.cutsceneFrame, _effectScreenX, _spriteScreenY);
                }
                // Second layer: parts 2/3 in frames 0..7, and parts 4/5 with the beam in frames
                // 8..21.
                if (_scene.cutsceneFrame >= 0 && _scene.cutsceneFrame - 7 <= 0) {
                    _scene.drawHeroPart(_graphics, _scene.cutsceneFrame % 2 + 2, _effectScreenX, _spriteScreenY);
                } else if (_scene.cutsceneFrame - 8 >= 0 && _scene.cutsceneFrame - 21 <= 0) {
                    _scene.drawHeroPart(_graphics, _scene.cutsceneFrame % 2 + 4, _effectScreenX, _spriteScreenY);
                    if (_scene.heroSprite.direction == 0) {
                        // Counts 32-pixel segments to the edge he faces. Hero at screen x 88 gives
                        // 88/32 + 1 = 3 facing 0 and (176 - 88)/32 + 1 = 3 facing 1, a 96-pixel
                        // hit band in resolveHit.
                        _scene.cutsceneTileSpan = _effectScreenX / 32 + 1;
                    } else {
                        _scene.cutsceneTileSpan = (176 - _effectScreenX) / 32 + 1;
                    }
                    // Each segment is drawn 32 pixels further out. Frames up to 17 cycle the beam
                    // parts, and frames 18..20 draw their own closing parts.
                    for (int _sub = 0; _sub - _scene.cutsceneTileSpan < 0; _sub++) {
                        int _drawBaseX = _effectScreenX;
                        int _drawBaseY = _spriteScreenY;
                        if (_scene.cutsceneFrame - 17 <= 0) {
                            _scene.drawHeroPart(_graphics, _scene.cutsceneFrame % 2 + 25, _drawBaseX + (_facingRight ? 32 + (_sub << 5) : -(32 + (_sub << 5))), _drawBaseY - 23);
                            _scene.drawHeroPart(_graphics, (_scene.cutsceneFrame + _sub) % 3 + 27, _drawBaseX + (_facingRight ? 32 + (_sub << 5) : -(32 + (_sub << 5))), _drawBaseY - 23);
                        } else if (_scene.cutsceneFrame - 18 == 0) {
                            _scene.drawHeroPart(_graphics, 24, _drawBaseX + (_facingRight ? 32 + (_sub << 5) : -(32 + (_sub << 5))), _drawBaseY - 24);
                            _scene.drawHeroPart(_graphics, 30, _drawBaseX + (_facingRight ? 32 + (_sub << 5) : -(32 + (_sub << 5))), _drawBaseY - 24 - 1);
                        } else if (_scene.cutsceneFrame - 19 == 0) {
                            _scene.drawHeroPart(_graphics, 23, _drawBaseX + (_facingRight ? 40 + (_sub << 5) : -(40 + (_sub << 5))), _drawBaseY - 24 - 5);
                            _scene.drawHeroPart(_graphics, 31, _drawBaseX + (_facingRight ? 32 + (_sub << 5) : -(32 + (_sub << 5))), _drawBaseY - 24 - 4);
                        } else if (_scene.cutsceneFrame - 20 == 0) {
                            _scene.drawHeroPart(_graphics, 22, _drawBaseX + (_facingRight ? 48 + (_sub << 5) : -(48 + (_sub << 5))), _drawBaseY - 24 - 5);
                        }
                    }
                    if (_scene.cutsceneFrame - 20 >= 0 && _scene.cutsceneFrame - 21 <= 0) {
                        _scene.drawHeroPart(_graphics, _scene.cutsceneFrame % 2 + 20, _effectScreenX + (_facingRight ? 26 : -26), _spriteScreenY - 24 - 7);
                    }
                }
                // Part 12 is drawn behind the hero in frames 2..11 except 8 and 10.
                if (_scene.cutsceneFrame - 2 >= 0 && _scene.cutsceneFrame - 11 <= 0 && _scene.cutsceneFrame - 8 != 0 && _scene.cutsceneFrame - 10 != 0) {
                    _scene.drawHeroPart(_graphics, 12, _effectScreenX + (_facingRight ? -14 : 14), _spriteScreenY - 16);
                }
                // Three waves each play parts 13..19, starting at frames 8, 10 and 12, since frame
                // f draws f+5, f+3 and f+1.
                if (_scene.cutsceneFrame - 8 >= 0 && _scene.cutsceneFrame - 14 <= 0) {
                    _scene.drawHeroPart(_graphics, _scene.cutsceneFrame + 5, _effectScreenX + (_facingRight ? -14 : 14), _spriteScreenY);
                }
                if (_scene.cutsceneFrame - 10 >= 0 && _scene.cutsceneFrame - 16 <= 0) {
                    _scene.drawHeroPart(_graphics, _scene.cutsceneFrame + 3, _effectScreenX + (_facingRight ? -14 : 14), _spriteScreenY);
                }
                if (_scene.cutsceneFrame - 12 >= 0 && _scene.cutsceneFrame - 18 <= 0) {
                    _scene.drawHeroPart(_graphics, _scene.cutsceneFrame + 1, _effectScreenX + (_facingRight ? -14 : 14), _spriteScreenY);
                }
                if (_scene.showHintOne) {
                    _scene.drawSkillEffect(_graphics, _effectScreenX + (_facingRight ? -15 : 15), _spriteScreenY - 46);
                }
                if (_scene.showHintTwo) {
                    _scene.drawSkillEffect(_graphics, _effectScreenX + (_facingRight ? -14 : 14), _spriteScreenY - 80);
                }
                // Frames advance every 100 ms and hold while paused. Once past frame 21 the hero
                // returns to idle with the default speeds.
                if (System.currentTimeMillis() - _scene.cutsceneStartTime - 100L > 0L && !GameCanvas.paused) {
                    _scene.cutsceneFrame++;
                    _scene.cutsceneStartTime = System.currentTimeMillis();
                }
                if (_scene.cutsceneFrame - 21 > 0) {
                    _scene.cutsceneActive = false;
                    _scene.heroSprite.climbSpeed = 6;
                    _scene.heroSprite.walkSpeed = 8;
                    _scene.heroSprite.state = 0;
                }
            } else {
                heroSprite.draw(_g2, cameraX, cameraY);
            }
            Graphics _graphics = _g2;
            GameScene _scene = this;
            // The effect plays parts 20..22 at 100 ms each and stops drawing once it reaches 23.
            if (_scene.effectFrame - 20 >= 0 && _scene.effectFrame - 22 <= 0) {
                _scene.heroSprite.animations[25].parts[_scene.effectFrame].draw(_graphics, _scene.effectX - cameraX, _scene.targetY - cameraY, 0);
                if (System.currentTimeMillis() - _scene.effectTime - 100L > 0L && !GameCanvas.paused) {
                    _scene.effectTime = System.currentTimeMillis();
                    _scene.effectFrame++;
                }
            }
            // Hits are tested every frame the hero is in the attack state; the special tests both
            // of its shapes each frame.
            if (heroSprite.state - 2 == 0) {
                resolveHit(heroIndex, (byte) 0);
            } else if (heroSprite.state - 24 == 0) {
                resolveHit(heroIndex, (byte) 1);
                resolveHit(heroIndex, (byte) 2);
            }
        }
        int _offsetY = 0;
        // Town decoration: for the first 10 ticks of unit 8's cycle the whole set is drawn 1 pixel
        // higher, a small bob.
        if (GameCanvas.gameMode == 0) {
            if (aiStates[8] - 10 < 0) {
                _offsetY = -1;
            } else {
                _offsetY = 0;
            }
            units[9].draw(_g2, cameraX, cameraY + _offsetY);
            // Units 10..26 sit 6 pixels lower. Units from 27 on alternate between 27 and 28 pixels
            // lower by index parity, and blinkOn swaps which parity is higher.
            for (byte _idx = 10; _idx - 26 <= 0; _idx++) {
                units[_idx].draw(_g2, cameraX, cameraY + 6 + _offsetY);
            }
            for (int _idx = 27, _len = units.length; _idx - _len < 0; _idx++) {
                if (GameCanvas.blinkOn) {
                    if (_idx % 2 != 0) {
                        units[_idx].draw(_g2, cameraX + 8, cameraY + 27 + _offsetY);
                        continue;
                    }
                } else if (_idx % 2 == 0) {
                    units[_idx].draw(_g2, cameraX + 8, cameraY + 27 + _offsetY);
                    continue;
                }
                units[_idx].draw(_g2, cameraX + 8, cameraY + 28 + _offsetY);
            }
            units[7].draw(_g2, cameraX + 2, cameraY + 10 + _offsetY);
            aiStates[8]++;
            // Unit 8's counter resets once it exceeds a random value from 30..100 rolled each
            // frame, so the cycle length varies. The unit shows only for the first 11 ticks, and
            // its animation restarts on each reset.
            if (aiStates[8] - randomRange(30, 100) > 0) {
                aiStates[8] = 0;
                units[8].animations[0].count = 0;
            }
            if (aiStates[8] - 11 < 0) {
                units[8].draw(_g2, cameraX + 2 + 16, cameraY + 10 + _offsetY);
            }
            _g2.setClip(0, 0, 176, 220);
            for (byte _idx = 1; _idx - 7 < 0; _idx++) {
                MainCanvas.drawOutlinedText(_g2, 16777073, 12600624, GameData.chapterNames[_idx - 1], units[_idx].posX - cameraX, units[_idx].posY - cameraY - 70, 33);
            }
        }
        // Units are simulated 42 tiles beyond the widened view on every side, so enemies act while
        // off screen.
        activeTileRange[0] = visibleTileRange[0] - 42;
        activeTileRange[1] = visibleTileRange[1] + 42;
        activeTileRange[2] = visibleTileRange[2] - 42;
        activeTileRange[3] = visibleTileRange[3] + 42;
        clampRange(activeTileRange, (byte) 0);
        for (int _row = activeTileRange[2], _maxRow = activeTileRange[3]; _row - _maxRow < 0; _row++) {
            for (int _col = activeTileRange[0], _maxCol = activeTileRange[1]; _col - _maxCol < 0; _col++) {
                if (unitGrid[_row][_col] == 0 || unitGrid[_row][_col] - 1 - heroIndex == 0) {
                    continue;
                }
                byte _enemyIdx = (byte) (unitGrid[_row][_col] - 1);
                // Removed units (loop set) are skipped here and may respawn below. In the town
                // only units 0..6 are handled.
                if (!units[_enemyIdx].loop && (GameCanvas.gameMode != 0 || _enemyIdx - 7 + 1 <= 0)) {
                    // Tile collision runs only for _len 9 units. It is skipped on boss stages of
                    // chapters 2, 3 and 6 after the exit opens, and for the chapter 5 boss and
                    // units 10..18, which stay where they are placed.
                    if (units[_enemyIdx]._len - 9 == 0 && ((GameCanvas.chapter - 2 != 0 && GameCanvas.chapter - 3 != 0 && GameCanvas.chapter - 6 != 0 || !bossStage || !exitTriggered) && (GameCanvas.chapter - 5 != 0 || GameCanvas.gameMode - 3 != 0 || _enemyIdx - bossIndex != 0 && (_enemyIdx - 9 <= 0 || _enemyIdx - 18 > 0)))) {
                        resolveTileCollision(_enemyIdx);
                    }
                    int enemyX = units[_enemyIdx].posX;
                    int enemyY = units[_enemyIdx].posY;
                    // Units are drawn only when strictly inside the widened view, except on boss
                    // stages, where all are drawn.
                    if (bossStage || enemyX - (visibleTileRange[0] << 4) > 0 && enemyX - (visibleTileRange[1] << 4) < 0 && enemyY - (visibleTileRange[2] << 4) > 0 && enemyY - (visibleTileRange[3] << 4) < 0) {
                        if (GameCanvas.gameMode == 0) {
                            units[_enemyIdx].draw(_g2, cameraX, cameraY + _offsetY);
                        } else {
                            // Collected items, boss-stage units with _len 1 before the exit opens,
                            // and the units drawn early on the chapter 5 boss stage are not drawn
                            // here.
                            if ((units[_enemyIdx]._len - 2 != 0 || units[_enemyIdx].state - 7 != 0) && (!bossStage || exitTriggered || units[_enemyIdx]._len - 1 != 0) && (GameCanvas.chapter - 5 != 0 || GameCanvas.gameMode - 3 != 0 || _enemyIdx - bossIndex != 0 && (_enemyIdx - 9 <= 0 || _enemyIdx - 18 > 0))) {
                                units[_enemyIdx].draw(_g2, cameraX, cameraY);
                            }
                            // dropped items: picked up when the hero stands next to them
                            if (units[_enemyIdx]._len - 2 == 0 && !bossStage) {
                                Graphics _graphics = _g2;
                                GameScene _scene = this;
                                byte _enemy = _enemyIdx;
                                int _posY = enemyY;
                                int _posX = enemyX;
                                // Item type comes from the part count of animation 1. The hero
                                // collects the item when his posY is exactly 16 above it and he is
                                // within 32 pixels sideways.
                                int itemType = _scene.units[_enemy].animations[1].partCount - 1;
                                if (_scene.units[_enemy].state - 7 != 0) {
                                    if (_scene.heroSprite.posY + 16 - _posY == 0 && Math.abs(_scene.heroSprite.posX - _posX) - 32 < 0) {
                                        _scene.units[_enemy].state = 7;
                                        // Types below itemCounts.length add an item. The next
                                        // types skip one slot and add a gem, so with three item
                                        // kinds type 5 adds to gemCounts[1]. Types 7, 8 and 9 heal
                                        // half, heal fully and fill rage.
                                        if (itemType - GameData.itemCounts.length < 0) {
                                            GameData.itemCounts[itemType]++;
                                        } else if (itemType - GameData.itemCounts.length - 1 - GameData.gemCounts.length < 0) {
                                            GameData.gemCounts[itemType - GameData.itemCounts.length - 1]++;
                                        } else {
                                            switch (itemType) {
                                                case 7: {
                                                    // Half heal is capped at the maximum: max 400 with
                                                    // health 300 gives 500, clamped to 400.
                                                    heroHealth = Math.min(GameData.statValues[0], heroHealth += GameData.statValues[0] >> 1);
                                                    break;
                                                }
                                                case 8: {
                                                    heroHealth = GameData.statValues[0];
                                                    break;
                                                }
                                                case 9: {
                                                    rage = 250;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // dropItemPart is shared by all dropped items and cycles
                                    // through parts 12-14. Its start value of 29 is clamped on
                                    // first use.
                                    if (_scene.dropItemPart - 14 > 0) {
                                        _scene.dropItemPart = 12;
                                    }
                                    _scene.heroSprite.animations[25].parts[_scene.dropItemPart].draw(_graphics, _posX - cameraX + 1, _posY - cameraY - 21, 0);
                                    if (System.currentTimeMillis() - _scene.units[_enemy].itemTime - 200L > 0L && !GameCanvas.paused) {
                                        _scene.units[_enemy].itemTime = System.currentTimeMillis();
                                        _scene.dropItemPart++;
                                    }
                                } else {
                                    byte popupFrame;
                                    // After pick-up, popupStep advances every 300 ms, drawing
                                    // effect parts and the item name in colours that alternate by
                                    // parity. Reaching 20 marks the item removed.
                                    if ((popupFrame = _scene.units[_enemy].popupStep) - 20 < 0) {
                                        _scene.heroSprite.animations[25].parts[popupFrame].draw(_graphics, _posX - cameraX, _posY - cameraY - 4, 0);
                                        _scene.textBuffer.setLength(0);
                                        if (itemType - GameData.itemCounts.length < 0) {
                                            _scene.textBuffer.append(GameData.itemNames[itemType]);
                                        } else if (itemType - GameData.itemCounts.length - 1 - GameData.gemCounts.length < 0) {
                                            _scene.textBuffer.append(GameData.gemNames[itemType - GameData.itemCounts.length - 1]);
                                        } else {
                                            switch (itemType) {
                                                case 7: {
                                                    _scene.textBuffer.append("\u751f\u547d\u5927\u56de\u590d");
                                                    break;
                                                }
                                                case 8: {
                                                    _scene.textBuffer.append("\u751f\u547d\u5168\u6ee1");
                                                    break;
                                                }
                                                case 9: {
                                                    _scene.textBuffer.append("\u6012\u6c14\u5168\u6ee1");
                                                    break;
                                                }
                                            }
                                        }
                                        _graphics.setClip(0, 0, 176, 220);
                                        if (popupFrame % 2 == 0) {
                                            MainCanvas.drawOutlinedText(_graphics, 65535, 255, _scene.textBuffer.toString(), _posX - cameraX, _posY - cameraY - 4 + popupFrame - 20, 17);
                                        } else {
                                            MainCanvas.drawOutlinedText(_graphics, 255, 65535, _scene.textBuffer.toString(), _posX - cameraX, _posY - cameraY - 4 + popupFrame - 20, 17);
                                        }
                                        if (System.currentTimeMillis() - _scene.units[_enemy].itemTime - 300L > 0L && !GameCanvas.paused) {
                                            _scene.units[_enemy].itemTime = System.currentTimeMillis();
                                            _scene.units[_enemy].popupStep++;
                                        }
                                    } else {
                                        _scene.units[_enemy].loop = true;
                                    }
                                }
                            }
                        }
                        // HP bars appear only outside boss stages, for live _len 9 units, centred
                        // above the box.
                        if (GameCanvas.gameMode != 0 && !bossStage && units[_enemyIdx]._len - 9 == 0 && units[_enemyIdx].state - 7 != 0) {
                            _g2.setClip(0, 0, 176, 220);
                            _g2.drawImage(MainCanvas.panelImages[11], enemyX - (GameData.enemyHpFrameWidth >> 1) - cameraX, enemyY - units[_enemyIdx].getHitBox()[3] - cameraY - 24, 0);
                            if (units[_enemyIdx].hitPoints > 0) {
                                // Bar width is 20 * hitPoints / maxHitPoints pixels, so 600 of 1800
                                // gives 6 px.
                                _g2.drawRegion(MainCanvas.panelImages[10], 0, 0, 20 * units[_enemyIdx].hitPoints / units[_enemyIdx].maxHitPoints, 3, 0, enemyX - (GameData.enemyHpFillWidth >> 1) - cameraX, enemyY - units[_enemyIdx].getHitBox()[3] - cameraY - 21, 0);
                            }
                        }
                        // An enemy in the attack state tests its hit every frame it is drawn.
                        if (units[_enemyIdx].state - 2 == 0) {
                            resolveHit(_enemyIdx, (byte) 0);
                        }
                        _g2.setClip(0, 0, 176, 220);
                        drawDamageNumber(_g2, units[_enemyIdx], enemyX - cameraX, enemyY - units[_enemyIdx].getHitBox()[3] - 48 - cameraY);
                        Sprite unitSprite = units[_enemyIdx];
                        Sprite heroSprite = this.heroSprite;
                        int drawX = enemyX - cameraX;
                        int drawY = enemyY - (units[_enemyIdx].getHitBox()[3] >> 1) - cameraY;
                        int _drawX = drawX;
                        Sprite _hero = heroSprite;
                        Sprite _unit = unitSprite;
                        Graphics _g = _g2;
                        // First spark: parts 9, 10 and 11, stepping every 50 ms; the step to 4
                        // ends it in the same frame.
                        if (_unit.damage > 0) {
                            int frame = _unit.health;
                            int _dir = _unit.direction;
                            _hero.animations[25].parts[frame].draw(_g, _drawX, drawY, _dir);
                            if (System.currentTimeMillis() - _unit.startTime - 50L > 0L && !GameCanvas.paused) {
                                _unit.startTime = System.currentTimeMillis();
                                _unit.damage++;
                                _unit.health++;
                            }
                            if (_unit.damage - 3 > 0) {
                                _unit.damage = 0;
                            }
                        }
                        Sprite unitSprite2 = units[_enemyIdx];
                        Sprite heroSprite2 = this.heroSprite;
                        int drawX2 = enemyX - cameraX;
                        int drawY2 = enemyY - (units[_enemyIdx].getHitBox()[3] >> 1) - cameraY;
                        int _drawX2 = drawX2;
                        Sprite _hero2 = heroSprite2;
                        Sprite _unit2 = unitSprite2;
                        Graphics _g3 = _g2;
                        // Second spark steps every 25 ms from hitRight while hitTop stays at or
                        // below hitBottom: parts 0..2 for light hits and 3..8 for heavy ones.
                        if (_unit2.hitTop > 0) {
                            int frame2 = _unit2.hitRight;
                            int _dir2 = _unit2.direction;
                            _hero2.animations[25].parts[frame2].draw(_g3, _drawX2, drawY2, _dir2);
                            if (System.currentTimeMillis() - _unit2.endTime - 25L > 0L && !GameCanvas.paused) {
                                _unit2.endTime = System.currentTimeMillis();
                                _unit2.hitTop++;
                                _unit2.hitRight++;
                            }
                            if (_unit2.hitTop - _unit2.hitBottom > 0) {
                                _unit2.hitTop = 0;
                            }
                        }
                    }
                    // AI is skipped while paused, in the town, while locked, during a fade and
                    // during the hero's special.
                    if (GameCanvas.paused || GameCanvas.gameMode == 0 || stageLocked || fadeInActive || heroSprite.state - 24 == 0) {
                        continue;
                    }
                    if (bossStage && units[_enemyIdx]._len - 9 == 0) {
                        if (GameCanvas.chapter - 5 != 0) {
                            GameScene _scene = this;
                            byte _enemy = _enemyIdx;
                            // Units busy falling, dying, attacking, staggered, launched or stunned
                            // make no choice, nor does any unit during a summon or while the hero
                            // dies.
                            if (_scene.units[_enemy].state - 4 == 0 || _scene.units[_enemy].state - 7 == 0 || _scene.units[_enemy].state - 2 == 0 || _scene.units[_enemy].state - 5 == 0 || _scene.units[_enemy].state - 6 == 0 || _scene.units[_enemy].state - 51 == 0 || _scene.units[_enemy].state - 52 == 0 || _scene.units[_enemy].state - 53 == 0 || _scene.units[_enemy].state - 54 == 0 || _scene.units[_enemy].state - 8 == 0 || _scene.bossAttacking || _scene.heroSprite.state - 7 == 0) {
                                continue;
                            }
                            // a new decision every half second
                            if (System.currentTimeMillis() - _scene.lastAiDecisionTimes[_enemy] - 500L > 0L) {
                                // Chapter 1 picks only 4..7, so its boss stage never summons. A
                                // decision frame takes no other action.
                                if (GameCanvas.chapter - 1 != 0) {
                                    _scene.aiStates[_enemy] = (byte) randomRange(0, 7);
                                } else {
                                    _scene.aiStates[_enemy] = (byte) randomRange(4, 7);
                                }
                                _scene.lastAiDecisionTimes[_enemy] = System.currentTimeMillis();
                            } else {
                                switch (_scene.aiStates[_enemy]) {
                                    case 0:
                                    case 1:
                                    case 2: {
                                        // Choices 0..2 summon when the hero is within 128 pixels,
                                        // at most once per second, setting bossAttacking for
                                        // updateMonsters; otherwise the unit walks toward him.
                                        if (Math.abs(_scene.heroSprite.posX - _scene.units[_enemy].posX) - 128 < 0) {
                                            if (System.currentTimeMillis() - _scene.lastCounterTimes[_enemy] - 1000L > 0L) {
                                                _scene.lastCounterTimes[_enemy] = System.currentTimeMillis();
                                                _scene.attackStartTime = System.currentTimeMillis();
                                                _scene.bossAttacking = true;
                                                _scene.units[_enemy].animations[3].count = 0;
                                                _scene.units[_enemy].state = 2;
                                                if (_scene.heroSprite.posX - _scene.units[_enemy].posX > 0) {
                                                    _scene.units[_enemy].setAnimation((byte) 3, 1, 0);
                                                } else {
                                                    _scene.units[_enemy].setAnimation((byte) 3, 0, 0);
                                                }
                                            }
                                            continue;
                                        }
                                        _scene.units[_enemy].state = 1;
                                        if (_scene.heroSprite.posX - _scene.units[_enemy].posX > 0) {
                                            _scene.applyAction(_enemy, -4);
                                            continue;
                                        }
                                        _scene.applyAction(_enemy, -3);
                                        continue;
                                    }
                                    case 3:
                                    case 4: {
                                        _scene.units[_enemy].state = 0;
                                        continue;
                                    }
                                }
                                // Choices 5..7 reach here. The unit idles unless the hero is on
                                // the same posY and not reacting to a hit. Within 16 pixels it
                                // uses the mode-2 walk, within 48 it attacks once per second, and
                                // otherwise it walks toward him.
                                if (_scene.heroSprite.state - 10 == 0 || _scene.heroSprite.state - 9 == 0 || _scene.heroSprite.posY - _scene.units[_enemy].posY != 0) {
                                    _scene.units[_enemy].state = 0;
                                    continue;
                                }
                                if (Math.abs(_scene.heroSprite.posX - _scene.units[_enemy].posX) - 16 < 0) {
                                    _scene.units[_enemy].state = 1;
                                    if (_scene.heroSprite.posX - _scene.units[_enemy].posX > 0) {
                                        _scene.applyAction(_enemy, 102);
                                        continue;
                                    }
                                    _scene.applyAction(_enemy, 103);
                                    continue;
                                }
                                if (Math.abs(_scene.heroSprite.posX - _scene.units[_enemy].posX) - 48 < 0) {
                                    if (System.currentTimeMillis() - _scene.lastCounterTimes[_enemy] - 1000L > 0L) {
                                        _scene.lastCounterTimes[_enemy] = System.currentTimeMillis();
                                        _scene.units[_enemy].animations[2].count = 0;
                                        if (_scene.heroSprite.posX - _scene.units[_enemy].posX > 0) {
                                            _scene.performAttack(_enemy, 1);
                                        } else {
                                            _scene.performAttack(_enemy, 0);
                                        }
                                    }
                                    continue;
                                }
                                _scene.units[_enemy].state = 1;
                                if (_scene.heroSprite.posX - _scene.units[_enemy].posX > 0) {
                                    _scene.applyAction(_enemy, -4);
                                    continue;
                                }
                                _scene.applyAction(_enemy, -3);
                                continue;
                            }
                        } else {
                            GameScene _scene = this;
                            byte _enemy = _enemyIdx;
                            if (_scene.units[_enemy].state - 2 == 0 || _scene.units[_enemy].state - 5 == 0 || _scene.units[_enemy].state - 7 == 0 || _scene.bossAttacking || _scene.heroSprite.state - 7 == 0) {
                                continue;
                            }
                            if (System.currentTimeMillis() - _scene.lastAiDecisionTimes[_enemy] - 500L > 0L) {
                                // Chapter 5 bosses pick only 0 or 1: 0 summons at most once per
                                // second, and 1 attacks once per second when the hero is exactly
                                // 16 pixels lower.
                                _scene.aiStates[_enemy] = (byte) randomRange(0, 1);
                                _scene.lastAiDecisionTimes[_enemy] = System.currentTimeMillis();
                            } else {
                                switch (_scene.aiStates[_enemy]) {
                                    case 0: {
                                        if (System.currentTimeMillis() - _scene.lastCounterTimes[_enemy] - 1000L > 0L) {
                                            _scene.lastCounterTimes[_enemy] = System.currentTimeMillis();
                                            _scene.attackStartTime = System.currentTimeMillis();
                                            _scene.bossAttacking = true;
                                            _scene.units[_enemy].animations[3].count = 0;
                                            _scene.units[_enemy].state = 3;
                                            _scene.units[_enemy].setAnimation((byte) 3, 0, 0);
                                        }
                                        continue;
                                    }
                                    default: {
                                        if (_scene.heroSprite.state - 10 == 0 || _scene.heroSprite.state - 9 == 0 || _scene.heroSprite.posY - _scene.units[_enemy].posY - 16 != 0) {
                                            _scene.units[_enemy].state = 0;
                                            continue;
                                        }
                                        if (System.currentTimeMillis() - _scene.lastCounterTimes[_enemy] - 1000L > 0L) {
                                            _scene.lastCounterTimes[_enemy] = System.currentTimeMillis();
                                            _scene.units[_enemy].animations[2].count = 0;
                                            _scene.performAttack(_enemy, 0);
                                        }
                                        continue;
                                    }
                                }
                            }
                        }
                    } else if (units[_enemyIdx]._len - 9 == 0 && !GameCanvas.tutorialOn) {
                        GameScene _scene = this;
                        byte _enemy = _enemyIdx;
                        if (_scene.units[_enemy].state - 4 == 0 || _scene.units[_enemy].state - 7 == 0 || _scene.units[_enemy].state - 2 == 0 || _scene.units[_enemy].state - 5 == 0 || _scene.units[_enemy].state - 6 == 0 || _scene.units[_enemy].state - 51 == 0 || _scene.units[_enemy].state - 52 == 0 || _scene.units[_enemy].state - 53 == 0 || _scene.units[_enemy].state - 54 == 0 || _scene.units[_enemy].state - 8 == 0 || _scene.heroSprite.state - 7 == 0) {
                            continue;
                        }
                        if (System.currentTimeMillis() - _scene.lastAiDecisionTimes[_enemy] - 500L > 0L) {
                            // Ordinary enemies, not in the tutorial, pick 0..5. Choices 0 and 1
                            // patrol left or right, using the mode-2 walk when the hero is within
                            // 112 pixels on the same row on the matching side. Choice 2 idles.
                            _scene.aiStates[_enemy] = (byte) randomRange(0, 5);
                            _scene.lastAiDecisionTimes[_enemy] = System.currentTimeMillis();
                        } else {
                            switch (_scene.aiStates[_enemy]) {
                                case 0: {
                                    _scene.units[_enemy].state = 1;
                                    if (Math.abs(_scene.heroSprite.posX - _scene.units[_enemy].posX) - 112 >= 0 || _scene.heroSprite.posY - _scene.units[_enemy].posY != 0 || _scene.heroSprite.posX - _scene.units[_enemy].posX <= 0) {
                                        _scene.applyAction(_enemy, -3);
                                    } else {
                                        _scene.applyAction(_enemy, 102);
                                    }
                                    continue;
                                }
                                case 1: {
                                    _scene.units[_enemy].state = 1;
                                    if (Math.abs(_scene.heroSprite.posX - _scene.units[_enemy].posX) - 112 >= 0 || _scene.heroSprite.posY - _scene.units[_enemy].posY != 0 || _scene.heroSprite.posX - _scene.units[_enemy].posX >= 0) {
                                        _scene.applyAction(_enemy, -4);
                                    } else {
                                        _scene.applyAction(_enemy, 103);
                                    }
                                    continue;
                                }
                                case 2: {
                                    _scene.units[_enemy].state = 0;
                                    continue;
                                }
                            }
                            // Choices 3..5 chase only a hero on the same posY who is not hanging,
                            // rolling or reacting to a hit. Within 32 pixels they use the mode-2
                            // walk, within 48 they attack once per second, within 112 they walk
                            // toward him, and otherwise they idle.
                            if (_scene.heroSprite.state - 5 == 0 || _scene.heroSprite.state - 13 == 0 || _scene.heroSprite.state - 10 == 0 || _scene.heroSprite.state - 9 == 0 || _scene.heroSprite.posY - _scene.units[_enemy].posY != 0) {
                                _scene.units[_enemy].state = 0;
                                continue;
                            }
                            if (Math.abs(_scene.heroSprite.posX - _scene.units[_enemy].posX) - 32 < 0) {
                                _scene.units[_enemy].state = 1;
                                if (_scene.heroSprite.posX - _scene.units[_enemy].posX > 0) {
                                    _scene.applyAction(_enemy, 102);
                                    continue;
                                }
                                _scene.applyAction(_enemy, 103);
                                continue;
                            }
                            if (Math.abs(_scene.heroSprite.posX - _scene.units[_enemy].posX) - 48 < 0) {
                                if (System.currentTimeMillis() - _scene.lastCounterTimes[_enemy] - 1000L > 0L) {
                                    _scene.lastCounterTimes[_enemy] = System.currentTimeMillis();
                                    _scene.units[_enemy].animations[2].count = 0;
                                    if (_scene.heroSprite.posX - _scene.units[_enemy].posX > 0) {
                                        _scene.performAttack(_enemy, 1);
                                    } else {
                                        _scene.performAttack(_enemy, 0);
                                    }
                                }
                                continue;
                            }
                            if (Math.abs(_scene.heroSprite.posX - _scene.units[_enemy].posX) - 112 < 0) {
                                _scene.units[_enemy].state = 1;
                                if (_scene.heroSprite.posX - _scene.units[_enemy].posX > 0) {
                                    _scene.applyAction(_enemy, -4);
                                    continue;
                                }
                                _scene.applyAction(_enemy, -3);
                                continue;
                            }
                            _scene.units[_enemy].state = 0;
                            continue;
                        }
                    } else if (units[_enemyIdx]._len - 3 == 0) {
                        GameScene _scene = this;
                        byte _enemy = _enemyIdx;
                        // Units with _len 3 never move; they attack every 2000 ms and idle in
                        // between.
                        if (_scene.units[_enemy].state - 2 != 0) {
                            if (System.currentTimeMillis() - _scene.lastCounterTimes[_enemy] - 2000L > 0L) {
                                _scene.lastCounterTimes[_enemy] = System.currentTimeMillis();
                                _scene.units[_enemy].animations[2].count = 0;
                                _scene.performAttack(_enemy, 0);
                            } else {
                                _scene.units[_enemy].state = 0;
                            }
                        }
                    }
                } else if (!bossStage && (GameCanvas.chapter - 1 != 0 || GameCanvas.gameMode - 1 != 0) && GameCanvas.gameMode != 0 && units[_enemyIdx]._len - 2 != 0) {
                    // respawn a removed unit once its start point is far off screen
                    GameScene _scene = this;
                    // Only ordinary stages other than chapter 1 mode 1 respawn, and items never
                    // do. The unit returns when its start point lies 120 pixels or more outside
                    // the widened view, restoring position, full hit points and idle state.
                    if (_scene.units[_enemyIdx].startX <= (_scene.visibleTileRange[0] << 4) - 120 || _scene.units[_enemyIdx].startX >= (_scene.visibleTileRange[1] << 4) + 120 || _scene.units[_enemyIdx].startY <= (_scene.visibleTileRange[2] << 4) - 120 || _scene.units[_enemyIdx].startY >= (_scene.visibleTileRange[3] << 4) + 120) {
                        _scene.units[_enemyIdx].posX = _scene.units[_enemyIdx].startX;
                        _scene.units[_enemyIdx].posY = _scene.units[_enemyIdx].startY;
                        _scene.units[_enemyIdx].hitPoints = _scene.units[_enemyIdx].maxHitPoints;
                        _scene.units[_enemyIdx].loop = false;
                        _scene.units[_enemyIdx].state = 0;
                        _scene.units[_enemyIdx].creepSpeed = _scene.defaultCreepSpeed;
                    }
                }
            }
        }
        _g2.setClip(0, 0, 176, 220);
        drawDamageNumber(_g2, heroSprite, heroSprite.posX - cameraX, heroSprite.posY - heroSprite.getHitBox()[3] - 24 - cameraY);
        // During special frames 0..7 part 32 of animation 24 is drawn at screen x 88, the
        // horizontal centre.
        if (heroSprite.state - 24 == 0 && cutsceneFrame >= 0 && cutsceneFrame - 7 <= 0) {
            heroSprite.animations[24].parts[32].draw(_g2, 88, heroSprite.posY - cameraY, 0);
        }
        if (GameCanvas.gameMode == 0 || heroSprite.state - 54 == 0 || heroSprite.state - 7 == 0) {
            heroSprite.draw(_g2, cameraX, cameraY + _offsetY);
        }
        _g2.setClip(0, 0, 176, 220);
        Graphics _graphics = _g2;
        GameScene _scene = this;
        // Town prompts appear only with no dialog and no held walk key. The left arrow shows while
        // the hero is right of 48 and the right arrow while he is left of 624, matching the town
        // limits; the third icon shows while a unit is touched.
        if (GameCanvas.gameMode == 0 && !_scene.stageLocked && !MainCanvas.gameCanvas.dialog.isActive() && GameCanvas.lastKey - -3 != 0 && GameCanvas.lastKey - -4 != 0 && GameCanvas.lastKey - 52 != 0 && GameCanvas.lastKey - 54 != 0) {
            if (_scene.heroSprite.posX - 48 > 0) {
                _drawBlinkIcon(_graphics, GameCanvas.imgPlane, _scene.heroSprite.posX - cameraX - 32, _scene.heroSprite.posY - cameraY - 32, -1, 0);
            }
            if (_scene.heroSprite.posX - 624 < 0) {
                _drawBlinkIcon(_graphics, GameCanvas.imgSkill, _scene.heroSprite.posX - cameraX + 32, _scene.heroSprite.posY - cameraY - 32, 1, 0);
            }
            if (_scene.collidedIndex != 0) {
                _drawBlinkIcon(_graphics, GameCanvas.imgFood, _scene.heroSprite.posX - cameraX, _scene.heroSprite.posY - cameraY - 72, 0, -1);
            }
        } else if (_scene.wallContact) {
            _drawBlinkIcon(_graphics, MainCanvas.iconImages, _scene.heroSprite.posX - cameraX, _scene.heroSprite.posY - cameraY - 62, 0, -1);
        } else if (_scene.heroSprite.state - 5 == 0) {
            _drawBlinkIcon(_graphics, MainCanvas.iconImages, _scene.heroSprite.posX - cameraX, _scene.heroSprite.posY - cameraY - 32, 0, -1);
            _drawBlinkIcon(_graphics, MainCanvas.bannerImages, _scene.heroSprite.posX - cameraX, _scene.heroSprite.posY - cameraY - 10, 0, 0);
        } else if (GameCanvas.chapter - 1 == 0 && GameCanvas.gameMode - 1 == 0) {
            // In chapter 1 mode 1, tile columns 20-24 on row 39 show the prompt icon, overriding
            // the tutorialSteps prompts.
            if (_scene.heroSprite.posX / 16 - 20 >= 0 && _scene.heroSprite.posX / 16 - 24 <= 0 && _scene.heroSprite.posY / 16 - 39 == 0) {
                _drawBlinkIcon(_graphics, MainCanvas.iconImages, _scene.heroSprite.posX - cameraX, _scene.heroSprite.posY - cameraY - 62, 0, -1);
            } else if (GameData.tutorialSteps[0] - 2 == 0) {
                _drawBlinkIcon(_graphics, GameCanvas.imgFood, _scene.heroSprite.posX - cameraX, _scene.heroSprite.posY - cameraY - 62, 0, -1);
            } else if (GameData.tutorialSteps[1] - 2 == 0) {
                _drawBlinkIcon(_graphics, GameCanvas.imgWeapon, _scene.heroSprite.posX - cameraX, _scene.heroSprite.posY - cameraY - 62, 0, -1);
            }
        }
        if (GameCanvas.gameMode != 0 && comboCount > 0) {
            // Combo count ends at x 117 with the banner beside it, and both disappear 3 s after
            // the last hit.
            drawNumber(_g2, GameCanvas.imgFrames, comboCount, 117, GameData.frameDigitWidth, 36, 1);
            _g2.drawImage(GameCanvas.imgBannerSmall, 139, 36, 0);
            if (System.currentTimeMillis() - lastScoreTime - 3000L > 0L) {
                comboCount = 0;
            }
        }
    }

    /**
     * Draws blink frame 0 or 1 from frameImages, following blinkOn, and the matching icon offset
     * by ox and oy-3. Anchor 33 is HCENTER|BOTTOM in MIDP Graphics.
     */
    private static void _drawBlinkIcon(Graphics _g1, Image[] icons, int x, int y, int ox, int oy) {
        int _index;
        if (GameCanvas.blinkOn) {
            _index = 0;
        } else {
            _index = 1;
        }
        _g1.drawImage(MainCanvas.frameImages[_index], x, y, 33);
        _g1.drawImage(icons[_index], x + ox, y - 3 + oy, 33);
    }

    /**
     * Drops every stage array and shared image table. loadRoleImages, loadRoleSprites, loadTileset
     * and loadMap must rebuild them before the stage is used again.
     */
    protected final void releaseStage() {
        heroSprite = null;
        tilesets = null;
        units = null;
        roleTemplates = null;
        collisionGrid = null;
        unitGrid = null;
        tileLayer = null;
        tileAttributes = null;
        GameData.tileImages = null;
        GameData.foregroundImages = null;
        GameData.roleImages = null;
    }

    /**
     * Reads a map: a skipped long, width, height, two skipped bytes, tileset and sprite counts,
     * skipped names, an image count with seven skipped ints per image, then four bytes per cell
     * and trailing names it discards. The stream opens before mapId 6 is remapped, so chapter 6
     * reads its own file but shares sheet and currentMapId 1.
     */
    protected final void loadMap(int mapId, int stageId) {
        InputStream _in0 = getClass().getResourceAsStream(new StringBuffer("/map/").append(mapId).append("-").append(stageId).append(".map").toString());
        DataInputStream _dataIn = new DataInputStream(_in0);
        if (mapId - 6 == 0) {
            mapId = 1;
        }
        try {
            _dataIn.readLong();
            mapWidth = _dataIn.readByte();
            mapHeight = _dataIn.readByte();
            _dataIn.readByte();
            _dataIn.readByte();
            byte tilesetCount = _dataIn.readByte();
            byte spriteCount = _dataIn.readByte();
            tileAttributes = null;
            tileLayer = null;
            unitGrid = null;
            collisionGrid = null;
            // Grids are indexed [row][column], that is [height][width].
            tileAttributes = new byte[mapHeight][mapWidth];
            tileLayer = new byte[mapHeight][mapWidth];
            unitGrid = new byte[mapHeight][mapWidth];
            collisionGrid = new byte[mapHeight][mapWidth];
            // A new map id frees the old tile images before the new ones are cut.
            if (currentMapId != mapId && GameData.tileImages != null) {
                for (byte _idx = 0; _idx - GameData.tileImages.length < 0; _idx++) {
                    GameData.tileImages[_idx] = null;
                }
                GameData.tileImages = null;
                System.gc();
            }
            for (byte _idx = 0; _idx - tilesetCount < 0; _idx++) {
                _dataIn.readUTF();
            }
            byte imgCount = _dataIn.readByte();
            // Tile images are cut again only when the map id changes; replaying the same map
            // reuses tileImages.
            if (currentMapId != mapId) {
                // cut the 16x16 tiles out of the map sheet
                Image _spriteSheet = MainCanvas.instance.loadImage("cell/map" + mapId + "-b.bin", 0);
                GameData.tileImages = new Image[imgCount];
                for (byte _idx = 0; _idx < imgCount; _idx++) {
                    // Tiles are cut row by row from a sheet tileSheetColumns[chapter] tiles wide.
                    // With 8 columns, image 10 comes from x = 2 * 16 = 32, y = 1 * 16 = 16.
                    GameData.tileImages[_idx] = Image.createImage(_spriteSheet, _idx % GameData.tileSheetColumns[GameCanvas.chapter] << 4, _idx / GameData.tileSheetColumns[GameCanvas.chapter] << 4, 16, 16, 0);
                }
                // Chapters 2 and 5 drop the tile images listed by 1-based id in their tables.
                switch (GameCanvas.chapter) {
                    case 2: {
                        for (byte _idx = 0; _idx - GameData.mapTileIdsA.length < 0; _idx++) {
                            GameData.tileImages[GameData.mapTileIdsA[_idx] - 1] = null;
                        }
                        break;
                    }
                    case 5: {
                        for (byte _idx = 0; _idx - GameData.mapTileIdsB.length < 0; _idx++) {
                            GameData.tileImages[GameData.mapTileIdsB[_idx] - 1] = null;
                        }
                        break;
                    }
                }
            }
            for (byte _idx = 0; _idx - imgCount < 0; _idx++) {
                for (byte _sub = 0; _sub - 7 < 0; _sub++) {
                    _dataIn.readInt();
                }
            }
            byte spriteIdx = 0;
            if (units != null) {
                for (byte _idx = 0; _idx - units.length < 0; _idx++) {
                    units[_idx] = null;
                }
                units = null;
                System.gc();
            }
            // Per-unit arrays hold spriteCount entries, which must cover every unit cell in the
            // grid.
            units = new Sprite[spriteCount];
            aiStates = new byte[spriteCount];
            lastAiDecisionTimes = new long[spriteCount];
            lastCounterTimes = new long[spriteCount];
            deathStartTimes = new long[spriteCount];
            hitReactTimes = new long[spriteCount];
            lastHurtTimes = new long[spriteCount];
            lastRecoveryTimes = new long[spriteCount];
            lastStunEndTimes = new long[spriteCount];
            for (byte _row = 0; _row - mapHeight < 0; _row++) {
                for (byte _col = 0; _col - mapWidth < 0; _col++) {
                    collisionGrid[_row][_col] = _dataIn.readByte();
                    unitGrid[_row][_col] = _dataIn.readByte();
                    tileLayer[_row][_col] = _dataIn.readByte();
                    tileAttributes[_row][_col] = _dataIn.readByte();
                    // Cells name a 1-based template; each builds a new Sprite there and is
                    // rewritten to its unit index plus 1. Scanning is row by row, so a cell
                    // reading 5 found as the third unit uses template 4 and becomes 3.
                    if (unitGrid[_row][_col] > 0) {
                        units[spriteIdx] = new Sprite();
                        units[spriteIdx].initFrom(roleTemplates[unitGrid[_row][_col] - 1], _row, _col);
                        unitGrid[_row][_col] = (byte) (spriteIdx + 1);
                        spriteIdx++;
                    }
                }
            }
            byte staticCount = _dataIn.readByte();
            for (byte _idx = 0; _idx - staticCount < 0; _idx++) {
                _dataIn.readUTF();
            }
            _dataIn.readByte();
            byte motionCount = _dataIn.readByte();
            for (byte _idx = 0; _idx - motionCount < 0; _idx++) {
                for (byte _sub = 0; _sub - 5 < 0; _sub++) {
                    _dataIn.readUTF();
                }
            }
            // Templates are dropped after use, so loadRoleSprites must run again before the next
            // loadMap.
            for (byte _idx = 0; _idx - roleTemplates.length < 0; _idx++) {
                roleTemplates[_idx] = null;
            }
            roleTemplates = null;
            _dataIn.close();
            _in0.close();
            System.gc();
            currentMapId = mapId;
            return;
        } catch (IOException e) {
            // On a read error the trace is printed and whatever was read so far is kept.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads the role list and loads only the images whose indices appear in commonRoleImages,
     * leaving other slots null for loadRoleSprites.
     */
    protected final void loadRoleImages() {
        InputStream _in1 = getClass().getResourceAsStream("/role.bin");
        DataInputStream _dataIn = new DataInputStream(_in1);
        try {
            byte templateCount = _dataIn.readByte();
            if (GameData.roleImages != null) {
                for (byte _idx = 0; _idx - GameData.roleImages.length < 0; _idx++) {
                    GameData.roleImages[_idx] = null;
                }
                GameData.roleImages = null;
                System.gc();
            }
            GameData.roleImages = new Image[templateCount];
            StringBuffer _name = new StringBuffer();
            for (byte _idx = 0; _idx - templateCount < 0; _idx++) {
                _name.setLength(0);
                _name.append(_dataIn.readUTF());
                for (byte _sub = 0; _sub - GameData.commonRoleImages.length < 0; _sub++) {
                    if (_idx - GameData.commonRoleImages[_sub] == 0) {
                        GameData.roleImages[_idx] = Image.createImage(new StringBuffer("/role/").append((Object) _name).append(".png").toString());
                    }
                }
            }
            _dataIn.close();
            _in1.close();
            System.gc();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Re-reads role.bin from the start. It loads the stage's role images, then an int template
     * count and that many Sprite templates.
     */
    protected final void loadRoleSprites() {
        InputStream _in2 = getClass().getResourceAsStream("/role.bin");
        DataInputStream _dataIn = new DataInputStream(_in2);
        try {
            byte templateCount = _dataIn.readByte();
            for (byte _idx = 0; _idx - GameData.stageRoleImages.length < 0; _idx++) {
                // roleImages must already have been allocated by loadRoleImages. This frees the
                // entries listed in stageRoleImages before the stage set is loaded.
                GameData.roleImages[GameData.stageRoleImages[_idx]] = null;
            }
            System.gc();
            StringBuffer _name = new StringBuffer();
            for (byte _idx = 0; _idx - templateCount < 0; _idx++) {
                _name.setLength(0);
                _name.append(_dataIn.readUTF());
                int _mapIdx;
                // Image set row: town 0, chapter 1 mode 1 gives 1, boss stages 2 x chapter + 1,
                // others 2 x chapter; chapter 3 mode 2 gives 6 and its boss stage 7.
                if (GameCanvas.gameMode == 0) {
                    _mapIdx = 0;
                } else if (GameCanvas.chapter - 1 == 0 && GameCanvas.gameMode - 1 == 0) {
                    _mapIdx = 1;
                } else if (GameCanvas.chapter - 6 == 0 && GameCanvas.gameMode - 4 == 0 || GameCanvas.chapter - 6 != 0 && GameCanvas.gameMode - 3 == 0) {
                    _mapIdx = (GameCanvas.chapter << 1) + 1;
                } else {
                    _mapIdx = GameCanvas.chapter << 1;
                }
                for (byte _sub = 0; _sub - GameData.stageRoleImageSets[_mapIdx].length < 0; _sub++) {
                    if (_idx - GameData.stageRoleImageSets[_mapIdx][_sub] == 0) {
                        GameData.roleImages[_idx] = Image.createImage(new StringBuffer("/role/").append((Object) _name).append(".png").toString());
                    }
                }
            }
            // Every name had to be read, used or not, so the stream now stands at the template
            // count.
            int templateIdx = _dataIn.readInt();
            roleTemplates = new Sprite[templateIdx];
            for (int _idx = 0; _idx - templateIdx < 0; _idx++) {
                roleTemplates[_idx] = new Sprite();
                roleTemplates[_idx].load(_dataIn);
            }
            _dataIn.close();
            _in2.close();
            System.gc();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads foreground images and tilesets for a chapter, with chapter 6 using chapter 1's set. It
     * returns early when currentMapId, which loadMap sets, already equals the chapter.
     */
    protected final void loadTileset(byte _chapter) {
        if (_chapter - 6 == 0) {
            _chapter = 1;
        }
        if (currentMapId == _chapter) {
            return;
        }
        InputStream _in3 = getClass().getResourceAsStream(new StringBuffer("/title/title-").append(_chapter).append(".bin").toString());
        DataInputStream _dataIn = new DataInputStream(_in3);
        try {
            byte imgCount = _dataIn.readByte();
            byte tilesetCount = _dataIn.readByte();
            if (GameData.foregroundImages != null) {
                for (byte _idx = 0; _idx - GameData.foregroundImages.length < 0; _idx++) {
                    GameData.foregroundImages[_idx] = null;
                }
                GameData.foregroundImages = null;
                System.gc();
            }
            GameData.foregroundImages = new Image[imgCount];
            for (byte _idx = 0; _idx < imgCount; _idx++) {
                GameData.foregroundImages[_idx] = Image.createImage(new StringBuffer("/map").append(_chapter).append("-f/").append(_dataIn.readUTF()).toString());
            }
            if (tilesets != null) {
                for (byte _idx = 0; _idx - tilesets.length < 0; _idx++) {
                    tilesets[_idx] = null;
                }
                tilesets = null;
                System.gc();
            }
            tilesets = new Tileset[tilesetCount];
            for (byte _idx = 0; _idx - tilesetCount < 0; _idx++) {
                tilesets[_idx] = new Tileset();
                tilesets[_idx].load(_dataIn);
            }
            // Tilesets listed in tileGroups, by 1-based index, are dropped after loading.
            if (GameData.tileGroups[_chapter] != null) {
                for (byte _idx = 0; _idx - GameData.tileGroups[_chapter].length < 0; _idx++) {
                    tilesets[GameData.tileGroups[_chapter][_idx] - 1] = null;
                }
            }
            _dataIn.close();
            _in3.close();
            System.gc();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Applies the rise action and speeds the climb by 1 each frame; after 9 frames the hero
     * switches to returnState with default speeds.
     */
    private void advanceTimedAnim(byte actionCode, byte returnState) {
        applyAction(heroIndex, actionCode);
        riseTicks++;
        heroSprite.climbSpeed++;
        if (riseTicks - 8 > 0) {
            heroSprite.state = returnState;
            heroSprite.climbSpeed = 6;
            heroSprite.walkSpeed = 8;
            riseTicks = 0;
        }
    }

    /**
     * Holds landing animation 8 for maxRounds + 1 frames, then returns to idle.
     */
    private void advanceRecover(int maxRounds) {
        heroSprite.setAnimation((byte) 8, -1, 1);
        recoverCounter++;
        if (recoverCounter - maxRounds > 0) {
            heroSprite.state = 0;
            heroSprite.climbSpeed = 6;
            heroSprite.walkSpeed = 8;
            recoverCounter = 0;
        }
    }

    /**
     * Maps an action code to an animation, then lets the unit move by it. Codes -4 and 54 walk
     * facing 1, -3 and 52 facing 0, and 102/103 walk with mode 2. Rising, falling and launch codes
     * choose animations 3, 4 or 6, and 106/107 the dash.
     */
    protected final void applyAction(byte unitIdx, int actionCode) {
        switch (actionCode) {
            case 54:
            case -4: {
                units[unitIdx].setAnimation((byte) 1, 1, 0);
                break;
            }
            case 52:
            case -3: {
                units[unitIdx].setAnimation((byte) 1, 0, 0);
                break;
            }
            case 100:
            case 105: {
                units[unitIdx].setAnimation((byte) 3, -1, 0);
                break;
            }
            case 104:
            case 101: {
                if (unitIdx - heroIndex == 0) {
                    units[unitIdx].setAnimation((byte) 4, -1, 0);
                    break;
                }
                units[unitIdx].setAnimation((byte) 6, -1, 0);
                break;
            }
            case 102: {
                units[unitIdx].setAnimation((byte) 1, 1, 2);
                break;
            }
            case 103: {
                units[unitIdx].setAnimation((byte) 1, 0, 2);
                break;
            }
            case 106:
            case 107: {
                units[unitIdx].setAnimation((byte) 12, -1, 0);
                break;
            }
            case 108:
            case 109:
            case 110:
            case 111: {
                units[unitIdx].setAnimation((byte) 6, -1, 0);
                break;
            }
        }
        // Every hero action re-runs tile collision at once and clears wallContact.
        units[unitIdx].moveByKey(actionCode);
        if (unitIdx - heroIndex == 0) {
            wallContact = false;
            resolveTileCollision(heroIndex);
        }
    }

    // Walks the hero to the gate column; from the town this opens the chosen chapter.
    protected final void enterGate(byte gateTileX, int nextChapter) {
        // Locks the stage and, once any fall or landing is over, moves the hero one step per call
        // toward gateTileX. Arriving from the left in the town switches to nextChapter mode 1 and
        // fades; arriving from the right only stops him.
        stageLocked = true;
        switch (heroSprite.state) {
            case 4: {
                applyAction(heroIndex, 101);
                return;
            }
            case 8:
            case 57: {
                advanceRecover(5);
                return;
            }
        }
        if (heroSprite.posX / 16 - gateTileX < 0) {
            applyAction(heroIndex, -4);
            if (heroSprite.posX / 16 - gateTileX < 0) {
                return;
            }
            heroSprite.setAnimation((byte) 0, -1, 0);
            GameCanvas.actionCode = 100;
            if (GameCanvas.gameMode == 0) {
                GameCanvas.chapter = nextChapter;
                GameCanvas.gameMode = 1;
                loadPending = true;
                MainCanvas.gameCanvas.setFade(false);
                return;
            }
            return;
        } else if (heroSprite.posX / 16 - gateTileX > 0) {
            applyAction(heroIndex, -3);
            if (heroSprite.posX / 16 - gateTileX <= 0) {
                heroSprite.setAnimation((byte) 0, -1, 0);
                GameCanvas.actionCode = 100;
                return;
            }
            return;
        } else {
            return;
        }
    }

    /**
     * Resets every unit to idle, stops the game thread and shows a new LoadingScreen(2) running on
     * its own thread.
     */
    protected final void showLoading() {
        for (int _idx = 0, _len = units.length; _idx - _len < 0; _idx++) {
            units[_idx].state = 0;
        }
        loadPending = true;
        GameCanvas.lastKey = 0;
        MainCanvas.gameCanvas.running = false;
        MainCanvas.gameCanvas.stopThread();
        if (MainCanvas.loadingScreen != null) {
            MainCanvas.loadingScreen = null;
        }
        MainCanvas.loadingScreen = new LoadingScreen(2);
        new Thread(MainCanvas.loadingScreen).start();
        LoadingScreen _dst = MainCanvas.loadingScreen;
        DragonCraft.display.setCurrent(_dst);
    }

    /**
     * Chapters other than 6 run modes 1..3 and then move to the next chapter's town; chapter 2
     * mode 3 leads to chapter 3 mode 0. Chapter 6 runs to mode 4, then returns to lastChapter's
     * town.
     */
    private void advanceStage() {
        GameCanvas.gameMode++;
        if (GameCanvas.chapter - 6 != 0 && GameCanvas.gameMode - 3 > 0) {
            GameCanvas.chapter++;
            GameCanvas.gameMode = 0;
        }
        if (GameCanvas.chapter - 6 == 0 && GameCanvas.gameMode - 4 > 0) {
            GameCanvas.chapter = lastChapter;
            GameCanvas.gameMode = 0;
        }
        loadPending = true;
        MainCanvas.gameCanvas.setFade(false);
    }

    /**
     * Requests a reload of the current stage with a fade and a full rage meter.
     */
    protected final void restartStage() {
        loadPending = true;
        MainCanvas.gameCanvas.setFade(false);
        rage = 250;
    }

    /**
     * Draws a part of animation 24 mirrored to the hero's facing.
     */
    private void drawHeroPart(Graphics g, int partIdx, int x, int y) {
        heroSprite.animations[24].parts[partIdx].draw(g, x, y, heroSprite.direction);
    }

    /**
     * Each call draws part skillIndex and advances it. Drawing part 1 wraps it to 0 and clears
     * both hints, so they share one two-call cycle.
     */
    private void drawSkillEffect(Graphics g, int x, int y) {
        heroSprite.animations[24].parts[skillIndex].draw(g, x, y, 0);
        skillIndex++;
        if (skillIndex - 1 > 0) {
            skillIndex = 0;
            showHintOne = false;
            showHintTwo = false;
        }
    }

    /**
     * Restarts animation 18, or animation 23 once past its second frame, so a new attack or hit
     * does not resume it midway.
     */
    private void resetHeroAnim() {
        if (comboStep - 18 == 0 && heroSprite.animations[18].count > 0) {
            heroSprite.animations[18].count = 0;
            return;
        }
        if (comboStep - 23 == 0 && heroSprite.animations[23].count - 2 > 0) {
            heroSprite.animations[23].count = 0;
        }
    }

    /**
     * Alternates the camera by -amplitude and +amplitude for cycleLen calls, then one more call
     * clears both shake flags; (3, 2) gives -2, +2, -2.
     */
    private void shakeCamera(int cycleLen, int amplitude) {
        if (shakeCounter - cycleLen < 0) {
            if (shakeCounter % 2 == 0) {
                cameraX -= amplitude;
                cameraY -= amplitude;
            } else {
                cameraX += amplitude;
                cameraY += amplitude;
            }
            shakeCounter++;
            return;
        }
        shakeCounter = 0;
        strongShake = false;
        weakShake = false;
    }

    // Draws the rising damage number above a unit.
    private static void drawDamageNumber(Graphics g, Sprite enemy, int x, int y) {
        // The number rises 3 pixels every 25 ms and is cleared after 7 steps, about 21 pixels;
        // critical hits add the banner.
        if (enemy.hitCount > 0) {
            drawNumber(g, GameCanvas.imgFrames, enemy.hitCount, x, GameData.frameDigitWidth, y - enemy.damageRise * 3, 2);
            if (enemy.visible) {
                g.drawImage(GameCanvas.imgBanner, x, y - enemy.damageRise * 3, 33);
            }
            if (System.currentTimeMillis() - enemy.lastUpdateTime - 25L > 0L && !GameCanvas.paused) {
                enemy.lastUpdateTime = System.currentTimeMillis();
                enemy.damageRise++;
            }
            if (enemy.damageRise - 6 > 0) {
                enemy.damageRise = 0;
                enemy.hitCount = 0;
                enemy.visible = false;
            }
        }
    }

    /**
     * Keeps the 176 x 220 view inside the map. On a 640-pixel map, cameraX 500 becomes min(640,
     * 676) - 176 = 464.
     */
    private static void clampCamera() {
        cameraX = Math.max(0, cameraX);
        cameraX = Math.min(mapWidth << 4, cameraX + 176) - 176;
        cameraY = Math.max(0, cameraY);
        cameraY = Math.min(mapHeight << 4, cameraY + 220) - 220;
    }

    // Draws up to six digits; align 1 ends at x, align 2 centres on x.
    public static void drawNumber(Graphics g, Image[] digitImages, int value, int x, int digitW, int y, int align) {
        // Values above 999999 are clamped so at most six digits are drawn.
        if (value - 999999 > 0) {
            value = 999999;
        }
        if (value - 10 < 0) {
            if (align - 2 == 0) {
                x -= digitW >> 1;
            }
            g.drawImage(digitImages[value], x, y, 0);
            return;
        }
        if (value - 9 > 0 && value - 100 < 0) {
            if (align - 1 == 0) {
                x -= digitW;
            } else if (align - 2 == 0) {
                x -= digitW;
            }
            g.drawImage(digitImages[value / 10], x, y, 0);
            g.drawImage(digitImages[value % 10], x + digitW, y, 0);
            return;
        }
        // Three digits with width 8: align 2 shifts by 12, drawing at x-12, x-4 and x+4 around x;
        // align 1 shifts by 16 so the last digit starts at x.
        if (value - 99 > 0 && value - 1000 < 0) {
            if (align - 1 == 0) {
                x -= digitW << 1;
            } else if (align - 2 == 0) {
                x -= digitW * 3 >> 1;
            }
            g.drawImage(digitImages[value / 100], x, y, 0);
            g.drawImage(digitImages[value % 100 / 10], x + digitW, y, 0);
            g.drawImage(digitImages[value % 10], x + (digitW << 1), y, 0);
            return;
        }
        if (value - 999 > 0 && value - 10000 < 0) {
            if (align - 1 == 0) {
                x -= digitW * 3;
            } else if (align - 2 == 0) {
                x -= digitW << 1;
            }
            g.drawImage(digitImages[value / 1000], x, y, 0);
            g.drawImage(digitImages[value % 1000 / 100], x + digitW, y, 0);
            g.drawImage(digitImages[value % 100 / 10], x + (digitW << 1), y, 0);
            g.drawImage(digitImages[value % 10], x + digitW * 3, y, 0);
            return;
        }
        if (value - 9999 > 0 && value - 100000 < 0) {
            if (align - 1 == 0) {
                x -= digitW << 2;
            } else if (align - 2 == 0) {
                x -= digitW * 5 >> 1;
            }
            g.drawImage(digitImages[value / 10000], x, y, 0);
            g.drawImage(digitImages[value % 10000 / 1000], x + digitW, y, 0);
            g.drawImage(digitImages[value % 1000 / 100], x + (digitW << 1), y, 0);
            g.drawImage(digitImages[value % 100 / 10], x + digitW * 3, y, 0);
            g.drawImage(digitImages[value % 10], x + (digitW << 2), y, 0);
            return;
        }
        if (value - 99999 > 0 && value - 1000000 < 0) {
            if (align - 1 == 0) {
                x -= digitW * 5;
            } else if (align - 2 == 0) {
                x -= digitW * 6 >> 1;
            }
            g.drawImage(digitImages[value / 100000], x, y, 0);
            g.drawImage(digitImages[value % 100000 / 10000], x + digitW, y, 0);
            g.drawImage(digitImages[value % 10000 / 1000], x + (digitW << 1), y, 0);
            g.drawImage(digitImages[value % 1000 / 100], x + digitW * 3, y, 0);
            g.drawImage(digitImages[value % 100 / 10], x + (digitW << 2), y, 0);
            g.drawImage(digitImages[value % 10], x + digitW * 5, y, 0);
        }
    }
}
