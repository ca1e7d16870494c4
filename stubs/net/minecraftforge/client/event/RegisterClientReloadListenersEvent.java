/* Stand-in for Forge: not Forge's code, only what this mod calls. See README. */
package net.minecraftforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterClientReloadListenersEvent {
    public static final EventBus<RegisterClientReloadListenersEvent> BUS = new EventBus<>();

    public void registerReloadListener(SimplePreparableReloadListener<?> listener) {
        Minecraft.getInstance().addReloadListener(listener);
    }
}
