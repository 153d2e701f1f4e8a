package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import java.util.HashMap;
import java.util.Map;

public class SampleStore {

    private Map<String, SampleHistory> histories = new HashMap<>();
    private boolean dirty = false;

    public SampleStore() {
        // The default offset if no values are provided by it.
        addSample("offset", 0.5, 0.5);
    }

    /**
     * A history is created on a field's first sample. This only ever sets dirty; clearing it is
     * left to setDirty(false).
     */
    public void addSample(String field, double value, double normalizedValue) {
        SampleHistory history = histories.get(field);
        if (history == null) {
            history = new SampleHistory();
            histories.put(field, history);
        }
        if (history.add(value, normalizedValue)) {
            setDirty(true);
        }
    }

    public Double findValue(String field, int listIndex) {
        SampleHistory history = histories.get(field);
        if (history != null) {
            // Returns the sample's value, or null for a field that has never had a sample.
            return history.getX(listIndex);
        } else {
            return null;
        }
    }

    public double getNormalizedValue(String field, int listIndex) {
        SampleHistory history = histories.get(field);
        // Returns the normalized value stored with the sample. The field must already have a
        // sample, or the null history throws.
        return history.getY(listIndex);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

}
