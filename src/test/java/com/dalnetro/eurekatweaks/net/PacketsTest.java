/*
 * Checks the wire format in TweaksNetwork: readValues refuses bad counts and overlong keys with
 * netty's DecoderException, and each of the three packets reads back exactly what its encode
 * wrote, all through one shared buffer in turn.
 */
package com.dalnetro.eurekatweaks.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class PacketsTest {
    @Test
    void readValuesRefusesBadCountsAndOverlongKeys() {
        final FriendlyByteBuf negative = new FriendlyByteBuf(Unpooled.buffer());
        // A negative count must be refused before any value is read.
        negative.m_130130_(-1);
        assertThrows(DecoderException.class, () -> TweaksNetwork.readValues(negative));

        final FriendlyByteBuf oversized = new FriendlyByteBuf(Unpooled.buffer());
        // A count just over the limit must be refused as well.
        oversized.m_130130_(TweaksNetwork.MAX_VALUES_PER_PACKET + 1);
        assertThrows(DecoderException.class, () -> TweaksNetwork.readValues(oversized));

        final FriendlyByteBuf longKey = new FriendlyByteBuf(Unpooled.buffer());
        // The 129-character key is written without complaint; only reading it fails.
        TweaksNetwork.writeValues(longKey, Map.of("k".repeat(129), 1.0));
        assertThrows(DecoderException.class, () -> TweaksNetwork.readValues(longKey));
    }

    @Test
    void eachPacketReadsBackWhatItWrote() {
        final Map<String, Double> values = new LinkedHashMap<>();
        values.put("turnSpeed", 4.5);
        // The null value arrives as 0.0, as the decoded map shows.
        values.put("doFluidDrag", null);

        // One buffer carries all three packets in turn, so each decode must consume exactly its
        // own bytes or the next packet would start in the wrong place.
        final ByteBuf bytes = Unpooled.buffer();
        new C2SApplyTweaksPacket(values, true).encode(new FriendlyByteBuf(bytes));
        final C2SApplyTweaksPacket apply = new C2SApplyTweaksPacket(new FriendlyByteBuf(bytes));
        assertEquals(Map.of("turnSpeed", 4.5, "doFluidDrag", 0.0), apply.values());
        assertTrue(apply.persist());

        new S2CSyncTweaksPacket(Map.of("turnSpeed", 2.0), false, true, "why").encode(new FriendlyByteBuf(bytes));
        final S2CSyncTweaksPacket sync = new S2CSyncTweaksPacket(new FriendlyByteBuf(bytes));
        assertEquals(Map.of("turnSpeed", 2.0), sync.values());
        assertEquals(false, sync.editable());
        assertEquals(true, sync.eurekaAvailable());
        assertEquals("why", sync.unavailableReason());

        new C2SRequestTweaksPacket().encode(new FriendlyByteBuf(bytes));
        new C2SRequestTweaksPacket(new FriendlyByteBuf(bytes));
        // No bytes left over shows the request packet's body is empty and the earlier decodes read
        // exactly what was written.
        assertEquals(0, bytes.readableBytes());
    }
}
