/*
 * Exercises the social features with two clients: this JVM's Emulator plays the first hero, while
 * most tests start a SecondClient in another JVM for the second and drive it by text commands that
 * each return only on the child's ok. Three heroes are created for each test; the third never logs
 * in, which the private-message case relies on. Checks read client state through dotted paths and
 * reflection, and the server's own records for friends, bags and letters. Some steps sleep past
 * the chat's rate limit between two messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The social jobs with two clients on one stand-in: chat, the chat log and its actions, friends, the team's loot split, trade, mail, notices. */
public class SocialTest {

    private GameServer server;
    private Emulator first;
    private SecondClient second;

    @Before
    public void enterTheWorld() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        // Each hero is named by the first four letters of its account, so first1 shows as firs and
        // second2 as seco in chat and messages.
        for (String name : new String[] {"first1", "second2", "third3"}) {
            Emulator.addHero(server, name, name.substring(0, 4));
        }
        first = Emulator.inTheWorld(server, "first1");
    }

    @After
    public void stop() throws Exception {
        // second stays null in tests that never call startSecond.
        if (second != null) {
            second.stop();
        }
        server.stop();
    }

    /** The second client (another JVM), in the world. */
    private void startSecond() throws Exception {
        // Logs in, presses FIRE to enter with the first character, and waits for the map on screen
        // 4.
        second = new SecondClient(server.address());
        second.send("login second2 secret1");
        second.send("press " + Emulator.FIRE);
        second.send("screen 4");
    }

    /**
     * The id of the account's first character, the target the private chat, team and trade
     * commands take.
     */
    private static int id(GameServer server, String account) {
        return server.accounts.get(account).characters.get(0).id;
    }

    /** Types the text into the chat form on screen and sends it; the rate limit wants 3 s between two. */
    private void say(Emulator client, String text) throws Exception {
        client.fill("primaryField", text);
        client.command("okCommand");
        // 3.2 s clears the 3 s limit with some margin.
        Thread.sleep(3200);
    }

    @Test
    public void aMessageWithAnEmoticonAndAColourShowsInTheOtherClientsChat() throws Exception {
        startSecond();
        // The digit 0 opens the chat form on screen 114.
        first.press('0');
        first.fill("primaryField", "Привет");
        // optionCommand opens the emoticon picker (22), RIGHT and FIRE pick one, saveCommand leads
        // to the colour screen (61), and its FIRE returns to the form with both codes appended,
        // #301 and |01, as the buffer check shows.
        first.command("optionCommand");
        first.waitForScreen(22, 5000);
        first.press(Emulator.RIGHT);
        first.press(Emulator.FIRE);
        first.waitForScreen(114, 5000);
        first.command("saveCommand");
        first.waitForScreen(61, 5000);
        first.press(Emulator.FIRE);
        first.waitForScreen(114, 5000);
        assertEquals("Привет#301|01", first.at("chatPanel.inputBuffer"));
        first.fill("primaryField", "Привет#301|01 всем");
        first.command("okCommand");
        // the own line pops up over the map: the codes are drawn as what they stand for, not as text
        Emulator.waitUntil(5000, () -> first.at("chatPanel.pages.0") != null);
        String line = ((String[]) first.at("chatPanel.pages.0"))[0];
        // Pixels are read only once the popup image is immutable, not while a mutable image is
        // still in place.
        Emulator.waitUntil(5000, () -> first.at("chatPanel.popupImage") != null && !((Image) first.at("chatPanel.popupImage")).isMutable());
        Image popup = (Image) first.at("chatPanel.popupImage");
        int[] pixels = new int[popup.getWidth() * popup.getHeight()];
        popup.getRGB(pixels, 0, popup.getWidth(), 0, 0, popup.getWidth(), popup.getHeight());
        int right = 0;
        boolean red = false;
        // Every pixel past the first column and row that differs from the popup's background value
        // counts as drawn; right keeps the furthest drawn column.
        for (int i = 0; i < pixels.length; i++) {
            int x = i % popup.getWidth();
            // past the frame, what is not the translucent black of the popup
            if (x > 0 && i >= popup.getWidth() && pixels[i] != -1072362238) {
                right = Math.max(right, x);
                // Red is tested on the low 24 bits, so alpha is ignored.
                red |= (pixels[i] & 0xFFFFFF) == 0xFF0000;
            }
        }
        assertTrue("the text after |01 is red", red);
        // Codes drawn as characters would push the text past the line's measured width plus 10
        // pixels of slack.
        assertTrue("no code drawn as text past the measured width", right <= 10 + (Integer) first.call("PathFinder", "measureText", line));
        Thread.sleep(3200);
        // The second client sees the raw line, codes included, in its pages and in tabs 0 and 2.
        second.send("wait chatPanel.pages Привет#301|01 всем");
        second.send("wait chatPanel.tabs.0 firs:Привет#301|01 всем");
        second.send("wait chatPanel.tabs.2 firs:Привет#301|01 всем");
        first.waitForText("chatPanel.tabs.0", "Привет#301|01 всем", 5000);
    }

    @Test
    public void anEmptyMessageIsRefusedAndTooFastASecondOne() throws Exception {
        first.press('0');
        first.fill("primaryField", "");
        first.command("okCommand");
        // An empty text is refused on the client with an Alert, read from the MIDP display.
        Emulator.waitUntil(5000, () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Alert);
        Alert alert = (Alert) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertEquals("Введите сообщение!", alert.getString());
        first.fill("primaryField", "Раз");
        first.command("okCommand");
        // The second message follows the first without the 3 s pause, so the limit message shows;
        // the 1.5 s sleep gives a late line time to appear before its absence is checked.
        first.press('0');
        first.fill("primaryField", "Два");
        first.command("okCommand");
        first.waitForText("popupLines", "Не так часто!", 5000);
        first.waitForText("chatPanel.tabs.0", "Раз", 5000);
        Thread.sleep(1500);
        assertFalse(first.has("chatPanel.tabs.0", "Два"));
    }

    @Test
    public void aLineOfEmoticonsFromAHeroNamedYouWrapsWithinTheChatsWidth() throws Exception {
        // Renaming the hero on the server makes the line start with Вы:, and twenty #301 codes
        // make a line that has to wrap.
        server.accounts.get("first1").characters.get(0).name = "Вы";
        first.press('0');
        // new String(new char[20]) holds twenty NUL characters, each replaced by #301.
        first.fill("primaryField", new String(new char[20]).replace("\0", "#301"));
        first.command("okCommand");
        first.waitForText("chatPanel.tabs.0", "Вы:#301", 5000);
        int width = (Integer) first.get("BaseScreen", "wrapWidth");
        for (String line : (String[]) first.at("chatPanel.tabs.0.0.lines")) {
            // Each wrapped line, measured by PathFinder.measureText, must fit the BaseScreen wrap
            // width.
            assertTrue(line, (Integer) first.call("PathFinder", "measureText", line) <= width);
        }
    }

    @Test
    public void theChatLogHasItsTabsAndSpeaksOnTheChannelOfOne() throws Exception {
        first.press('0');
        say(first, "В мир");
        first.waitForText("chatPanel.tabs.0", "В мир", 5000);
        // '*' opens the chat log (23); each '#' moves one tab right, so two presses from tab 0
        // reach tab 2, and a third reaches the empty tab 3.
        first.press('*');
        first.waitForScreen(23, 5000);
        first.press('#');
        first.press('#');
        assertEquals(2, first.at("chatPanel.tab"));
        assertTrue(first.has("chatPanel.tabs.2.0", "В мир"));
        first.press('#');
        assertEquals("", first.text("chatPanel.tabs.3"));
        // a tab is also picked by the digit it is labelled with
        first.press('3');
        assertEquals(2, first.at("chatPanel.tab"));
        // FIRE opens the line's actions; the first speaks on the line's channel, opening the form
        // in input mode 3, and the message then lands in tab 2.
        first.press(Emulator.FIRE);
        assertTrue((Boolean) first.get("GameCanvas", "choiceVisible"));
        assertEquals("Выступая на канале", first.text("choices.0"));
        first.press(Emulator.FIRE);
        first.waitForScreen(114, 5000);
        assertEquals(3, ((Number) first.at("chatPanel.inputMode")).intValue());
        say(first, "Ещё раз");
        // After sending from the log the client is back on the map (4).
        assertEquals(4, first.screen());
        first.waitForText("chatPanel.tabs.2.0", "Ещё раз", 5000);
    }

    @Test
    public void aPrivateMessageFromAChatLineReachesOnlyItsTarget() throws Exception {
        startSecond();
        // 48 is the key code of '0', which opens the chat form on the second client.
        second.send("press 48");
        second.send("fill primaryField Кто здесь?");
        second.send("command okCommand");
        first.waitForText("chatPanel.tabs.0", "Кто здесь?", 10000);
        first.press('*');
        first.waitForScreen(23, 5000);
        // Two DOWN presses from the first action reach "Приватный чат", checked by its label;
        // choosing it fills the input with the sender's character id.
        first.press(Emulator.FIRE);
        first.press(Emulator.DOWN);
        first.press(Emulator.DOWN);
        assertEquals("Приватный чат", first.text("choices." + first.at("choiceIndex")));
        first.press(Emulator.FIRE);
        first.waitForScreen(114, 5000);
        assertEquals("" + id(server, "second2"), first.at("chatPanel.inputText"));
        say(first, "Секрет");
        second.send("wait chatPanel.tabs.3 шепчет вам:Секрет");
        // to a character who is not in the game: nobody gets it
        first.dispatch("L:27", "" + id(server, "third3"));
        say(first, "Тайна");
        first.waitForText("chatPanel.systemMessage", "не в игре", 5000);
        // Back on the common channel: the second client gets Конец but not Тайна, so the private
        // text reached nobody.
        first.press('0');
        say(first, "Конец");
        second.send("wait chatPanel.tabs.0 Конец");
        second.send("absent chatPanel.tabs.0 Тайна");
    }

    @Test
    public void aFriendAddedFromAChatLineIsListedInTheFriendsWindow() throws Exception {
        startSecond();
        second.send("press 48");
        second.send("fill primaryField Дружим?");
        second.send("command okCommand");
        first.waitForText("chatPanel.tabs.0", "Дружим?", 10000);
        first.press('*');
        first.waitForScreen(23, 5000);
        first.press(Emulator.FIRE);
        // Five DOWN presses reach the add-friend action.
        for (int i = 0; i < 5; i++) {
            first.press(Emulator.DOWN);
        }
        first.press(Emulator.FIRE);
        first.waitForMessage("seco теперь в списке друзей", 5000);
        first.press(Emulator.FIRE);
        // FIRE closes the message and the right soft key leaves the log for the map.
        first.press(Emulator.RIGHT_SOFT);
        first.waitForScreen(4, 5000);
        // the game menu: Общение, Друзья
        first.press(Emulator.LEFT_SOFT);
        first.waitForScreen(24, 10000);
        // In the game menu LEFT and two FIREs open the friends window (21), whose first item lists
        // the new friend.
        first.press(Emulator.LEFT);
        first.press(Emulator.FIRE);
        first.press(Emulator.FIRE);
        first.waitForScreen(21, 10000);
        first.waitForText("screenState.screens.0.title", "好友", 5000);
        assertTrue(first.has("screenState.screens.0.subItems.0", "seco"));
    }

    @Test
    public void theCaptainChoosesTheLootSplitAndTheTeamIsTold() throws Exception {
        startSecond();
        // S:12903&0& with the second hero's id invites him to the team; the second client waits
        // for the invitation and accepts it with FIRE.
        first.dispatch("S:12903&0&", "" + id(server, "second2"));
        second.send("message приглашает вас в команду");
        second.send("press " + Emulator.FIRE);
        first.waitForText("chatPanel.systemMessage", "вступает в команду", 10000);
        // S:12910&0 opens the split choice (121); DOWN picks the second option, and the second
        // client sees its name in a popup.
        first.dispatch("S:12910&0", "");
        first.waitForScreen(121, 5000);
        first.press(Emulator.DOWN);
        first.press(Emulator.FIRE);
        first.waitForScreen(4, 5000);
        second.send("wait popupLines По очереди");
    }

    @Test
    public void twoPlayersTradeAnItemForMoney() throws Exception {
        startSecond();
        // S:13100&0& offers the second hero a trade; once he accepts, both land on the trade
        // screen 35.
        first.dispatch("S:13100&0&", "" + id(server, "second2"));
        second.send("message предлагает обмен");
        second.send("press " + Emulator.FIRE);
        second.send("screen 35");
        first.waitForScreen(35, 10000);
        // the first offers one of his five herbs (the bag's first item), the second 1 silver
        for (int i = 0; i < 4; i++) {
            first.press(Emulator.DOWN);
        }
        first.press(Emulator.FIRE);
        assertTrue((Boolean) first.get("GameCanvas", "inputPending"));
        first.press(Emulator.FIRE);
        second.send("wait cardValues.6 101");
        // the trade window names the offered item under the cursor
        first.press(Emulator.UP);
        first.press(Emulator.UP);
        first.waitForText("floatingText", "Зелье лечения", 5000);
        // The second client's two FIREs put 1 silver on its side of the trade.
        second.send("press " + Emulator.FIRE);
        second.send("press " + Emulator.FIRE);
        first.waitForText("prices.1", "1", 5000);
        // each side's offer is in: both panels show "Готов" on both clients
        first.waitForText("readyFlags", "11", 5000);
        second.send("wait readyFlags 11");
        first.waitForMessage("Согласны?", 5000);
        second.send("message Согласны?");
        first.press(Emulator.FIRE);
        second.send("press " + Emulator.FIRE);
        first.waitForMessage("Обмен с seco состоялся", 10000);
        GameServer.Character a = server.accounts.get("first1").characters.get(0);
        GameServer.Character b = server.accounts.get("second2").characters.get(0);
        // The bags are read under the server's lock; the five herbs become 4 on one side and 6 on
        // the other after one moves.
        synchronized (server) {
            assertEquals(4, (int) server.worldServer.bag(a).get(101));
            assertEquals(6, (int) server.worldServer.bag(b).get(101));
        }
        assertEquals(4, first.screen());
        // The first hero's cash goes from 1000 to 1001.
        assertEquals(1001, ((Number) first.at("cash")).intValue());
    }

    /** The game menu's Почта group (its digit 7) and its item's digit: 1 the mailbox, 2 a new letter. */
    private void mail(int item) throws Exception {
        first.press(Emulator.LEFT_SOFT);
        first.waitForScreen(24, 10000);
        first.press('7');
        // '0' + item is the int key code of that digit.
        first.press('0' + item);
    }

    @Test
    public void aMailWrittenFromTheMenuIsReadAndAnsweredByTheOther() throws Exception {
        startSecond();
        mail(2);
        first.waitForScreen(36, 5000);
        // The form takes recipient, subject and text; okCommand returns to screen 36 and the left
        // soft key sends the letter.
        first.fill("primaryField", "seco");
        first.fill("secondaryField", "Тема");
        first.fill("tertiaryField", "Текст письма");
        first.command("okCommand");
        first.waitForScreen(36, 5000);
        first.press(Emulator.LEFT_SOFT);
        first.waitForMessage("Письмо отправлено: seco", 5000);
        first.press(Emulator.FIRE);
        // hasMail turns true on the second client when the letter arrives; it then opens the
        // mailbox with 7 and 1, and two FIREs open the first letter (37).
        second.send("wait hasMail true");
        second.send("press " + Emulator.LEFT_SOFT);
        second.send("screen 24");
        second.send("press " + (int) '7');
        second.send("press " + (int) '1');
        second.send("screen 21");
        second.send("press " + Emulator.FIRE);
        second.send("press " + Emulator.FIRE);
        second.send("screen 37");
        second.send("wait labels.0 firs");
        second.send("wait labels.1 Тема");
        second.send("wait textLines Текст письма");
        // FIRE on the letter read answers it
        second.send("press " + Emulator.FIRE);
        second.send("fill primaryField Ответ");
        second.send("fill secondaryField До встречи");
        second.send("command okCommand");
        second.send("message Письмо отправлено: firs");
        first.waitForText("hasMail", "true", 5000);
        mail(1);
        first.waitForScreen(21, 5000);
        first.press(Emulator.FIRE);
        first.press(Emulator.FIRE);
        first.waitForScreen(37, 5000);
        first.waitForText("labels.0", "seco", 5000);
        assertEquals("Ответ", first.text("labels.1"));
        first.waitForText("textLines", "До встречи", 5000);
    }

    @Test
    public void anItemPickedInTheChatGoesAsItsLinkWhoseViewTheOtherOpens() throws Exception {
        startSecond();
        // "Предмет" of the chat form: the bag, whose first item (the five potions) goes into the text as its link
        first.press('0');
        first.fill("primaryField", "Смотри");
        // altCommand opens the bag (21); FIRE on its first item returns to the form with /-1
        // appended as the item's link.
        first.command("altCommand");
        first.waitForScreen(21, 10000);
        first.waitForText("screenState.screens.0.subItems.12.label", "Зелье лечения", 5000);
        first.press(Emulator.FIRE);
        first.waitForScreen(114, 5000);
        assertEquals("Смотри/-1", first.at("chatPanel.inputBuffer"));
        first.command("okCommand");
        second.send("wait chatPanel.tabs.0 Смотри");
        // the chat log's line: Просмотр элементов (the last action), then the link
        second.send("press " + (int) '*');
        second.send("screen 23");
        second.send("press " + Emulator.FIRE);
        second.send("press " + Emulator.UP);
        second.send("press " + Emulator.FIRE);
        second.send("wait choices.0 Зелье лечения");
        // closed with the right soft key, the next FIRE opens the line's actions again
        second.send("press " + Emulator.RIGHT_SOFT);
        second.send("press " + Emulator.FIRE);
        second.send("wait choices.0 Выступая на канале");
        second.send("press " + Emulator.UP);
        second.send("press " + Emulator.FIRE);
        second.send("wait choices.0 Зелье лечения");
        second.send("press " + Emulator.FIRE);
        second.send("wait windowTitle Зелье лечения");
        second.send("wait menuNames Восстанавливает 50 HP.");
    }

    @Test
    public void aPostedNoticeShows() throws Exception {
        // L:11 opens the notice form directly; once posted, the notice window shows the text and
        // the notice lines list it under the poster's name.
        first.dispatch("L:11", "");
        first.fill("primaryField", "Продаю травы");
        first.command("okCommand");
        first.waitForMessage("Объявление опубликовано", 5000);
        first.waitForText("windowTitle", "Объявление: firs", 5000);
        assertTrue(first.has("menuNames", "Продаю травы"));
        assertTrue((Boolean) first.get("GameCanvas", "infoOpen"));
        first.waitForText("noticeLines", "firs: Продаю травы", 5000);
    }
}
