/*
 * Holds the pipeline, samplers and uniform bindings for one pack final stage and fills its uniform
 * block each frame. updateUniforms derives frame timing and a smoothed wetness, maps the ring
 * buffer's current slot and writes one std140 value per binding in list order. It then records the
 * camera position for next frame's previous-position values and advances the frame counter. The
 * caller uses the returned buffer and then calls finishFrame to move the ring on.
 * uniformBufferSize sizes the block by walking the same bindings in the same order, so the two
 * must agree.
 */
package dev.solvedex.render.program;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.level.material.FogType;

/**
 * GPU resources for one legacy final pipeline.
 *
 * Uniforms are written in {@code std140} layout into a ring buffer, which may
 * be absent. {@link #updateUniforms} advances time-dependent values and writes
 * the block; {@link #finishFrame} then rotates the ring.
 */
public final class PackFinalProgram implements AutoCloseable {
    /**
     * frameTimeCounter wraps back to zero after this many seconds.
     */
    private static final float SECONDS_PER_HOUR = 3_600.0F;
    /**
     * frameCounter counts from 0 up to 720719 and then restarts at 0.
     */
    private static final int FRAME_COUNTER_WRAP = 720_720;

    private final String packId;
    private final String stageName;
    private final RenderPipeline pipeline;
    private final List<LegacyFinalShaderAdapter.SamplerBinding> samplers;
    private final List<LegacyFinalShaderAdapter.UniformBinding> uniforms;
    private final MappableRingBuffer uniformBuffer;

    /**
     * Zero means no frame has been timed yet, which makes the first delta 0.
     */
    private long previousFrameNanos;
    private float lastFrameTime;
    private float frameTimeCounter;
    private float wetness;
    private int frameCounter;
    private double previousCameraX;
    private double previousCameraY;
    private double previousCameraZ;
    /**
     * False until the first updateUniforms finishes; until then PREVIOUS_CAMERA_POSITION falls
     * back to the current position.
     */
    private boolean hasPreviousCamera;

    PackFinalProgram(String packId, String stageName, RenderPipeline pipeline,
                     List<LegacyFinalShaderAdapter.SamplerBinding> samplers,
                     List<LegacyFinalShaderAdapter.UniformBinding> uniforms,
                     MappableRingBuffer uniformBuffer) {
        this.packId = packId;
        this.stageName = stageName;
        this.pipeline = pipeline;
        // The lists are copied, so the binding order used by updateUniforms and by the buffer size
        // cannot change afterwards.
        this.samplers = List.copyOf(samplers);
        this.uniforms = List.copyOf(uniforms);
        this.uniformBuffer = uniformBuffer;
    }

    public String packId() { return packId; }
    public RenderPipeline pipeline() { return pipeline; }
    public String stageName() { return stageName; }
    public List<LegacyFinalShaderAdapter.SamplerBinding> samplers() { return samplers; }

    /**
     * A program built without a ring buffer has no uniform block, and updateUniforms throws on it.
     */
    public boolean hasUniforms() { return uniformBuffer != null; }

