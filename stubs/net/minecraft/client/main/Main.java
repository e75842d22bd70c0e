// Stand-in for the game that hosts the mod (Minecraft with Forge is not rebuilt here). It loads the mod as
// Forge does, starts an integrated server, joins one player and ticks; a player's input comes in as typed
// lines, and after each one the game runs a tick and prints the open screen and the chat as text.
//
//   options: --dir PATH (game directory, default run), --permission N (join a server you do not own, with
//   permission level N), --no-eureka (Eureka is not installed), --no-eureka-bus (Eureka's mod bus cannot
//   be found)
//   input: key N | type TEXT | click X Y | mouse X Y | scroll X Y DELTA | /COMMAND | tick N | restart |
//   reload | eureka FIELD VALUE | ship VX VY VZ | ship | quit
package net.minecraft.client.main;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.joml.Vector3d;
import org.valkyrienskies.mod.common.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Hosts the mod in a text console instead of the game: unlike Minecraft's entry point, which opens
 * the game window, it loads the mods in-process, runs their setup events, starts a server with one
 * player, then answers each input line with its ticks, the open screen and the chat as text.
 */
public final class Main {
    public static final String EUREKA = "vs_eureka";
    private static final String EUREKA_PACKAGE = "org.valkyrienskies.eureka.";
    private static final GameProfile PROFILE = new GameProfile(new UUID(0L, 1L), "Player");

    private final int permission;
    private final ClassLoader modLoader;
    private final List<IEventBus> modBuses = new ArrayList<>();
    private final IEventBus eurekaBus;
    private final Minecraft minecraft = new Minecraft();
    private final ClientLevel level = new ClientLevel();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private MinecraftServer server;
    private ServerPlayer player;
    private int mouseX;
    private int mouseY;

    public Main(final String... args) {
        final List<String> options = Arrays.asList(args);
        final int dir = options.indexOf("--dir");
        final int permissionAt = options.indexOf("--permission");
        // With no --permission the value is -1, so the player owns the server and gets level 0;
        // with --permission 2 the server has no owner and the player gets level 2.
        permission = permissionAt < 0 ? -1 : Integer.parseInt(options.get(permissionAt + 1));
        final boolean eureka = !options.contains("--no-eureka");
        FMLPaths.setGameDir(Paths.get(dir < 0 ? "run" : options.get(dir + 1)));
        MinecraftForge.EVENT_BUS = new EventBus();
        ModList.reset();
        modLoader = new ModClassLoader(eureka);

        loadMods();
        eurekaBus = eureka ? new EventBus() : null;
        if (eureka) {
            ModList.get().add(new ModContainer(EUREKA, options.contains("--no-eureka-bus") ? null : eurekaBus));
        }
        postToMods(new FMLCommonSetupEvent());
        postToMods(new FMLClientSetupEvent());
        postToMods(new RegisterKeyMappingsEvent(minecraft.keyMappings));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        startServer();
    }

