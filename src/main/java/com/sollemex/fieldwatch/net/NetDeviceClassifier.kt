/*
 * Turns a device's open ports, announced service names and hostname into a hedged camera hint that
 * lists each piece of evidence found. It returns null when nothing matches.
 */
package com.sollemex.fieldwatch.net

object NetDeviceClassifier {

    /**
     * mapOf keeps insertion order, so port evidence is always listed in this order, whatever order
     * the device's port set iterates in.
     */
    val VIDEO_PORTS: Map<Int, String> = mapOf(
        554 to "RTSP video port 554",
        8554 to "RTSP video port 8554",
        37777 to "recorder control port 37777",
        34567 to "recorder control port 34567",
    )

    /**
     * Case-insensitive. The lookarounds need a non-letter or string edge on both sides, so
     * "front-doorbell" matches but "frontdoorbell" does not.
     */
    private val NAME_WORDS = Regex(
        """(?i)(?<![a-z])(ip ?cam(era)?|camera|cam|webcam|nvr|dvr|doorbell|hikvision|dahua|reolink|""" +
            """wyze|tapo|ezviz|amcrest|foscam|arlo|eufy|blink|nest ?cam)(?![a-z])""",
    )

    /**
     * Explainable "possible camera / recorder" hint. It looks for the IP-camera video ports,
     * an RTSP mDNS service, or a camera-like name, and names the evidence. Returns null when
     * nothing matches; the wording stays hedged.
     */
    fun cameraHint(device: NetDevice): String? = cameraHint(device.openPorts, device.mdnsServices, device.hostname)

    /** The same hint from a device's open ports, announced services and hostname. */
    fun cameraHint(openPorts: Set<Int>, mdnsServices: Set<String>, hostname: String?): String? {
        val evidence = mutableListOf<String>()
        for ((port, reason) in VIDEO_PORTS) {
            if (port in openPorts) evidence += reason
        }
        if (mdnsServices.any { it.contains("_rtsp._tcp", ignoreCase = true) }) evidence += "announces an RTSP service"
        // Service names are searched before the hostname, and only the first match is reported.
        // For example, ports {554} and hostname "front-doorbell" give "...: RTSP video port 554,
        // name contains "doorbell"".
        val name = (mdnsServices + listOfNotNull(hostname))
            .asSequence()
            .mapNotNull { NAME_WORDS.find(it)?.value }
            .firstOrNull()
        if (name != null) evidence += "name contains \"$name\""
        if (evidence.isEmpty()) return null
        // NetExplainer strips this exact prefix text, so the two strings must change together.
        return "Possible camera or recorder (unverified): " + evidence.joinToString(", ")
    }
}
