package com.dalnetro.eurekatweaks.net;

import com.dalnetro.eurekatweaks.EurekaTweaksMod;
import com.dalnetro.eurekatweaks.tweak.EurekaBridge;
import com.dalnetro.eurekatweaks.tweak.TweakRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent client → server to apply tweak values, optionally persisting them. The server
 * re-checks permission, sanitises the values through {@link TweakRegistry}, applies them,
 * and replies to the sender with {@link S2CSyncTweaksPacket}.
 */
public final class C2SApplyTweaksPacket {
	private final Map<String, Double> values;
	private final boolean persist;

	public C2SApplyTweaksPacket(Map<String, Double> values, boolean persist) {
		this.values = Collections.unmodifiableMap(values);
		this.persist = persist;
	}

	/**
	 * Reads fields in the same order encode writes them: values map, then persist flag.
	 */
	public C2SApplyTweaksPacket(FriendlyByteBuf buf) {
		this.values = TweaksNetwork.readValues(buf);
		this.persist = buf.readBoolean();
	}

	public Map<String, Double> values() {
		return values;
	}

	public boolean persist() {
		return persist;
	}

	public void encode(FriendlyByteBuf buf) {
		TweaksNetwork.writeValues(buf, values);
		buf.writeBoolean(persist);
	}

	public static void handle(C2SApplyTweaksPacket packet, Supplier<NetworkEvent.Context> context) {
		ServerPlayer player = context.get().getSender();
		// Packets without a sending player have no one to check or answer, so they are dropped.
		if (player == null) {
			return;
		}
		if (!TweaksNetwork.mayEdit(player)) {
			EurekaTweaksMod.LOGGER.warn("Refused Eureka tweak change from {} (permission level too low).",
					player.m_36316_().getName());
			// A refused client gets non-editable state so its UI locks.
			TweaksNetwork.refuse(player, "eurekatweaks.message.no_permission");
			// Push current state back so the client UI snaps to reality.
			sendCurrentState(player, false);
			return;
		}
		if (!EurekaBridge.isAvailable()) {
			TweaksNetwork.refuse(player, "eurekatweaks.message.eureka_unavailable");
			// Still marked editable, since the player has permission and only the target is
			// missing.
			sendCurrentState(player, true);
			return;
		}

		// Only sanitised values are written and persisted; the raw client map is never applied
		// directly.
		Map<String, Double> sanitised = TweakRegistry.sanitise(packet.values);
		List<String> rejected = EurekaBridge.writeAll(sanitised);
		if (!rejected.isEmpty()) {
			EurekaTweaksMod.LOGGER.warn("Could not write Eureka config fields: {}", rejected);
		}
		if (packet.persist) {
			// Persisting happens after the live write, with the same sanitised map.
			TweaksNetwork.persist(player, sanitised);
		}
		// Send the post-apply state back so the sender sees the values actually in effect.
		sendCurrentState(player, true);
	}

	private static void sendCurrentState(ServerPlayer player, boolean editable) {
		TweaksNetwork.sendTo(player, new S2CSyncTweaksPacket(
				EurekaBridge.readAll(TweakRegistry.all()),
				editable,
				EurekaBridge.isAvailable(),
				EurekaBridge.unavailableReason().orElse("")));
	}
}
