/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> {
    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    /** Prepares on the background executor, then applies on the game's. */
    public final CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor game) {
        return CompletableFuture.supplyAsync(() -> prepare(manager, ProfilerFiller.INACTIVE), background)
                .thenAcceptAsync(prepared -> apply(prepared, manager, ProfilerFiller.INACTIVE), game);
    }
}
