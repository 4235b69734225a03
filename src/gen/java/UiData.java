import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the title, dialog, HUD, loader and story art, the texts and the tunes. Each placeholder
 * image is sized so that every crop the code takes from it lies inside it.
 */
final class UiData {
    private static final String[] STAGES = {"", "叹息之城", "魔岩洞窟", "审判森林", "末世堡垒", "屠龙之颠", "封龙大殿"};

    static void write() throws IOException {
        writeImages();
        writeTexts();
        midi("mid/title.mid", 100, new int[] {60, 64, 67, 72, 67, 64});
        midi("mid/town.mid", 80, new int[] {67, 65, 64, 62, 60, 62, 64});
        midi("mid/stage-1.mid", 140, new int[] {57, 60, 64, 57, 62, 65, 69, 65});
        midi("mid/boss.mid", 160, new int[] {45, 48, 51, 45, 44, 47, 50, 44});
    }

    private static void writeImages() throws IOException {
        // ui.bin, by GameData.glyphTable index.
        DataGen.save("ui.bin", pack(new int[] {0, 5793, 9588, 11123, 12071, 28225, 28595, 28971, 30041, 33486, 35504},
                // [19] ending picture, drawn at (0, 8) above the two text pages
                DataGen.png(176, 100, 0x604020),
                // [1] dialog.bin crops
                DataGen.png(170, 82, 0xC09030),
                // [12] HUD panel (112 x 58) and its bars: panelAClip..barBlueClip reach x 102, y 64
                DataGen.png(112, 64, 0x305080),
                // [16] digit strip 10 x 8 wide, then numberClip..badgeClip reach x 132, y 42
                DataGen.png(132, 42, 0x808080),
                // [2] title background
                DataGen.png(176, 220, 0x183050),
                // [13] treasure list arrows, clip.bin rows 3 and 4
                DataGen.png(16, 8, 0xFFD040),
                // [14] hub and tutorial icons, clip.bin rows 5 to 12
                DataGen.png(96, 12, 0x40C040),
                // [15] combo digit strip (10 x 10 wide) and the two labels, clip.bin rows 0 to 2
                DataGen.png(100, 24, 0xE06020),
                // [0] title menu highlights
                menuSheet(),
                // [18] covers the menu while a dialog is open, drawn at (3, 19)
                DataGen.png(92, 64, 0x102040),
                // [17] boss bar frame and fill, bossAClip and bossBClip
                DataGen.png(128, 19, 0x802020)));
        // load.bin: [9] loader bar frame, also animAClips and animBClips (138 x 14);
        // [10] the marker that moves along it.
        DataGen.save("load.bin", pack(new int[] {0, 889},
                DataGen.png(138, 14, 0x606060),
                DataGen.png(8, 8, 0xFFFF80)));
        // cg.bin: story pictures 4, 3, 2, 1, 0 and the panning backdrop, which is shifted left by
        // up to 100 px (storyPanOffsets) inside a 176 x 110 window.
        DataGen.save("cg.bin", pack(new int[] {0, 6090, 12265, 15165, 17953, 18578},
                DataGen.png(176, 64, 0x8040A0),
                DataGen.png(176, 64, 0x4080A0),
                DataGen.png(176, 64, 0x40A060),
                DataGen.png(176, 64, 0xA08040),
                DataGen.png(176, 64, 0xA04040),
                DataGen.png(276, 110, 0x203040)));

        // dialog.bin: count 21, then rows x, y, w, h in the 170 x 82 image. Rows 0-9 are the
        // panel pieces, 10 and 11 the enemy hp fill (20 wide, as drawRegion takes up to 20 x 3)
        // and frame, 12-14 the HUD buttons, 15-20 the three icon pairs.
        int[][] rows = {
            {0, 40, 16, 16}, {0, 0, 140, 20}, {0, 20, 140, 20}, {16, 40, 12, 12}, {28, 40, 12, 12},
            {40, 40, 40, 8}, {80, 40, 60, 12}, {140, 40, 20, 20}, {140, 0, 12, 12}, {140, 12, 10, 8},
            {140, 20, 20, 3}, {140, 24, 22, 7}, {0, 60, 16, 16}, {16, 60, 20, 20}, {36, 60, 20, 20},
            {56, 60, 14, 14}, {70, 60, 14, 14}, {84, 60, 22, 22}, {106, 60, 22, 22}, {128, 60, 14, 14},
            {142, 60, 14, 14},
        };
        DataGen.Data dialog = new DataGen.Data();
        dialog.writeInt(rows.length);
        intTable(dialog, rows);
        DataGen.save("dialog.bin", dialog.toByteArray());

        // clip.bin: x, y, w, h, screen x, screen y; the first row's [4] is the strip start.
        int[][] clips = {
            {0, 0, 10, 12, 0, 0}, {0, 12, 30, 12, 0, 0}, {30, 12, 30, 12, 0, 0},
            {0, 0, 8, 8, 0, 0}, {8, 0, 8, 8, 0, 0},
            {0, 0, 12, 12, 0, 0}, {12, 0, 12, 12, 0, 0}, {24, 0, 12, 12, 0, 0}, {36, 0, 12, 12, 0, 0},
            {48, 0, 12, 12, 0, 0}, {60, 0, 12, 12, 0, 0}, {72, 0, 12, 12, 0, 0}, {84, 0, 12, 12, 0, 0},
        };
        DataGen.Data clip = new DataGen.Data();
        for (int[] row : clips) {
            clip.writeInt(row.length);
            for (int value : row) {
                clip.writeInt(value);
            }
        }
        DataGen.save("clip.bin", clip.toByteArray());
    }

