import javax.microedition.lcdui.Image;

/** Where the client's data files lie in the jar. */
public final class Resources {
    static final String mapPrefix = "/map";
    static final String mapSuffix = "/tile";
    static final String backgroundPrefix = "/img/b";

    static final Image effectFrame = GameCanvas.getIconImage(60);
}
