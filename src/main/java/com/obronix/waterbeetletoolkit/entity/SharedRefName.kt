/*
 * Declares an empty singleton object with no members or state.
 */
package com.obronix.waterbeetletoolkit.entity

object SharedRefName