    private static void writeTexts() throws IOException {
        DataGen.Data cover = new DataGen.Data();
        // A to D: the page (tier) menu on continue; E: sound prompt; F: new game over a save;
        // G: about text, followed by the service number the code appends.
        cover.writeUTF("选择周目\n\n第一周目\n第二周目\n");
        cover.writeUTF("第三周目\n");
        cover.writeUTF("第四周目\n");
        cover.writeUTF("第五周目\n");
        cover.writeUTF("是否开启游戏音乐？");
        cover.writeUTF("开始新游戏将覆盖原有存档，是否继续？");
        cover.writeUTF("关于游戏\n\n动作角色扮演游戏\n版本：1.0\n\n客服电话：");
        DataGen.save("cover.bin", cover.toByteArray());

        // The title help shows entries 0, 1, 2 and 4; 小乔's view menu shows entries 1 to 5. Entries 0,
        // 1, 2 and 4 break into 21 lines at their line feeds alone, more than the panel shows (15
        // with the host's 12 px small font), so the help scrolls whatever width the glyphs have.
        DataGen.Data help = new DataGen.Data();
        list(help, "游戏帮助\n\n",
                "【操作】\n左右键或4、6键移动，\n上键或2键跳跃，\n下键或8键翻滚，\n5键攻击，\n7键释放必杀技，\n1键食用鸡翅膀。\n\n",
                "【战斗】\n连续按5键打出连击。\n怒气达到125点可按7键释放必杀技。\n攀住平台边缘时按上键爬上，\n按下键落下。\n\n",
                "【飞空艇】\n靠近人物按5键对话：兽大大选择关卡，纯爷们进入副本，小乔查看说明，箱神佩带宝珠，擎天柱合成宝珠，剑圣锻造武器。\n\n",
                "【成长】\n击败敌人获得经验，\n可在功能菜单中升级生命、攻击、防御和暴击。\n搜集原料可合成宝珠、锻造武器。\n\n",
                "【菜单】\n左软键打开系统菜单，右软键打开功能菜单。\n\n");
        DataGen.save("help.bin", help.toByteArray());

        // Drawn unwrapped under each picture: at most 10 characters a line.
        DataGen.Data story = new DataGen.Data();
        table(story, new String[][] {
            {"很久以前，", "恶龙降临大地。"},
            {"城池接连陷落，", "百姓流离失所。"},
            {"年轻的华王子", "立誓屠龙。"},
            {"他登上飞空艇，", "召集各路伙伴。"},
            {"屠龙之旅，", "就此开始！"},
        });
        DataGen.save("story.bin", story.toByteArray());

        DataGen.Data tips = new DataGen.Data();
        table(tips, new String[][] {
            {"连续按5键", "可以打出连击。"},
            {"怒气达到125点", "按7键放必杀技。"},
            {"生命不足时", "按1键食用鸡翅膀。"},
            {"找擎天柱", "可以合成宝珠。"},
            {"浩天石可以", "锻造更强的武器。"},
        });
        DataGen.save("tips.bin", tips.toByteArray());

        // Tutorial: rows 0-2 alternate 华王子 / 兽大大 before the three presses of 5, before the
        // press of 7 and after it; row 3 is the one hint shown once play is free.
        DataGen.Data teach = new DataGen.Data();
        table(teach, new String[][] {
            {"这里是哪里？", "王子，先熟悉一下战斗吧。连按三次5键攻击！"},
            {"感觉不错！", "怒气已满，按7键释放必杀技！"},
            {"好厉害的招式！", "剩下的敌人交给你了，前进吧！"},
            {"提示：按1键食用鸡翅膀回复生命，走到出口进入下一场战斗。"},
        });
        DataGen.save("teach.bin", teach.toByteArray());

        DataGen.Data gameOver = new DataGen.Data();
        table(gameOver, new String[][] {
            {"恶龙终于倒下，", "大地重见光明。"},
            {"华王子的传说", "将永远流传。", "感谢游玩！"},
        });
        DataGen.save("gameover.bin", gameOver.toByteArray());

        DataGen.Data plane = new DataGen.Data();
        // 小乔's view menu: five rows, one for each help entry 1 to 5.
        plane.writeUTF("查看说明\n\n操作\n战斗\n飞空艇\n成长\n菜单\n");
        // Labels over hub units 1 to 6, the hubCharacter values 1 to 6.
        list(plane, "兽大大", "纯爷们", "小乔", "箱神", "擎天柱", "剑圣");
        list(plane, "小乔：先学会基本操作吧。\n", "小乔：战斗的诀窍在这里。\n", "小乔：飞空艇上的伙伴都很可靠。\n",
                "小乔：变强的方法有很多。\n", "小乔：菜单的用法如下。\n");
        // Weapon levels 0 to 5; forging stops at the last.
        list(plane, "木剑", "铁剑", "钢剑", "寒锋剑", "炎龙剑", "屠龙剑");
        list(plane, "普通的木剑", "坚固的铁剑", "锋利的钢剑", "寒光逼人的宝剑", "燃着火焰的神剑", "传说中的屠龙神剑");
        // Hub lines by chapter, in read order 小乔, 擎天柱, 纯爷们, 箱神, 兽大大, 剑圣. Even lines are
        // the character's, odd ones the hero's.
        hub(plane, "王子，有不明白的地方就问我吧。", "好的，小乔。", "想看哪一项说明？");
        hub(plane, "把原料交给我，我来合成宝珠。", "拜托了。", "要合成哪一颗？");
        hub(plane, "副本里的敌人很强，敢去吗？", "有何不敢！", "等级超过2级才能进入副本。");
        hub(plane, "宝珠佩带在身上，能增强力量。", "让我看看。", "选一颗宝珠佩带吧。");
        hub(plane, "%s的魔物正在作乱！", "我这就出发。", "选好关卡，我送你过去。");
        hub(plane, "浩天石可以锻造更强的武器。", "请帮我锻造。", "每次锻造需要3颗浩天石。");
        DataGen.save("plane.bin", plane.toByteArray());

        // Boss cutscenes by chapter: even lines the hero's, odd ones the boss's.
        DataGen.Data boss = new DataGen.Data();
        String[][] before = new String[7][];
        String[][] after = new String[7][];
        for (int c = 0; c < 7; c++) {
            String stage = STAGES[Math.max(c, 1)];
            before[c] = new String[] {"你就是" + stage + "的头目？", "哼，又来一个送死的！", "少废话，看剑！"};
            after[c] = new String[] {"结束了！", "可恶……你给我记住……"};
        }
        table(boss, before);
        table(boss, after);
        DataGen.save("boss.bin", boss.toByteArray());
    }

