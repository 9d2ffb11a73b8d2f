/*
 * Two shared system fonts: a small plain one and a medium bold one.
 */
import javax.microedition.lcdui.Font;

public interface AppResources {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
}
