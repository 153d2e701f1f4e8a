/*
 * Maps a sample name to the key of the source family that produces it, which the manager uses to
 * find or create the source.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

/**
 * A request for one sample: the source family (key), the sample name and an optional argument
 * (e.g. the date of a countdown). Without a name the type is the name.
 */
public class ValueSourceRequest {
    public final String key;
    public final String name;
    public final String argument;

    public ValueSourceRequest(String type, String name, String argument) {
        // Example: type compass with no name gives name compass.
        this.name = name != null ? name : type;
        this.argument = argument;
        // A custom request keeps the key custom, and its name selects the registered source.
        this.key = "custom".equals(type) ? type : keyOf(this.name);
    }

    private static String keyOf(String name) {
        // Clock names are checked first, so a name in the clock scales wins over the switch below.
        if (ClockValueSource.scales.containsKey(name)) return "clockValueSource";
        switch (name) {
            case "year": case "dayOfYear": case "weekOfYear": case "dayOfMonth": case "monthOfYear": case "dayOfWeek":
            case "daysFrom": case "daysTo": case "hoursFrom": case "hoursTo":
            case "minutesFrom": case "minutesTo": case "secondsFrom": case "secondsTo":
                return "dateValueSource";
            case "battery": case "isCharging":
                return "batteryValueSource";
            case "gravityX": case "gravityY":
                return "gravityValueSource";
            case "acceleration": case "accelerationX": case "accelerationY": case "accelerationZ":
            case "spring": case "springX": case "springY": case "springZ":
                return "sensorValueSource";
            case "steps": case "stepsYesterday": case "stepsWeekly":
                return "stepsValueSource";
            // Any other name passes through as its own key, so an unknown name fails only when the
            // manager tries to create it.
            default:
                // calendarEventsToday, compass, light, moonPhase, offset, animation
                return name;
        }
    }
}
