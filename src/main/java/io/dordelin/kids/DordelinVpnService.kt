/*
 * Runs a VPN whose tunnel carries only DNS traffic. onStartCommand builds a TUN interface with a
 * private address, a DNS server address and host routes to well-known public resolvers, then
 * starts a TunnelWorker thread. The worker reads IPv4 packets from the tunnel and hands each to
 * forwardDnsPacket. That method extracts the queried name and either answers it with NXDOMAIN or
 * relays it to an upstream resolver over a protected socket, wrapping the reply in a new IPv4/UDP
 * packet that goes back into the tunnel. Filter settings and diagnostic counters live in volatile
 * companion fields shared by the service and the worker thread.
 */
package io.dordelin.kids

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import app.work2.updateWebFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale

class DordelinVpnService : VpnService() {

    /**
     * Descriptor of the established TUN interface. It is null until establish succeeds and is set
     * back to null by stopTunnel; the worker opens both of its streams on it.
     */
    var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    /**
     * Volatile because the worker thread polls it in its loop while stopTunnel clears it from
     * another thread.
     */
    @Volatile var active: Boolean = false

    // Posts the foreground notification of the VPN service.
    private fun startForegroundNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel("pc_vpn", getString(R.string.notif_channel_vpn), NotificationManager.IMPORTANCE_MIN)
        )
        val n = NotificationCompat.Builder(this, "pc_vpn")
            .setContentTitle(getString(R.string.notif_vpn_content))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // Any failure of startForeground is swallowed, so the service carries on without
        // foreground status.
        try { startForeground(7300, n) } catch (_: Throwable) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Counts every start, including stop requests and starts ignored because the tunnel is
        // already up.
        startCount++
        startForegroundNotification()
        // A stop intent tears the tunnel down and returns START_NOT_STICKY, so the system does not
        // recreate the service for it.
        if (intent?.action == "io.dordelin.kids.VPN_STOP") {
            stopTunnel()
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
            stopSelf(); return START_NOT_STICKY
        }
        // Later starts while a tunnel is up change nothing, which keeps it to one worker per
        // service.
        if (active) return START_STICKY
        updateWebFilter()
        try {
            startForegroundNotification()
            val builder = Builder().setSession("Dordelin")
                .addAddress("10.111.222.1", 32)
            // No socket listens on this address. The /32 route below sends queries for it into the
            // tunnel, and the worker answers them by swapping source and destination.
            val ourDns = "10.111.222.3"
            builder.addDnsServer(ourDns)
            builder.addRoute(ourDns, 32)
            // route well-known IPv4 DNS via TUN
            for (addr in ipv4Servers) {
                // Routes are added one by one so a rejected address does not stop the rest. With
                // these routes, apps that query these resolvers directly are filtered too.
                try { builder.addRoute(addr, 32) } catch (_: Throwable) {}
            }
            // best-effort IPv6 routes
            try {
                // If the IPv6 address is rejected, none of the IPv6 routes are added.
                // forwardDnsPacket drops non-IPv4 packets, so IPv6 queries routed here never get a
                // reply.
                builder.addAddress("fd00:0:0:111::1", 128)
                for (addr in ipv6Servers) {
                    try { builder.addRoute(addr, 128) } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
            // Blocking mode makes input.read in the worker wait for a packet instead of returning
            // at once.
            builder.setBlocking(true)
            // VpnService.Builder.establish returns null when the app has no VPN permission. Both
            // null and a thrown error lead to stopTunnel, so no half-built state remains.
            tunnel = builder.establish()
            if (tunnel == null) {
                lastError = "establish=null"
                // Clear partial state.
                stopTunnel()
            } else {
                active = true
                running = true
                instance = this
                lastError = ""
                // worker is assigned before start so that the loop's worker === currentThread
                // check already holds on its first pass.
                val t = Thread(TunnelWorker())
                t.isDaemon = true
                worker = t
                t.start()
            }
        } catch (e: Throwable) {
            // Stored for diagnostics, e.g. "SecurityException:" followed by the message, or just
            // the class name and a colon when there is no message.
            lastError = e.javaClass.simpleName + ":" + (e.message ?: "")
            // Clear partial state.
            stopTunnel()
        }
        // Also returned after a failed setup, so the system may restart the service and try again.
        return START_STICKY
    }

    override fun onDestroy() { stopTunnel(); super.onDestroy() }

    /**
     * Clears the flags and worker reference first, so the worker loop's condition fails even if
     * the interrupt does not wake it. Only then is the descriptor closed. Every step tolerates
     * null, so repeated calls do nothing more.
     */
    private fun stopTunnel() {
        active = false
        running = false
        // Only clears the shared reference if it still points at this service.
        if (instance === this) instance = null
        try { worker?.interrupt() } catch (_: Throwable) {}
        worker = null
        try { tunnel?.close() } catch (_: Throwable) {}
        tunnel = null
    }

    companion object {
        // --- diagnostics ---
        @Volatile var lastError: String = ""
        @Volatile var running: Boolean = false
        @Volatile var instance: DordelinVpnService? = null
        @Volatile var startCount: Int = 0
        @Volatile var queryCount: Int = 0
        @Volatile var blockedCount: Int = 0
        @Volatile var startRequestCount: Int = 0
        @Volatile var blockedDomainCount: Int = 0

        /**
         * Entries are whole domains. Matching goes through domainMatches, so each entry also
         * covers all of its subdomains.
         */
        @Volatile var blockedDomains: Set<String> = emptySet()
        @Volatile var familyFilterEnabled: Boolean = false
        // Upstream resolvers: plain, and family-safe for search engines while the family filter
        // is on. A setting, so that runs and tests point them at a responder on this machine.
        @Volatile var plainResolvers = listOf("1.1.1.1")
        @Volatile var familyResolvers = listOf("1.1.1.3", "1.0.0.3")
        @Volatile var resolverPort = 53
        /**
         * Holds up to 16 distinct lowercase names, oldest first. It is guarded by synchronizing on
         * itself and mirrored as a comma-joined string in recentDomainsText for readers that take
         * no lock.
         */
        private val recentDomains = ArrayDeque<String>()
        @Volatile var recentDomainsText: String = ""
        @Volatile var lastSummary: String = ""

        // Known public DNS resolvers routed into the tunnel
        private val ipv4Servers = listOf(
            "8.8.8.8", "8.8.4.4",         // Google
            "1.1.1.1", "1.0.0.1",         // Cloudflare
            "9.9.9.9", "149.112.112.112", // Quad9
            "208.67.222.222", "208.67.220.220", // OpenDNS
            "77.88.8.8", "77.88.8.1",     // Yandex
            "94.140.14.14", "94.140.15.15", // AdGuard
            "8.26.56.26"                  // Comodo
        )
        private val ipv6Servers = listOf(
            "2001:4860:4860::8888", "2001:4860:4860::8844",
            "2606:4700:4700::1111", "2606:4700:4700::1001",
            "2620:fe::fe", "2620:fe::9",
            "2a02:6b8::feed:0ff", "2a02:6b8:0:1::feed:0ff",
            "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff"
        )

    /**
     * Matches only on label boundaries: "m.example.com" matches "example.com", but
     * "badexample.com" does not.
     */
    private fun domainMatches(domain: String, pattern: String): Boolean {
            return domain == pattern || domain.endsWith(".$pattern")
        }

        // Hostnames of public DNS-over-HTTPS endpoints.
    val dohHosts = setOf(
            // Google
            "dns.google",
            // Cloudflare
            "cloudflare-dns.com", "mozilla.cloudflare-dns.com",
            "chrome.cloudflare-dns.com",
            // Quad9
            "dns.quad9.net",
            // OpenDNS
            "doh.opendns.com",
            // AdGuard
            "dns.adguard.com", "dns-family.adguard.com",
            // NextDNS
            "dns.nextdns.io",
            // Yandex
            "dns.yandex.ru", "common.dot.dns.yandex.net",
            // Other
            "doh.cleanbrowsing.org", "doh.pub", "dns.alidns.com", "secure.avastdns.com",
            "doh.dns.sb"
        )

        /**
         * Returns a whole IPv4/UDP reply ready to write to the tunnel, or null to drop the packet.
         * Null covers anything but IPv4 UDP to port 53, too-short or malformed queries, and
         * queries no upstream resolver answered. 28 is a 20-byte IPv4 header plus the 8-byte UDP
         * header.
         */
        fun forwardDnsPacket(packet: ByteArray, length: Int, udpOut: DatagramSocket): ByteArray? {
            if (length < 28) return null
            val first = packet[0].toInt()
            val ipVersion = first ushr 4
            if (ipVersion != 4) return null
            // Header length is stored in 32-bit words: a first byte of 0x45 gives 5 * 4 = 20
            // bytes.
            val ipHeaderLength = (first and 0x0F) * 4
            // Byte 9 of the IPv4 header is the protocol; 17 is UDP.
            if (packet[9].toInt() != 17) return null
            // The destination port is the big-endian value at offsets 2–3 of the UDP header.
            val destPort = ((packet[ipHeaderLength + 2].toInt() and 0xFF) shl 8) or (packet[ipHeaderLength + 3].toInt() and 0xFF)
            if (destPort != 53) return null
            val dnsOffset = ipHeaderLength + 8
            val dnsLength = length - dnsOffset
            // A DNS header alone is 12 bytes; the question section starts after it.
            if (dnsLength < 12) return null
            // parse QNAME
            var pos = dnsOffset + 12
            var labels = 0
            val domainBuilder = StringBuilder()
            while (pos < packet.size && labels++ < 64) {
                val len = packet[pos].toInt() and 0xFF
                if (len == 0) { pos += 1; break }
                // Top bits 11 mark a compression pointer and 01/10 are reserved, so any of them
                // drops the query.
                if ((len and 0xC0) != 0) return null // pointer not expected in queries
                pos += 1
                if (pos + len > packet.size) return null
                if (domainBuilder.isNotEmpty()) domainBuilder.append('.')
                // Each byte becomes one char with the same code.
                for (i in 0 until len) domainBuilder.append((packet[pos + i].toInt() and 0xFF).toChar())
                pos += len
            }
            // The root name (a zero first label) gives an empty string, and the packet is dropped.
            val domain = domainBuilder.toString().ifEmpty { null } ?: return null
            // Counts every query whose name was parsed, whether it is blocked or not.
            queryCount++
            // observe recent domains
            val lower = domain.lowercase(Locale.ROOT)
            synchronized(recentDomains) {
                if (!recentDomains.contains(lower)) {
                    // Only new names are appended, so a repeated name keeps its place in the order
                    // and is not moved to the end.
                    recentDomains.addLast(lower); if (recentDomains.size > 16) recentDomains.removeFirst(); recentDomainsText = recentDomains.joinToString(",")
                }
            }
            var blocked = false
            for (d in blockedDomains) {
                if (domainMatches(lower, d)) { blocked = true; break }
            }
            // Keywords are plain substrings, checked only when the family filter is on:
            // "xpornsite.net" is blocked because it contains "porn".
            if (!blocked && familyFilterEnabled) {
                for (kw in adultKeywords) {
                    if (lower.contains(kw)) { blocked = true; break }
                }
            }
            if (blocked) blockedCount++
            var dnsResp: ByteArray? = null
            if (!blocked) {
                // Try upstream IPv4 servers best-effort
                val rawQuery = packet.copyOfRange(dnsOffset, dnsOffset + dnsLength)
                // The search and video hosts match with every subdomain. The Yandex check accepts
                // only the four exact names.
                val isGoogle = domainMatches(lower, "google.com") || domainMatches(lower, "google.ru") || domainMatches(lower, "youtube.com") || domainMatches(lower, "bing.com") || domainMatches(lower, "duckduckgo.com")
                val isYandex = (lower == "yandex.ru" || lower == "www.yandex.ru" || lower == "ya.ru" || lower == "www.ya.ru")
                val targets = when {
                    familyFilterEnabled && isGoogle -> familyResolvers
                    familyFilterEnabled && isYandex -> familyResolvers
                    else -> plainResolvers
                }
                // Resolvers are tried in order. The loop moves on only when no reply matched or
                // when a send or receive threw, for example on the socket's receive timeout.
                for (ip in targets) {
                    try {
                        val dst = InetAddress.getByName(ip)
                        udpOut.send(DatagramPacket(rawQuery, rawQuery.size, dst, resolverPort))
                        val resp = ByteArray(4096)
                        // Wait for a reply whose transaction ID matches the query,
                        // discarding mismatched datagrams (up to 8).
                        var matched = false
                        // Each receive waits at most the socket timeout. repeat cannot break, so
                        // after a match the remaining rounds just return.
                        repeat(8) {
                            if (matched) return@repeat
                            val dp = DatagramPacket(resp, resp.size)
                            udpOut.receive(dp)
                            // The first two bytes are the DNS transaction ID; a reply with another
                            // ID is skipped.
                            if (dp.length >= 12 && resp[0] == rawQuery[0] && resp[1] == rawQuery[1]) {
                                dnsResp = resp.copyOfRange(0, dp.length)
                                matched = true
                            }
                        }
                        if (matched) break
                    } catch (_: Throwable) {}
                }
                // With no reply, nothing is written back for this query.
                if (dnsResp == null) return null
            } else {
                // NXDOMAIN
                val resp = packet.copyOfRange(dnsOffset, dnsOffset + dnsLength)
                // Sets the QR bit, which marks the message as a response; opcode, AA, TC and RD
                // keep their values.
                resp[2] = (resp[2].toInt() or 0x80).toByte()
                // Keeps Z/AD/CD under mask 0x70, sets RA (0x80) and RCODE 3 (NXDOMAIN). QDCOUNT is
                // left as it is, so the reply still carries the question.
                resp[3] = ((resp[3].toInt() and 0x70) or 0x83).toByte()
                // zero out counts: ANCOUNT, NSCOUNT, ARCOUNT
                resp[6] = 0; resp[7] = 0; resp[8] = 0; resp[9] = 0; resp[10] = 0; resp[11] = 0
                dnsResp = resp
            }
            // Build IPv4+UDP response
            val out = ByteArray(ipHeaderLength + 8 + dnsResp.size)
            // IPv4 header: copy original header bits then fix lengths and checksums
            System.arraycopy(packet, 0, out, 0, ipHeaderLength)
            // Total length
            val totalLen = out.size
            // Total length = IP header + 8 + DNS payload, e.g. 20 + 8 + 45 = 73, written as bytes
            // 0x00 0x49.
            out[2] = ((totalLen ushr 8) and 0xFF).toByte(); out[3] = (totalLen and 0xFF).toByte()
            // protocol unchanged
            out[8] = 64 // TTL
            // swap src/dst IP
            for (i in 0 until 4) { out[12 + i] = packet[16 + i]; out[16 + i] = packet[12 + i] }
            // The checksum field must be zero while the sum is computed.
            out[10] = 0; out[11] = 0
            // Internet checksum: sum the header as 16-bit big-endian words, fold carries back into
            // the low 16 bits, then invert.
            run {
                var sum = 0L
                var idx = 0
                var remaining = ipHeaderLength
                while (remaining > 1) {
                    sum += (((out[idx].toInt() and 0xFF) shl 8) or (out[idx + 1].toInt() and 0xFF)).toLong()
                    idx += 2; remaining -= 2
                }
                // Adds an odd trailing byte as the high half of a word. IHL-based lengths are
                // multiples of 4, so this branch is not reached.
                if (remaining > 0) sum += ((out[idx].toInt() and 0xFF) shl 8).toLong()
                while ((sum shr 16) != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
                val csum = (sum.inv() and 0xFFFF).toInt()
                out[10] = ((csum ushr 8) and 0xFF).toByte(); out[11] = (csum and 0xFF).toByte()
            }
            // UDP header: swap ports and set length, zero checksum (optional for IPv4)
            val udpOffset = ipHeaderLength
            // swap src/dst ports
            out[udpOffset + 0] = packet[ipHeaderLength + 2]; out[udpOffset + 1] = packet[ipHeaderLength + 3]
            // The request's source port becomes the reply's destination port, so the reply reaches
            // the socket that asked.
            out[udpOffset + 2] = packet[ipHeaderLength + 0]; out[udpOffset + 3] = packet[ipHeaderLength + 1]
            // UDP length counts its own 8-byte header, e.g. 8 + 45 = 53.
            val udpLen = 8 + dnsResp.size
            out[udpOffset + 4] = ((udpLen ushr 8) and 0xFF).toByte(); out[udpOffset + 5] = (udpLen and 0xFF).toByte()
            // zero UDP checksum
            out[udpOffset + 6] = 0; out[udpOffset + 7] = 0
            // DNS payload
            System.arraycopy(dnsResp, 0, out, dnsOffset, dnsResp.size)
            return out
        }
        /**
         * Matched as lowercase substrings of the queried name, so short entries such as "milf"
         * also block any name that contains them.
         */
        val adultKeywords = listOf(
            // Latin
            "porn", "xvideos", "xnxx", "xhamster", "phncdn", "hentai", "redtube", "youporn", "brazzers",
            "rule34", "spankbang", "chaturbate", "bongacams", "stripchat", "camsoda", "faphouse", "xxxporn",
            "sex-cam", "sexcam", "incest", "milf",
            // Cyrillic
            "хентай", "порно", "porno"
        )

    }

    /**
     * Inner class, so it reads the service's tunnel, active and worker fields directly and calls
     * protect.
     */
    private inner class TunnelWorker : Runnable {
        override fun run() {
            // The 50 ms timeout limits how long one upstream lookup holds up reading the tunnel.
            // Protected, so lookups reach the resolver directly instead of re-entering the tunnel.
            val upstreamSocket = DatagramSocket().apply { soTimeout = 50; protect(this) }
            // Both streams wrap the same descriptor. They are not closed here; stopTunnel closes
            // the descriptor.
            val input = FileInputStream(tunnel!!.fileDescriptor)
            val output = FileOutputStream(tunnel!!.fileDescriptor)
            // 32767 bytes fits the largest packet read here in a single read.
            val buf = ByteArray(32767)
            // The loop ends once active is cleared or this thread is no longer the registered
            // worker.
            while (active && worker === Thread.currentThread()) {
                try {
                    val read = input.read(buf)
                    // An empty read waits 10 ms before trying again.
                    if (read <= 0) { Thread.sleep(10); continue }
                    val respPkt = forwardDnsPacket(buf, read, upstreamSocket)
                    // Dropped packets get no reply, so the client's own DNS timeout applies.
                    if (respPkt != null) { output.write(respPkt, 0, respPkt.size) }
                } catch (_: java.io.InterruptedIOException) {
                } catch (_: IOException) { break }
                catch (_: Throwable) {}
            }
            // The sockets are closed once the loop exits.
            try { upstreamSocket.close() } catch (_: Throwable) {}
        }
    }
}
