/*
 * Holds one weather reading and converts its value between Celsius and Fahrenheit. Values start as
 * Celsius, and the constructor converts once when another unit is requested.
 */
package se.prirevo.engine.utils;

import se.prirevo.engine.prirevo.units.TemperatureUnit;

public class Temperature {
    public final int id;
    public float value;
    public final int humidity;
    public final float wind;
    public TemperatureUnit unit = TemperatureUnit.CELSIUS;

    public Temperature(int id, float value, int humidity, float wind, TemperatureUnit targetUnit) {
        this.id = id;
        this.value = value;
        this.humidity = humidity;
        this.wind = wind;
        if (unit != targetUnit) {
            convertTo(targetUnit);
        }
    }

    public void convertTo(TemperatureUnit targetUnit) {
        if (unit == TemperatureUnit.CELSIUS) {
            // Celsius to Fahrenheit: 20 * 1.8 + 32 = 68.
            value = (float) (value * 1.8 + 32.0); // 9/5
            unit = targetUnit;
        } else {
            // Any unit other than Celsius is treated as Fahrenheit: (68 - 32) / 1.8 = 20.
            value = (float) ((value - 32.0f) / 1.8); // 9/5
            unit = targetUnit;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Temperature)) {
            return false;
        }
        Temperature other = (Temperature) obj;
        // The unit is not compared.
        return other.id == id && other.value == value && other.humidity == humidity && other.wind == wind;
    }

    @Override
    public int hashCode() {
        // Computed in float and then truncated to int, so small differences in value or wind can
        // give the same hash.
        return (int) (((id * 37 + value) * 41 + humidity) * 43 + wind);
    }
}
