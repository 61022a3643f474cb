/*
 * Decides whether a message text reports a completed money movement and, if so, pulls out its
 * amount, direction, counterparty, date, account digits, reference and payment channel. parse
 * collapses whitespace, then runs the rejection patterns in a fixed order where the first hit sets
 * the reason. It then decides direction, then amount, and only then fills the optional fields
 * through the find helpers. All patterns are immutable static constants and no method keeps state
 * between calls, so each parse depends only on its input text. hasBankEvidence is a separate check
 * that parse does not use.
 */
package live.openmedia.calendaros.smart;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic bank-alert parser: amount + direction + merchant + date + account hint +
 * reference + payment method, while hard-rejecting everything that is not a completed
 * transaction (OTPs, payment requests, declines, promos, reminders, card-bill payments).
 * Pure logic, no Android dependencies.
 */
public final class TransactionParser {

    /**
     * Each value names the first rejection check a text failed, in the order parse runs them.
     */
    public enum Reject {
        EMPTY, OTP, REQUEST, FAILED, NOT_YET_HAPPENED, CARD_BILL_PAYMENT, PROMOTIONAL, NO_AMOUNT, NO_DIRECTION
    }

    /**
     * amountMinor holds hundredths of the currency unit, e.g. "Rs 1,234.5" gives 123450. debit is
     * true for money going out. currency is always set on a returned transaction, while merchant,
     * date, accountHint, ref and method stay null when nothing usable is found.
     */
    public static final class Transaction {
        public long amountMinor;
        public boolean debit;
        public String currency;
        public String merchant;
        public String date;
        public String accountHint;
        public String ref;
        public String method;
    }

    /**
     * Only parse builds this, and exactly one of transaction and reason is non-null.
     */
    public static final class Result {
        public final Transaction transaction;
        public final Reject reason;
        private Result(Transaction transaction, Reject reason) {
            this.transaction = transaction;
            this.reason = reason;
        }
    }

