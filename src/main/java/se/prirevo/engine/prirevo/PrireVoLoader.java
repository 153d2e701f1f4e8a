/*
 * Turns packaged XML into engine objects in two stages: the manifest is read into a ResourceCache,
 * and loadPrireVo then uses that cache and a selected config bit mask to build a PrireVoData tree
 * from one layout file. Every attribute read goes through the read and parse helpers, which take a
 * literal value first and otherwise treat the raw text as a resource id looked up under the
 * selected config. The layout pass keeps partly built objects in a ParseState, so each end tag
 * finishes what its start tag opened, and most tags only work while the right parent is open. Load
 * errors are logged and give a null result, but loadPrireVo catches only I/O, XML,
 * IllegalArgument, IllegalState and NullPointer exceptions, so others such as
 * UnsupportedOperationException or ClassCastException reach the caller.
 */
package se.prirevo.engine.prirevo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParserException;

import se.prirevo.engine.gfx.BlendMode;
import se.prirevo.engine.gfx.EffectNode;
import se.prirevo.engine.gfx.FrameBuffer;
import se.prirevo.engine.gfx.effects.BlurEffect;
import se.prirevo.engine.gfx.effects.CombineEffect;
import se.prirevo.engine.gfx.effects.DistortEffect;
import se.prirevo.engine.gfx.effects.EffectChain;
import se.prirevo.engine.gfx.effects.EmptyEffect;
import se.prirevo.engine.gfx.effects.LightingEffect;
import se.prirevo.engine.gfx.effects.MultiplyEffect;
import se.prirevo.engine.gfx.effects.NormalMergeEffect;
import se.prirevo.engine.gfx.effects.ShaderEffect;
import se.prirevo.engine.gfx.effects.TextureOverlayEffect;
import se.prirevo.engine.gfx.effects.ThresholdEffect;
import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.gfx.geometry.GeometryBatch;
import se.prirevo.engine.gfx.geometry.Scatterer;
import se.prirevo.engine.gfx.geometry.GeometryNode;
import se.prirevo.engine.gfx.geometry.LaunchIntentType;
import se.prirevo.engine.gfx.geometry.LineBatch;
import se.prirevo.engine.gfx.geometry.LineNode;
import se.prirevo.engine.gfx.geometry.NumberText;
import se.prirevo.engine.gfx.geometry.SpriteSheet;
import se.prirevo.engine.gfx.geometry.TexturedGeometry;
import se.prirevo.engine.gfx.geometry.attribute.Attribute;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.StringAttribute;
import se.prirevo.engine.gfx.geometry.attribute.TextureAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.Mode;
import se.prirevo.engine.gfx.geometry.attribute.transform.ValueType;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.AllCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.Condition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.ValueCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.AnyCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.MainCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.StateCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.StateMachine;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.SwitchCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.SwitchEventType;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.WhileEventType;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.MapNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.ScaledDoubleMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.InterpolatedValueMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.StringIdentityMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.StringValueMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.TextureIdentityMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.TextureValueMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.ValueMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.SumNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ConcatNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ScaleNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.CalendarAttributeNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ConstantNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.CosNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.DurationNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.DivideNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ExpressionNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.FloorNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.IdentityNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.JsonSourceNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ModuloNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.MultiplyNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.PiNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.SinNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.StringNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.SubtractNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.TextureNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ToStringNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.WifiSsidNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.AnimationAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.InterpolationType;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.ValueTransformer;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.CustomValueSource;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ModifyMode;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.WrappingValueSource;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged.RandomSource;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged.RangeSource;
import se.prirevo.engine.gfx.geometry.text.FontData;
import se.prirevo.engine.gfx.geometry.text.TextAlignType;
import se.prirevo.engine.gfx.geometry.text.TextGeometry;
import se.prirevo.engine.gfx.geometry.volume.AlignType;
import se.prirevo.engine.gfx.geometry.volume.PolygonVolume;
import se.prirevo.engine.gfx.geometry.volume.Quad;
import se.prirevo.engine.gfx.geometry.volume.RibbonVolume;
import se.prirevo.engine.gfx.geometry.volume.Vertex;
import se.prirevo.engine.gfx.geometry.volume.Volume;
import se.prirevo.engine.gfx.light.LightSource;
import se.prirevo.engine.gfx.particles.ParticleEffect;
import se.prirevo.engine.gfx.particles.ParticleEmitter;
import se.prirevo.engine.gfx.shader.descriptor.feature.ApplyMode;
import se.prirevo.engine.gfx.shader.descriptor.feature.ColorFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.Feature;
import se.prirevo.engine.gfx.shader.descriptor.feature.FeatureContainer;
import se.prirevo.engine.gfx.shader.descriptor.feature.FeatureGroup;
import se.prirevo.engine.gfx.shader.descriptor.feature.GradientFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.GradientType;
import se.prirevo.engine.gfx.shader.descriptor.feature.LightingGroup;
import se.prirevo.engine.gfx.shader.descriptor.feature.LineFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.NormalMapFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.MaskFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.ShapeFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.TextureFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.TextureSequenceFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.blend.DirectionalShiftFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.blend.MixFeature;
import se.prirevo.engine.gfx.shader.program.FeatureShaderSource;
import se.prirevo.engine.gfx.texture.TextureKey;
import se.prirevo.engine.gfx.texture.TextureWrapMode;
import se.prirevo.engine.prirevo.cache.IntPair;
import se.prirevo.engine.prirevo.cache.ResourceCache;
import se.prirevo.engine.prirevo.resources.ConfigSetting;
import se.prirevo.engine.prirevo.resources.ConfigSettingSet;
import se.prirevo.engine.prirevo.resources.ResourceType;
import se.prirevo.engine.prirevo.xml.AttributeValue;
import se.prirevo.engine.prirevo.xml.StructuredReader;
import se.prirevo.engine.prirevo.xml.XmlPullReader;
import se.prirevo.engine.prirevo.xml.template.TemplateReader;
import se.prirevo.engine.utils.Direction;
import se.prirevo.engine.utils.PrireVoLog;

/**
 * Loads the resource manifest and the PrireVo layout XML from unpacked assets. The layout is
 * read in one forward pass: each tag's start and end events update a shared ParseState, and
 * nesting is tracked through its stacks and single-slot fields.
 */
public class PrireVoLoader {

    /**
     * Opens the manifest asset by id and parses all of it into a new cache. It returns null when
     * the asset can't be opened or when an IOException or XmlPullParserException occurs.
     * IllegalStateException from an unknown manifest tag, or NullPointerException from a Manifest
     * tag missing a version, is not caught here and reaches the caller.
     */
    public static ResourceCache loadManifest(Context context, String id) {
        InputStream i = null;

        try {
            // A null stream means the asset could not be opened; this path returns null without
            // logging, unlike a parse failure.
            i = new EncryptedAssetUnpacker().openAsset(context, id);
            if (i == null) {
                return null;
            }
            // The reader pulls from the open stream during parsing, so the stream may only be
            // closed in the finally block, after parseResources has returned.
            StructuredReader xmlReader = new XmlPullReader(i);
            return parseResources(xmlReader);
        } catch (IOException | XmlPullParserException ex) {
            // I/O and XML format errors both collapse into null, so a caller can't tell a corrupt
            // manifest from a missing one.
            PrireVoLog.error("Unable to load Manifest.", ex);
            return null;
        } finally {
            // The finally block runs after the normal return, after the early null return and
            // after a caught exception. A failed close is only logged, so it never replaces the
            // value being returned.
            if (i != null) {
                try {
                    i.close();
                } catch (IOException e) {
                    PrireVoLog.error("Unable to close file.", e);
                }
            }
        }
    }

    /**
     * Reads only the version numbers of the Manifest entry and stops parsing as soon as they are found,
     * which is faster than parsing the complete manifest.
     */
    public static IntPair loadManifestVersion(Context context, String id) {
        InputStream i = null;

        try {
            i = new EncryptedAssetUnpacker().openAsset(context, id);
            if (i == null) {
                return null;
            }

            StructuredReader xmlReader = new XmlPullReader(i);

            // Scans events until the first Manifest start tag that carries both numbers. If that
            // tag lacks either one, the loop reads on to the end of the document and the method
            // returns null.
            while (xmlReader.next()) {
                if (xmlReader.isStartTag() && xmlReader.isElement("Manifest")) {
                    // A null cache means both attributes must be literal integers; they are never
                    // resolved as resource ids, which matches how parseResources reads them.
                    Integer version = readIntegerAttr(xmlReader, "version", null, 0);
                    Integer minEngineVersion = readIntegerAttr(xmlReader, "minEngineVersion", null, 0);
                    if (version != null && minEngineVersion != null) {

                        // Returning from inside the try still runs the finally block, so the
                        // stream is closed even on this early exit.
                        return new IntPair(version, minEngineVersion);
                    }
                }
            }

        } catch (IOException | XmlPullParserException ex) {
            PrireVoLog.error("Unable to load Permissions.", ex);
            return null;
        } finally {
            if (i != null) {
                try {
                    i.close();
                } catch (IOException e) {
                    PrireVoLog.error("Unable to close file.", e);
                }
            }
        }
        // Reached when the reader ends without finding a Manifest tag that has both a version and
        // a minEngineVersion.
        return null;
    }


    /**
     * Builds the layout for one config. The cache maps selectedConfig to a layout file name, and
     * that file is opened from the PrireVo's source directory. The returned tree is null when the
     * file is missing, when no PrireVo tag appears, or when one of the caught exceptions is
     * thrown.
     */
    public static PrireVoData loadPrireVo(Context context, String prireVoId, ResourceCache cache, int selectedConfig) {
        PrireVoData result = null;

        InputStream i = null;
        // The source directory serves twice: the layout file is opened from it, and its absolute
        // path becomes prePath, the base for texture, font sheet, particle and JSON paths in the
        // tree.
        File sourceDir = AssetUnpacker.getSourceDir(context, prireVoId);

        try {
            // getPrirevo(selectedConfig) selects which layout file to open, so different config
            // masks can load entirely different layouts from the same cache.
            i = new EncryptedAssetUnpacker().openFile(sourceDir, cache.getPrirevo(selectedConfig));
            if (i == null) {
                PrireVoLog.warn("Failed to locate PrireVo Layout for " + prireVoId);
                return null;
            }

            String prePath = sourceDir.getAbsolutePath();
            StructuredReader xmlReader = new XmlPullReader(i);

            // A fresh ParseState per load keeps templates, resource colors, font sheets and frame
            // buffers from one load out of any other. Insert tags reuse this same state in their
            // recursive calls.
            result = loadPrireVoTree(context, xmlReader, prePath, cache, selectedConfig, new ParseState());
        } catch (IOException | XmlPullParserException | IllegalArgumentException | IllegalStateException | NullPointerException ex) {
            PrireVoLog.error("Unable to load PrireVo: " + prireVoId, ex);
            result = null;
        } finally {
            if (i != null) {
                try {
                    i.close();
                } catch (IOException e) {
                    PrireVoLog.error("Unable to close file.", e);
                }
            }
        }

        // Null after any caught failure, so a partly built tree is never returned.
        return result;
    }

    /**
     * The PrireVo entry has no resId; its id is fixed to the type's value, so all its values
     * share that one key. A missing or empty resId yields a pair of nulls, which makes the
     * following Value tags be ignored.
     */
    private static Pair<ResourceType, String> readResourceEntry(StructuredReader xmlReader) {
        // The tag name is also the resource type, so the five entry tags in parseResources map
        // straight to ResourceType values.
        ResourceType resType = ResourceType.fromValue(xmlReader.getName());
        String resId;
        if (resType == ResourceType.PRIREVO) {
            resId = ResourceType.PRIREVO.value;
        } else {
            AttributeValue resIdValue = xmlReader.getAttribute("resId");
            // TextUtils.isEmpty is true only for null or zero length, so a resId of spaces is
            // accepted as an id.
            if (resIdValue == null || TextUtils.isEmpty(resIdValue.join())) {
                PrireVoLog.warn("Failed to read resource id.");
                return new Pair<ResourceType, String>(null, null);
            }
            resId = resIdValue.join();
        }
        return new Pair<ResourceType, String>(resType, resId);

    }

