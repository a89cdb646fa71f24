/*
 * Groups three mutable lists of bundle status records: detail, main and pattern.
 */
package com.obronix.waterbeetletoolkit.entity

data class EntityQueryLoadingStatus(
    val bundleStatusDetail: MutableList<BundleStatusDetail>,
    val bundleStatusMain: MutableList<BundleStatusMain>,
    val bundleStatusPattern: MutableList<BundleStatusPattern>
)
