/*
 * Writes and reads the app's portable file, which is either a full backup of six tables or a
 * resource pack holding one resources table, as a tagged binary stream. encode validates the data,
 * then writes a magic string, a version, a resource-pack flag and, for each table in spec order, a
 * row count followed by tag-prefixed values. decode reads the same layout back through a
 * byte-counting stream, checking counts and sizes as it goes, and then runs the same validate pass
 * on the result. Version 1 stores text with writeUTF and uses the smaller V1 limits, while version
 * 2 uses a 4-byte length prefix; resource packs are always written as version 1.
 */
package com.sollemex.fieldwatch.field

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.UTFDataFormatException
import java.time.LocalDate

/** Binary backup/resource-pack codec with explicit data-only decoding. */
object PortableDataCodec {
    /**
     * Backups are written with this version, and decode accepts any version from 1 up to it.
     */
    const val VERSION = 2
    /**
     * Resource packs are written as version 1, so they get the V1 limits and the writeUTF text
     * format.
     */
    private const val RESOURCE_PACK_VERSION = 1
    const val MAX_BYTES = 64 * 1024 * 1024
    const val MAX_ROWS = 500_000
    const val MAX_RESOURCES = 500
    /**
     * Bounds the declared byte length of one version-2 text field; 1,000,000 chars at up to 3
     * bytes each is exactly this.
     */
    const val MAX_TEXT_BYTES = 3_000_000
    const val MAX_TEXT_CHARS = 1_000_000
    const val V1_MAX_BYTES = 16 * 1024 * 1024
    const val V1_MAX_ROWS = 20_000
    /**
     * 16,000 chars at up to 3 bytes each is 48,000 encoded bytes, which fits under the 65,535-byte
     * ceiling of writeUTF's 2-byte length.
     */
    const val V1_MAX_TEXT_CHARS = 16_000
    private val V1 = Limits(V1_MAX_BYTES, V1_MAX_ROWS, V1_MAX_TEXT_CHARS)
    private val V2 = Limits(MAX_BYTES, MAX_ROWS, MAX_TEXT_CHARS)

    /**
     * Text columns whose non-blank values must parse as dates.
     */
    private val DATE_COLUMNS = setOf("date", "lastDone", "checkedDate")
    private val CHECKBOX_COLUMNS = setOf("completed", "needsFollowUp")
    private val DURATION_COLUMNS = setOf("sessionLengthMinutes", "bufferMinutes")
    private val CHECKLIST_CATEGORIES = setOf("WEEKLY", "MONTHLY", "QUARTERLY", "AFTER_INCIDENT")
    private val ACCESS_TYPES = setOf("VAULT_CREATED", "UNLOCK_SUCCESS", "LOCK", "FAILED_ATTEMPTS_SUMMARY")
    private val ENTRY_KINDS = setOf("NEED", "RESOURCE", "OUTING")

    /**
     * The order of tables and of columns is the file layout, because encode and decode walk the
     * same lists. Reordering either would read existing files' values into the wrong columns. The
     * third argument names the columns stored as Long; all others are text.
     */
    val backupSpecs = listOf(
        TableSpec("checklist_items", listOf("id", "category", "label", "lastDone"), setOf("id")),
        TableSpec("incidents", listOf("id", "date", "platform", "handle", "description", "evidenceLocation", "needsFollowUp"), setOf("id", "needsFollowUp")),
        TableSpec("access_events", listOf("id", "type", "timestampMillis", "count"), setOf("id", "timestampMillis", "count")),
        TableSpec("ble_sessions", listOf("id", "label", "stableKeyHex", "timestampMillis"), setOf("id", "timestampMillis")),
        TableSpec("safe_start_entries", listOf("id", "label", "returnDepartureMinutesOfDay", "sessionLengthMinutes", "bufferMinutes", "timestampMillis"), setOf("id", "returnDepartureMinutesOfDay", "sessionLengthMinutes", "bufferMinutes", "timestampMillis")),
        TableSpec("field_entries", listOf("id", "kind", "category", "title", "detail", "contact", "accessNotes", "checkedDate", "completed", "updatedAt"), setOf("id", "completed", "updatedAt")),
    )
    /**
     * Resource cards have no id column, so recordLabel falls back to row numbers and no ID
     * uniqueness check applies.
     */
    val resourceSpec = TableSpec("resources", listOf("category", "title", "detail", "contact", "accessNotes", "checkedDate", "updatedAt"), setOf("updatedAt"))

