/*
 * Creates one channel, named from the mod id, on which both sides accept only peers whose protocol
 * string equals PROTOCOL_VERSION. It registers the three packet types on that channel, each
 * handled on the main thread. The class also holds the helpers those packets share: the
 * edit-permission check, a replaceable persist hook, a red chat refusal, and the wire format for
 * value maps. That format is a count followed by key/value pairs. register is synchronized and
 * guarded by a flag, so repeat calls do nothing.
 */
package com.dalnetro.eurekatweaks.net;

import com.dalnetro.eurekatweaks.EurekaTweaksMod;

import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Networking registration: a single {@link SimpleChannel} with three packets (client→server
 * request, client→server apply, server→client sync).
 */
public final class TweaksNetwork {
	/** Permission level required to apply tweak changes. */
	public static final int REQUIRED_PERMISSION_LEVEL = 2;

	/**
	 * Client and server must carry the same string; a peer with any other version is rejected by
	 * the two predicates below.
	 */
	public static final String PROTOCOL_VERSION = "1";

	/** Defensive cap on how many tweak fields a single packet may carry. */
	static final int MAX_VALUES_PER_PACKET = 256;

	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation(EurekaTweaksMod.MOD_ID, "main"),
			() -> PROTOCOL_VERSION,
			version -> PROTOCOL_VERSION.equals(version),
			version -> PROTOCOL_VERSION.equals(version));

	private static volatile boolean registered;
	/**
	 * When this is null, persist only logs, and the applied values stay live without being stored.
	 */
	private static volatile BiConsumer<ServerPlayer, Map<String, Double>> persistHandler;

	private TweaksNetwork() {
	}

	public static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;
		// Wire ids follow registration order (0 for request, 1 for apply, 2 for sync), so both
		// sides must register in the same order.
		int id = 0;
		CHANNEL.messageBuilder(C2SRequestTweaksPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
				.encoder(C2SRequestTweaksPacket::encode)
				.decoder(C2SRequestTweaksPacket::new)
				.consumerMainThread(C2SRequestTweaksPacket::handle)
				.add();
		CHANNEL.messageBuilder(C2SApplyTweaksPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
				.encoder(C2SApplyTweaksPacket::encode)
				.decoder(C2SApplyTweaksPacket::new)
				.consumerMainThread(C2SApplyTweaksPacket::handle)
				.add();
		CHANNEL.messageBuilder(S2CSyncTweaksPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
				.encoder(S2CSyncTweaksPacket::encode)
				.decoder(S2CSyncTweaksPacket::new)
				.consumerMainThread(S2CSyncTweaksPacket::handle)
				.add();
	}

	public static <T> void sendToServer(T packet) {
		CHANNEL.sendToServer(packet);
	}

	public static <T> void sendTo(ServerPlayer player, T packet) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
	}

	/**
	 * Server-authoritative permission check. The single-player owner may always edit;
	 * anyone else must meet {@link #REQUIRED_PERMISSION_LEVEL}.
	 */
	public static boolean mayEdit(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server != null && server.m_7779_(player.m_36316_())) {
			return true;
		}
		// Players who are not the owner need permission level 2.
		return player.m_20310_(REQUIRED_PERMISSION_LEVEL);
	}

	/**
	 * Registers the hook called when a client asks for applied tweak values to be persisted.
	 */
	public static void setPersistHandler(BiConsumer<ServerPlayer, Map<String, Double>> handler) {
		persistHandler = handler;
	}

	/**
	 * The handler is copied into a local so a concurrent setPersistHandler cannot null it between
	 * the check and the call. Handler errors are logged, not rethrown, so C2SApplyTweaksPacket
	 * still goes on to send its state reply.
	 */
	static void persist(ServerPlayer player, Map<String, Double> values) {
		BiConsumer<ServerPlayer, Map<String, Double>> handler = persistHandler;
		if (handler == null) {
			EurekaTweaksMod.LOGGER.debug("No persist handler registered; {} values applied live only.", values.size());
			return;
		}
		try {
			handler.accept(player, values);
		} catch (Throwable t) {
			EurekaTweaksMod.LOGGER.error("Persist handler failed", t);
		}
	}

	static void refuse(ServerPlayer player, String translationKey) {
		player.m_213846_(Component.m_237115_(translationKey).m_130940_(ChatFormatting.RED));
	}

	static void writeValues(FriendlyByteBuf buf, Map<String, Double> values) {
		// Writes the entry count, then each key as a string followed by its value as a double.
		buf.m_130130_(values.size());
		for (Map.Entry<String, Double> entry : values.entrySet()) {
			buf.m_130070_(entry.getKey());
			// A null value is sent as 0.0.
			buf.writeDouble(entry.getValue() == null ? 0.0D : entry.getValue());
		}
	}

	static Map<String, Double> readValues(FriendlyByteBuf buf) {
		int size = buf.m_130242_();
		// Rejects counts below 0 or above 256 by throwing a DecoderException.
		if (size < 0 || size > MAX_VALUES_PER_PACKET) {
			// Reject negative or oversized counts before sizing any allocation on them.
			throw new DecoderException("Eureka Tweaks payload declares " + size + " values");
		}
		// For a count of 100, the map starts with a capacity of 200. Counts of 8 or fewer use the
		// floor of 16.
		Map<String, Double> values = new LinkedHashMap<>(Math.max(16, size * 2));
		for (int i = 0; i < size; i++) {
			// Keys are read with a limit of 128 characters. If a key repeats, the later value
			// replaces the earlier one.
			String key = buf.m_130136_(128);
			double value = buf.readDouble();
			values.put(key, value);
		}
		return values;
	}
}
