/*
 * Builds one entry of the chat history. The content is prefixed with a channel label, a bracketed
 * type tag and the sender name, then word-wrapped into display lines. Links found while wrapping
 * become parallel action labels and codes, and a closing exit entry is added after them. A type-1
 * message whose sender id differs from GameCanvas.animationPlayer.spriteImage starts the panel's
 * flash timer.
 */
import java.util.Vector;

final class ChatMessage {

    byte type;
    int senderId;
    String[] lines;
    String[] actions;
    String[] actionCodes;

    ChatMessage(ChatPanel pan, byte msgType, int fromId, String fromName, String content) {
        type = msgType;
        senderId = fromId;
        int firstIce;
        String bareName = fromName;
        if ((firstIce = bareName.indexOf("Вы")) != -1 && firstIce + 2 < bareName.length()) {
            bareName = bareName.substring(firstIce + 2, bareName.length() - 1);
        } else if ((firstIce = bareName.indexOf("Вы")) != -1) {
            bareName = bareName.substring(0, firstIce);
        }
        if (type == 1 && GameCanvas.animationPlayer.spriteImage != senderId) {
            ChatPanel.setFlashTimer(pan, (short) GameCanvas.scaleToPermille(10));
        }
        Vector caret = new Vector();
        // Wrapping runs between applyFontSize(false) and applyFontSize(true), so line widths are
        // measured under that font setting.
        GameCanvas.applyFontSize(false);
        String rawMsg = new StringBuffer().append(BaseScreen.getLabel(ChatPanel.typeToCode(msgType))).append("[").append(typeLabel()).append("]").append(fromName).append(":").append(content).toString();
        int wrapW = BaseScreen.wrapWidth;
        byte style = GameCanvas.textStyle;
        // Each link found is added to caret as a String[] of {label, code}, as read back in the
        // loop below.
        lines = PathFinder.wrapTextWithLinks(rawMsg, wrapW, caret);
        GameCanvas.applyFontSize(true);
        // Embedded links become a selectable action list ending with an exit entry
        if (caret.size() > 0) {
            actions = new String[caret.size() + 1];
            actionCodes = new String[caret.size() + 1];
            for (int i = 0; i < caret.size(); i++) {
                String[] linkParts = (String[]) caret.elementAt(i);
                actions[i] = linkParts[0];
                actionCodes[i] = linkParts[1];
            }
            actions[caret.size()] = new StringBuffer().append(BaseScreen.getLabel(0)).append("Выход").toString();
            // Code "0" marks the exit entry; ChatPanel.onSelect never sends the last choice.
            actionCodes[caret.size()] = "0";
        }
    }

    /**
     * The type's index in MESSAGE_TYPES picks its name; for example, type 6 is index 4. A type not
     * in the table gets an empty tag.
     */
    private String typeLabel() {
        for (int i = 0; i < ChatPanel.MESSAGE_TYPES.length; i++) {
            if (ChatPanel.MESSAGE_TYPES[i] == type) {
                return GameStrings.typeNames[i];
            }
        }
        return "";
    }
}
