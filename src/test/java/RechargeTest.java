/*
 * Drives each row of the game menu's recharge window and checks what it leaves in the server's
 * billing record: the amount and channel of each payment, the message shown, and the gold in the
 * hero's purse. Helpers open the window at a given row, reach the phone-payment page, and read the
 * purse, the payment count or a showing Alert. A payment is paid only when the test first marks
 * the account, so gold changes only in that test and in the exchange test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Recharge and buying gold through the "Пополнение" window of the game menu; the billing stand-in leaves every payment unpaid. */
public class RechargeTest {

    private GameServer server;
    private Emulator client;
    private GameServer.Character hero;

    @Before
    public void enterTheWorld() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        hero = Emulator.addHero(server, "payer1", "Petr");
        client = Emulator.inTheWorld(server, "payer1");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Opens the recharge window (game menu, "Система", "Пополнение") and runs its row. */
    private void recharge(int row) throws Exception {
        // When the recharge window is still open from an earlier row, the right soft key closes
        // it, so the wait for the map (screen 4) can pass.
        if (client.screen() == 21) {
            client.press(Emulator.RIGHT_SOFT);
        }
        client.waitForScreen(4, 10000);
        client.press(Emulator.LEFT_SOFT);
        client.waitForScreen(24, 10000);
        // The digit 9 picks the menu group and 2 its line, which opens the recharge window on
        // screen 21.
        client.press('9');
        client.press('2');
        client.waitForScreen(21, 10000);
        // row counts DOWN presses from the top line: 0 is the first, 4 the phone page, 5 the site
        // payment and 6 the gold exchange.
        for (int i = 0; i < row; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.FIRE);
    }

    /** The page of the sums to pay by phone: FIRE on the sum opens its options, FIRE on "Оплатить" (L:71) the number's form. */
    private void phone() throws Exception {
        recharge(4);
        client.waitForText("screenState.screens.1.title", "Оплата с телефона", 5000);
        // Waiting for currentIndex 1 makes sure the phone page has focus before FIRE opens the
        // sum's options.
        Emulator.waitUntil(5000, () -> (Byte) client.at("screenState.currentIndex") == 1);
        client.press(Emulator.FIRE);
        Emulator.waitUntil(5000, () -> (Boolean) client.at("screenState.screens.1.subMenuOpen"));
        assertTrue(client.has("screenState.screens.1.visibleItems", "Оплатить"));
        // This second FIRE lands on the "Оплатить" option checked just above, opening the number's
        // form.
        client.press(Emulator.FIRE);
    }

    private int gold() {
        // Index 1 of the purse is gold and index 0 silver, as the exchange test's 1000 silver
        // rising to 2000 for 10 gold at 100 each shows.
        return server.socialServer.purse(hero)[1];
    }

    private void waitForPayments(int count) throws Exception {
        // Waits on the total count, so a caller passes how many payments should exist after its
        // step, not how many it adds.
        Emulator.waitUntil(10000, () -> server.promptServer.billing.payments.size() == count);
    }

    private String alert() {
        // Returns null unless the current Displayable is an Alert, so an equals check on a literal
        // stays false until the alert shows.
        Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        return current instanceof Alert ? ((Alert) current).getString() : null;
    }

    @Test
    public void aRechargeGoesThroughItsFormsAndEndsUnpaidWithNoGoldAdded() throws Exception {
        // the account by a sum (form 40)
        recharge(0);
        client.command("okCommand");
        waitForPayments(1);
        client.waitForMessage("Оплата не поступила", 10000);
        // FIRE dismisses the message before the next row is opened.
        client.press(Emulator.FIRE);
        // a sum, then the channel to pay it by (form 41, the channels of 4315 on screen 364, form 42)
        recharge(1);
        client.command("okCommand");
        client.waitForScreen(364, 10000);
        client.command("okCommand");
        waitForPayments(2);
        client.waitForMessage("Оплата не поступила", 10000);
        client.press(Emulator.FIRE);
        // gold by a sum (form 44), then by its amount (L:70, digits in the quantity dialog)
        recharge(2);
        client.command("okCommand");
        waitForPayments(3);
        client.press(Emulator.FIRE);
        recharge(3);
        // The amount goes into the quantity dialog: DOWN, then the digits 2 and 5, which the
        // billing record later shows as an amount of 25.
        Emulator.waitUntil(5000, () -> (Boolean) client.get("GameCanvas", "inputPending"));
        client.press(Emulator.DOWN);
        client.press('2');
        client.press('5');
        client.press(Emulator.FIRE);
        waitForPayments(4);
        client.press(Emulator.FIRE);
        // by phone: the sum's options (drawItemList), L:71 starts it: the number's form 34, S:16012
        phone();
        client.fill("primaryField", "89001234567");
        client.command("okCommand");
        waitForPayments(5);
        client.waitForMessage("Золото не начислено", 10000);
        // Five payments exist here, one for each path, and none of them is paid.
        for (Billing.Payment payment : server.promptServer.billing.payments) {
            assertFalse(payment.paid);
        }
        // Index 1 is the payment that went through the channel choice, so its way and amount are
        // checked: card and 10.
        assertEquals("card 10", server.promptServer.billing.payments.get(1).way + " " + server.promptServer.billing.payments.get(1).amount);
        assertEquals(25, server.promptServer.billing.payments.get(3).amount);
        // Gold stays at the hero's starting 10, since no payment was paid.
        assertEquals(10, gold());
        // paying on the site: the server has the phone open its payment page (4316)
        List<String> requests = new CopyOnWriteArrayList<>();
        // The phone's request to open a page arrives through the emulator's Message listener; the
        // site's page must carry the account name as its query.
        Message.addListener((level, title, text, e) -> requests.add(String.valueOf(text)));
        client.press(Emulator.FIRE);
        recharge(5);
        Emulator.waitUntil(10000, () -> requests.stream().anyMatch(r -> r.contains("/pay?account=payer1")));
        // Opening the payment page adds no gold by itself.
        assertEquals(10, gold());
    }

