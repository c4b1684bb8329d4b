/*
 * Gson builds it through the no-argument constructor, so the initialisers run first: status and
 * isapprove start at 0, the strings at null and data at an empty Data. A reply with no data key
 * therefore still lets data.nickname be read, as null.
 */
package com.welteza.tezhicar.bean

import java.io.Serializable

/**
 * The userInfo reply as Gson maps it: {status, msg, code, data}. A key the reply leaves out keeps
 * the default below.
 */
class UserInfoBean : Serializable {
    var status: Int = 0
    var msg: String? = null
    var code: String? = null
    var data: Data = Data()

    class Data : Serializable {
        var nickname: String? = null
        var phone: String? = null
        var mailbox: String? = null
        var avatar: String? = null
        var isapprove: Int = 0
        var isAttestation: String? = null
        var isDeposit: String? = null
        var isguide: String? = null
        var identityCard: String? = null
        var truename: String? = null
        var creditPoint: String? = null
        var totalDistance: String? = null
        var totalTime: String? = null
        var message: String? = null
    }
}
