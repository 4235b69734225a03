import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the role images and role.bin, the foreground tilesets, the tile sheets and the maps that
 * GameScene loads. Units stand on the cell below the one they are placed in: a unit's hit box ends
 * 1 px above its anchor, so its anchor rests on the top of the floor row and posY / 16 is that
 * row, where exits are found. Items lie in the floor row itself, 16 px below the hero's anchor:
 * GameScene hands the hero an item only when its anchor is exactly 16 px below his and less than
 * 32 px to either side. A row under the floor keeps them above the map's bottom edge, where
 * drawScene stops drawing units.
 */
final class MapData {
    // Copies of GameData tables; GameData needs the MIDP runtime, so it is not loaded here.
    private static final int[] MAP_ID = {0, 1, 4, 3, 6, 5, 2};
    private static final int[] SHEET_WIDTH = {0, 11, 13, 13, 11, 14, 9};
    private static final int[] BOSS_MINIONS = {0, 0, 6, 5, 5, 6, 6};
    private static final int[] GATE_COLUMN = {0, 13, 14, 15, 15, 17, 18};
    private static final int[] BOSS_UNIT = {0, 3, 10, 8, 8, 7, 10};
    /** Left wall column of the walled boss arenas: the boss and the gate column lie inside it. */
    private static final int[] WALL = {0, 0, 11, 12, 11, 0, 11};
    private static final int[][] NULLED_TILESETS = {{}, {}, {36, 37}, {}, {1, 2, 7, 8, 9, 10, 12, 22, 27, 46, 52}, {7, 10, 11, 16}};
    /** Tile images per sheet; sheets 4 and 5 must cover the images loadMap nulls in chapters 2 and 5. */
    private static final int[] SHEET_TILES = {0, 11, 9, 13, 104, 121};
    private static final int[] SHEET_COLOUR = {0, 0x705030, 0x404070, 0x306030, 0x604040, 0x503060};

    /**
     * Role images: index (all in GameData.commonRoleImages, so every stage loads them), width,
     * height, colour, drawX. Art faces right; attack art reaches right of the body.
     */
    private static final int HERO = 1, EFFECT = 6, ENEMY = 11, BOSS = 13, NPC = 15, PROP = 16, ITEM = 19, TRAP = 20,
            MARKER = 21, MINION = 23, HERO_ATTACK = 24, SPECIAL = 25, ENEMY_ATTACK = 26, BOSS_ATTACK = 27, MINION_ATTACK = 29;
    private static final int[][] IMAGES = {
        {HERO, 16, 32, 0x2060E0, -8}, {HERO_ATTACK, 40, 32, 0x40A0FF, -8}, {SPECIAL, 16, 16, 0xFFE040, -8},
        {EFFECT, 8, 8, 0xFFFFFF, -4}, {ENEMY, 16, 32, 0xD03030, -8}, {ENEMY_ATTACK, 32, 32, 0xFF6060, -8},
        {MINION, 16, 24, 0xA04080, -8}, {MINION_ATTACK, 32, 24, 0xE070C0, -8}, {BOSS, 32, 48, 0x801010, -16},
        {BOSS_ATTACK, 48, 48, 0xB02020, -16}, {NPC, 16, 32, 0x20A040, -8}, {PROP, 16, 16, 0x806040, -8},
        {ITEM, 8, 8, 0x20E0E0, -4}, {TRAP, 16, 16, 0xFF8000, -8}, {MARKER, 16, 32, 0xF0F0F0, -8},
    };

    // Boxes are x, y, w, h from the anchor; attack (body) boxes are for facing left.
    private static final int[] NONE = {0, 0, 0, 0};
    private static final int[] HIT_BODY = {-8, -33, 16, 32}, HIT_MINION = {-8, -25, 16, 24}, HIT_BOSS = {-16, -49, 32, 48}, HIT_TRAP = {-8, -17, 16, 16};
    private static final int[] HERO_REACH = {-36, -33, 32, 32}, ENEMY_REACH = {-28, -33, 24, 32}, MINION_REACH = {-28, -25, 24, 24},
            BOSS_REACH = {-40, -49, 36, 48}, TRAP_REACH = {-20, -17, 40, 16};

    /** Template numbers as map cells hold them (1-based). Item types 0 and 2..9 are 9 and 10..17. */
    private static final int T_HERO = 1, T_ENEMY = 2, T_MINION = 3, T_BOSS = 4, T_NPC = 5, T_PROP = 6, T_TRAP = 7, T_MARKER = 8;
    private static final int[] ITEM_TYPES = {0, 2, 3, 4, 5, 6, 7, 8, 9};

