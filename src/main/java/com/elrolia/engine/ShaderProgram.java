/*
 * Builds the game's OpenGL 3.3 core shader programs from inline GLSL and wraps each linked program
 * handle with typed uniform setters. Each static factory compiles a vertex and a fragment stage
 * through compile, attaches and links them, throws IllegalStateException carrying the driver's
 * info log on failure, then releases the stage objects and hands the program handle to the private
 * constructor. Uniform setters write into whichever program is current, so callers bind an
 * instance before setting its uniforms. Uniform locations are looked up lazily by name and cached
 * per instance, and close deletes the program.
 */
package com.elrolia.engine;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * Owns one linked GL program object. Instances come only from the create* factories, and close
 * deletes the handle, so bind and the setters belong to the time before close.
 */
public final class ShaderProgram implements AutoCloseable {
    /**
     * Program name from glCreateProgram. bind passes it to glUseProgram, uniformLocation queries
     * against it, and close hands it to glDeleteProgram.
     */
    private final int id;

    // Fragment stage of the basic shader; vertex positions are clipped against
    // the removed-block masks uploaded through the uRemovedMask* uniforms.
    private static final String FRAGMENT_SOURCE = """
            #version 330 core

            in vec3 vColor;
            in float vLight;
            in vec3 vWorldPosition;
            in vec3 vWorldNormal;

            uniform vec3 uWorldTint;
            uniform int uRemovedMaskCount;
            uniform vec3 uRemovedMaskMin[96];
            uniform vec3 uRemovedMaskMax[96];
            uniform float uRemovedMaskOwnerProbeInset;
            uniform float uRemovedMaskOwnerProbeEdgeEpsilon;
            uniform float uRemovedMaskDetailPad;
            uniform float uRemovedMaskInteriorEpsilon;
            // 0 (default) leaves surfaces flat; the world mesh and block
            // previews set 1 for Minecraft-style per-texel grain.
            uniform float uTexelNoise;

            out vec4 fragColor;

            float texelHash(vec3 cell) {
                vec3 p = fract(cell * 0.1031);
                p += dot(p, p.yzx + 33.33);
                return fract((p.x + p.y) * p.z);
            }

            bool insideRemovedBlock(vec3 position, vec3 maskMin, vec3 maskMax, float epsilon) {
                return position.x > maskMin.x + epsilon && position.x < maskMax.x - epsilon
                        && position.y > maskMin.y + epsilon && position.y < maskMax.y - epsilon
                        && position.z > maskMin.z + epsilon && position.z < maskMax.z - epsilon;
            }

            void main() {
                // Probe just behind the rendered face. If that point lies in
                // a removed block, this face belonged to the stale old mesh.
                // Neighboring faces on the same boundary probe into their own
                // block instead, so their edge pixels are not discarded.
                vec3 ownerProbe = vWorldPosition
                        - normalize(vWorldNormal) * max(uRemovedMaskOwnerProbeInset, 0.0);
                // Shrink the mask by a tiny amount. The old deleted
                // block's face interior still disappears, while shared
                // neighbor edges are left alone to avoid hairline holes.
                float edgeEpsilon = max(uRemovedMaskOwnerProbeEdgeEpsilon, 0.0);
                // Two tests per mask: the owner probe (padded outward so
                // detail shells like bark ridges and ore nuggets count as
                // the removed block's own geometry), and a strict-interior
                // position test that catches thin detail faces whose
                // probes overshoot the cell. Shared neighbor faces sit
                // exactly on the boundary, so neither test touches them.
                vec3 detailPad = vec3(max(uRemovedMaskDetailPad, 0.0));
                float interiorEpsilon = max(uRemovedMaskInteriorEpsilon, 0.0);
                for (int i = 0; i < uRemovedMaskCount; i++) {
                    if (insideRemovedBlock(ownerProbe, uRemovedMaskMin[i] - detailPad, uRemovedMaskMax[i] + detailPad, edgeEpsilon)) {
                        discard;
                    }
                    if (insideRemovedBlock(vWorldPosition, uRemovedMaskMin[i], uRemovedMaskMax[i], interiorEpsilon)) {
                        discard;
                    }
                }
                vec3 color = vColor;
                if (uTexelNoise > 0.0) {
                    float fine = texelHash(floor(vWorldPosition * 4.0));
                    // Deliberately not aligned to block edges, so the
                    // blotches never reinforce the block grid.
                    float coarse = texelHash(floor(vWorldPosition * 0.53 + 11.0));
                    float shade = 1.0 + ((fine - 0.5) * 0.14 + (coarse - 0.5) * 0.06) * uTexelNoise;
                    color *= shade;
                }
                fragColor = vec4(color * vLight * uWorldTint, 1.0);
            }
            """;

