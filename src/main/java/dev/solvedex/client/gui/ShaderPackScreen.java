/*
 * Shows the player's pack choice, the shaders switch and the backend and pipeline status, and lets
 * the player apply or leave. The choice and the switch are kept in two screen-local fields, seeded
 * from the stored config, and are changed only by clicks. Every rebuild runs init again, which
 * makes all widgets afresh from those fields and from the service's current state. Apply hands
 * both values to the service, reads back what it stored, and rebuilds once at once and again when
 * the service's work completes.
 */
package dev.solvedex.client.gui;

import dev.solvedex.client.OculusClientService;
import dev.solvedex.shaderpack.ShaderPackDescriptor;
import dev.solvedex.shaderpack.ShaderPackRepository;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The mod's config screen: pick a discovered pack, turn shaders on or off, apply, and see the
 * backend and pipeline status.
 */
public final class ShaderPackScreen extends Screen {
    /**
     * The screen that Done returns to.
     */
    private final Screen parent;
    private final OculusClientService service;
    /** The choice on the screen, stored only by Apply. */
    private String pickedPack;
    /**
     * The switch as shown on the screen; like pickedPack it reaches the service only through
     * Apply.
     */
    private boolean shadersEnabled;

    public ShaderPackScreen(Screen parent, OculusClientService service) {
        super(Component.translatable("oculus.screen.title"));
        this.parent = parent;
        this.service = service;
        // Seeded from the stored config, so choices that were never applied are gone when the
        // screen is opened again.
        this.pickedPack = service.config().selectedPack();
        this.shadersEnabled = service.config().shadersEnabled();
    }

    @Override
    public void added() {
        // Packs copied in while the game runs show up: the scan runs off the render thread, and
        // the widgets are rebuilt on it.
        service.refreshAsync().thenRunAsync(this::rebuildWidgets, Minecraft.getInstance());
    }

    @Override
    protected void init() {
        // init reads the discovery result afresh on every rebuild, so the rebuild after the
        // background refresh shows newly found packs.
        ShaderPackRepository.DiscoveryResult discovery = service.discovery();
        // Starts as the raw id, or the translated "none" when blank; the loop swaps in the display
        // name when a discovered pack has that id, so an id no longer found is shown as the id
        // itself.
        String pickedName = pickedPack.isBlank()
                ? Component.translatable("oculus.screen.none").getString()
                : pickedPack;
        if (discovery.packs().isEmpty()) {
            addRenderableWidget(new StringWidget(Component.translatable("oculus.screen.no_packs")));
        }
        for (ShaderPackDescriptor pack : discovery.packs()) {
            if (pack.id().equals(pickedPack)) {
                pickedName = pack.displayName();
            }
            // Picking only changes the screen's choice and rebuilds, so the "selected" line
            // follows; nothing is stored until Apply.
            addRenderableWidget(new Button(Component.literal(pack.displayName()), button -> {
                pickedPack = pack.id();
                rebuildWidgets();
            }));
        }
        addRenderableWidget(new StringWidget(Component.translatable("oculus.screen.selected", pickedName)));
        for (ShaderPackRepository.DiscoveryIssue issue : discovery.issues()) {
            addRenderableWidget(new StringWidget(Component.translatable(
                    "oculus.screen.rejected", issue.path().getFileName(), issue.message())));
        }
        Button toggle = addRenderableWidget(new Button(
                Component.translatable(shadersEnabled ? "oculus.screen.shaders.on" : "oculus.screen.shaders.off"),
                button -> {
                    // Flips the local value only; the label is recomputed by the rebuild.
                    shadersEnabled = !shadersEnabled;
                    rebuildWidgets();
                }));
        // Greyed out when the service reports no usable pipeline, while the label still shows the
        // local value, as in "[Shaders: OFF] inactive".
        toggle.active = service.shaderPipelineAvailable();
        addRenderableWidget(new StringWidget(Component.translatable(
                "oculus.screen.backend", service.backendName(), service.graphicsApi(), service.decision())));
        addRenderableWidget(new StringWidget(Component.translatable(
                "oculus.screen.pipeline",
                service.pipelineState(),
                service.activePackId().isBlank() ? Component.translatable("oculus.screen.none") : service.activePackId(),
                Component.translatable(service.shadersActive() ? "oculus.screen.yes" : "oculus.screen.no"))));
        // The error line appears only while the service holds a non-blank error.
        if (!service.pipelineError().isBlank()) {
            addRenderableWidget(new StringWidget(Component.translatable("oculus.screen.error", service.pipelineError())));
        }
        addRenderableWidget(new Button(Component.translatable("oculus.screen.apply"), button -> apply()));
        // Leaves without applying, so the choices made since the last Apply are dropped.
        addRenderableWidget(new Button(Component.translatable("oculus.screen.done"), button -> minecraft.setScreen(parent)));
    }

    private void apply() {
        // The future's result and failure are both ignored; whenCompleteAsync on the game's
        // executor only schedules one more rebuild, so the status lines catch up once the work
        // ends.
        service.applySelection(pickedPack, shadersEnabled)
                .whenCompleteAsync((ignored, failure) -> rebuildWidgets(), minecraft);
        // The service may have stored shaders off, for example with no pack picked.
        pickedPack = service.config().selectedPack();
        shadersEnabled = service.config().shadersEnabled();
        // Rebuilds at once with the values read back, before the service's work has completed.
        rebuildWidgets();
    }
}
