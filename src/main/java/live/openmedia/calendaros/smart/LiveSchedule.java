package live.openmedia.calendaros.smart;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure scheduling logic for the live panel: which periods are current, what
 * is next, and when the panel must next change. No Android here.
 */
public final class LiveSchedule {

    public static final class Period {
        public final String name;
        public final String category;
        public final long start;
        public final long end;

        public Period(String name, String category, long start, long end) {
            this.name = name;
            this.category = category;
            this.start = start;
            this.end = end;
        }
    }

    public final List<Period> choghadiya;
    public final List<Period> muhurat;

    public LiveSchedule(List<Period> choghadiya, List<Period> muhurat) {
        this.choghadiya = choghadiya;
        this.muhurat = muhurat;
    }

    /** The period containing {@code now} (start inclusive, end exclusive). */
    public static Period current(List<Period> periods, long now) {
        // Returns the first containing period in list order; use allCurrent where periods may
        // overlap.
        for (Period p : periods) {
            // Half-open: at now == end this period is over, and one starting at that instant is
            // current.
            if (p.start <= now && now < p.end) return p;
        }
        return null;
    }

    /** Every period containing {@code now}: Muhurats can overlap. */
    public static List<Period> allCurrent(List<Period> periods, long now) {
        List<Period> out = new ArrayList<>();
        for (Period p : periods) {
            if (p.start <= now && now < p.end) out.add(p);
        }
        return out;
    }

    /** The period that starts soonest after {@code now}, if any. */
    public static Period next(List<Period> periods, long now) {
        Period best = null;
        for (Period p : periods) {
            // A period starting exactly at now is current, not next. On equal starts the
            // earlier-listed period is kept.
            if (p.start > now && (best == null || p.start < best.start)) best = p;
        }
        return best;
    }

    /**
     * The earliest instant strictly after {@code now} at which the panel has
     * something new to say: a period starting or ending among the enabled
     * kinds. -1 when no active kind has any boundary left, so callers can
     * stop the cycle instead of waking the device to show nothing new.
     */
    public long nextChange(long now, boolean includeChoghadiya, boolean includeMuhurat) {
        // -1 is the "none yet" sentinel, and best is threaded through so both kinds compete for
        // the earliest edge.
        long best = -1;
        if (includeChoghadiya) best = earliestEdge(choghadiya, now, best);
        if (includeMuhurat) best = earliestEdge(muhurat, now, best);
        return best;
    }

    private static long earliestEdge(List<Period> periods, long now, long best) {
        for (Period p : periods) {
            // Both edges count. For a period [10, 20) with now = 15, the start is past and 20 is
            // returned; with now = 5 it is 10.
            if (p.start > now && (best < 0 || p.start < best)) best = p.start;
            if (p.end > now && (best < 0 || p.end < best)) best = p.end;
        }
        return best;
    }

    /**
     * True when neither enabled kind has anything later than {@code now} —
     * the supplied schedule no longer covers the present.
     */
    public boolean exhausted(long now, boolean includeChoghadiya, boolean includeMuhurat) {
        return nextChange(now, includeChoghadiya, includeMuhurat) < 0;
    }
}
