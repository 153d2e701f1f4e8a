/*
 * Exercises the engine's scene types with GL replaced by RecordingGLES20, so tests check recorded
 * call lines, computed positions, GLSL text and attribute outputs instead of pixels. quad makes a
 * centred quad node at an x, and build puts nodes in a batch bound to a feature shader source and
 * compiles once. draw renders and then draws a node under an identity matrix inside a 200×100
 * scissor. The texture manager, shader manager and mesh loader are shared by all helpers through
 * one RenderContext per test instance, and the recorded calls are cleared before each test.
 */
package se.prirevo.engine.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.opengl.Matrix;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import javax.imageio.ImageIO;

import backend.PackageWriter;
import se.prirevo.engine.gfx.effects.BlurEffect;
import se.prirevo.engine.gfx.effects.EffectChain;
import se.prirevo.engine.gfx.effects.MultiplyEffect;
import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.gfx.geometry.GeometryBatch;
import se.prirevo.engine.gfx.geometry.GeometryNode;
import se.prirevo.engine.gfx.geometry.InvalidationListener;
import se.prirevo.engine.gfx.geometry.NumberText;
import se.prirevo.engine.gfx.geometry.PendingLoader;
import se.prirevo.engine.gfx.geometry.SpriteSheet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.Mode;
import se.prirevo.engine.gfx.geometry.text.FontData;
import se.prirevo.engine.gfx.geometry.text.TextAlignType;
import se.prirevo.engine.gfx.geometry.text.TextGeometry;
import se.prirevo.engine.gfx.particles.NativeParticleSystem;
import se.prirevo.engine.gfx.particles.ParticleEffect;
import se.prirevo.engine.gfx.geometry.volume.AlignType;
import se.prirevo.engine.gfx.geometry.volume.Quad;
import se.prirevo.engine.gfx.geometry.volume.Vertex;
import se.prirevo.engine.gfx.geometry.volume.Volume;
import se.prirevo.engine.gfx.shader.ShaderManager;
import se.prirevo.engine.gfx.shader.descriptor.feature.ApplyMode;
import se.prirevo.engine.gfx.shader.descriptor.feature.ColorFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.FeatureGroup;
import se.prirevo.engine.gfx.shader.descriptor.feature.TextureSequenceFeature;
import se.prirevo.engine.gfx.shader.descriptor.feature.blend.MixFeature;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.gfx.shader.program.FeatureShaderSource;
import se.prirevo.engine.gfx.texture.TextureKey;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.gfx.texture.TextureWrapMode;
import se.prirevo.engine.prirevo.CompositeNode;
import se.prirevo.engine.prirevo.RenderStack;
import se.prirevo.engine.utils.Direction;
import se.prirevo.engine.utils.Vector2f;
import se.prirevo.engine.utils.Vector3f;

