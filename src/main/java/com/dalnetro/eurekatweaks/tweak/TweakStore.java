package com.dalnetro.eurekatweaks.tweak;

import com.dalnetro.eurekatweaks.net.TweaksNetwork;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the chosen tweak values in {@code config/eurekatweaks.json} and writes them back into Eureka whenever the server
 * starts, Eureka's config reloads, or (when the reload hook cannot be installed) a poll notices a live value has reverted.
 */
public final class TweakStore {

	/** Name of the values file in the config directory. */
	public static final String FILE_NAME = "eurekatweaks.json";

	private static final Logger LOGGER = LoggerFactory.getLogger("eurekatweaks/TweakStore");

	/** How often, in ticks, the fallback poll compares Eureka's live values with the stored ones. */
	private static final int DRIFT_CHECK_INTERVAL_TICKS = 40;

	/** Guards against double-registration if the mod is somehow initialised twice. */
	private static final AtomicBoolean INITIALISED = new AtomicBoolean();

	/** Set on the current thread while a re-apply is writing values, so a nested re-apply is ignored. */
	private static final ThreadLocal<Boolean> REAPPLYING = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/** Serialises saving and loading of the stored values and the files they are written to. */
	private static final Object WRITE_LOCK = new Object();

	/**
	 * The stored values, mutated only under {@link #WRITE_LOCK} and read without it as a volatile reference to an immutable
	 * map.
	 */
	private static volatile Map<String, Double> stored = Collections.emptyMap();

	/** True once {@link #stored} holds what was read from disk. */
	private static volatile boolean loadedFromDisk;

	/** The running server, or {@code null} when none is running. */
	private static volatile MinecraftServer server;

	/** True once the drift check has registered itself, so it is never registered twice. */
	private static volatile boolean driftCheckActive;

	/** Ticks left until the next drift check. */
	private static int ticksUntilDriftCheck;

	private TweakStore() {}

