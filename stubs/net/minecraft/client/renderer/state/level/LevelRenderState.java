/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.material.FogType;

import org.joml.Vector3d;
import org.joml.Vector4f;

/** What the game extracted from the world for one frame. */
public final class LevelRenderState {
    public long gameTime;
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final WeatherRenderState weatherRenderState = new WeatherRenderState();
    public final SkyRenderState skyRenderState = new SkyRenderState();

    public static final class CameraRenderState {
        public final Vector3d pos = new Vector3d();
        public float depthFar = 256.0F;
        public FogType fogType = FogType.ATMOSPHERIC;
        public final FogData fogData = new FogData();
    }

    public static final class FogData {
        public final Vector4f color = new Vector4f();
    }

    public static final class WeatherRenderState {
        public float intensity;
    }

    public static final class SkyRenderState {
        public float sunAngle;
        public int skyColor;
    }
}