    public static void main(final String[] args) throws IOException {
        final Main game = new Main(args);
        System.out.print(game.render());
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            final String out = game.command(line);
            if (out == null) {
                break;
            }
            System.out.print(out);
        }
        game.stopServer();
    }

    /** Finds the mods named in META-INF/mods.toml by their @Mod class, constructs each on a bus of its own and registers its subscribers. */
    private void loadMods() {
        try {
            final URL toml = Main.class.getClassLoader().getResource("META-INF/mods.toml");
            if (toml == null) {
                throw new IllegalStateException("No META-INF/mods.toml: no mod to load");
            }
            final List<String> ids = new ArrayList<>();
            try (InputStream in = toml.openStream()) {
                for (final Config mod : new TomlParser().parse(in).<List<Config>>get("mods")) {
                    ids.add(mod.get("modId"));
                }
            }
            final Path root = Paths.get(toml.toURI()).getParent().getParent();
            final List<Class<?>> annotated = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (final Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    // Finds @Mod classes by searching each class file's bytes for the annotation's
                    // descriptor, where Forge reads annotations with a class scanner; a path such
                    // as a/b/C.class becomes the name a.b.C.
                    if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/minecraftforge/fml/common/Mod")) {
                        final String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                        annotated.add(Class.forName(name.substring(0, name.length() - 6), false, modLoader));
                    }
                }
            }
            for (final Class<?> type : annotated) {
                final Mod mod = type.getAnnotation(Mod.class);
                if (mod == null || !ids.contains(mod.value())) {
                    continue;
                }
                final IEventBus modBus = new EventBus();
                modBuses.add(modBus);
                ModList.get().add(new ModContainer(mod.value(), modBus));
                FMLJavaModLoadingContext.set(modBus);
                try {
                    type.getDeclaredConstructor().newInstance();
                } finally {
                    FMLJavaModLoadingContext.set(null);
                }
                for (final Class<?> subscriber : annotated) {
                    final Mod.EventBusSubscriber on = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                    if (on != null && on.modid().equals(mod.value()) && Arrays.asList(on.value()).contains(Dist.CLIENT)) {
                        (on.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
                    }
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        } catch (final ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not load the mod", e);
        }
    }

    private void postToMods(final Event event) {
        modBuses.forEach(bus -> bus.post(event));
        // Work queued during a setup event runs right after the post, on this thread, where Forge
        // runs it on the main thread after the parallel dispatch.
        if (event instanceof ParallelDispatchEvent setup) {
            setup.runWork();
        }
    }

    private void startServer() {
        server = new MinecraftServer(permission < 0 ? PROFILE : null);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(PROFILE, server, Math.max(0, permission));
        player.client = minecraft;
        minecraft.connection = player;
        minecraft.f_91074_ = new LocalPlayer(0.0, 64.0, 0.0);
        minecraft.f_91073_ = level;
    }

    private void stopServer() {
        minecraft.m_91152_(null);
        minecraft.connection = null;
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    /**
     * Client and server tick in turn on one thread, where the game runs its integrated server on a
     * thread of its own.
     */
    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        minecraft.runTasks();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_86600_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        server.runTasks();
    }

    /** Runs one line of input, then a tick; returns what the player then sees, or null on quit. */
    public String command(final String line) {
        final String[] words = line.trim().split("\\s+");
        final Screen screen = minecraft.f_91080_;
        int ticks = 1;
        try {
            switch (words[0]) {
                case "key" -> {
                    final int key = Integer.parseInt(words[1]);
                    if (screen != null) {
                        screen.keyPressed(key);
                    } else {
                        minecraft.keyMappings.forEach(mapping -> mapping.press(key));
                    }
                }
                // The input 'type  ab' becomes 'ab' by cutting the word and trimming twice; with
                // no screen open the characters are dropped.
                case "type" -> line.trim().substring(4).trim().chars().forEach(c -> {
                    if (screen != null) {
                        screen.charTyped((char) c);
                    }
                });
                case "mouse", "click", "scroll" -> {
                    mouseX = Integer.parseInt(words[1]);
                    mouseY = Integer.parseInt(words[2]);
                    if (screen != null && words[0].equals("click")) {
                        screen.mouseClicked(mouseX, mouseY);
                    } else if (screen != null && words[0].equals("scroll")) {
                        screen.m_6050_(mouseX, mouseY, Double.parseDouble(words[3]));
                    }
                }
                case "tick" -> ticks = Integer.parseInt(words[1]);
                case "restart" -> {
                    stopServer();
                    startServer();
                }
                case "reload" -> Objects.requireNonNull(eurekaBus, "Eureka is not installed").post(new ModConfigEvent.Reloading(new ModConfig(EUREKA)));
                case "eureka" -> setEureka(words[1], words[2]);
                // Fewer than three numbers clears the ships; otherwise one ship spans (-8,60,-8)
                // to (8,64,8) with the numbers as its third vector.
                case "ship" -> VSGameUtilsKt.setShips(level, words.length < 4 ? List.of() : List.of(new Ship(
                        new Vector3d(-8, 60, -8), new Vector3d(8, 64, 8),
                        new Vector3d(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])))));
                case "quit" -> {
                    return null;
                }
                default -> {
                    if (!words[0].startsWith("/")) {
                        return "unknown input: " + line + System.lineSeparator();
                    }
                    clientCommands.execute(line.trim().substring(1), new CommandSourceStack());
                }
            }
        } catch (final IllegalArgumentException | IndexOutOfBoundsException | NullPointerException e) {
            return "cannot do '" + line + "': " + e.getMessage() + System.lineSeparator();
        }
        for (int i = 0; i < ticks; i++) {
            tick();
        }
        return render();
    }

    /** The open screen as text lines, then the chat messages since the last call. */
    public String render() {
        final StringBuilder out = new StringBuilder();
        final Screen screen = minecraft.f_91080_;
        if (screen == null) {
            out.append("== in game ==").append(System.lineSeparator());
        } else {
            final GuiGraphics graphics = new GuiGraphics();
            screen.m_88315_(graphics, mouseX, mouseY, 0.0f);
            out.append("== screen ").append(screen.getClass().getSimpleName()).append(" ==").append(System.lineSeparator());
            graphics.lines().forEach(text -> out.append(text).append(System.lineSeparator()));
        }
        for (final Component message : player.messages) {
            out.append("chat: ").append(message.getString())
                    .append(message.colour() == null ? "" : String.format(" #%06x", message.colour())).append(System.lineSeparator());
        }
        // Chat is shown once, because each render empties the player's message list.
        player.messages.clear();
        return out.toString();
    }

    /** Eureka's live value of a field, as another mod would read it. */
    public Object eureka(final String field) {
        try {
            return eurekaField(field).get(eurekaServer());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets Eureka's live value of a field, as its own reload or another mod would. */
    private void setEureka(final String field, final String text) {
        try {
            final Field target = eurekaField(field);
            final Class<?> type = target.getType();
            // Text is parsed by the field's type as int, float, boolean or else double; for a
            // boolean, any text but 'true' in any case gives false.
            target.set(eurekaServer(), type == int.class ? Integer.valueOf(text) : type == float.class ? Float.valueOf(text)
                    : type == boolean.class ? Boolean.valueOf(text) : (Object) Double.valueOf(text));
        } catch (final ReflectiveOperationException e) {
            throw new IllegalArgumentException("no Eureka field " + field, e);
        }
    }

    private Object eurekaServer() throws ReflectiveOperationException {
        return Class.forName(EUREKA_PACKAGE + "EurekaConfig", true, modLoader).getField("SERVER").get(null);
    }

    private Field eurekaField(final String field) throws ReflectiveOperationException {
        return Class.forName(EUREKA_PACKAGE + "EurekaConfig$Server", true, modLoader).getField(field);
    }

    /**
     * Loads the mod's classes, and Eureka's, anew for each game, as the mod loader does; without Eureka
     * installed its classes cannot be found.
     */
    private static final class ModClassLoader extends ClassLoader {
        private final boolean eureka;

        ModClassLoader(final boolean eureka) {
            super(Main.class.getClassLoader());
            this.eureka = eureka;
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            final boolean eurekaClass = name.startsWith(EUREKA_PACKAGE);
            if (!eurekaClass && !name.startsWith("com.dalnetro.")) {
                return super.loadClass(name, resolve);
            }
            if (eurekaClass && !eureka) {
                throw new ClassNotFoundException(name);
            }
            synchronized (getClassLoadingLock(name)) {
                final Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    final byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (final IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }
}
