public final class GridPoint {
    GridPoint(int a0, int a1) {
    }

    byte x;

    byte y;

    void set(int a0, int a1) {
    }
}
