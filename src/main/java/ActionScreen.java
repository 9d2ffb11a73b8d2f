/*
 * Builds and handles the LCDUI input forms the game uses for text entry: registration, login,
 * password changes, chat, searches, mail editing, filters, amounts, auction listings and payment
 * choices. showMode(mode) stores a mode number, builds a fresh Form in the shared static form and
 * in the field and choice members, attaches this object as listener and puts the form on screen.
 * When a command is pressed, commandAction switches on the same stored mode and validates the
 * entered text. On failure it shows a warning Alert and leaves the form open. On success it sends
 * the data through GameCanvas.sender, updates session or Settings state and returns to the game
 * canvas. The field and choice members are reused across modes, so commandAction must read only
 * the members built by the last showMode call.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Holds one GameCanvas and the widgets of whichever form is current, so one instance can serve
 * every mode in turn. Implementing CommandListener lets each built form route its commands back to
 * commandAction. The GameStrings tables it reads supply all labels and error messages.
 */
public final class ActionScreen implements AppResources, GameStrings, CommandListener
{
    // Characters that may not appear in names or messages sent to the server
    private static String[] forbiddenChars = { "&", "%", "|", "#", "^", "/", "\\", ":", "{", "}", " " };

    /**
     * Written by showMode and read by commandAction to choose validation and action. The case
     * numbers of the two switches must agree: values run from 0 to 44 with gaps.
     */
    private byte mode;

    /**
     * Recreated by each showMode call. commandAction compares the incoming Command by identity, so
     * only the instances from the latest build are recognised.
     */
    private Command okCommand;
    private Command backCommand;
    /**
     * optionCommand is added by modes 4 and 9, altCommand by modes 4 and 38, and saveCommand by
     * mode 4 only.
     */
    private Command optionCommand;
    private Command altCommand;
    private Command saveCommand;

    /**
     * Static and public so other code can reach the form being shown. commandAction ignores events
     * from any Displayable other than this one.
     */
    public static Form form;

    /**
     * Each mode gives these fields its own meaning. For example, in mode 2 extraField must equal
     * tertiaryField and must differ from secondaryField, while primaryField is the account name.
     */
    TextField primaryField;
    TextField secondaryField;
    TextField tertiaryField;
    TextField extraField;

    /**
     * Built per mode as popup, exclusive or multiple lists. commandAction reads their selected
     * indices or strings, so a mode must build every ChoiceGroup its submit case reads.
     */
    ChoiceGroup primaryChoice;
    ChoiceGroup secondaryChoice;
    ChoiceGroup thirdChoice;
    ChoiceGroup fourthChoice;
    ChoiceGroup fifthChoice;

    /**
     * Canvas that the forms return to. commandAction writes results into its fields (labels,
     * quantity, lastMessage, chatPanel buffers) and calls its state methods such as resetState and
     * setStateAndReset.
     */
    private GameCanvas session;

    /**
     * Stores the canvas only. No form exists until showMode is first called.
     */
    public ActionScreen(GameCanvas session) {
        this.session = session;
    }

