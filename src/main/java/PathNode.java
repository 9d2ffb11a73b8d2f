import java.util.Vector;

public final class PathNode {
    PathNode(PathFinder a0, int a1, Vector a2) {
    }

    static Vector getPath(PathNode a0) {
        return null;
    }

    static int getCost(PathNode a0) {
        return 0;
    }

    static void setCost(PathNode a0, int a1) {
    }

    static void setPath(PathNode a0, Vector a1) {
    }
}
