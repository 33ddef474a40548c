package com.sollemex.fieldwatch.watch

/**
 * Thrown when the phone-held key cannot be obtained or used. Distinct from [Sealer.open]'s null
 * return, which means a blob that cannot be opened.
 */
class SealerException(message: String, cause: Throwable? = null) : Exception(message, cause)
