/*
 * Wraps a mutable list of WorkLine items in one data object.
 */
package com.obronix.waterbeetletoolkit.entity

import java.util.ArrayList

data class EntityWorkLine(val workLine:ArrayList<WorkLine>)
