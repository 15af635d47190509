package app.events.dedupe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class EventDeduper {
    // set that stores Events (discriminating just by the main Identifier fields)
    // events are added to this set the first time they are checked
    private static final Set<List<Object>> seen = new HashSet<>();
    protected static Date lastReset = new Date();

    /**
     * Synchronized because the static set and lastReset are shared. Returns false and records the
     * event the first time, true on every repeat.
     */
    static synchronized boolean isSeen(Event event) {
        Date now = new Date();

        // if it has passed more than 1 day, reset to no events seen
        if ((now.getTime() / 1000 - lastReset.getTime() / 1000) > 86400) {
            seen.clear();
            lastReset = now;
        }

        // list of attributes of an event to check if it's duplicated
        List<Object> unique = new ArrayList<>();
        unique.add(event.getName());
        unique.add(event.getCategory());
        unique.add(event.getCode());
        unique.add(event.getLabel());
        unique.add(event.getValue());

        // List equality is element by element, so events matching in these five fields count as
        // one.
        boolean isDuplicate = seen.contains(unique);
        if (!isDuplicate) {
            seen.add(unique);
        }

        return isDuplicate;
    }
}
