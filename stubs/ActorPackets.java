/**
 * Part of the game server stand-in (see GameServer): builds the packets about the hero, the other
 * players and the monsters, in exactly the layouts the client's readers read (Hero, ChatEntry,
 * Player, Actor and ServerMessageHandler in src/main/java). Each method returns the packet; the
 * caller adds it to its reply.
 *
 * Units: x, y of 2401, 2302 and 2301 are 1/16 tile (the client's 2204 sends the same), which are
 * pixels while the client's tiles are 16 pixels; 2307/5 is in pixels. Directions: 0 right,
 * 1 down, 2 left, 3 up. Equipment looks: 5 bytes (missing ones are 0).
 */
final class ActorPackets {

    static final int EQUIP_SLOTS = 5;

    private ActorPackets() {
    }

    /**
     * 2104, entering the world with a character: utf session, then the hero (Hero.readPlayer):
     * i32 playerId, utf name, u8 style (0 male, 1 female), u8 job, u8 level, i32 hp, i32 maxHp, 5 x u8 equipment looks,
     * i32 mp, i32 maxMp, i32 exp, i32 maxExp.
     */
    static GameServer.Out enterWorld(String session, int playerId, String name, int style, int job, int level,
            int hp, int maxHp, int mp, int maxMp, int exp, int maxExp, int[] equipment) {
        GameServer.Out out = new GameServer.Out(2104).utf(session).i32(playerId);
        player(out, name, style, job, level, hp, maxHp, equipment);
        return out.i32(mp).i32(maxMp).i32(exp).i32(maxExp);
    }

    /**
     * 2401, a player appears: i32 id, then (ChatEntry.readPlayer) utf name, u8 style (0 male, 1 female), u8 job, u8 level,
     * i32 hp, i32 maxHp, 5 x u8 equipment looks, i16 x, i16 y, u8 direction.
     */
    static GameServer.Out playerAppears(int playerId, String name, int style, int job, int level, int hp, int maxHp,
            int[] equipment, int x, int y, int direction) {
        GameServer.Out out = new GameServer.Out(2401).i32(playerId);
        player(out, name, style, job, level, hp, maxHp, equipment);
        return out.i16(x).i16(y).u8(direction);
    }

