/*
 * Names launch targets with a display label and optional aliases.
 */
package se.prirevo.engine.gfx.geometry;

public enum LaunchIntentType {
    PRIREVO("PrireVo"),
    CLOCK("Clock", "clock", "alarm", "time"),
    CALENDAR("Calendar", "calendar"),
    BROWSER("Browser");


    public final String label;
    public final String[] aliases;

    LaunchIntentType(String label, String... aliases) {
        this.label = label;
        this.aliases = aliases;
    }

    /**
     * Matches the label exactly and ignores aliases; returns null when nothing matches, a null
     * label included.
     */
    public static LaunchIntentType fromLabel(String label) {
        for (LaunchIntentType type : values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }
        return null;
    }
}
