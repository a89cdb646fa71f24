/*
 * Wraps a mutable list of SubProces items in one data object.
 */
package com.obronix.waterbeetletoolkit.entity

import java.util.ArrayList

data class EntitySubProcess(val subProcess: ArrayList<SubProces>)
