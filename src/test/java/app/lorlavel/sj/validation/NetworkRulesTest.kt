/*
 * Pins the input rules for IPv4 addresses, ports and configured scan ranges, including the edge
 * cases.
 */
package app.lorlavel.sj.validation

import app.lorlavel.sj.discovery.ScanRangeParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class NetworkRulesTest {
    @Test fun validatorEdgeCases() {
        // Empty input counts as no error, both for the address and for the port check.
        listOf("", "0.0.0.0", "192.168.1.100", "255.255.255.255").forEach { assertNull(it, NetworkInputValidator.ipv4Error(it)) }
        listOf("256.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "a.b.c.d", "1..2.3", "1.2.3.-4").forEach {
            assertNotNull(it, NetworkInputValidator.ipv4Error(it))
        }
        listOf("", "1", "5555", "65535").forEach { assertNull(it, NetworkInputValidator.portError(it)) }
        listOf("0", "65536", "-1", "80a").forEach { assertNotNull(it, NetworkInputValidator.portError(it)) }
    }

    @Test fun scanRangeEdgeCases() {
        val ranges = ScanRangeParser.parseConfiguredRanges(
            "10.43.180.0/24, 127.0.0.1/32\n192.168.0.9/31，10.0.0.0/16, 300.1.1.0/24, 1.2.3.0, 1.2.3.0/33, 10.0.4.0/22"
        )
        assertEquals(listOf(254, 1, 2, 1022), ranges.map { it.hosts.size })
        assertEquals(listOf("10.43.180.1", "10.43.180.254"), listOf(ranges[0].hosts.first(), ranges[0].hosts.last()))
        assertEquals(listOf("127.0.0.1"), ranges[1].hosts)
        assertEquals(listOf("192.168.0.8", "192.168.0.9"), ranges[2].hosts)
        assertEquals("10.0.7.254", ranges[3].hosts.last())
    }
}