    /**
     * Name-to-location cache filled by uniformLocation. It also stores -1 for names the linked
     * program lacks or has made inactive, so those names reach the driver only once and every
     * setter then skips them without error.
     */
    private final Map<String, Integer> uniformLocations = new HashMap<>();

    /**
     * Private, so an id only enters an instance after a successful link in one of the factories.
     */
    private ShaderProgram(int id) {
        this.id = id;
    }

    /**
     * Lit, vertex-colored world shader with optional texel grain. texelHash returns a fract, so
     * its value lies in [0,1). The fine cell is floor(position * 4), a quarter-unit grid where x
     * 1.3 falls in cell 5. shade = 1 + ((fine - 0.5) * 0.14 + (coarse - 0.5) * 0.06) *
     * uTexelNoise, so at uTexelNoise 1 the color is scaled by roughly 0.90 to 1.10 before light
     * and tint multiply in. The written alpha is always 1.0.
     */
    public static ShaderProgram createBasic() {
        // vLight = uAmbientLight + max(dot(n, l), 0) * uDiffuseLight. With ambient 0.4 and diffuse
        // 0.6, a face toward the light gets 1.0 and one facing away keeps 0.4. aPosition goes out
        // unchanged as vWorldPosition, so mesh vertices must already be in world space, with no
        // model matrix before uView.
        String vertexSource = """
                #version 330 core

                layout (location = 0) in vec3 aPosition;
                layout (location = 1) in vec3 aNormal;
                layout (location = 2) in vec3 aColor;

                uniform mat4 uProjection;
                uniform mat4 uView;
                uniform vec3 uLightDirection;
                uniform float uAmbientLight;
                uniform float uDiffuseLight;
                uniform int uRemovedMaskCount;
                uniform vec3 uRemovedMaskMin[96];
                uniform vec3 uRemovedMaskMax[96];

                out vec3 vColor;
                out float vLight;
                out vec3 vWorldPosition;
                out vec3 vWorldNormal;

                void main() {
                    vec3 normal = normalize(aNormal);
                    float diffuse = max(dot(normal, normalize(uLightDirection)), 0.0);
                    vLight = uAmbientLight + diffuse * uDiffuseLight;
                    vColor = aColor;
                    vWorldPosition = aPosition;
                    vWorldNormal = normal;
                    gl_Position = uProjection * uView * vec4(aPosition, 1.0);
                }
                """;

        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        // The mask loop in FRAGMENT_SOURCE runs for i below uRemovedMaskCount, which must not
        // exceed the 96 array slots. Uniforms start at zero after linking, so nothing is discarded
        // until a count is uploaded. Each tuning value is clamped with max(..., 0), so a negative
        // upload acts as zero. Example with a mask spanning [0,1] on every axis and an inset of
        // 0.1: a face at x=1 with normal +x probes x=0.9 and is discarded, while the neighbor's
        // face at x=1 with normal -x probes x=1.1 and survives.
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT_SOURCE);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        // Linking matches vertex outputs to fragment inputs by name. vWorldPosition and
        // vWorldNormal feed only the mask test and the grain.
        GL20.glLinkProgram(program);