    /**
     * One hub character's table, rows 0 to 6 by chapter (row 0 is never shown); %s in the first
     * line becomes the chapter's stage name.
     */
    private static void hub(DataGen.Data out, String first, String second, String third) throws IOException {
        String[][] rows = new String[7][];
        for (int c = 0; c < 7; c++) {
            rows[c] = new String[] {first.replace("%s", STAGES[Math.max(c, 1)]), second, third};
        }
        table(out, rows);
    }

    /** readStringList: count, then the strings. */
    private static void list(DataGen.Data out, String... items) throws IOException {
        out.writeInt(items.length);
        for (String item : items) {
            out.writeUTF(item);
        }
    }

    /** readStringTable: row count, each row's length, then all strings row by row. */
    private static void table(DataGen.Data out, String[][] rows) throws IOException {
        out.writeInt(rows.length);
        for (String[] row : rows) {
            out.writeInt(row.length);
        }
        for (String[] row : rows) {
            for (String item : row) {
                out.writeUTF(item);
            }
        }
    }

    /** readIntTable: the same layout with ints. */
    private static void intTable(DataGen.Data out, int[][] rows) throws IOException {
        out.writeInt(rows.length);
        for (int[] row : rows) {
            out.writeInt(row.length);
        }
        for (int[] row : rows) {
            for (int value : row) {
                out.writeInt(value);
            }
        }
    }

