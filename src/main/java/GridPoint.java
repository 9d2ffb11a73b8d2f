/** A cell of PathFinder's search; equal cells are one key of its visited table. */
public final class GridPoint {

    byte x;

    byte y;

    GridPoint(int x, int y) {
        set(x, y);
    }

    final void set(int x, int y) {
        this.x = (byte) x;
        this.y = (byte) y;
    }

    public final boolean equals(Object other) {
        if (!(other instanceof GridPoint)) {
            return false;
        }
        GridPoint point = (GridPoint) other;
        return point.x == this.x && point.y == this.y;
    }

    public final int hashCode() {
        return (this.x & 0xFF) << 8 | this.y & 0xFF;
    }
}
