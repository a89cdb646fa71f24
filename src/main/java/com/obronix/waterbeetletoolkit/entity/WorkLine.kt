/*
 * Immutable value wrapping one work line ID string, compared by value.
 */
package com.obronix.waterbeetletoolkit.entity

data class WorkLine(val ID:String)
