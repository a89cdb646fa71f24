/*
 * Read-only record of a bundle's number, article, pattern, size code, remark and three integer
 * counts.
 */
package com.obronix.waterbeetletoolkit.entity

data class BundleStatusDetail(
    val ActPcs: Int,
    val ActPcsLoad: Int,
    val PCS: Int,
    val Article: String,
    val BundleNo: String,
    val Patterncode: String,
    val Remark: String,
    val Sizecode: String
)
