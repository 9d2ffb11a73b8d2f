import java.util.Vector;

/** An open node of PathFinder's search: the cells from the start (GridPoint) and their cost. */
public final class PathNode {

    private int cost;

    private Vector path;

    PathNode(PathFinder finder, int cost, Vector path) {
        this.cost = cost;
        this.path = path;
    }

    static Vector getPath(PathNode node) {
        return node.path;
    }

    static int getCost(PathNode node) {
        return node.cost;
    }

    static void setCost(PathNode node, int cost) {
        node.cost = cost;
    }

    static void setPath(PathNode node, Vector path) {
        node.path = path;
    }
}
