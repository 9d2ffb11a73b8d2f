// Part of the game server stand-in (see GameServer): the floors the world port serves, and the
// packets that describe one to the client: 2200 map header, 2201 world data, 2303 exits. The
// tiles here are the tiles of the client's jar maps src/main/resources/map/<floor>.bin (tileset
// src/main/resources/tile/1.bin): change one and the other must be made again to match.

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The floors: for each its name, its cells (rows of tile letters, see TILES), the cell the hero
 * enters on, the exits, the NPCs and the monsters. A cell is row * cols + col; its pixel
 * position, where an actor stands, is (col * 16 + 8, row * 16 + 16).
 *
 * <pre>
 * out.add(WorldMaps.mapHeader(10001, WorldMaps.floor(10001).spawnCell));   // 2200
 * out.add(WorldMaps.worldData(10001));                                      // 2201 sub 0
 * out.add(WorldMaps.worldReady());                                          // 2201 sub 1
 * out.add(WorldMaps.exits(10001));                                          // 2303
 * </pre>
 */
final class WorldMaps {
    /** Tile letters; a letter's index is its tile in the client's tileset 1:
     *  grass, path, stone wall, water, tree, exit, house. */
    static final String TILES = ".:#~TEH";
    /** The letters of the cells no one can enter (bit 31 of the cell in the map file). */
    static final String BLOCKED = "#~TH";
    /** The client's cell size in pixels (TileMap.unitSize). */
    static final int UNIT = 16;
    /** The floor a new character starts on. */
    static final int FIRST_FLOOR = 10001;

    /** A cell that takes whoever steps on it to a cell of another floor. */
    static final class Exit {
        final int cell;
        final int targetFloor;
        private final int targetCol;
        private final int targetRow;

        Exit(int cell, int targetFloor, int targetCol, int targetRow) {
            this.cell = cell;
            this.targetFloor = targetFloor;
            this.targetCol = targetCol;
            this.targetRow = targetRow;
        }

        /** The cell one arrives on, on the target floor. */
        int targetCell() {
            return floor(targetFloor).cell(targetCol, targetRow);
        }
    }

    /** An NPC; sprite n is the client's animation 5000 + n. */
    static final class Npc {
        final int id;
        final String name;
        final int cell;
        final int sprite;
        final int width;
        final int height;

        Npc(int id, String name, int cell, int sprite, int width, int height) {
            this.id = id;
            this.name = name;
            this.cell = cell;
            this.sprite = sprite;
            this.width = width;
            this.height = height;
        }
    }

    /** A monster type and the cells its monsters stand on; sprite n is the client's animation 4000 + n. */
    static final class MonsterType {
        final int id;
        final String name;
        final int level;
        final int value;
        final int width;
        final int height;
        final int sprite;
        final int[] cells;