    /**
     * Reads the whole manifest into a new cache. resType and resId hold the entry that is open
     * now, and each Value tag inside it is stored under that pair. Any tag name not listed in the
     * switch throws IllegalStateException, and loadManifest does not catch it.
     */
    private static ResourceCache parseResources(StructuredReader xmlReader) throws IOException, XmlPullParserException {
        ResourceType resType = null;
        String resId = null;
        ResourceCache resourceCache = new ResourceCache();
        while (xmlReader.next()) {
            // Text, comments and document events carry no tag name and are skipped here, so
            // getName is only consulted for tags.
            if (!(xmlReader.isStartTag() || xmlReader.isEndTag())) {
                continue;
            }
            switch (xmlReader.getName()) {
                case "Manifest":
                    if (xmlReader.isStartTag()) {
                        Integer version = readIntegerAttr(xmlReader, "version", null, 0);
                        Integer minEngineVersion = readIntegerAttr(xmlReader, "minEngineVersion", null, 0);
                        // Both version attributes must be present and be literal integers.
                        // Otherwise readIntegerAttr returns null and intValue throws
                        // NullPointerException, which escapes loadManifest.
                        resourceCache.reset(new IntPair(version.intValue(), minEngineVersion.intValue()));
                    }
                    break;
                case "PrireVo":
                case "Text":
                case "Number":
                case "Boolean":
                case "Texture":
                    if (xmlReader.isStartTag()) {
                        // readResourceEntry returns a pair of nulls for a missing resId, and this
                        // clears the current entry so the Value tags that follow are dropped by
                        // parseValue.
                        Pair<ResourceType, String> resInfo = readResourceEntry(xmlReader);
                        resType = resInfo.first;
                        resId = resInfo.second;
                    } else {
                        // Leaving the resource entry, following values belong to no resource.
                        resType = null;
                        resId = null;
                    }
                    break;
                case "Value":
                    // Value reaches this case on both its start and end tags, and parseValue
                    // ignores the end tag.
                    parseValue(xmlReader, resType, resId, resourceCache);
                    break;
                case "Permission":
                case "Connection":
                    // Skip these
                    break;
                default: {
                    throw new IllegalStateException("Cannot handle " + xmlReader.getName());
                }
            }
        }
        return resourceCache;
    }

    /**
     * Stores one resource value under the open entry and a config set taken from the Value's
     * config attribute. The value text is read from the reader at the start tag.
     */
    private static void parseValue(StructuredReader xmlReader, final ResourceType resType, final String resId, ResourceCache resourceCache) throws IOException, XmlPullParserException {

        // Values outside an entry, or inside an entry whose resId could not be read, are dropped
        // without a warning.
        if (resType == null || TextUtils.isEmpty(resId) == true) {
            return;
        }

        if (xmlReader.isStartTag() == false) {
            return;
        }

        ConfigSettingSet settings;
        // The config list is read with a null cache, so each token must be a literal ConfigSetting
        // key; it can't be a resource id.
        String[] options = readStringArray(xmlReader, "config", null, 0);
        if (options == null || options.length == 0) {
            // Values without config share one set.
            settings = ConfigSettingSet.withAllCategories();
        } else {
            settings = new ConfigSettingSet();
            // Settings are added between edit and commitChanges, the same bracket the Filter
            // handler uses when it builds a set.
            settings.edit();
            for (String option : options) {
                settings.add(ConfigSetting.fromKey(option));
            }
            settings.commitChanges();
        }

        // Only NUMBER entries are parsed as doubles. PrireVo, Text, Boolean and Texture values are
        // all stored as their joined text through addText.
        switch (resType) {
            case NUMBER:
                resourceCache.addNumber(resType, resId, settings, xmlReader.readText().asDouble());
                break;
            default:
                resourceCache.addText(resType, resId, settings, xmlReader.readText().join());
                break;
        }
    }

