/*
 * Mutable holder for a login token and the user's name.
 */
package com.obronix.waterbeetletoolkit.entity

class EntityLoginInfo {
    var sciToken : String = ""
    //用户姓名
    var Name : String = ""
}
