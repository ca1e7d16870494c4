/*
 * Keeps the shader-pack config, the scanned pack list and the active shader pipeline consistent
 * with what the graphics backend allows. createDefault loads the saved config.
 * initializeOnRenderThread then decides from the backend name and a mod-conflict probe whether the
 * pipeline may run; if it may not, it forces shaders off and shows a toast. Each resource reload
 * calls prepareReload in its prepare step to scan packs and compile the selected one, then
 * applyReload on the render thread, which hands the result to reconcilePipeline. A failed
 * activation falls back to the last pipeline that activated. applySelection saves a new choice and
 * starts a reload.
 */
package dev.solvedex.client;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.solvedex.SolveDex;
import dev.solvedex.config.OculusConfig;
import dev.solvedex.config.OculusConfigStore;
import dev.solvedex.render.BackendPolicy;
import dev.solvedex.render.GraphicsApi;
import dev.solvedex.render.pipeline.OculusCompositePass;
import dev.solvedex.render.pipeline.ShaderPipelineManager;
import dev.solvedex.render.program.PackProgramCompiler;
import dev.solvedex.render.program.PreparedPackPipeline;
import dev.solvedex.shaderpack.ShaderPackDescriptor;
import dev.solvedex.shaderpack.ShaderPackLimits;
import dev.solvedex.shaderpack.ShaderPackRepository;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Owns shader-pack discovery, backend policy, and shader-stage execution.
 */
public final class OculusClientService {
    /** Whether this build can execute selected shader packs at all. */
    private static final boolean PIPELINE_AVAILABLE = true;
    private static final SystemToast.SystemToastId BACKEND_WARNING_TOAST = new SystemToast.SystemToastId(10_000L);

    private final OculusConfigStore configStore;
    private final ShaderPackRepository repository;
    private final PackProgramCompiler compiler;
    private final ShaderPipelineManager pipelineManager;
    private final OculusCompositePass compositePass;
    /**
     * Holds the latest scan. It starts empty so discovery() returns a result before the first
     * scan. refreshAsync publishes into it from a pool thread.
     */
    private final AtomicReference<ShaderPackRepository.DiscoveryResult> discovery = new AtomicReference<>(
            new ShaderPackRepository.DiscoveryResult(List.of(), List.of())
    );

    /**
     * Replaced by createDefault's load, and stays DEFAULT if that load throws. Shader toggling and
     * selection later replace it only on the render thread.
     */
    private volatile OculusConfig config = OculusConfig.DEFAULT;
    /**
     * Most recent reload result, kept so initializeOnRenderThread can reconcile it once the
     * backend decision is known. applySelection clears it.
     */
    private volatile ReloadPreparation lastPreparation;
    /**
     * The last program that pipelineManager.activate accepted, used by restoreOrReject as the
     * fallback. Nothing here ever clears it.
     */
    private volatile PreparedPackPipeline lastKnownGoodPreparation;
    private volatile GraphicsApi graphicsApi = GraphicsApi.UNKNOWN;
    private volatile String backendName = "not initialized";
    /**
     * Starts as the unknown-backend denial, so reconcilePipeline deactivates rather than activates
     * until initializeOnRenderThread evaluates the backend.
     */
    private volatile BackendPolicy.Decision decision = BackendPolicy.Decision.DISABLE_UNKNOWN_BACKEND;

    private OculusClientService(
            OculusConfigStore configStore,
            ShaderPackRepository repository,
            PackProgramCompiler compiler
    ) {
        this.configStore = configStore;
        this.repository = repository;
        this.compiler = compiler;
        this.pipelineManager = new ShaderPipelineManager(compiler);
        this.compositePass = new OculusCompositePass(pipelineManager);
    }

