/* Stand-in for Forge: not Forge's code, only what this mod calls. See README. */
package net.minecraftforge.fml.event.lifecycle;

import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class FMLClientSetupEvent {
    public static EventBus<FMLClientSetupEvent> getBus(BusGroup group) {
        return group.bus(FMLClientSetupEvent.class);
    }

    /** The work runs later on the render thread. */
    public void enqueueWork(Runnable work) {
        Minecraft.getInstance().execute(work);
    }
}
