public final class Target {
    static int id;

    static int type;
}