    /**
     * Reads layout events until the reader ends and returns the root PrireVo, which is null if
     * no PrireVo tag was seen. A PrireVo tag must come before any content, because nearly
     * every handler uses the root's height and the root composite on the node stack. Called
     * recursively for Insert with the same state.
     */
    private static PrireVoData loadPrireVoTree(Context context, StructuredReader xmlReader, String prePath, ResourceCache resourceCache, int selectedConfig, ParseState state) throws IOException, XmlPullParserException {
        // The handler left by the most recent Entry, Event or Modifier start tag. It is resolved
        // by the very next event that isn't skipped: a non-blank text event gives onValue and is
        // then consumed, and anything else gives onEmpty and is then handled as usual. Example: in
        // <Entry onSource="1"> <Add>, the whitespace text after Entry trims to empty, so onEmpty
        // pushes the entry's MapNode, the same whitespace is dropped by the tag check, and the
        // next event, the Add start, finds the MapNode on top of mapStack.
        EntryHandler nextEntryHandler = null;

        // Depth of nested filters whose content is skipped because they don't match.
        int skippedFilterDepth = 0;

        // While skippedFilterDepth is above zero, every event is dropped except Filter start and end
        // tags, which keep count of nesting. The end tag of a skipped Filter is used up here, so
        // the Filter case below never sees it. Example: a skipped Filter holding one nested Filter
        // goes 1 at its start, 2 at the inner start, 1 at the inner end and 0 at its own end, and
        // parsing resumes after it.
        while (xmlReader.next()) {
            if (skippedFilterDepth > 0) {
                if (xmlReader.isElement("Filter")) {
                    skippedFilterDepth += xmlReader.isStartTag() ? 1 : -1;
                }
                continue;
            }

            // Text that is only whitespace does not count as a value, so a body made only of
            // indentation is treated as empty.
            if (nextEntryHandler != null) {
                if (xmlReader.isText()) {
                    AttributeValue value = xmlReader.readText();
                    if (value != null && !TextUtils.isEmpty(value.join().trim())) {
                        nextEntryHandler.onValue(value);
                        nextEntryHandler = null;
                        continue; //Important! Skip to next tag.
                    }
                }
                // onEmpty runs before the current event is dispatched. That order puts the Entry's
                // MapNode on mapStack before a nested operator tag peeks at it.
                nextEntryHandler.onEmpty();
                nextEntryHandler = null;
            }

            // Text that no handler consumed, as well as other non-tag events, is dropped here.
            if (!(xmlReader.isStartTag() || xmlReader.isEndTag())) {
                continue;
            }
            switch (xmlReader.getName()) {
                //////////////
                // Smart Face Tag
                //////////////

                case "PrireVo": {
                    // Must come before any content: later handlers read rootPrireVo's size and
                    // attach to the composite pushed here. The width and height can be literals or
                    // number resource ids.
                    if (xmlReader.isStartTag()) {
                        Integer width = readIntegerAttr(xmlReader, "width", resourceCache, selectedConfig);
                        Integer height = readIntegerAttr(xmlReader, "height", resourceCache, selectedConfig);

                        // Add initial composite to base prirevo
                        CompositeNode rootNode = new CompositeNode();
                        // The root composite stays at the bottom of nodeStack for the whole parse,
                        // because Node and FrameBuffer end tags only pop what their own start tags
                        // pushed.
                        state.nodeStack.add(rootNode);
                        state.rootPrireVo = new PrireVoData(width, height, rootNode);
                    }
                }
                break;

                // A Filter keeps its content only if it passes both tests. With config, every bit
                // of selectedConfig must be set in the set's mask; with condition, the resolved
                // boolean must not be false. Example: selectedConfig 0b0101 with mask 0b0111 gives
                // 0b0101, which equals the selection, so the content is kept; mask 0b0110 gives
                // 0b0100, so it is skipped.
                case "Filter": {
                    if (xmlReader.isStartTag()) {
                        String[] options = readStringArray(xmlReader, "config", resourceCache, selectedConfig);
                        // Passing null as the default keeps "absent" apart from "false". The
                        // condition may name a Boolean resource, so a resource can switch a whole
                        // block of content on or off.
                        Boolean condition = readBooleanAttr(xmlReader, "condition", resourceCache, selectedConfig, null);

                        if ((options == null || options.length == 0) && condition == null) {
                            throw new IllegalStateException("Filter tag doesn't contain any Config or Conditions");
                        }

                        ConfigSettingSet settings = null;
                        if (options != null && options.length > 0) {
                            settings = new ConfigSettingSet();
                            settings.edit();
                            for (String option : options) {
                                settings.add(ConfigSetting.fromKey(option));
                            }
                            settings.commitChanges();
                            // Every Filter with a config set registers that set on the root,
                            // including filters whose content is then skipped.
                            state.rootPrireVo.addSetting(settings);
                        }

                        // && binds tighter than ||, so this reads as (a config set that does not
                        // match) or (a condition that resolved to false). A Filter with only a
                        // condition has null settings, so only the second test applies.
                        if (settings != null && (settings.getMask() & selectedConfig) != selectedConfig || condition != null && condition == false) {
                            skippedFilterDepth++;
                        }
                    }
                }
                break;

                //////////////
                // Resources
                //////////////

                case "Resources":
                    // Resources tags are not counted: the first Resources end tag clears the flag,
                    // even if Resources tags were nested.
                    state.inResources = xmlReader.isStartTag();
                    break;


                //////////////
                // XmlTemplates
                //////////////
                case "Template": {
                    // Reading a template:
                    if (!(state.inResources)) {
                        throw new IllegalStateException("Templates can only be added within a Resource tag.");
                    }

                    // resId is removed from the attribute map so that only the remaining
                    // attributes are passed to the TemplateReader. A second Template with the same
                    // resId replaces the first in the map.
                    if (xmlReader.isStartTag()) {
                        Map<String, AttributeValue> allAttributes = xmlReader.getAttributes();
                        String key = readStringValue(allAttributes.remove("resId"), resourceCache, selectedConfig);
                        if (TextUtils.isEmpty(key)) {
                            throw new IllegalStateException("Must specify resId when using Template tag.");
                        }
                        TemplateReader templateReader = new TemplateReader(xmlReader, allAttributes);
                        state.templates.put(key, templateReader);
                    }
                }
                break;

                // Expands a stored template into the tree in place: the recursive call shares this
                // ParseState, so the template's nodes attach to whatever node is on top of
                // nodeStack at the Insert. Its return value is ignored, since the root is already
                // in state.
                case "Insert": {
                    // Using a template:
                    if (xmlReader.isStartTag()) {
                        Map<String, AttributeValue> allAttributes = xmlReader.getAttributes();
                        String key = readStringValue(allAttributes.remove("templateSrc"), resourceCache, selectedConfig);
                        if (TextUtils.isEmpty(key)) {
                            throw new IllegalStateException("Must specify templateSrc when using Insert tag.");
                        }
                        // templateSrc and iterate are removed before the map goes to repeat, so
                        // the map holds only the values passed to the template. iterate may be a
                        // number resource id, and it defaults to one pass.
                        Integer steps = readInteger(allAttributes.remove("iterate"), resourceCache, selectedConfig);
                        if (steps == null) {
                            steps = 1;
                        }
                        // The template must be defined earlier in the document. An unknown key
                        // gives null, and the call below throws NullPointerException, which
                        // loadPrireVo reports as a load failure.
                        TemplateReader templateReader = state.templates.get(key);
                        // The same TemplateReader object serves every Insert of this key, and
                        // repeat is called on it, with this Insert's attributes and count, before
                        // each recursive parse.
                        templateReader.repeat(allAttributes, steps.intValue());
                        loadPrireVoTree(context, templateReader, prePath, resourceCache, selectedConfig, state);
                    }
                }
                break;

                //////////////
                // State Groups
                //////////////
                case "StateGroup": {
                    // cycleOn with ids and cycleBackOn with extraIds give the forward and backward
                    // switch events and their parameters. The machine stays open in a single slot
                    // while State children add to it, so StateGroups can't nest.
                    if (xmlReader.isStartTag()) {
                        String cycleForward = readStringAttr(xmlReader, "cycleOn", resourceCache, selectedConfig);
                        String[] cycleForwardParams = readStringArray(xmlReader, "ids", resourceCache, selectedConfig);

                        String cycleBack = readStringAttr(xmlReader, "cycleBackOn", resourceCache, selectedConfig);
                        String[] cycleBackParams = readStringArray(xmlReader, "extraIds", resourceCache, selectedConfig);

                        state.stateGroup = new StateMachine(SwitchEventType.fromLabel(cycleForward), cycleForwardParams, SwitchEventType.fromLabel(cycleBack), cycleBackParams);
                    } else {
                        // Registered on the root only at the end tag, after all its State children
                        // have been added.
                        state.rootPrireVo.addStateMachine(state.stateGroup);
                        state.stateGroup = null;
                    }

                }
                break;

                case "State": {
                    if (xmlReader.isStartTag()) {
                        // A State needs an open StateGroup; outside one, stateGroup is null and
                        // addState throws NullPointerException, which fails the load.
                        String id = readStringAttr(xmlReader, "resId", resourceCache, selectedConfig);
                        String initCondition = readStringAttr(xmlReader, "activateOn", resourceCache, selectedConfig);
                        String[] initParams = readStringArray(xmlReader, "ids", resourceCache, selectedConfig);

                        // activateOn and ids name the switch event, and its parameters, that make
                        // this state the active one.
                        StateCondition stateEntry = new StateCondition(id, SwitchEventType.fromLabel(initCondition), initParams);
                        state.stateGroup.addState(stateEntry);
                    }
                }
                break;


                // Nodes
                case "Node": {
                    if (xmlReader.isStartTag()) {
                        CompositeNode newNode = new CompositeNode();

                        // Attributes whose names match AttributeType labels become the node's
                        // starting values; X, Y and Z are divided by the root height first.
                        readAttributes(xmlReader, newNode, prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);

                        // Attached to the current parent before being pushed, so the tags that
                        // follow attach under this node until its end tag pops it.
                        state.nodeStack.peek().addChild(newNode);
                        state.nodeStack.add(newNode);

                    } else {
                        state.nodeStack.pop();
                    }
                }
                break;
                // Plays one of three roles, chosen by context. Inside Resources it defines a named
                // buffer with a scale. Inside an open PostProcess it binds a name to a defined
                // buffer, or to a new one built from this tag's scale. Anywhere else it becomes an
                // EffectNode that is pushed on nodeStack like a Node, drawing into the target
                // buffer when that name was defined earlier.
                case "FrameBuffer": {
                    if (xmlReader.isStartTag()) {
                        if (state.inResources) {
                            FrameBuffer frameBuffer = new FrameBuffer(readFloatAttr(xmlReader, "scale", resourceCache, selectedConfig));
                            String id = readStringAttr(xmlReader, "id", resourceCache, selectedConfig);
                            state.frameBuffers.put(id, frameBuffer);
                        } else if (state.postProcess != null) {
                            String targetName = readStringAttr(xmlReader, "id", resourceCache, selectedConfig);
                            FrameBuffer frameBuffer = state.frameBuffers.get(targetName);
                            // A name that was not defined in Resources gets a private buffer here;
                            // it is not added to frameBuffers, so another FrameBuffer tag can't
                            // look it up.
                            if (frameBuffer == null) {
                                frameBuffer = new FrameBuffer(readFloatAttr(xmlReader, "scale", resourceCache, selectedConfig));
                            }
                            state.postProcess.putBuffer(targetName, frameBuffer);
                        } else {
                            EffectNode effectNode = new EffectNode();

                            String target = readStringAttr(xmlReader, "target", resourceCache, selectedConfig);
                            FrameBuffer frameBuffer = state.frameBuffers.get(target);
                            if (frameBuffer != null) {
                                effectNode.setFrameBuffer(frameBuffer);
                            }

                            readAttributes(xmlReader, effectNode, prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);

                            state.nodeStack.peek().addChild(effectNode);
                            state.nodeStack.add(effectNode);
                        }
                    } else if (!state.inResources && state.postProcess == null) {
                        state.nodeStack.pop();
                    }
                }
                break;
                case "PostProcess": {
                    if (xmlReader.isStartTag()) {
                        // A chain is only created when the node on top of the stack is an
                        // EffectNode, in practice a FrameBuffer outside Resources. Elsewhere
                        // postProcess stays null and every pass tag inside throws.
                        if (state.nodeStack.peek() instanceof EffectNode) {
                            state.postProcess = new EffectChain();
                            ((EffectNode) state.nodeStack.peek()).addChild(state.postProcess);
                        }
                    } else {
                        // The end tag clears the chain in either case, so passes after it need a
                        // new PostProcess.
                        state.postProcess = null;
                    }
                }
                break;
                case "EmptyPass":
                case "LayerPass":
                case "MagnitudePass":
                case "BlurPass":
                case "OverlayPass":
                case "DisplacementPass":
                case "CombineNormalsPass":
                case "ShadowPass":
                case "MultiplyPass":
                    // Each pass needs an open PostProcess; the tag name picks the effect class,
                    // and BlurPass also reads a direction.
                    if (xmlReader.isStartTag()) {
                        if (state.postProcess == null) {
                            throw new IllegalStateException("No PostProcess to add pass to");
                        }

                        if (xmlReader.isElement("EmptyPass")) {
                            state.pass = new EmptyEffect();
                        } else if (xmlReader.isElement("LayerPass")) {
                            state.pass = new MultiplyEffect();
                        } else if (xmlReader.isElement("EmptyPass")) {
                            state.pass = new EmptyEffect();
                        } else if (xmlReader.isElement("MagnitudePass")) {
                            state.pass = new ThresholdEffect();
                        } else if (xmlReader.isElement("OverlayPass")) {
                            state.pass = new TextureOverlayEffect();
                        } else if (xmlReader.isElement("BlurPass")) {
                            Direction dir = Direction.fromValue(readStringAttr(xmlReader, "direction", resourceCache, selectedConfig));
                            state.pass = new BlurEffect(dir);
                        } else if (xmlReader.isElement("DisplacementPass")) {
                            state.pass = new DistortEffect();
                        } else if (xmlReader.isElement("CombineNormalsPass")) {
                            state.pass = new NormalMergeEffect();
                        } else if (xmlReader.isElement("ShadowPass")) {
                            state.pass = new LightingEffect();
                        } else if (xmlReader.isElement("MultiplyPass")) {
                            state.pass = new CombineEffect();
                        }

                        // blendMode, clearTarget, target and the two input names are read before
                        // the general attributes. The pass stays in state.pass, so nested
                        // Attribute tags can animate its values.
                        BlendMode mode = BlendMode.fromName(readStringAttr(xmlReader, "blendMode", resourceCache, selectedConfig));
                        state.pass.setBlendMode(mode);

                        // clearTarget decides whether the pass clears its target before it draws, and defaults
                        // to true when absent or unreadable.
                        Boolean clearTarget = readBooleanAttr(xmlReader, "clearTarget", resourceCache, selectedConfig, true);
                        state.pass.setClearTarget(clearTarget.booleanValue());

                        String targetName = readStringAttr(xmlReader, "target", resourceCache, selectedConfig);
                        state.pass.setTargetName(targetName);

                        // Input names are set only when given.
                        String input0Name = readStringAttr(xmlReader, "input0", resourceCache, selectedConfig);
                        if (input0Name != null) {
                            state.pass.setInputName(0, input0Name);
                        }

                        String input1Name = readStringAttr(xmlReader, "input1", resourceCache, selectedConfig);
                        if (input1Name != null) {
                            state.pass.setInputName(1, input1Name);
                        }

                        // Pass attributes get the same height scaling as node attributes.
                        readAttributes(xmlReader, state.pass, prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);

                        // Added to the chain at its start tag, so passes run in document order.
                        state.postProcess.addEffect(state.pass);

                    } else {
                        state.pass = null;
                    }
                    break;
                // The tag picks the batch class, and the batch is attached to the current node at
                // its start tag. Geometry, GeometryCloner, Shader and Attribute tags inside it
                // refer to state.batch until the end tag clears it.
                case "QuadBatch":
                case "SpriteBatch":
                case "LineBatch":
                    if (xmlReader.isStartTag()) {

                        if (xmlReader.isElement("SpriteBatch")) {
                            state.batch = new TexturedGeometry<>();
                        } else if (xmlReader.isElement("LineBatch")) {
                            state.batch = new LineBatch();
                        } else {
                            state.batch = new GeometryBatch<>();
                        }

                        BlendMode blendMode = BlendMode.fromName(readStringAttr(xmlReader, "blendMode", resourceCache, selectedConfig));
                        state.batch.setBlendMode(blendMode);

                        readAttributes(xmlReader, state.batch, prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);

                        state.nodeStack.peek().addChild(state.batch);
                    } else {
                        // At the end tag, a shader built by a nested Shader tag is used as it is.
                        // Without one, a default is built: SpriteBatch gets a texture feature fed
                        // by the batch's TEXTURE attribute, LineBatch gets a line feature, and
                        // QuadBatch gets an empty source.
                        if (state.shaderProgram == null) {
                            state.shaderProgram = new FeatureShaderSource();
                            if (xmlReader.isElement("SpriteBatch")) {
                                Feature feature = new TextureFeature(ApplyMode.MULTIPLY);
                                feature.getAttributes().putTexture(state.batch.getTexture(AttributeType.TEXTURE));
                                state.shaderProgram.add(feature);
                            } else if (xmlReader.isElement("LineBatch")) {
                                state.shaderProgram.add(new LineFeature(ApplyMode.MULTIPLY));
                            }
                        }
                        state.batch.setShaderBinding(state.shaderProgram);
                        // Cleared so the next batch does not inherit this batch's shader.
                        state.shaderProgram = null;
                        state.batch = null;
                    }
                    break;

                // Built with prePath and the root height, added to the current node, and then
                // given its attributes. It stays open so Emitter, Color and Attribute tags inside
                // refer to it.
                case "ParticleSystem":
                    if (xmlReader.isStartTag()) {
                        String type = readStringAttr(xmlReader, "type", resourceCache, selectedConfig);

                        state.particleSystem = new ParticleEffect(prePath, type, state.rootPrireVo.getSize()[1]);

                        BlendMode blendMode = BlendMode.fromName(readStringAttr(xmlReader, "blendMode", resourceCache, selectedConfig));
                        state.particleSystem.setBlendMode(blendMode);

                        state.nodeStack.peek().addChild(state.particleSystem);

                        readAttributes(xmlReader, state.particleSystem, prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);
                    } else {
                        state.particleSystem = null;
                    }
                    break;

                case "Emitter":
                    // Every Emitter end tag clears the emitter, and so does an Emitter start tag
                    // outside a ParticleSystem; that makes later Attribute tags target the
                    // particle system.
                    if (!(xmlReader.isStartTag() && state.particleSystem != null)) {
                        state.emitter = null;
                    } else {
                        String type = readStringAttr(xmlReader, "type", resourceCache, selectedConfig);

                        // The particle system creates the emitter, which is then also attached as
                        // a child of the current node, not of the particle system.
                        state.emitter = state.particleSystem.createEmitter(type);

                        readAttributes(xmlReader, state.emitter, prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);

                        state.nodeStack.peek().addChild(state.emitter);
                    }
                    break;

                // Inside a batch only; outside one, both start and end tags are ignored. In the
                // layout these names mean geometry, not the manifest resource types of the same
                // names.
                case "Text":
                case "Geometry":
                case "Number":
                case "FrameGrid": {
                    if (state.batch == null) {
                        break;
                    }

                    if (xmlReader.isStartTag()) {
                        float height = state.rootPrireVo.getSize()[1];

                        // createGeometry picks the class from the tag name and the batch type.
                        // readAttributes then adds every matching attribute, with positions scaled
                        // by the root height.
                        state.geometry = createGeometry(context, xmlReader, state, prePath, height, resourceCache, selectedConfig);

                        readAttributes(xmlReader, state.geometry, prePath, height, resourceCache, selectedConfig);

                        LaunchIntentType launchIntentType = LaunchIntentType.fromLabel(readStringAttr(xmlReader, "launchOnClick", resourceCache, selectedConfig));
                        String launchParams = readStringAttr(xmlReader, "launchOnClickParam", resourceCache, selectedConfig);
                        // A click launch is attached only when launchOnClick resolves to a known
                        // type; the parameter may be null.
                        if (launchIntentType != null) {
                            state.geometry.setLaunchIntent(launchIntentType, launchParams);
                        }

                        // Inside a GeometryCloner, the geometry becomes the cloner's source and is
                        // not added to the batch; the cloner places copies when it closes.
                        if (state.geometryCloner != null) {
                            state.geometryCloner.setSource(state.geometry);
                        } else {
                            state.batch.addOrQueueNode(state.geometry);
                        }

                    } else {

                        // The Vertex tags collected since the start tag form the volume. With no
                        // Vertex tags the geometry gets a Quad.
                        Volume volume = state.volume;
                        if (volume == null) {
                            volume = new Quad();
                        }
                        state.geometry.setVolume(volume);

                        // commit runs after the volume is attached, and both slots are cleared so
                        // the next geometry starts clean.
                        volume.commit();
                        state.volume = null;
                        state.geometry = null;
                    }
                }
                break;
                // Ignored outside a batch. count is required: without it a warning is logged and
                // no cloner is set up, so the geometry inside is added straight to the batch.
                case "GeometryCloner":
                    if (state.batch == null) {
                        break;
                    }

                    if (xmlReader.isStartTag()) {
                        Integer max = readIntegerAttr(xmlReader, "count", resourceCache, selectedConfig);
                        if (max == null) {
                            PrireVoLog.warn("Could not load GeometryCloner. No specified count.");
                            break;
                        }

                        // The area to scatter in defaults to the root's width and height when
                        // width or height is absent.
                        Float width = readFloatAttr(xmlReader, "width", resourceCache, selectedConfig);
                        if (width == null) {
                            width = state.rootPrireVo.getSize()[0];
                        }

                        Float height = readFloatAttr(xmlReader, "height", resourceCache, selectedConfig);
                        if (height == null) {
                            height = state.rootPrireVo.getSize()[1];
                        }
                        state.geometryCloner = new Scatterer(width, height, max);
                    } else {
                        if (state.geometryCloner != null) {
                            // Copies are placed into the open batch when the cloner closes. The
                            // cloner holds a single source, so a second geometry inside it
                            // replaces the first.
                            state.geometryCloner.scatterInto(state.batch, state.rootPrireVo.getSize()[1]);
                            state.geometryCloner = null;
                        }
                    }
                    break;
                case "Vertex":
                    if (xmlReader.isStartTag()) {
                        // The first Vertex of a geometry picks the volume type: a RibbonVolume for
                        // a LineNode, a PolygonVolume otherwise. Later vertices are appended to
                        // it.
                        if (state.volume == null) {
                            if (state.geometry instanceof LineNode) {
                                state.volume = new RibbonVolume();
                            } else {
                                state.volume = new PolygonVolume<>();
                            }
                        }

                        Vertex vertex = new Vertex();
                        // Vertex attributes go through readAttributes, so X, Y and Z are divided
                        // by the root height like node positions.
                        readAttributes(xmlReader, vertex, prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);
                        state.volume.addVertices(new Vertex[]{vertex});
                    }
                    break;
                case "Color":
                    if (xmlReader.isStartTag()) {
                        // resSrc reuses a color defined earlier in Resources; without it the four
                        // components are read from this tag.
                        String resSrc = readStringAttr(xmlReader, "resSrc", resourceCache, selectedConfig);
                        if (!TextUtils.isEmpty(resSrc)) {
                            state.color = state.colorResources.get(resSrc);
                        } else {
                            // Create new color
                            Float r = readFloatAttr(xmlReader, AttributeType.COLOR_R.label, resourceCache, selectedConfig);
                            Float g = readFloatAttr(xmlReader, AttributeType.COLOR_G.label, resourceCache, selectedConfig);
                            Float b = readFloatAttr(xmlReader, AttributeType.COLOR_B.label, resourceCache, selectedConfig);
                            Float a = readFloatAttr(xmlReader, AttributeType.ALPHA.label, resourceCache, selectedConfig);
                            state.color = new ColorAttributeSet(r, g, b, a);
                        }
                        // The new color is handed to the first open context in this order:
                        // Resources (stored by resId), light source, geometry, gradient, shader
                        // feature container, particle system. It stays in state.color until the
                        // end tag, so nested Attribute tags target its channels.
                        if (state.inResources) {
                            String id = readStringAttr(xmlReader, "resId", resourceCache, selectedConfig);
                            if (TextUtils.isEmpty(id)) {
                                PrireVoLog.error("No resId for Resource Color.");
                                // With no resId the color is not stored, but state.color still
                                // holds it until the Color end tag.
                                break;
                            }
                            state.colorResources.put(id, state.color);
                        } else if (state.lightSource != null) {
                            state.lightSource.setColor(state.color);
                        } else if (state.geometry != null) {
                            state.geometry.setAttributeSet(state.color);
                        } else if (state.feature instanceof GradientFeature) {
                            ((GradientFeature) state.feature).addColor(state.color);
                        } else if (state.featureStack.size() > 0) {
                            // Outside a gradient, a Color inside a Shader becomes a ColorFeature
                            // added to the container on top of the stack, blended by applyMode.
                            ApplyMode mode = ApplyMode.fromName(readStringAttr(xmlReader, "applyMode", resourceCache, selectedConfig));

                            ColorFeature colorFeature = new ColorFeature(mode, state.color);
                            state.featureStack.peek().add(colorFeature);
                        } else if (state.particleSystem != null) {
                            state.particleSystem.setColor(state.color);
                        }
                    } else {
                        state.color = null;
                    }
                    break;
                // Chooses the object whose attribute a nested ValueSource will drive, by checking
                // open contexts in a fixed order: color, feature, light source, volume, pass,
                // geometry, batch, emitter or particle system, and finally the node on top of
                // nodeStack. It also pushes the value type that Map and Entry will use: TEXT for
                // VALUE on a TextGeometry, TEXTURE for a batch TEXTURE, NUMBER otherwise.
                case "Attribute":
                    if (xmlReader.isStartTag()) {
                        ParseValueType valueType = ParseValueType.NUMBER;
                        AttributeType attributeType = AttributeType.fromLabel(readStringAttr(xmlReader, "type", resourceCache, selectedConfig));

                        if (state.color != null) {
                            state.attribute = state.color.getFloat(attributeType);
                        } else if (state.feature != null) {
                            // Features keep textures as texture attributes and everything else as
                            // floats, so the lookup method depends on the type.
                            if (attributeType != AttributeType.TEXTURE && attributeType != AttributeType.TEXTURE1) {
                                state.attribute = state.feature.getAttributes().getFloat(attributeType);
                            } else {
                                state.attribute = state.feature.getAttributes().getTexture(attributeType);
                            }
                        } else if (state.lightSource != null) {
                            state.attribute = state.lightSource.getFloat(attributeType);
                        } else if (state.volume != null) {
                            state.attribute = state.volume.getAttribute(attributeType);
                        } else if (state.pass != null) {
                            state.attribute = state.pass.getFloat(attributeType);
                        } else if (state.geometry != null) {
                            switch (attributeType) {
                                case VALUE:
                                    if (state.geometry instanceof TextGeometry) {
                                        valueType = ParseValueType.TEXT;
                                        state.attribute = state.geometry.getString(attributeType);
                                    } else {
                                        state.attribute = state.geometry.getFloat(attributeType);
                                    }
                                    break;
                                case TEXTURE_X:
                                case TEXTURE_Y:
                                    // A texture offset on geometry also remembers the batch
                                    // texture, so the ValueSource that follows can be given that
                                    // texture as its owner.
                                    state.textureAttribute = state.batch.getTexture(AttributeType.TEXTURE);
                                    state.attribute = state.geometry.getFloat(attributeType);
                                    break;
                                default:
                                    state.attribute = state.geometry.getFloat(attributeType);
                                    break;
                            }
                        } else if (state.batch != null) {
                            switch (attributeType) {
                                case TEXTURE:
                                    valueType = ParseValueType.TEXTURE;
                                    state.attribute = state.batch.getTexture(attributeType);
                                    break;
                                default:
                                    state.attribute = state.batch.getFloat(attributeType);
                                    break;
                            }
                        } else if (state.particleSystem != null) {
                            ParticleEmitter emitter = state.emitter;
                            if (emitter == null) {
                                state.attribute = state.particleSystem.getFloat(attributeType);
                            } else {
                                state.attribute = emitter.getFloat(attributeType);
                            }
                        } else {
                            state.attribute = state.nodeStack.peek().getFloat(attributeType);
                        }

                        // Thrown when the chosen object has no attribute of that type, or when the
                        // type label did not match any AttributeType.
                        if (state.attribute == null) {
                            throw new IllegalStateException("No attribute of type " + attributeType + " found.");
                        }

                        state.valueTypeStack.push(valueType);
                    } else {
                        state.textureAttribute = null;
                        state.attribute = null;
                        // Pops the value type pushed at the start tag; ToString and CalendarEvent
                        // push and pop their own entries in between.
                        state.valueTypeStack.pop();
                    }
                    break;
                case "ValueSource":
                    if (xmlReader.isStartTag()) {
                        // Needs an open Attribute: the transformer is built around
                        // state.attribute, and the root is passed so a calendar source can
                        // register its manager.
                        state.valueSource = createValueSource(xmlReader, state.attribute, resourceCache, selectedConfig, state.rootPrireVo);
                        if (state.valueSource == null) {
                            throw new IllegalStateException("Unable to parse ValueSource");
                        }

                        if (state.textureAttribute != null) {
                            state.valueSource.setOwner(state.textureAttribute);
                        }
                    } else {
                        // Without a Map the source value is passed straight through. Without a
                        // Condition the transformer runs only while the PrireVo is visible.
                        if (state.valueSource.getValueMap() == null) {
                            addDefaultValueMap(state.valueSource, state);
                        }
                        if (state.valueSource.isConditional() == false) {
                            addDefaultVisibilityCondition(state.rootPrireVo, state.valueSource);
                        }
                        // Registered with the root only at the end tag, after its Map and
                        // Condition children are complete.
                        state.rootPrireVo.addTransformer(state.valueSource);
                        state.valueSource = null;
                    }
                    break;
                case "Map":
                    if (xmlReader.isStartTag()) {
                        // sourceTickSize is read for every map type; the interpolation attribute
                        // only applies to numeric maps.
                        Double maxSourceValue = readDoubleAttr(xmlReader, "sourceTickSize", resourceCache, selectedConfig);
                        // The value type on top of the stack, set by the enclosing Attribute,
                        // picks the map class, so text attributes map to strings and batch
                        // textures map to textures.
                        switch (state.valueTypeStack.peek()) {
                            case TEXT:
                                state.valueMap = new StringValueMap(maxSourceValue);
                                break;
                            case TEXTURE:
                                state.valueMap = new TextureValueMap(maxSourceValue);
                                break;
                            default:
                                InterpolationType interpolationType = InterpolationType.fromValue(readStringAttr(xmlReader, "interpolation", resourceCache, selectedConfig));
                                state.valueMap = new InterpolatedValueMap(interpolationType, maxSourceValue);
                                break;
                        }
                    } else {
                        // Attached at the end tag, after every Entry has added its node.
                        state.valueSource.setValueMap(state.valueMap);
                        state.valueMap = null;
                    }
                    break;
                case "Entry":
                    if (xmlReader.isStartTag()) {
                        // Get the Source Value
                        final Float sourceValue = readFloatAttr(xmlReader, "onSource", resourceCache, selectedConfig);
                        if (sourceValue == null) {
                            throw new IllegalStateException("Unable to parse ValueMapEntry.");
                        }

                        // Each Entry starts a fresh expression stack. Its bottom element is always
                        // the MapNode, pushed by the handler's onValue or onEmpty. Operator tags
                        // push and pop above it, so they must be balanced for the pop at the end
                        // tag to return the entry.
                        state.mapStack = new Stack<ExpressionNode>();

                        nextEntryHandler = new EntryHandler() {
                            @Override
                            public void onValue(AttributeValue value) {
                                // A text body makes a one-node entry. Example: <Entry
                                // onSource="0">5</Entry> on a numeric attribute gives a
                                // ScaledDoubleMap at 0 holding ConstantNode 5, and the Entry end
                                // tag then moves it into the value map.
                                switch (state.valueTypeStack.peek()) {
                                    case TEXT:
                                        state.mapEntry = new StringIdentityMap(sourceValue.floatValue());
                                        // Text entries resolve the body through text resources, so
                                        // the body may be a Text resource id.
                                        StringNode text = new StringNode(readStringValue(value, resourceCache, selectedConfig));
                                        state.mapEntry.getChildren().add(text);
                                        state.mapStack.push(state.mapEntry);
                                        break;
                                    case TEXTURE:
                                        state.mapEntry = new TextureIdentityMap(sourceValue.floatValue());
                                        String path = readStringValue(value, resourceCache, selectedConfig);
                                        if (TextUtils.isEmpty(path)) {
                                            throw new IllegalStateException("Texture map entry missing texture path.");
                                        }
                                        // Texture paths in an Entry body always use CLAMP wrapping
                                        // and no update interval, whereas Value tags read wrapMode
                                        // and update attributes from their own tag.
                                        TextureKey texture = new TextureKey(prePath, path, TextureWrapMode.CLAMP, null);
                                        TextureNode node = new TextureNode(texture);
                                        state.mapEntry.getChildren().add(node);
                                        state.mapStack.push(state.mapEntry);
                                        break;
                                    default:
                                        state.mapEntry = new ScaledDoubleMap(sourceValue.floatValue());
                                        // The body may be a literal number or a Number resource
                                        // id.
                                        ConstantNode constantNode = new ConstantNode(readDouble(value, resourceCache, selectedConfig));
                                        state.mapEntry.getChildren().add(constantNode);
                                        state.mapStack.push(state.mapEntry);
                                        break;
                                }
                            }

                            @Override
                            public void onEmpty() {
                                // With no body, the entry node starts empty, and nested operator,
                                // Value and Source tags fill it as its children.
                                switch (state.valueTypeStack.peek()) {
                                    case TEXT:
                                        state.mapEntry = new StringIdentityMap(sourceValue.floatValue());
                                        state.mapStack.push(state.mapEntry);
                                        break;
                                    case TEXTURE:
                                        state.mapEntry = new TextureIdentityMap(sourceValue.floatValue());
                                        state.mapStack.push(state.mapEntry);
                                        break;
                                    default:
                                        // Start normal expression tree
                                        state.mapEntry = new ScaledDoubleMap(sourceValue.floatValue());
                                        state.mapStack.push(state.mapEntry);
                                        break;
                                }
                            }
                        };
                    } else {
                        // This relies on every operator tag inside the Entry having closed, so the
                        // only element left is the MapNode.
                        state.valueMap.addNode((MapNode) state.mapStack.pop());
                        state.mapStack = null;
                    }
                    break;
                // Adds a constant leaf to whatever node is on top of mapStack, so inside Add or
                // Multiply it becomes an operand. Example: <Entry
                // onSource="0"><Add><Source/><Value>2</Value></Add></Entry> gives
                // ScaledDoubleMap(0) with a SumNode holding an IdentityNode and ConstantNode 2.
                case "Value":
                    // We must assume this works. Id est, this is a child of ValueMapEntry:
                    if (xmlReader.isStartTag()) {
                        switch (state.valueTypeStack.peek()) {
                            case TEXT: {
                                // TEXT values use the raw text with no resource lookup, unlike
                                // text in an Entry body.
                                StringNode textNode = new StringNode(xmlReader.readText().join());
                                state.mapStack.peek().getChildren().add(textNode);
                                break;
                            }
                            case TEXTURE: {
                                String path = xmlReader.readText().join();
                                if (TextUtils.isEmpty(path)) {
                                    throw new IllegalStateException("No texture specified intexture value node.");
                                }
                                // createTexture reads wrapMode and update interval attributes from
                                // this Value tag.
                                TextureNode textureNode = new TextureNode(createTexture(prePath, path, xmlReader, resourceCache, selectedConfig));
                                state.mapStack.peek().getChildren().add(textureNode);
                                break;
                            }
                            default: {
                                // Let's insert a basic child:
                                ConstantNode constantNode = new ConstantNode(readDouble(xmlReader.readText(), resourceCache, selectedConfig));
                                state.mapStack.peek().getChildren().add(constantNode);
                                break;
                            }
                        }
                    }
                    break;
                case "AttributeOnStartValue":
                    if (xmlReader.isStartTag()) {
                        ExpressionNode child;
                        // ScaleNode gets the layout height for X, Y, Z and THICKNESS, the same
                        // positional types that readAttributes divides by height, except
                        // MAX_TEXT_WIDTH.
                        switch (state.attribute.type) {
                            case X:
                            case Y:
                            case Z:
                            case THICKNESS:
                                // Scale pixel values by the layout height.
                                child = new ScaleNode(state.rootPrireVo.getSize()[1]);
                                break;
                            default:
                                child = new ScaleNode();
                        }
                        state.mapStack.peek().getChildren().add(child);
                    }
                    break;
                case "Source":
                    if (xmlReader.isStartTag()) {
                        // The bottom of the stack is the Entry's MapNode, which is marked as
                        // reading the source value.
                        state.mapStack.firstElement().changed = true;
                        // The IdentityNode becomes a child of the node on top of the stack, which
                        // may be an operator nested inside the entry.
                        state.mapStack.peek().getChildren().add(new IdentityNode());
                    }
                    break;
                case "Current":
                    if (xmlReader.isStartTag()) {
                        // Only float attributes get a DurationNode; on other attribute types the
                        // tag adds nothing. The cast assumes the open entry is numeric, which
                        // holds when the attribute is a float.
                        if (state.attribute instanceof FloatAttribute) {
                            ExpressionNode child = new DurationNode((FloatAttribute) state.attribute, (ScaledDoubleMap) state.mapEntry);
                            state.mapStack.peek().getChildren().add(child);
                        }
                    }
                    break;
                // Each operator tag follows the same pattern: its node becomes a child of the
                // current top, is pushed so the tags nested in it become its operands, and is
                // popped at the end tag. Unbalanced operator tags would leave the wrong element
                // for the Entry end tag to pop.
                case "Add":
                    if (xmlReader.isStartTag()) {
                        SumNode add = new SumNode();
                        state.mapStack.peek().getChildren().add(add);
                        state.mapStack.push(add);
                    } else {
                        state.mapStack.pop();
                    }
                    break;
                // Operands are the nested tags in document order; their order matters here, as it
                // does for Divide and Mod.
                case "Subtract":
                    if (xmlReader.isStartTag()) {
                        SubtractNode subtract = new SubtractNode();
                        state.mapStack.peek().getChildren().add(subtract);
                        state.mapStack.push(subtract);
                    } else {
                        state.mapStack.pop();
                    }
                    break;
                // Concatenates its nested children, typically StringNodes and ToString results in
                // a text entry.
                case "Append":
                    if (xmlReader.isStartTag()) {
                        ConcatNode append = new ConcatNode();
                        state.mapStack.peek().getChildren().add(append);
                        state.mapStack.push(append);
                    } else {
                        state.mapStack.pop();
                    }
                    break;
                case "ToString":
                    if (xmlReader.isStartTag()) {
                        // Pushes NUMBER so that Value tags inside it build numeric constants even
                        // inside a text entry; the end tag pops it again.
                        state.valueTypeStack.push(ParseValueType.NUMBER);
                        Integer minIntegerCount = readIntegerAttr(xmlReader, "minIntegerCount", resourceCache, selectedConfig);
                        Integer decimalCount = readIntegerAttr(xmlReader, "decimalCount", resourceCache, selectedConfig);
                        // minIntegerCount and decimalCount may be absent and are passed as null
                        // then.
                        ToStringNode toStringNode = new ToStringNode(minIntegerCount, decimalCount);
                        state.mapStack.peek().getChildren().add(toStringNode);
                        state.mapStack.push(toStringNode);
                    } else {
                        state.mapStack.pop();
                        state.valueTypeStack.pop();
                    }
                    break;
                case "Multiply":
                    if (xmlReader.isStartTag()) {
                        MultiplyNode multiply = new MultiplyNode();
                        state.mapStack.peek().getChildren().add(multiply);
                        state.mapStack.push(multiply);
                    } else {
                        state.mapStack.pop();
                    }
                    break;
                case "Divide":
                    if (xmlReader.isStartTag()) {
                        DivideNode divide = new DivideNode();
                        state.mapStack.peek().getChildren().add(divide);
                        state.mapStack.push(divide);
                    } else {
                        state.mapStack.pop();
                    }
                    break;
                case "Mod":
                    if (xmlReader.isStartTag()) {
                        ModuloNode mod = new ModuloNode();
                        state.mapStack.peek().getChildren().add(mod);
                        state.mapStack.push(mod);
                    } else {
                        state.mapStack.pop();
                    }
                    break;
                // Like the other operators, Floor takes its operand from the nested tags.
                case "Floor":
                    if (xmlReader.isStartTag()) {
                        FloorNode floor = new FloorNode();
                        state.mapStack.peek().getChildren().add(floor);
                        state.mapStack.push(floor);
                    } else {
                        state.mapStack.pop();
                    }
                    break;
                case "Sin":
                    if (xmlReader.isStartTag()) {
                        SinNode sin = new SinNode();
                        state.mapStack.peek().getChildren().add(sin);
                        state.mapStack.push(sin);
                    } else {
                        state.mapStack.pop();
                    }
                    break;
                case "Cos":
                    if (xmlReader.isStartTag()) {
                        CosNode cos = new CosNode();
                        state.mapStack.peek().getChildren().add(cos);
                        state.mapStack.push(cos);
                    } else {
                        state.mapStack.pop();
                    }
                    break;
                // A leaf: nothing is pushed, so the Pi end tag has nothing to pop and is ignored.
                case "Pi":
                    if (xmlReader.isStartTag()) {
                        PiNode pi = new PiNode();
                        state.mapStack.peek().getChildren().add(pi);
                    }
                    break;
                case "CalendarEvent":
                    if (xmlReader.isStartTag()) {
                        // Pushes NUMBER for its nested tags and registers the calendar manager on
                        // the root, so any layout that uses this node makes calendar data
                        // available.
                        state.valueTypeStack.push(ParseValueType.NUMBER);
                        String calendarEvent = readStringAttr(xmlReader, "data", resourceCache, selectedConfig);
                        CalendarAttributeNode calendarNode = new CalendarAttributeNode(calendarEvent);
                        state.mapStack.peek().getChildren().add(calendarNode);
                        state.mapStack.push(calendarNode);
                        state.rootPrireVo.addManager(UpdatableManagerType.CALENDAR);
                    } else {
                        state.valueTypeStack.pop();
                        state.mapStack.pop();
                    }
                    break;
                case "WifiName":
                    if (xmlReader.isStartTag()) {
                        // A leaf that needs the Android context; it is not pushed.
                        WifiSsidNode wifi = new WifiSsidNode(context);
                        state.mapStack.peek().getChildren().add(wifi);
                    }
                    break;
                case "JSON":
                    if (xmlReader.isStartTag()) {
                        // A leaf that reads one value from a JSON document: path is resolved
                        // against prePath, keyPath is a list that is resolved through text
                        // resources, and default is used as the fallback value. The update
                        // interval uses the same type-plus-count pair as custom sources.
                        String url = readStringAttr(xmlReader, "path", resourceCache, selectedConfig);
                        String defaultValue = readStringAttr(xmlReader, "default", resourceCache, selectedConfig);
                        String[] keyPath = readStringArray(xmlReader, "keyPath", resourceCache, selectedConfig);
                        String intervalType = readStringAttr(xmlReader, "updateIntervalType", resourceCache, selectedConfig);
                        Integer interval = readIntegerAttr(xmlReader, "updateInterval", resourceCache, selectedConfig);
                        TimeRounding updateInterval = TimeRounding.create(intervalType, interval);
                        JsonSourceNode json = new JsonSourceNode(prePath, url, keyPath, defaultValue, updateInterval);

                        state.mapStack.peek().getChildren().add(json);
                    }
                    break;
                // Condition builds a tree for the open ValueSource. And, Or and Switch push, While
                // is a leaf, and On and Off bind to the Switch on top. Every event condition is
                // also registered on the root.
                case "Condition":
                    if (xmlReader.isStartTag()) {
                        // Each Condition starts a new tree rooted at a MainCondition.
                        state.conditionStack = new Stack<Condition>();
                        state.conditionStack.push(new MainCondition());
                    } else {
                        // The tree is handed to the ValueSource at the end tag, so a Condition
                        // must sit inside a ValueSource.
                        state.valueSource.setCondition((MainCondition) state.conditionStack.pop());
                        state.conditionStack = null;
                    }
                    break;
                case "And":
                    if (xmlReader.isStartTag()) {
                        // A child condition of the current top, pushed so the conditions nested in
                        // it become its operands.
                        AllCondition and = new AllCondition();
                        state.conditionStack.peek().addChild(and);
                        state.conditionStack.push(and);
                    } else {
                        state.conditionStack.pop();
                    }
                    break;
                case "Or":
                    if (xmlReader.isStartTag()) {
                        AnyCondition or = new AnyCondition();
                        state.conditionStack.peek().addChild(or);
                        state.conditionStack.push(or);
                    } else {
                        state.conditionStack.pop();
                    }
                    break;
                case "While":
                    if (xmlReader.isStartTag()) {
                        String event = readStringAttr(xmlReader, "event", resourceCache, selectedConfig);

                        WhileEventType eventType = WhileEventType.fromLabel(event);
                        EventCondition startCondition;
                        EventCondition stopCondition;

                        // TOUCHING takes a filter list from the tag's text, resolved through text
                        // resources; other events take no filter.
                        if (eventType == WhileEventType.TOUCHING) {
                            String[] filters = parseStringArray(xmlReader.readText(), resourceCache, selectedConfig);
                            startCondition = new ValueCondition(eventType.startEvent, filters);
                            stopCondition = new ValueCondition(eventType.stopEvent, filters);
                        } else {
                            startCondition = new EventCondition<>(eventType.startEvent, null);
                            stopCondition = new EventCondition<>(eventType.stopEvent, null);
                        }

                        state.rootPrireVo.addCondition(startCondition);
                        state.rootPrireVo.addCondition(stopCondition);

                        // A While becomes a switch that turns on at the start event and off at the
                        // stop event, and is added as a leaf to the current condition.
                        SwitchCondition switchCond = new SwitchCondition();
                        switchCond.bindActivate(startCondition);
                        switchCond.bindDeactivate(stopCondition);

                        Condition parent = state.conditionStack.peek();
                        parent.addChild(switchCond);
                    }
                    break;
                case "Switch":
                    if (xmlReader.isStartTag()) {
                        SwitchCondition switchCond = new SwitchCondition();
                        // Pushed so that nested On and Off tags bind to it.
                        state.conditionStack.peek().addChild(switchCond);
                        state.conditionStack.push(switchCond);
                    } else {
                        state.conditionStack.pop();
                    }
                    break;
                case "On":
                case "Off":
                    if (xmlReader.isStartTag()) {
                        String event = readStringAttr(xmlReader, "event", resourceCache, selectedConfig);

                        SwitchEventType eventType = SwitchEventType.fromLabel(event);
                        EventCondition onCondition;

                        // These four events take a filter list from the tag's text; other events
                        // take none.
                        if (eventType == SwitchEventType.ON_TOUCH_DOWN || eventType == SwitchEventType.ON_TOUCH_UP || eventType == SwitchEventType.ON_STATE_ACTIVATED || eventType == SwitchEventType.ON_STATE_DEACTIVATED) {
                            String[] filters = parseStringArray(xmlReader.readText(), resourceCache, selectedConfig);
                            onCondition = new ValueCondition(eventType, filters);
                        } else {
                            onCondition = new EventCondition<>(eventType, null);
                        }

                        state.rootPrireVo.addCondition(onCondition);

                        // On and Off must be direct children of a Switch. Otherwise the cast
                        // throws ClassCastException, which loadPrireVo does not catch.
                        if (xmlReader.isElement("On")) {
                            ((SwitchCondition) state.conditionStack.peek()).bindActivate(onCondition);
                        } else {
                            ((SwitchCondition) state.conditionStack.peek()).bindDeactivate(onCondition);
                        }
                    }
                    break;

                // Shader pushes a FeatureShaderSource as the base container; groups nest above it
                // and features are added to whichever container is on top.
                case "Shader":
                    if (xmlReader.isStartTag()) {
                        state.featureStack.push(new FeatureShaderSource());
                    } else if (state.featureStack.size() != 1) {
                        throw new IOException("Shader is malformed.");
                    } else {
                        // The program waits in state.shaderProgram until the next batch end tag
                        // binds it, so a Shader is expected inside its batch.
                        state.shaderProgram = (FeatureShaderSource) state.featureStack.pop();
                    }
                    break;
                case "Image":
                    // Only inside a Gallery, whose TextureSequenceFeature is on top of the feature
                    // stack; elsewhere Image is ignored.
                    if (xmlReader.isStartTag() && !state.featureStack.isEmpty() && state.featureStack.peek() instanceof TextureSequenceFeature) {
                        // The texture attribute may name a Texture resource. wrapMode and update
                        // attributes come from the same Image tag.
                        String texturePath = readResolvedString(xmlReader, AttributeType.TEXTURE.label, resourceCache, selectedConfig);
                        if (TextUtils.isEmpty(texturePath) == false) {
                            ((TextureSequenceFeature) state.featureStack.peek()).addTexture(createTexture(prePath, texturePath, xmlReader, resourceCache, selectedConfig));
                        }
                    }
                    break;
                case "Group":
                case "Lightning":
                case "Gallery":
                    // All three are ignored outside a Shader.
                    if (state.featureStack.isEmpty()) {
                        break;
                    }

                    if (xmlReader.isStartTag()) {
                        ApplyMode applyMode = ApplyMode.fromName(readStringAttr(xmlReader, "applyMode", resourceCache, selectedConfig));
                        // clamp defaults to false, and readBooleanAttr returns non-null when given
                        // a non-null default, so the unboxing is safe.
                        boolean normalise = readBooleanAttr(xmlReader, "clamp", resourceCache, selectedConfig, false);

                        FeatureGroup feature;
                        if (xmlReader.isElement("Lightning")) {
                            Float ambient = readFloatAttr(xmlReader, "ambient", resourceCache, selectedConfig);
                            Float diffuse = readFloatAttr(xmlReader, "diffuse", resourceCache, selectedConfig);
                            Float specular = readFloatAttr(xmlReader, "specular", resourceCache, selectedConfig);
                            Float shininess = readFloatAttr(xmlReader, "shininess", resourceCache, selectedConfig);
                            feature = new LightingGroup(applyMode, normalise, ambient, diffuse, specular, shininess);
                        } else if (xmlReader.isElement("Gallery")) {
                            feature = new TextureSequenceFeature(applyMode, normalise);
                            // A Gallery also becomes state.feature, so Attribute tags inside it
                            // target its attributes.
                            state.feature = feature;
                        } else {
                            feature = new FeatureGroup(applyMode, normalise);
                        }

                        state.featureStack.push(feature);
                    } else {
                        // Groups are containers. Closing one pops it and adds it to the container
                        // below, which for the outermost group is the shader source. A closed
                        // Gallery stops being the target of Attribute tags.
                        FeatureGroup feature = (FeatureGroup) state.featureStack.pop();
                        final FeatureContainer parent = state.featureStack.peek();
                        parent.add(feature);
                        if (state.feature == feature) {
                            state.feature = null;
                        }
                    }
                    break;
                case "LightSource":
                    if (xmlReader.isStartTag()) {
                        // Added to both the node tree and the root's renderables. While it is
                        // open, Color and Attribute tags refer to it.
                        state.lightSource = new LightSource();

                        readAttributes(xmlReader, state.lightSource, prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);

                        state.nodeStack.peek().addChild(state.lightSource);
                        state.rootPrireVo.addRenderable(state.lightSource);
                    } else {
                        state.lightSource = null;
                    }
                    break;
                case "Texture":
                case "TextureMask":
                case "NormalMap":
                case "AlphaTransition":
                case "SlideTransition":
                    // Ignored outside a Shader; in the layout, Texture means a shader feature, not
                    // a manifest resource.
                    if (state.featureStack.isEmpty()) {
                        break;
                    }

                    if (xmlReader.isStartTag()) {
                        ApplyMode applyMode = ApplyMode.fromName(readStringAttr(xmlReader, "applyMode", resourceCache, selectedConfig));
                        // One feature is open at a time and features don't nest. NormalMap ignores
                        // applyMode, and SlideTransition also reads a direction.
                        switch (xmlReader.getName()) {
                            case "Texture":
                                state.feature = new TextureFeature(applyMode);
                                break;
                            case "TextureMask":
                                state.feature = new MaskFeature(applyMode);
                                break;
                            case "AlphaTransition":
                                state.feature = new MixFeature(applyMode);
                                break;
                            case "SlideTransition":
                                Direction dir = Direction.fromValue(readStringAttr(xmlReader, "direction", resourceCache, selectedConfig));
                                state.feature = new DirectionalShiftFeature(applyMode, dir);
                                break;
                            default:
                                state.feature = new NormalMapFeature();
                                break;
                        }

                        // texture and texture1 attributes become TextureKeys here, with wrapMode
                        // and update interval read from this tag.
                        readAttributes(xmlReader, state.feature.getAttributes(), prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);
                    } else {
                        // At the end tag, the finished feature is added to the container on top,
                        // either the shader source or an enclosing group.
                        final FeatureContainer parent = state.featureStack.peek();
                        parent.add(state.feature);
                        state.feature = null;
                    }
                    break;
                case "AngleShape":
                    if (state.featureStack.isEmpty()) {
                        break;
                    }

                    if (xmlReader.isStartTag()) {
                        ApplyMode applyMode = ApplyMode.fromName(readStringAttr(xmlReader, "applyMode", resourceCache, selectedConfig));

                        // Its shape parameters come from the same attribute reading used for other
                        // features.
                        state.feature = new ShapeFeature(applyMode);

                        readAttributes(xmlReader, state.feature.getAttributes(), prePath, state.rootPrireVo.getSize()[1], resourceCache, selectedConfig);
                    } else {
                        final FeatureContainer parent = state.featureStack.peek();
                        parent.add(state.feature);
                        state.feature = null;
                    }
                    break;
                case "Gradient":
                    if (state.featureStack.isEmpty()) {
                        break;
                    }

                    if (xmlReader.isStartTag()) {
                        ApplyMode applyMode = ApplyMode.fromName(readStringAttr(xmlReader, "applyMode", resourceCache, selectedConfig));
                        GradientType gradientType = GradientType.fromName(readStringAttr(xmlReader, "type", resourceCache, selectedConfig));
                        // Color stops are added by nested Color tags, which check for an open
                        // GradientFeature; this tag reads no other attributes.
                        state.feature = new GradientFeature(applyMode, gradientType);
                    } else {
                        final FeatureContainer parent = state.featureStack.peek();
                        parent.add(state.feature);
                        state.feature = null;
                    }
                    break;
                case "CustomValueSource":
                    // Only handled inside Resources; elsewhere both its start and end tags are
                    // ignored.
                    if (state.inResources == false) {
                        break;
                    }

                    if (xmlReader.isStartTag()) {
                        String resId = readStringAttr(xmlReader, "resId", resourceCache, selectedConfig);
                        String type = readStringAttr(xmlReader, "type", resourceCache, selectedConfig);
                        String intervalType = readStringAttr(xmlReader, "updateIntervalType", resourceCache, selectedConfig);
                        Integer interval = readIntegerAttr(xmlReader, "updateInterval", resourceCache, selectedConfig);

                        Float minValue = readFloatAttr(xmlReader, "minValue", resourceCache, selectedConfig);
                        Float maxValue = readFloatAttr(xmlReader, "maxValue", resourceCache, selectedConfig);
                        Integer repeatCount = readIntegerAttr(xmlReader, "repeat", resourceCache, selectedConfig);

                        // A missing resId or type logs an error and skips registration, so the
                        // History, Event and Modifier tags inside see a null customSource and are
                        // ignored.
                        if (TextUtils.isEmpty(resId) || TextUtils.isEmpty(type)) {
                            PrireVoLog.error("Custom ValueSource is missing attributes");
                            break;
                        }

                        switch (type) {
                            case "transitionToSource":
                                String valueSourceType = readStringAttr(xmlReader, "source", resourceCache, selectedConfig);
                                Float duration = readFloatAttr(xmlReader, "duration", resourceCache, selectedConfig);
                                Float startValue = readFloatAttr(xmlReader, "start", resourceCache, selectedConfig);
                                Float averageSpeed = readFloatAttr(xmlReader, "averageSpeed", resourceCache, selectedConfig);

                                // Needs a source, a start value, and either a positive duration or
                                // a non-zero averageSpeed.
                                if (TextUtils.isEmpty(valueSourceType) || startValue == null || (duration == null || duration <= 0.0f) && (averageSpeed == null || averageSpeed == 0.0f)) {
                                    throw new IllegalArgumentException("Transition Custom ValueSource is missing attributes");
                                }

                                ValueSourceRequest source = new ValueSourceRequest(valueSourceType, null, null);
                                // Only clockValueSource can be wrapped; any other source throws
                                // UnsupportedOperationException, which loadPrireVo does not catch.
                                switch (source.key) {
                                    case "clockValueSource":
                                        state.customSource = new WrappingValueSource(resId, source, startValue, duration, averageSpeed);
                                        break;
                                    default:
                                        throw new UnsupportedOperationException("Transition to " + valueSourceType + " not supported.");
                                }
                                break;
                            case "randomIntAlwaysNew":
                            case "randomInt":
                                if (TextUtils.isEmpty(resId)) {
                                    throw new MissingAttributeException("CustomValueSource requires a specified resId");
                                }
                                // minValue and maxValue are unboxed, so random sources must give
                                // both, as literals or Number resources; repeat may be absent.
                                state.customSource = RandomSource.create(type, resId, TimeRounding.create(intervalType, interval), minValue.floatValue(), maxValue.floatValue(), repeatCount);
                                break;
                            case "rangeInt":
                            case "rangeFloat":
                                if (TextUtils.isEmpty(resId)) {
                                    throw new MissingAttributeException("CustomValueSource requires a specified resId");
                                }
                                // Range sources also need minValue and maxValue; stepSize and
                                // repeat may be absent.
                                Float stepSize = readFloatAttr(xmlReader, "stepSize", resourceCache, selectedConfig);
                                state.customSource = RangeSource.create(type, resId, minValue.floatValue(), maxValue.floatValue(), TimeRounding.create(intervalType, interval), stepSize, repeatCount);
                                break;
                        }

                        // Registered at the start tag so that nested History, Event and Modifier
                        // tags configure the same object.
                        state.rootPrireVo.addValueSource(state.customSource);
                    } else {
                        state.customSource = null;
                    }
                    break;
                case "History":
                    if (state.customSource == null) {
                        break;
                    }
                    if (xmlReader.isStartTag()) {
                        // With normalized true the text is taken as a normalized value and
                        // converted to the internal scale; otherwise it is the internal value and
                        // the normalized one is derived from it. Both are stored under the
                        // source's descriptor name.
                        boolean normalized = readBooleanAttr(xmlReader, "normalized", resourceCache, selectedConfig, false);
                        // The text is unboxed to a float, so it must be a number or a Number
                        // resource id.
                        float value = readFloat(xmlReader.readText(), resourceCache, selectedConfig);
                        float internalValue = normalized ? state.customSource.toInternal(value) : value;
                        float normalizedValue = normalized ? value : state.customSource.fromInternal(value);
                        state.rootPrireVo.getSampleStore().addSample(state.customSource.getDescriptor().name, internalValue, normalizedValue);
                    }
                    break;
                case "Event":
                    if (state.customSource == null) {
                        break;
                    }

                    if (xmlReader.isStartTag()) {
                        final String customEvent = readStringAttr(xmlReader, "onCustomEvent", resourceCache, selectedConfig);
                        final Float triggerValue = readFloatAttr(xmlReader, "onValue", resourceCache, selectedConfig);

                        // The tag can't carry both onCustomEvent and onValue. The value for the
                        // event comes from the tag's text through the pending handler.
                        if (customEvent != null && triggerValue != null) {
                            throw new IllegalStateException("Cannot create an event with both custom event and trigger value");
                        }

                        nextEntryHandler = new EntryHandler() {
                            @Override
                            public void onValue(AttributeValue value) {
                                if (triggerValue != null) {
                                    state.customSource.handleTrigger(triggerValue, value.join());
                                } else {
                                    state.customSource.handleUnknownEvent(customEvent, value.join());
                                }
                            }

                            @Override
                            public void onEmpty() {
                                // An Event must have a non-blank text body.
                                throw new IllegalStateException("Cannot create an event without a param");
                            }
                        };
                    }
                    break;
                case "Modifier":
                    if (state.customSource == null) {
                        break;
                    }

                    if (xmlReader.isStartTag()) {
                        final String onEvent = readStringAttr(xmlReader, "onEvent", resourceCache, selectedConfig);
                        final String type = readStringAttr(xmlReader, "type", resourceCache, selectedConfig);
                        final String eventParam = readStringAttr(xmlReader, "eventParam", resourceCache, selectedConfig);

                        // onEvent and type are required; eventParam may be absent.
                        if (TextUtils.isEmpty(onEvent) || TextUtils.isEmpty(type)) {
                            throw new IllegalStateException("Cannot create a modifier event without onEvent and type");
                        }

                        final ModifyMode mode = ModifyMode.fromKey(type);
                        // The NEW mode must have an empty body; every other mode needs a body read
                        // as a float.
                        nextEntryHandler = new EntryHandler() {
                            @Override
                            public void onValue(AttributeValue value) {
                                if (mode != ModifyMode.NEW) {
                                    state.customSource.handleModifyEvent(onEvent, eventParam, type, value.asFloat());
                                } else {
                                    throw new IllegalStateException("A modifying event can not combine type " + mode + " and value " + value.join());
                                }
                            }

                            @Override
                            public void onEmpty() {
                                if (mode == ModifyMode.NEW) {
                                    state.customSource.handleModifyEvent(onEvent, eventParam, type, null);
                                } else {
                                    throw new IllegalStateException("A modifying event can not combine type " + mode + " with no value");
                                }
                            }
                        };
                    }
                    break;
                default:
                    // Every layout tag must be listed in this switch; an unknown name stops the
                    // load.
                    throw new IllegalStateException("Cannot handle " + xmlReader.getName());
            }

        }
        // For recursive Insert calls, the caller ignores this value.
        return state.rootPrireVo;
    }

