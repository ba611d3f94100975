package com.lorvaria.cleaner.main.data

/**
 * The header's scan state: 1 scanning [currentAppName], 2 finished with [fileSize] bytes of junk,
 * 3 cleaned.
 */
class HomeTopScanData(
    val fileSize: Long,
    var state: Int,
    val currentAppName: String,
    val packageName: String
)