        // Link status is checked before the stage objects are released, so the exception message
        // carries the program info log.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Shader link failed: " + GL20.glGetProgramInfoLog(program));
        }

        // Deleting after the link only flags the stage objects. The linked program keeps running
        // without them, and GL frees them once the program itself is deleted.
        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        return new ShaderProgram(program);
    }

    /**
     * Same vertex lighting as the world shader, but with no mask discards and no grain. Alpha
     * comes straight from uAlpha and only takes effect when the caller has blending enabled.
     */
    public static ShaderProgram createGlass() {
        String vertexSource = """
                #version 330 core

                layout (location = 0) in vec3 aPosition;
                layout (location = 1) in vec3 aNormal;
                layout (location = 2) in vec3 aColor;

                uniform mat4 uProjection;
                uniform mat4 uView;
                uniform vec3 uLightDirection;
                uniform float uAmbientLight;
                uniform float uDiffuseLight;

                out vec3 vColor;
                out float vLight;

                void main() {
                    vec3 normal = normalize(aNormal);
                    float diffuse = max(dot(normal, normalize(uLightDirection)), 0.0);
                    vLight = uAmbientLight + diffuse * uDiffuseLight;
                    vColor = aColor;
                    gl_Position = uProjection * uView * vec4(aPosition, 1.0);
                }
                """;

        // fragColor.rgb = vColor * vLight * uWorldTint. A tint of (1,1,1) leaves the lit color as
        // it is, and a zero component removes that channel.
        String fragmentSource = """
                #version 330 core

                in vec3 vColor;
                in float vLight;

                uniform vec3 uWorldTint;
                uniform float uAlpha;

                out vec4 fragColor;

                void main() {
                    fragColor = vec4(vColor * vLight * uWorldTint, uAlpha);
                }
                """;

        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Glass shader link failed: " + GL20.glGetProgramInfoLog(program));
        }

        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        return new ShaderProgram(program);
    }

    /**
     * Clouds need no lighting or normals: color is uCloudTint alone, and only the texture's alpha
     * channel is read.
     */
    public static ShaderProgram createClouds() {
        String vertexSource = """
                #version 330 core

                layout (location = 0) in vec3 aPosition;
                layout (location = 1) in vec2 aTexCoord;
                layout (location = 2) in float aOpacity;

                uniform mat4 uProjection;
                uniform mat4 uView;

                out vec2 vTexCoord;
                out float vOpacity;

                void main() {
                    vTexCoord = aTexCoord;
                    vOpacity = aOpacity;
                    gl_Position = uProjection * uView * vec4(aPosition, 1.0);
                }
                """;

        // alpha = texture alpha * vOpacity * uCloudVisibility, and anything under 0.02 is
        // discarded, depth included. For example, texel alpha 0.5, opacity 0.5 and visibility 0.05
        // give 0.0125, so nothing is written.
        String fragmentSource = """
                #version 330 core

                uniform sampler2D uCloudTexture;
                uniform vec3 uCloudTint;
                uniform float uCloudVisibility;

                in vec2 vTexCoord;
                in float vOpacity;

                out vec4 fragColor;

                void main() {
                    float alpha = texture(uCloudTexture, vTexCoord).a * vOpacity * uCloudVisibility;
                    if (alpha < 0.02) {
                        discard;
                    }
                    fragColor = vec4(uCloudTint, alpha);
                }
                """;

        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Cloud shader link failed: " + GL20.glGetProgramInfoLog(program));
        }

        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        return new ShaderProgram(program);
    }

    /**
     * Water has no texture. Alpha is 0.58 on side faces and 0.66 on top faces, then pulled toward
     * 0.70 by sideDepth * 0.55. A side face with wave influence 0 therefore ends at 0.58 + 0.12 *
     * 0.55 = 0.646. Falling side faces are then pulled further toward 0.74.
     */
    public static ShaderProgram createWater() {
        // waveA spans ±0.035 and waveB spans ±0.025, so their sum stays within ±0.06. min(..., 0)
        // keeps only the dips, so vertices only ever move down, by at most 0.06 * aWaveInfluence.
        // A sum of -0.04 with influence 0.5 lowers y by 0.02, while a sum of +0.03 leaves y
        // unchanged.
        String vertexSource = """
                #version 330 core

                layout (location = 0) in vec3 aPosition;
                layout (location = 1) in float aWaveInfluence;
                layout (location = 2) in float aTopFace;
                layout (location = 3) in vec2 aFlow;
                layout (location = 4) in float aFalling;

                uniform mat4 uProjection;
                uniform mat4 uView;
                uniform float uTime;
                uniform float uBlockSize;

                out vec3 vWorldPosition;
                out float vWaveInfluence;
                out float vTopFace;
                out vec2 vFlow;
                out float vFalling;

                void main() {
                    vec3 position = aPosition;
                    float waveA = sin(position.x * 0.35 + uTime * 1.45) * 0.035;
                    float waveB = cos(position.z * 0.42 + position.x * 0.11 + uTime * 1.05) * 0.025;
                    position.y += min(waveA + waveB, 0.0) * aWaveInfluence;
                    vWorldPosition = position;
                    vWaveInfluence = aWaveInfluence;
                    vTopFace = aTopFace;
                    vFlow = aFlow;
                    vFalling = aFalling;
                    gl_Position = uProjection * uView * vec4(position, 1.0);
                }
                """;

        // ripple and crossRipple are remapped to [0,1]. Sparkle needs their product above 0.86 and
        // is scaled by max(vTopFace, vFalling * 0.6). Side faces split by vWaveInfluence into a
        // darker deep part and a brighter surface band. Sky light multiplies the color, then a
        // small blue floor scaled by (1 - uSkyLight) is added, so at sky light 0 the output is
        // exactly (0.01, 0.025, 0.055).
        String fragmentSource = """
                #version 330 core

                uniform float uTime;
                uniform vec3 uWaterTint;
                uniform float uSkyLight;
                uniform float uBlockSize;

                in vec3 vWorldPosition;
                in float vWaveInfluence;
                in float vTopFace;
                in vec2 vFlow;
                in float vFalling;

                out vec4 fragColor;

                void main() {
                    // Ripples drift against the current so flowing water reads as motion,
                    // and falling streams scroll downward.
                    vec2 drift = vFlow * uTime * 1.5 * uBlockSize;
                    float fallDrift = vFalling * uTime * 5.0;
                    float ripple = sin((vWorldPosition.x - drift.x) * 1.35
                            + (vWorldPosition.z - drift.y) * 0.52
                            + (vWorldPosition.y + fallDrift) * 0.9
                            + uTime * 2.2) * 0.5 + 0.5;
                    float crossRipple = cos((vWorldPosition.z - drift.y) * 1.10
                            + (vWorldPosition.y + fallDrift) * 0.6
                            - uTime * 1.8) * 0.5 + 0.5;
                    float sparkle = smoothstep(0.86, 1.0, ripple * crossRipple) * max(vTopFace, vFalling * 0.6);
                    float sideDepth = (1.0 - vTopFace) * (1.0 - vWaveInfluence);
                    float sideSurface = (1.0 - vTopFace) * vWaveInfluence;
                    vec3 deep = vec3(0.05, 0.30, 0.58);
                    vec3 shallow = vec3(0.18, 0.62, 0.88);
                    vec3 sideTint = vec3(0.05, 0.25, 0.45);
                    vec3 color = mix(deep, shallow, 0.42 + ripple * 0.26);
                    color = mix(color, sideTint, sideDepth * 0.62);
                    color += vec3(0.04, 0.12, 0.18) * sideSurface;
                    color += vec3(0.24, 0.32, 0.35) * sparkle;
                    color += vec3(0.10, 0.14, 0.15) * vFalling * (1.0 - vTopFace);
                    color *= uWaterTint * uSkyLight;
                    color += vec3(0.01, 0.025, 0.055) * (1.0 - uSkyLight);
                    float alpha = mix(0.58, 0.66, vTopFace);
                    alpha = mix(alpha, 0.70, sideDepth * 0.55);
                    alpha = mix(alpha, 0.74, vFalling * (1.0 - vTopFace) * 0.6);
                    fragColor = vec4(color, alpha);
                }
                """;

        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Water shader link failed: " + GL20.glGetProgramInfoLog(program));
        }

        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        return new ShaderProgram(program);
    }

    /**
     * Textured quads placed with the same projection and view uniforms as the world.
     */
    public static ShaderProgram createSkyBodies() {
        String vertexSource = """
                #version 330 core

                layout (location = 0) in vec3 aPosition;
                layout (location = 1) in vec2 aTexCoord;

                uniform mat4 uProjection;
                uniform mat4 uView;

                out vec2 vTexCoord;

                void main() {
                    vTexCoord = aTexCoord;
                    gl_Position = uProjection * uView * vec4(aPosition, 1.0);
                }
                """;

        // Sampled rgb is multiplied by uTint, and the texture's alpha by uOpacity. Texels that end
        // below 0.02 alpha are discarded rather than blended.
        String fragmentSource = """
                #version 330 core

                uniform sampler2D uTexture;
                uniform vec3 uTint;
                uniform float uOpacity;

                in vec2 vTexCoord;

                out vec4 fragColor;

                void main() {
                    vec4 sampled = texture(uTexture, vTexCoord);
                    float alpha = sampled.a * uOpacity;
                    if (alpha < 0.02) {
                        discard;
                    }
                    fragColor = vec4(sampled.rgb * uTint, alpha);
                }
                """;

        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Sky body shader link failed: " + GL20.glGetProgramInfoLog(program));
        }

        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        return new ShaderProgram(program);
    }

    /**
     * No matrices are used: aPosition goes straight into gl_Position with z 0 and w 1. Vertices
     * must therefore already be in normalized device coordinates, where (-1,-1) is the viewport's
     * bottom-left corner.
     */
    public static ShaderProgram createOverlay() {
        String vertexSource = """
                #version 330 core

                layout (location = 0) in vec2 aPosition;
                layout (location = 1) in vec4 aColor;

                out vec4 vColor;

                void main() {
                    vColor = aColor;
                    gl_Position = vec4(aPosition, 0.0, 1.0);
                }
                """;

        // The vertex RGBA passes through untouched. There is no world tint, so overlay colors do
        // not change with uWorldTint.
        String fragmentSource = """
                #version 330 core

                in vec4 vColor;

                out vec4 fragColor;

                void main() {
                    fragColor = vColor;
                }
                """;

        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Overlay shader link failed: " + GL20.glGetProgramInfoLog(program));
        }

        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        return new ShaderProgram(program);
    }

    /**
     * Every fragment gets the single uColor, set through setVector4, with no lighting or tint.
     */
    public static ShaderProgram createLineColor() {
        String vertexSource = """
                #version 330 core

                layout (location = 0) in vec3 aPosition;

                uniform mat4 uProjection;
                uniform mat4 uView;

                void main() {
                    gl_Position = uProjection * uView * vec4(aPosition, 1.0);
                }
                """;

        String fragmentSource = """
                #version 330 core

                uniform vec4 uColor;

                out vec4 fragColor;

                void main() {
                    fragColor = uColor;
                }
                """;

        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Line shader link failed: " + GL20.glGetProgramInfoLog(program));
        }

        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        return new ShaderProgram(program);
    }

    /**
     * Brightness is multiplied by uNightVisibility per vertex, and values below 0.015 are
     * discarded. At visibility 0 every star is dropped, and a brightness-0.5 star appears once
     * visibility reaches 0.03.
     */
    public static ShaderProgram createStars() {
        String vertexSource = """
                #version 330 core

                layout (location = 0) in vec3 aPosition;
                layout (location = 1) in float aBrightness;

                uniform mat4 uProjection;
                uniform mat4 uView;
                uniform float uNightVisibility;

                out float vAlpha;

                void main() {
                    vAlpha = aBrightness * uNightVisibility;
                    gl_Position = uProjection * uView * vec4(aPosition, 1.0);
                }
                """;

        String fragmentSource = """
                #version 330 core

                uniform vec3 uStarColor;

                in float vAlpha;

                out vec4 fragColor;

                void main() {
                    if (vAlpha < 0.015) {
                        discard;
                    }
                    fragColor = vec4(uStarColor, vAlpha);
                }
                """;

        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Star shader link failed: " + GL20.glGetProgramInfoLog(program));
        }

        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        return new ShaderProgram(program);
    }

    public static ShaderProgram createVertexColorAlpha() {
        String vertexSource = """
                #version 330 core

                layout (location = 0) in vec3 aPosition;
                layout (location = 1) in vec4 aColor;

                uniform mat4 uProjection;
                uniform mat4 uView;

                out vec4 vColor;

                void main() {
                    vColor = aColor;
                    gl_Position = uProjection * uView * vec4(aPosition, 1.0);
                }
                """;

        // uWorldTint scales only rgb, so per-vertex alpha reaches blending unchanged.
        String fragmentSource = """
                #version 330 core

                uniform vec3 uWorldTint;

                in vec4 vColor;

                out vec4 fragColor;

                void main() {
                    fragColor = vec4(vColor.rgb * uWorldTint, vColor.a);
                }
                """;

        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Vertex color alpha shader link failed: " + GL20.glGetProgramInfoLog(program));
        }

        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        return new ShaderProgram(program);
    }

    /**
     * Makes this program current. The setters below only affect the current program, so this call
     * comes first.
     */
    public void bind() {
        GL20.glUseProgram(id);
    }

    /**
     * Clears the current program whatever instance calls it, so it also unbinds any other
     * ShaderProgram.
     */
    public void unbind() {
        GL20.glUseProgram(0);
    }

    /**
     * A missing uniform returns before touching the stack. Otherwise 16 floats are taken from
     * LWJGL's thread-local MemoryStack and popped when the try block ends, so no heap buffer is
     * created per call.
     */
    public void setMatrix4(String name, Matrix4fc matrix) {
        int location = uniformLocation(name);
        if (location < 0) {
            return;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer values = stack.mallocFloat(16);
            // JOML writes column-major from the buffer's position without moving it. That layout
            // matches the transpose flag false, and the buffer can be handed to GL as is.
            matrix.get(values);
            GL20.glUniformMatrix4fv(location, false, values);
        }
    }

    /**
     * Sampler uniforms such as uCloudTexture and uTexture take their texture unit index through
     * this setter, since GL sets samplers only with glUniform1i.
     */
    public void setInt(String name, int value) {
        int location = uniformLocation(name);
        if (location >= 0) {
            GL20.glUniform1i(location, value);
        }
    }

    public void setFloat(String name, float value) {
        int location = uniformLocation(name);
        if (location >= 0) {
            GL20.glUniform1f(location, value);
        }
    }

    /**
     * Reads the three components through the read-only Vector3fc view and uploads them as one
     * vec3.
     */
    public void setVector3(String name, Vector3fc value) {
        int location = uniformLocation(name);
        if (location >= 0) {
            GL20.glUniform3f(location, value.x(), value.y(), value.z());
        }
    }

    public void setVector3(String name, float x, float y, float z) {
        int location = uniformLocation(name);
        if (location >= 0) {
            GL20.glUniform3f(location, x, y, z);
        }
    }

    /**
     * The only four-component setter, used for vec4 uniforms such as uColor in the line shader.
     */
    public void setVector4(String name, float x, float y, float z, float w) {
        int location = uniformLocation(name);
        if (location >= 0) {
            GL20.glUniform4f(location, x, y, z, w);
        }
    }

    /**
     * Clears the cache before deleting the program, because the cached locations only have meaning
     * for this id.
     */
    @Override
    public void close() {
        uniformLocations.clear();
        GL20.glDeleteProgram(id);
    }

    /**
     * The count includes names cached as -1, so it measures distinct names asked for, not uniforms
     * that were found.
     */
    int cachedUniformCountForDiagnostics() {
        return uniformLocations.size();
    }

    /**
     * The first request for a name queries GL and stores the result, even -1. Later requests for
     * that name come from the map.
     */
    private int uniformLocation(String name) {
        Integer cached = uniformLocations.get(name);
        if (cached != null) {
            return cached;
        }

        int location = GL20.glGetUniformLocation(id, name);
        uniformLocations.put(name, location);
        return location;
    }

    /**
     * type is GL_VERTEX_SHADER or GL_FRAGMENT_SHADER. The returned handle is attached by the
     * calling factory and deleted there after linking. On a compile error the exception carries
     * the shader info log, but its message does not say which stage failed.
     */
    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);

        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("Shader compile failed: " + GL20.glGetShaderInfoLog(shader));
        }

        return shader;
    }
}