    /**
     * Builds the geometry object for a Text, Number, FrameGrid or Geometry tag from the tag's own
     * attributes. id, align and spacing are shared by all of them; the class depends on the tag
     * name and, for Geometry, on the batch type.
     */
    private static GeometryNode createGeometry(Context context, StructuredReader xmlReader, ParseState state, String prePath, float height, ResourceCache resourceCache, int selectedConfig) throws IOException, XmlPullParserException {

        String pathToGlyphSourceData;
        GeometryNode geometry;
        String id = readStringAttr(xmlReader, "id", resourceCache, selectedConfig);
        Float spacing, initialValue;
        AlignType align = AlignType.fromValue(readStringAttr(xmlReader, "align", resourceCache, selectedConfig));

        spacing = readFloatAttr(xmlReader, "spacing", resourceCache, selectedConfig);
        if (spacing != null) {
            // Spacing is given in layout pixels and divided by the root height. Example: height
            // 1000 and spacing 20 give 0.02.
            spacing /= height;
        }

        switch (xmlReader.getName()) {
            case "Text":
                pathToGlyphSourceData = readStringAttr(xmlReader, "fontSheet", resourceCache, selectedConfig);
                // Font sheets are cached by their path in state.fontSheets, so Text tags naming
                // the same sheet share one FontData.
                FontData glyphs = state.fontSheets.get(pathToGlyphSourceData);
                if (glyphs == null) {
                    // The glyph sheet path is relative to the PrireVo source directory.
                    glyphs = new FontData(prePath + "/" + pathToGlyphSourceData);
                    state.fontSheets.put(pathToGlyphSourceData, glyphs);
                }

                TextAlignType textAlignType = TextAlignType.fromValue(readStringAttr(xmlReader, "textAlign", resourceCache, selectedConfig));

                Float verticalSpacing = readFloatAttr(xmlReader, "verticalSpacing", resourceCache, selectedConfig);
                if (verticalSpacing != null) {
                    // Vertical spacing is scaled by the height in the same way as spacing.
                    verticalSpacing /= height;
                }
                geometry = new TextGeometry(context, id, glyphs, readStringAttr(xmlReader, "value", resourceCache, selectedConfig), spacing, verticalSpacing, align, textAlignType);
                break;
            case "FrameGrid":
                // framesPerRow, frameCount and the INDEX attribute are read as integers and may be
                // Number resource ids.
                geometry = new SpriteSheet(context, id, readIntegerAttr(xmlReader, "framesPerRow", resourceCache, selectedConfig), readIntegerAttr(xmlReader, "frameCount", resourceCache, selectedConfig), readIntegerAttr(xmlReader, AttributeType.INDEX.label, resourceCache, selectedConfig), align);
                break;
            case "Number":
                initialValue = readFloatAttr(xmlReader, "value", resourceCache, selectedConfig);

                geometry = new NumberText(context, id, initialValue, readIntegerAttr(xmlReader, "minIntegerCount", resourceCache, selectedConfig), readIntegerAttr(xmlReader, "decimalCount", resourceCache, selectedConfig), spacing, align);
                break;
            default:
                // Geometry in a LineBatch becomes a LineNode with its thickness; in any other
                // batch it becomes a plain GeometryNode.
                if (state.batch instanceof LineBatch) {
                    Float thickness = readFloatAttr(xmlReader, AttributeType.THICKNESS.label, resourceCache, selectedConfig);
                    geometry = new LineNode(context, id, align, thickness);
                } else {
                    geometry = new GeometryNode<>(context, id, align);
                }
        }

        return geometry;
    }