    public static OculusClientService createDefault() {
        // The config lives in the Forge config directory as oculus.properties, and packs are
        // scanned from the shaderpacks folder under the game directory.
        OculusConfigStore configStore = new OculusConfigStore(FMLPaths.CONFIGDIR.get().resolve("oculus.properties"));
        OculusClientService service = new OculusClientService(
                configStore,
                new ShaderPackRepository(FMLPaths.GAMEDIR.get().resolve("shaderpacks"), ShaderPackLimits.DEFAULT),
                new PackProgramCompiler(ShaderPackLimits.DEFAULT)
        );
        // A load failure is logged and the DEFAULT config is kept, so creating the service does
        // not fail on a bad or unreadable file.
        try {
            service.config = configStore.load();
        } catch (IOException exception) {
            SolveDex.LOGGER.error("Could not load Oculus configuration from {}", configStore.path(), exception);
        }
        return service;
    }

    public void initializeOnRenderThread() {
        RenderSystem.assertOnRenderThread();
        GpuDevice device = RenderSystem.tryGetDevice();
        // With no device, the name becomes "unavailable" and is still passed to fromBackendName
        // for mapping.
        backendName = device == null ? "unavailable" : device.getDeviceInfo().backendName();
        graphicsApi = GraphicsApi.fromBackendName(backendName);
        boolean optiFinePresent = detectOptiFine();
        // PIPELINE_AVAILABLE is constant true, so the decision depends only on the detected API
        // and the conflict probe.
        decision = BackendPolicy.evaluate(graphicsApi, optiFinePresent, PIPELINE_AVAILABLE);
        SolveDex.LOGGER.info(
                "Oculus graphics backend: {} ({}); shader pipeline decision: {}",
                backendName,
                graphicsApi,
                decision
        );
        // Persists the forced-off flag whenever the policy denies the pipeline. Only the enabled
        // flag changes; the selected pack id is kept.
        if (config.shadersEnabled() && decision != BackendPolicy.Decision.ALLOW_OPENGL_PIPELINE) {
            config = config.withShadersEnabled(false);
            saveConfig();
            SolveDex.LOGGER.warn("Disabled configured shader rendering because the backend policy is {}", decision);
        }
        if (decision != BackendPolicy.Decision.ALLOW_OPENGL_PIPELINE) {
            showSafetyWarning();
        }
        // Reconciles only if a reload was already applied. Otherwise the next applyReload does it
        // with the decision now set.
        if (lastPreparation != null) {
            reconcilePipeline(lastPreparation);
        }
    }

