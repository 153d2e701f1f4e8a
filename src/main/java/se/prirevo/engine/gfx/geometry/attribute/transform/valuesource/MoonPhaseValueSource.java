/*
 * Publishes the current day within the lunar cycle as the "moonPhase" binding, measured from a
 * fixed reference time. apply recomputes and publishes at most once every 12 hours; calls in
 * between publish nothing.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

public class MoonPhaseValueSource extends ValueSource {

    /**
     * Starting at 0 makes the first apply publish at once.
     */
    private long lastUpdateMillis = 0;

    @Override
    protected ValueBinding createValue(ValueSourceRequest fieldRequest) {
        switch (fieldRequest.name) {
        case "moonPhase":
            return new ValueBinding(fieldRequest.name) {
                @Override
                public void apply(SampleStore store) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // 12 * 60 * 60 * 1000 is 43,200,000 ms, i.e. 12 hours.
                    if (currentTimeMillis - lastUpdateMillis >= 12 * 60 * 60 * 1000) {
                        // Days elapsed in the current lunar cycle, counted from a reference time
                        float moonCycle = 29.53059F;
                        long epochMoonWaxingDate = 588914699;
                        // The cycle length in whole seconds, about 2,551,442.
                        long moonCycleSeconds = (long) (moonCycle * 24 * 60 * 60);
                        // Integer division drops the milliseconds before the modulo, giving whole
                        // seconds from 0 up to one less than the cycle length.
                        float secondsSinceMoonEpoch = ((currentTimeMillis - epochMoonWaxingDate) / 1000) % moonCycleSeconds;
                        // Converts to days, e.g. 1,296,000 seconds gives 15.0.
                        double moonDays = secondsSinceMoonEpoch / (float) (24 * 60 * 60);
                        publish(store, moonDays, moonCycle);
                        lastUpdateMillis = currentTimeMillis;
                    }
                }
            };
        default: throw new TypeNotSupportedException(fieldRequest.name, this);
        }
    }

}