	/** Registers every hook this class needs; later calls do nothing. */
	public static void init(final IEventBus modBus) {
		// compareAndSet lets exactly one caller past, even under concurrent calls.
		if (!INITIALISED.compareAndSet(false, true)) { return; }

		// Let the network layer hand us Eureka values to keep, without it importing anything from Eureka.
		TweaksNetwork.setPersistHandler(TweakStore::save);

		// Eureka's event bus is hooked during common setup, with polling as the fallback if that fails.
		modBus.addListener(EventPriority.NORMAL, false, FMLCommonSetupEvent.class, TweakStore::onCommonSetup);

		final IEventBus forgeBus = MinecraftForge.EVENT_BUS;
		forgeBus.addListener(EventPriority.NORMAL, false, ServerStartedEvent.class, TweakStore::onServerStarted);
		forgeBus.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class, TweakStore::onServerStopped);
	}

	/** The stored values, keyed by field. */
	public static Map<String, Double> storedValues() {
		return stored;
	}

	/** Every registered tweak paired with its stored value, or its default where none is stored. */
	public static Map<String, Double> effectiveValues() {
		final Map<String, Double> current = stored;

		final Map<String, Double> out = new LinkedHashMap<>();
		for (final TweakEntry entry : TweakRegistry.all()) {
			out.put(entry.field(), current.getOrDefault(entry.field(), entry.defaultValue()));
		}

		return out;
	}

	/** The values file in the config directory. */
	public static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
	}

	/**
	 * Merges the recognised entries of {@code values} into the stored values and writes them to our JSON file and to Eureka's
	 * TOML file.
	 *
	 * @param player who made the change, or {@code null}; used only to tell them if the JSON write fails
	 */
	public static void save(final ServerPlayer player, final Map<String, Double> values) {
		// Unrecognised fields are dropped here; an empty result means no file is touched and the
		// stored map is unchanged.
		final Map<String, Double> sane = TweakRegistry.sanitise(values);
		if (sane.isEmpty()) {
			LOGGER.debug("Save requested with nothing recognisable in it; ignoring.");
			return;
		}

		final boolean jsonOk;
		final EurekaTomlWriteBack.Result toml;

		synchronized (WRITE_LOCK) {
			// Loads first so a save before server start merges with the file's contents instead of
			// overwriting them with only the new fields.
			ensureLoaded();

			// Only registered fields are kept. Incoming values win; fields they leave out keep their previous value.
			final Map<String, Double> merged = new LinkedHashMap<>();
			final Map<String, Double> previous = stored;
			for (final TweakEntry entry : TweakRegistry.all()) {
				// An incoming value takes precedence; a null from both sides means the field has
				// never been set, so it is left out and keeps Eureka's default.
				final Double value = sane.getOrDefault(entry.field(), previous.get(entry.field()));
				if (value != null) { merged.put(entry.field(), value); }
			}
			// Replaced with a fresh unmodifiable map, never mutated in place, so lock-free readers
			// see either the whole old map or the whole new one.
			stored = Collections.unmodifiableMap(merged);

			jsonOk = TweakJsonFile.write(file(), stored);

			// A TOML write failure is only logged, not reported to the player.
			toml = EurekaTomlWriteBack.write(sane);
		}

		LOGGER.info("Saved {} Eureka tweak(s): JSON {}, TOML {}.", sane.size(), jsonOk ? "ok" : "FAILED", toml);

		// Only the JSON failure is shown to the player, because that file is what survives a
		// restart.
		if (!jsonOk && player != null) {
			warn(player, "Eureka Tweaks could not write config/eurekatweaks.json"
					+ ". The changes are live but will not survive a restart. See the log.");
		}
	}

	// -------------------------------------------------------------------
	// Keeping the value there (re-apply)
	// -------------------------------------------------------------------

	/** Writes every stored value back over whatever Eureka is now holding. */
	private static void reapply(final String reason) {
		if (Boolean.TRUE.equals(REAPPLYING.get())) {
			LOGGER.debug("Ignoring a nested re-apply ({}).", reason);
			return;
		}

		// Read the volatile once so the logged counts and the written values come from the same
		// map even if a save swaps it meanwhile.
		final Map<String, Double> wanted = stored;
		if (wanted.isEmpty()) { return; }

		if (!EurekaBridge.isAvailable()) {
			LOGGER.debug("Not re-applying after {}: {}", reason, EurekaBridge.unavailableReason().orElse("Eureka is unavailable"));
			return;
		}

		// Set before writing so that a reload raised by the write itself reaches reapply on this
		// thread and returns early instead of recursing.
		REAPPLYING.set(Boolean.TRUE);
		try {
			final List<String> rejected = EurekaBridge.writeAll(wanted);

			if (rejected.isEmpty()) {
				LOGGER.info("Re-applied {} saved Eureka tweak(s) after {}.", wanted.size(), reason);
			}
			else {
				LOGGER.warn("Re-applied {} of {} saved Eureka tweak(s) after {}; {} could not be written.",
						wanted.size() - rejected.size(), wanted.size(), reason, rejected);
			}
		}
		finally {
			// Cleared in finally so that a throwing write does not leave this thread ignoring
			// every later re-apply.
			REAPPLYING.set(Boolean.FALSE);
		}
	}

	/** Schedules a re-apply on the server thread, if a server is running. */
	private static void reapplyOnServerThread(final String reason) {
		final MinecraftServer current = server;
		if (current == null) {
			LOGGER.debug("Skipping re-apply after {}: no server running.", reason);
			return;
		}

		// Runs on the server thread because the reload event can arrive on another thread.
		current.execute(() -> reapply(reason));
	}

	// -------------------------------------------------------------------
	// Hooks
	// -------------------------------------------------------------------

	/** Hooks Eureka's config reloads from the common setup work queue. */
	private static void onCommonSetup(final FMLCommonSetupEvent event) {
		event.enqueueWork(TweakStore::hookEurekaConfigReloads);
	}

	/** Listens for config reloads on Eureka's mod bus, falling back to polling if that is not possible. */
	private static void hookEurekaConfigReloads() {
		final IEventBus eurekaBus = ModList.get().getModContainerById(EurekaBridge.EUREKA_MOD_ID).map(TweakStore::eventBusOf)
				.orElse(null);

		if (eurekaBus == null) {
			LOGGER.warn("Could not subscribe to {} config reloads; falling back to polling for reverted values every {} ticks.",
					EurekaBridge.EUREKA_MOD_ID, DRIFT_CHECK_INTERVAL_TICKS);
			enableDriftCheck();
			return;
		}

		try {
			// LOWEST priority so this runs after Eureka's own listeners have loaded the reloaded
			// values, and the stored ones land on top.
			eurekaBus.addListener(EventPriority.LOWEST, false, ModConfigEvent.Reloading.class, TweakStore::onEurekaConfigReloading);
			LOGGER.debug("Listening for {} config reloads.", EurekaBridge.EUREKA_MOD_ID);
		}
		catch (final Throwable t) {
			LOGGER.warn("Could not add a config reload listener to {}; falling back to polling.", EurekaBridge.EUREKA_MOD_ID, t);
			enableDriftCheck();
		}
	}

	/**
	 * Finds a mod container's event bus by reflection: the first non-null field declared as an {@link IEventBus} anywhere in
	 * the container's class hierarchy, or {@code null} if there is none.
	 */
	private static IEventBus eventBusOf(final ModContainer container) {
		// Walks superclasses because the bus field may be declared on a parent container class.
		for (Class<?> type = container.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (final Field field : type.getDeclaredFields()) {
				if (!IEventBus.class.isAssignableFrom(field.getType())) { continue; }

				try {
					field.setAccessible(true);
					// The first non-null match wins; a null field is passed over and the search
					// continues up the hierarchy.
					if (field.get(container) instanceof final IEventBus bus) { return bus; }
				}
				catch (final Throwable t) {
					LOGGER.debug("Could not read {}.{} while looking for the {} event bus.",
							type.getSimpleName(), field.getName(), EurekaBridge.EUREKA_MOD_ID, t);
				}
			}
		}

		return null;
	}

	private static void onEurekaConfigReloading(final ModConfigEvent.Reloading event) {
		String modId;
		try {
			modId = event.getConfig().getModId();
		}
		catch (final Throwable t) {
			// If the mod id cannot be read, the reload is assumed to be Eureka's, since this
			// listener sits on Eureka's bus.
			modId = EurekaBridge.EUREKA_MOD_ID;
		}

		if (!EurekaBridge.EUREKA_MOD_ID.equals(modId)) { return; }

		// Dropped before re-applying so the next TOML write reads the file Eureka just reloaded.
		EurekaTomlWriteBack.invalidate();
		reapplyOnServerThread("a vs_eureka config reload");
	}

	private static void onServerStarted(final ServerStartedEvent event) {
		server = event.getServer();

		// Re-read the file from disk before applying it to the new server.
		synchronized (WRITE_LOCK) {
			// Cleared so ensureLoaded re-reads the file; edits made on disk while no server ran
			// take effect on this start.
			loadedFromDisk = false;
			ensureLoaded();
		}

		reapply("server start");
	}

	private static void onServerStopped(final ServerStoppedEvent event) {
		server = null;
		// The next load or save then reads the file afresh.
		synchronized (WRITE_LOCK) { loadedFromDisk = false; }
	}

	// -------------------------------------------------------------------
	// Drift check: the fallback used when the config reload hook could not be installed. Every few ticks it compares Eureka's
	// live values with the stored ones and re-applies them if any has reverted.
	// -------------------------------------------------------------------

	private static void onServerTick(final TickEvent.ServerTickEvent event) {
		// Only the END phase is counted, so each server tick decrements the countdown once rather
		// than twice.
		if (event.phase != TickEvent.Phase.END) { return; }

		// Counts down before checking, so the first check runs DRIFT_CHECK_INTERVAL_TICKS ticks
		// after enabling; with 40 that is about every two seconds at the normal 20 ticks per
		// second.
		if (--ticksUntilDriftCheck > 0) { return; }
		ticksUntilDriftCheck = DRIFT_CHECK_INTERVAL_TICKS;

		final Map<String, Double> wanted = stored;

		if (wanted.isEmpty() || !EurekaBridge.isAvailable()) { return; }

		for (final Map.Entry<String, Double> entry : wanted.entrySet()) {
			final OptionalDouble live = EurekaBridge.readValue(entry.getKey());
			// A field Eureka cannot read is skipped rather than treated as reverted, so an
			// unreadable field never triggers a re-apply on its own.
			if (live.isEmpty() || nearlyEqual(live.getAsDouble(), entry.getValue())) { continue; }

			// One reverted value is enough to re-apply everything.
			reapply("noticing " + entry.getKey() + " had reverted to " + live.getAsDouble());
			return;
		}
	}

	private static void enableDriftCheck() {
		// Both fallback paths can call this; the flag keeps a second tick listener from being
		// added.
		if (driftCheckActive) { return; }
		driftCheckActive = true;
		ticksUntilDriftCheck = DRIFT_CHECK_INTERVAL_TICKS;
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, TweakStore::onServerTick);
	}

	// -------------------------------------------------------------------

	private static void ensureLoaded() {
		if (loadedFromDisk) { return; }
		// Set before reading, so a failed or empty read still counts as loaded and is not retried
		// until the flag is cleared.
		loadedFromDisk = true;

		final Map<String, Double> read = TweakJsonFile.read(file());
		// An empty read becomes the shared empty map, so reapply and the drift check return at
		// once.
		stored = read.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(read);

		if (!stored.isEmpty()) {
			LOGGER.info("Loaded {} saved Eureka tweak(s) from {}.", stored.size(), FILE_NAME);
		}
	}

	private static boolean nearlyEqual(final double a, final double b) {
		// Tolerance is relative above magnitude 1 and absolute below it: for 1000.0 vs 1000.0005
		// the allowed gap is 1e-3, so they match; for 0.0 vs 2e-6 the gap of 2e-6 exceeds 1e-6, so
		// they differ.
		final double scale = Math.max(1.0d, Math.max(Math.abs(a), Math.abs(b)));
		return Math.abs(a - b) <= 1.0e-6d * scale;
	}

	private static void warn(final ServerPlayer player, final String message) {
		try {
			// Errors while messaging are swallowed so a failed chat message cannot undo or
			// interrupt a save that has already been written.
			player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
		}
		catch (final Throwable t) {
			LOGGER.debug("Could not tell the player about a save failure", t);
		}
	}
}
