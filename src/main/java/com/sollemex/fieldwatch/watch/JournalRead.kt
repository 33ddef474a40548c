/*
 * Holds the result of reading one journal file: the file id from its header, the records that
 * verified in order, and the status and readable detail saying where the read stopped.
 */
package com.sollemex.fieldwatch.watch

/**
 * One decoded journal file. [fileId] is null when no complete header was read; [records] are the
 * records that verified before [status] stopped the read; [detail] is a sentence for the person,
 * empty when there is nothing to say.
 */
class JournalRead(
    val fileId: ByteArray?,
    val records: List<String>,
    val status: JournalStatus,
    val detail: String = "",
)
