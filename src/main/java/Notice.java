/** A notice of the server (4300, channel 3, kind 38): it shows in the info window. */
public final class Notice {
    Notice(String title, String text) {
        GameCanvas.instance.showView(title, text);
    }
}
