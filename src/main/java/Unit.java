/**
 * A monster as the minimap draws it (MenuScreen.drawMiniMap reads Unit.all): copies of the values
 * of Monster.monsters, made again each frame by refresh() (called from Hero.draw).
 */
public final class Unit {

    static Unit[] all;

    // Monster.state: 1 hidden
    int status;

    boolean visible;

    // hp
    int health;

    // worldX, worldY
    int posX;

    int posY;

    /** Copies the monsters of the map into all. */
    static void refresh() {
        Monster[] monsters = Monster.monsters;
        if (monsters == null) {
            all = null;
            return;
        }
        if (all == null || all.length != monsters.length) {
            all = new Unit[monsters.length];
        }
        for (int i = 0; i < monsters.length; i++) {
            Monster monster = monsters[i];
            if (monster == null) {
                all[i] = null;
                continue;
            }
            Unit unit = all[i];
            if (unit == null) {
                unit = new Unit();
                all[i] = unit;
            }
            unit.status = monster.state;
            unit.visible = monster.visible;
            unit.health = monster.hp;
            unit.posX = monster.worldX;
            unit.posY = monster.worldY;
        }
    }
}
