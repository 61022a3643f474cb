package live.openmedia.calendaros.smart;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The vocabulary of payment-related senders the device knows about.
 */
public final class BankRegistry {
    /**
     * PERSONAL covers blank and all-numeric senders; PROMOTIONAL is decided before any bank
     * lookup.
     */
    public enum SenderKind { PERSONAL, PROMOTIONAL, KNOWN_BANK, UNKNOWN_BUSINESS }

    // Matched as a prefix of the sender's code: banks routinely tack a
    // type suffix onto it (SBIINB, HDFCBK).
    private static final Map<String, String> HEADERS = new LinkedHashMap<>();
    static {
        // Lookup walks this map in insertion order and stops at the first key the header starts
        // with. A key placed earlier shadows any later key that begins with it, so keep longer
        // codes ahead of their shorter prefixes.
        HEADERS.put("HDFC", "HDFC Bank");
        HEADERS.put("SBIINB", "State Bank of India");
        HEADERS.put("SBIUPI", "State Bank of India");
        HEADERS.put("SBIPSG", "State Bank of India");
        HEADERS.put("SBI", "State Bank of India");
        HEADERS.put("CBSSBI", "State Bank of India");
        HEADERS.put("ATMSBI", "State Bank of India");
        HEADERS.put("ICICI", "ICICI Bank");
        HEADERS.put("AXIS", "Axis Bank");
        HEADERS.put("KOTAK", "Kotak Mahindra Bank");
        HEADERS.put("KMB", "Kotak Mahindra Bank");
        HEADERS.put("PNB", "Punjab National Bank");
        HEADERS.put("BOB", "Bank of Baroda");
        HEADERS.put("BARODA", "Bank of Baroda");
        HEADERS.put("CANBNK", "Canara Bank");
        HEADERS.put("CANARA", "Canara Bank");
        HEADERS.put("UNION", "Union Bank of India");
        HEADERS.put("UBOI", "Union Bank of India");
        HEADERS.put("INDUS", "IndusInd Bank");
        HEADERS.put("IDFC", "IDFC FIRST Bank");
        HEADERS.put("YESBNK", "Yes Bank");
        HEADERS.put("YESBK", "Yes Bank");
        HEADERS.put("FEDBNK", "Federal Bank");
        HEADERS.put("FEDERAL", "Federal Bank");
        HEADERS.put("IDBI", "IDBI Bank");
        HEADERS.put("BOI", "Bank of India");
        HEADERS.put("RBL", "RBL Bank");
        HEADERS.put("AUBANK", "AU Small Finance Bank");
        HEADERS.put("SCBANK", "Standard Chartered");
        HEADERS.put("STANCB", "Standard Chartered");
        HEADERS.put("HSBC", "HSBC");
        HEADERS.put("CITI", "Citibank");
        HEADERS.put("INDBNK", "Indian Bank");
        HEADERS.put("IOB", "Indian Overseas Bank");
        HEADERS.put("CENTBK", "Central Bank of India");
        HEADERS.put("MAHABK", "Bank of Maharashtra");
        HEADERS.put("KVB", "Karur Vysya Bank");
        HEADERS.put("SIBSMS", "South Indian Bank");
        HEADERS.put("DBS", "DBS Bank");
        HEADERS.put("PAYTM", "Paytm Payments Bank");
        HEADERS.put("AIRTEL", "Airtel Payments Bank");
    }

    /** A name that only appears in the message body, for header codes we
     * don't recognise. Ordered so the more specific names win. */
    private static final String[][] NAMES_IN_TEXT = {
        {"hdfc", "HDFC Bank"},
        {"state bank|\\bsbi\\b", "State Bank of India"},
        {"icici", "ICICI Bank"},
        {"axis bank", "Axis Bank"},
        {"kotak", "Kotak Mahindra Bank"},
        {"punjab national|\\bpnb\\b", "Punjab National Bank"},
        {"bank of baroda|\\bbob\\b", "Bank of Baroda"},
        {"canara", "Canara Bank"},
        {"union bank", "Union Bank of India"},
        {"indusind", "IndusInd Bank"},
        {"idfc", "IDFC FIRST Bank"},
        {"yes bank", "Yes Bank"},
        {"federal bank", "Federal Bank"},
        {"idbi", "IDBI Bank"},
        {"bank of india", "Bank of India"},
        {"rbl bank", "RBL Bank"},
    };

    private BankRegistry() {}

    /** The character code that identifies who sent a message, without its
     * transactional or promotional routing suffix. */
    static String header(String sender) {
        // Examples: "AD-HDFCBK-S" splits into AD, HDFCBK, S; the first part has at most two
        // characters, so HDFCBK is returned. "HDFCBK" alone returns itself. "ABC-XYZ" keeps ABC,
        // because its first part is too long to count as a routing prefix. A null sender throws
        // here, so callers check for null first.
        String code = sender.trim().toUpperCase(Locale.ROOT);
        String[] parts = code.split("-");
        return parts.length >= 2 && parts[0].length() <= 2 ? parts[1] : parts[0];
    }

    public static SenderKind classify(String sender) {
        if (sender == null || sender.trim().isEmpty()) return SenderKind.PERSONAL;
        String code = sender.trim();
        // A sender whose whole name is a number is a person reached by
        // plain SMS, not an institution.
        if (!code.matches(".*[A-Za-z].*")) return SenderKind.PERSONAL;
        // A trailing -P or -G, in either case, wins over a known bank code, so a bank's
        // promotional header counts as PROMOTIONAL.
        if (code.matches("(?i).*-[PG]$")) return SenderKind.PROMOTIONAL;
        if (bankForSender(code) != null) return SenderKind.KNOWN_BANK;
        return SenderKind.UNKNOWN_BUSINESS;
    }

    /** The bank named by a header like "AD-HDFCBK-S" or "VK-AXISBK". */
    public static String bankForSender(String sender) {
        if (sender == null) return null;
        String header = header(sender);
        for (Map.Entry<String, String> e : HEADERS.entrySet()) {
            if (header.startsWith(e.getKey())) return e.getValue();
        }
        return null;
    }

    /** Failing the sender, the message body still usually names its bank. */
    public static String bankInText(String text) {
        if (text == null) return null;
        for (String[] pair : NAMES_IN_TEXT) {
            // First match wins. For example, "Union Bank of India" hits "union bank" before the
            // later "bank of india" entry. The \b marks keep sbi, pnb and bob from matching inside
            // longer words.
            if (Pattern.compile(pair[0], Pattern.CASE_INSENSITIVE).matcher(text).find()) {
                return pair[1];
            }
        }
        return null;
    }
}
