/**
 * Holds the view size in pixels: 240 wide, 320 high.
 */
public interface ScreenConstants {
    int VIEW_WIDTH = 240;

    int VIEW_HEIGHT = 320;
}