    /** Each entry is a 4-byte big-endian length and the PNG, placed at its offset. */
    private static byte[] pack(int[] offsets, byte[]... pngs) throws IOException {
        DataGen.Data out = new DataGen.Data();
        for (int i = 0; i < pngs.length; i++) {
            if (out.size() > offsets[i]) {
                throw new IOException("the entry before offset " + offsets[i] + " is too long");
            }
            while (out.size() < offsets[i]) {
                out.writeByte(0);
            }
            out.writeInt(pngs[i].length);
            out.write(pngs[i]);
        }
        return out.toByteArray();
    }

    /**
     * The title menu highlights: option n is rows 17n to 17n + 16 of columns 0-84 and rows 12n to
     * 12n + 11 of columns 85-149, each option in its own colour.
     */
    private static byte[] menuSheet() throws IOException {
        int[] colours = {0xC03030, 0x30A030, 0x3050C0, 0x707070, 0xC0A020, 0x20A0A0, 0xA030A0};
        BufferedImage image = new BufferedImage(150, 119, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 119; y++) {
            for (int x = 0; x < 150; x++) {
                image.setRGB(x, y, colours[Math.min(x < 85 ? y / 17 : y / 12, 6)]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A one-track tune of quarter notes on a piano. */
    private static void midi(String path, int tempo, int[] notes) throws IOException {
        try {
            Sequence sequence = new Sequence(Sequence.PPQ, 24);
            Track track = sequence.createTrack();
            int microseconds = 60000000 / tempo;
            MetaMessage setTempo = new MetaMessage(0x51,
                    new byte[] {(byte) (microseconds >> 16), (byte) (microseconds >> 8), (byte) microseconds}, 3);
            track.add(new MidiEvent(setTempo, 0));
            for (int i = 0; i < notes.length; i++) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 24));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 24 + 22));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MidiSystem.write(sequence, 0, bytes);
            DataGen.save(path, bytes.toByteArray());
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
    }
}
