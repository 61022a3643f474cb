/*
 * Plain JUnit tests, with no Android runtime, of the pure pieces detection uses.
 * TransactionParser.parse returns either a transaction or a Reject reason, and BankRegistry maps
 * sender headers and message text to sender kinds and bank names. TransactionDeduper decides
 * whether a sighting of source, amount, direction, ref and time repeats an earlier one, and must
 * survive serialize/deserialize. LiveSchedule picks the current and next periods and the next
 * change time.
 */
package live.openmedia.calendaros.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import live.openmedia.calendaros.smart.BankRegistry.SenderKind;
import live.openmedia.calendaros.smart.TransactionParser.Reject;
import live.openmedia.calendaros.smart.TransactionParser.Transaction;

/** The parser, registries, deduper and schedule the detection jobs rest on. */
public class RulesTest {
    /**
     * Uses the message as the assertion label, so a failed parse names its input.
     */
    private static Transaction tx(String text) {
        Transaction tx = TransactionParser.parse(text).transaction;
        assertTrue(text, tx != null);
        return tx;
    }

    private static void rejects(Reject reason, String text) {
        assertEquals(text, reason, TransactionParser.parse(text).reason);
    }

    @Test
    public void parserRejectsWhatIsNotACompletedTransaction() {
        // Most inputs below also hold an amount and a direction word, so each reason has to win
        // over a message that would otherwise parse. The OTP line, for example, also says "debited
        // from A/c".
        rejects(Reject.EMPTY, "  \n ");
        rejects(Reject.OTP, "Use OTP 482913 to pay Rs.500 debited from A/c XX1234");
        rejects(Reject.REQUEST, "Ramesh has requested money Rs.200 via UPI. Payment failed earlier");
        rejects(Reject.FAILED, "Txn of Rs.300 from A/c XX1234 failed due to insufficient funds");
        rejects(Reject.NOT_YET_HAPPENED, "Rs.999 will be debited from A/c XX1234 on 05-Jan-24 for Netflix");
        rejects(Reject.CARD_BILL_PAYMENT, "Payment of Rs.5000 received towards your credit card XX9876");
        rejects(Reject.PROMOTIONAL, "Congratulations! Get cashback up to Rs.500 on your next purchase");
        rejects(Reject.NO_DIRECTION, "Your A/c XX1234 balance is Rs.5,000");
        rejects(Reject.NO_AMOUNT, "Amount debited from your A/c XX1234");
        // A promo word beside an account token is still a transaction.
        assertEquals(1500, tx("Rs.15 debited from A/c XX1234 at Offers Mart").amountMinor);
    }

    @Test
    public void parserFindsTheAmount() {
        // The balance amount comes first but is skipped; 250.00 becomes 25000.
        Transaction balanceFirst = tx("Avl Bal Rs.10,000.00. Rs.250.00 debited from A/c XX1234");
        assertEquals(25000, balanceFirst.amountMinor);
        // The amount may come before the currency code, and the code is kept as given.
        Transaction after = tx("500 INR debited from A/c XX1234 via IMPS");
        assertEquals(50000, after.amountMinor);
        assertEquals("INR", after.currency);
        // A bare number with no currency still counts: 10000.00 gives 1000000.
        assertEquals(1000000, tx("Account XX1234 credited by 10000.00 via NEFT").amountMinor);
        Transaction dollars = tx("USD 12.5 spent on card XX9876 at STEAM");
        assertEquals(1250, dollars.amountMinor);
        assertEquals("USD", dollars.currency);
        // A zero amount is passed over for the next one: Rs.75 gives 7500.
        assertEquals(7500, tx("Rs.0.00 cashback, Rs.75 debited from A/c XX1234").amountMinor);
    }

    @Test
    public void parserReadsDirectionMerchantDateAccountRefAndMethod() {
        // "paid you" marks a credit, and the payer's name becomes the merchant.
        assertFalse(tx("Ramesh Kumar paid you ₹250 on Google Pay").debit);
        assertEquals("Ramesh Kumar", tx("Ramesh Kumar paid you ₹250 on Google Pay").merchant);
        // Both messages hold both words; in each, the expected direction is the one that appears
        // first.
        assertTrue(tx("Rs.80 debited from A/c XX1234; refund credited later").debit);
        assertFalse(tx("Rs.80 credited to A/c XX1234 after Rs.80 was debited").debit);

        Transaction cafe = tx(DetectionTest.CAFE);
        assertEquals("corner.cafe@okaxis", cafe.merchant);
        assertEquals("Corner Cafe", QuickAdd.readable(cafe.merchant));
        assertEquals("2024-01-05", cafe.date);
        assertEquals("XX1234", cafe.accountHint);
        assertEquals("412345678901", cafe.ref);
        assertEquals("upi", cafe.method);

        // A long card number is cut to its last four digits (XX123456 to XX3456), and the ISO date
        // is kept because 2024 is a leap year.
        Transaction amazon = tx("Rs.499 spent on HDFC Bank Credit Card XX123456 at AMAZON on 2024-02-29. Avl limit Rs.1,000");
        assertEquals("AMAZON", amazon.merchant);
        assertEquals("2024-02-29", amazon.date);
        assertEquals("XX3456", amazon.accountHint);
        assertEquals("credit_card", amazon.method);

        // The slash-separated UPI string gives the ref and merchant, and dt 03/04/24 is read day
        // first as 2024-04-03.
        Transaction slashed = tx("A/c XX12 debited Rs.60 UPI/DR/998877665544/SWIGGY/okicici dt 03/04/24");
        assertEquals("998877665544", slashed.ref);
        assertEquals("SWIGGY", slashed.merchant);
        assertEquals("2024-04-03", slashed.date);
        // 29-Feb-23 is not a real date, so no date is set.
        assertNull(tx("Rs.60 debited from A/c XX1234 on 29-Feb-23").date);
        assertEquals("cash", tx("Rs.2000 withdrawn at ATM from card XX9876").method);
    }

