/* Stand-in for Forge: not Forge's code, only what this mod calls. See README. */
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted each frame; the passes added run after the level is drawn, in the order added. */
public final class AddFramePassEvent {
    public static final EventBus<AddFramePassEvent> BUS = new EventBus<>();

    private final Map<Identifier, FramePass> passes = new LinkedHashMap<>();

    public interface FramePass {
        void execute(LevelRenderState levelRenderState);
    }

    public void addPass(Identifier id, FramePass pass) {
        passes.put(id, pass);
    }

    public Map<Identifier, FramePass> passes() {
        return passes;
    }
}
