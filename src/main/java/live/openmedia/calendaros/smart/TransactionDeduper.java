package live.openmedia.calendaros.smart;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The one place that decides "have we seen this transaction yet?". SMS and
 * notifications describe the same payment in different words, so two signals are
 * combined: a hash of the bank's reference when one exists (exact), otherwise
 * amount+direction inside a time window (heuristic).
 */
public final class TransactionDeduper {

    /** Amount+sign from the same source within this window => same transaction. */
    public static final long SAME_SOURCE_WINDOW_MS = 2 * 60_000L;
    /** Amount+sign from different sources within this window => same transaction. */
    public static final long CROSS_SOURCE_WINDOW_MS = 10 * 60_000L;
    /** Entries older than this are dropped. */
    public static final long KEEP_MS = 7L * 24 * 60 * 60_000L;

    /**
     * Once over the cap, the oldest entries go first, because entries stay in insertion order.
     */
    private static final int MAX_ENTRIES = 300;

    private static final class Entry {
        final long at;
        final long amountMinor;
        final boolean debit;
        final String source;
        /**
         * Only the SHA-256 of the reference is stored, never the raw value.
         */
        final String refHash; // null when the message carried no reference

        Entry(long at, long amountMinor, boolean debit, String source, String refHash) {
            this.at = at;
            this.amountMinor = amountMinor;
            this.debit = debit;
            this.source = source;
            this.refHash = refHash;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /** Rebuild from storage. Format: {@code at|amountMinor|d or c|source|refHash} per line. */
    public static TransactionDeduper deserialize(String data) {
        TransactionDeduper dedupe = new TransactionDeduper();
        if (data == null) return dedupe;
        for (String line : data.split("\n")) {
            // The -1 limit keeps a trailing empty field, so "1000|5000|d|sms|" still splits into 5
            // parts with an empty refHash.
            String[] p = line.split("\\|", -1);
            // Lines with the wrong field count, including a blank one, are skipped, and so are
            // lines whose numbers fail to parse; one bad line never loses the rest.
            if (p.length != 5) continue;
            try {
                dedupe.entries.add(new Entry(Long.parseLong(p[0]), Long.parseLong(p[1]),
                        "d".equals(p[2]), p[3], p[4].isEmpty() ? null : p[4]));
            } catch (NumberFormatException ignored) {
            }
        }
        return dedupe;
    }

    /**
     * The source must contain no '|' or newline, or its line will not split back into 5 fields.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries) {
            sb.append(e.at).append('|').append(e.amountMinor).append('|')
                    .append(e.debit ? 'd' : 'c').append('|').append(e.source).append('|')
                    .append(e.refHash == null ? "" : e.refHash).append('\n');
        }
        return sb.toString();
    }

    /**
     * Checks the transaction against everything already seen, recording it when it is
     * new. Returns true when it duplicates an earlier message and must be dropped.
     *
     * @param refRaw bank transaction reference, or null/empty when the message had none
     */
    public boolean seen(String source, long amountMinor, boolean debit,
                        String refRaw, long now) {
        // Pruning first is what ages out reference matches, because those ignore the time windows.
        prune(now);
        String refHash = (refRaw == null || refRaw.isEmpty()) ? null : sha256(refRaw);
        // A repeat is not recorded, so the windows stay anchored to the first sighting instead of
        // sliding forward.
        if (isRepeat(source, amountMinor, debit, refHash, now)) return true;
        entries.add(new Entry(now, amountMinor, debit, source, refHash));
        while (entries.size() > MAX_ENTRIES) entries.remove(0);
        return false;
    }

    private boolean isRepeat(String source, long amountMinor, boolean debit,
                             String refHash, long now) {
        for (Entry e : entries) {
            // A shared reference is the same transaction, whenever it was seen.
            if (refHash != null && refHash.equals(e.refHash)) return true;
            if (e.amountMinor != amountMinor || e.debit != debit) continue;
            // The absolute value lets an entry stamped later than now, for example after a clock
            // change, still match.
            long dt = Math.abs(now - e.at);
            if (source.equals(e.source)) {
                // Two different references from the same source are two transactions;
                // otherwise match within the short window.
                if (refHash == null || e.refHash == null) {
                    if (dt <= SAME_SOURCE_WINDOW_MS) return true;
                }
            } else if (dt <= CROSS_SOURCE_WINDOW_MS) {
                // Across sources, amount+sign in the wider window is enough.
                return true;
            }
        }
        return false;
    }

    private void prune(long now) {
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            // Entries stamped in the future give a negative age and are kept.
            if (now - it.next().at > KEEP_MS) it.remove();
        }
    }

    /** Lowercase hex SHA-256. */
    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Two hex digits per byte give 64 characters.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
