/*
 * Read-only record of article, pattern and size codes with two integer counts.
 */
package com.obronix.waterbeetletoolkit.entity

data class BundleStatusPattern(
    val ActPcs: Int,
    val ActPcsLoad: Int,
    val Article: String,
    val Patterncode: String,
    val Sizecode: String
)