    /**
     * Reads every AttributeType's label from the tag, so any attribute whose name matches a type
     * lands in the set. A numeric value, literal or Number resource, becomes a FloatAttribute;
     * otherwise non-empty text, resolved through text resources, becomes a StringAttribute; absent
     * attributes add nothing.
     */
    private static void readAttributes(StructuredReader xmlReader, AttributeSet attributes, String prePath, float height, ResourceCache resourceCache, int selectedConfig) {
        for (AttributeType type : AttributeType.values()) {
            // texture and texture1 are read as paths, resolved through Texture resources, and
            // turned into TextureKeys with the tag's wrapMode and update attributes.
            if (type == AttributeType.TEXTURE || type == AttributeType.TEXTURE1) {
                String texture = readResolvedString(xmlReader, type == AttributeType.TEXTURE ? "texture" : "texture1", resourceCache, selectedConfig);
                if (!TextUtils.isEmpty(texture)) {
                    TextureAttribute texReference = new TextureAttribute(type, createTexture(prePath, texture, xmlReader, resourceCache, selectedConfig));
                    attributes.putTexture(texReference);
                }

                continue;
            }

            AttributeValue val = xmlReader.getAttribute(type.label);

            //Try to read as number.
            Float f = readFloat(val, resourceCache, selectedConfig);
            if (f != null) {
                switch (type) {
                    case X:
                    case Y:
                    case Z:
                    case THICKNESS:
                    // Positional types are divided by height. Example: with a root height of 1000,
                    // x="250" is stored as 0.25.
                    case MAX_TEXT_WIDTH:
                        // Pixel values are scaled by the layout height.
                        f = f / height;
                        break;
                }
                FloatAttribute attribute = new FloatAttribute(type, f);
                attributes.putFloat(attribute);
            } else {
                String value = readStringValue(val, resourceCache, selectedConfig);
                if (TextUtils.isEmpty(value) == false) {
                    StringAttribute strAtt = new StringAttribute(type, value);
                    attributes.putString(strAtt);
                }
            }
        }
    }

