/*
 * Each test starts a fresh GameServer and an emulated client aimed at it, drives the client with
 * key presses, form fills and soft-key commands, and then checks the server's accounts, sessions
 * and fetched pages or the client's fields. Progress is awaited by screen number (1 the title, 112
 * the login panel, 9 the character list, 21 the server window) or by text in the shown message.
 * Server state such as accounts and identities is often put in directly, so a test can start from
 * the title without registering first. Each test depends on the cursor positions and row orders
 * the client starts with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The account jobs, from the title menu, against the game server stand-in. */
public class AccountTest {

    /**
     * A new server and client are made before every test, so no test sees another's accounts or
     * sessions.
     */
    private GameServer server;
    private Emulator client;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        // The client settings are built after this call, from the address and HTTP port the server
        // reports, so the ports given here need not be known in advance.
        server.start(0, 0, -1);
        start(false);
    }

    /**
     * A restart waits for screen 13 and presses FIRE to reach the title;
     * theSavedAccountLogsInFromTheTitleAfterARestart checks that the stored user name is still
     * there afterwards.
     */
    private void start(boolean restart) throws Exception {
        // The game address, the proxy and the server list all lead to this one server, the last
        // two through its HTTP port.
        String[] settings = {"Server-Address: " + server.address(),
                "Proxy-URL: http://127.0.0.1:" + server.httpPort(),
                "Server-List-URL: http://127.0.0.1:" + server.httpPort() + "/wjremote.bin"};
        client = restart ? Emulator.restart(settings) : Emulator.startAtTitle(settings);
        if (restart) {
            client.waitForScreen(13, 15000);
            client.press(Emulator.FIRE);
            client.waitForScreen(1, 5000);
        }
    }

    @After
    public void stop() throws Exception {
        // Only the server is stopped here.
        server.stop();
    }

    /** Title, first page, third bar: the registration form. */
    private void register(String name, String password) throws Exception {
        client.press(Emulator.UP);
        client.press(Emulator.FIRE);
        // The password goes in twice, in the second and third fields.
        client.fill("primaryField", name);
        client.fill("secondaryField", password);
        client.fill("tertiaryField", password);
        client.command("okCommand");
    }

    @Test
    public void registeringCreatesTheAccountAndOpensTheLoginPanel() throws Exception {
        register("player1", "secret1");
        client.waitForScreen(112, 5000);
        // The login panel shows the new name in its message; the server is then asked for page
        // "0", which must mention the account.
        client.waitForMessage("player1", 5000);
        assertNotNull(server.accounts.get("player1"));
        // the page of the log-in check comes back as packet 4512
        Emulator.waitUntil(5000, () -> server.fetchedPages.containsKey("0"));
        assertTrue(server.fetchedPages.get("0").contains("player1"));
    }

    @Test
    public void aShortPasswordIsRefusedByTheFormItself() throws Exception {
        // The form refuses a three-letter password itself, so nothing reaches the server. The
        // half-second sleep gives a wrongly sent request time to land before the account map is
        // checked.
        register("player2", "abc");
        Thread.sleep(500);
        assertEquals(null, server.accounts.get("player2"));
    }

    @Test
    public void loggingInFromTheLoginPanelListsTheCharacters() throws Exception {
        register("player3", "secret3");
        client.waitForScreen(112, 5000);
        // This first FIRE closes the registration message that the login panel opened with.
        client.press(Emulator.FIRE);
        // the cursor of the login panel starts on "log in"
        client.press(Emulator.FIRE);
        client.waitForScreen(9, 10000);
        // Exactly one session proves the login went through and was not repeated.
        assertEquals(1, server.sessions.size());
    }

    @Test
    public void theSavedAccountLogsInFromTheTitleAfterARestart() throws Exception {
        register("player4", "secret4");
        client.waitForScreen(112, 5000);
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.waitForScreen(9, 10000);
        start(true);
        // One FIRE on the title logs in: Settings.loadCredentials finds no name in memory and
        // reads the stored record.
        client.press(Emulator.FIRE);
        client.waitForScreen(9, 10000);
        assertEquals("player4", client.get("Settings", "userName"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneThenLogsInAtOnce() throws Exception {
        // The account is put into the server directly, with a known right password.
        server.accounts.put("player5", new GameServer.Account("player5", "right55"));
        client.logInWithTheForm("player5", "wrong55");
        client.waitForMessage("Неверный", 10000);
        // The refused login must leave no session on the server.
        assertEquals(0, server.sessions.size());
        client.press(Emulator.FIRE);
        // the form again, from the login panel's account row where the cursor came back to
        client.press(Emulator.FIRE);
        client.fill("secondaryField", "right55");
        client.command("okCommand");
        // The tighter timeout checks that the second try gets through without delay.
        client.waitForScreen(9, 3000);
    }

    @Test
    public void thePasswordIsChanged() throws Exception {
        server.accounts.put("player6", new GameServer.Account("player6", "first66"));
        // DOWN and FIRE on the title open the login panel without registering; three more DOWNs
        // reach the password-change row.
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForScreen(112, 5000);
        for (int i = 0; i < 3; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.FIRE);
        // The four fields are the name, the old password, and the new password twice.
        client.fill("primaryField", "player6");
        client.fill("secondaryField", "first66");
        client.fill("tertiaryField", "second66");
        client.fill("extraField", "second66");
        client.command("okCommand");
        client.waitForMessage("изменён", 10000);
        assertEquals("second66", server.accounts.get("player6").password);
    }

    @Test
    public void theHomeServerSendsTheClientOnToTheWorldServer() throws Exception {
        server.stop();
        server = new GameServer();
        // The third argument is 0 here instead of -1. The test expects the client's sender to end
        // up on the world port after logging in.
        server.start(0, 0, 0);
        server.accounts.put("player7", new GameServer.Account("player7", "pass777"));
        start(false);
        client.logInWithTheForm("player7", "pass777");
        client.waitForScreen(9, 10000);
        assertTrue(((String) client.canvas("sender", "host")).endsWith(":" + server.worldPort()));
    }

    @Test
    public void theRecoveryFormGivesANewPasswordWhenTheIdentityMatches() throws Exception {
        GameServer.Account account = new GameServer.Account("player8", "lost888");
        account.identity = new String[] {"Иван Петров", "ivan@example.org", "123456789012345"};
        server.accounts.put("player8", account);
        // RIGHT_SOFT and two RIGHTs on the title reach the recovery button.
        client.press(Emulator.RIGHT_SOFT);
        client.press(Emulator.RIGHT);
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.fill("extraField", "player8");
        // These three fields must equal the account's identity array, in the same order.
        client.fill("primaryField", "Иван Петров");
        client.fill("secondaryField", "ivan@example.org");
        client.fill("tertiaryField", "123456789012345");
        client.command("okCommand");
        client.waitForMessage("Новый пароль", 10000);
        // The message must contain the password the server now holds for the account.
        assertTrue(client.message().contains(server.accounts.get("player8").password));
    }

    /** Registers, then opens the account window from the second title page. */
    private void openAccountWindow(String name) throws Exception {
        register(name, "secret9");
        client.waitForScreen(112, 5000);
        // FIRE closes the registration message. RIGHT_SOFT then gives the title's second page, and
        // RIGHT_SOFT, RIGHT and FIRE open the account window.
        client.press(Emulator.FIRE);
        client.press(Emulator.RIGHT_SOFT);
        client.waitForScreen(1, 5000);
        client.press(Emulator.RIGHT_SOFT);
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.waitForScreen(21, 10000);
    }

    /** Moves the cursor of the account window to a row and opens its form. */
    private void choose(int row) throws Exception {
        // The rows counted from the top that the tests open are: 0 the second password, 4
        // recovery, 5 the code form, 6 registration, 7 the identity check, and 8 the security
        // code.
        for (int i = 0; i < row; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.FIRE);
    }

    /** Closes a form's answer with FIRE; the window takes keys again: the row above opens its form (ActionScreen mode). */
    private void rowAboveOpens(int mode) throws Exception {
        client.press(Emulator.FIRE);
        client.press(Emulator.UP);
        client.press(Emulator.FIRE);
        // The result is read from the client's actionScreen.mode, polled until it matches or five
        // seconds pass.
        Emulator.waitUntil(5000, () -> ((Number) client.canvas("actionScreen", "mode")).intValue() == mode);
    }

    @Test
    public void theIdentityCheckIsSentAfterTheQuestion() throws Exception {
        openAccountWindow("player9");
        choose(7);
        client.fill("primaryField", "Анна Смирнова");
        client.fill("secondaryField", "anna@example.org");
        client.fill("tertiaryField", "123456789012345678");
        client.command("okCommand");
        // Screen 252 asks a question before anything is sent; FIRE on it lets the check go out.
        client.waitForScreen(252, 5000);
        client.press(Emulator.FIRE);
        client.waitForMessage("сохранены", 10000);
        assertEquals("123456789012345678", server.accounts.get("player9").identity[2]);
    }

    @Test
    public void theAccountWindowsRegistrationFormTakesThePasswordTwice() throws Exception {
        openAccountWindow("player13");
        choose(6);
        // This registration form has exactly three items.
        assertEquals(3, ((Form) client.get("ActionScreen", "form")).size());
        client.fill("primaryField", "player14");
        client.fill("secondaryField", "secret14");
        client.fill("tertiaryField", "secret14");
        client.command("okCommand");
        client.waitForMessage("player14", 10000);
        assertNotNull(server.accounts.get("player14"));
    }

    @Test
    public void theSecondPasswordIsSetThenConfirmedWithTheCodeForm() throws Exception {
        openAccountWindow("player10");
        choose(0);
        client.fill("primaryField", "654321");
        client.fill("secondaryField", "654321");
        client.command("okCommand");
        client.waitForMessage("установлен", 10000);
        assertEquals("654321", server.accounts.get("player10").secondPassword);
        // FIRE closes the answer. The window is then reopened from the title, so the code form
        // (row 5) can confirm the new second password.
        client.press(Emulator.FIRE);
        client.press(Emulator.RIGHT_SOFT);
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.waitForScreen(21, 10000);
        choose(5);
        client.fill("primaryField", "654321");
        client.command("okCommand");
        client.waitForMessage("подтверждён", 10000);
    }

    @Test
    public void theSecurityCodeFormChecksItsTwoFieldsAndTheWindowAnswersAfter() throws Exception {
        openAccountWindow("player11");
        choose(8);
        // The two fields differ, so the form sends nothing. After half a second the server's code
        // must still be null, and fixing the second field lets it through.
        client.fill("primaryField", "12345");
        client.fill("secondaryField", "54321");
        client.command("okCommand");
        Thread.sleep(500);
        assertEquals(null, server.accounts.get("player11").securityCode);
        client.fill("secondaryField", "12345");
        client.command("okCommand");
        client.waitForMessage("Код безопасности", 10000);
        assertEquals("12345", server.accounts.get("player11").securityCode);
        // the window takes keys again: the row above opens the identity check
        rowAboveOpens(21);
    }

    @Test
    public void theWindowTakesKeysAgainAfterItsRecoveryForm() throws Exception {
        openAccountWindow("player15");
        choose(4);
        client.fill("extraField", "player15");
        client.fill("primaryField", "Иван");
        client.fill("secondaryField", "ivan@example.org");
        client.fill("tertiaryField", "123456789012345");
        client.command("okCommand");
        // Account player15 was given no identity, so the server answers that the data do not
        // match.
        client.waitForMessage("не совпадают", 10000);
        rowAboveOpens(25);
    }

    @Test
    public void loggingOutFromTheGameMenuGoesBackToTheTitle() throws Exception {
        GameServer.Account account = new GameServer.Account("player12", "secret12");
        GameServer.Character character = new GameServer.Character();
        // An account with one character lets FIRE on the character list enter the game (screen 4).
        character.name = "Лада";
        account.characters.add(character);
        server.accounts.put("player12", account);
        client.logInWithTheForm("player12", "secret12");
        client.waitForScreen(9, 10000);
        client.press(Emulator.FIRE);
        client.waitForScreen(4, 15000);
        // LEFT_SOFT opens screen 24. DOWN, RIGHT and two FIREs log out, which must end the server
        // session and return to the title.
        client.press(Emulator.LEFT_SOFT);
        client.waitForScreen(24, 10000);
        client.press(Emulator.DOWN);
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.waitForScreen(1, 10000);
        assertEquals(0, server.sessions.size());
    }
}