        MonsterType(int id, String name, int level, int value, int width, int height, int sprite, int... cells) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.value = value;
            this.width = width;
            this.height = height;
            this.sprite = sprite;
            this.cells = cells;
        }
    }

    static final class Floor {
        final int id;
        final String name;
        final String[] rows;
        final int spawnCell;
        final List<Exit> exits = new ArrayList<>();
        final List<Npc> npcs = new ArrayList<>();
        final List<MonsterType> monsters = new ArrayList<>();

        Floor(int id, String name, int spawnCol, int spawnRow, String... rows) {
            this.id = id;
            this.name = name;
            this.rows = rows;
            this.spawnCell = cell(spawnCol, spawnRow);
        }

        int cols() {
            return rows[0].length();
        }

        int rowCount() {
            return rows.length;
        }

        int cell(int col, int row) {
            return row * cols() + col;
        }

        /** The tile letter of a cell; a wall outside the floor. */
        char tile(int cell) {
            return cell < 0 || cell >= cols() * rowCount() ? '#' : rows[cell / cols()].charAt(cell % cols());
        }

        boolean blocked(int cell) {
            return BLOCKED.indexOf(tile(cell)) >= 0;
        }

        /** The exit on a cell; null when there is none. */
        Exit exitAt(int cell) {
            for (Exit e : exits) {
                if (e.cell == cell) {
                    return e;
                }
            }
            return null;
        }

        private Floor exit(int col, int row, int targetFloor, int targetCol, int targetRow) {
            exits.add(new Exit(cell(col, row), targetFloor, targetCol, targetRow));
            return this;
        }

        private Floor npc(int id, String name, int col, int row, int sprite) {
            npcs.add(new Npc(id, name, cell(col, row), sprite, 24, 40));
            return this;
        }

        private Floor monsters(int id, String name, int level, int value, int sprite, int[][] colRows) {
            int[] cells = new int[colRows.length];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = cell(colRows[i][0], colRows[i][1]);
            }
            monsters.add(new MonsterType(id, name, level, value, 24, 24, sprite, cells));
            return this;
        }
    }

    private static final Map<Integer, Floor> FLOORS = new LinkedHashMap<>();

    static {
        add(new Floor(10001, "Деревня", 15, 15,
                "##############################",
                "#.............:..............#",
                "#.............:..............#",
                "#...........T.:..............#",
                "#....~~~......:...HHHHH......#",
                "#..~~~~~~~....:...HHHHH......#",
                "#..~~~~~~~....:...HHHHH......#",
                "#..~~~~~~~....:..............#",
                "#....~~~......:..............#",
                "#.............:..........T...#",
                "#.............:..............#",
                "#.............:.....T........#",
                "#.............:..............#",
                "#.............:..............#",
                "#.............:..............#",
                "#::::::::::::::::::::::::::::E",
                "#.............:..............#",
                "#.............:..............#",
                "#.............:..............#",
                "#.............:..............#",
                "#...HHHHH.....:..............#",
                "#...HHHHH.....:..............#",
                "#...HHHHH.....:.....T........#",
                "#.............:........T..T..#",
                "#.............:......T.......#",
                "#.............:..........T...#",
                "#.........T...:....T.........#",
                "#.............:..............#",
                "#.............:..............#",
                "##############################")
                .exit(29, 15, 10002, 1, 15)
                .npc(1, "Староста", 20, 7, 1)
                .npc(2, "Торговец", 6, 19, 1)
                .monsters(1, "Слизень", 1, 10, 1, new int[][] {{24, 11}, {26, 12}, {8, 25}, {22, 18}}));
        add(new Floor(10002, "Лес", 1, 15,
                "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT",
                "T.T..........T..........T~...T",
                "T...T..........T.........~T..T",
                "T.....T..........T.......~..TT",
                "T.......T..........T.....~...T",
                "T.........T.........::::::::.T",
                "TT..........T.......:..T.~...T",
                "T..T..........T.....:....~...T",
                "T....T..........T...:....~.T.T",
                "T......T..........T.:....~...T",
                "T........T..........:....~...T",
                "T..........T........:.T..~...T",
                "T............T......:...T~...T",
                "T..............T....:....~T..T",
                "T.....T..........T..:....~..TT",
                "E::::::::::::::::::::....~...T",
                "T.........T..........T...~...T",
                "TT..........T..........T.~...T",
                "T..T.....................~...T",
                "T........................~.T.T",
                "T........................~...T",
                "T........................~...T",
                "T........................~...T",
                "T.T.....................T~...T",
                "T...T....................~T..T",
                "T........................~..TT",
                "T........................~...T",
                "T.........T..........T...~...T",
                "TT..........T..........T.~...T",
                "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT")
                .exit(0, 15, 10001, 28, 15)
                .npc(3, "Лесник", 3, 14, 1)
                .monsters(2, "Волк", 3, 25, 1, new int[][] {{8, 20}, {14, 22}, {20, 24}, {11, 25}, {17, 19}}));
    }

    private static void add(Floor floor) {
        FLOORS.put(floor.id, floor);
    }

    /** The floor with this id; null when the stand-in has none. */
    static Floor floor(int id) {
        return FLOORS.get(id);
    }

    static Collection<Floor> floors() {
        return Collections.unmodifiableCollection(FLOORS.values());
    }

    private static Floor served(int id) {
        Floor floor = floor(id);
        if (floor == null) {
            throw new IllegalArgumentException("no floor " + id);
        }
        return floor;
    }

    /**
     * Map header 2200, read by ServerLoader.runStep case 1: the client loads the jar map
     * "/map/<floor>.bin" and puts the hero on spawnCell when the world data (2201 sub 0) comes.
     */
    static GameServer.Out mapHeader(int floorId, int spawnCell) {
        Floor floor = served(floorId);
        return new GameServer.Out(2200)
                .i32(floor.id)
                .utf(floor.name)            // banner text (BaseScreen.parseText)
                .u8(0)                      // GameCanvas.defaultMode
                .i64(System.currentTimeMillis())
                .i16(0)                     // gridModel.spare
                .u8(0)                      // skipped
                .u8(1)                      // gridModel.loaded
                .i16(spawnCell)             // gridModel.tileCount
                .u8(0)                      // gridModel.mode
                .utf(floor.name);
    }

    /**
     * World data 2201 sub 0, read by ServerLoader.readWorld: the monster types, the monsters,
     * the NPCs and no object states. A monster type's animation number goes in the byte the
     * client reads as its speed (Monster.spawn takes 4000 + it as the animation); its last
     * byte is 0 (1 would hide the monsters).
     */
    static GameServer.Out worldData(int floorId) {
        Floor floor = served(floorId);
        GameServer.Out out = new GameServer.Out(2201).u8(0);
        out.u8(floor.monsters.size());
        int monsterCount = 0;
        for (MonsterType type : floor.monsters) {
            out.i16(type.id)
                    .u8(type.sprite)
                    .utf(type.name)
                    .i16(type.level)
                    .i32(type.value)
                    .u8(0)                  // type
                    .u8(0)                  // flags
                    .i16(type.width)
                    .i16(type.height)
                    .u8(0)                  // group
                    .u8(0);                 // 1 = not drawn
            monsterCount += type.cells.length;
        }
        out.u8(monsterCount);
        for (MonsterType type : floor.monsters) {
            for (int cell : type.cells) {
                int x = cell % floor.cols() * UNIT + UNIT / 2;
                int y = cell / floor.cols() * UNIT + UNIT;
                out.i16(type.id).i32(x | y << 12);      // facing 0 in bits 24-31
            }
        }
        out.u8(floor.npcs.size());
        for (Npc npc : floor.npcs) {
            out.i16(npc.id)
                    .utf(npc.name)
                    .u8(0)
                    .u8(0)
                    .i16(npc.cell)
                    .u8(npc.width)
                    .u8(npc.height)
                    .u8(npc.sprite)
                    .u8(0)                  // 1 = hidden
                    .u8(0);                 // sequence of its animation
        }
        return out.u8(0);                   // object states
    }

    /** World data 2201 sub 1: the floor is complete (the client may then ask 4200 for a background). */
    static GameServer.Out worldReady() {
        return new GameServer.Out(2201).u8(1);
    }

    /** Exits 2303, read by ServerMessageHandler.readExits: cell, target floor, type, name, level. */
    static GameServer.Out exits(int floorId) {
        Floor floor = served(floorId);
        GameServer.Out out = new GameServer.Out(2303).i32(floor.id).u8(floor.exits.size());
        for (Exit exit : floor.exits) {
            Floor target = floor(exit.targetFloor);
            out.i16(exit.cell)
                    .i16(exit.targetFloor)
                    .u8(0)
                    .utf(target != null ? target.name : "")
                    .u8(0);
        }
        return out;
    }
}
