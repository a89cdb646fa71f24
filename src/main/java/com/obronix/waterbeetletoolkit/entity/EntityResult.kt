/*
 * Data class wrapping one Result string, so equality compares only that value.
 */
package com.obronix.waterbeetletoolkit.entity

data class EntityResult(
    val Result: String
)
