/*
 * Checks how PrireVoLoader turns a written package into scene data. writePackage encodes plain
 * manifest and layout XML with PackageWriter into the engine's source directory for an id.
 * loadManifest reads that manifest into a ResourceCache, and loadPrireVo builds a PrireVoData for
 * one configuration mask. Tests then inspect the transformers, value sources, state machines and
 * event conditions it produced, while pick attaches the scene to fresh texture and shader managers
 * to hit-test node positions. A few checks reach private fields through ReflectionHelpers.
 */
package se.prirevo.engine.prirevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import backend.PackageWriter;
import se.prirevo.engine.gfx.RecordingGLES20;
import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.GeometryNode;
import se.prirevo.engine.gfx.geometry.PendingLoader;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.AnimationAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.ValueTransformer;
import se.prirevo.engine.gfx.shader.ShaderManager;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.cache.ResourceCache;
import se.prirevo.engine.prirevo.resources.ConfigSetting;
import se.prirevo.engine.prirevo.resources.ConfigSettingSet;
import se.prirevo.engine.utils.Vector2f;

/**
 * The loader reads a wallpaper package as the engine finds it on disk: files/prirevo/ID/src with
 * an encrypted manifest and layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingGLES20.class)
public class PrireVoLoaderTest {
    /**
     * Holds each test's plain source folders; the packaged output goes to AssetUnpacker's source
     * directory instead.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * size differs by orientation (0.5 in portrait, 0.25 in landscape), so tests can tell which
     * configuration a load used; showSun's "yes" is expected to read as Boolean.TRUE.
     */
    private static final String MANIFEST = "<Manifest version=\"3\" minEngineVersion=\"1\">"
            + "<PrireVo><Value>layout.xml</Value></PrireVo>"
            + "<Number resId=\"size\"><Value config=\"portrait\">0.5</Value><Value config=\"landscape\">0.25</Value></Number>"
            + "<Text resId=\"greeting\"><Value>hello</Value></Text>"
            + "<Boolean resId=\"showSun\"><Value>yes</Value></Boolean>"
            + "</Manifest>";

    /**
     * The layout is 1000 wide and 2000 high. box takes its scale from the manifest resource size
     * and carries two transformers. sun sits at x 2000 behind the showSun condition and moon at x
     * -2000 behind the night configuration, each with one transformer.
     */
    private static final String LAYOUT = "<PrireVo width=\"1000\" height=\"2000\">"
            + "<Resources>"
            + "<CustomValueSource resId=\"counter\" type=\"rangeInt\" minValue=\"0\" maxValue=\"9\" updateIntervalType=\"duration\" updateInterval=\"1000\"/>"
            + "</Resources>"
            + "<QuadBatch>"
            + "<Geometry id=\"box\" scale=\"size\">"
            + "<Color red=\"1\" green=\"0\" blue=\"0\" alpha=\"1\"/>"
            + "<Attribute type=\"scale\"><ValueSource type=\"custom\" resSrc=\"counter\"/></Attribute>"
            + "<Attribute type=\"rotation\"><ValueSource type=\"animation\" duration=\"2000\">"
            + "<Map><Entry onSource=\"0\">0</Entry><Entry onSource=\"2000\">360</Entry></Map>"
            + "</ValueSource></Attribute>"
            + "</Geometry>"
            + "<Filter condition=\"showSun\"><Geometry id=\"sun\" x=\"2000\">"
            + "<Attribute type=\"x\"><ValueSource type=\"battery\"/></Attribute></Geometry></Filter>"
            + "<Filter config=\"night\"><Geometry id=\"moon\" x=\"-2000\">"
            + "<Attribute type=\"x\"><ValueSource type=\"moonPhase\"/></Attribute></Geometry></Filter>"
            + "</QuadBatch>"
            + "<StateGroup cycleOn=\"onDown\" ids=\"box\"><State resId=\"a\"/><State resId=\"b\"/></StateGroup>"
            + "</PrireVo>";

    @Test
    public void loadsManifestAndLayoutIntoScene() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        writePackage(context, "test", MANIFEST, LAYOUT);
        // Masks are built from ConfigSetting values through mask, one per combination of
        // orientation and time of day.
        int portraitDay = mask(ConfigSetting.PORTRAIT, ConfigSetting.DAY);
        int landscapeNight = mask(ConfigSetting.LANDSCAPE, ConfigSetting.NIGHT);

        ResourceCache manifest = PrireVoLoader.loadManifest(context, "test");

        assertEquals("layout.xml", manifest.getPrirevo(portraitDay));
        assertEquals(0.5, manifest.getNumber("size", portraitDay), 0);
        assertEquals(0.25, manifest.getNumber("size", landscapeNight), 0);
        assertEquals("hello", manifest.getText("greeting", portraitDay));
        assertEquals(Boolean.TRUE, manifest.getBoolean("showSun", portraitDay));

        // Transformers come in document order: box's scale, box's rotation animation, then sun's
        // battery; moon is filtered out for day.
        PrireVoData day = PrireVoLoader.loadPrireVo(context, "test", manifest, portraitDay);

        assertNotNull(day);
        assertTrue(Arrays.equals(new float[]{1000, 2000}, day.getSize()));
        assertEquals(1, day.getValueSources().size());
        assertEquals(1, day.getStateMachines().size());
        // box: scale from the custom source and an animated rotation; sun: kept by its condition.
        assertEquals(3, day.getTransformers().size());
        ValueTransformer scale = day.getTransformers().get(0);
        assertEquals(AttributeType.SCALE, scale.getAttribute().type);
        // The scale attribute already holds the portrait size 0.5 from the manifest, before any
        // frame runs.
        assertEquals(0.5f, (Float) scale.getAttribute().getOutput(), 0);
        assertTrue(day.getTransformers().get(1) instanceof AnimationAttribute);
        assertEquals("battery", day.getTransformers().get(2).getValueSource().name);

        // At night in landscape the moon joins, and the box takes the landscape size.
        PrireVoData night = PrireVoLoader.loadPrireVo(context, "test", manifest, landscapeNight);

        // Night keeps everything and appends moon's transformer as the fourth, at index 3; box's
        // scale now reads the landscape 0.25.
        assertEquals(4, night.getTransformers().size());
        assertEquals(0.25f, (Float) night.getTransformers().get(0).getAttribute().getOutput(), 0);
        assertEquals("moonPhase", night.getTransformers().get(3).getValueSource().name);
        assertTrue(day.hasFlag(landscapeNight));

        // The batch holds its nodes at their layout positions (x in layout heights).
        assertEquals("box", pick(day, 0f));
        assertEquals("sun", pick(day, 1f));
        assertNull(pick(day, -1f));
        assertEquals("moon", pick(night, -1f));
    }

    /** Attaches the scene to the GPU managers as the holder does and hit-tests a point. */
    private static String pick(PrireVoData scene, float x) {
        TextureManager textures = new TextureManager();
        ShaderManager shaders = new ShaderManager(textures);
        // The render context takes the layout height, getSize()[1], which is the unit that pick's
        // x is measured in.
        scene.getOwner().setRenderContext(new RenderContext(shaders, textures, new PendingLoader(), scene.getSize()[1]));
        // compileNext is called until it returns true, so every shader is compiled before any node
        // is picked.
        while (!shaders.compileNext()) {
        }
        GeometryNode node = scene.getOwner().pickNode(new Vector2f(x, 0f));
        return node == null ? null : node.getName();
    }

    @Test
    public void rejectsMissingAndInvalidPackages() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // An id with no written package gives a null manifest.
        assertNull(PrireVoLoader.loadManifest(context, "absent"));

        // The manifest is valid but the layout holds an element the loader does not know, so
        // loadPrireVo is expected to return null.
        writePackage(context, "broken", MANIFEST, "<PrireVo width=\"10\" height=\"10\"><Unknown/></PrireVo>");
        ResourceCache manifest = PrireVoLoader.loadManifest(context, "broken");
        assertNull(PrireVoLoader.loadPrireVo(context, "broken", manifest, mask(ConfigSetting.PORTRAIT)));
    }

    @Test
    public void readsNumberResourcesWhoseNamesHoldDigits() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // width="width1" and scale="size2" are resource names ending in digits and must resolve to
        // the Number resources 1000 and 0.5.
        writePackage(context, "digits", "<Manifest version=\"3\" minEngineVersion=\"1\"><PrireVo><Value>layout.xml</Value></PrireVo>"
                + "<Number resId=\"width1\"><Value>1000</Value></Number><Number resId=\"size2\"><Value>0.5</Value></Number></Manifest>",
                "<PrireVo width=\"width1\" height=\"2000\"><QuadBatch><Geometry id=\"box\" scale=\"size2\"/></QuadBatch></PrireVo>");

        PrireVoData scene = load(context, "digits");

        assertTrue(Arrays.equals(new float[]{1000, 2000}, scene.getSize()));
        assertEquals("box", pick(scene, 0f));
        // Picks at the origin again to read the resolved scale 0.5 from the node itself.
        assertEquals(0.5f, scene.getOwner().pickNode(new Vector2f(0f, 0f)).getFloat(AttributeType.SCALE).getOutput(), 0);
    }

    @Test
    public void transitionSourceIsRegisteredOnce() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        writePackage(context, "transition", MANIFEST, "<PrireVo width=\"1000\" height=\"2000\"><Resources>"
                + "<CustomValueSource resId=\"minutes\" type=\"transitionToSource\" source=\"minuteOfHour\" start=\"0\" duration=\"1000\"/>"
                + "</Resources></PrireVo>");

        // A transitionToSource naming minuteOfHour as its source still gives exactly one entry in
        // getValueSources.
        assertEquals(1, load(context, "transition").getValueSources().size());
    }

    @Test
    public void attributeAfterGalleryGoesToItsGeometry() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        writePackage(context, "gallery", MANIFEST, "<PrireVo width=\"1000\" height=\"2000\"><QuadBatch>"
                + "<Shader><Gallery applyMode=\"multiply\"></Gallery></Shader>"
                + "<Geometry id=\"box\"><Attribute type=\"x\"><ValueSource type=\"battery\"/></Attribute></Geometry>"
                + "</QuadBatch></PrireVo>");

        PrireVoData scene = load(context, "gallery");

        // Reaches the first batch in the owner's private overlays list, then the head of its
        // private pendingNodes queue, which is box.
        Object batch = ((List<?>) ReflectionHelpers.getField(scene.getOwner(), "overlays")).get(0);
        GeometryNode box = (GeometryNode) ((Queue<?>) ReflectionHelpers.getField(batch, "pendingNodes")).peek();
        // The x attribute that follows a Shader holding a Gallery must bind to box's own X
        // attribute, the same object the scene's only transformer drives.
        assertSame(box.getFloat(AttributeType.X), scene.getTransformers().get(0).getAttribute());
    }

    @Test
    public void templateReplaysNodesAfterText() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The text "label" between the template's two Geometry elements must not stop b from being
        // inserted after a.
        writePackage(context, "template", MANIFEST, "<PrireVo width=\"1000\" height=\"2000\"><Resources>"
                + "<Template resId=\"pair\"><Geometry id=\"a\"/>label<Geometry id=\"b\" x=\"2000\"/></Template>"
                + "</Resources><QuadBatch><Insert templateSrc=\"pair\"/></QuadBatch></PrireVo>");

        PrireVoData scene = load(context, "template");

        // a sits at x 0 and b at x 2000, which is 1 in layout heights.
        assertEquals("a", pick(scene, 0f));
        assertEquals("b", pick(scene, 1f));
    }

    @Test
    public void templateReadsTheTextOfAnElement() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        writePackage(context, "pressed", MANIFEST, "<PrireVo width=\"1000\" height=\"2000\"><Resources>"
                + "<Template resId=\"button\"><Geometry id=\"a\"><Attribute type=\"x\"><ValueSource type=\"battery\">"
                + "<Condition><Switch><On event=\"onDown\">a</On></Switch></Condition></ValueSource></Attribute></Geometry></Template>"
                + "</Resources><QuadBatch><Insert templateSrc=\"button\"/></QuadBatch></PrireVo>");

        // The On element's text "a" becomes the condition's id list, checked through its private
        // value field.
        Object onDown = load(context, "pressed").getEventConditions().get(0);

        assertArrayEquals(new String[]{"a"}, ReflectionHelpers.getField(onDown, "value"));
    }

    private static PrireVoData load(Application context, String id) {
        // Loads with the portrait mask only.
        ResourceCache manifest = PrireVoLoader.loadManifest(context, id);
        return PrireVoLoader.loadPrireVo(context, id, manifest, mask(ConfigSetting.PORTRAIT));
    }

    private static int mask(ConfigSetting... settings) {
        ConfigSettingSet set = new ConfigSettingSet();
        // The settings are added between edit and commitChanges, and the mask is read only after
        // the commit.
        set.edit();
        for (ConfigSetting setting : settings) {
            set.add(setting);
        }
        set.commitChanges();
        return set.getMask();
    }

    /** Writes the package from plain sources with the package writer, where the engine finds it. */
    private void writePackage(Application context, String id, String manifest, String layout) throws IOException {
        File sources = folder.newFolder(id);
        Files.write(new File(sources, "manifest.xml").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sources, "layout.xml").toPath(), layout.getBytes(StandardCharsets.UTF_8));
        // PackageWriter encodes the plain files into the directory AssetUnpacker reports for this
        // id, where loadManifest and loadPrireVo read them.
        PackageWriter.writeDir(sources, AssetUnpacker.getSourceDir(context, id));
    }
}
