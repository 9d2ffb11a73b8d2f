/*
 * Makes the shared font from AppResources available to implementers as a constant.
 */
import javax.microedition.lcdui.Font;

public interface UiConstants {
    Font textFont = AppResources.font;
}
