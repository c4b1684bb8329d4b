/*
 * Holds four strings for one credit record, copied once from the Builder by the private
 * constructor; the properties stay writable afterwards.
 */
package com.welteza.tezhicar.bean

/**
 * Built only through Builder; a field not set comes out as "".
 */
class CreditRecord private constructor(builder: CreditRecord.Builder) {
    var des: String
    var time: String
    var score: String
    var status: String

    init {
        this.des = builder.des
        this.time = builder.time
        this.score = builder.score
        this.status = builder.status
    }

    class Builder {
        var des: String = ""
        var time: String = ""
        var score: String = ""
        var status: String = ""

        fun des(des: String): Builder {
            this.des = des
            return this
        }

        fun time(time: String): Builder {
            this.time = time
            return this
        }

        fun score(score: String): Builder {
            this.score = score
            return this
        }

        fun status(status: String): Builder {
            this.status = status
            return this
        }

        /**
         * Each call yields a new record from the current values, so Builder().score("5").build()
         * gives score "5" and des, time and status as "".
         */
        fun build(): CreditRecord {
            return CreditRecord(this)
        }
    }
}