    /** Advance frame values and write the std140 block. */
    public GpuBuffer updateUniforms(LevelRenderState state, int width, int height) {
        if (uniformBuffer == null) {
            throw new IllegalStateException(
                    "This shader program has no legacy uniform buffer");
        }
        long now = System.nanoTime();
        // The delta is capped at one second, so a stall adds at most 1.0 to the counters and the
        // wetness step; frames 16,666,667 ns apart give about 0.0167.
        float deltaSeconds = previousFrameNanos == 0L ? 0.0F
                : Math.min((now - previousFrameNanos) / 1_000_000_000.0F, 1.0F);
        previousFrameNanos = now;
        lastFrameTime = deltaSeconds;
        frameTimeCounter = (frameTimeCounter + deltaSeconds) % SECONDS_PER_HOUR;

        // Exponential moving average of wetness toward the current rain intensity.
        float rain = state.weatherRenderState.intensity;
        // With the factor 20 below, the gap to rain halves every 600/20 = 30 seconds while wetness
        // rises and every 200/20 = 10 seconds while it falls.
        float halfLife = rain > wetness ? 600.0F : 200.0F;
        // A zero delta, as on the first frame, leaves wetness unchanged; delta 0.05 with half-life
        // 200 gives blend 1 - 0.5^0.005, about 0.0035.
        float blend = deltaSeconds <= 0.0F ? 0.0F
                : 1.0F - (float) Math.pow(0.5D, deltaSeconds * 20.0F / halfLife);
        wetness += (rain - wetness) * blend;

        // Only the ring's current slot is written, and the mapped view is closed when this block
        // ends, before the buffer is returned.
        try (GpuBufferSlice.MappedView mapped =
                     uniformBuffer.currentBuffer().map(false, true)) {
            Std140Builder writer = Std140Builder.intoBuffer(mapped.data());
            for (LegacyFinalShaderAdapter.UniformBinding uniform : uniforms) {
                writeUniform(writer, uniform.semantic(), state, width, height, rain);
            }
        }
        // The camera is recorded after writing, so PREVIOUS_CAMERA_POSITION in this frame's block
        // holds last frame's position.
        previousCameraX = state.cameraRenderState.pos.x;
        previousCameraY = state.cameraRenderState.pos.y;
        previousCameraZ = state.cameraRenderState.pos.z;
        hasPreviousCamera = true;
        frameCounter = (frameCounter + 1) % FRAME_COUNTER_WRAP;
        // Returns the slot just written; finishFrame afterwards rotates the ring so that the next
        // update writes another slot.
        return uniformBuffer.currentBuffer();
    }

    /**
     * Does nothing for a program without a uniform buffer.
     */
    public void finishFrame() {
        if (uniformBuffer != null) {
            uniformBuffer.rotate();
        }
    }

