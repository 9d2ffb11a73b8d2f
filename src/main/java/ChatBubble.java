import javax.microedition.lcdui.Image;

final class ChatBubble {

    private String text;
    private int emoticon;
    private int emoticonFrame;
    private int x;
    int ttl;

    // Content is "<emoticon>]<value>", or "-1]<text>" for a plain text bubble
    ChatBubble(ChatPanel pan, String content) {
        x = GameCanvas.canvasSize - PathFinder.measureText(content);
        int firstIce = content.indexOf(']');
        emoticon = Integer.parseInt(content.substring(0, firstIce));
        if (emoticon != -1) {
            emoticonFrame = Integer.parseInt(content.substring(firstIce + 1));
        } else {
            text = content.substring(firstIce + 1);
        }
        ttl = GameCanvas.scaleToPermille(2);
    }

    static void draw(ChatBubble bb, int baseTemp) {
        int textLen = bb.x;
        String spriteLeft = bb.text;
        if (bb.emoticon != -1) {
            Image img = GameCanvas.getIconImage(67);
            int spriteFrameH = (img.getWidth() / 7);
            int locx = img.getHeight();
            GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, img, spriteFrameH * bb.emoticon, 0, spriteFrameH, locx, 0, textLen - spriteFrameH - 5, baseTemp + locx, 36);
            Image sprImg = GameCanvas.getIconImage(41);
            int anchor = 20;
            GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, sprImg, bb.emoticonFrame, textLen, baseTemp + (locx - sprImg.getHeight()) / 2, sprImg.getWidth() / 10, anchor);
        } else {
            MenuScreen gotoMenu = GameCanvas.instance.dataManager;
            BaseScreen.drawOutlinedText(spriteLeft, textLen + 5, baseTemp, 16777215, 0, 20);
        }
    }
}