/**
 * The scene's jobs under Robolectric, where GL only records: batches, text, shaders, hit testing
 * and the effect chain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingGLES20.class)
public class SceneRenderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TextureManager textures = new TextureManager();
    private final ShaderManager shaders = new ShaderManager(textures);
    private final PendingLoader meshes = new PendingLoader();
    /**
     * One context ties the shared shaders, textures and mesh loader together; batches and effect
     * nodes get it through setRenderContext.
     */
    private final RenderContext context = new RenderContext(shaders, textures, meshes, 1f);

    @Before
    public void clearCalls() {
        RecordingGLES20.calls.clear();
    }

    @Test
    public void batchBuildsVertexAndIndexBuffersFromItsNodes() {
        GeometryBatch<GeometryNode> batch = build(new FeatureShaderSource(), quad("a", 0f));
        draw(batch);
        // One quad gives two triangles over its four vertices, 0-1-2 and 0-2-3.
        assertArrayEquals(new short[]{0, 1, 2, 0, 2, 3}, RecordingGLES20.lastIndices);

        // A node added after the build gets indices after the first node's four vertices.
        GeometryNode second = quad("b", 2f);
        batch.addOrQueueNode(second);
        draw(batch);
        // The second quad's triangles reuse the pattern shifted by 4, the first node's vertex
        // count.
        assertArrayEquals(new short[]{0, 1, 2, 0, 2, 3, 4, 5, 6, 4, 6, 7}, RecordingGLES20.lastIndices);
        // Positions differ by exactly the X of 2 set on the second quad.
        assertEquals(2f, second.getPositions()[0] - quad("c", 0f).getPositions()[0], 1e-5f);
    }

    @Test
    public void batchDrawsItsNodesAfterItsShaderIsBoundAgain() {
        GeometryBatch<GeometryNode> batch = build(new FeatureShaderSource(), quad("a", 0f));
        // Binding a new source and context means the batch needs one more compile step before it
        // can draw.
        batch.setShaderBinding(new FeatureShaderSource());
        batch.setRenderContext(context);
        shaders.compileNext();
        draw(batch);
        assertArrayEquals(new short[]{0, 1, 2, 0, 2, 3}, RecordingGLES20.lastIndices);
    }

    @Test
    public void volumeAnchorsAtItsAlignedCornerAndTellsItsOwnerOfABaseScale() {
        GeometryNode<Volume<Vertex>> node = new GeometryNode<>(RuntimeEnvironment.getApplication(), "n", AlignType.TOP_LEFT);
        Volume<Vertex> volume = new Volume<>();
        volume.addVertices(new Vertex(2f, 2f, 0f, 0f, 0f), new Vertex(3f, 3f, 0f, 1f, 1f));
        node.setVolume(volume);
        volume.commit();
        // The top-left corner (2, 2) is placed at the node's offset, the origin.
        assertEquals(0f, node.getPositions()[0], 1e-5f);
        assertEquals(0f, node.getPositions()[1], 1e-5f);

        List<AttributeType> invalidated = new ArrayList<>();
        node.setListener(new InvalidationListener() {
            public void onInvalidateAttributes(AttributeType... types) {
                invalidated.addAll(Arrays.asList(types));
            }

            public void onInvalidateAll() {
            }
        });
        node.setBaseScale(new Vector3f(2f));
        // A new base scale notifies the listener, among the types with X.
        assertTrue(invalidated.contains(AttributeType.X));
    }

    @Test
    public void featureSourceAssemblesGlslWithSuffixesAndBindsGroupChildren() {
        FeatureShaderSource source = new FeatureShaderSource();
        FeatureGroup group = new FeatureGroup(ApplyMode.ADD, true);
        group.add(new ColorFeature(ApplyMode.MULTIPLY, new ColorAttributeSet(0f, 1f, 0f, 1f)));
        group.add(new ColorFeature(ApplyMode.MULTIPLY, new ColorAttributeSet(0f, 0f, 1f, 1f)));
        source.add(new ColorFeature(ApplyMode.MULTIPLY, new ColorAttributeSet(1f, 0f, 0f, 1f)));
        // Top-level features get suffixes 0 and 1, and the group's children get 1_0 and 1_1 after
        // the group's own.
        source.add(group);

        String fragment = source.getFragmentSource();
        assertTrue(fragment, fragment.contains("uniform vec4 uColor0;"));
        assertTrue(fragment, fragment.contains("uniform vec4 uColor1_1;"));
        // The group's children are multiplied, then clamped because the group was made with
        // clamping on, and added to the first feature's term.
        assertTrue(fragment, fragment.contains("gl_FragColor = vColor * uColor0 + clamp(uColor1_0 * uColor1_1, 0.0, 1.0);"));
        assertTrue(source.getVertexSource().contains("gl_Position = uMVPMatrix * vec4(aCoords.xyz, aCoords.w);"));

        // Drawing sets the uniforms of the group's children too.
        draw(build(source, quad("a", 0f)));
        // Each of the three colours is sent as a vec4 uniform, the group's children included.
        assertTrue(RecordingGLES20.calls.containsAll(Arrays.asList(
                "uniform4 1.0 0.0 0.0 1.0", "uniform4 0.0 1.0 0.0 1.0", "uniform4 0.0 0.0 1.0 1.0")));
    }

    @Test
    public void groupKeysFollowModeAndClampAndANestedFirstGroupHasNoOperator() {
        FeatureGroup clamped = new FeatureGroup(ApplyMode.ADD, true);
        FeatureGroup plain = new FeatureGroup(ApplyMode.ADD, false);
        FeatureGroup multiplied = new FeatureGroup(ApplyMode.MULTIPLY, false);
        for (FeatureGroup group : Arrays.asList(clamped, plain, multiplied)) {
            group.add(new ColorFeature(ApplyMode.MULTIPLY, new ColorAttributeSet(1f, 1f, 1f, 1f)));
        }
        // Group keys must differ when only the clamp or only the mode differs, so these groups
        // cannot share a cached shader.
        assertNotEquals(clamped.computeKey(), plain.computeKey());
        assertNotEquals(plain.computeKey(), multiplied.computeKey());

        FeatureGroup outer = new FeatureGroup(ApplyMode.MULTIPLY, false);
        outer.add(multiplied);
        outer.add(new ColorFeature(ApplyMode.MULTIPLY, new ColorAttributeSet(1f, 0f, 0f, 1f)));
        FeatureShaderSource source = new FeatureShaderSource();
        source.add(outer);
        String fragment = source.getFragmentSource();
        // The nested group comes first in its parent, so its term has no leading operator:
        // (uColor0_0_0) rather than a product.
        assertTrue(fragment, fragment.contains("gl_FragColor = vColor * ((uColor0_0_0) * uColor0_1);"));
    }

    @Test
    public void galleryBlendsByTheFractionOfItsValuePastTheLastTexture() {
        TextureSequenceFeature gallery = new TextureSequenceFeature(ApplyMode.MULTIPLY, false);
        gallery.add(new MixFeature(ApplyMode.MULTIPLY));
        gallery.addTexture(new TextureKey("dir", "a.png", TextureWrapMode.CLAMP, null));
        gallery.addTexture(new TextureKey("dir", "b.png", TextureWrapMode.CLAMP, null));
        gallery.setSuffix("0");
        ShaderNode node = gallery.createNode();

        // A value of 2.25 is past the last of the two textures, and its fraction 0.25 becomes the
        // blend value.
        node.onFloatChanged(AttributeType.VALUE, 2.25f);
        List<ShaderNode> blends = ReflectionHelpers.getField(node, "children");
        assertEquals(0.25f, blends.get(0).getFloat(AttributeType.VALUE).getOutput(), 1e-6f);
    }

    @Test
    public void particleEffectSendsAColorSetGivenAfterTheFirstFrame() {
        ParticleEffect effect = new ParticleEffect("p", "", 1f);
        List<float[]> sent = new ArrayList<>();
        // The effect's system is swapped by reflection for one that records each colour sent.
        ReflectionHelpers.setField(effect, "system", new NativeParticleSystem("p", "", 1f) {
            @Override
            public void applyColor(float[] rgba) {
                sent.add(rgba);
            }
        });
        draw(effect);
        effect.setColor(new ColorAttributeSet(1f, 0f, 0f, 1f));
        draw(effect);

        // One send on the first frame and one after the colour set later.
        assertEquals(2, sent.size());
        assertArrayEquals(new float[]{1f, 0f, 0f, 1f}, sent.get(1), 0f);
    }

    @Test
    public void shutdownEndsALoaderWaitingForItsUpload() throws Exception {
        File png = folder.newFile("t.png");
        // A 4×4 image is enough for the loader thread to read and then wait for its upload.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        textures.load(new TextureKey(folder.getRoot().getPath(), "t.png", TextureWrapMode.CLAMP, null), null);
        Thread loader = ReflectionHelpers.getField(textures, "loadThread");
        textures.tryFinishLoad(false);
        long end = System.currentTimeMillis() + 5000;
        // Polls up to five seconds for the loader thread to block in WAITING.
        while (loader.getState() != Thread.State.WAITING) {
            assertTrue("loader never waited", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }

        textures.shutdown();
        loader.join(2000);
        // shutdown must wake and end the waiting thread within the two-second join.
        assertFalse(loader.isAlive());
    }

    @Test
    public void textLaysOutGlyphsFromItsFontSheetWithWrapAndAlignment() throws Exception {
        // Every glyph is 1 wide and 2 high with no spacing; c sits at x 0.25 in the sheet.
        FontData font = new FontData(fontSheet(
                "<Font spacing=\"0\">" + glyph("A", "0") + glyph("a", "0") + glyph("b", "0") + glyph("c", "0.25") + "</Font>"));

        float[] centered = layout(font, TextAlignType.CENTER);
        // "ab c" wraps before "c" (index 3) at width 1.5; lines are 2 high.
        assertEquals(2f, centered[37] - centered[1], 1e-5f);
        // The shorter second line is centred under the first line's width of 2.
        assertEquals(0.5f, centered[36] - centered[0], 1e-5f);
        // Right alignment shifts the second line by the full gap: first line width 2 − second line
        // width 1 = 1.
        assertEquals(1f, layout(font, TextAlignType.RIGHT)[36] - layout(font, TextAlignType.RIGHT)[0], 1e-5f);
    }

    @Test
    public void numberCarriesARoundedFractionAndClonesKeepTheirVolumeAndSpacing() throws Exception {
        // 1.999 at two decimals rounds up and carries into the whole part, giving 2.00; -0.96 at
        // one decimal gives -1.0.
        assertEquals("2.00", join(NumberText.formatNumber(1.999f, 0, 2)));
        assertEquals("-1.0", join(NumberText.formatNumber(-0.96f, 0, 1)));

        FontData font = new FontData(fontSheet("<Font spacing=\"0.5\">" + glyph("a", "0") + glyph("b", "0") + "</Font>"));
        TextGeometry text = new TextGeometry(RuntimeEnvironment.getApplication(), "t", font, "ab", 0f, 0f, AlignType.CENTER, TextAlignType.LEFT);
        attach(text);
        build(new FeatureShaderSource(), text);
        GeometryNode copy = text.clone();
        build(new FeatureShaderSource(), copy);
        // The clone's positions match the original's, so volume and spacing of 0.5 carry over.
        assertArrayEquals(text.getPositions(), copy.getPositions(), 1e-5f);
        SpriteSheet sheet = new SpriteSheet(RuntimeEnvironment.getApplication(), "s", 2, 4, 1, AlignType.CENTER);
        attach(sheet);
        // A sprite sheet's clone must also build into a batch without error.
        build(new FeatureShaderSource(), sheet.clone());
    }

    @Test
    public void hitTestFindsTheTopmostNodeUnderAPoint() {
        GeometryNode first = quad("first", 0f);
        GeometryNode second = quad("second", 0.8f);
        GeometryBatch<GeometryNode> batch = build(new FeatureShaderSource(), first, second);
        CompositeNode root = new CompositeNode();
        set(root, AttributeType.X, 1f);
        root.addChild(batch);

        // Local 0 is inside the first quad only, since the quad containing local 0.4 below has
        // half-width under 0.8.
        assertSame(first, root.pickNode(new Vector2f(1f, 0f)));
        // Local 0.4 lies in both quads, and the second, added later, is the one returned.
        assertSame(second, root.pickNode(new Vector2f(1.4f, 0f)));
        assertNull(root.pickNode(new Vector2f(3f, 0f)));
    }

    @Test
    public void effectChainRunsItsPassesOverFrameBuffers() {
        // Scaled by 0.5 against the 200×100 viewport, the layer becomes 100×50, the viewport
        // recorded below.
        FrameBuffer layer = new FrameBuffer(0.5f);
        FrameBuffer blurred = new FrameBuffer(null);
        EffectChain chain = new EffectChain();
        chain.putBuffer("blurred", blurred);
        BlurEffect blur = new BlurEffect(Direction.RIGHT);
        blur.setTargetName("blurred");
        MultiplyEffect multiply = new MultiplyEffect();
        multiply.setInputName(0, "blurred");
        chain.addEffect(blur);
        chain.addEffect(multiply);
        EffectNode node = new EffectNode();
        node.setFrameBuffer(layer);
        node.addChild(chain);

        prepare(node);
        RecordingGLES20.calls.clear();
        layer.bindTexture();
        blurred.bindTexture();
        // Binding each buffer's texture once records the ids that the draw's texture binds are
        // compared with.
        List<String> ownTextures = new ArrayList<>(RecordingGLES20.calls);
        RecordingGLES20.calls.clear();
        draw(node);

        List<String> frameBuffers = filter("framebuffer");
        // Four binds: layer, screen (0), blurred buffer, screen again.
        assertEquals(4, frameBuffers.size());
        assertNotEquals("framebuffer 0", frameBuffers.get(0));
        assertEquals("framebuffer 0", frameBuffers.get(1));
        assertNotEquals(frameBuffers.get(0), frameBuffers.get(2));
        assertEquals("framebuffer 0", frameBuffers.get(3));
        assertTrue(RecordingGLES20.calls.contains("viewport 100x50"));
        // The blur reads the layer, the multiply reads the blurred buffer, each drawing the quad.
        assertEquals(Arrays.asList(ownTextures.get(0), ownTextures.get(1)), filter("texture"));
        // Both passes draw the full-screen quad, six indices each.
        assertEquals(Arrays.asList("quad 6", "quad 6"), filter("quad"));

        // Without passes a chain multiplies its input onto the screen.
        EffectNode plain = new EffectNode();
        plain.setFrameBuffer(new FrameBuffer(null));
        plain.addChild(new EffectChain());
        prepare(plain);
        RecordingGLES20.calls.clear();
        draw(plain);
        // A chain with no effects still makes one quad draw.
        assertEquals(Arrays.asList("quad 6"), filter("quad"));
    }

    private GeometryNode quad(String name, float x) {
        GeometryNode<Quad> node = new GeometryNode<>(RuntimeEnvironment.getApplication(), name, AlignType.CENTER);
        attach(node);
        set(node, AttributeType.X, x);
        return node;
    }

    private static void attach(GeometryNode<Quad> node) {
        Quad volume = new Quad();
        node.setVolume(volume);
        volume.commit();
    }

    private static void set(AttributeSet attributes, AttributeType type, float value) {
        FloatAttribute attribute = attributes.getFloat(type);
        attribute.apply(value, Mode.SET);
        attribute.commit();
    }

    private GeometryBatch<GeometryNode> build(FeatureShaderSource source, GeometryNode... nodes) {
        GeometryBatch<GeometryNode> batch = new GeometryBatch<>();
        batch.setShaderBinding(source);
        for (GeometryNode node : nodes) {
            batch.addOrQueueNode(node);
        }
        batch.setRenderContext(context);
        shaders.compileNext();
        return batch;
    }

    private void prepare(EffectNode node) {
        node.setRenderContext(context);
        // A 200×100 viewport, matching the scissor draw uses.
        textures.setViewport(new int[]{200, 100});
        // Compiles until compileNext reports true, then uploads the pending meshes the effect node
        // queued.
        while (!shaders.compileNext()) {
        }
        meshes.flush();
    }

    private static void draw(se.prirevo.engine.prirevo.Transform node) {
        RenderStack stack = new RenderStack();
        stack.pushScissor(new Rect(0, 0, 200, 100));
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        stack.pushMatrix(identity);
        node.render(stack);
        // render is called before draw for every node, the order the tests rely on.
        node.draw(stack);
    }

    private static String join(Queue<Character> characters) {
        StringBuilder text = new StringBuilder();
        for (Character character : characters) {
            text.append(character);
        }
        return text.toString();
    }

    private static List<String> filter(String prefix) {
        List<String> result = new ArrayList<>();
        for (String call : RecordingGLES20.calls) {
            if (call.startsWith(prefix)) {
                result.add(call);
            }
        }
        return result;
    }

    private float[] layout(FontData font, TextAlignType align) {
        TextGeometry text = new TextGeometry(RuntimeEnvironment.getApplication(), "t", font, "ab c", 0f, 0f, AlignType.CENTER, align);
        attach(text);
        set(text, AttributeType.MAX_TEXT_WIDTH, 1.5f);
        build(new FeatureShaderSource(), text);
        return text.getPositions();
    }

    private static String glyph(String character, String x) {
        return "<Char char=\"" + character + "\" x=\"" + x + "\" y=\"0\" width=\"1\" height=\"2\"></Char>";
    }

    /** Writes a font sheet as a package holds it, with the package writer; layouts name it with its .xml. */
    private String fontSheet(String xml) throws Exception {
        // A fixed folder name means fontSheet can run only once per test; a second call throws
        // because the folder exists.
        File sources = folder.newFolder("sources");
        Files.write(new File(sources, "font.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Packs the font into the folder root and returns the path of font.xml as the package
        // writer leaves it.
        PackageWriter.writeDir(sources, folder.getRoot());
        return new File(folder.getRoot(), "font.xml").getPath();
    }
}
