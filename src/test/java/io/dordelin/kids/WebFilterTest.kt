/*
 * Tests DordelinVpnService's DNS filtering without a real tunnel. Web-filter settings go through
 * AppLimits.applyLimits and updateWebFilter, which fill the service's static blockedDomains and
 * familyFilterEnabled. The tests then build IPv4/UDP DNS packets by hand and pass them to
 * forwardDnsPacket. Its result is checked in three forms: an NXDOMAIN reply made from the request,
 * an upstream answer wrapped back in IPv4/UDP, or null for a packet that is dropped. A loopback
 * UDP socket plays both upstream resolvers, and the last test drives onStartCommand's stop action.
 */
package io.dordelin.kids

import android.content.Intent
import android.os.ParcelFileDescriptor
import app.kids.background.AppLimits
import app.work2.updateWebFilter
import json.JsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WebFilterTest {
    /**
     * The upstream socket binds to a free loopback port, and init points the service's resolvers
     * at it. The 5-second timeout stops a responder thread from waiting forever.
     */
    private val upstream = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    /**
     * This socket is handed to forwardDnsPacket. The 2-second timeout limits how long a wait for
     * an upstream reply on it can block.
     */
    private val out = DatagramSocket().apply { soTimeout = 2000 }

    /**
     * The resolver lists, port and filter live on the service's companion, so they persist between
     * tests. Each new test instance resets them and starts with no blocked URLs.
     */
    init {
        DordelinVpnService.plainResolvers = listOf("127.0.0.1")
        DordelinVpnService.familyResolvers = listOf("127.0.0.1")
        DordelinVpnService.resolverPort = upstream.localPort
        filter("""{"urls":[]}""")
    }

    @After
    fun close() {
        upstream.close()
        out.close()
    }

    private fun filter(webFilter: String) {
        AppLimits.applyLimits(JsonObject("""{"settings":{"web_filter":$webFilter}}"""), setToday = false)
        updateWebFilter()
    }

    /** An IPv4/UDP packet from 10.111.222.1:40000 to 10.111.222.3:[port] asking for the A record of [name]. */
    private fun query(name: String, port: Int = 53, protocol: Int = 17): ByteArray {
        // This is a 12-byte DNS header: ID 0x1234, flags 0x0100 (recursion desired), one question,
        // and no answer, authority or additional records.
        val dns = ByteBuffer.allocate(512).putShort(0x1234).putShort(0x0100).putShort(1).putShort(0).putShort(0).putShort(0)
        for (label in name.split('.')) dns.put(label.length.toByte()).put(label.toByteArray())
        // The zero byte ends the name, and the two shorts are QTYPE 1 (A) and QCLASS 1 (IN).
        dns.put(0).putShort(1).putShort(1)
        val payload = dns.array().copyOf(dns.position())
        // 28 is a 20-byte IPv4 header (0x45 = version 4, five 32-bit words) plus an 8-byte UDP
        // header. Both checksums are left at 0. For "school.example" the payload is 12 + 16 + 4 =
        // 32 bytes, so the total length is 60.
        return ByteBuffer.allocate(28 + payload.size).put(0x45).put(0).putShort((28 + payload.size).toShort()).putInt(0)
            .put(64).put(protocol.toByte()).putShort(0).put(byteArrayOf(10, 111, 222.toByte(), 1)).put(byteArrayOf(10, 111, 222.toByte(), 3))
            .putShort(40000.toShort()).putShort(port.toShort()).putShort((8 + payload.size).toShort()).putShort(0).put(payload).array()
    }

    private fun forward(packet: ByteArray) = DordelinVpnService.forwardDnsPacket(packet, packet.size, out)

    /**
     * This adds the ten 16-bit words of the IPv4 header with end-around carry. A header whose
     * checksum field is correct sums to 0xFFFF. The UDP checksum is not checked.
     */
    private fun checksumOk(reply: ByteArray): Boolean {
        var sum = 0
        for (i in 0 until 20 step 2) sum += ((reply[i].toInt() and 0xFF) shl 8) or (reply[i + 1].toInt() and 0xFF)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum == 0xFFFF
    }

    private fun assertNxdomain(request: ByteArray, reply: ByteArray?) {
        assertNotNull(reply)
        reply!!
        // Byte 31 is the low flags byte of the DNS header (28 + 3), and its low nibble is the
        // RCODE, where 3 means NXDOMAIN. The top bit of byte 30 is QR, which marks a response.
        assertEquals(3, reply[31].toInt() and 0x0F)
        assertEquals(0x80, reply[30].toInt() and 0x80)
        // Offset 40 is 28 + 12, so the question section must come back unchanged.
        assertArrayEquals(request.copyOfRange(40, request.size), reply.copyOfRange(40, reply.size))
        assertArrayEquals(request.copyOfRange(12, 16), reply.copyOfRange(16, 20))
        assertArrayEquals(request.copyOfRange(16, 20), reply.copyOfRange(12, 16))
        assertArrayEquals(request.copyOfRange(20, 22), reply.copyOfRange(22, 24))
        assertArrayEquals(request.copyOfRange(22, 24), reply.copyOfRange(20, 22))
        assertTrue(checksumOk(reply))
    }

    @Test
    fun blockedNamesAndDohHostsGetNxdomain() {
        // The host of the first URL is expected to be stored in lowercase. A URL with a path, such
        // as video.example/watch, must not add that host in any form.
        filter("""{"urls":["https://Games.Example/","http://video.example/watch","//"]}""")
        assertTrue("games.example" in DordelinVpnService.blockedDomains)
        assertFalse(DordelinVpnService.blockedDomains.any { it.startsWith("video.example") })
        for (name in listOf("www.games.example", "dns.google")) query(name).let { assertNxdomain(it, forward(it)) }
    }

    @Test
    fun familyKeywordsAreBlockedOnlyWithTheAdultCategory() {
        val name = "free-porn.example"
        filter("""{"categories":["adult"]}""")
        assertTrue(DordelinVpnService.familyFilterEnabled)
        query(name).let { assertNxdomain(it, forward(it)) }
        filter("""{"categories":["social"]}""")
        assertFalse(DordelinVpnService.familyFilterEnabled)
        // No responder thread runs here, so the unblocked name gets no upstream answer. The test
        // expects null rather than NXDOMAIN.
        assertNull(forward(query(name)))
    }

    @Test
    fun allowedNamesAreRelayedUpstreamAndTheAnswerComesBackWrapped() {
        // The answer carries ID 0x1234 and flags 0x8180 with one question and one answer, followed
        // by three arbitrary bytes. Only a byte-for-byte pass-through is checked, so it need not
        // be a complete DNS message.
        val answer = byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x80.toByte(), 0, 1, 0, 1, 0, 0, 0, 0, 9, 9, 9)
        // The responder answers exactly one datagram and sends it back to the sender's address,
        // which is the out socket.
        val responder = thread {
            val packet = DatagramPacket(ByteArray(512), 512)
            upstream.receive(packet)
            upstream.send(DatagramPacket(answer, answer.size, packet.socketAddress))
        }
        val request = query("school.example")
        val reply = forward(request)!!
        responder.join()
        assertArrayEquals(answer, reply.copyOfRange(28, reply.size))
        // The IPv4 total length must cover the new payload: 28 + 15 = 43.
        assertEquals(28 + answer.size, ((reply[2].toInt() and 0xFF) shl 8) or (reply[3].toInt() and 0xFF))
        assertTrue(checksumOk(reply))
        // The reply's source address must be the address the query was sent to.
        assertArrayEquals(request.copyOfRange(12, 16), reply.copyOfRange(16, 20))
    }

    @Test
    fun nonDnsPacketsAreDropped() {
        // Port 443 is not DNS, protocol 6 is TCP, and 27 bytes is shorter than the 28-byte IPv4
        // and UDP headers, so each of these must be dropped.
        assertNull(forward(query("school.example", port = 443)))
        assertNull(forward(query("school.example", protocol = 6)))
        assertNull(forward(query("school.example").copyOf(27)))
    }

    @Test
    fun stopActionEndsTheTunnel() {
        val controller = Robolectric.buildService(DordelinVpnService::class.java).create()
        val service = controller.get()
        // Robolectric cannot establish a tunnel: a plain descriptor stands for it.
        val tunnel = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        service.tunnel = tunnel
        service.active = true
        service.onStartCommand(Intent(service, DordelinVpnService::class.java), 0, 1)
        assertTrue(service.tunnel === tunnel)
        // The stop action must close the descriptor, clear both the instance flag and the static
        // running flag, drop the tunnel reference, and call stopSelf.
        service.onStartCommand(Intent("io.dordelin.kids.VPN_STOP"), 0, 2)
        assertFalse(tunnel.fileDescriptor.valid())
        assertFalse(service.active)
        assertFalse(DordelinVpnService.running)
        assertNull(service.tunnel)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