    private class Limits(val bytes: Int, val rows: Int, val textChars: Int)

    /**
     * Any version other than 1 gets the version-2 limits.
     */
    private fun limits(version: Int): Limits = if (version == 1) V1 else V2

    fun specs(resources: Boolean): List<TableSpec> = if (resources) listOf(resourceSpec) else backupSpecs
    /**
     * Uses the record ID when the table's first column is id and the row holds a Long there.
     * Otherwise it uses a 1-based row number, so index 4 in resources gives "resources row 5".
     */
    fun recordLabel(spec: TableSpec, row: List<Any?>?, index: Int): String {
        val id = row?.firstOrNull() as? Long
        return if (spec.columns.firstOrNull() == "id" && id != null) "${spec.name} record $id" else "${spec.name} row ${index + 1}"
    }

    /**
     * Integer division, so 64 * 1024 * 1024 gives 64.
     */
    private fun mb(bytes: Int): Int = bytes / (1024 * 1024)

    /**
     * Compares against the version-2 MAX_ROWS whatever the file version, and names the table and
     * record ID where the running total passed it.
     */
    fun requireRowBudget(table: String, total: Int, id: Long) {
        require(total <= MAX_ROWS) { "Backup holds more than ${"%,d".format(MAX_ROWS)} records; the limit was reached at $table record $id." }
    }