    /**
     * Dispatches on which command fired. OK validates and submits according to mode, back restores
     * a game state, and save, option and alt are extra actions of the chat and auction forms.
     * Events from a displayable other than the current form fall through every branch and do
     * nothing.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (disp == form) {
            if (cmd == okCommand) {
                int i;
                // Cases that return handle their own navigation. Cases that break fall through to
                // the shared tail after the switch, which starts ServerLoader with menuAction and
                // shows the canvas.
                switch (mode) {
                    case 0:
                        // Registration. The account name is checked for forbidden characters, then
                        // for a trimmed length of 6 to 16. The password is checked for length, for
                        // equality with its repeat, and for letters and digits only. The first
                        // failing check shows its own registerErrors message and keeps the form
                        // open.
                        for (i = 0; i < forbiddenChars.length; i++) {
                            if (primaryField.getString().trim().indexOf(forbiddenChars[i]) != -1) {
                                showError(GameStrings.registerErrors[1]);
                                return;
                            }
                        }
                        // Worked case: 'abc12' is 5 characters and fails with registerErrors[2]. '
                        // abcdef ' passes because it trims to 6.
                        if (primaryField.getString().trim().length() < 6 || primaryField.getString().trim().length() > 16) {
                            showError(GameStrings.registerErrors[2]);
                            return;
                        }
                        if (secondaryField.getString().trim().length() < 6 || secondaryField.getString().trim().length() > 16) {
                            showError(GameStrings.registerErrors[3]);
                            return;
                        }
                        if (!secondaryField.getString().trim().equals(tertiaryField.getString().trim())) {
                            showError(GameStrings.registerErrors[4]);
                            return;
                        }
                        // The password and its repeat have just been found equal after trimming,
                        // so both isValidName calls give the same result. Underscore is not
                        // accepted in either.
                        if (!isValidName(secondaryField.getString().trim(), false) || !isValidName(tertiaryField.getString().trim(), false)) {
                            showError(GameStrings.registerErrors[5]);
                            return;
                        }
                        GameCanvas.sender.sendRegistration();
                        break;
                    // Login. The password must be letters and digits, or registerErrors[5] is
                    // shown. If either field has fewer than 2 characters, the press is ignored
                    // with no message.
                    case 1:
                        if (!isValidName(secondaryField.getString().trim(), false)) {
                            showError(GameStrings.registerErrors[5]);
                            return;
                        }
                        if (primaryField.getString().trim().length() < 2 || secondaryField.getString().trim().length() < 2) {
                            return;
                        }
                        // The canvas is shown and the scene flagged as changed before the
                        // credentials are stored and the loader is started. The case returns, so
                        // the shared tail is skipped.
                        GameCanvas.showCanvas(session);
                        GameCanvas.sceneChanged = true;
                        Settings.userName = primaryField.getString().trim();
                        Settings.password = secondaryField.getString().trim();
                        // showMode built secondaryChoice under this same condition, so the server
                        // index is read only when the choice list exists on the form.
                        if (GameCanvas.configNames != null && GameCanvas.configNames.length > 0) {
                            Settings.serverIndex = (byte) secondaryChoice.getSelectedIndex();
                        }
                        // Index 0 of the multiple-choice group is the single checkbox that
                        // showMode appended. Its state becomes savePassword, which decides whether
                        // mode 1 pre-fills the password next time.
                        Settings.savePassword = primaryChoice.isSelected(0);
                        ServerLoader.start2(true, (byte) 3, true, true, null);
                        return;
                    // Change password. The old password, the new one and its repeat must each be 6
                    // to 16 characters. The new one must match its repeat and differ from the old
                    // one. All three must be letters and digits, and the account name may also
                    // contain underscores.
                    case 2:
                        if (secondaryField.getString().trim().length() < 6 || tertiaryField.getString().trim().length() < 6 || extraField.getString().trim().length() < 6
                                || extraField.getString().trim().length() > 16 || secondaryField.getString().trim().length() > 16 || tertiaryField.getString().trim().length() > 16) {
                            showError(GameStrings.registerErrors[3]);
                            return;
                        }
                        if (!extraField.getString().trim().equals(tertiaryField.getString().trim())) {
                            showError(GameStrings.registerErrors[4]);
                            return;
                        }
                        // Worked case: old 'abc123' with new and repeat both 'abc123' passes the
                        // match check, but fails here with registerErrors[6].
                        if (extraField.getString().trim().equals(secondaryField.getString().trim())) {
                            showError(GameStrings.registerErrors[6]);
                            return;
                        }
                        if (!isValidName(secondaryField.getString().trim(), false) || !isValidName(tertiaryField.getString().trim(), false)
                                || !isValidName(extraField.getString().trim(), false)) {
                            showError(GameStrings.registerErrors[5]);
                            return;
                        }
                        // The account name is the only field checked with allowUnderscore set, so
                        // 'user_1' passes here but would fail the password rule.
                        if (!isValidName(primaryField.getString().trim(), true)) {
                            showError(GameStrings.registerErrors[7]);
                            return;
                        }
                        GameCanvas.sender.sendPasswordChange();
                        break;
                    // Character creation. The name is stored in session.lastMessage before the
                    // forbidden-character scan. A rejected name therefore still remains in
                    // lastMessage after the warning.
                    case 3:
                        session.lastMessage = primaryField.getString().trim();
                        for (i = 0; i < forbiddenChars.length; i++) {
                            if (session.lastMessage.indexOf(forbiddenChars[i]) != -1) {
                                showError(GameStrings.inputErrors[0]);
                                return;
                            }
                        }
                        GameCanvas.sender.sendCreateCharacter();
                        // Any exception from the loader is swallowed, so the canvas is shown even
                        // if the start fails. The case returns and skips the shared tail.
                        try {
                            ServerLoader.start2(false, (byte) -1, false, true, null);
                        } catch (Exception ignored) { }
                        GameCanvas.showCanvas(session);
                        return;
                    // Chat send. Empty text is rejected with chatStrings[9]. When inputMode is 1
                    // the form had no channel list, so the mode is kept. Otherwise the selected
                    // row is mapped through channelIds; for example, row 2 sets inputMode to
                    // channelIds[2].
                    case 4:
                        if (primaryField.getString().trim().length() == 0) {
                            showError(GameStrings.chatStrings[9]);
                            return;
                        }
                        if (session.chatPanel.inputMode != 1) {
                            i = primaryChoice.getSelectedIndex();
                            session.chatPanel.inputMode = GameStrings.channelIds[i];
                        }
                        // Channel and text are set on chatPanel before send() is called. After
                        // sending, the session state is reset and the canvas is shown.
                        session.chatPanel.inputBuffer = primaryField.getString().trim();
                        session.chatPanel.send();
                        session.resetState();
                        GameCanvas.showCanvas(session);
                        return;
                    // Both entries must be 1 to 5 characters and equal. A bad first entry gives
                    // inputErrors[1], a bad second entry inputErrors[2], and a mismatch
                    // inputErrors[3]. Example: '1234' twice produces the string 'S:12103&1234'.
                    case 5:
                        if (primaryField.getString().trim().length() > 0 && primaryField.getString().trim().length() <= 5) {
                            if (secondaryField.getString().trim().length() <= 0 || secondaryField.getString().trim().length() > 5) {
                                showError(GameStrings.inputErrors[2]);
                                return;
                            }
                            if (!primaryField.getString().trim().equals(secondaryField.getString().trim())) {
                                showError(GameStrings.inputErrors[3]);
                                return;
                            }
                            // Like the other commands in this method, it passes the sender itself
                            // as the first argument to handleServerCommand, then breaks to the
                            // shared tail.
                            GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:12103&" + primaryField.getString().trim());
                            break;
                        }
                        else {
                            showError(GameStrings.inputErrors[1]);
                            return;
                        }
                    case 6:
                        GameCanvas.sender.sendProfileForm();
                        break;
                    case 7:
                        // Instead of a command string, this case starts a packet with 2106, writes
                        // the trimmed text into it and queues it.
                        ByteArrayOutputStream bos = GameCanvas.sender.beginPacket(2106);
                        GameCanvas.sender.writeString(bos, primaryField.getString().trim());
                        GameCanvas.sender.queuePacket(bos);
                        break;
                    // Search. Empty text shows a warning. If inputMode is 4, it is reset to 0 and
                    // '&1' is appended. If inputMode is 3, the screen changes to 21.
                    case 8:
                        if (primaryField.getString().trim().length() == 0) {
                            showError("\u8bf7\u8f93\u5165\u8981\u67e5\u627e\u5bf9\u8c61\u540d!");
                            return;
                        }
                        primaryField.getString().trim();
                        GameCanvas.onIdle();
                        String suffix = "";
                        if (session.chatPanel.inputMode == 4) {
                            session.chatPanel.inputMode = 0;
                            suffix = "&1";
                            session.resetState();
                        }
                        else if (session.chatPanel.inputMode == 3) {
                            GameCanvas.currentScreen = 21;
                        }
                        // inputMode is read after the changes above, so mode 4 goes out as 0.
                        // Example: inputMode 4 and text 'bob' send 'S:13470&0&bob&1'.
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:13470&" + session.chatPanel.inputMode + "&" + primaryField.getString().trim() + suffix);
                        break;
                    // Mail edit. The three fields are copied into session.labels, and the body is
                    // wrapped into mailLines at mailWrapWidth before switching to screen 36. The
                    // sender is not called here.
                    case 9:
                        session.labels[0] = primaryField.getString().trim();
                        session.labels[1] = secondaryField.getString().trim();
                        session.labels[2] = tertiaryField.getString().trim();
                        session.mailLines = PathFinder.wrapText(session.labels[2], BaseScreen.mailWrapWidth);
                        GameCanvas.currentScreen = 36;
                        GameCanvas.showCanvas(session);
                        return;
                    // The name must be 1 to 6 characters; anything outside that is ignored with no
                    // message. showMode caps this field at 6, so the upper bound normally holds.
                    case 10:
                        if (primaryField.getString().trim().length() <= 0 || primaryField.getString().trim().length() > 6) {
                            return;
                        }
                        GameCanvas.sender.sendName(primaryField.getString().trim());
                        break;
                    case 11:
                        if (primaryField.getString().trim().length() == 0) {
                            showError("请输入公告内容!");
                            return;
                        }
                        GameCanvas.sender.sendTextCommand(primaryField.getString().trim());
                        break;
                    // Reply. Only the first field is required; the second may be empty. The string
                    // joins chatPanel.inputText, which is also the form's title, with both fields.
                    case 12:
                        if (primaryField.getString().trim().length() <= 0) {
                            return;
                        }
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:19004&1&" + session.chatPanel.inputText + "&" + primaryField.getString().trim() + "&"
                                + secondaryField.getString().trim());
                        break;
                    // Stores the entry at index 2 of eventQueue. Vector.setElementAt requires the
                    // vector to hold at least 3 elements. It then moves straight to mode 14, so
                    // this press neither sends anything nor returns to the canvas.
                    case 13:
                        if (primaryField.getString().trim().length() <= 0) {
                            return;
                        }
                        GameCanvas.eventQueue.setElementAt(primaryField.getString().trim(), 2);
                        showMode((byte) 14);
                        return;
                    // Only the second and third fields are required; the first may be left empty.
                    // On success it calls openScreen with paymentLabels[7], sets state 161 and
                    // shows the canvas.
                    case 14:
                        if (secondaryField.getString().trim().length() <= 0) {
                            return;
                        }
                        if (tertiaryField.getString().trim().length() <= 0) {
                            return;
                        }
                        session.openScreen(GameStrings.paymentLabels[7], (byte) 2);
                        session.setStateAndReset(161);
                        GameCanvas.showCanvas(session);
                        return;
                    // Filter form shared by modes 15 and 37; the last value is 0 for 15 and 1 for
                    // 37. An empty text field is sent as '0'. Example: choices 2, 0, 1, empty
                    // text, 3 and 0 in mode 37 give 'S:13350&0&2&0&1&0&3&0&1'.
                    case 15:
                    case 37:
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:13350&0&" + primaryChoice.getSelectedIndex() + "&" + secondaryChoice.getSelectedIndex() + "&"
                                + thirdChoice.getSelectedIndex() + "&" + ((primaryField.getString().trim() == null || primaryField.getString().trim().equals("")) ? "0" : primaryField.getString().trim()) +
                                    "&" + fourthChoice.getSelectedIndex() + "&" + fifthChoice.getSelectedIndex() + "&" + (mode == 15 ? 0 : 1));
                        break;
                    // Amount. Empty text becomes '0' and parses to 0, while non-numeric text shows
                    // amountErrors[1]. The length check runs after parsing, so an empty field
                    // shows amountErrors[2] instead of the parse message.
                    case 16:
                    case 36:
                        String text;
                        String amountText = !(text = primaryField.getString().trim()).equals("") && text != null ? text : "0";
                        try {
                            i = Integer.parseInt(amountText);
                        } catch (Exception e) {
                            showError(GameStrings.amountErrors[1]);
                            return;
                        }
                        if (primaryField.getString().trim().length() <= 0) {
                            showError(GameStrings.amountErrors[2]);
                            return;
                        }
                        // Example: entry '25' with popup row 1 in mode 36 sends mapId, cursorPos,
                        // 1, 25 and finally 1. Mode 16 sends 0 in that last place.
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender,
                                "S:13355&" + GameCanvas.mapId + "&" + session.cursorPos + "&" + primaryChoice.getSelectedIndex() + "&" + i + "&" + (mode == 16 ? 0 : 1));
                        break;
                    case 17:
                        // Sends session.actionText with the new name. No check runs, so the text
                        // is sent even when empty.
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14502&" + session.actionText + "&" + primaryField.getString().trim());
                        break;
                    // Uses the same chat send path as mode 4 but forces inputMode 3. It breaks
                    // after showing the canvas, so the shared tail also runs.
                    case 18:
                        if (primaryField.getString().trim().length() == 0) {
                            showError(GameStrings.registerErrors[0]);
                            return;
                        }
                        session.chatPanel.inputMode = 3;
                        session.chatPanel.inputBuffer = primaryField.getString().trim();
                        session.chatPanel.send();
                        session.resetState();
                        GameCanvas.showCanvas(session);
                        break;
                    // Identity entry. All three fields are required, and the third must be exactly
                    // 15 or 18 characters; for example, 16 characters shows identityMessages[1].
                    // On success no sender call is made here. The canvas opens identityMessages[2]
                    // and moves to state 252.
                    case 21:
                        if (primaryField.getString().trim().length() == 0 || secondaryField.getString().trim().length() == 0
                                || tertiaryField.getString().trim().length() == 0) {
                            showError(GameStrings.identityMessages[0]);
                            return;
                        }
                        if (tertiaryField.getString().trim().length() != 15 && tertiaryField.getString().trim().length() != 18) {
                            showError(GameStrings.identityMessages[1]);
                            return;
                        }
                        session.resetState();
                        GameCanvas.showCanvas(session);
                        session.openScreen(GameStrings.identityMessages[2], (byte) 2);
                        session.setStateAndReset(252);
                        return;
                    // The fields are NUMERIC and capped at 6, so the at-least-6 check means
                    // exactly 6 digits. The two entries must match, and the value is sent with 0
                    // after the code.
                    case 22:
                        if (primaryField.getString().trim().length() < 6 || secondaryField.getString().trim().length() < 6) {
                            showError(GameStrings.passwordErrors[0]);
                            return;
                        }
                        if (!primaryField.getString().trim().equals(secondaryField.getString().trim())) {
                            showError(GameStrings.passwordErrors[1]);
                            return;
                        }
                        GameCanvas.showCanvas(session);
                        session.resetState();
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14822&0&" + primaryField.getString().trim());
                        return;
                    // The entry is parsed into GameCanvas.mapId and mode 25 is opened. Mode 25's
                    // submit sends this stored value with the new entry.
                    case 23:
                        if (primaryField.getString().trim().length() < 6) {
                            showError(GameStrings.passwordErrors[0]);
                            return;
                        }
                        GameCanvas.showCanvas(session);
                        GameCanvas.mapId = Integer.parseInt(primaryField.getString());
                        this.showMode((byte) 25);
                        return;
                    // A single entry of at least 6 characters, sent with 2 after the code.
                    case 24:
                        if (primaryField.getString().trim().length() < 6) {
                            showError(GameStrings.passwordErrors[0]);
                            return;
                        }
                        GameCanvas.showCanvas(session);
                        session.resetState();
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14822&2&" + primaryField.getString().trim());
                        return;
                    // Same checks as mode 22, but it sends 1 and appends mapId as stored by mode
                    // 23. Reaching this mode another way would send whatever mapId currently
                    // holds.
                    case 25:
                        if (primaryField.getString().trim().length() < 6 || secondaryField.getString().trim().length() < 6) {
                            showError(GameStrings.passwordErrors[0]);
                            return;
                        }
                        if (!primaryField.getString().trim().equals(secondaryField.getString().trim())) {
                            showError(GameStrings.passwordErrors[1]);
                            return;
                        }
                        GameCanvas.showCanvas(session);
                        session.resetState();
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14822&1&" + primaryField.getString().trim() + "&" + GameCanvas.mapId);
                        return;
                    // extraField is checked first and has its own message. The other three fields
                    // share recoveryErrors[1]. The string order is extra, primary, secondary,
                    // tertiary, which is also their order on the form.
                    case 26:
                        if (extraField.getString().trim().length() == 0) {
                            showError(GameStrings.recoveryErrors[0]);
                            return;
                        }
                        if (primaryField.getString().trim().length() == 0 || secondaryField.getString().trim().length() == 0 || tertiaryField.getString().trim().length() == 0) {
                            showError(GameStrings.recoveryErrors[1]);
                            return;
                        }
                        GameCanvas.showCanvas(session);
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14824&" + extraField.getString().trim() + "&" + primaryField.getString().trim() + "&" + secondaryField.getString().trim()
                                + "&" + tertiaryField.getString().trim());
                        return;
                    // Requires at least 6 characters. The canvas is shown and reset before
                    // submitCode, and the case breaks, so the shared tail runs after that.
                    case 27:
                        if (primaryField.getString().trim().length() < 6) {
                            showError(GameStrings.passwordErrors[0]);
                            return;
                        }
                        GameCanvas.showCanvas(session);
                        session.resetState();
                        GameCanvas.sender.submitCode(primaryField.getString().trim());
                        break;
                    // Same password length and match checks as mode 0, without the name checks or
                    // the letters-and-digits rule. It calls the same sendRegistration.
                    case 28:
                        if (secondaryField.getString().trim().length() < 6 || secondaryField.getString().trim().length() > 16) {
                            showError(GameStrings.registerErrors[3]);
                            return;
                        }
                        if (!secondaryField.getString().trim().equals(tertiaryField.getString().trim())) {
                            showError(GameStrings.registerErrors[4]);
                            return;
                        }
                        GameCanvas.sender.sendRegistration();
                        break;
                    // Quantity. Text that is not a number shows a message wrapped around what was
                    // typed. Values above session.maxQuantity are rejected and negative values
                    // become 0. Example: with maxQuantity 10, '-3' stores 0 and '12' shows
                    // quantityStrings[2] followed by 10.
                    case 31:
                        int value;
                        try {
                            i = Integer.parseInt(primaryField.getString().trim());
                        } catch (Exception e) {
                            showError(GameStrings.quantityStrings[0] + primaryField.getString().trim() + GameStrings.quantityStrings[1]);
                            return;
                        }
                        if (i > session.maxQuantity) {
                            showError(GameStrings.quantityStrings[2] + session.maxQuantity);
                            return;
                        }
                        if (i < 0) {
                            value = 0;
                        } else {
                            value = i;
                        }
                        session.quantity = value;
                        GameCanvas.showCanvas(session);
                        // Returns to the screen recorded in returnScreen instead of resetting
                        // state.
                        GameCanvas.currentScreen = GameCanvas.returnScreen;
                        return;
                    // The chosen index is not read here. The case opens selectionLabels[2], sets
                    // state 161 and shows the canvas.
                    case 33:
                        session.openScreen(GameStrings.selectionLabels[2], (byte) 2);
                        session.setStateAndReset(161);
                        GameCanvas.showCanvas(session);
                        return;
                    case 34:
                        // At least 7 characters are required; there is no upper check beyond the
                        // field's 20-character cap.
                        if (primaryField.getString().trim().length() < 7) {
                            showError(GameStrings.numberInputStrings[0]);
                            return;
                        }
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:16012&" + primaryField.getString().trim());
                        GameCanvas.showCanvas(session);
                        session.resetState();
                        return;
                    // session.labels is indexed by the popup row built from optionNames, so labels
                    // needs at least as many entries as that list. The chosen address is parsed
                    // and the connection reset before inputLocked is set and the command is sent.
                    case 35:
                        if (primaryField.getString().trim().length() <= 0) {
                            return;
                        }
                        String address = session.labels[primaryChoice.getSelectedIndex()];
                        GameCanvas.sender.parseServerAddress(address);
                        GameCanvas.sender.resetConnection();
                        GameCanvas.inputLocked = true;
                        session.setStateAndReset(1);
                        GameCanvas.showCanvas(session);
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14300&0&0&0&0&0&0&0&" + primaryField.getString().trim() + "&" + GameCanvas.serverVersion);
                        return;
                    // A null or empty raw entry shows auctionStrings[5]. Otherwise the trimmed
                    // text becomes actionText, which mode 39 shows in its header and sends.
                    case 38:
                        String input;
                        if ((input = primaryField.getString()) == null || input.length() <= 0) {
                            showError(GameStrings.auctionStrings[5]);
                            return;
                        }
                        GameCanvas.instance.actionText = primaryField.getString().trim();
                        GameCanvas.showCanvas(session);
                        session.resetState();
                        GameCanvas.instance.openMenu((byte) 39);
                        return;
                    // Auction listing. Failing to parse either value shows auctionStrings[4]. The
                    // count must be 1 to 100 and the price positive. Example: count '150' shows
                    // auctionStrings[3], and count '5' with price '0' shows auctionStrings[4].
                    case 39:
                        int count;
                        int price;
                        try {
                            count = Integer.parseInt(primaryField.getString());
                            price = Integer.parseInt(secondaryField.getString());
                        } catch (NumberFormatException e) {
                            showError(GameStrings.auctionStrings[4]);
                            return;
                        }
                        if (count <= 0 || count > 100) {
                            showError(GameStrings.auctionStrings[3]);
                            return;
                        }
                        if (price <= 0) {
                            showError(GameStrings.auctionStrings[4]);
                            return;
                        }
                        GameCanvas.showCanvas(session);
                        session.resetState();
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:12709&0&1&" + GameCanvas.instance.actionText + "&" + count + "&" + secondaryChoice.getSelectedIndex() + "&" + price);
                        return;
                    // Both modes show the same type list. Mode 41 sends 14313 with mode minus 40,
                    // which is 1, and the chosen label text. Mode 40 sends 14315 with the label
                    // only.
                    case 40:
                    case 41:
                        session.resetState();
                        GameCanvas.showCanvas(session);
                        if (mode == 41) {
                            GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14313&" + (mode - 40) + "&" + primaryChoice.getString(primaryChoice.getSelectedIndex()));
                            return;
                        }
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14315&" + primaryChoice.getString(primaryChoice.getSelectedIndex()));
                        return;
                    // eventQueue holds pairs: even indices are the labels shown by
                    // showChannelForm, and odd indices are the values sent. Row r reads element
                    // 2r+1; for example, row 2 sends element 5. cardId is cleared after sending.
                    case 42:
                        session.resetState();
                        GameCanvas.showCanvas(session);
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14313&0&" + GameCanvas.instance.cardId + "&" + 
                                GameCanvas.eventQueue.elementAt((primaryChoice.getSelectedIndex() << 1) + 1));
                        GameCanvas.instance.cardId = 0;
                        return;
                    case 44:
                        session.resetState();
                        GameCanvas.showCanvas(session);
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:14316&" + (primaryChoice.getString(primaryChoice.getSelectedIndex())));
                        return;
                }
                // Shared tail for cases that break. It starts the loader with
                // ServerLoader.menuAction, swallows any exception and shows the canvas.
                try {
                    ServerLoader.start2(false, ServerLoader.menuAction, true, false, null);
                } catch (Exception ignored) { }
                GameCanvas.showCanvas(session);
            } else {
                // Back clears loggedIn for every mode, then restores the state that fits the mode.
                // Cases that break end with showCanvas after the switch.
                if (cmd == backCommand) {
                    GameCanvas.loggedIn = false;
                    switch (mode) {
                        case 0:
                            session.setStateAndReset(1);
                            break;
                        case 3:
                            session.setStateAndReset(8);
                            break;
                        case 4:
                            GameCanvas.nameQueue.removeAllElements();
                            session.resetState();
                            break;
                        case 5:
                            session.setStateAndReset(4);
                            break;
                        // Search back goes to state 4. A search opened with inputMode 4 is also
                        // reset and sends 12911.
                        case 8:
                            session.setStateAndReset(4);
                            if (session.chatPanel.inputMode == 4) {
                                session.resetState();
                                GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:12911");
                            }
                            break;
                        case 9:
                            GameCanvas.currentScreen = 36;
                            break;
                        case 10:
                        case 15:
                        case 21:
                        case 27:
                        case 37:
                        case 40:
                        case 41:
                        case 42:
                        case 44:
                            session.resetState();
                            break;
                        case 31:
                            session.setStateAndReset(GameCanvas.returnScreen);
                            break;
                        // Returns to the auction name menu 38 and leaves early, skipping the
                        // shared showCanvas.
                        case 39:
                            GameCanvas.showCanvas(session);
                            session.resetState();
                            GameCanvas.instance.openMenu((byte) 38);
                            return;
                        // Used by the modes without their own case, such as login mode 1. It
                        // clears ServerLoader.connected and inputLocked.
                        default:
                            ServerLoader.connected = false;
                            GameCanvas.inputLocked = false;
                    }
                    GameCanvas.showCanvas(session);
                } else {
                    // Only the chat form built by showSendForm adds saveCommand. The text is kept
                    // in inputBuffer and the session moves to state 61.
                    if (cmd == saveCommand) {
                        session.chatPanel.inputBuffer = primaryField.getString().trim();
                        session.setStateAndReset(61);
                        GameCanvas.showCanvas(session);
                        return;
                    }

                    // Added by modes 4 and 9. Mode 9 keeps its three mail fields in labels and the
                    // chat form keeps its text. Both then move to state 22.
                    if (cmd == optionCommand) {
                        if (mode == 9) {
                            session.labels[2] = tertiaryField.getString().trim();
                            session.labels[0] = primaryField.getString().trim();
                            session.labels[1] = secondaryField.getString().trim();
                        } else {
                            session.chatPanel.inputBuffer = primaryField.getString().trim();
                        }
                        session.setStateAndReset(22);
                        GameCanvas.showCanvas(session);
                        return;
                    }
                    // Added by modes 4 and 38. Mode 38 sends 12202 with 6. The chat form sends
                    // 12210&0 and keeps its text. Both then start the loader with -1 and print any
                    // exception.
                    if (cmd == altCommand) {
                        if (mode == 38) {
                            GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:12202&" + 6);
                        } else {
                            GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:12210&0");
                            session.chatPanel.inputBuffer = primaryField.getString().trim();
                        }
                        try {
                            ServerLoader.start2(false, (byte) -1, false, true, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        GameCanvas.showCanvas(session);
                    }
                }
            }
        }
    }

    // Accepts only ASCII letters and digits, plus '_' when allowUnderscore is set
    private static boolean isValidName(String name, boolean allowUnderscore) {
        // An empty string returns true because the loop does not run. Any character outside the
        // ranges returns false at once. Example: 'ab_1' passes with allowUnderscore set and fails
        // at '_' without it; non-ASCII letters fail either way.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            if (allowUnderscore) {
                if ((c < 'a' || c > 'z') &&
                        (c < 'A' || c > 'Z') &&
                        (c < '0' || c > '9') &&
                        c != '_') {
                    return false;
                }
            } else {
                if ((c < 'a' || c > 'z') &&
                        (c < 'A' || c > 'Z') &&
                        (c < '0' || c > '9')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets mode first so commandAction matches the form being built, then replaces form and the
     * members that mode uses. Most cases break to the shared end, which attaches this listener and
     * displays the form. Mode 9 does this itself after focusing a field.
     */
    public final void showMode(byte mod) {
        mode = mod;

        switch (mod) {
            case 0:
                form = new Form(GameStrings.registerLabels[0]);
                form.append(GameStrings.registerLabels[1]);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                // The account name defaults to the saved userName. Each field is capped at 16
                // characters, which matches the upper bound commandAction enforces.
                primaryField = new TextField(GameStrings.registerLabels[2], Settings.userName, 16, TextField.ANY);
                secondaryField = new TextField(GameStrings.registerLabels[3], "", 16, TextField.ANY);
                tertiaryField = new TextField(GameStrings.registerLabels[4], "", 16, TextField.ANY);
                form.append(primaryField);
                form.append(secondaryField);
                form.append(tertiaryField);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;
            case 1:
                form = new Form(GameStrings.loginLabels[0]);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                primaryField = new TextField(GameStrings.loginLabels[1], Settings.userName, 16, TextField.ANY);
                // The password is pre-filled only when savePassword was set by an earlier login
                // submit.
                secondaryField = new TextField(GameStrings.loginLabels[2], Settings.savePassword ? Settings.password : "", 16, TextField.ANY);
                if (GameCanvas.configNames != null && GameCanvas.configNames.length > 0) {
                    secondaryChoice = new ChoiceGroup(GameStrings.loginLabels[3], Choice.EXCLUSIVE, GameCanvas.configNames, null);
                }
                primaryChoice = new ChoiceGroup("", Choice.MULTIPLE);
                form.append(primaryField);
                form.append(secondaryField);
                if (GameCanvas.configNames != null && GameCanvas.configNames.length > 0) {
                    // A stored serverIndex beyond the current list falls back to row 0. For
                    // example, index 3 with two config names selects row 0.
                    secondaryChoice.setSelectedIndex(Settings.serverIndex < GameCanvas.configNames.length ? Settings.serverIndex : 0, true);
                    form.append(secondaryChoice);
                }
                primaryChoice.append(GameStrings.loginLabels[4], null);
                // The checkbox mirrors savePassword, and mode 1's OK writes it back.
                primaryChoice.setSelectedIndex(0, Settings.savePassword);
                form.append(primaryChoice);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 2:
                form = new Form(GameStrings.changePasswordLabels[0]);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                primaryField = new TextField(GameStrings.changePasswordLabels[1].trim(), Settings.userName, 16, TextField.ANY);
                // Appended as primary, secondary, extra, tertiary, so extraField is the third
                // field on screen.
                secondaryField = new TextField(GameStrings.changePasswordLabels[2].trim(), "", 16, TextField.PASSWORD);
                extraField = new TextField(GameStrings.changePasswordLabels[3].trim(), "", 16, TextField.PASSWORD);
                tertiaryField = new TextField(GameStrings.changePasswordLabels[4].trim(), "", 16, TextField.PASSWORD);
                form.append(primaryField);
                form.append(secondaryField);
                form.append(extraField);
                form.append(tertiaryField);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 3:
                form = new Form(GameStrings.characterNameLabels[0]);
                // The field caps the character name at 5 characters. commandAction adds only the
                // forbidden-character check.
                primaryField = new TextField("", "", 5, TextField.ANY);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.append(GameStrings.characterNameLabels[1]);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 4:
                showSendForm();
                break;

            case 5:
                form = new Form(GameStrings.pinLabels[0]);
                // Both entries are capped at 5, matching the 1-to-5 rule in commandAction.
                primaryField = new TextField(GameStrings.pinLabels[1], "", 5, TextField.ANY);
                secondaryField = new TextField(GameStrings.pinLabels[2], "", 5, TextField.ANY);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.append(secondaryField);
                form.append(GameStrings.pinLabels[3]);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 8:
                // Title and label depend on the chat panel's inputMode, and modes 0 and 4 share
                // one pair. All variants cap the search text at 8 characters.
                switch (session.chatPanel.inputMode) {
                    case 0:
                    case 4:
                        form = new Form(GameStrings.searchLabels[0]);
                        primaryField = new TextField(GameStrings.searchLabels[1], "", 8, TextField.ANY);
                        break;
                    case 1:
                        form = new Form(GameStrings.searchLabels[6]);
                        primaryField = new TextField(GameStrings.searchLabels[7], "", 8, TextField.ANY);
                        break;
                    case 2:
                        form = new Form(GameStrings.searchLabels[8]);
                        primaryField = new TextField(GameStrings.searchLabels[9], "", 8, TextField.ANY);
                        break;
                    case 3:
                        form = new Form(GameStrings.searchLabels[2]);
                        primaryField = new TextField(GameStrings.searchLabels[3], "", 8, TextField.ANY);
                        break;
                    case 20:
                        form = new Form(GameStrings.searchLabels[4]);
                        primaryField = new TextField(GameStrings.searchLabels[5], "", 8, TextField.ANY);
                        break;
                }
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 9:
                GameCanvas.mapOpen = false;
                form = new Form(GameStrings.editLabels[0]);
                primaryField = new TextField(GameStrings.editLabels[2], session.labels[0], 10, TextField.ANY);
                secondaryField = new TextField(GameStrings.editLabels[3], session.labels[1], 10, TextField.ANY);
                // The body allows 80 characters and each header field 10. The three fields start
                // from the values held in session.labels.
                tertiaryField = new TextField(GameStrings.editLabels[5], session.labels[2], 80, TextField.ANY);
                okCommand = new Command("确定", Command.OK, 0);
                optionCommand = new Command(GameStrings.editLabels[9], Command.CANCEL, 1);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.append(secondaryField);
                form.append(tertiaryField);
                form.addCommand(okCommand);
                form.addCommand(optionCommand);
                form.addCommand(backCommand);
                // scrollOffset chooses which field gets focus: 0, 1 or 2 for the three fields,
                // while other values leave focus alone. Each branch attaches the listener, shows
                // the form itself and returns, so the shared end is not reached.
                switch (session.scrollOffset) {
                    case 0:
                        Display.getDisplay(GameCanvas.gameApp).setCurrentItem(primaryField);
                        form.setCommandListener(this);
                        GameCanvas.setDisplay(form);
                        return;
                    case 1:
                        Display.getDisplay(GameCanvas.gameApp).setCurrentItem(secondaryField);
                        form.setCommandListener(this);
                        GameCanvas.setDisplay(form);
                        return;
                    case 2:
                        Display.getDisplay(GameCanvas.gameApp).setCurrentItem(tertiaryField);
                        form.setCommandListener(this);
                        GameCanvas.setDisplay(form);
                        return;
                    default:
                        form.setCommandListener(this);
                        GameCanvas.setDisplay(form);
                        return;
                }
            case 10:
                form = new Form(GameStrings.nameLabels[0]);
                // Capped at 6 characters to match the 1-to-6 check in mode 10's submit.
                primaryField = new TextField("", "", 6, TextField.ANY);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.append(GameStrings.nameLabels[1]);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;
            case 11:
                form = new Form(GameStrings.nameLabels[2]);
                primaryField = new TextField("", "", 50, TextField.ANY);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.append("说明内容");
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;
            case 12:
                // The title is chatPanel.inputText, the same value mode 12 places in its command
                // string.
                form = new Form(session.chatPanel.inputText);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                primaryField = new TextField(GameStrings.replyLabels[0], "", 15, TextField.ANY);
                secondaryField = new TextField(GameStrings.replyLabels[1], "", 50, TextField.ANY);
                form.append(primaryField);
                form.append(secondaryField);
                form.append(GameStrings.replyLabels[2]);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;
            case 13:
                form = new Form(GameStrings.paymentLabels[0]);
                primaryField = new TextField("请选择充值对象:", "", 20, TextField.ANY);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.append("说明内容");
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;
            case 14:
                form = new Form(GameStrings.paymentLabels[0]);
                primaryField = new TextField(GameStrings.paymentLabels[1], "", 30, TextField.ANY);
                secondaryField = new TextField(GameStrings.paymentLabels[2], "", 30, TextField.ANY);
                // Only the third payment field is NUMERIC; the other two accept any text up to 30
                // characters.
                tertiaryField = new TextField(GameStrings.paymentLabels[3], "", 30, TextField.NUMERIC);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.append(secondaryField);
                form.append(tertiaryField);
                form.append(GameStrings.paymentLabels[4]);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;
            case 15:
            case 37:
                form = new Form(GameStrings.filterLabels[0]);
                primaryField = new TextField(GameStrings.filterLabels[1], "", 20, TextField.ANY);
                // The five popups are filled from GameStrings tables. Their selected indices are
                // what modes 15 and 37 send, so the order of those tables fixes the values.
                primaryChoice = new ChoiceGroup(GameStrings.filterLabels[2], Choice.POPUP, GameStrings.filterCategories, null);
                secondaryChoice = new ChoiceGroup(GameStrings.filterLabels[5], Choice.POPUP, GameStrings.filterTypes, null);
                thirdChoice = new ChoiceGroup(GameStrings.filterLabels[6], Choice.POPUP, GameStrings.filterLevels, null);
                fourthChoice = new ChoiceGroup(GameStrings.filterLabels[7], Choice.POPUP, GameStrings.filterSorts, null);
                fifthChoice = new ChoiceGroup(GameStrings.filterLabels[8], Choice.POPUP, GameStrings.filterRanges, null);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                // The on-screen order is text, primaryChoice, fourthChoice, secondaryChoice,
                // thirdChoice, fifthChoice. This differs from the order in which commandAction
                // joins the indices.
                form.append(primaryField);
                form.append(primaryChoice);
                form.append(fourthChoice);
                form.append(secondaryChoice);
                form.append(thirdChoice);
                form.append(fifthChoice);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 16:
            case 36:
                form = new Form(GameStrings.amountLabels[0]);
                // Starts at '1'. As a NUMERIC field of up to 9 characters, its largest entry,
                // 999999999, fits in an int.
                primaryField = new TextField(GameStrings.amountLabels[1], "1", 9, TextField.NUMERIC);
                primaryChoice = new ChoiceGroup(GameStrings.amountLabels[2], Choice.POPUP, GameStrings.amountOptions, null);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.append(primaryChoice);
                form.append(GameStrings.amountLabels[3]);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 17:
                form = new Form("修改灵器名:");
                primaryField = new TextField("", "", 6, TextField.ANY);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 18:
                form = new Form(GameStrings.chatStrings[0]);
                // Pre-fills inputBuffer with chat strings around the animation player's display
                // name. The field shows at most the first 100 characters.
                session.chatPanel.inputBuffer = GameStrings.chatStrings[1] + GameCanvas.animationPlayer.displayName + GameStrings.chatStrings[2];
                primaryField = new TextField(GameStrings.chatStrings[3] + 100 + GameStrings.chatStrings[4],
                        session.chatPanel.inputBuffer.length() > 100 ? session.chatPanel.inputBuffer.substring(0, 100) : session.chatPanel.inputBuffer, 100, TextField.ANY);
                // Only the send command is added, so this form offers no back action.
                okCommand = new Command("发送", Command.OK, 0);

                form.append(primaryField);
                form.addCommand(okCommand);
                break;

            case 21:
                form = new Form(GameStrings.identityLabels[0]);
                form.append(GameStrings.identityLabels[1]);
                // Mode 21 fields are capped at 38 characters. The third uses PHONENUMBER input,
                // and commandAction requires 15 or 18 characters there.
                primaryField = new TextField(GameStrings.identityLabels[4], "", 38, TextField.ANY);
                form.append(primaryField);
                form.append(GameStrings.identityLabels[2]);
                secondaryField = new TextField(GameStrings.identityLabels[4], "", 38, TextField.ANY);
                form.append(secondaryField);
                form.append(GameStrings.identityLabels[3]);
                tertiaryField = new TextField(GameStrings.identityLabels[4], "", 38, TextField.PHONENUMBER);
                form.append(tertiaryField);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 22:
                form = new Form(GameStrings.setPasswordLabels[0]);
                // NUMERIC with a cap of 6, so the at-least-6 check in mode 22 means exactly six
                // digits.
                primaryField = new TextField(GameStrings.setPasswordLabels[1], "", 6, TextField.NUMERIC);
                form.append(primaryField);
                secondaryField = new TextField(GameStrings.setPasswordLabels[2], "", 6, TextField.NUMERIC);
                form.append(secondaryField);
                form.append(GameStrings.setPasswordLabels[3]);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 23:
                form = new Form(GameStrings.verifyPasswordLabels[0]);
                primaryField = new TextField(GameStrings.verifyPasswordLabels[1], "", 6, TextField.NUMERIC);
                form.append(primaryField);
                form.append(GameStrings.verifyPasswordLabels[2]);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 24:
                form = new Form(GameStrings.clearPasswordLabels[0]);
                primaryField = new TextField(GameStrings.clearPasswordLabels[1], "", 6, TextField.NUMERIC);
                form.append(primaryField);
                form.append(GameStrings.clearPasswordLabels[2]);
                form.append(GameStrings.clearPasswordLabels[3]);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 25:
                form = new Form(GameStrings.resetPasswordLabels[0]);
                primaryField = new TextField(GameStrings.resetPasswordLabels[1], "", 6, TextField.NUMERIC);
                form.append(primaryField);
                secondaryField = new TextField(GameStrings.resetPasswordLabels[2], "", 6, TextField.NUMERIC);
                form.append(secondaryField);
                form.append(GameStrings.resetPasswordLabels[3]);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 26:
                form = new Form(GameStrings.identityLabels[5]);
                // Mode 26 places extraField above the same three identity fields that mode 21
                // uses, with their labels repeated.
                extraField = new TextField(GameStrings.identityLabels[6], "", 38, TextField.ANY);
                form.append(extraField);
                form.append(GameStrings.identityLabels[7]);
                form.append(GameStrings.identityLabels[1]);
                primaryField = new TextField(GameStrings.identityLabels[4], "", 38, TextField.ANY);
                form.append(primaryField);
                form.append(GameStrings.identityLabels[2]);
                secondaryField = new TextField(GameStrings.identityLabels[4], "", 38, TextField.ANY);
                form.append(secondaryField);
                form.append(GameStrings.identityLabels[3]);
                tertiaryField = new TextField(GameStrings.identityLabels[4], "", 38, TextField.PHONENUMBER);
                form.append(tertiaryField);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 27:
                form = new Form(GameStrings.codeLabels[0]);
                // Capped at 6 NUMERIC characters, so mode 27's at-least-6 check means exactly six
                // digits.
                primaryField = new TextField(GameStrings.codeLabels[1], "", 6, TextField.NUMERIC);
                form.append(primaryField);
                form.append(GameStrings.codeLabels[2]);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 28:
                form = new Form(GameStrings.accountRegisterLabels[0]);
                primaryField = new TextField(GameStrings.accountRegisterLabels[1], "", 16, TextField.ANY);
                secondaryField = new TextField(GameStrings.accountRegisterLabels[2], "", 16, TextField.ANY);
                // The repeat field reuses the registration label from mode 0, and mode 28 compares
                // it with secondaryField.
                tertiaryField = new TextField(GameStrings.registerLabels[4], "", 16, TextField.ANY);
                form.append(primaryField);
                form.append(secondaryField);
                form.append(tertiaryField);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 31:
                // The prompt places maxQuantity between quantityStrings[4] and [5]. No trailing
                // text is added because textAfter is null.
                showInputForm(GameStrings.quantityStrings[3], GameStrings.quantityStrings[4] + session.maxQuantity + GameStrings.quantityStrings[5], null, 16, TextField.NUMERIC);
                break;

            case 33:
                form = new Form(GameStrings.selectionLabels[0]);
                // Popup rows come from session.optionNames, and optionInfo is appended below them.
                primaryChoice = new ChoiceGroup(GameStrings.selectionLabels[1], Choice.POPUP, session.optionNames, null);
                okCommand = new Command("确定", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryChoice);
                form.append(session.optionInfo);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 34:
                showInputForm(GameStrings.numberInputStrings[1], GameStrings.numberInputStrings[2], GameStrings.numberInputStrings[3], 20, TextField.ANY);
                break;

            case 35:
                form = new Form(GameStrings.paymentLabels[0]);
                primaryField = new TextField(GameStrings.paymentLabels[5], Settings.userName, 20, TextField.ANY);
                // The popup lists session.optionNames, while mode 35's submit reads session.labels
                // at the same row index.
                primaryChoice = new ChoiceGroup(GameStrings.paymentLabels[6], Choice.POPUP, session.optionNames, null);
                okCommand = new Command("下一步", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                form.append(primaryField);
                form.append(primaryChoice);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;
            case 38:
                form = new Form(GameStrings.auctionStrings[0]);
                okCommand = new Command("确定", Command.OK, 0);
                // In MIDP a lower priority number is more important, so alt at 1 ranks ahead of
                // back at 2 among the CANCEL commands.
                altCommand = new Command(GameStrings.auctionStrings[2], Command.CANCEL, 1);
                backCommand = new Command("返回", Command.CANCEL, 2);
                primaryField = new TextField(GameStrings.auctionStrings[1], GameCanvas.instance.actionText, 15, TextField.ANY);
                form.append(primaryField);

                form.addCommand(okCommand);
                form.addCommand(altCommand);
                form.addCommand(backCommand);
                break;
            case 39:
                form = new Form(GameStrings.auctionStrings[0]);
                okCommand = new Command("发布", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                // The count field allows 3 digits, which covers the 1-to-100 range checked on
                // submit. The price field allows 15 digits, and values past the int range make
                // Integer.parseInt throw, which shows the same message as non-numbers.
                primaryField = new TextField(GameStrings.auctionFormLabels[1], "", 3, TextField.NUMERIC);
                secondaryChoice = new ChoiceGroup(GameStrings.auctionFormLabels[2], Choice.POPUP, GameStrings.auctionOptions, null);
                secondaryField = new TextField(GameStrings.auctionFormLabels[3], "", 15, TextField.NUMERIC);
                // The header repeats the actionText entered in mode 38, which mode 39 also sends.
                form.append(GameStrings.auctionFormLabels[0] + GameCanvas.instance.actionText);

                form.append(primaryField);
                form.append(secondaryChoice);
                form.append(secondaryField);

                form.addCommand(okCommand);
                form.addCommand(backCommand);
                break;

            case 40:
            case 41:
                // Modes 40 and 41 share type 0. They differ only in what commandAction sends.
                showTypeForm(0);
                break;
            case 42:
                showChannelForm();
                break;
            case 44:
                showTypeForm(1);
                break;
        }
        // Shared end for cases that break. It registers this object so that the form's commands
        // reach commandAction, then displays the form.
        form.setCommandListener(this);
        GameCanvas.setDisplay(form);
    }

    private void showSendForm() {
        // A zero or negative inputMode is changed to 3 before the form is built. inputMode 1 means
        // a fixed channel, and the channel list is not shown.
        if (session.chatPanel.inputMode <= 0) {
            session.chatPanel.inputMode = 3;
        }
        GameCanvas.mapOpen = true;
        boolean fixedChannel = false;
        if (session.chatPanel.inputMode == 1) {
            fixedChannel = true;
        }

        form = new Form(GameStrings.chatStrings[0]);
        // Text longer than 100 characters is cut to its first 100, matching the field's capacity
        // of 100.
        primaryField = new TextField(GameStrings.chatStrings[3] + 100 + GameStrings.chatStrings[4],
                session.chatPanel.inputBuffer.length() > 100 ? session.chatPanel.inputBuffer.substring(0, 100) : session.chatPanel.inputBuffer, 100, TextField.ANY);
        okCommand = new Command("发送", Command.OK, 0);
        saveCommand = new Command(GameStrings.chatStrings[5], Command.CANCEL, 1);
        optionCommand = new Command(GameStrings.chatStrings[6], Command.CANCEL, 1);
        altCommand = new Command(GameStrings.chatStrings[7], Command.CANCEL, 1);
        backCommand = new Command("返回", Command.CANCEL, 1);

        if (!fixedChannel) {
            primaryChoice = new ChoiceGroup(GameStrings.chatStrings[8], Choice.EXCLUSIVE, GameStrings.channelNames, null);
        }

        // Selects the row whose id in channelIds equals inputMode, and stops at the first match.
        for (int i = 0; i < GameStrings.channelIds.length; i++) {
            if (session.chatPanel.inputMode == GameStrings.channelIds[i]) {
                primaryChoice.setSelectedIndex(i, true);
                break;
            }
        }

        form.append(primaryField);
        if (!fixedChannel) {
            form.append(primaryChoice);
        }

        form.addCommand(okCommand);
        form.addCommand(saveCommand);
        form.addCommand(optionCommand);
        form.addCommand(altCommand);
        form.addCommand(backCommand);
    }

    private void showChannelForm() {
        // eventQueue is read as pairs: even indices hold labels and odd indices hold values.
        // Integer division drops an odd trailing element; for example, 5 elements give 2 labels,
        // from indices 0 and 2.
        String[] channelLabels = new String[GameCanvas.eventQueue.size() / 2];

        for (int i = 0; i < (GameCanvas.eventQueue.size() / 2); i++) {
            channelLabels[i] = (String) GameCanvas.eventQueue.elementAt(i * 2);
        }

        // The title appends the current cardId to rechargeStrings[0], and mode 42 sends that
        // cardId with the chosen value.
        form = new Form(GameStrings.rechargeStrings[0] + GameCanvas.instance.cardId + "元");
        primaryChoice = new ChoiceGroup("请选择充值渠道", Choice.POPUP, channelLabels, null);
        okCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.CANCEL, 1);
        form.append(primaryChoice);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
    }

    private void showTypeForm(int type) {
        // type 0 serves modes 40 and 41, and type 1 serves mode 44. The type changes only the
        // title; the list is the same rechargeTypes.
        form = new Form(type == 0 ? GameStrings.rechargeStrings[0] : GameStrings.rechargeStrings[3]);
        primaryChoice = new ChoiceGroup(GameStrings.rechargeStrings[1], Choice.POPUP, GameStrings.rechargeTypes, null);
        form.append(primaryChoice);
        okCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.CANCEL, 1);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
    }

    /**
     * Single-field form used by modes 31 and 34. The field starts empty, and its length and
     * constraint come from the caller.
     */
    private void showInputForm(String title, String textBefore, String textAfter, int length, int constraint) {

        form = new Form(title);

        primaryField = new TextField(textBefore, "", length, constraint);
        form.append(primaryField);

        // Text after the field is appended only when it is neither null nor empty. Mode 31 passes
        // null, so its form has no trailing text.
        if (textAfter != null && !textAfter.equals("")) {
            form.append(textAfter);
        }
        okCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.CANCEL, 1);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
    }

    /**
     * Used by every validation failure in commandAction. The 3000 ms warning Alert goes through
     * Display.setCurrent(Alert), which returns to the current form when it ends, so the user can
     * correct the entry.
     */
    private static void showError(String errorMsg) {
        Alert errorAlert = new Alert("错误", errorMsg, null, AlertType.WARNING);
        errorAlert.setTimeout(3000);
        Display.getDisplay(GameCanvas.gameApp).setCurrent(errorAlert);
    }
}
