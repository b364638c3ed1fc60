// Stand-in for the game's launch (net.minecraft.server.Main) together with the loader's part: loads
// the mods from the classpath and from the jars in mods/, constructs them, loads and watches their
// configs, posts the lifecycle, command, server and tick events, and runs console commands.
// --client runs the client dist, where "config <modid>" opens that mod's config screen.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileWatcher;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.brigadier.CommandDispatcher;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Main {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private final Dist dist;
    private final Consumer<String> console;
    private final CommandSourceStack consoleSource;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Queue<String> typed = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    private Main(Dist dist, Consumer<String> console) {
        this.dist = dist;
        this.console = console;
        this.consoleSource = new CommandSourceStack(4, console);
    }

    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        int gameDir = options.indexOf("--gameDir");
        Main host = start(Path.of(gameDir >= 0 ? options.get(gameDir + 1) : "."),
                options.contains("--client"), System.out::println);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) host.typed.add(line);
            } catch (IOException ignored) {}
            host.typed.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (host.running) {
            long start = System.currentTimeMillis();
            host.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
        host.stop();
    }

    /** Loads the mods found in gameDir/mods and on the classpath and starts the server. */
    public static Main start(Path gameDir, boolean client, Consumer<String> console) throws Exception {
        // Dist.CLIENT only selects client classes and events here; a real client starts from
        // net.minecraft.client.main.Main, not this server entry.
        Main host = new Main(client ? Dist.CLIENT : Dist.DEDICATED_SERVER, console);
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(FMLPaths.MODSDIR.get());
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        List<URL> jars = new ArrayList<>();
        try (DirectoryStream<Path> found = Files.newDirectoryStream(FMLPaths.MODSDIR.get(), "*.jar")) {
            for (Path jar : found) if (isModJar(jar)) jars.add(jar.toUri().toURL());
        }
        ClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), Main.class.getClassLoader());
        for (URL toml : Collections.list(loader.getResources(MODS_TOML))) host.loadMods(toml, loader);

        List<ModContainer> mods = ModList.get().getSortedMods();
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
                config.getSpec().load(file);
                mod.getEventBus().post(new ModConfigEvent.Loading());
                FileWatcher.defaultInstance().addWatchFuture(file, () -> {
                    config.getSpec().load(file);
                    mod.getEventBus().post(new ModConfigEvent.Reloading());
                }).join();
            }
        }
        // The stub posts common setup to each mod in turn on this thread and then runs the queued
        // work, whereas NeoForge dispatches this event to mods in parallel.
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        mods.forEach(mod -> mod.getEventBus().post(setup));
        setup.runQueuedWork();
        if (client) mods.forEach(mod -> mod.getEventBus().post(new FMLClientSetupEvent()));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(host.dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        return host;
    }

    private static boolean isModJar(Path jar) {
        try (JarFile file = new JarFile(jar.toFile())) {
            return file.getEntry(MODS_TOML) != null;
        } catch (IOException notAJar) {
            return false;
        }
    }

    /** Gives each mod that a mods.toml names a container, then constructs and registers the classes beside it. */
    private void loadMods(URL toml, ClassLoader loader) throws Exception {
        URI uri = toml.toURI();
        if (uri.getScheme().equals("jar")) FileSystems.newFileSystem(uri, Map.of());
        Path root = Path.of(uri).getParent().getParent();
        List<Config> declared = TomlFormat.instance().createParser().parse(toml).get("mods");
        for (Config mod : declared) {
            // Only mods named in a mods.toml get containers here; NeoForge's list also holds the
            // minecraft and neoforge mods.
            ModList.get().getSortedMods().add(new ModContainer(mod.get("modId"), BusBuilder.builder().build()));
        }
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(f -> f.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : classes) {
            ClassNode node = new ClassNode();
            new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
            String name = node.name.replace('/', '.');
            for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
                    values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
                }
                if (annotation.desc.equals(Type.getDescriptor(Mod.class)) && forDist(values.get("dist"))) {
                    construct(Class.forName(name, true, loader), container((String) values.get("value")));
                } else if (annotation.desc.equals(Type.getDescriptor(EventBusSubscriber.class)) && forDist(values.get("value"))) {
                    subscribe(Class.forName(name, true, loader),
                            container((String) values.getOrDefault("modid", declared.get(0).get("modId"))));
                }
            }
        }
    }

    private static ModContainer container(String modId) {
        return ModList.get().getModContainerById(modId).orElseThrow();
    }

    /** ASM hands an enum array over as a list of {descriptor, constant name}; no array means every dist. */
    @SuppressWarnings("unchecked")
    private boolean forDist(Object dists) {
        return dists == null || ((List<String[]>) dists).stream().anyMatch(d -> d[1].equals(dist.name()));
    }

    private void construct(Class<?> modClass, ModContainer container) throws Exception {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes())
                .map(type -> type == IEventBus.class ? container.getEventBus() : type == ModContainer.class ? container : dist)
                .toArray();
        constructor.newInstance(args);
    }

    /** Registers the static listeners on the mod's bus when they take mod-bus events, else on the game bus. */
    private static void subscribe(Class<?> subscriber, ModContainer container) {
        boolean modBus = Arrays.stream(subscriber.getDeclaredMethods())
                .filter(m -> m.isAnnotationPresent(SubscribeEvent.class))
                .map(Method::getParameterTypes)
                .anyMatch(params -> IModBusEvent.class.isAssignableFrom(params[0]));
        (modBus ? container.getEventBus() : NeoForge.EVENT_BUS).register(subscriber);
    }

    /** One server tick: Pre, the console lines typed since the last tick, Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
        for (String line; running && (line = typed.poll()) != null; ) command(line);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    /** Runs one console line as the console; "stop" ends the run after this tick. */
    public void command(String line) {
        line = line.strip().replaceFirst("^/", "");
        if (line.isEmpty()) return;
        if (line.equals("stop")) {
            running = false;
        } else if (dist == Dist.CLIENT && line.startsWith("config ")) {
            openConfigScreen(line.substring("config ".length()).strip());
        } else {
            try {
                // The stub dispatcher reports unknown and incomplete commands as
                // IllegalArgumentException, printed as the answer, whereas brigadier's dispatcher
                // throws CommandSyntaxException.
                dispatcher.execute(line, consoleSource);
            } catch (IllegalArgumentException unknown) {
                console.accept(unknown.getMessage());
            }
        }
    }

    /** What the Mods screen's Config button does. */
    private void openConfigScreen(String modId) {
        // The screen gets a null parent, whereas NeoForge's Mods list passes itself as the parent
        // screen.
        ModList.get().getModContainerById(modId)
                .flatMap(mod -> mod.getCustomExtension(IConfigScreenFactory.class).map(f -> f.createScreen(mod, null)))
                .ifPresentOrElse(screen -> screen.render().forEach(console), () -> console.accept("No config screen for " + modId));
    }

    public void stop() {
        // The stub posts only ServerStoppingEvent, whereas a NeoForge server also posts
        // ServerStoppedEvent once shut down.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        FileWatcher.defaultInstance().stop();
    }
}