    /** Background tile images: 1 ground, 2 ledge, 3 exit. Foreground tileset attributes. */
    private static final int GROUND = 1, LEDGE_TILE = 2, EXIT_TILE = 3;
    private static final int DECO = 0, SOLID = 1, PUSH_LEFT = 2, PUSH_RIGHT = 3;
    private static final int EXIT = -100;

    static void write() throws IOException {
        writeRoles();
        for (int sheet = 1; sheet <= 5; sheet++) {
            writeTilesets(sheet);
            writeSheet(sheet);
        }
        for (int chapter = 1; chapter <= 6; chapter++) {
            boolean special = chapter == 6;
            for (int mode = special ? 1 : 0; mode <= (special ? 4 : 3); mode++) {
                Grid grid;
                if (mode == 0) {
                    grid = hub(chapter);
                } else if (mode == (special ? 4 : 3)) {
                    grid = boss(chapter);
                } else if (chapter == 1 && mode == 1) {
                    grid = tutorial();
                } else {
                    grid = battle(chapter, facesRight(chapter, mode));
                }
                DataGen.save("map/" + MAP_ID[chapter] + "-" + mode + ".map", grid.bytes());
            }
        }
    }

    /** GameScene.enterStage turns the hero right except in these chapter and mode pairs. */
    private static boolean facesRight(int chapter, int mode) {
        return !(chapter == 2 && mode >= 1 || chapter == 3 && mode == 2 || chapter == 4 && mode >= 1
                || chapter == 6 && (mode == 1 || mode == 3));
    }

    private static int sheetOf(int chapter) {
        return MAP_ID[chapter] == 6 ? 1 : MAP_ID[chapter];
    }

    // ----- role.bin and role images -----

    private static void writeRoles() throws IOException {
        DataGen.Data d = new DataGen.Data();
        d.writeByte(127);
        for (int i = 0; i < 127; i++) {
            d.writeUTF("r" + i);
            int[] image = image(i);
            DataGen.save("role/r" + i + ".png", image == null ? DataGen.png(8, 8, 0x808080) : DataGen.png(image[1], image[2], image[3]));
        }
        d.writeInt(8 + ITEM_TYPES.length);
        hero(d);
        fighter(d, ENEMY, ENEMY_ATTACK, HIT_BODY, ENEMY_REACH);
        fighter(d, MINION, MINION_ATTACK, HIT_MINION, MINION_REACH);
        fighter(d, BOSS, BOSS_ATTACK, HIT_BOSS, BOSS_REACH);
        still(d, 4, NPC, -32, HIT_BODY);
        still(d, 4, PROP, -32, NONE);
        // Trap: idle, idle, attack.
        d.writeInt(0);
        d.writeByte(3);
        anim(d, 1, TRAP, -16, HIT_TRAP, NONE, 2);
        anim(d, 1, TRAP, -16, HIT_TRAP, NONE, 2);
        anim(d, 2, TRAP, -20, HIT_TRAP, TRAP_REACH, 3);
        still(d, 1, MARKER, -32, HIT_BODY);
        // Items: animation 1 has one part more than the item type.
        for (int t = 0; t < ITEM_TYPES.length; t++) {
            d.writeInt(0);
            d.writeByte(2);
            anim(d, 1, ITEM, -24, NONE, NONE, 2);
            anim(d, ITEM_TYPES[t] + 1, ITEM, -24, NONE, NONE, 2);
        }
        DataGen.save("role.bin", d.toByteArray());
    }

    private static int[] image(int index) {
        for (int i = 0; i < IMAGES.length; i++) {
            if (IMAGES[i][0] == index) {
                return IMAGES[i];
            }
        }
        return null;
    }

    /**
     * 26 animations: 0 idle, 1 walk, 2 down, 3 jump, 4 fall, 5 hang, 6, 7 death, 8 landing,
     * 9 and 10 hurt, 11 wall kick, 12 dash, 13 roll, 14-23 combo steps, 24 the special's 33
     * pieces, 25 effects (0-8 hit sparks, 9-11 flash, 12-14 item glow, 15-19 popup, 20-22 jump).
     */
    private static void hero(DataGen.Data d) throws IOException {
        d.writeInt(0);
        d.writeByte(26);
        for (int a = 0; a < 24; a++) {
            if (a >= 14) {
                anim(d, a == 23 ? 6 : 3, HERO_ATTACK, -32, HIT_BODY, HERO_REACH, 2);
            } else {
                anim(d, 2, HERO, a == 5 ? -16 : -32, HIT_BODY, NONE, 2);
            }
        }
        anim(d, 33, SPECIAL, -16, NONE, NONE, 1);
        anim(d, 23, EFFECT, -4, NONE, NONE, 1);
    }

