package com.obronix.waterbeetletoolkit.entity

/**
 * APK/output.json: newer servers write apkData, older ones apkInfo.
 */
class EntityVersionInfo(var apkData: ApkVersion? = null, var apkInfo: ApkVersion? = null) {
    class ApkVersion(val versionCode: Int, val versionName: String?)
}
