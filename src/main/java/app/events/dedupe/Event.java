/*
 * An immutable holder that keeps the five values passed to its constructor and returns them
 * unchanged through its getters. Because value is a boxed Long, it may be null, which a primitive
 * could not be.
 */
package app.events.dedupe;

/**
 * One analytics event: its name, category, code, label and value.
 */
final class Event {
    private final String name;
    private final String category;
    private final String code;
    private final String label;
    private final Long value;

    Event(String name, String category, String code, String label, Long value) {
        this.name = name;
        this.category = category;
        this.code = code;
        this.label = label;
        this.value = value;
    }

    String getName() {
        return name;
    }

    String getCategory() {
        return category;
    }

    String getCode() {
        return code;
    }

    String getLabel() {
        return label;
    }

    Long getValue() {
        return value;
    }
}
