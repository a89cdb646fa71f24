/*
 * Pairs scanned content and a pass flag with mutable result text.
 */
package com.obronix.waterbeetletoolkit.entity

data class EntityScanResult(var scanResultContent: String, val isPass: Boolean, var scanResult: String) {

    /**
     * Starts scanResult empty, so it can be set later.
     */
    constructor(scanResultContent: String, isPass: Boolean) : this(scanResultContent, isPass, "")
}
