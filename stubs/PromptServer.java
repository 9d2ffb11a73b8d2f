// Part of the game server stand-in (see GameServer): the prompts and lists the server puts on the client
// (2603 yes/no, 2604 prompt or box, 2606 option list, 2607 screen, 2609 box with a command, 3480 question,
// 4313/4316 pages to open, 2709 popup, 2214 amount) through the quest board, the tournament, the survey and
// the game site of the game menu's "Задания" group; and the recharge and gold buying of the "Пополнение"
// window, which asks the billing stand-in (Billing) and credits gold only for a paid payment.

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The prompt and recharge side of the stand-in. GameServer calls, before SocialServer's:
 * {@link #handle} for the packet 3480 (the answer to the survey) and {@link #command} for the S: commands.
 * Every answer a client gives to a prompt is kept in {@link #answers} as "S:..." text or "3480 text".
 */
final class PromptServer {

    /** Codes of the questions and lists: the client answers S:1&lt;code&gt;&amp;&lt;answer&gt;&amp;&lt;id&gt;. */
    static final int BOARD = 5501;
    static final int TAKE = 5502;
    static final int HAND_IN = 5504;
    static final int TOURNAMENT = 5507;
    static final int EXCHANGE = 4312;
    static final String[] QUESTS = {"Волчья стая", "Потерянный амулет", "Письмо старосте"};
    static final String[] REWARDS = {"100 серебра", "50 опыта"};
    /** Recharge channels of 4315: label, code sent back. */
    static final String[][] CHANNELS = {{"Банковская карта", "card"}, {"Мобильный счёт", "mobile"}, {"Q-монеты", "qq"}};
    /** Gold for one unit of money paid. */
    static final int GOLD_PER_UNIT = 10;

    private final GameServer server;
    private final SocialServer social;
    final Billing billing = new Billing();
    /** The answers the clients gave, in order. */
    final List<String> answers = new ArrayList<>();
    /** Character id to the quest offered on the board, and to the quest taken. */
    private final Map<Integer, String> offered = new HashMap<>();
    final Map<Integer, String> taken = new HashMap<>();
    /** Character id to the quest handed in whose reward is still to be chosen. */
    private final Map<Integer, String> rewards = new HashMap<>();

    PromptServer(GameServer server, SocialServer social) {
        this.server = server;
        this.social = social;
    }

    boolean handle(GameServer.Connection c, int id, DataInputStream in, GameServer.Reply reply) throws IOException {
        if (id != 3480 || c.session == null || c.session.hero == null) {
            return false;
        }
        String text = GameServer.readString(in);
        answers.add("3480 " + text);
        reply.add(new GameServer.Out(4313).u8(0).u8(0).utf(text.equals("1") ? "Спасибо! Рады, что вам нравится." : "Спасибо, мы постараемся лучше."));
        return true;
    }

    boolean command(GameServer.Connection c, String[] a, GameServer.Reply reply) {
        GameServer.Session s = c.session;
        if (s == null || s.hero == null || !a[0].startsWith("155") && !a[0].startsWith("143") && !a[0].equals("16012")) {
            return false;
        }
        GameServer.Character hero = s.hero;
        String command = "S:" + String.join("&", a);
        switch (a[0]) {
            case "15500":
                // the quest board: a list to choose from
                reply.add(new GameServer.Out(2606).i32(0).i32(BOARD).utf("Доска заданий").u8(QUESTS.length).utf(QUESTS[0]).utf(QUESTS[1]).utf(QUESTS[2]));
                return true;
            case "15501": {
                answers.add(command);
                int index = GameServer.number(a, 1);
                if (index < 0 || index >= QUESTS.length) {
                    reply.add(box("Такого задания нет."));
                    return true;
                }
                offered.put(hero.id, QUESTS[index]);
                // back to the map, where the question can be asked
                reply.add(new GameServer.Out(2222).i32(4));
                reply.add(ask(TAKE, "Взять задание «" + QUESTS[index] + "»?"));
                return true;
            }
            case "15502": {
                answers.add(command);
                String quest = offered.remove(hero.id);
                if (quest == null) {
                    reply.add(box("Предложение устарело."));
                } else if (a[1].equals("1")) {
                    taken.put(hero.id, quest);
                    reply.add(new GameServer.Out(2709).u8(0).utf("Задание «" + quest + "» взято."));
                } else {
                    reply.add(box(a[1].equals("3") ? "Вы были заняты: задание «" + quest + "» не взято." : "Вы отказались от задания «" + quest + "»."));
                }
                return true;
            }
            case "15503": {
                String quest = taken.get(hero.id);
                reply.add(quest == null ? box("У вас нет задания.") : ask(HAND_IN, "Сдать задание «" + quest + "»?"));
                return true;
            }
            case "15504": {
                answers.add(command);
                String quest = taken.get(hero.id);
                if (quest != null && a[1].equals("1")) {
                    handIn(hero, quest, reply);
                } else if (quest != null && a[1].equals("3")) {
                    // the question could not be shown: a box that sends the hand-in when confirmed
                    reply.add(new GameServer.Out(2609).utf("Сдать задание «" + quest + "»? Нажмите ОК.").utf("S:15505"));
                }
                return true;
            }
            case "15505": {
                answers.add(command);
                String quest = taken.get(hero.id);
                if (quest == null) {
                    reply.add(box("У вас нет задания."));
                } else {
                    handIn(hero, quest, reply);
                }
                return true;
            }
            case "15510": {
                answers.add(command);
                String quest = rewards.remove(hero.id);
                int option = GameServer.number(a, 1);
                if (quest == null || option < 0 || option >= REWARDS.length) {
                    reply.add(box("Награды нет."));
                    return true;
                }
                if (option == 0) {
                    int[] purse = social.purse(hero);
                    purse[0] += 100;
                    reply.add(cash(purse));
                } else {
                    hero.exp += 50;
                }
                reply.add(box("Задание «" + quest + "» сдано. Награда: " + REWARDS[option] + "."));
                return true;
            }
            case "15506":
                // the tournament: a question screen (2607, kind 3)
                reply.add(new GameServer.Out(2607).u8(0).utf("").i32(TOURNAMENT).i32(3).utf("Начинается турнир. Участвовать?"));
                return true;
            case "15507":
                answers.add(command);
                reply.add(new GameServer.Out(2604).u8(0).utf(a[1].equals("1") ? "Вы записаны на турнир." : "Вы не участвуете в турнире."));
                return true;
            case "15508":
                // the survey: answered with the packet 3480
                reply.add(new GameServer.Out(3480).utf("Нравится ли вам игра?"));
                return true;
            case "15509":
                // the game site, opened by the phone's browser
                reply.add(new GameServer.Out(4313).u8(0).u8(1).utf(site("news")));
                return true;
            case "14310":
                reply.add(rechargeWindow());
                return true;
            case "14311": {
                // gold to silver: 2607 carries the code and text of the amount 2214 asks next
                int gold = social.purse(hero)[1];
                reply.add(new GameServer.Out(2607).u8(0).utf("1").i32(EXCHANGE).i32(0).utf("Обмен золота на серебро: 1 золото = 100 серебра."));
                reply.add(new GameServer.Out(2214).u8(0).i32(gold));
                return true;
            }
            case "14312": {
                answers.add(command);
                int[] purse = social.purse(hero);
                int gold = GameServer.number(a, 2);
                if (gold <= 0 || gold > purse[1]) {
                    reply.add(box("Не хватает золота."));
                    return true;
                }
                purse[1] -= gold;
                purse[0] += gold * 100;
                reply.add(cash(purse));
                reply.add(new GameServer.Out(2604).u8(0).utf("Обменено золота: " + gold + "."));
                return true;
            }
            case "14315":
                // the account by a sum
                recharge(s, "счёт", GameServer.number(a, 1), GameServer.number(a, 1) * GOLD_PER_UNIT, reply);
                return true;
            case "14313":
                answers.add(command);
                if (a[1].equals("1")) {
                    // the sum first: the channels to pay it by (4315, screen 364)
                    GameServer.Out out = new GameServer.Out(4315).u8(CHANNELS.length).i32(GameServer.number(a, 2));
                    for (String[] channel : CHANNELS) {
                        out.utf(channel[0]).utf(channel[1]);
                    }
                    reply.add(out);
                } else {
                    recharge(s, a.length > 3 ? a[3] : "", GameServer.number(a, 2), GameServer.number(a, 2) * GOLD_PER_UNIT, reply);
                }
                return true;
            case "14316":
                // gold bought by its amount
                recharge(s, "золото", GameServer.number(a, 1), GameServer.number(a, 1), reply);
                return true;
            case "14317":
                // paying on the site: the phone's browser opens the payment page
                reply.add(new GameServer.Out(4316).utf(site("pay?account=" + s.account.name)));
                return true;
            case "16012":
                // paying by phone: the bill goes to the number, for the smallest sum
                recharge(s, "телефон " + a[1], 10, 10 * GOLD_PER_UNIT, reply);
                return true;
            default:
                return false;
        }
    }

    /** Asks billing for the payment; only a paid one adds the gold (and says so), else the recharge ends unpaid. */
    private void recharge(GameServer.Session s, String way, int amount, int gold, GameServer.Reply reply) {
        answers.add("pay " + way + " " + amount);
        if (amount <= 0) {
            reply.add(box("Неверная сумма."));
            return;
        }
        if (!billing.pay(s.account.name, way, amount)) {
            reply.add(box("Оплата не поступила. Золото не начислено."));
            return;
        }
        int[] purse = social.purse(s.hero);
        purse[1] += gold;
        reply.add(cash(purse));
        reply.add(box("Оплата получена. Начислено золота: " + gold + "."));
    }

    /** The quest is done: the reward is chosen from a titled choice (4300, kind 38; its answer S:15510&option). */
    private void handIn(GameServer.Character hero, String quest, GameServer.Reply reply) {
        taken.remove(hero.id);
        rewards.put(hero.id, quest);
        reply.add(new GameServer.Out(4300).u8(1).u8(38).u8(0).utf("Награда за «" + quest + "»").u8(REWARDS.length)
                .utf(REWARDS[0]).utf(REWARDS[1]).utf("S:15510"));
    }

    /**
     * The recharge window: the forms of ActionScreen (L:40, 41, 44), the gold amount (L:70), the site, the exchange;
     * its second page lists the sums to pay by phone, each with the options to start (L:71) or give up (L:72) the payment.
     */
    private static GameServer.Out rechargeWindow() {
        return new ServerWindow().page(ServerWindow.MENU, "Пополнение", "").back("L:4")
                .option("Пополнить счёт", "L:40").option("Выбрать способ оплаты", "L:41").option("Купить золото", "L:44")
                .option("Золото по количеству", "L:70").option("Оплата с телефона", "F:01")
                .option("Оплата на сайте", "S:14317").option("Обмен золота", "S:14311")
                .page(ServerWindow.LIST, "Оплата с телефона", "Сумма списывается со счёта телефона.").back("L:4")
                .option("Оплатить", "L:71").option("Отменить", "L:72").item("10 юаней", "10").out();
    }

    private String site(String page) {
        return "http://127.0.0.1:" + server.httpPort() + "/" + page;
    }

    /** 2603 from the server itself (asker 0). */
    private static GameServer.Out ask(int code, String question) {
        return new GameServer.Out(2603).i32(0).i32(code).utf(question);
    }

    /** 2604/1: a message box. */
    private static GameServer.Out box(String text) {
        return new GameServer.Out(2604).u8(1).utf(text);
    }

    /** 2307/1: money, bank, locked, gold, bonus. */
    private static GameServer.Out cash(int[] purse) {
        return new GameServer.Out(2307).u8(1).i32(purse[0]).i32(0).i32(0).i32(purse[1]).i32(0);
    }
}
