/*
 * Sorts a BLE advertisement into ALERT, NOISE or UNKNOWN with a short reason, by matching service
 * UUIDs, service-data bytes and manufacturer payloads against fixed byte layouts. The list-based
 * classify runs the service path first and the per-vendor byte path second, then merges the two
 * results. The single-entry classify is the byte path applied to one manufacturer entry. UUIDs are
 * lowercased or compared ignoring case, since inputs may arrive in either case. trackerServiceKey
 * and extractStableFindMyKeySegment build hex key strings from the same layouts. The object holds
 * no state, so every result depends only on the arguments.
 */
package com.sollemex.fieldwatch.ble

/**
 * Pure byte-level classifier: vendor bytes in, signal classification out.
 * The structures matched here do NOT by themselves prove hostile tracking.
 */
object BleSignalClassifier {
    const val APPLE_COMPANY_ID = 0x004C

    /**
     * Checks run in a fixed order: the Tile UUID wins over everything. After that, a missing or
     * empty payload, a non-Apple vendor and a truncated payload each end in UNKNOWN before the
     * first byte is read as a type.
     */
    fun classify(
        companyId: Int?,
        payload: ByteArray?,
        serviceUuids: List<String>,
    ): Pair<BleSignalType, String?> {
        if (serviceUuids.any { it.equals(TILE_SERVICE_UUID, ignoreCase = true) }) {
            return BleSignalType.ALERT to "Tile service advertised (unverified)"
        }
        if (companyId == null || payload == null || payload.isEmpty()) {
            return BleSignalType.UNKNOWN to null
        }
        if (companyId != APPLE_COMPANY_ID) {
            // For example, companyId 0x1234 gives "Unclassified vendor (0x1234)"; %04X pads to
            // four uppercase hex digits.
            return BleSignalType.UNKNOWN to "Unclassified vendor (0x%04X)".format(companyId)
        }

        val firstByte = payload[0].toInt().and(0xFF)
        val lengthByte = if (payload.size >= 2) payload[1].toInt().and(0xFF) else -1
        // The payload must hold its two header bytes plus lengthByte more. A 27-byte payload
        // starting 0x12, 25 passes, while a 26-byte one is reported incomplete. A one-byte payload
        // fails through the -1 marker.
        if (lengthByte < 0 || payload.size < lengthByte + 2) {
            return BleSignalType.UNKNOWN to "Incomplete Apple payload"
        }

        // Only the Find My type looks at the length byte; the other known types are NOISE whatever
        // their length.
        return when (firstByte) {
            FIND_MY_TYPE ->
                when (lengthByte) {
                    2 -> BleSignalType.NOISE to "Apple short Find My format"
                    // The bytes alone do not prove what this is, so it stays unverified.
                    FIND_MY_LENGTH -> BleSignalType.ALERT to "Find My format beacon (unverified)"
                    else -> BleSignalType.UNKNOWN to "Unrecognized Find My format"
                }
            0x03 -> BleSignalType.NOISE to "AirPrint format"
            0x09 -> BleSignalType.NOISE to "AirPlay format"
            0x10 -> BleSignalType.NOISE to "Apple Nearby Info format"
            else -> BleSignalType.UNKNOWN to null
        }
    }

    const val SAMSUNG_TAG_SERVICE = "0000fd5a-0000-1000-8000-00805f9b34fb"

    const val EDDYSTONE_SERVICE = "0000feaa-0000-1000-8000-00805f9b34fb"

    const val CHIPOLO_SERVICE = "0000fe33-0000-1000-8000-00805f9b34fb"

    /**
     * Classify from manufacturer data (vendor id -> payload), the raw service
     * UUID list and service data (service UUID -> payload).
     *
     * An ALERT from the service path wins; otherwise the manufacturer result
     * is used unless it is UNKNOWN and a service result exists.
     */
    fun classify(
        manufacturerData: List<Pair<Int, ByteArray>>,
        serviceUuids: List<String>,
        serviceData: Map<String, ByteArray> = emptyMap(),
    ): Pair<BleSignalType, String?> {
        val serviceResult = classifyService(serviceUuids, serviceData)
        if (serviceResult?.first == BleSignalType.ALERT) {
            return serviceResult
        }
        val manufacturerResult = classifyManufacturer(manufacturerData, serviceUuids)
        // Example: an Eddystone beacon frame gives NOISE from the service path and a non-Apple
        // vendor gives UNKNOWN, so the NOISE result is returned.
        if (serviceResult != null && manufacturerResult.first == BleSignalType.UNKNOWN) {
            return serviceResult
        }
        return manufacturerResult
    }

    private fun classifyManufacturer(
        manufacturerData: List<Pair<Int, ByteArray>>,
        serviceUuids: List<String>,
    ): Pair<BleSignalType, String?> {
        // With no entries, the single-entry classify still runs with nulls, so a Tile UUID can
        // yield ALERT; otherwise the result is UNKNOWN with no reason.
        if (manufacturerData.isEmpty()) {
            return classify(null, null, serviceUuids)
        }
        val classified = manufacturerData.map { (companyId, payload) ->
            companyId to classify(companyId, payload, serviceUuids)
        }
        // Any entry's ALERT wins. Failing that, the first Apple entry's result is used, and
        // failing that the first entry's, which exists because the empty case returned above.
        classified.firstOrNull { it.second.first == BleSignalType.ALERT }?.let { return it.second }
        return classified.firstOrNull { it.first == APPLE_COMPANY_ID }?.second ?: classified.first().second
    }

