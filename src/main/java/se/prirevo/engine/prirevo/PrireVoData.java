package se.prirevo.engine.prirevo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.prirevo.engine.gfx.spatial.Positioned;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.StateMachine;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.ValueTransformer;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.SampleStore;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.CustomValueSource;
import se.prirevo.engine.prirevo.resources.ConfigSettingSet;
import se.prirevo.engine.prirevo.resources.ConfigSettingTracker;

/**
 * Collects everything the loader builds for one layout. The getters return the internal lists
 * themselves, so changes through them are seen by PrireVoHolder.
 */
public class PrireVoData {

    // Contains all renderable objects
    private final CompositeNode owner;

    // Used to check if a new flag will affect this prirevo or not.
    private final ConfigSettingTracker settingTracker;

    // Sample histories of the value sources, seeded by History tags
    private SampleStore sampleStore;

    // List of static value transformers
    private List<ValueTransformer> transformers;

    // Event conditions
    private List<EventCondition> eventConditions;

    // State machines
    private List<StateMachine> stateMachines;

    // Positioned renderables
    private List<Positioned> renderables;

    // Custom value sources
    private List<CustomValueSource> valueSources;

    // Size of root object, given as width and height
    private float[] size;

    /**
     * Because this is a set, a manager type added twice is initialized only once in show or
     * applyPendingLayout.
     */
    private final Set<UpdatableManagerType> managers;

    public PrireVoData(int width, int height, CompositeNode owner) {

        sampleStore = new SampleStore();
        transformers = new ArrayList<>();
        eventConditions = new ArrayList<>();
        stateMachines = new ArrayList<>();
        renderables = new ArrayList<>();
        valueSources = new ArrayList<>();
        managers = new HashSet<>();
        settingTracker = new ConfigSettingTracker();
        // The width and height are used for the viewport content size, the shaders' layout size and
        // the RenderContext unit size.
        size = new float[]{width, height};
        this.owner = owner;
    }

    /**
     * reloadLayout uses this to decide whether an index affects this layout.
     */
    public boolean hasFlag(int flag) {
        return settingTracker.track(flag);
    }

    public List<EventCondition> getEventConditions() {
        return eventConditions;
    }

    public List<Positioned> getRenderables() {
        return renderables;
    }

    public List<StateMachine> getStateMachines() {
        return stateMachines;
    }

    public List<ValueTransformer> getTransformers() {
        return transformers;
    }

    public CompositeNode getOwner() {
        return owner;
    }

    public float[] getSize() {
        return size;
    }

    public SampleStore getSampleStore() {
        return sampleStore;
    }

    public Set<UpdatableManagerType> getManagers() {
        return managers;
    }

    public void addSetting(ConfigSettingSet setting) {
        this.settingTracker.apply(setting);
    }

    public void addTransformer(ValueTransformer transformer) {
        this.transformers.add(transformer);
    }

    public void addCondition(EventCondition condition) {
        this.eventConditions.add(condition);
    }

    public void addStateMachine(StateMachine stateMachine) {
        this.stateMachines.add(stateMachine);
    }

    /**
     * Each source is registered both as a scene sink and with the renderer.
     */
    public void addValueSource(CustomValueSource valueSource) {
        this.valueSources.add(valueSource);
    }

    public void addRenderable(Positioned renderable) {
        renderables.add(renderable);
    }

    public void addManager(UpdatableManagerType manager) {
        this.managers.add(manager);
    }

    public List<CustomValueSource> getValueSources() {
        return valueSources;
    }
}
