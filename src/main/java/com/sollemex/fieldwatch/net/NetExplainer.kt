/*
 * Sorts each scanned device into one of three verdicts and gives it user-facing wording. It then
 * counts and orders those verdicts for display. explain tries the camera hint first, then a fixed
 * chain of ordinary-device rules, then falls back to unrecognized; the first rule that matches
 * decides. summary and sort rely on NetVerdict's three values and their declaration order.
 */
package com.sollemex.fieldwatch.net

import com.sollemex.fieldwatch.sweep.Evidence

object NetExplainer {

    /**
     * Its three headings match the headlines explain produces, and its limits paragraph restates
     * COVERAGE.
     */
    const val LEGEND: String =
        "How to read this list\n\n" +
        "LOOK AT THIS: a device whose open ports or announced name are typical of a camera or " +
        "video recorder. Many are harmless: a doorbell, a baby monitor, a media server, a " +
        "recorder that belongs to you or to the place. It is a hint from what the device " +
        "answered, not an identification.\n\n" +
        "Unrecognized: it answered the scan but gave no clear sign of what it is. A web page on " +
        "port 80 or 443 is common to routers, printers, cameras and many gadgets.\n\n" +
        "Ordinary: the router, printers, TVs and speakers, computers and storage, smart-home " +
        "accessories.\n\n" +
        "What this cannot see: devices on a different or guest network, devices the router " +
        "keeps apart from each other (client isolation), cameras on mobile data, and cameras " +
        "that record to a memory card or drive. A scan that finds nothing to look at does not " +
        "show that no camera is present.\n\n" +
        "If something is worth a look: compare the list with the connected-devices list in the " +
        "router, unplug the thing you think it is and rescan to see whether the entry " +
        "disappears, and use the lens finder in the room."

    /** What a scan of this Wi-Fi cannot see. */
    private const val COVERAGE: String =
        "Only devices that answered this scan on this Wi-Fi are listed. A device on a guest or " +
        "separate network, one the router isolates from other devices, a camera on mobile data, " +
        "and one recording to a memory card or drive never appears."

    fun explain(device: NetDevice, gateway: String?): NetExplanation {
        // Lowercased once so the hasService fragments, all written in lower case, match however
        // the device capitalized its service names.
        val services = device.mdnsServices.map { it.lowercase() }
        val ports = device.openPorts

        // Runs before every ordinary rule, so a camera hint wins even for the gateway itself or
        // for a device that also announces printing.
        NetDeviceClassifier.cameraHint(device)?.let { hint ->
            val evidence = Evidence(
                hint.removePrefix("Possible camera or recorder (unverified): ")
                    .replaceFirstChar { it.uppercase() } + " (address ${device.ip}).",
                "Cameras, doorbells, baby monitors and video recorders answer like this. " +
                    "So do media servers and some TVs, and the device may belong to you or to the place.",
                COVERAGE,
                "Compare it with the router's connected-devices list. Unplug what you " +
                    "think it is and rescan: if the entry disappears, that was it. Use the lens " +
                    "finder in the room.",
            )
            // The hint goes in unchanged as detail. The evidence text above reuses it without the
            // prefix and with a capital first letter, so "recorder control port 37777" becomes
            // "Recorder control port 37777 (address <ip>)."
            return NetExplanation(NetVerdict.LOOK, "Look at this: possible camera or recorder", hint, evidence)
        }

        // Skipped when the gateway is unknown. The address strings are compared exactly.
        if (gateway != null && device.ip == gateway) {
            return ordinary("The router", "The device that gave your phone its address.")
        }
        // The rules below are tried in order, so a device answering on both 9100 and 22 is
        // reported as a printer.
        if (9100 in ports || hasService(services, "_ipp._tcp")) {
            return ordinary("Printer", "It announced a printing service or answered on the printer port.")
        }
        if (hasService(services, "_googlecast", "_airplay", "_raop", "_spotify-connect") || 8009 in ports) {
            return ordinary("TV, speaker or streaming device", "It announced a casting, AirPlay or music-streaming service.")
        }
        if (62078 in ports) {
            return ordinary("iPhone or iPad", "It answered on a port Apple phones and tablets use for syncing.")
        }
        if (hasService(services, "_hap._tcp")) {
            return ordinary("Smart-home accessory", "It announced the HomeKit accessory service.")
        }
        if (22 in ports || 32400 in ports || hasService(services, "_ssh._tcp")) {
            return ordinary("Computer, server or storage", "It answered on a remote-login or media-server port.")
        }
        // Web ports alone never make a device ordinary. They lead to UNKNOWN, because many kinds
        // of device serve a page.
        val hasWeb = ports.any { it == 80 || it == 443 || it == 8080 || it == 8443 }
        if (hasWeb || hasService(services, "_http._tcp", "_https._tcp")) {
            return NetExplanation(
                NetVerdict.UNKNOWN, "Unrecognized: has a web page",
                "It serves a web page, as routers, printers, cameras and many gadgets do. " +
                    "Nothing else it answered says what it is.", null,
            )
        }
        // Reached when nothing above matched, including a device with no open ports and no
        // services.
        return NetExplanation(
            NetVerdict.UNKNOWN, "Unrecognized: answered but says nothing about itself",
            "It responded to the scan, so something is at this address, but none of the ports or " +
                "services checked told what it is.", null,
        )
    }

    private fun ordinary(headline: String, detail: String) =
        NetExplanation(NetVerdict.ORDINARY, "Ordinary: $headline", detail, null)

    /**
     * Substring match, so "_googlecast" matches any service name that contains it, whatever
     * follows.
     */
    private fun hasService(services: List<String>, vararg fragments: String): Boolean =
        services.any { s -> fragments.any { s.contains(it) } }

    fun summary(rows: List<NetExplanation>): String {
        val parts = mutableListOf<String>()
        val look = rows.count { it.verdict == NetVerdict.LOOK }
        // The camera count always appears, and the other two only when non-zero. For example, one
        // LOOK and two UNKNOWN rows give "1 to look at · 2 unrecognized", and an empty list gives
        // "No possible cameras or recorders seen".
        parts += if (look == 0) "No possible cameras or recorders seen" else "$look to look at"
        val unknown = rows.count { it.verdict == NetVerdict.UNKNOWN }
        if (unknown > 0) parts += "$unknown unrecognized"
        val ordinary = rows.count { it.verdict == NetVerdict.ORDINARY }
        if (ordinary > 0) parts += "$ordinary ordinary"
        return parts.joinToString(" · ")
    }

    fun <T> sort(items: List<T>, verdict: (T) -> NetVerdict): List<T> {
        // sortedBy is stable and returns a new list, so LOOK rows come first and items sharing a
        // verdict keep their input order.
        return items.sortedBy { verdict(it).ordinal }
    }
}
