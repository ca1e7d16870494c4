/* Stand-in for Forge: not Forge's code, only what this mod calls. See README. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

import org.joml.Vector4f;

public final class ViewportEvent {
    private ViewportEvent() {
    }

    /** Posted when the frame's fog is set up. */
    public static final class RenderFog {
        public static final EventBus<RenderFog> BUS = new EventBus<>();

        private final Vector4f color;

        public RenderFog(Vector4f color) {
            this.color = color;
        }

        public Vector4f getColor() {
            return color;
        }
    }
}
