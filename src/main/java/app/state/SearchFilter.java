/*
 * Holds one shared set of search filters: a start and end date as strings and three string lists.
 * Both the static getInstance and Companion.getInstance create an empty filter on first access and
 * then return that same object, so callers edit its fields through the setters or replace all five
 * at once with setFilters.
 */
package app.state;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Singleton that keeps the applied filters (dates, event types,
 * regions and help types).
 */
public final class SearchFilter {
    /**
     * Shared by the static accessors and the Companion; a fresh filter has every field null.
     */
    private static volatile SearchFilter instance;

    private SearchFilter() {
    }

    public String getStartDate() {
        return this.startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public List<String> getListEventType() {
        return this.listEventType;
    }

    public void setListEventType(List<String> listEventType) {
        this.listEventType = listEventType;
    }

    public List<String> getListRegion() {
        return this.listRegion;
    }

    public void setListRegion(List<String> listRegion) {
        this.listRegion = listRegion;
    }

    public List<String> getListHelpType() {
        return this.listHelpType;
    }

    public void setListHelpType(List<String> listHelpType) {
        this.listHelpType = listHelpType;
    }

    /**
     * Kept as plain strings; no date format is checked here.
     */
    private String startDate;

    private String endDate;

    private List<String> listEventType;

    private List<String> listRegion;

    private List<String> listHelpType;

    /**
     * Overwrites all five filters together, storing the given list references as they are.
     */
    public void setFilters(@NotNull String startDate, @NotNull String endDate,
                     @NotNull List<String> listEventType, @NotNull List<String> listRegion,
                     @NotNull List<String> listHelpType) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.listEventType = listEventType;
        this.listRegion = listRegion;
        this.listHelpType = listHelpType;
    }

    /**
     * Lazy accessor that creates an empty filter on first use, as the static getInstance below
     * does.
     */
    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final SearchFilter getInstance() {
            // Delegates to the static accessor, so both entry points hand out the same object.
            if (SearchFilter.getInstance() == null) {
                setInstance(new SearchFilter());
            }
            return SearchFilter.getInstance();
        }

        public final void setInstance(SearchFilter searchFilter) {
            SearchFilter.setInstance(searchFilter);
        }
    }

    public static final Companion Companion = new Companion();

    public static final SearchFilter getInstance() {
        if (instance == null) {
            instance = new SearchFilter();
        }
        return instance;
    }

    /**
     * Passing null clears the filter; the next getInstance call then creates a new empty one.
     */
    public static final void setInstance(SearchFilter searchFilter) {
        instance = searchFilter;
    }
}
