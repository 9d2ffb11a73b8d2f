// Stand-in for the billing service (payment by card, by phone, in Q coins) that the game server asks
// before it credits a recharge. The real one can't be had. This one never takes money: every payment it
// is asked about stays unpaid, so no gold is ever added through it. Only a test's own call to markPaid
// can make a payment paid.

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The billing stand-in: it records each payment asked of it and answers unpaid, unless a test marked the account paid. */
final class Billing {

    /** One payment asked: who, by which way (card, channel, phone, gold), how much, and the answer given. */
    static final class Payment {
        final String account;
        final String way;
        final int amount;
        final boolean paid;

        Payment(String account, String way, int amount, boolean paid) {
            this.account = account;
            this.way = way;
            this.amount = amount;
            this.paid = paid;
        }
    }

    /** Every payment asked, in order. */
    final List<Payment> payments = new ArrayList<>();
    private final Set<String> paidAccounts = new HashSet<>();

    /** Asks for a payment; true only when a test marked the account paid. */
    synchronized boolean pay(String account, String way, int amount) {
        boolean paid = paidAccounts.remove(account);
        payments.add(new Payment(account, way, amount, paid));
        return paid;
    }

    /** For a test only: the account's next payment goes through. */
    synchronized void markPaid(String account) {
        paidAccounts.add(account);
    }
}
