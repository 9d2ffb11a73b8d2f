import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The prompts and lists the server puts on the client, reached through the game menu's "Задания" group; each answer reaches the stand-in. */
public class PromptTest {

    private GameServer server;
    private Emulator client;

    @Before
    public void enterTheWorld() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        Emulator.addHero(server, "quest1", "Ivan");
        client = Emulator.inTheWorld(server, "quest1");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Opens the game menu and runs the line of the "Задания" group (digits pick the group, then the line). */
    private void quests(char line) throws Exception {
        if (client.screen() != 24) {
            client.press(Emulator.LEFT_SOFT);
            client.waitForScreen(24, 10000);
            client.press('3');
        }
        client.press(line);
    }

    private void waitForAnswer(String answer) throws Exception {
        Emulator.waitUntil(10000, () -> server.promptServer.answers.contains(answer));
    }

    @Test
    public void aQuestIsChosenFromTheListTakenOnTheMapHandedInThroughTheBoxWhenTheMenuIsOpenAndItsRewardChosen() throws Exception {
        quests('1');
        client.waitForText("listItems", "Потерянный амулет", 10000);
        assertTrue(client.has("messageLines", "Доска заданий"));
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        waitForAnswer("S:15501&1&0");
        // the question comes on the map: yes is sent back, and the popup says the quest is taken
        client.waitForMessage("Взять задание «Потерянный амулет»?", 10000);
        assertEquals(4, client.screen());
        client.press(Emulator.FIRE);
        waitForAnswer("S:15502&1&0");
        client.waitForText("popupLines", "взято", 10000);
        // in the menu the client can't show the question: it declines it itself (3), the server sends a box with the command
        quests('2');
        waitForAnswer("S:15504&3&0");
        client.waitForMessage("Сдать задание «Потерянный амулет»?", 10000);
        client.press(Emulator.FIRE);
        waitForAnswer("S:15505");
        // the reward: a titled choice of the server (drawChoiceMenu), its option goes to the server's command
        Emulator.waitUntil(10000, () -> (Boolean) client.get("GameCanvas", "choiceVisible"));
        assertEquals("Награда за «Потерянный амулет»", client.get("GameCanvas", "choiceTitle"));
        client.press(Emulator.FIRE);
        waitForAnswer("S:15510&0");
        client.waitForMessage("Награда: 100 серебра", 10000);
        assertEquals(1100, server.socialServer.purse(server.accounts.get("quest1").characters.get(0))[0]);
    }

    @Test
    public void aListClosedWithoutAChoiceSendsNothingAndAQuestionAnsweredNoIsRefused() throws Exception {
        quests('1');
        client.waitForText("listItems", "Волчья стая", 10000);
        client.press(Emulator.RIGHT_SOFT);
        Emulator.waitUntil(5000, () -> client.at("listItems") == null);
        quests('1');
        client.waitForText("listItems", "Волчья стая", 10000);
        client.press(Emulator.FIRE);
        client.waitForMessage("Взять задание «Волчья стая»?", 10000);
        client.press(Emulator.RIGHT_SOFT);
        waitForAnswer("S:15502&2&0");
        client.waitForMessage("Вы отказались", 10000);
        assertEquals(1, server.promptServer.answers.stream().filter(a -> a.startsWith("S:15501")).count());
        assertTrue(server.promptServer.taken.isEmpty());
    }

    @Test
    public void theTournamentScreenTheSurveyAndTheGameSiteAreAnswered() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, e) -> requests.add(String.valueOf(title) + " " + text));
        // 2607: a question screen; no goes back with its code
        quests('3');
        client.waitForMessage("Участвовать?", 10000);
        client.press(Emulator.RIGHT_SOFT);
        waitForAnswer("S:15507&2&0");
        client.waitForText("popupLines", "не участвуете", 10000);
        // 3480: the survey's question on screen 118; the answer goes back as 3480, the thanks as a prompt (4313)
        client.press('4');
        client.waitForScreen(118, 10000);
        client.waitForMessage("Нравится ли вам игра?", 10000);
        client.press(Emulator.FIRE);
        waitForAnswer("3480 1");
        client.waitForText("popupLines", "Спасибо", 10000);
        assertEquals(4, client.screen());
        // 4313 kind 1: the phone opens the game site
        quests('5');
        Emulator.waitUntil(10000, () -> requests.stream().anyMatch(r -> r.contains("http://127.0.0.1:" + server.httpPort() + "/news")));
    }
}
