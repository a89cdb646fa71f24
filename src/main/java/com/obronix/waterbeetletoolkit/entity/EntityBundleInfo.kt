/*
 * Immutable record of one bundle, with its quantities, location and defect reason details.
 */
package com.obronix.waterbeetletoolkit.entity

/**
 * OrderID is the only property that may be null.
 */
data class EntityBundleInfo(
    val Article: String,
    val BrandID: String,
    val OrderID: String?,
    val Qty: Double,
    val SeasonID: String,
    val SizeCode: String,
    val StyleID: String,


    val Location: String,
    val ReplacementQty: Double,
    val DefectQty: Double,
    val ReasonID: String,
    val ReasonDesc: String,
    val Remark: String
)
