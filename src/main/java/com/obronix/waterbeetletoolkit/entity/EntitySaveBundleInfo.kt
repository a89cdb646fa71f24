/*
 * Holds the fields of one bundle entry (location, bundle, defect and replacement quantities,
 * reason, stock type, scan content, user). The primary constructor stores every argument as given.
 * The two secondary constructors upper-case the scan content with the default locale before
 * delegating to it.
 */
package com.obronix.waterbeetletoolkit.entity

data class EntitySaveBundleInfo (val FactoryID:String,
                                 val SewingLineID:String,
                                 val BundleNo:String,
                                 val LocationID:String,
                                 val BundleQty:Int,
                                 val DefectQty:Int,
                                 val ReasonID:String,
                                 val Remark:String,
                                 val SubProcessID:String,
                                 val StockType:String,
                                 val ScanContent:String,
                                 val ReplacementQty:Int,
                                 val UserID:String) {

    /**
     * ReplacementQty is always 0 here. A call whose argument list ends with a String user ID
     * resolves to this overload.
     */
    constructor(factoryID: String, sewingLineID: String, bundleNo: String, locationID: String, bundleQty: Int, defectQty: Int, reasonID: String, remark: String, subProcessID: String, stockType: String, scanContent: String, userID: String) :
            this(factoryID,sewingLineID, bundleNo, locationID, bundleQty, defectQty, reasonID, remark, subProcessID, stockType, scanContent.toUpperCase(),0,userID)

    /**
     * Unlike the primary constructor, this overload takes replacementQty after userID. For
     * example, passing ..., "ab1", "u7", 3 stores ScanContent "AB1", ReplacementQty 3 and UserID
     * "u7".
     */
    constructor(factoryID: String, sewingLineID: String, bundleNo: String, locationID: String, bundleQty: Int, defectQty: Int, reasonID: String, remark: String, subProcessID: String, stockType: String, scanContent: String,userID: String, replacementQty: Int) :
            this(factoryID,sewingLineID, bundleNo, locationID, bundleQty, defectQty, reasonID, remark, subProcessID, stockType, scanContent.toUpperCase(),replacementQty,userID)
}
