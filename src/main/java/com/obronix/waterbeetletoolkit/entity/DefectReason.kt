/*
 * Mutable data holder that pairs a defect reason identifier with its text.
 */
package com.obronix.waterbeetletoolkit.entity

data class DefectReason(
    var ID: String,
    var Reason: String

)
