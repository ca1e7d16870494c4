/*
 * Wires one shared client service into Forge's mod and game event buses when the mod is
 * constructed. Client setup is queued onto the render thread. Resource reloads go through a
 * listener that prepares and then applies the selected shader pack. Fog events feed a
 * uniform-state capture, and each frame gets an extra final pass drawn by the service's composite
 * pass. Shutdown closes the service, and the config screen is built around the same instance, so
 * every hook shares one state.
 */
package dev.solvedex;

import com.mojang.logging.LogUtils;

import dev.solvedex.client.OculusClientService;
import dev.solvedex.client.ShaderPackReloadListener;
import dev.solvedex.client.gui.ShaderPackScreen;
import dev.solvedex.render.program.LegacyUniformStateCapture;

import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddFramePassEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Forge-only runtime for Oculus Shaders.
 */
@Mod(SolveDex.MOD_ID)
public final class SolveDex {
    public static final String MOD_ID = "oculus";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Created once when the mod is constructed. Every listener registered below captures this same
     * instance, so config and pipeline state are shared by setup, reloads, rendering and the
     * config screen.
     */
    private final OculusClientService clientService = OculusClientService.createDefault();
    private final LegacyUniformStateCapture uniformStateCapture = new LegacyUniformStateCapture();

    public SolveDex(FMLJavaModLoadingContext context) {
        FMLClientSetupEvent.getBus(context.getModBusGroup())
                .addListener(this::onClientSetup);

        RegisterClientReloadListenersEvent.BUS.addListener(this::registerReloadListener);
        ViewportEvent.RenderFog.BUS.addListener(uniformStateCapture::captureFog);
        // The pass id is the mod namespace plus shaderpack_final. The same composite pass object
        // is handed to every frame's event, not a new one per frame.
        AddFramePassEvent.BUS.addListener(event -> event.addPass(
                Identifier.fromNamespaceAndPath(MOD_ID, "shaderpack_final"),
                clientService.compositePass()
        ));

        // The service's close() asserts that it runs on the render thread, so this hook depends on
        // the shutdown event being delivered there.
        GameShuttingDownEvent.BUS.addListener(event -> clientService.close());
        MinecraftForge.registerConfigScreen(parent -> new ShaderPackScreen(parent, clientService));
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // Queued rather than called directly, because initializeOnRenderThread asserts it is on
        // the render thread and queries the GPU device.
        event.enqueueWork(clientService::initializeOnRenderThread);
    }

    private void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new ShaderPackReloadListener(clientService));
    }
}
