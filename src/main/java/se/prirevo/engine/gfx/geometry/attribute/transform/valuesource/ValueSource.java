/*
 * Base for sources that publish named samples. Requests are reference-counted by name: acquire
 * builds a binding from createValue on the first reference, and release removes it when the count
 * returns to zero. update applies every binding to the sample store. The active flag follows pause
 * and resume, and subclasses check it before calling super.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ValueSource {
    protected boolean active = false;
    private List<ValueBinding> entries = new ArrayList<>();
    private Map<String, Integer> referenceCounts = new HashMap<>();

    public void onPause(Context context) {
        active = false;
    }

    public void onResume(Context context) {
        active = true;
    }

    /**
     * After two acquires, the first release stores 1 and returns false, and the second removes the
     * binding. It returns true only when no bindings remain. A name that was never acquired takes
     * the zero path too.
     */
    public final boolean release(ValueSourceRequest valueSource) {
        Integer counter = referenceCounts.get(valueSource.name);
        if (counter == null) counter = 0;
        if (counter > 0) counter--;

        if (counter == 0) {
            referenceCounts.remove(valueSource.name);
            // Only the first binding with a matching name is removed.
            for (Iterator<ValueBinding> iterator = entries.iterator(); iterator.hasNext(); ) {
                ValueBinding value = iterator.next();
                if (value.attributeName.equals(valueSource.name)) {
                    iterator.remove();
                    break;
                }
            }
            return entries.isEmpty();
        } else {
            referenceCounts.put(valueSource.name, counter);
            return false;
        }
    }

    public void update(SampleStore sampleStore) {
        for (ValueBinding entry : entries) {
            entry.apply(sampleStore);
        }
    }

    protected abstract ValueBinding createValue(ValueSourceRequest attribute);

    /**
     * A binding is created only when the name has no count or a count of 0. onActivate runs when
     * the list goes from empty to one binding. The count grows on every call.
     */
    public final void acquire(ValueSourceRequest valueSource) {
        Integer referenceCount = referenceCounts.get(valueSource.name);
        if (referenceCount == null || referenceCount == 0) {
            entries.add(createValue(valueSource));
            if (entries.size() == 1) {
                onActivate();
            }
        }
        if (referenceCount == null) {
            referenceCount = 0;
        }
        referenceCounts.put(valueSource.name, referenceCount + 1);
    }

    protected void onActivate() {
    }

    protected void onDeactivate() {
    }

    class TypeNotSupportedException extends RuntimeException {
        public TypeNotSupportedException(String name, ValueSource source) {
            // The message names both the requested sample and the concrete source class.
            super("Not supporting " + name + " in " + source.getClass().getName());
        }
    }
}
