/*
 * Carries the server's tweak values, the editable flag, Eureka availability and a reason text to
 * the client. encode writes these fields in that order, and the buffer constructor reads them back
 * in the same order. handle stores every received packet in a static slot exposed by latest(),
 * then forwards it to the listener set through setClientListener. Any failure in the listener is
 * caught and logged.
 */
package com.dalnetro.eurekatweaks.net;

import com.dalnetro.eurekatweaks.EurekaTweaksMod;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client current values. The latest packet is kept and handed to the registered
 * client listener, if any.
 */
public final class S2CSyncTweaksPacket {
	/**
	 * Both fields are static and volatile, because they are written and read outside any lock.
	 */
	private static volatile Consumer<S2CSyncTweaksPacket> clientListener;
	private static volatile S2CSyncTweaksPacket latest;

	private final Map<String, Double> values;
	private final boolean editable;
	private final boolean eurekaAvailable;
	private final String unavailableReason;

	public S2CSyncTweaksPacket(Map<String, Double> values, boolean editable, boolean eurekaAvailable,
							   String unavailableReason) {
		this.values = Collections.unmodifiableMap(values);
		this.editable = editable;
		this.eurekaAvailable = eurekaAvailable;
		// A null reason becomes an empty string, so encode always has text to write.
		this.unavailableReason = unavailableReason == null ? "" : unavailableReason;
	}

	public S2CSyncTweaksPacket(FriendlyByteBuf buf) {
		this.values = TweaksNetwork.readValues(buf);
		this.editable = buf.readBoolean();
		this.eurekaAvailable = buf.readBoolean();
		// The reason is limited to 256 characters here, matching the limit encode uses when
		// writing it.
		this.unavailableReason = buf.m_130136_(256);
	}

	public Map<String, Double> values() {
		return values;
	}

	public boolean editable() {
		return editable;
	}

	public boolean eurekaAvailable() {
		return eurekaAvailable;
	}

	public String unavailableReason() {
		return unavailableReason;
	}

	public void encode(FriendlyByteBuf buf) {
		TweaksNetwork.writeValues(buf, values);
		buf.writeBoolean(editable);
		buf.writeBoolean(eurekaAvailable);
		buf.m_130072_(unavailableReason, 256);
	}

	public static void setClientListener(Consumer<S2CSyncTweaksPacket> listener) {
		clientListener = listener;
	}

	public static Optional<S2CSyncTweaksPacket> latest() {
		return Optional.ofNullable(latest);
	}

	public static void handle(S2CSyncTweaksPacket packet, Supplier<NetworkEvent.Context> context) {
		// The packet is stored before the listener check, so a listener registered later can still
		// catch up through latest().
		latest = packet;
		// Reading the listener into a local means a concurrent setClientListener(null) between the
		// null check and the call cannot cause a null dereference.
		Consumer<S2CSyncTweaksPacket> listener = clientListener;
		if (listener == null) {
			// No client listener currently registered.
			EurekaTweaksMod.LOGGER.debug("Received {} tweak values with no client listener registered.",
					packet.values.size());
			return;
		}
		try {
			listener.accept(packet);
		} catch (Throwable t) {
			EurekaTweaksMod.LOGGER.error("Client tweak sync listener failed", t);
		}
	}
}