    /** Enemies, minions and bosses: 9 animations, 2 is the attack and 3 the summon. */
    private static void fighter(DataGen.Data d, int body, int attack, int[] hit, int[] reach) throws IOException {
        int h = image(body)[2];
        d.writeInt(0);
        d.writeByte(9);
        for (int a = 0; a < 9; a++) {
            if (a == 2) {
                anim(d, 2, attack, -h, hit, reach, 3);
            } else {
                anim(d, a == 4 || a == 5 || a == 6 || a == 8 ? 1 : 2, a == 3 ? attack : body, -h, hit, NONE, 3);
            }
        }
    }

    /** A unit of one part per animation. */
    private static void still(DataGen.Data d, int animations, int img, int drawY, int[] hit) throws IOException {
        d.writeInt(0);
        d.writeByte(animations);
        for (int a = 0; a < animations; a++) {
            anim(d, 1, img, drawY, hit, NONE, 2);
        }
    }

    /** An animation of equal parts, each the whole image, as AnimationPart.load reads them. */
    private static void anim(DataGen.Data d, int parts, int img, int drawY, int[] hit, int[] body, int duration) throws IOException {
        int[] image = image(img);
        d.writeByte(parts);
        for (int p = 0; p < parts; p++) {
            d.writeByte(img);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(image[1]);
            d.writeShort(image[2]);
            d.writeShort(image[4]);
            d.writeShort(drawY);
            d.writeByte(duration);
            for (int i = 0; i < 4; i++) {
                d.writeShort(hit[i]);
            }
            for (int i = 0; i < 4; i++) {
                d.writeShort(body[i]);
            }
        }
    }

    // ----- tilesets and tile sheets -----

    private static final String[] TILESET_IMAGES = {"deco.png", "solid.png", "left.png", "right.png"};
    private static final int[] TILESET_COLOURS = {0xA0A0A0, 0x202020, 0xC040C0, 0x8040FF};

    /** Tileset k (from 0) shows image k % 4 and has attribute k % 4; enough of them for the nulled ids. */
    private static void writeTilesets(int sheet) throws IOException {
        int count = 4;
        for (int i = 0; i < NULLED_TILESETS[sheet].length; i++) {
            count = Math.max(count, NULLED_TILESETS[sheet][i]);
        }
        DataGen.Data d = new DataGen.Data();
        d.writeByte(4);
        d.writeByte(count);
        for (int i = 0; i < 4; i++) {
            d.writeUTF(TILESET_IMAGES[i]);
            DataGen.save("map" + sheet + "-f/" + TILESET_IMAGES[i], DataGen.png(16, 16, TILESET_COLOURS[i]));
        }
        for (int k = 0; k < count; k++) {
            d.writeByte(k % 4);
            d.writeByte(k % 4);
        }
        DataGen.save("title/title-" + sheet + ".bin", d.toByteArray());
    }

    /** The first tileset number (from 1) with this attribute that GameData.tileGroups leaves loaded. */
    private static int tileset(int sheet, int attribute) {
        for (int k = attribute + 1; ; k += 4) {
            boolean nulled = false;
            for (int i = 0; i < NULLED_TILESETS[sheet].length; i++) {
                nulled |= NULLED_TILESETS[sheet][i] == k;
            }
            if (!nulled) {
                return k;
            }
        }
    }