    /**
     * Builds the transformer for a ValueSource tag around the attribute chosen by Attribute. type
     * is required: switching on a null string throws NullPointerException, which fails the load.
     * The normalized attribute becomes the inheritSource flag, and history and sourceMod may be
     * absent.
     */
    private static ValueTransformer createValueSource(StructuredReader xmlReader, Attribute attribute, ResourceCache resourceCache, int selectedConfig, PrireVoData rootPrireVoData) {
        String valueSourceType = readStringAttr(xmlReader, "type", resourceCache, selectedConfig);
        String valueSourceParam = readStringAttr(xmlReader, "param", resourceCache, selectedConfig);
        Mode mode = Mode.fromLabel(readStringAttr(xmlReader, "mode", resourceCache, selectedConfig));
        ValueType valueType = ValueType.fromLabel(readStringAttr(xmlReader, "valueType", resourceCache, selectedConfig));
        boolean inheritSource = readBooleanAttr(xmlReader, "normalized", resourceCache, selectedConfig, false);
        Integer history = readIntegerAttr(xmlReader, "history", resourceCache, selectedConfig);
        Double sourceMod = readDoubleAttr(xmlReader, "sourceMod", resourceCache, selectedConfig);
        String id = readStringAttr(xmlReader, "id", resourceCache, selectedConfig);
        ValueSourceRequest source;

        switch (valueSourceType) {
            case "custom": {
                String res = readStringAttr(xmlReader, "resSrc", resourceCache, selectedConfig);
                if (TextUtils.isEmpty(res)) {
                    throw new IllegalArgumentException("CustomValueSource has no resId.");
                }
                // Custom sources are looked up by resSrc, the resId given to a CustomValueSource
                // in Resources.
                source = new ValueSourceRequest("custom", res, valueSourceParam);
                break;
            }
            case "calendarEventsToday": {
                // A calendar source registers the calendar manager on the root, in the same way a
                // CalendarEvent map node does.
                rootPrireVoData.addManager(UpdatableManagerType.CALENDAR);
                source = new ValueSourceRequest(valueSourceType, null, valueSourceParam);
                break;
            }
            case "animation": {
                ValueSourceRequest animationSource = new ValueSourceRequest(valueSourceType, null, valueSourceParam);
                Integer repeatCount = readIntegerAttr(xmlReader, "repeat", resourceCache, selectedConfig);
                AnimationAttribute anim = new AnimationAttribute<>(attribute, animationSource, mode, valueType, repeatCount, inheritSource, history, id);

                // An animation needs exactly one of duration or averageSpeed. A duration of zero
                // and an averageSpeed of zero are both rejected. Example: duration="60" sets a
                // period of 60, while averageSpeed="0.5" sets a time scale of 0.5.
                Integer ticks = readIntegerAttr(xmlReader, "duration", resourceCache, selectedConfig);
                Float speed = readFloatAttr(xmlReader, "averageSpeed", resourceCache, selectedConfig);
                if (ticks != null) {
                    if (speed != null) {
                        throw new IllegalArgumentException("Can not set duration and speed for an animation");
                    }
                    if (ticks == 0) {
                        throw new IllegalArgumentException("Can not set duration to 0 in an animation");
                    }
                    anim.setPeriod(ticks.intValue());
                } else if (speed == null) {
                    throw new IllegalArgumentException("No duration or speed specified for animation");
                } else if (speed == 0) {
                    throw new IllegalArgumentException("Average speed must be non zero");
                } else {
                    anim.setTimeScale(speed.floatValue());
                }
                // Animations return here and never use sourceMod; every other type reaches the
                // plain ValueTransformer below.
                return anim;
            }
            default: {
                source = new ValueSourceRequest(valueSourceType, null, valueSourceParam);
                break;
            }
        }

        return new ValueTransformer<>(attribute, source, mode, valueType, inheritSource, sourceMod, history);
    }


