/*
 * Feature group that computes per-fragment Phong lighting from up to 16 lights and exposes the
 * result as the expression combinedLight. Only normal-map children are accepted. When present,
 * their samples are unpacked, summed and transformed by a tangent frame built from screen-space
 * derivatives; otherwise the interpolated normal is used. The vertex stage passes fragment
 * position, camera position and normal in eye space. PhongUniformBinder, the root node, uploads
 * the matrix, the Phong weights and the light arrays before its children bind their normal maps.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import android.opengl.GLES20;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import se.prirevo.engine.PrireVoRenderer;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.shader.node.CompositeShaderNode;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.gfx.spatial.Positioned;
import se.prirevo.engine.prirevo.RenderStack;

public class LightingGroup extends FeatureGroup {
    /**
     * Uploaded as uPhong: x is the ambient weight, y diffuse, z specular and w the specular
     * exponent. A null constructor argument becomes 1.
     */
    private final float[] phong;

    public LightingGroup(ApplyMode mode, boolean clamp, Float ambientLight, Float diffuseLight,
                         Float specularLight, Float specularPower) {
        super(mode, clamp);
        phong = new float[] {
                ambientLight != null ? ambientLight : 1,
                diffuseLight != null ? diffuseLight : 1,
                specularLight != null ? specularLight : 1,
                specularPower != null ? specularPower : 1
        };
    }

    @Override
    public void add(Feature feature) {
        // Only NormalMapFeature is allowed because getFragmentBody casts every child to call
        // getNormalSample.
        if (!(feature instanceof NormalMapFeature)) {
            throw new IllegalArgumentException("LightningGroup cannot handle " +
                    feature.getClass().getName());
        }
        super.add(feature);
    }

    @Override
    public ShaderNode createNode() {
        // The binder is the root node, so matrix, Phong and light uniforms are set once for the
        // group. Each normal map's node is added as its child.
        CompositeShaderNode node = new PhongUniformBinder(suffix, attributes, phong);
        for (Feature feature : features) {
            node.addChild(feature.createNode());
        }
        return node;
    }

    @Override
    public Set<String> getExtensions() {
        // Without normal maps the fragment body uses no dFdx or dFdy, so no extension is
        // requested.
        if (features.isEmpty()) {
            return new HashSet<>();
        }
        Set<String> result = new HashSet<>();
        // dFdx and dFdy, used for the tangent frame, need this extension in GLSL ES 1.0.
        result.add("GL_OES_standard_derivatives");
        return result;
    }

    @Override
    public String getFragmentHeader() {
        // The array size of 16 must match the cap of 16 in PhongUniformBinder.applyUniforms.
        return "uniform vec4 uPhong;\nuniform vec3 uLightPositions[16];\nuniform vec3 " +
               "uLightColors[16];\nuniform int uLightCount;\nvarying vec3 vFragPosition;\n" +
               "varying vec3 vCameraPos;\nvarying vec3 vNormal;\n" + super.getFragmentHeader();
    }

    @Override
    public String getFragmentBody() {
        // Children's fragment bodies come first; for NormalMapFeature they are empty.
        StringBuilder builder = new StringBuilder(super.getFragmentBody());
        builder.append("  vec3 toCamera = vCameraPos - vFragPosition;\n  vec3 toCameraDir = " +
                "normalize(toCamera);\n");
        if (!features.isEmpty()) {
            // The tangent and binormal come from screen-space derivatives of the eye vector and
            // the texture coordinates, so no tangent attribute is needed. This code reads
            // vTexCoords, so the shader must declare that varying.
            builder.append("  vec3 dEyeX = dFdx(toCamera);\n  vec3 dEyeY = dFdy(toCamera);\n  " +
                    "vec3 dEyeXPerp = cross(vNormal, dEyeX);\n  vec3 dEyeYPerp = cross(dEyeY, " +
                    "vNormal);\n  vec2 dTexCoordX = dFdx(vTexCoords);\n  vec2 dTexCoordY = " +
                    "dFdy(vTexCoords);\n  vec3 tangent = dEyeYPerp * dTexCoordX.x + dEyeXPerp " +
                    "* dTexCoordY.x;\n  vec3 binormal = dEyeYPerp * dTexCoordX.y + dEyeXPerp *" +
                    " dTexCoordY.y;\n  float invmax = inversesqrt(max(dot(tangent, tangent), " +
                    "dot(binormal, binormal)));\n  mat3 TBN = mat3(tangent * invmax, binormal * " +
                    "invmax, vNormal);\n  vec3 normal = normalize(TBN * (2.0 * (");
            Iterator<Feature> iter = features.iterator();
            builder.append(((NormalMapFeature) iter.next()).getNormalSample());
            while (iter.hasNext()) {
                builder.append(" + ").append(((NormalMapFeature) iter.next()).getNormalSample());
            }
            // Each sample s in [0,1] unpacks as 2s-1, so for n maps 2*(s1+...+sn) - n is the sum
            // of the unpacked normals. With two maps the text ends "2.0 * (a + b) - 2.0));".
            builder.append(") - ").append(features.size()).append(".0));\n");
        } else {
            builder.append("  vec3 normal = vNormal;\n");
        }
        // Ambient is the plain sum of light colors. Diffuse falls off with 1/distance, not
        // distance squared. Specular uses the half vector toLightDir + toCameraDir raised to
        // uPhong.w, and each light's specular term is clamped to [0,1].
        builder.append("  vec3 ambient = vec3(0.0);\n  vec3 diffuse = vec3(0.0);\n  vec3 specular = vec3(0.0);\n  for (int i = 0; i < uLightCount; i++) {\n    vec3 toLight = uLightPositions[i] - vFragPosition;\n    vec3 toLightDir = normalize(toLight);\n    ambient += uLightColors[i];\n    diffuse += uLightColors[i] * (max(dot(normal, toLightDir), 0.0) / length(toLight));\n    specular += uLightColors[i] * clamp(pow(max(0.0, dot(normal, normalize(toLightDir + toCameraDir))), uPhong.w), 0.0, 1.0);\n  }\n");
        // Each sum is scaled by its Phong weight; alpha is fixed at 1.0.
        builder.append("  vec4 combinedLight = vec4(ambient * uPhong.x + diffuse * uPhong.y + specular * uPhong.z, 1.0);\n");
        return builder.toString();
    }

    @Override
    public String getVertexHeader() {
        return "uniform mat4 uMVMatrix;\nvarying vec3 vFragPosition;\nvarying vec3 vCameraPos;\n" +
               "varying vec3 vNormal;\n" + super.getVertexHeader();
    }

    @Override
    public String getVertexBody() {
        // All three varyings are in eye space. The camera coordinates are written into the shader
        // text when it is generated, and the normal is the fixed direction (0,0,-1) transformed by
        // uMVMatrix, so every vertex shares it. aCoords must be declared elsewhere in the vertex
        // shader.
        return "  vFragPosition = vec3(uMVMatrix * aCoords);\n  vCameraPos = vec3(uMVMatrix * vec4(" +
                PrireVoRenderer.CAMERA_POSITION.x + ", " + PrireVoRenderer.CAMERA_POSITION.y +
                ", " + PrireVoRenderer.CAMERA_POSITION.z + ", 1.0));\n  vNormal = normalize" +
                "(vec3(uMVMatrix * vec4(0.0, 0.0, -1.0, 0.0)));\n" + super.getVertexBody();
    }

    @Override
    public String getExpression(boolean withOperator) {
        // combinedLight is defined only at the end of getFragmentBody, so this expression must be
        // placed after that body in the shader.
        return withOperator ? mode.operator + "combinedLight" : "combinedLight";
    }

    @Override
    public boolean requiresLighting() {
        return true;
    }

    /**
     * Root node of the lighting group: it uploads the lighting uniforms, then delegates to
     * CompositeShaderNode.applyUniforms.
     */
    private static class PhongUniformBinder extends CompositeShaderNode {
        /**
         * Same array instance as the owning LightingGroup's phong field.
         */
        private final float[] phongParams;

        PhongUniformBinder(String suffix, AttributeSet attrs, float[] phongParams) {
            super(suffix, attrs);
            this.phongParams = phongParams;
        }

        @Override
        public void applyUniforms(int program, RenderStack stack) {
            // Uniform locations are looked up by name on every call.
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVMatrix"), 1, false,
                    stack.currentMatrix(), 0);
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uPhong"), 1, phongParams, 0);
            // A lightCount of 0 sends empty arrays and the shader loop runs zero times. The shader
            // arrays hold 16 entries, so only the first 16 lights are sent.
            List<Positioned> lights = stack.getLayout().getRenderables();
            int lightCount = Math.min(lights.size(), 16);
            int location = GLES20.glGetUniformLocation(program, "uLightCount");
            GLES20.glUniform1i(location, lightCount);
            // Flattened xyz triples, one per light
            float[] posArray = new float[lightCount * 3];
            float[] colorArray = new float[lightCount * 3];
            int pos = 0;
            // For two lights, pos runs from 0 to 5, and posArray becomes x0,y0,z0,x1,y1,z1.
            for (Positioned light : lights.subList(0, lightCount)) {
                // The first three values of getPosition() become the position and the first
                // three of getColor() the color.
                float[] lightPos = light.getPosition();
                float[] lightColor = light.getColor();
                // Each light's getPosition() and getColor() must hold at least three values, or an
                // ArrayIndexOutOfBoundsException is thrown.
                for (int i = 0; i < 3; i++) {
                    posArray[pos] = lightPos[i];
                    colorArray[pos] = lightColor[i];
                    pos++;
                }
            }
            location = GLES20.glGetUniformLocation(program, "uLightPositions");
            GLES20.glUniform3fv(location, lightCount, posArray, 0);
            location = GLES20.glGetUniformLocation(program, "uLightColors");
            GLES20.glUniform3fv(location, lightCount, colorArray, 0);
            super.applyUniforms(program, stack);
        }
    }
}
