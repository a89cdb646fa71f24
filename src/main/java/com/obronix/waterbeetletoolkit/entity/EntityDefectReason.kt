/*
 * Wraps a list of DefectReason entries in a single data object.
 */
package com.obronix.waterbeetletoolkit.entity

import java.util.ArrayList

data class EntityDefectReason(
    val defectReason:  ArrayList<DefectReason>
)
