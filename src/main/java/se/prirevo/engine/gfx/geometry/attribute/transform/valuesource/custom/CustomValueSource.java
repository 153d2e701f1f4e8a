/*
 * Abstract base for value sources computed inside the engine. Incoming switch events are matched
 * against a list of modifiers, and at most one modifier is latched at a time through
 * activeModifierIndex. The nested ModifierUpdater binding samples currentValue each frame, runs
 * calculate only while a modifier is latched, and then clears the latch. computeValue applies the
 * latched modifier to currentValue, or falls back to the subclass's evaluate(). Events raised by
 * the source itself pass through handle(), which posts them to the Android main looper before they
 * reach listener. activeModifierIndex and currentValue are shared by the outer class and both
 * inner classes.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventHandler;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventSink;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.SwitchEventType;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.SampleStore;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueBinding;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSource;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRegistry;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;

public abstract class CustomValueSource extends ValueSource implements EventSink, EventHandler {
    protected final ValueSourceRequest descriptor;
    protected final Map<String, Object> eventValues = new HashMap<>();
    protected final List<ValueModifier> modifiers = new LinkedList<>();
    protected ValueSourceRegistry sourceManager;
    protected EventSink listener;
    protected float currentValue;
    /**
     * Holds -1 while no modifier is latched. onEvent sets it, and ModifierUpdater.refresh resets
     * it after one sample.
     */
    public int activeModifierIndex = -1;

    public CustomValueSource(String name) {
        // The request kind is always "custom" and its third argument is null; only the name
        // varies.
        this.descriptor = new ValueSourceRequest("custom", name, null);
    }

    public void setSourceManager(ValueSourceRegistry sourceManager) {
        this.sourceManager = sourceManager;
    }

    @Override
    public final void onEvent(SwitchEventType eventType, Object eventValue) {
        // A latched index blocks every later event, even one matching another modifier, until a
        // refresh clears it.
        if (activeModifierIndex > -1)
            return; // Only one modifier may be active at one time; ignore other events
        // Modifiers are tried in list order, so the earliest matching one wins.
        for (ValueModifier vm : modifiers)
            if (vm.matches(eventType, eventValue)) {
                // ValueModifier does not override equals, so indexOf finds this exact instance
                // (its first position if it was added twice).
                activeModifierIndex = modifiers.indexOf(vm);
                break;
            }
    }

    protected float computeValue() {
        // For example, a latched ADD modifier with amount 2 and currentValue 5 yields 7; with
        // nothing latched the subclass computes the value itself.
        return activeModifierIndex > -1 ? modifiers.get(activeModifierIndex).apply(currentValue) : evaluate();
    }

    public ValueSourceRequest getDescriptor() {
        return descriptor;
    }

    public abstract float toInternal(float value);

    public abstract float fromInternal(float value);

    protected abstract float evaluate();

    public void setListener(EventSink listener) {
        this.listener = listener;
    }

    @Override
    public void handle(final SwitchEventType type, final Object value) {
        // Deliver the event on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(type, value);
            }
        });
    }

    /**
     * The three handlers below reject their events; subclasses override handleUnknownEvent to
     * accept named events.
     */
    public void handleTrigger(Float time, Object event) {
        throw new UnsupportedOperationException("Custom value source cannot handle trigger event");
    }

    public void handleModifyEvent(String type, Object value, String modify, Float percent) {
        throw new UnsupportedOperationException("Custom value source cannot handle modifying events");
    }

    public void handleUnknownEvent(String event, Object value) {
        throw new UnsupportedOperationException("Custom event does not exist and will never be triggered");
    }

    /**
     * Tags the value as ON_VALUE_SOURCE_EVENT and routes it through the main-thread delivery in
     * handle.
     */
    public void fireValueSourceEvent(Object value) {
        handle(SwitchEventType.ON_VALUE_SOURCE_EVENT, value);
    }

    public class ValueModifier {
        private final SwitchEventType type;
        private final Object trigger;
        private final ModifyMode mode;
        private final Float amount;

        public ValueModifier(SwitchEventType type, Object trigger, ModifyMode mode, Float amount) {
            this.type = type;
            this.trigger = trigger;
            this.mode = mode;
            this.amount = amount;
        }

        /**
         * A modifier matches only its own event type; a null trigger matches only a null value,
         * otherwise equals decides.
         */
        public boolean matches(SwitchEventType type, Object value) {
            if (this.type != type)
                return false;
            return trigger == null ? value == null : trigger.equals(value);
        }

        /**
         * For example, with 8 as input, MULTIPLY by 0.5 gives 4 and ADD 0.5 gives 8.5. SET ignores
         * the input, and NEW recomputes through the outer source's evaluate().
         */
        public float apply(Float originalValue) {
            switch (mode) {
                case ADD:
                    return originalValue + amount;
                case SET:
                    return amount;
                case MULTIPLY:
                    return originalValue * amount;
                case NEW:
                    return evaluate();
                default:
                    throw new IllegalStateException("Mode not supported when getting new argument");
            }
        }
    }

    /**
     * Binding that publishes currentValue; subclasses supply calculate to derive the new value
     * when a modifier is latched.
     */
    public abstract class ModifierUpdater extends ValueBinding {

        public ModifierUpdater(String bindTo) {
            super(bindTo);
        }

        @Override
        public final void apply(SampleStore latest) {
            // While idle it republishes the stored currentValue without calling calculate, so the
            // value holds between events.
            if (isIdle()) {
                latest.addSample(attributeName, currentValue, fromInternal(currentValue));
            } else
                refresh(latest);
        }

        protected void refresh(SampleStore latest) {
            // Reads the bound attribute's first value from the store, passing null on to calculate
            // when none is present.
            Double inValue = latest.findValue(attributeName, 0);
            currentValue = calculate(inValue == null ? null : inValue.floatValue());
            latest.addSample(attributeName, currentValue, fromInternal(currentValue));
            // Cleared only after the sample is stored, which lets onEvent latch the next matching
            // modifier.
            activeModifierIndex = -1;
        }

        protected boolean isIdle() {
            return activeModifierIndex == -1;
        }

        protected abstract float calculate(Float inValue);

    }
}