    /**
     * wrapMode and the update interval are read from the same tag as the path, so each
     * texture-bearing tag sets its own wrapping and refresh.
     */
    private static TextureKey createTexture(String prePath, String path, StructuredReader xmlReader, ResourceCache resourceCache, int selectedConfig) {
        TextureWrapMode wrapMode = TextureWrapMode.fromName(readStringAttr(xmlReader, "wrapMode", resourceCache, selectedConfig));
        String intervalType = readStringAttr(xmlReader, "updateIntervalType", resourceCache, selectedConfig);
        Integer interval = readIntegerAttr(xmlReader, "updateInterval", resourceCache, selectedConfig);
        TimeRounding updateInterval = TimeRounding.create(intervalType, interval);
        return new TextureKey(prePath, path, wrapMode, updateInterval);
    }

    private static Float readFloatAttr(StructuredReader xmlReader, String id, ResourceCache resourceCache, int selectedConfig) {
        AttributeValue value = xmlReader.getAttribute(id);
        return readFloat(value, resourceCache, selectedConfig);
    }

    /**
     * A literal number wins; otherwise the raw text is looked up as a Number resource and narrowed
     * to float. Example: "12.5" gives 12.5f, and a resource id whose number is 3.0 gives 3.0f. An
     * unknown id, or a null cache, gives null.
     */
    private static Float readFloat(AttributeValue value, ResourceCache resourceCache, int selectedConfig) {
        if (value == null) {
            return null;
        }
        Float result = value.asFloat();
        if (result != null) {
            return result;
        }

        if (resourceCache != null) {
            Double resourceNum = resourceCache.getNumber(value.join(), selectedConfig);
            if (resourceNum != null) {
                result = (float) ((double) resourceNum);
            }
        }
        return result;
    }

