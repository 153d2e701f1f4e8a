/*
 * Binds one attribute to a named sample through a ValueMap, with start and stop driven by
 * condition callbacks. An activation is held back until loadTexture or the owner reports a
 * texture. update then starts the transformer, calls onStart and notifies the listener. A stop is
 * only flagged by requestStop; the next updateFrom call completes it by resetting the map and
 * notifying the listener. Otherwise updateFrom applies the sampled value each frame. setValueMap
 * and setListener must be called before activation, because update uses both. applyScreen and
 * onChanged set the map's weight from the viewport or the texture size.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.transformer;

import se.prirevo.engine.gfx.geometry.attribute.Attribute;
import se.prirevo.engine.gfx.geometry.attribute.AttributeListener;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.TextureAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.Mode;
import se.prirevo.engine.gfx.geometry.attribute.transform.ValueType;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.ConditionCallback;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.MainCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.ValueMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ChangeListener;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.SampleStore;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;
import se.prirevo.engine.gfx.texture.GlTexture;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.Viewport;
import se.prirevo.engine.utils.PrireVoLog;

public class ValueTransformer<T, S> implements ConditionCallback, AttributeListener<GlTexture>, ChangeListener {
    protected final Attribute attribute;
    protected final Mode mode;
    private final ValueType valueType;
    private final ValueSourceRequest valueSource;
    protected final boolean absolute;
    protected final int index;

    /**
     * setOwner registers this transformer with the owner, so that the owner's loaded texture
     * reaches onChanged.
     */
    private TextureAttribute owner;
    private TransformListener listener;

    protected ValueMap<T, S> valueMap;
    protected boolean running = false;
    /**
     * Together with pendingUpdate, this defers an activation that arrives before the texture is
     * ready.
     */
    private boolean textureReady = false;
    private boolean pendingUpdate = false;
    /**
     * Set by requestStop, and cleared either by a later update or by updateFrom when it completes
     * the stop.
     */
    private boolean stopped = false;
    private boolean conditional = false;
    private final double modulo;

    public ValueTransformer(Attribute attribute,
                            ValueSourceRequest valueSource,
                            Mode mode,
                            ValueType valueType,
                            boolean absolute,
                            Double modulo,
                            Integer index) {

        this.attribute = attribute;
        this.mode = mode;
        this.valueSource = valueSource;
        this.valueType = valueType;
        this.absolute = absolute;
        // A null modulo becomes 0, which turns off wrapping in applyValue; a null index becomes
        // sample 0.
        this.modulo = modulo == null ? 0 : modulo;
        this.index = index != null ? index : 0;
    }

    /**
     * Until a texture is ready, only the wish to run is recorded; onChanged runs it later.
     */
    @Override
    public synchronized void onActivated() {
        if (!textureReady) {
            pendingUpdate = true;
        } else {
            pendingUpdate = false;
            update();
        }
    }

    @Override
    public synchronized void onDeactivated() {
        pendingUpdate = false;
        requestStop();
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public ValueMap getValueMap() {
        return valueMap;
    }

    public ValueSourceRequest getValueSource() {
        return valueSource;
    }

    public boolean isConditional() {
        return conditional;
    }

    /**
     * The first call from the not-running state sets the map context, runs onStart and notifies
     * the listener. A call while already running only cancels a stop that is still pending, so a
     * quick reactivation continues without a restart.
     */
    protected final synchronized void update() {
        boolean wasRunning = running;
        running = true;

        if (!wasRunning) {
            valueMap.setContext(attribute.getOutput());
            stopped = false;
            onStart();
            listener.onActivated(this);
        } else if (stopped) {
            stopped = false;
        }
    }

    /**
     * The flag is ignored when not running; the actual stop happens in updateFrom.
     */
    final synchronized void requestStop() {
        if (running && !stopped) {
            stopped = true;
        }
    }

    public void setValueMap(ValueMap<T, S> valueMap) {
        this.valueMap = valueMap;
        // Registering as the map's change listener routes map changes to onChanged(), which
        // reports removal while running.
        this.valueMap.setListener(this);
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    public void setOwner(TextureAttribute owner) {
        this.owner = owner;
        this.owner.addListener(this);
    }

    protected void onStart() {

    }

    public void setCondition(MainCondition condition) {
        condition.setCallback(this);
        conditional = true;
    }

    /**
     * Returns false when not running or when applying throws a NullPointerException. It returns
     * true after completing a stop or after applying a value.
     */
    public synchronized boolean updateFrom(SampleStore sampleStore) {
        if (!running) return false;
        if (stopped) {
            // Stop
            running = false;
            valueMap.reset();
            stopped = false;
            listener.onDeactivated(this);
            return true;
        }

        // Apply
        try {
            applyValue(sampleStore);
        } catch (NullPointerException e) {
            PrireVoLog.error("Failed to update attribute.", e);
            return false;
        }

        return true;
    }

    protected void applyValue(SampleStore sampleStore) {
        double value;
        if (absolute) {
            // Absolute transformers read the normalized sample; others read the raw value.
            value = sampleStore.getNormalizedValue(valueSource.name, index);
        } else {
            value = sampleStore.findValue(valueSource.name, index);
        }

        if (modulo != 0) {
            // Wraps with Java's floating remainder, so 370 with modulo 360 gives 10, and -10 stays
            // -10.
            value %= modulo;
        }

        attribute.apply(valueMap.evaluate(value), mode);
    }

    /**
     * Returns false when the attribute has no listeners or the map has no nodes, and true
     * otherwise, even when no weight was changed.
     */
    public boolean applyScreen(Viewport viewport) {
        if (attribute == null || !attribute.hasListeners()) return false;
        if (valueMap == null || !valueMap.hasNodes()) return false;

        boolean isPosition = attribute.type == AttributeType.X || attribute.type == AttributeType.Y;
        if (isPosition) {
            if (valueType == ValueType.RELATIVE) {
                // A relative "offset" source is weighted by the viewport's X offset, and a
                // relative X by width over height, so a 1080 by 1920 view gives 0.5625. A relative
                // Y from any other source is left unchanged.
                if (valueSource.name.equals("offset")) {
                    valueMap.setWeight(viewport.getOffsetX());
                } else if (attribute.type == AttributeType.X) {
                    int[] size = viewport.getViewSize();
                    valueMap.setWeight((float) size[0] / size[1]);
                }
            } else {
                // Non-relative positions are scaled by the inverse of the content height.
                valueMap.setWeight(1f / viewport.getContentSize()[1]);
            }
        }

        return true;
    }

    public void loadTexture(TextureManager binder) {
        if (owner == null) {
            // With no owner, a null texture marks the transformer ready without changing any
            // weight.
            onChanged(AttributeType.TEXTURE, null);
        } else {
            GlTexture texture = owner.getOutput();
            if (texture != null) {
                onChanged(AttributeType.TEXTURE, texture);
            } else {
                // The owner has no texture yet, so readiness waits until the owner calls onChanged
                // through the listener registered in setOwner.
                owner.setBinder(binder);
            }
        }
    }

    @Override
    public synchronized void onChanged(AttributeType type, GlTexture value) {
        if (value != null) {
            if (attribute.type == AttributeType.TEXTURE_X) {
                // The weight converts texels to a fraction, so a texture 256 wide gives a weight
                // of 1/256.
                valueMap.setWeight(1f / value.width);
            } else if (attribute.type == AttributeType.TEXTURE_Y) {
                valueMap.setWeight(1f / value.height);
            }
        }

        textureReady = true;
        // Runs an activation that onActivated deferred.
        if (pendingUpdate) {
            update();
        }
    }

    @Override
    public void onChanged() {
        // The listener hears of a map change only while the transformer is running.
        if (running) {
            listener.onRemoved(this);
        }
    }
}
