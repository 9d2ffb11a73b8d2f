/*
 * Holds one short-lived floating chat bubble parsed from a server string: either an icon frame
 * with a number beside it, or a line of text. ChatPanel creates bubbles, counts ttl down in its
 * tick and calls draw with each bubble's row position.
 */
import javax.microedition.lcdui.Image;

final class ChatBubble {

    private String text;
    private int emoticon;
    private int emoticonFrame;
    private int x;
    int ttl;

    // Content is "<emoticon>]<value>", or "-1]<text>" for a plain text bubble
    ChatBubble(ChatPanel pan, String content) {
        // x is measured on the whole content string, prefix included, so the bubble is anchored
        // one content-width left of the canvas edge.
        x = GameCanvas.canvasSize - PathFinder.measureText(content);
        // Content without ']' makes indexOf return -1, and substring(0, -1) then throws.
        int firstIce = content.indexOf(']');
        emoticon = Integer.parseInt(content.substring(0, firstIce));
        if (emoticon != -1) {
            emoticonFrame = Integer.parseInt(content.substring(firstIce + 1));
        } else {
            text = content.substring(firstIce + 1);
        }
        // ChatPanel.tick decrements ttl and removes the bubble once it reaches zero.
        ttl = GameCanvas.scaleToPermille(2);
    }

    static void draw(ChatBubble bubble, int y) {
        if (bubble.emoticon != -1) {
            Image img = GameCanvas.getIconImage(67);
            // The sheet holds 7 equal frames side by side, and emoticon picks the column; for
            // example, emoticon 3 starts at 3 * frameWidth.
            int frameWidth = (img.getWidth() / 7);
            int frameHeight = img.getHeight();
            GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, img, frameWidth * bubble.emoticon, 0, frameWidth, frameHeight, 0, bubble.x - frameWidth - 5, y + frameHeight, 36);
            Image digits = GameCanvas.getIconImage(41);
            // The digit sheet holds 10 equal glyphs; the number is drawn right of the icon and
            // centred against the frame height.
            GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, bubble.emoticonFrame, bubble.x, y + (frameHeight - digits.getHeight()) / 2, digits.getWidth() / 10, 20);
        } else {
            BaseScreen.drawOutlinedText(bubble.text, bubble.x + 5, y, 16777215, 0, 20);
        }
    }
}
