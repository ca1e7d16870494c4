/* Stand-in for Forge: not Forge's code, only what this mod calls. See README. */
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class GameShuttingDownEvent {
    public static final EventBus<GameShuttingDownEvent> BUS = new EventBus<>();
}
