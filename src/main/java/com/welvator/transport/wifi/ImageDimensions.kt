package com.welvator.transport.wifi

/**
 * Pixel size of an image, as computed by WifiUpgradeCoordinator.computeDownscaledDimensions.
 */
data class ImageDimensions(
    val width: Int,
    val height: Int,
)
