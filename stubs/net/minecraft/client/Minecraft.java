/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;

/** The client: its render-thread task queue, resource reload, screen, toasts and main render target. */
public final class Minecraft implements Executor {
    private static volatile Minecraft instance;

    public final Gui gui = new Gui(new ToastManager());
    public final Options options = new Options();
    public Screen screen;
    private final RenderTarget mainRenderTarget;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<SimplePreparableReloadListener<?>> reloadListeners = new CopyOnWriteArrayList<>();
    private final ResourceManager resourceManager = new ResourceManager() {
    };

    public Minecraft(RenderTarget mainRenderTarget) {
        this.mainRenderTarget = mainRenderTarget;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public record Gui(ToastManager toastManager) {
    }

    public static final class Options {
        /**
         * The gamma option is fixed at 0.5 in this stub, whereas in the game it follows the
         * player's brightness setting.
         */
        private final OptionInstance<Double> gamma = new OptionInstance<>(0.5D);

        public OptionInstance<Double> gamma() {
            return gamma;
        }
    }

    public static final class OptionInstance<T> {
        private final T value;

        OptionInstance(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** Queues a task for the render thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the render thread; false when there were none. */
    public boolean runAllTasks() {
        RenderSystem.assertOnRenderThread();
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) {
            task.run();
        }
        return ran;
    }

    public void addReloadListener(SimplePreparableReloadListener<?> listener) {
        reloadListeners.add(listener);
    }

    /** Every listener prepares off the render thread and applies on it. */
    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.allOf(reloadListeners.stream()
                .map(listener -> listener.reload(resourceManager, ForkJoinPool.commonPool(), this))
                .toArray(CompletableFuture[]::new));
    }

    public void setScreen(Screen newScreen) {
        // Unlike the game, which calls removed() on the screen being replaced, this stub only
        // overwrites the field and gives the old screen no notice.
        screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(this);
        }
    }
}
