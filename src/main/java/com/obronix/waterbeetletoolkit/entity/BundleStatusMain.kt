/*
 * Read-only record of an article and size code with two integer counts.
 */
package com.obronix.waterbeetletoolkit.entity

data class BundleStatusMain(
    val Article: String,
    val PCS: Int,
    val PcsLoad: Int,
    val Sizecode: String
)