    /** The block Player.readPlayer reads, shared by 2104 and 2401. */
    private static void player(GameServer.Out out, String name, int style, int job, int level, int hp, int maxHp,
            int[] equipment) {
        out.utf(name).u8(style).u8(job).u8(level).i32(hp).i32(maxHp);
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            out.u8(equipment != null && i < equipment.length ? equipment[i] : 0);
        }
    }

    /** 2402, a player leaves: i32 id. */
    static GameServer.Out playerLeaves(int playerId) {
        return new GameServer.Out(2402).i32(playerId);
    }

    /**
     * 2302, the poses of the players on a floor: i32 floor, u8 n, n x {i32 id, i32 pose, i64 tick, i32 hp},
     * pose = x (bits 0-11) | y (bits 12-23) | direction (bits 24-31). The client takes every player it knows
     * and that is not listed as out of sight, so list them all.
     */
    static GameServer.Out poses(int floor, int[] ids, int[] xs, int[] ys, int[] directions, long[] ticks, int[] hps) {
        GameServer.Out out = new GameServer.Out(2302).i32(floor).u8(ids.length);
        for (int i = 0; i < ids.length; i++) {
            int pose = xs[i] & 0xFFF | (ys[i] & 0xFFF) << 12 | (directions[i] & 0xFF) << 24;
            out.i32(ids[i]).i32(pose).i64(ticks[i]).i32(hps[i]);
        }
        return out;
    }

    /** 2307/0, the hero's vitals (Hero.readVitals): i32 hp, i32 maxHp, i32 mp, i32 maxMp, i32 maxExp. */
    static GameServer.Out heroVitals(int hp, int maxHp, int mp, int maxMp, int maxExp) {
        return new GameServer.Out(2307).u8(0).i32(hp).i32(maxHp).i32(mp).i32(maxMp).i32(maxExp);
    }

    /** 2307/4, the hero's experience: i32 exp. */
    static GameServer.Out heroExp(int exp) {
        return new GameServer.Out(2307).u8(4).i32(exp);
    }

    /** 2307/5, the hero is put at x, y (pixels): i16 x, i16 y. */
    static GameServer.Out heroPosition(int x, int y) {
        return new GameServer.Out(2307).u8(5).i16(x).i16(y);
    }

    /**
     * 2307/8: u8 hp %, u8 mp % (of maxHp, maxMp), u8 mount (0 on foot), u8 mount layer.
     */
    static GameServer.Out heroHpMp(int hpPercent, int mpPercent, int mount, int mountLayer) {
        return new GameServer.Out(2307).u8(8).u8(hpPercent).u8(mpPercent).u8(mount).u8(mountLayer);
    }

    /** 2307/14, the hero's level: u8 level. */
    static GameServer.Out heroLevel(int level) {
        return new GameServer.Out(2307).u8(14).u8(level);
    }

    /** 2307/15: the hero's look changed (after 2307/9), the client builds it again. */
    static GameServer.Out heroRefresh() {
        return new GameServer.Out(2307).u8(15);
    }

    /** 2307/16, the items of the bag (Hero.readBag): u8 n, n x {i16 itemId, i16 count, utf name}. */
    static GameServer.Out heroItems(int[] itemIds, int[] counts) {
        GameServer.Out out = new GameServer.Out(2307).u8(16).u8(itemIds.length);
        for (int i = 0; i < itemIds.length; i++) {
            out.i16(itemIds[i]).i16(counts[i]).utf(ItemServer.name(itemIds[i]));
        }
        return out;
    }

    /** 3004 (also 3007, 3016: same layout, Hero.readState): i32 state bits, i32 progress, i32 progressMax. */
    static GameServer.Out heroState(int id, int stateBits, int progress, int progressMax) {
        return new GameServer.Out(id).i32(stateBits).i32(progress).i32(progressMax);
    }

    /** 2300, the hero in a fight (Player.readUpdate): i32 hp, i32 mp. */
    static GameServer.Out heroUpdate(int hp, int mp) {
        return new GameServer.Out(2300).i32(hp).i32(mp);
    }

    /** 2502 for another player: u8 kind 1, i32 id, i32 hp, i32 mp (Player.readUpdate). */
    static GameServer.Out playerUpdate(int playerId, int hp, int mp) {
        return new GameServer.Out(2502).u8(1).i32(playerId).i32(hp).i32(mp);
    }

    /**
     * 2502 for a monster: u8 kind 2, i32 slot, then (Actor.readUpdate) i32 target (the player it attacks,
     * 0 none), i32 hp, i32 maxHp, bool attacking, i16 delay (frames to its next strike). A monster is drawn
     * only once it has hp: send this for every spawn of 2201 after the map is read.
     */
    static GameServer.Out monsterUpdate(int slot, int target, int hp, int maxHp, boolean attacking, int delay) {
        return new GameServer.Out(2502).u8(2).i32(slot).i32(target).i32(hp).i32(maxHp).bool(attacking).i16(delay);
    }

    /**
     * 2503, an action: u8 kind (0 the hero, 1 a player, else a monster), i32 id, u8 action (1 attack,
     * 2 cast, 3 hurt, 5 die; 6 none), i16 frames it lasts (0 a default), i16 effect animation (0 none).
     */
    static GameServer.Out action(int kind, int id, int action, int frames, int effect) {
        return new GameServer.Out(2503).u8(kind).i32(id).u8(action).i16(frames).i16(effect);
    }

    /**
     * 2301, a monster walks (Actor.setTarget): i16 slot (bit 15 set: hidden), i32 x, i32 y (1/16 tile;
     * it walks along x, y is taken at once), u8 speed (unused), utf nickname, u8 state (1 hidden).
     */
    static GameServer.Out monsterMove(int slot, boolean hidden, int x, int y, int speed, String nickname, int state) {
        return new GameServer.Out(2301).i16(slot & 127 | (hidden ? 0x8000 : 0)).i32(x).i32(y).u8(speed)
                .utf(nickname).u8(state);
    }
}
