/*
 * Drives NetworkScanManager as the main screen does: start, setLabel, clear and stop. Results come
 * back through two callbacks, one for device lists and one for status lines. Probe threads run off
 * the main thread and post to the main looper, so tests poll with idleUntil. NSD discovery goes
 * through the shadow NsdManager. Discovery listeners are registered on start and removed when the
 * listening window ends or stop is called. Services found in the window are resolved afterwards
 * and merged into the device table.
 */
package com.sollemex.fieldwatch.net

import android.app.Application
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The local network scan as the main screen drives it. The phone sits on a loopback /29
 * (127.0.0.201, router .202), so the scan walks .202-.206 only; a listener on a camera port stands
 * in for a camera.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkScanManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each published list is appended, so published.last() is the latest snapshot the manager
     * handed out.
     */
    private val published = mutableListOf<List<NetDevice>>()
    /**
     * Status lines in the order reported. The first is the scan summary and the last is the
     * current state.
     */
    private val statuses = mutableListOf<String>()
    /**
     * The first lambda receives device lists and the second receives status strings.
     */
    private val manager = NetworkScanManager({ published += it }, { statuses += it })
    private val listeners = mutableListOf<ServerSocket>()
    /**
     * A getter, so each use fetches the shadow of the current NsdManager.
     */
    private val nsd get() = shadowOf(app.getSystemService(NsdManager::class.java))

    @Before
    fun onLoopbackWifi() {
        // Robolectric's default active network gets Wi-Fi transport and the loopback link below,
        // which start reads to choose what to scan.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            // A /29 holds 8 addresses. Removing the network .200, the broadcast .207 and the
            // phone's own .201 leaves the 5 that the first status line counts.
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.201"), 29))
            addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0),
                InetAddress.getByName("127.0.0.202"), null, RouteInfo.RTN_UNICAST))
        })
    }

    @After
    fun close() {
        // Stops the scan before the sockets close, so probe threads and NSD listeners do not
        // outlive the test, and the bound ports are free again.
        manager.stop(app)
        listeners.forEach { it.close() }
    }

    private fun listen(ip: String, port: Int) {
        // A bound socket makes that address accept connections on the port, so the probe sees it
        // as open.
        listeners += ServerSocket().apply { bind(InetSocketAddress(ip, port)) }
    }

    /** Lets the probe threads finish while the main looper runs what they post. */
    private fun idleUntil(done: () -> Boolean) {
        // 400 rounds of 25 ms give about 10 seconds. The failure message carries the statuses to
        // show where the scan stalled.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out; statuses: $statuses")
    }

    private fun service(name: String, type: String, ip: String? = null) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = type
        // Only a resolved service carries addresses. The announced one is left without them, as a
        // found service would be.
        if (ip != null) hostAddresses = listOf(InetAddress.getByName(ip))
    }

    @Test
    fun scanFlagsCameraKeepsLabelAndEndsItself() {
        listen("127.0.0.204", 8554)
        manager.start(app)
        assertTrue(manager.isScanning)
        assertEquals("127.0.0.202", manager.gateway)
        assertEquals("Scanning 5 address(es) on 127.0.0.200/29…", statuses.first())

        // An RTSP service is announced during the listening window.
        val announced = service("Porch Cam", "_rtsp._tcp")
        // The manager registers one discovery listener per service type. Calling onServiceFound
        // stands for an announcement arriving.
        nsd.getDiscoveryListeners("_rtsp._tcp")!!.single().onServiceFound(announced)
        // A status starting with "Listening" means probing has finished and the NSD window is
        // still open.
        idleUntil { statuses.last().startsWith("Listening") }
        val camera = published.last().single { it.ip == "127.0.0.204" }
        assertTrue(8554 in camera.openPorts)
        // An open 8554 alone already earns the LOOK verdict, before any NSD data arrives.
        val hint = NetExplainer.explain(camera, manager.gateway)
        assertEquals(NetVerdict.LOOK, hint.verdict)
        assertEquals("RTSP video port 8554 (address 127.0.0.204).", hint.evidence!!.observation)
        // setLabel republishes at once, so the next assertion needs no idling.
        manager.setLabel("127.0.0.204", "Landlord's camera")
        assertTrue(published.last().single { it.ip == "127.0.0.204" }.flagged)

        // After the window the announced service is resolved, updating the labelled host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        // The 7 seconds just idled pass the end of the listening window, which unregisters the
        // discovery listener.
        assertTrue(nsd.getDiscoveryListeners("_rtsp._tcp").isNullOrEmpty())
        // Resolution is requested for each service found in the window. Answering with .204 ties
        // the service to the labelled host.
        nsd.getResolveListeners(announced)!!.single()
            .onServiceResolved(service("Porch Cam", "_rtsp._tcp", "127.0.0.204"))
        // Runs the update the resolve callback posted, which ends the scan.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(manager.isScanning)
        assertEquals("Done. 5 device(s) found.", statuses.last())
        val devices = published.last()
        val updated = devices.single { it.ip == "127.0.0.204" }
        // Services are recorded as name, a dot, then type.
        assertEquals(setOf("Porch Cam._rtsp._tcp"), updated.mdnsServices)
        // Merging NSD data keeps the user's label and flag.
        assertEquals("Landlord's camera", updated.customLabel)
        assertTrue(updated.flagged)
        // Sorting by verdict puts the camera candidate ahead of the router and the empty hosts.
        val verdicts = NetExplainer.sort(devices) { NetExplainer.explain(it, manager.gateway).verdict }
        assertEquals("127.0.0.204", verdicts.first().ip)
        assertEquals("Ordinary: The router",
            NetExplainer.explain(devices.single { it.ip == "127.0.0.202" }, manager.gateway).headline)
        // The hint lists each signal it used: the open port, the RTSP announcement and the "Cam"
        // in the service name.
        assertEquals(listOf("127.0.0.204: Possible camera or recorder (unverified): RTSP video port 8554, " +
            "announces an RTSP service, name contains \"Cam\""),
            devices.mapNotNull { d -> NetDeviceClassifier.cameraHint(d)?.let { "${d.ip}: $it" } })

        // Published copies do not change when the table does; clear publishes an empty list.
        manager.clear()
        // clear empties the table and publishes an empty list.
        assertTrue(published.last().isEmpty())
        // updated came from an earlier published list and did not change after clear, so published
        // lists are separate copies.
        assertEquals(setOf("Porch Cam._rtsp._tcp"), updated.mdnsServices)
    }

    @Test
    fun stopReleasesDiscoveryAndDropsLateResults() {
        manager.start(app)
        // start registers exactly one discovery listener for the IPP type.
        assertEquals(1, nsd.getDiscoveryListeners("_ipp._tcp")!!.size)
        manager.stop(app)
        assertFalse(manager.isScanning)
        assertTrue(nsd.getDiscoveryListeners("_ipp._tcp").isNullOrEmpty())
        // The sleep lets probe threads post whatever they still would, and 30 seconds of looper
        // time runs any delayed task. Only the first status and no device list may remain, so
        // results arriving after stop are dropped.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(1, statuses.size)
        assertTrue(published.isEmpty())
    }

    @Test
    fun withoutNetworkItReportsAndStaysIdle() {
        // With the default network inactive, start reports one status line and never begins
        // scanning.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        manager.start(app)
        assertFalse(manager.isScanning)
        assertEquals(listOf("Not connected to a network. Join a Wi-Fi network and try again."), statuses)
    }
}
