/** The animations the loader reads in before the world opens. */
public final class AnimationList {
    static final int[] ids = {3030, 6003};
}