    private void writeUniform(
            Std140Builder writer,
            LegacyFinalShaderAdapter.UniformSemantic semantic,
            LevelRenderState state,
            int width,
            int height,
            float rain) {
        // Each case writes exactly one value of the semantic's type, and the order and types must
        // match what uniformBufferSize counts for the same list.
        switch (semantic) {
            case VIEW_WIDTH -> writer.putFloat(width);
            case VIEW_HEIGHT -> writer.putFloat(height);
            // A zero height gives 1.0 instead of dividing; 1920 by 1080 gives about 1.778.
            case ASPECT_RATIO -> writer.putFloat(
                    height == 0 ? 1.0F : (float) width / height);
            case FRAME_TIME -> writer.putFloat(lastFrameTime);
            case FRAME_TIME_COUNTER -> writer.putFloat(frameTimeCounter);
            case FRAME_COUNTER -> writer.putInt(frameCounter);
            // floorMod keeps the time of day in 0..23999 even for negative gameTime, so -1 gives
            // 23999, while WORLD_DAY uses plain division, which truncates toward zero.
            case WORLD_TIME -> writer.putInt(
                    (int) Math.floorMod(state.gameTime, 24_000L));
            case WORLD_DAY -> writer.putInt((int) (state.gameTime / 24_000L));
            case RAIN_STRENGTH, RAIN_FACTOR -> writer.putFloat(rain);
            case WETNESS -> writer.putFloat(wetness);
            case EYE_ALTITUDE -> writer.putFloat(
                    (float) state.cameraRenderState.pos.y);
            // Written as a fixed value, not read from the render state.
            case NEAR -> writer.putFloat(0.05F);
            case FAR -> writer.putFloat(state.cameraRenderState.depthFar);
            case SUN_ANGLE -> {
                // Shifts the angle by a quarter turn and wraps it into [0, 1): sunAngle 0 gives
                // 0.25, and sunAngle -π/2 gives 0.
                float turns = (state.skyRenderState.sunAngle + 0.5F * (float) Math.PI)
                        / (2.0F * (float) Math.PI);
                writer.putFloat(turns - (float) Math.floor(turns));
            }
            case SCREEN_BRIGHTNESS -> writer.putFloat(
                    Minecraft.getInstance().options.gamma().get().floatValue());
            case IS_EYE_IN_WATER -> writer.putInt(eyeMedium(
                    state.cameraRenderState.fogType));
            case CAMERA_POSITION -> writer.putVec3(
                    (float) state.cameraRenderState.pos.x,
                    (float) state.cameraRenderState.pos.y,
                    (float) state.cameraRenderState.pos.z);
            // The current position is used only before the first completed update; after that,
            // this case writes the position stored at the end of the previous update.
            case PREVIOUS_CAMERA_POSITION -> {
                if (!hasPreviousCamera) {
                    previousCameraX = state.cameraRenderState.pos.x;
                    previousCameraY = state.cameraRenderState.pos.y;
                    previousCameraZ = state.cameraRenderState.pos.z;
                }
                writer.putVec3((float) previousCameraX,
                        (float) previousCameraY, (float) previousCameraZ);
            }
            case FOG_COLOR -> writer.putVec3(
                    state.cameraRenderState.fogData.color.x,
                    state.cameraRenderState.fogData.color.y,
                    state.cameraRenderState.fogData.color.z);
            case SKY_COLOR -> {
                // Unpacks 0xRRGGBB into channels in 0..1, so 0x7FA0FF gives (127/255, 160/255,
                // 1.0); any bits above the low 24 are ignored.
                int color = state.skyRenderState.skyColor;
                writer.putVec3(((color >>> 16) & 255) / 255.0F,
                        ((color >>> 8) & 255) / 255.0F,
                        (color & 255) / 255.0F);
            }
            // The integer and fractional parts are both split by floor, so negative coordinates
            // stay consistent: -2.25 gives int -3 and fract 0.75.
            case CAMERA_POSITION_INT -> writer.putIVec3(
                    floorToInt(state.cameraRenderState.pos.x),
                    floorToInt(state.cameraRenderState.pos.y),
                    floorToInt(state.cameraRenderState.pos.z));
            case CAMERA_POSITION_FRACT -> writer.putVec3(
                    fract(state.cameraRenderState.pos.x),
                    fract(state.cameraRenderState.pos.y),
                    fract(state.cameraRenderState.pos.z));
            // Uses the stored fields as they are, without the first-frame fallback of
            // PREVIOUS_CAMERA_POSITION.
            case PREVIOUS_CAMERA_POSITION_FRACT -> writer.putVec3(
                    fract(previousCameraX), fract(previousCameraY),
                    fract(previousCameraZ));
            // These values are not taken from the render state; they are written as zero.
            case NIGHT_VISION, IN_NETHER_WASTES, IN_CRIMSON_FOREST,
                 IN_WARPED_FOREST, IN_SOUL_VALLEY, IN_BASALT_DELTAS ->
                    writer.putFloat(0.0F);
        }
    }

    private static int floorToInt(double value) {
        return (int) Math.floor(value);
    }

    private static float fract(double value) {
        return (float) (value - Math.floor(value));
    }

    /**
     * Maps the camera's fog medium to 0 for none or atmospheric, 1 for water, 2 for lava and 3 for
     * powder snow.
     */
    private static int eyeMedium(FogType fogType) {
        return switch (fogType) {
            case WATER -> 1;
            case LAVA -> 2;
            case POWDER_SNOW -> 3;
            case ATMOSPHERIC, NONE -> 0;
        };
    }

    /**
     * Walks the bindings in the same order as updateUniforms, adding each type's std140 size and
     * alignment, then rounds the total up to a multiple of 16 bytes.
     */
    static int uniformBufferSize(
            List<LegacyFinalShaderAdapter.UniformBinding> uniforms) {
        Std140SizeCalculator sizer = new Std140SizeCalculator();
        for (LegacyFinalShaderAdapter.UniformBinding uniform : uniforms) {
            switch (uniform.semantic().type()) {
                case FLOAT -> sizer.putFloat();
                case INT -> sizer.putInt();
                case IVEC3 -> sizer.putIVec3();
                case VEC3 -> sizer.putVec3();
            }
        }
        return sizer.align(16).get();
    }

    @Override
    public void close() {
        // Skipped when there is no ring buffer; the pipeline itself is not closed here.
        if (uniformBuffer != null) {
            uniformBuffer.close();
        }
    }
}