    /**
     * Checks two mod ids first, then looks up a class by name without initializing it (the false
     * argument).
     */
    private static boolean detectOptiFine() {
        if (ModList.isLoaded("optifine") || ModList.isLoaded("optiforge")) {
            return true;
        }
        try {
            Class.forName("net.optifine.Config", false, OculusClientService.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (LinkageError error) {
            SolveDex.LOGGER.warn("OptiFine class probe encountered an incompatible class", error);
            return true;
        }
    }

    private void showSafetyWarning() {
        Minecraft minecraft = Minecraft.getInstance();
        // The switch covers every Decision. The allow case yields null so no toast is built,
        // although the caller only reaches here when the pipeline is denied.
        Component detail = switch (decision) {
            case DISABLE_VULKAN_UNSUPPORTED -> Component.translatable("oculus.warning.vulkan");
            case DISABLE_OPTIFINE_CONFLICT -> Component.translatable("oculus.warning.optifine");
            case DISABLE_PIPELINE_NOT_IMPLEMENTED -> Component.translatable("oculus.warning.pipeline_unavailable");
            case DISABLE_UNKNOWN_BACKEND -> Component.translatable("oculus.warning.unknown");
            case ALLOW_OPENGL_PIPELINE -> null;
        };
        if (detail != null) {
            SystemToast.add(
                    minecraft.gui.toastManager(),
                    BACKEND_WARNING_TOAST,
                    Component.translatable("oculus.warning.title"),
                    detail
            );
        }
    }

    /**
     * Never throws on an I/O failure. It returns an empty pack list with one issue naming the
     * directory and the exception message; that message may be null.
     */
    public ShaderPackRepository.DiscoveryResult discover() {
        try {
            return repository.discover();
        } catch (IOException exception) {
            SolveDex.LOGGER.error("Could not scan shader-pack directory {}", repository.directory(), exception);
            return new ShaderPackRepository.DiscoveryResult(
                    List.of(),
                    List.of(new ShaderPackRepository.DiscoveryIssue(repository.directory(), exception.getMessage(), null))
            );
        }
    }

    public void applyDiscovery(ShaderPackRepository.DiscoveryResult result) {
        // Stored before logging, so readers see the new result even when it has issues. Warnings
        // are logged only when some entries were rejected.
        discovery.set(result);
        if (!result.issues().isEmpty()) {
            SolveDex.LOGGER.warn(
                    "Shader-pack scan found {} valid pack(s) and {} rejected entry/entries",
                    result.packs().size(),
                    result.issues().size()
            );
            result.issues().forEach(issue -> SolveDex.LOGGER.warn(
                    "Rejected shader-pack entry {}: {}",
                    issue.path(),
                    issue.message()
            ));
        }
    }

    /**
     * Reads config once into a snapshot so every check uses one value even if the render thread
     * replaces it meanwhile. Disabled shaders or a blank selection return no program and an empty
     * error. If the config still says enabled, reconcilePipeline reports that as a selection
     * mismatch.
     */
    public ReloadPreparation prepareReload() {
        ShaderPackRepository.DiscoveryResult result = discover();
        OculusConfig snapshot = config;
        if (!snapshot.shadersEnabled() || snapshot.selectedPack().isBlank()) {
            return new ReloadPreparation(result, null, "");
        }
        // Matches by exact id; if two packs share an id, the first in the scan order wins.
        ShaderPackDescriptor selected = result.packs().stream()
                .filter(pack -> pack.id().equals(snapshot.selectedPack()))
                .findFirst()
                .orElse(null);
        if (selected == null) {
            return new ReloadPreparation(
                    result,
                    null,
                    "Selected shader pack '" + snapshot.selectedPack() + "' was not found"
            );
        }
        // Any Exception from compiling becomes an error string instead of failing the reload. A
        // null message falls back to the simple class name, so a bare NullPointerException yields
        // "NullPointerException".
        try {
            return new ReloadPreparation(result, compiler.prepare(selected), "");
        } catch (Exception exception) {
            SolveDex.LOGGER.error("Could not prepare shader pack '{}'", selected.displayName(), exception);
            String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            return new ReloadPreparation(result, null, message);
        }
    }

    /**
     * Applies a prepared reload on Minecraft's render thread and reconciles the active pipeline with it.
     *
     * <p>If the selected pack is missing or fails preparation, the last pipeline that was accepted is
     * restored when there is one, and the rejection is recorded.</p>
     */
    public void applyReload(ReloadPreparation preparation) {
        RenderSystem.assertOnRenderThread();
        applyDiscovery(preparation.discovery());
        // Saved before reconciling so initializeOnRenderThread can replay it if it runs later.
        lastPreparation = preparation;
        reconcilePipeline(preparation);
    }

    /**
     * Activates only when shaders are enabled and the policy allows the pipeline; otherwise it
     * deactivates. Checks run in this order: no preparation, a preparation error, a program that
     * is null or was built for a different pack than the current selection, then activation
     * itself. Each failure goes through restoreOrReject. Only a successful activate updates the
     * fallback.
     */
    private void reconcilePipeline(ReloadPreparation preparation) {
        RenderSystem.assertOnRenderThread();
        if (config.shadersEnabled() && decision == BackendPolicy.Decision.ALLOW_OPENGL_PIPELINE) {
            if (preparation == null) {
                restoreOrReject("Shader-pack resources have not been prepared yet");
            } else if (!preparation.error().isBlank()) {
                restoreOrReject(preparation.error());
            } else if (preparation.program() == null
                    || !preparation.program().pack().id().equals(config.selectedPack())) {
                restoreOrReject("Prepared shader pack does not match the current selection");
            } else if (pipelineManager.activate(preparation.program())) {
                lastKnownGoodPreparation = preparation.program();
            } else {
                restoreOrReject(pipelineManager.lastError());
            }
        } else {
            pipelineManager.deactivate();
        }
    }

    /**
     * With no previously accepted pipeline, the message is recorded as a rejection. Otherwise the
     * manager restores the fallback and keeps the message.
     */
    private void restoreOrReject(String message) {
        PreparedPackPipeline fallback = lastKnownGoodPreparation;
        if (fallback == null) {
            pipelineManager.reject(message);
        } else {
            pipelineManager.restore(fallback, message);
        }
    }

    /**
     * supplyAsync without an executor scans on the common pool. The result is stored before the
     * future completes, and the active pipeline is not touched.
     */
    public CompletableFuture<ShaderPackRepository.DiscoveryResult> refreshAsync() {
        return CompletableFuture.supplyAsync(this::discover).thenApply(result -> {
            applyDiscovery(result);
            return result;
        });
    }

    public CompletableFuture<Void> applySelection(String packId, boolean enabled) {
        RenderSystem.assertOnRenderThread();
        // Enabling needs a non-blank id and an allowing policy. For example, enabled=true with a
        // blank id saves shaders as off.
        boolean effectiveEnabled = enabled && !packId.isBlank() && shaderPipelineAvailable();
        config = config.withSelectedPack(packId).withShadersEnabled(effectiveEnabled);
        saveConfig();
        // Disabling deactivates at once, before the reload finishes. Enabling waits for the
        // reload's applyReload to activate.
        if (!effectiveEnabled) {
            pipelineManager.deactivate();
        }
        // Cleared so initializeOnRenderThread cannot replay a preparation made for the previous
        // selection.
        lastPreparation = null;
        // The reload runs ShaderPackReloadListener, whose prepare and apply steps read the config
        // just saved.
        return Minecraft.getInstance().reloadResourcePacks();
    }

    /**
     * Save failures are only logged; the in-memory config keeps the change.
     */
    private void saveConfig() {
        try {
            configStore.save(config);
        } catch (IOException exception) {
            SolveDex.LOGGER.error("Could not save Oculus configuration to {}", configStore.path(), exception);
        }
    }

    public OculusConfig config() {
        return config;
    }

    public ShaderPackRepository.DiscoveryResult discovery() {
        return discovery.get();
    }

    public GraphicsApi graphicsApi() {
        return graphicsApi;
    }

    public String backendName() {
        return backendName;
    }

    public BackendPolicy.Decision decision() {
        return decision;
    }

    public boolean shaderPipelineAvailable() {
        return decision == BackendPolicy.Decision.ALLOW_OPENGL_PIPELINE;
    }

    /**
     * Needs both the saved flag and a READY manager state; the flag alone can be true while
     * activation failed.
     */
    public boolean shadersActive() {
        return config.shadersEnabled() && pipelineManager.state() == ShaderPipelineManager.State.READY;
    }

    public String activePackId() {
        return pipelineManager.activePackId();
    }

    public ShaderPipelineManager.State pipelineState() {
        return pipelineManager.state();
    }

    public String pipelineError() {
        return pipelineManager.lastError();
    }

    public OculusCompositePass compositePass() {
        return compositePass;
    }

    /**
     * Asserts the render thread, then closes the manager before the pass that draws with it.
     */
    public void close() {
        RenderSystem.assertOnRenderThread();
        pipelineManager.close();
        compositePass.close();
    }

    /**
     * Result of prepareReload: the scan, the compiled program or null, and an error string that is
     * empty when nothing failed.
     */
    public record ReloadPreparation(
            ShaderPackRepository.DiscoveryResult discovery,
            PreparedPackPipeline program,
            String error
    ) {
    }
}
