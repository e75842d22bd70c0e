package com.dalnetro.eurekatweaks.net;

import com.dalnetro.eurekatweaks.tweak.EurekaBridge;
import com.dalnetro.eurekatweaks.tweak.TweakRegistry;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent client → server to request the tweak values. Server replies with the current tweak
 * values and whether the player is allowed to edit them.
 */
public final class C2SRequestTweaksPacket {
	public C2SRequestTweaksPacket() {
	}

	public C2SRequestTweaksPacket(FriendlyByteBuf buf) {
		this();
	}

	public void encode(FriendlyByteBuf buf) {
	}

	public static void handle(C2SRequestTweaksPacket packet, Supplier<NetworkEvent.Context> context) {
		// Packets without a sending player get no reply.
		ServerPlayer player = context.get().getSender();
		if (player == null) {
			return;
		}
		Map<String, Double> values = EurekaBridge.readAll(TweakRegistry.all());
		TweaksNetwork.sendTo(player, new S2CSyncTweaksPacket(
				values,
				TweaksNetwork.mayEdit(player),
				EurekaBridge.isAvailable(),
				EurekaBridge.unavailableReason().orElse("")));
	}
}