    fun encode(data: PortableData): ByteArray {
        val version = if (data.resourcePack) RESOURCE_PACK_VERSION else VERSION
        // Validation runs before anything is written, so invalid data fails without producing
        // output.
        validate(data, version)
        val limits = limits(version)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeUTF(MAGIC)
            out.writeInt(version)
            out.writeBoolean(data.resourcePack)
            specs(data.resourcePack).forEach { spec ->
                val rows = data.tables.getValue(spec.name)
                out.writeInt(rows.size)
                rows.forEachIndexed { index, row ->
                    row.forEach { value ->
                        when (value) {
                            // Each value is a one-byte tag and its payload: 0 alone for null, 1
                            // then text, 2 then an 8-byte Long. decode maps the same tags back.
                            null -> out.writeByte(0)
                            is String -> {
                                out.writeByte(1)
                                if (version == 1) out.writeUTF(value) else writeLongUtf(out, value)
                            }
                            is Long -> { out.writeByte(2); out.writeLong(value) }
                            else -> error("Unsupported value in ${recordLabel(spec, row, index)}.")
                        }
                    }
                    // The check runs after a whole row is buffered, so the size can overshoot by
                    // one row before the error names that row.
                    if (bytes.size() > limits.bytes) {
                        throw IllegalArgumentException("Backup exceeds the ${mb(limits.bytes)} MB limit at ${recordLabel(spec, row, index)}.")
                    }
                }
            }
        }
        return bytes.toByteArray()
    }

    fun decode(input: InputStream, expectResources: Boolean? = null): PortableData {
        // Counting starts at the largest limit because the real limit depends on the version,
        // which is not known until the header is read. Bytes are counted as DataInputStream
        // receives them, after the 64 KiB buffer.
        val counting = CountingInputStream(BufferedInputStream(input, 64 * 1024), MAX_BYTES)
        val data = DataInputStream(counting)
        require(data.readUTF() == MAGIC) { "This is not a Field Watch file." }
        val version = data.readInt()
        require(version <= VERSION) { "This file was made by a newer Field Watch. Update Field Watch before importing." }
        require(version >= 1) { "Unsupported file version." }
        val limits = limits(version)
        // Tightens the limit once the version is known; header bytes already read still count
        // toward it.
        counting.limit = limits.bytes
        val resourcePack = data.readBoolean()
        if (expectResources != null) require(expectResources == resourcePack) {
            if (expectResources) "Choose a resource pack, not a private backup." else "Choose a private backup, not a resource pack."
        }
        var totalRows = 0
        val tables = buildMap {
            specs(resourcePack).forEach { spec ->
            val rowCount = data.readInt()
            // Subtracting from the limit, rather than adding to the total, keeps the sum from
            // overflowing on a huge declared count. With 20,000 allowed and 19,000 already read, a
            // table declaring 1,500 is rejected. The check also bounds the ArrayList capacity
            // allocated below.
            require(rowCount in 0..limits.rows && rowCount <= limits.rows - totalRows) { "Too many records: ${spec.name} declares $rowCount, over the ${"%,d".format(limits.rows)}-record limit." }
            totalRows += rowCount
            val rows = ArrayList<List<Any?>>(rowCount)
            repeat(rowCount) { rowIndex ->
                val row = ArrayList<Any?>(spec.columns.size)
                // Field errors are rewrapped with the record label. The row holds the fields read
                // so far, so the ID appears once the id column has been read.
                try {
                    repeat(spec.columns.size) {
                        row += when (data.readUnsignedByte()) {
                            0 -> null
                            1 -> if (version == 1) data.readUTF() else readLongUtf(data)
                            2 -> data.readLong()
                            else -> throw IllegalArgumentException("Invalid field type.")
                        }
                    }
                } catch (e: IllegalArgumentException) { throw IllegalArgumentException("${recordLabel(spec, row, rowIndex)}: ${e.message}", e) }
                catch (e: UTFDataFormatException) { throw IllegalArgumentException("${recordLabel(spec, row, rowIndex)}: Invalid text encoding.", e) }
                rows += row
            }
            this[spec.name] = rows
        }
        }
        // Any byte after the last table means the file does not match the layout; this read also
        // passes through the byte counter.
        require(data.read() == -1) { "Unexpected content after the records." }
        val result = PortableData(resourcePack, tables)
        // Reading only checks tags and sizes, so this pass applies the same content rules that run
        // before encoding.
        validate(result, version)
        return result
    }

    fun validate(data: PortableData) = validate(data, if (data.resourcePack) RESOURCE_PACK_VERSION else VERSION)
    private fun validate(data: PortableData, version: Int) {
        val limits = limits(version)
        val expected = specs(data.resourcePack)
        // Table names must match the spec set exactly, with none missing and none extra.
        require(data.tables.keys == expected.map { it.name }.toSet()) { "Incomplete file." }
        var totalRows = 0
        expected.forEach { spec ->
            val rows = data.tables.getValue(spec.name)
            // index is the first row beyond the limit. With 20,000 allowed, 19,990 counted and 50
            // rows here, row index 10 is named.
            if (totalRows + rows.size > limits.rows) {
                val index = limits.rows - totalRows
                throw IllegalArgumentException("Backup holds more than ${"%,d".format(limits.rows)} records; the limit was reached at ${recordLabel(spec, rows[index], index)}.")
            }
            totalRows += rows.size
        }
        // Caps a pack at 500 cards, on top of the row limit.
        require(!data.resourcePack || data.tables.getValue("resources").size <= MAX_RESOURCES) { "Share at most $MAX_RESOURCES resource cards per pack." }
        expected.forEach { spec ->
            val ids = HashSet<Long>()
            data.tables.getValue(spec.name).forEachIndexed { index, row ->
                try {
                    validateRow(spec, row, ids, limits)
                } catch (e: RuntimeException) {
                    throw IllegalArgumentException("${recordLabel(spec, row, index)}: ${e.message}", e)
                }
            }
        }
    }

    private fun validateRow(spec: TableSpec, row: List<Any?>, ids: MutableSet<Long>, limit: Limits) {
        require(row.size == spec.columns.size) { "Invalid row." }
        spec.columns.forEachIndexed { index, name ->
            val value = row[index]
            if (name in spec.numeric) {
                require(value is Long && value >= 0) { "Invalid number in $name." }
                // IDs start at 1; ids.add returns false on a repeat, which rejects the duplicate.
                if (name == "id") require(value > 0 && ids.add(value)) { "Duplicate or invalid record ID." }
                if (name in CHECKBOX_COLUMNS) require(value in 0..1) { "Invalid checkbox in $name." }
                // Minutes of the day run from 0 through 1439.
                if (name == "returnDepartureMinutesOfDay") require(value < 1440) { "Invalid departure time." }
                if (name in DURATION_COLUMNS) require(value < 1440) { "Invalid duration in $name." }
            } else {
                // Only lastDone may be null; every other text column must hold a String, which may
                // be blank.
                require(value is String || name == "lastDone" && value == null) { "Invalid text field $name." }
                if (value != null) {
                    val text = value as String
                    require(text.length <= limit.textChars) { "Text in $name is ${"%,d".format(text.length)} characters; the limit is ${"%,d".format(limit.textChars)}." }
                    // Blank dates skip parsing; LocalDate.parse expects ISO year-month-day form.
                    if (name in DATE_COLUMNS && text.isNotBlank()) {
                        try { LocalDate.parse(text) } catch (e: RuntimeException) { throw IllegalArgumentException("Invalid date in $name.", e) }
                    }
                    // date is the only date column that must be non-blank.
                    if (name == "date") require(text.isNotBlank()) { "Incident date is required." }
                    // The category must equal the name of one of the NeedCategory entries.
                    if (spec.name in setOf("resources", "field_entries") && name == "category") require(NeedCategory.entries.any { it.name == text }) { "Unknown category." }
                    if (spec.name == "checklist_items" && name == "category") require(text in CHECKLIST_CATEGORIES) { "Unknown checklist category." }
                    if (spec.name == "access_events" && name == "type") require(text in ACCESS_TYPES) { "Unknown access event type." }
                    // This applies to any table with a kind column, which among these specs is
                    // only field_entries.
                    if (name == "kind") require(text in ENTRY_KINDS) { "Invalid entry kind." }
                }
            }
        }
        // The column checks have already proved columns 3 and 4 are non-negative Longs, so these
        // casts hold. A 900-minute session with a 600-minute buffer gives 1500 and is rejected.
        if (spec.name == "safe_start_entries") require(row[3] as Long + (row[4] as Long) < 1440) { "Duration must total less than 24 hours." }
    }

    // Modified UTF-8 with a 4-byte length prefix; U+0000 takes two bytes.
    private fun writeLongUtf(out: DataOutputStream, value: String) {
        // The first pass counts encoded bytes so the length prefix can go before the data.
        // Surrogate halves count as separate 3-byte characters.
        var encodedLength = 0
        for (char in value) encodedLength += when (char.code) {
            in 1..0x7F -> 1
            in 0..0x7FF -> 2
            else -> 3
        }
        out.writeInt(encodedLength)
        val bytes = ByteArray(encodedLength)
        var offset = 0
        value.forEach { char ->
            when (char.code) {
                in 1..0x7F -> bytes[offset++] = char.code.toByte()
                in 0..0x7FF -> {
                    // For example, 'é' (0xE9) becomes 0xC3 0xA9: the high bits 3 follow the 110
                    // prefix, and the low six bits 0x29 follow 10.
                    bytes[offset++] = (0xC0 or (char.code shr 6)).toByte()
                    bytes[offset++] = (0x80 or (char.code and 0x3F)).toByte()
                }
                else -> {
                    // Char codes are at most 0xFFFF, so the shift leaves at most four bits for the
                    // 1110 prefix.
                    bytes[offset++] = (0xE0 or (char.code shr 12)).toByte()
                    bytes[offset++] = (0x80 or ((char.code shr 6) and 0x3F)).toByte()
                    bytes[offset++] = (0x80 or (char.code and 0x3F)).toByte()
                }
            }
        }
        out.write(bytes)
    }

    private fun readLongUtf(input: DataInputStream): String {
        val encodedLength = input.readInt()
        // The length is bounded before the array is allocated, so a forged prefix cannot request a
        // huge buffer.
        require(encodedLength in 0..MAX_TEXT_BYTES) { "Text field length $encodedLength is outside 0..$MAX_TEXT_BYTES bytes." }
        val bytes = ByteArray(encodedLength)
        input.readFully(bytes)
        // Each character uses at least one byte, so encodedLength chars is always enough room;
        // count tracks how many were produced.
        val chars = CharArray(encodedLength)
        var offset = 0
        var count = 0
        while (offset < encodedLength) {
            val first = bytes[offset].toInt() and 0xFF
            // The high nibble of the lead byte picks the form: 0–7 is one byte, 12–13 is two bytes
            // and 14 is three bytes. Nibbles 8–11 and 15 are rejected.
            chars[count++] = when (first shr 4) {
                in 0..7 -> { offset++; first.toChar() }
                // For example, 0xC3 0xA9 decodes to (0x03 shl 6) or 0x29, which is 0xE9.
                12, 13 -> {
                    // The continuation byte must lie inside this field's bytes.
                    if (offset + 1 >= encodedLength) throw UTFDataFormatException("truncated")
                    val second = bytes[offset + 1].toInt()
                    // The byte is sign-extended, but only its top two bits are tested, so the sign
                    // does not matter.
                    if (second and 0xC0 != 0x80) throw UTFDataFormatException("bad continuation")
                    offset += 2
                    ((first and 0x1F shl 6) or (second and 0x3F)).toChar()
                }
                14 -> {
                    if (offset + 2 >= encodedLength) throw UTFDataFormatException("truncated")
                    val second = bytes[offset + 1].toInt()
                    val third = bytes[offset + 2].toInt()
                    if (second and 0xC0 != 0x80 || third and 0xC0 != 0x80) throw UTFDataFormatException("bad continuation")
                    offset += 3
                    ((first and 0x0F shl 12) or (second and 0x3F shl 6) or (third and 0x3F)).toChar()
                }
                else -> throw UTFDataFormatException("bad lead byte")
            }
        }
        return String(chars, 0, count)
    }

    /**
     * Fails once more than limit bytes have passed through, so an oversized or endless input stops
     * early instead of being read whole.
     */
    private class CountingInputStream(input: InputStream, var limit: Int) : FilterInputStream(input) {
        private var count = 0L
        private fun check() { if (count > limit) throw IllegalArgumentException("File exceeds the ${mb(limit)} MB limit.") }
        override fun read(): Int = super.read().also { if (it >= 0) { count++; check() } }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // Lets at most one byte past the limit through, so a read that crosses it reaches
            // limit + 1 and check throws. With limit 10 and count 10, only 1 byte is requested.
            val allowed = (limit - count + 1).coerceIn(1, len.toLong()).toInt()
            return super.read(b, off, allowed).also { if (it > 0) { count += it; check() } }
        }
        /**
         * Skipped bytes count toward the limit like read ones.
         */
        override fun skip(n: Long): Long = super.skip(n).also { count += it; check() }
        /**
         * Reporting no mark support keeps callers from rewinding, which the count would not
         * follow.
         */
        override fun markSupported(): Boolean = false
    }

    /**
     * Written with writeUTF at the start of every file and compared first on decode.
     */
    private const val MAGIC = "FIELDWATCH"
}
