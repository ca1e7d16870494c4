/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.client.main;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.AddFramePassEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The host's part: starts the mod as the game and its loader do, then runs typed commands:
 * reload, frame, config, click LABEL, quit. The main thread is the render thread.
 */
public final class Main {
    static {
        // With one worker, CompletableFuture's default executor is a thread per task, which
        // waitUntilIdle cannot see; two workers keep all background work in the common pool.
        if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
            System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "2");
        }
        // The game's log and the launcher's output share one stream, so they stay in order.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
    }

    private static final String MOD_CLASS = "dev.solvedex.SolveDex";

    private final GpuDevice device;
    private final Minecraft minecraft;
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private int frame;

    private Main(GpuDevice device) {
        this.device = device;
        this.minecraft = new Minecraft(new RenderTarget(
                device.createTexture("Main colour", 854, 480), device.createTexture("Main depth", 854, 480)));
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        String backend = "OpenGL";
        for (int index = 0; index < args.length; index += 2) {
            String value = index + 1 < args.length ? args[index + 1] : "";
            switch (args[index]) {
                case "--gameDir" -> gameDir = Path.of(value);
                case "--backend" -> backend = value;
                default -> throw new IllegalArgumentException("Unknown option " + args[index]);
            }
        }
        Main game = start(gameDir, backend);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = "";
        while (line != null) {
            System.out.println("> commands: reload, frame, config, click LABEL, quit");
            line = input.readLine();
            try {
                if (!game.command(line == null ? "quit" : line.trim())) {
                    return;
                }
            } catch (RuntimeException exception) {
                exception.printStackTrace(System.out);
            }
        }
    }

    /** Starts the game with the mod in it: construction, client setup, reload listeners, first reload. */
    public static Main start(Path gameDir, String backend) throws ReflectiveOperationException {
        EventBus.clearAll();
        FMLPaths.loadAbsolutePaths(gameDir);
        GpuDevice device = new GpuDevice(backend);
        RenderSystem.initRenderer(device);
        Main game = new Main(device);
        Class<?> modClass = Class.forName(MOD_CLASS);
        String modId = modClass.getAnnotation(Mod.class).value();
        ModList.add(modId);
        Language.load(modId);
        BusGroup modBus = new BusGroup();
        modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modBus));
        FMLClientSetupEvent.getBus(modBus).post(new FMLClientSetupEvent());
        game.waitUntilIdle();
        RegisterClientReloadListenersEvent.BUS.post(new RegisterClientReloadListenersEvent());
        game.command("reload");
        return game;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** The state of the last frame. */
    public LevelRenderState levelRenderState() {
        return levelRenderState;
    }

    /** Runs one command and waits until its work is done; false after quit. */
    public boolean command(String line) {
        String[] words = line.split("\\s+", 2);
        switch (words[0]) {
            case "reload" -> {
                CompletableFuture<Void> reload = minecraft.reloadResourcePacks();
                waitUntilIdle();
                reload.join();
                System.out.println("reload done");
            }
            case "frame" -> frame();
            case "config" -> {
                minecraft.setScreen(MinecraftForge.configScreenFactory().apply(new Screen(Component.literal("Mods"))));
                waitUntilIdle();
                printScreen();
            }
            case "click" -> click(words.length > 1 ? words[1] : "");
            case "quit" -> {
                GameShuttingDownEvent.BUS.post(new GameShuttingDownEvent());
                waitUntilIdle();
                minecraft.getMainRenderTarget().getColorTexture().close();
                minecraft.getMainRenderTarget().getDepthTexture().close();
                List<String> open = device.openObjects();
                System.out.println("GPU objects left open: " + (open.isEmpty() ? "none" : open));
                return false;
            }
            case "" -> {
            }
            default -> System.out.println("Unknown command " + words[0]);
        }
        return true;
    }

    /** One frame: fog, then the frame passes; returns what they drew, after printing it. */
    public List<RenderPass.Draw> frame() {
        frame++;
        // In the game these values are extracted from the world each frame. Here they come from
        // the frame count alone: frame 1 gives gameTime 1050, camera (0.5, 64.25, -1.5) and
        // sunAngle 1050 / 24000 · 2π ≈ 0.275. Fog colour and sky colour stay fixed.
        levelRenderState.gameTime = 1_000L + 50L * frame;
        levelRenderState.cameraRenderState.pos.set(0.5 * frame, 64.0 + 0.25 * frame, -1.5 * frame);
        levelRenderState.cameraRenderState.fogData.color.set(0.6F, 0.7F, 0.9F, 1.0F);
        levelRenderState.skyRenderState.skyColor = 0x78A7FF;
        levelRenderState.skyRenderState.sunAngle = (float) (levelRenderState.gameTime % 24_000L / 24_000.0 * 2 * Math.PI);
        ViewportEvent.RenderFog.BUS.post(new ViewportEvent.RenderFog(levelRenderState.cameraRenderState.fogData.color));
        AddFramePassEvent event = AddFramePassEvent.BUS.post(new AddFramePassEvent());
        List<RenderPass.Draw> all = new ArrayList<>();
        event.passes().forEach((id, pass) -> {
            pass.execute(levelRenderState);
            List<RenderPass.Draw> draws = device.takeDraws();
            System.out.println("frame " + frame + ": pass " + id + (draws.isEmpty() ? " drew nothing" : ""));
            draws.forEach(Main::printDraw);
            all.addAll(draws);
        });
        return all;
    }

    private static void printDraw(RenderPass.Draw draw) {
        System.out.println("  draw " + draw.vertexCount() + " vertices into " + draw.target().label()
                + " with pipeline " + draw.pipeline().location());
        draw.samplers().forEach((name, texture) -> System.out.println("  sampler " + name + ": " + texture.label()));
        draw.uniforms().forEach((name, bytes) -> {
            StringBuilder words = new StringBuilder();
            for (int offset = 0; offset + 4 <= bytes.limit(); offset += 4) {
                // The block has no types here: a word that reads as a small integer is shown as one,
                // any other as a float.
                int bits = bytes.getInt(offset);
                words.append(' ').append(offset).append('=').append(Math.abs((long) bits) < (1 << 23)
                        ? Integer.toString(bits) : Float.toString(Float.intBitsToFloat(bits)));
            }
            System.out.println("  uniform block " + name + " (" + bytes.limit() + " bytes):" + words);
        });
    }

    private void click(String label) {
        Button button = minecraft.screen == null ? null : minecraft.screen.widgets().stream()
                .filter(widget -> widget instanceof Button && widget.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElse(null);
        if (button == null) {
            System.out.println("No button " + label);
        } else if (!button.active) {
            System.out.println(label + " cannot be pressed");
        } else {
            button.onPress();
            waitUntilIdle();
            printScreen();
        }
    }

    private void printScreen() {
        Screen screen = minecraft.screen;
        System.out.println("== " + screen.getTitle().getString() + " ==");
        for (AbstractWidget widget : screen.widgets()) {
            String text = widget.getMessage().getString();
            System.out.println(widget instanceof Button
                    ? "  [" + text + "]" + (widget.active ? "" : " (cannot be pressed)") : "  " + text);
        }
    }

    /** Waits for background work, runs what it queued for the render thread, until both are done. */
    private void waitUntilIdle() {
        do {
            ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES);
        } while (minecraft.runAllTasks());
    }
}