    private fun classifyService(
        serviceUuids: List<String>,
        serviceData: Map<String, ByteArray>,
    ): Pair<BleSignalType, String?>? {
        // Service-UUID list and service-data keys may differ in case, so both
        // are normalized to lowercase before lookup.
        val normalizedServiceData = serviceData.mapKeys { it.key.lowercase() }
        // A service counts as present if it is in the UUID list or only has service data, so a
        // data-only DULT_SERVICE entry is still checked.
        val services = (serviceUuids.map { it.lowercase() }.toSet() + normalizedServiceData.keys)

        // Checks return on the first match, so DULT_SERVICE outranks Eddystone, which outranks
        // Samsung and then Chipolo; Tile is handled in the manufacturer path instead.
        if (DULT_SERVICE in services) {
            // The state is the second service-data byte; absent data or a one-byte payload leaves
            // it null. Bit 0 set means NOISE, so 0x05 gives NOISE and 0x04 gives ALERT.
            val stateByte = normalizedServiceData[DULT_SERVICE]?.getOrNull(1)?.toInt()?.and(0xFF)
            return if (stateByte == null) {
                BleSignalType.UNKNOWN to "Tracker standard format, state not readable"
            } else if (stateByte and 1 == 1) {
                BleSignalType.NOISE to "Tracker standard format, near its owner"
            } else {
                // The advertisement shape proves nothing about hostile behavior,
                // so it stays unverified.
                BleSignalType.ALERT to "Tracker standard format, away from its owner (unverified)"
            }
        }

        // Keyed off the first service-data byte (frame type).
        if (EDDYSTONE_SERVICE in services) {
            val frameType = normalizedServiceData[EDDYSTONE_SERVICE]?.firstOrNull()?.toInt()?.and(0xFF)
            // A listed Eddystone UUID without service data gives a null frame type and so UNKNOWN.
            return when (frameType) {
                0x41 ->
                    BleSignalType.ALERT to "Google Find My Device format, away from its owner (unverified)"
                0x40 ->
                    BleSignalType.NOISE to "Google Find My Device format, near its owner"
                null ->
                    BleSignalType.UNKNOWN to "Eddystone service, frame not readable"
                else ->
                    BleSignalType.NOISE to "Eddystone beacon format"
            }
        }

        if (SAMSUNG_TAG_SERVICE in services) {
            return BleSignalType.ALERT to "Samsung SmartTag service advertised (unverified)"
        }
        if (CHIPOLO_SERVICE in services) {
            return BleSignalType.ALERT to "Chipolo service advertised (unverified)"
        }
        return null
    }

    /**
     * A dedup key for a service-data tracker advertisement: the 16-bit class
     * suffix of the service UUID plus the payload in hex. Eddystone payloads
     * count only for the Find My Device frame types. Returns null when no
     * known service class carries a usable payload.
     */
    fun trackerServiceKey(serviceData: Map<String, ByteArray>): String? {
        val normalizedServiceData = serviceData.mapKeys { it.key.lowercase() }
        val classUuids = listOf(
            DULT_SERVICE,
            EDDYSTONE_SERVICE,
            SAMSUNG_TAG_SERVICE,
            CHIPOLO_SERVICE,
            TILE_SERVICE_UUID,
        )
        // List order decides the key when several classes carry data: the first class with a
        // non-empty usable payload is used.
        for (classUuid in classUuids) {
            val payload = normalizedServiceData[classUuid] ?: continue
            if (payload.isEmpty()) continue
            // Only the frame types that classifyService treats as Find My Device produce a key;
            // other Eddystone frames fall through to the next class.
            if (classUuid == EDDYSTONE_SERVICE &&
                (payload[0].toInt().and(0xFF) !in setOf(0x40, 0x41))
            ) {
                continue
            }
            // Characters 4 to 7 of the UUID, so TILE_SERVICE_UUID with payload 01 AB yields
            // "feed:01AB".
            val classSuffix = classUuid.substring(4, 8)
            // Each byte becomes exactly two uppercase hex digits, negative bytes included, so the
            // key length follows from the payload length.
            val payloadHex = payload.joinToString("") { "%02X".format(it) }
            return "$classSuffix:$payloadHex"
        }
        return null
    }

    /**
     * Requires at least 27 bytes with type FIND_MY_TYPE and length FIND_MY_LENGTH, the same header
     * classify reports as ALERT. It returns the bytes at indexes 3 through 25 as 46 hex
     * characters, leaving out bytes 0 to 2.
     */
    fun extractStableFindMyKeySegment(payload: ByteArray): String? {
        if (payload.size < FIND_MY_LENGTH + 2) return null
        if (payload[0].toInt().and(0xFF) != FIND_MY_TYPE) return null
        if (payload[1].toInt().and(0xFF) != FIND_MY_LENGTH) return null
        return payload.copyOfRange(3, 26)
            .joinToString("") { "%02X".format(it) }
    }

    private const val FIND_MY_TYPE = 0x12
    private const val FIND_MY_LENGTH = 25

    const val DULT_SERVICE = "0000fcb2-0000-1000-8000-00805f9b34fb"
    const val TILE_SERVICE_UUID = "0000feed-0000-1000-8000-00805f9b34fb"
}
