/*
 * Process-wide mutable holder of user, factory and line strings plus a sub-process list; clear()
 * empties the strings but leaves listSubProcess untouched.
 */
package com.obronix.waterbeetletoolkit.entity

object WBTInfo {
    var userID:String=""
    var Name:String=""
    var factory:String=""
    var workfactory:String=""
    var workLine:String=""
    var listSubProcess:ArrayList<SubProces> = ArrayList()

    fun clear(){
        userID =""
        Name =""
        factory =""
        workfactory=""
        workLine =""
    }
}