    @Test
    public void theQuantityAndThePhoneNumberFormsCheckWhatIsTyped() throws Exception {
        // the gold amount's dialog (L:70): a tap on its field opens the quantity form (screen 31)
        recharge(3);
        // The tap must wait until the gold amount dialog is up.
        Emulator.waitUntil(5000, () -> (Boolean) client.get("GameCanvas", "inputPending"));
        ClassLoader loader = client.get("GameCanvas", "instance").getClass().getClassLoader();
        int width = (Integer) client.get("GameCanvas", "screenWidth");
        // The field's y is computed from the wrapped confirmation text: wrapText at the screen
        // width minus 34, at most four lines of charHeight, below a block starting 45 above
        // mid-screen, plus 10; for example a 320-high screen with 12-pixel lines and 3 lines gives
        // 160 - 45 + 36 + 10 = 161, tapped at 164.
        String[] lines = (String[]) loader.loadClass("PathFinder").getDeclaredMethod("wrapText", String.class, int.class)
                .invoke(null, client.at("confirmText"), width - 34);
        int fieldY = (Integer) client.get("GameCanvas", "screenHeight") / 2 - 45 + Math.min(4, lines.length) * (Byte) client.get("GameCanvas", "charHeight") + 10;
        client.tap(40, fieldY + 3);
        client.waitForScreen(31, 5000);
        client.fill("primaryField", "5000");
        client.command("okCommand");
        // 5000 is over the limit of 1000 named by the alert, so the form stays open for a second
        // value.
        Emulator.waitUntil(5000, () -> "Максимальное количество: 1000".equals(alert()));
        client.fill("primaryField", "30");
        client.command("okCommand");
        // A value within the limit returns to the recharge window (21), where FIRE confirms it.
        client.waitForScreen(21, 5000);
        client.press(Emulator.FIRE);
        waitForPayments(1);
        // The typed 30 is the amount the single payment records.
        assertEquals(30, server.promptServer.billing.payments.get(0).amount);
        client.waitForMessage("Золото не начислено", 10000);
        client.press(Emulator.FIRE);
        // the phone number wants 7 digits at least
        phone();
        client.fill("primaryField", "12345");
        client.command("okCommand");
        Emulator.waitUntil(5000, () -> "Номер должен содержать не менее 7 цифр!".equals(alert()));
        // The five-digit number is refused before any payment is made, so only the payment from
        // the quantity step exists.
        assertEquals(1, server.promptServer.billing.payments.size());
        assertEquals(10, gold());
    }

    @Test
    public void onlyAPaymentTheTestMarkedPaidAddsGold() throws Exception {
        // Only the purchase made right after the mark is paid; the second, identical purchase adds
        // nothing, as the unchanged 20 shows.
        server.promptServer.billing.markPaid("payer1");
        recharge(2);
        client.command("okCommand");
        client.waitForMessage("Начислено золота: 10", 10000);
        // The starting 10 gold plus the 10 credited gives 20.
        assertEquals(20, gold());
        client.press(Emulator.FIRE);
        recharge(2);
        client.command("okCommand");
        client.waitForMessage("Золото не начислено", 10000);
        assertEquals(20, gold());
    }

    @Test
    public void goldIsExchangedForTheAmountTheServerAsksAndNotBeyondTheGoldThereIs() throws Exception {
        // Row 6 is the gold exchange; the first message gives the rate the server asks.
        recharge(6);
        client.waitForMessage("1 золото = 100 серебра", 10000);
        client.press(Emulator.FIRE);
        assertTrue(client.has("confirmText", "введите сумму"));
        // The digits 1 and 0 build the quantity 10.
        client.press('1');
        client.press('0');
        assertEquals(10, client.at("quantity"));
        client.press(Emulator.FIRE);
        // The answer carries the amount 10; 10 gold at 100 silver each takes gold to 0 and silver
        // from 1000 to 2000.
        Emulator.waitUntil(10000, () -> server.promptServer.answers.contains("S:14312&1&10"));
        Emulator.waitUntil(10000, () -> gold() == 0);
        assertEquals(2000, server.socialServer.purse(hero)[0]);
        recharge(6);
        client.waitForMessage("1 золото = 100 серебра", 10000);
        client.press(Emulator.FIRE);
        // With no gold left the prompt says the sum is not enough, and FIRE closes it without
        // opening input or sending a second exchange.
        assertTrue(client.has("confirmText", "недостаточным"));
        client.press(Emulator.FIRE);
        assertFalse((Boolean) client.get("GameCanvas", "inputPending"));
        assertEquals(1, server.promptServer.answers.stream().filter(a -> a.startsWith("S:14312")).count());
    }
}
