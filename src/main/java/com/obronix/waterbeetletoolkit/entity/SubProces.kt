/*
 * Immutable value pairing a sub-process ID with an integer InOutRule.
 */
package com.obronix.waterbeetletoolkit.entity

data class SubProces(val ID:String,val InOutRule:Int)