    /** Tile 1 ground, 2 ledge, 3 exit, the rest ground; 4-byte length then the PNG. */
    private static void writeSheet(int sheet) throws IOException {
        int width = SHEET_WIDTH[sheetChapter(sheet)];
        int rows = (SHEET_TILES[sheet] + width - 1) / width;
        BufferedImage image = new BufferedImage(width * 16, rows * 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rows * 16; y++) {
            for (int x = 0; x < width * 16; x++) {
                int tile = y / 16 * width + x / 16 + 1;
                image.setRGB(x, y, tile == LEDGE_TILE ? 0xE0C080 : tile == EXIT_TILE ? 0x80FF80 : SHEET_COLOUR[sheet]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        DataGen.Data d = new DataGen.Data();
        d.writeInt(png.size());
        d.write(png.toByteArray());
        DataGen.save("cell/map" + sheet + "-b.bin", d.toByteArray());
    }

    /**
     * The first chapter whose tileSheetColumns width cuts this sheet (sheet 1 also serves chapter
     * 4, as wide).
     */
    private static int sheetChapter(int sheet) {
        for (int c = 1; c <= 6; c++) {
            if (sheetOf(c) == sheet) {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    // ----- maps -----

    /**
     * The hub, 40 wide: the hero (unit 0) and the six characters (units 1-6) on row 12, and 20
     * deck props (units 7-26) along the floor row. The hero leaves by walking to column 39.
     */
    private static Grid hub(int chapter) {
        Grid g = new Grid(sheetOf(chapter), 40, 14, false);
        g.floor(13, 0, 39);
        g.unit(12, 4, T_HERO);
        for (int i = 0; i < 6; i++) {
            g.unit(12, 8 + 5 * i, T_NPC);
        }
        for (int i = 0; i < 20; i++) {
            g.unit(13, 2 * i, T_PROP);
        }
        for (int row = 10; row <= 12; row++) {
            g.layer(row, 39, DECO);
        }
        return g;
    }

    /**
     * A battle, 48 x 17, drawn for a hero facing right and mirrored otherwise: floor on row 15, the
     * exit at the far end, a 3-high block with ledges at both top corners, a wall-kick wall over
     * head height, a floating solid tile pair, five enemies, a trap, six items and a marker.
     */
    private static Grid battle(int chapter, boolean right) {
        Grid g = new Grid(sheetOf(chapter), 48, 17, !right);
        g.floor(15, 0, 47);
        g.floor(16, 0, 47);
        g.exit(15, 45, 47);
        g.block(24, 29, 12, 14);
        for (int row = 7; row <= 11; row++) {
            g.layer(row, 14, right ? PUSH_LEFT : PUSH_RIGHT);
        }
        g.layer(10, 36, SOLID);
        g.layer(10, 37, SOLID);
        for (int col = 45; col <= 47; col++) {
            g.layer(11, col, DECO);
        }
        g.unit(11, 26, T_ENEMY);
        g.unit(14, 3, T_HERO);
        g.unit(14, 10, T_ENEMY);
        g.unit(14, 19, T_ENEMY);
        g.unit(14, 21, T_TRAP);
        g.unit(14, 34, T_ENEMY);
        g.unit(14, 40, T_ENEMY);
        g.unit(14, 46, T_MARKER);
        g.item(15, 7, 0);
        g.item(15, 12, 8);
        g.item(15, 17, 6);
        g.item(15, 32, 7);
        g.item(15, 38, 9);
        g.item(15, 43, 2);
        return g;
    }

    /**
     * Chapter 1's first battle, 48 x 41 with the floor on row 39 (the hint shows on its columns
     * 20-24, before block A). Units 0-5 stand on the two blocks, 6 is the guide GameScene animates,
     * 7 the hero, who walks to column 9, and 8-10 the three enemies the tutorial toughens.
     */
    private static Grid tutorial() {
        Grid g = new Grid(1, 48, 41, false);
        g.floor(39, 0, 47);
        g.floor(40, 0, 47);
        g.exit(39, 45, 47);
        g.block(25, 30, 36, 38);
        g.block(36, 41, 36, 38);
        for (int row = 31; row <= 35; row++) {
            g.layer(row, 33, PUSH_LEFT);
        }
        g.unit(35, 27, T_ENEMY);
        g.unit(35, 29, T_ENEMY);
        g.unit(35, 38, T_TRAP);
        g.unit(35, 40, T_ENEMY);
        g.item(36, 28, 0);
        g.item(36, 39, 6);
        g.unit(38, 1, T_NPC);
        g.unit(38, 3, T_HERO);
        g.unit(38, 11, T_ENEMY);
        g.unit(38, 14, T_ENEMY);
        g.unit(38, 17, T_ENEMY);
        g.unit(38, 46, T_MARKER);
        g.item(39, 7, 7);
        g.item(39, 22, 9);
        return g;
    }

    /**
     * A boss arena, 24 rows with the floor on row 23 and the exit at the end the hero faces. The
     * minions (units 0 .. minionCounts - 1) wait on a shelf at the top, out of view, until
     * summoned. Units placed before the boss fill its index (bossUnitIndices); the boss stands past
     * the gate column the hero walks to. Where the boss summons, walls at columns WALL and WALL +
     * 25 keep it far enough from the map's edges that the minions, placed up to 14 tiles beside it,
     * stay on the map. Chapter 5's boss floats one row up, 16 px above the hero's floor, with props
     * 9-18 around it, and does not walk.
     */
    private static Grid boss(int chapter) {
        boolean right = facesRight(chapter, chapter == 6 ? 4 : 3);
        boolean walled = chapter != 1 && chapter != 5;
        int left = walled ? WALL[chapter] : 0;
        int end = walled ? left + 25 : 31;
        Grid g = new Grid(sheetOf(chapter), walled ? end + 16 : 32, 24, false);
        g.floor(23, 0, g.width - 1);
        if (walled) {
            for (int row = 0; row <= 22; row++) {
                g.floor(row, left, left);
                g.floor(row, end, end);
            }
        }
        if (right) {
            g.exit(23, end - 3, end - 1);
        } else {
            g.exit(23, left + 1, left + 3);
        }
        g.block(18, 27, 3, 3);
        for (int i = 0; i < BOSS_MINIONS[chapter]; i++) {
            g.unit(2, 19 + i, T_MINION);
        }
        int before = BOSS_UNIT[chapter] - BOSS_MINIONS[chapter];
        if (chapter == 5) {
            g.unit(21, 3, T_HERO);
            g.unit(21, GATE_COLUMN[5] + 7, T_BOSS);
            g.unit(22, 30, T_MARKER);
            for (int i = 0; i < 10; i++) {
                g.unit(23, GATE_COLUMN[5] + 2 + i, T_PROP);
            }
        } else if (right) {
            int hero = Math.max(left + 1, 3);
            g.unit(22, hero, T_HERO);
            for (int i = 1; i < before; i++) {
                g.unit(22, hero + i, T_PROP);
            }
            g.unit(22, GATE_COLUMN[chapter] + 7, T_BOSS);
            g.unit(22, end - 2, T_MARKER);
        } else {
            for (int i = 0; i < before; i++) {
                g.unit(22, 1 + i, T_MARKER);
            }
            g.unit(22, left + 2, T_BOSS);
            g.unit(22, end - 3, T_HERO);
        }
        return g;
    }

    /** One map: collision, unit template, tileset and background tile per cell. */
    private static final class Grid {
        final int sheet, width, height;
        final boolean mirrored;
        final byte[][] collision, unit, layer, tile;
        int units;

        /** Mirrored grids take columns as if facing right and store them from the other end. */
        Grid(int sheet, int width, int height, boolean mirrored) {
            this.sheet = sheet;
            this.width = width;
            this.height = height;
            this.mirrored = mirrored;
            collision = new byte[height][width];
            unit = new byte[height][width];
            layer = new byte[height][width];
            tile = new byte[height][width];
        }

        private int col(int c) {
            return mirrored ? width - 1 - c : c;
        }

        void floor(int row, int from, int to) {
            for (int c = from; c <= to; c++) {
                collision[row][col(c)] = 1;
                tile[row][col(c)] = GROUND;
            }
        }

        void exit(int row, int from, int to) {
            for (int c = from; c <= to; c++) {
                collision[row][col(c)] = EXIT;
                tile[row][col(c)] = EXIT_TILE;
            }
        }

        /** A solid block whose two top corners are ledges (negative), which enemies also turn at. */
        void block(int fromCol, int toCol, int top, int bottom) {
            for (int row = top; row <= bottom; row++) {
                floor(row, fromCol, toCol);
            }
            for (int c = fromCol; c <= toCol; c += toCol - fromCol) {
                collision[top][col(c)] = -1;
                tile[top][col(c)] = LEDGE_TILE;
            }
        }

        void layer(int row, int c, int attribute) {
            layer[row][col(c)] = (byte) tileset(sheet, attribute);
        }

        void unit(int row, int c, int template) {
            unit[row][col(c)] = (byte) template;
            units++;
        }

        void item(int row, int c, int type) {
            int t = 0;
            while (ITEM_TYPES[t] != type) {
                t++;
            }
            unit(row, c, 9 + t);
        }

        /** The layout GameScene.loadMap reads. */
        byte[] bytes() throws IOException {
            DataGen.Data d = new DataGen.Data();
            d.writeLong(0);
            d.writeByte(width);
            d.writeByte(height);
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(units);
            d.writeByte(SHEET_TILES[sheet]);
            for (int i = 0; i < SHEET_TILES[sheet] * 7; i++) {
                d.writeInt(0);
            }
            for (int row = 0; row < height; row++) {
                for (int c = 0; c < width; c++) {
                    d.writeByte(collision[row][c]);
                    d.writeByte(unit[row][c]);
                    d.writeByte(layer[row][c]);
                    d.writeByte(tile[row][c]);
                }
            }
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            return d.toByteArray();
        }
    }
}
