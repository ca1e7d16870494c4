/*
 * Connects the service to resource reloads. prepare scans the packs and compiles the selected one
 * through prepareReload inside a profiler section. apply passes that result to applyReload, which
 * asserts the render thread.
 */
package dev.solvedex.client;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class ShaderPackReloadListener extends SimplePreparableReloadListener<OculusClientService.ReloadPreparation> {
    private final OculusClientService service;

    public ShaderPackReloadListener(OculusClientService service) {
        this.service = service;
    }

    @Override
    protected OculusClientService.ReloadPreparation prepare(ResourceManager manager, ProfilerFiller profiler) {
        profiler.push("oculus_shaderpack_discovery");
        try {
            return service.prepareReload();
        } finally {
            profiler.pop();
        }
    }

    @Override
    protected void apply(
            OculusClientService.ReloadPreparation result,
            ResourceManager manager,
            ProfilerFiller profiler
    ) {
        service.applyReload(result);
    }
}