    @Test
    public void bankRegistryReadsHeadersAndKinds() {
        // The header is taken from the middle of PREFIX-HEADER-SUFFIX, trimmed and uppercased;
        // with two parts, "ABC-XYZ" gives the first.
        assertEquals("HDFCBK", BankRegistry.header("AD-HDFCBK-S"));
        assertEquals("HDFCBK", BankRegistry.header(" hdfcbk "));
        assertEquals("ABC", BankRegistry.header("ABC-XYZ"));
        assertEquals(SenderKind.PERSONAL, BankRegistry.classify("+919876543210"));
        assertEquals(SenderKind.PERSONAL, BankRegistry.classify(" "));
        // The promotional suffix is matched regardless of case.
        assertEquals(SenderKind.PROMOTIONAL, BankRegistry.classify("VM-HDFCBK-p"));
        assertEquals(SenderKind.KNOWN_BANK, BankRegistry.classify("VK-AXISBK"));
        assertEquals(SenderKind.UNKNOWN_BUSINESS, BankRegistry.classify("VM-SHOPZY-S"));
        assertEquals("State Bank of India", BankRegistry.bankForSender("AD-SBIPSG"));
        assertEquals("Bank of Baroda", BankRegistry.bankForSender("JD-BOBTXN"));
        assertEquals("Bank of India", BankRegistry.bankForSender("JD-BOIIND"));
        assertEquals("Union Bank of India", BankRegistry.bankInText("Dear customer, Union Bank of India A/c"));
        assertNull(BankRegistry.bankInText("paid to bobby"));
    }

    @Test
    public void deduperWindowsReferencesPruneAndRoundTrip() {
        long t = 1_700_000_000_000L;
        TransactionDeduper d = new TransactionDeduper();
        // The first sighting is new; the same sighting at exactly SAME_SOURCE_WINDOW_MS later
        // still matches, so the window's edge is inclusive.
        assertFalse(d.seen("sms", 500, true, null, t));
        assertTrue(d.seen("sms", 500, true, null, t + TransactionDeduper.SAME_SOURCE_WINDOW_MS));
        // One millisecond past the window it no longer matches, and a credit never matches a
        // debit.
        assertFalse(d.seen("sms", 500, true, null, t + TransactionDeduper.SAME_SOURCE_WINDOW_MS + 1));
        assertFalse(d.seen("sms", 500, false, null, t));
        // A different source matches within CROSS_SOURCE_WINDOW_MS.
        assertTrue(d.seen("upi", 500, true, null, t + TransactionDeduper.CROSS_SOURCE_WINDOW_MS));

        assertFalse(d.seen("sms", 700, true, "R1", t));
        // A different ref keeps an otherwise equal payment apart.
        assertFalse(d.seen("sms", 700, true, "R2", t + 1));
        // A matching ref wins over a different source, amount and direction, here half of KEEP_MS
        // later.
        assertTrue(d.seen("upi", 9, false, "R1", t + 5 * TransactionDeduper.KEEP_MS / 10));
        // R2 was stored at t+1, so at t+KEEP_MS+2 it is KEEP_MS+1 old and already pruned.
        assertFalse(d.seen("upi", 9, false, "R2", t + TransactionDeduper.KEEP_MS + 2));

        // Unparseable trailing lines are dropped on load, so the copy serializes exactly like the
        // original.
        TransactionDeduper copy = TransactionDeduper.deserialize(d.serialize() + "junk\n1|x|d|sms|\n");
        assertEquals(d.serialize(), copy.serialize());
        // The copy holds the R2 sighting recorded just above, at t+KEEP_MS+2.
        assertTrue(copy.seen("upi", 9, false, "R2", t + TransactionDeduper.KEEP_MS + 3));
    }

    @Test
    public void liveScheduleEdges() {
        // A runs 10–20, B 20–30 and C 15–25, so C overlaps both.
        List<LiveSchedule.Period> periods = Arrays.asList(
            new LiveSchedule.Period("A", "favorable", 10, 20), new LiveSchedule.Period("B", "avoided", 20, 30),
            new LiveSchedule.Period("C", "neutral", 15, 25));
        LiveSchedule s = new LiveSchedule(periods, Arrays.asList(new LiveSchedule.Period("M", "favorable", 40, 50)));
        assertEquals("A", LiveSchedule.current(periods, 10).name);
        // The end is exclusive: at 20, A is over and B is returned even though C also covers 20.
        assertEquals("B", LiveSchedule.current(periods, 20).name);
        assertNull(LiveSchedule.current(periods, 30));
        assertEquals(2, LiveSchedule.allCurrent(periods, 16).size());
        // next returns the earliest start strictly after the time: C at 15 after 10, and nothing
        // after 20, since B starts exactly then.
        assertEquals("C", LiveSchedule.next(periods, 10).name);
        assertNull(LiveSchedule.next(periods, 20));
        // At 12 the next change is C's start, 15.
        assertEquals(15, s.nextChange(12, true, false));
        // The third argument brings the second list in: M starts at 40; without it nothing is left
        // after 30.
        assertEquals(40, s.nextChange(30, true, true));
        assertEquals(-1, s.nextChange(30, true, false));
        assertTrue(s.exhausted(50, true, true));
        // M runs until 50, so at 49 it is not exhausted.
        assertFalse(s.exhausted(49, false, true));
    }
}