    // ---- Rejection patterns
    private static final Pattern OTP = Pattern.compile(
            "\\b(otp|one[- ]?time[- ](?:password|pin|code)|verification code|security code"
                    + "|passcode|authentication code|auth code|code is)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * The trailing alternative sits outside the word-bounded group, so "requesting ₹ 500" still
     * matches even though a space after the symbol leaves no word boundary there.
     */
    private static final Pattern REQUEST = Pattern.compile(
            "\\b(has requested|requested money|money request|collect request|is requesting"
                    + "|requesting (?:rs|inr|\u20b9)|payment request)\\b"
                    + "|requesting \u20b9", Pattern.CASE_INSENSITIVE);
    private static final Pattern FAILED = Pattern.compile(
            "\\b(failed|failure|declined|unsuccessful|not processed|could not be processed"
                    + "|insufficient (?:funds|balance)|was rejected|has been rejected|cancelled|canceled)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * A match anywhere rejects the text, so an alert that says "debited" but also "total due" is
     * reported as NOT_YET_HAPPENED.
     */
    private static final Pattern FUTURE = Pattern.compile(
            "\\b(will be (?:debited|charged|deducted|credited|paid)|to be (?:debited|charged|deducted)"
                    + "|is due|are due|due on|due date|due by|payment due|total due"
                    + "|min(?:imum)?\\.? (?:amt |amount )?due|scheduled|standing instruction|e-?mandate|mandate"
                    + "|statement (?:is |has been )?generated|reminder|pay now|pay before|recharge now"
                    + "|expir(?:es|ing|y))\\b", Pattern.CASE_INSENSITIVE);
    // Inbound card-bill receipts are not new spend: "Payment of Rs.5000 received
    // towards your card", "Payment Received towards Credit Card".
    private static final Pattern CARD_BILL = Pattern.compile(
            "\\b(payment (?:of .{0,30})?received (?:towards|for|on|against) (?:your )?(?:\\w+ )?(?:credit )?card"
                    + "|credit card (?:bill )?payment|received towards your (?:\\w+ )?card)\\b",
            Pattern.CASE_INSENSITIVE);
    // A promo with no account/reference token is rejected.
    private static final Pattern PROMO = Pattern.compile(
            "\\b(offers?|cashback up to|up ?to|pre-?approved|apply now|loan of|win|won|winner"
                    + "|congratulations|click here|limited period|hurry|voucher|coupon|eligible for"
                    + "|avail|flat \\d+%|t&c|tnc)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * This is used only to spare PROMO matches. The \b after "ref" keeps words like "refund" from
     * counting as a reference token.
     */
    private static final Pattern HAS_ACCOUNT = Pattern.compile(
            "\\b(a/c|acct|account|card (?:ending|no|xx)|upi ref|ref(?:no)?\\b|rrn|utr)",
            Pattern.CASE_INSENSITIVE);

    // ---- Bank-alert vocabulary: cards, accounts, transfers.
    private static final Pattern BANK_EVIDENCE = Pattern.compile(
            "\\b(a/c|ac|acct|account|card|upi|vpa|neft|imps|rtgs|atm)\\b", Pattern.CASE_INSENSITIVE);

    // ---- Amount
    private static final String AMOUNT_NUM = "([0-9][0-9,]*(?:\\.[0-9]{1,2})?)";
    /**
     * Group 1 is the currency token and group 2 the number, e.g. "Rs. 1,250.50" yields "Rs." and
     * "1,250.50".
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "(\u20b9|\\bRs\\.?|\\bINR|\\bUSD|US\\$|\\bEUR|\u20ac|\\bGBP|\u00a3|\\bAED)\\s*\\.?\\s*"
                    + AMOUNT_NUM, Pattern.CASE_INSENSITIVE);
    /**
     * This catches a number followed by a rupee token, e.g. "500 INR", which findAmount always
     * books as INR.
     */
    private static final Pattern AMOUNT_AFTER = Pattern.compile(
            "\\b" + AMOUNT_NUM + "\\s*(INR|Rs\\.?)\\b", Pattern.CASE_INSENSITIVE);
    // "Account credited by 10000.00": keyword + verb + amount,
    // with no currency token anywhere.
    private static final Pattern AMOUNT_BARE = Pattern.compile(
            "\\b(?:debited|credited|debit|credit)\\s+(?:by|for|with|of)"
                    + "\\s+" + AMOUNT_NUM, Pattern.CASE_INSENSITIVE);
    /**
     * This runs on the text just before an amount and is anchored at its end, so a balance or
     * limit word only counts when no digit lies between it and the amount, and at most 14
     * characters do.
     */
    private static final Pattern BALANCE_BEFORE = Pattern.compile(
            "(bal(?:ance)?|limit|avl|avbl|available)[^0-9]{0,14}$", Pattern.CASE_INSENSITIVE);

    /**
     * "X paid you" contains the debit verb "paid", so this phrase is checked first and forces a
     * credit.
     */
    private static final Pattern CREDIT_FIRST = Pattern.compile(
            "\\b(paid you|sent you)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * The (?![a-z]) tail replaces a closing \b so that "dr." can match with its dot while longer
     * words such as "sentence" are still refused.
     */
    private static final Pattern DEBIT = Pattern.compile(
            "\\b(debited|debit (?:by|of|for)|spent|paid|payment of|withdrawn|withdrawal of|sent"
                    + "|transferred|deducted|charged|purchased?|dr\\.?)(?![a-z])",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CREDIT = Pattern.compile(
            "\\b(credited|received|deposited|refunded|refund of|cr\\.?)(?![a-z])",
            Pattern.CASE_INSENSITIVE);

    // ---- Date
    private static final Pattern DATE_ISO = Pattern.compile(
            "\\b(\\d{4})-(\\d{2})-(\\d{2})\\b");
    /**
     * The month group keeps only the three-letter stem, so "5 March 2024" and "05-Mar-24" both
     * give day, "mar" and year.
     */
    private static final Pattern DATE_NAMED = Pattern.compile(
            "\\b(\\d{1,2})[-/ ]?(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*[-/ ,]*"
                    + "(\\d{2,4})\\b", Pattern.CASE_INSENSITIVE);
    /**
     * findDate reads this as day, month, year, so "03/04/24" becomes 2024-04-03.
     */
    private static final Pattern DATE_NUM = Pattern.compile(
            "\\b(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{2,4})\\b");
    /**
     * The array index plus one is the month number that month() returns.
     */
    private static final String[] MONTHS = {
            "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    // ---- Account / ref
    private static final Pattern ACCOUNT = Pattern.compile(
            "\\b(?:a/c|ac|acct|account|credit card|debit card|card)"
                    + "(?:\\s+(?:no\\.?|number|ending(?:\\s+(?:with|in))?))?"
                    + "\\s*[:.-]?\\s*[xX*]*\\s*(\\d{3,6})\\b", Pattern.CASE_INSENSITIVE);
    // Keyword-led reference numbers.
    private static final Pattern REF = Pattern.compile(
            "\\b(?:upi\\s*ref(?:\\.|erence)?(?:\\s*no\\.?)?"
                    + "|ref(?:erence)?\\s*(?:no\\.?|num(?:ber)?|#)?|refno"
                    + "|rrn|utr(?:\\s*no\\.?)?|txn\\s*(?:id|no\\.?|#)?|transaction\\s*(?:id|ref)"
                    + "|upi)\\s*[:.#-]?"
                    + "\\s*([A-Za-z0-9]{6,24})\\b", Pattern.CASE_INSENSITIVE);
    // Structured UPI path refs ("UPI/CR/<digits>/<name>...") that carry no keyword.
    private static final Pattern REF_SLASHED = Pattern.compile(
            "\\bUPI/[A-Za-z0-9]+/(\\d{6,})", Pattern.CASE_INSENSITIVE);
    /**
     * findName tries these patterns in array order and keeps the first cleaned hit, so earlier
     * patterns take precedence. Captures run greedily up to 60 characters and rely on cleanName to
     * cut off the trailing text.
     */
    private static final Pattern[] DEBIT_NAMES = {
            // "...;PAYEE credited"
            Pattern.compile(";\\s*([A-Za-z0-9&'._@ -]{2,60})\\s+credited", Pattern.CASE_INSENSITIVE),
            // "trf to <PAYEE> Refno ..."
            Pattern.compile("\\btrf to\\s+([A-Za-z0-9&'._@ -]{2,60})", Pattern.CASE_INSENSITIVE),
            // "UPI/<type>/<ref>/<name>/..."
            Pattern.compile("\\bUPI/[A-Za-z0-9]+/\\d+/([A-Za-z0-9&'._@ -]{2,60})", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bat\\s+([A-Za-z0-9&'._@ -]{2,60})", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\b(?:paid|sent)?\\s*to\\s+(?:vpa\\s+)?([A-Za-z0-9&'._@ -]{2,60})",
                    Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bcr\\.?\\s+to\\s+([A-Za-z0-9&'._@ -]{2,60})", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\btowards\\s+([A-Za-z0-9&'._@ -]{2,60})", Pattern.CASE_INSENSITIVE),
    };
    /**
     * The "by" pattern needs a letter after the channel word, so "credited by 10000.00" gives no
     * name.
     */
    private static final Pattern[] CREDIT_NAMES = {
            Pattern.compile("\\btrf from\\s+([A-Za-z0-9&'._@ -]{2,60})", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bfrom\\s+(?:vpa\\s+)?([A-Za-z0-9&'._@ -]{2,60})", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bby\\s+(?:neft|imps|rtgs|upi)?\\s*(?:from\\s+)?"
                    + "([A-Za-z][A-Za-z0-9&'._@ -]{1,60})", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^([A-Za-z0-9&'._@ -]{2,60})\\s+(?:paid|sent) you", Pattern.CASE_INSENSITIVE),
    };
    /**
     * Everything from the first stop word or " -" to the end is cut, e.g. "AMAZON on 05-Mar"
     * becomes "AMAZON".
     */
    private static final Pattern NAME_STOP = Pattern.compile(
            "\\s+(?:on|via|using|ref|refno|upi|avl|avbl|available|bal|balance|info|not|if|call"
                    + "|dated|dt|sms|at\\s+\\d|for\\s+(?:upi|txn)|txn|from|utr|rrn|neft|imps)\\b.*$"
                    + "|\\s+-.*$", Pattern.CASE_INSENSITIVE);
    /**
     * This refuses captures that begin with account or card words or "*" (e.g. "A/c XX1234",
     * "your"), and captures that are only a channel word such as "UPI".
     */
    private static final Pattern NOT_A_NAME = Pattern.compile(
            "^(?:a/c|ac|acct|account|your|you|xx|card|bank)(?:\\b|\\d)|^\\*"
                    + "|^(?:neft|imps|rtgs|upi|ach|ecs|nach|cash|cheque|transfer|self)$",
            Pattern.CASE_INSENSITIVE);

    private TransactionParser() {
    }

    public static Result parse(String smsText) {
        // Collapsing runs of whitespace to single spaces lets phrases split across lines, such as
        // "payment\nrequest", match the single-space patterns.
        String text = smsText == null ? "" : smsText.replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) {
            return new Result(null, Reject.EMPTY);
        }
        // The rejection checks run in a fixed order, so a text containing both "OTP" and
        // "declined" is reported as OTP.
        if (OTP.matcher(text).find()) {
            return new Result(null, Reject.OTP);
        }
        if (REQUEST.matcher(text).find()) {
            return new Result(null, Reject.REQUEST);
        }
        if (FAILED.matcher(text).find()) {
            return new Result(null, Reject.FAILED);
        }
        if (FUTURE.matcher(text).find()) {
            return new Result(null, Reject.NOT_YET_HAPPENED);
        }
        if (CARD_BILL.matcher(text).find()) {
            return new Result(null, Reject.CARD_BILL_PAYMENT);
        }
        // A promo word alone does not reject: "offer" in a text that also carries "A/c" or "UTR"
        // moves on.
        if (PROMO.matcher(text).find() && !HAS_ACCOUNT.matcher(text).find()) {
            return new Result(null, Reject.PROMOTIONAL);
        }
        // Direction is decided before the amount, so a text with an amount but no debit or credit
        // verb is reported as NO_DIRECTION.
        Boolean debit = direction(text);
        if (debit == null) {
            return new Result(null, Reject.NO_DIRECTION);
        }
        Transaction tx = new Transaction();
        if (!findAmount(text, tx)) {
            return new Result(null, Reject.NO_AMOUNT);
        }
        tx.debit = debit;
        // The direction picks the name patterns: the payee for debits, the sender for credits.
        tx.merchant = findName(text, debit ? DEBIT_NAMES : CREDIT_NAMES);
        tx.accountHint = findAccount(text);
        tx.date = findDate(text);
        tx.ref = findRef(text);
        tx.method = findMethod(text);
        return new Result(tx, null);
    }

    /** True when the text carries bank-alert vocabulary (account, card, UPI, transfer, ATM). */
    public static boolean hasBankEvidence(String text) {
        return text != null && BANK_EVIDENCE.matcher(text).find();
    }

    /**
     * This returns TRUE for debit, FALSE for credit and null when neither kind of verb appears.
     * Only the first match of each pattern is compared, e.g. "debited by Rs 500; ALICE credited"
     * is a debit.
     */
    private static Boolean direction(String text) {
        if (CREDIT_FIRST.matcher(text).find()) {
            return Boolean.FALSE;
        }
        Matcher debit = DEBIT.matcher(text);
        Matcher credit = CREDIT.matcher(text);
        boolean hasDebit = debit.find();
        boolean hasCredit = credit.find();
        if (!hasDebit && !hasCredit) {
            return null;
        }
        if (hasDebit && hasCredit) {
            // The verb that appears earliest is the action being reported.
            return debit.start() <= credit.start();
        }
        return hasDebit;
    }

    /**
     * The three passes run in order: currency before the number, currency after it, then a bare
     * verb followed by a number. Within each pass, amounts preceded by balance words or with a
     * non-positive value are skipped. For "Avl Bal Rs 9,000. Rs 250 debited", the first amount is
     * skipped and 25000 is set.
     */
    private static boolean findAmount(String text, Transaction tx) {
        Matcher amount = AMOUNT.matcher(text);
        while (amount.find()) {
            // The window is at most 24 characters ending at the currency token, and it is shorter
            // near the start of the text.
            String before = text.substring(Math.max(0, amount.start() - 24), amount.start());
            if (BALANCE_BEFORE.matcher(before).find()) {
                continue;
            }
            if (setAmount(tx, amount.group(2), currency(amount.group(1)))) {
                return true;
            }
        }
        // Currency token after the number, e.g. "500 INR".
        Matcher after = AMOUNT_AFTER.matcher(text);
        while (after.find()) {
            String before = text.substring(Math.max(0, after.start() - 24), after.start());
            if (BALANCE_BEFORE.matcher(before).find()) {
                continue;
            }
            if (setAmount(tx, after.group(1), "INR")) {
                return true;
            }
        }
        // Last resort: keyword + amount with no currency token ("Account credited by 10000.00").
        Matcher bare = AMOUNT_BARE.matcher(text);
        // Only the first bare match is tried.
        return bare.find() && setAmount(tx, bare.group(1), "INR");
    }

    /**
     * Commas are dropped and the point is moved two places right, e.g. "1,234.5" gives 123450. A
     * value that does not fit in a long, or a string that does not parse, returns false. Zero also
     * returns false, so findAmount moves on to the next candidate.
     */
    private static boolean setAmount(Transaction tx, String digits, String currency) {
        try {
            long minor = new BigDecimal(digits.replace(",", "")).movePointRight(2).longValueExact();
            if (minor <= 0) {
                return false;
            }
            tx.amountMinor = minor;
            tx.currency = currency;
            return true;
        } catch (ArithmeticException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * Any token not matched below (₹, Rs, INR) falls through to INR. "US$" is caught by its "$".
     */
    private static String currency(String token) {
        String t = token.toUpperCase(Locale.ROOT);
        if (t.contains("USD") || t.contains("$")) {
            return "USD";
        }
        if (t.contains("EUR") || t.contains("\u20ac")) {
            return "EUR";
        }
        if (t.contains("GBP") || t.contains("\u00a3")) {
            return "GBP";
        }
        if (t.contains("AED")) {
            return "AED";
        }
        return "INR";
    }

    /**
     * Patterns are tried in array order and matches within a pattern in text order. A match that
     * cleanName refuses lets the search continue.
     */
    private static String findName(String text, Pattern[] patterns) {
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String name = cleanName(matcher.group(1));
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    private static String cleanName(String raw) {
        String name = NAME_STOP.matcher(raw).replaceFirst("")
                .replaceAll("[.,;:]+$", "").replaceAll("\\s+", " ").trim();
        if (name.toLowerCase(Locale.ROOT).startsWith("vpa ")) {
            name = name.substring(4);
        }
        // Too short, long digit runs, and account/channel words are not names.
        if (name.length() < 2 || name.matches(".*\\d{6,}.*") || NOT_A_NAME.matcher(name).find()) {
            return null;
        }
        return name.length() > 80 ? name.substring(0, 80) : name;
    }

    /**
     * ISO dates are tried first, then named-month dates, then numeric ones. Only the first match
     * of the first format found is checked, so if that date is impossible the result is null
     * without trying the later formats.
     */
    static String findDate(String text) {
        Matcher iso = DATE_ISO.matcher(text);
        if (iso.find()) {
            return validDate(Integer.parseInt(iso.group(1)), Integer.parseInt(iso.group(2)),
                    Integer.parseInt(iso.group(3)));
        }
        Matcher named = DATE_NAMED.matcher(text);
        if (named.find()) {
            return validDate(Integer.parseInt(named.group(3)), month(named.group(2)),
                    Integer.parseInt(named.group(1)));
        }
        Matcher numeric = DATE_NUM.matcher(text);
        if (numeric.find()) {
            return validDate(Integer.parseInt(numeric.group(3)), Integer.parseInt(numeric.group(2)),
                    Integer.parseInt(numeric.group(1)));
        }
        return null;
    }

    /**
     * The result is 0 when the name is not a known stem, and validDate rejects that.
     */
    private static int month(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (int i = 0; i < MONTHS.length; i++) {
            if (MONTHS[i].equals(lower)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Two-digit years are read as 20xx, e.g. 24 becomes 2024. The day is checked against the real
     * length of that month, so 29-Feb-23 gives null while 29-Feb-24 gives "2024-02-29".
     */
    private static String validDate(int year, int month, int day) {
        if (year < 100) {
            year += 2000;
        }
        if (month < 1 || month > 12 || day < 1) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return null;
        }
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * Only the first match is used, and it keeps at most the last four digits, e.g. "A/c XX123456"
     * gives "XX3456" and "card 123" gives "XX123".
     */
    private static String findAccount(String text) {
        Matcher matcher = ACCOUNT.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        String digits = matcher.group(1);
        return "XX" + digits.substring(Math.max(0, digits.length() - 4));
    }

    /**
     * A keyword ref is kept only if it contains a digit, so "UPI payment" does not yield
     * "payment". Results are upper-cased.
     */
    private static String findRef(String text) {
        // Path refs (UPI/<type>/<digits>/...) take precedence.
        Matcher slashed = REF_SLASHED.matcher(text);
        if (slashed.find()) {
            return slashed.group(1).toUpperCase(Locale.ROOT);
        }
        Matcher matcher = REF.matcher(text);
        while (matcher.find()) {
            String ref = matcher.group(1);
            if (ref.matches(".*\\d.*")) {
                return ref.toUpperCase(Locale.ROOT);
            }
        }
        return null;
    }

    /**
     * The checks run in order and the first hit wins, so UPI beats every other channel and "credit
     * card" beats plain "card". For example, "debit card used at ATM" gives "cash", because the
     * ATM check comes before the card check.
     */
    private static String findMethod(String text) {
        if (Pattern.compile("\\bupi\\b|\\bvpa\\b|@[a-z]{2,}", Pattern.CASE_INSENSITIVE)
                .matcher(text).find()) {
            return "upi";
        }
        if (Pattern.compile("\\bcredit card\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()) {
            return "credit_card";
        }
        if (Pattern.compile("\\b(atm|cash withdrawal)\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()) {
            return "cash";
        }
        if (Pattern.compile("\\b(debit card|card)\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()) {
            return "card";
        }
        if (Pattern.compile("\\b(neft|imps|rtgs)\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()) {
            return "bank_transfer";
        }
        if (Pattern.compile("\\bnet ?banking\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()) {
            return "netbanking";
        }
        if (Pattern.compile("\\bwallet\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()) {
            return "wallet";
        }
        return null;
    }
}
