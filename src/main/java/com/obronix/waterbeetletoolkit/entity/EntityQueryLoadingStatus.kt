package com.obronix.waterbeetletoolkit.entity

/**
 * All three lists are non-null, and equality compares each list element by element.
 */
data class EntityQueryLoadingStatus(
    val bundleStatusDetail: List<BundleStatusDetail>,
    val bundleStatusMain: List<BundleStatusMain>,
    val bundleStatusPattern: List<BundleStatusPattern>
)