    private static Double readDoubleAttr(StructuredReader xmlReader, String id, ResourceCache resourceCache, int selectedConfig) {
        AttributeValue value = xmlReader.getAttribute(id);
        return readDouble(value, resourceCache, selectedConfig);
    }

    /**
     * Same lookup as readFloat, but the resource number is returned as a double with no narrowing.
     */
    private static Double readDouble(AttributeValue value, ResourceCache resourceCache, int selectedConfig) {
        if (value == null) {
            return null;
        }
        Double result = value.asDouble();
        if (result != null) {
            return result;
        }

        if (resourceCache != null) {
            result = resourceCache.getNumber(value.join(), selectedConfig);
        }
        return result;
    }

    private static Integer readIntegerAttr(StructuredReader xmlReader, String id, ResourceCache resourceCache, int selectedConfig) {
        AttributeValue val = xmlReader.getAttribute(id);
        return readInteger(val, resourceCache, selectedConfig);
    }

    /**
     * A literal integer wins; a Number resource is truncated toward zero by the cast. Example: 2.9
     * gives 2 and -2.9 gives -2.
     */
    private static Integer readInteger(AttributeValue value, ResourceCache resourceCache, int selectedConfig) {
        if (value == null) {
            return null;
        }
        Integer result = value.asInteger();
        if (result != null) {
            return result;
        }
        if (resourceCache == null) {
            return null;
        }
        Double dresult = resourceCache.getNumber(value.join(), selectedConfig);
        return dresult == null ? null : (int) (double) dresult;
    }

    private static Boolean readBooleanAttr(StructuredReader xmlReader, String id, ResourceCache resourceCache, int selectedConfig, Boolean emptyValue) {
        return readBooleanValue(xmlReader.getAttribute(id), resourceCache, selectedConfig, emptyValue);
    }

    /**
     * The fallback is returned when the attribute is absent, when the cache is null, or when the
     * text is neither a literal boolean nor a Boolean resource id. Example: with an emptyValue of
     * true, a missing clearTarget gives true.
     */
    private static Boolean readBooleanValue(AttributeValue value, ResourceCache resourceCache, int selectedConfig, Boolean emptyValue) {
        if (value == null) {
            return emptyValue;
        }

        Boolean result = value.asBoolean();
        if (result != null) {
            return result;
        }

        if (resourceCache == null) {
            return emptyValue;
        }
        result = resourceCache.getBoolean(value.join(), selectedConfig);
        return result == null ? emptyValue : result;
    }

    private static String readStringAttr(StructuredReader xmlReader, String id, ResourceCache resourceCache, int selectedConfig) {
        AttributeValue val = xmlReader.getAttribute(id);
        return readStringValue(val, resourceCache, selectedConfig);
    }

    /**
     * Empty text gives null. A non-empty Text resource found under the literal replaces it;
     * otherwise the literal is returned. A literal that happens to equal a text resource id is
     * therefore replaced by that resource.
     */
    private static String readStringValue(AttributeValue value, ResourceCache resourceCache, int selectedConfig) {
        if (value == null) {
            return null;
        }
        String result = value.join();
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        if (resourceCache == null) {
            return result;
        }
        String sresult = resourceCache.getText(result, selectedConfig);
        if (TextUtils.isEmpty(sresult) == false) {
            result = sresult;
        }
        return result;
    }

    private static String[] readStringArray(StructuredReader xmlReader, String id, ResourceCache resourceCache, int selectedConfig) {
        AttributeValue val = xmlReader.getAttribute(id);
        return parseStringArray(val, resourceCache, selectedConfig);
    }

    /**
     * Like readStringValue, but it looks the text up among Texture resources, so texture
     * attributes can name a Texture entry from the manifest.
     */
    private static String readResolvedString(StructuredReader xmlReader, String id, ResourceCache resourceCache, int selectedConfig) {
        AttributeValue value = xmlReader.getAttribute(id);
        if (value == null || TextUtils.isEmpty(value.join())) {
            return null;
        }

        if (resourceCache != null) {
            String resolved = resourceCache.getTexture(value.join(), selectedConfig);
            if (TextUtils.isEmpty(resolved) == false) {
                return resolved;
            }
        }
        return value.join();
    }

    /**
     * Resolves in two stages: first the whole text as a Text resource, then each parsed element on
     * its own. Only null is checked here, so an empty resolved text still replaces the input,
     * unlike in readStringValue.
     */
    private static String[] parseStringArray(AttributeValue value, ResourceCache resourceCache, int selectedConfig) {
        if (value == null) {
            return null;
        }

        String str = value.join();
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        if (resourceCache != null) {
            String resStr = resourceCache.getText(str, selectedConfig);
            if (resStr != null) {
                str = resStr;
            }
        }

        // AttributeValue.parse splits the possibly resolved text into the values returned by
        // getValues; the array is then changed in place.
        AttributeValue val = AttributeValue.parse(str);
        String[] vals = val.getValues();
        if (resourceCache != null) {
            for (int i = 0; i < vals.length; i++) {
                String t = vals[i];
                String resStr = resourceCache.getText(t, selectedConfig);
                if (resStr != null) {
                    vals[i] = resStr;
                }
            }
        }
        return vals;
    }

    /**
     * Used when a ValueSource has no Map: one entry at source 0 holding an IdentityNode, so the
     * output is the source value itself. It works only for numeric attributes; text and texture
     * attributes throw UnsupportedOperationException, which loadPrireVo does not catch. It also
     * leaves state.mapEntry pointing at the new entry.
     */
    private static void addDefaultValueMap(ValueTransformer valueSource, ParseState state) {
        if (state.valueTypeStack.peek() != ParseValueType.NUMBER) {
            throw new UnsupportedOperationException("Only when value is of type Number can default ValueMaps be used.");
        }
        ValueMap<Double, Float> defaultMap = new InterpolatedValueMap(InterpolationType.fromValue(null), null);

        state.mapEntry = new ScaledDoubleMap(0.0);
        state.mapEntry.getChildren().add(new IdentityNode());
        defaultMap.addNode(state.mapEntry);
        valueSource.setValueMap(defaultMap);
    }

    /**
     * Makes the transformer run only while the PrireVo is shown. Both listeners are also
     * registered on the root so they receive events.
     */
    private static void addDefaultVisibilityCondition(PrireVoData prireVoData, ValueTransformer valueSource) {
        EventCondition visibilityListener = new EventCondition<>(SwitchEventType.ON_PRIREVO_VISIBLE, null);
        EventCondition hiddenListener = new EventCondition<>(SwitchEventType.ON_PRIREVO_HIDDEN, null);
        prireVoData.addCondition(visibilityListener);
        prireVoData.addCondition(hiddenListener);
        // Turns on when the visible event fires and off when the hidden event fires, wrapped in a
        // MainCondition in the same way as a parsed Condition tag.
        SwitchCondition hideCondition = new SwitchCondition();
        hideCondition.bindActivate(visibilityListener);
        hideCondition.bindDeactivate(hiddenListener);

        MainCondition condition = new MainCondition();
        condition.addChild(hideCondition);

        valueSource.setCondition(condition);
    }

    /**
     * Holds everything that spans more than one event of the layout pass. Maps hold named
     * resources for later lookups, stacks follow nesting, and the single fields hold the one
     * object of each kind that is open now, so nested tags of the same kind overwrite each other.
     */
    private static class ParseState {
        ParticleEffect particleSystem;
        ParticleEmitter emitter;
        boolean inResources = false;
        /**
         * Colors defined in Resources, looked up by a later Color tag's resSrc.
         */
        final Map<String, ColorAttributeSet> colorResources = new HashMap<>();
        final Map<String, FontData> fontSheets = new HashMap<>();
        /**
         * Templates by resId. They must be defined before any Insert that names them, because the
         * pass never looks ahead.
         */
        final Map<String, TemplateReader> templates = new HashMap<>();
        /**
         * The root composite sits at the bottom; Node and FrameBuffer-as-EffectNode push and pop
         * above it.
         */
        final Stack<CompositeNode> nodeStack = new Stack<>();
        PrireVoData rootPrireVo = null;
        GeometryBatch batch = null;
        FeatureShaderSource shaderProgram = null;
        /**
         * Bottom is the open Shader's source, with groups above it; the Shader end tag requires
         * exactly one element left.
         */
        final Stack<FeatureContainer> featureStack = new Stack<>();
        /**
         * The feature that Attribute and Color tags target, set by feature tags and by Gallery.
         */
        Feature feature = null;
        EffectChain postProcess = null;
        ShaderEffect pass = null;
        GeometryNode geometry = null;
        Volume volume = null;
        Scatterer geometryCloner = null;
        ColorAttributeSet color = null;
        StateMachine stateGroup = null;
        /**
         * Pushed by Attribute, ToString and CalendarEvent and popped at their end tags; Map, Entry
         * and Value read its top.
         */
        Stack<ParseValueType> valueTypeStack = new Stack<>();
        Attribute attribute = null;
        TextureAttribute textureAttribute = null;
        ValueTransformer valueSource = null;
        ValueMap valueMap = null;
        MapNode mapEntry = null;
        /**
         * Created fresh by each Entry. The bottom holds the entry's MapNode and the operator tags
         * push above it.
         */
        Stack<ExpressionNode> mapStack = null;
        /**
         * Created by each Condition with a MainCondition at the bottom and cleared at its end.
         */
        Stack<Condition> conditionStack = null;
        CustomValueSource customSource = null;
        LightSource lightSource = null;
        /**
         * Filled by FrameBuffer tags inside Resources and read by later FrameBuffer tags, both as
         * effect targets and inside PostProcess.
         */
        Map<String, FrameBuffer> frameBuffers = new HashMap<>();
    }

    /**
     * For each handler, exactly one method is called, at the next event of the layout pass:
     * onValue for non-blank text, onEmpty otherwise.
     */
    private interface EntryHandler {
        void onValue(AttributeValue value);
        void onEmpty();
    }

    /**
     * The kind of value the open Attribute carries, which decides how maps and entry bodies are
     * built.
     */
    private enum ParseValueType {
        NUMBER,
        TEXT,
        TEXTURE
    }

    /**
     * Unchecked, and not among the exceptions loadPrireVo catches, so it reaches the caller.
     */
    private static class MissingAttributeException extends RuntimeException {
        MissingAttributeException(String details) {
            super(details);
        }
    }
}
