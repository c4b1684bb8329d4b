/*
 * Holds one violation's eight strings, copied from the Builder by the private constructor and
 * writable afterwards. For example Builder().fine("200").build() gives fine "200" and the other
 * seven as "".
 */
package com.welteza.tezhicar.bean

/**
 * Built only through Builder; a field not set comes out as "".
 */
class ViolationInfo private constructor(builder: ViolationInfo.Builder) {
    /**
     * id and time have no lower-cased getter; they are read through the generated getId and
     * getTime.
     */
    var id: String
    var carNumber: String
    var time: String
    var status: String
    var illegalNo: String
    var describe: String
    var points: String
    var fine: String

    init {
        this.id = builder.id
        this.carNumber = builder.carNumber
        this.time = builder.time
        this.status = builder.status
        this.illegalNo = builder.illegalNo
        this.describe = builder.describe
        this.points = builder.points
        this.fine = builder.fine
    }

    // The getter names MyViolationAdapter calls.
    fun getcarNumber(): String = carNumber

    /**
     * Each of these getters differs from the property's own getter only in case, such as getstatus
     * beside getStatus. Both therefore exist on the JVM and return the same value.
     */
    fun getstatus(): String = status

    fun getillegalNo(): String = illegalNo

    fun getdescribe(): String = describe

    fun getpoints(): String = points

    fun getfine(): String = fine

    /**
     * Each setter stores its value and returns the same builder so calls chain; the vars can also
     * be set directly.
     */
    class Builder {
        var id: String = ""
        var carNumber: String = ""
        var time: String = ""
        var status: String = ""
        var illegalNo: String = ""
        var describe: String = ""
        var points: String = ""
        var fine: String = ""

        fun id(id: String): Builder {
            this.id = id
            return this
        }

        fun carNumber(carNumber: String): Builder {
            this.carNumber = carNumber
            return this
        }

        fun time(time: String): Builder {
            this.time = time
            return this
        }

        fun status(status: String): Builder {
            this.status = status
            return this
        }

        fun illegalNo(illegalNo: String): Builder {
            this.illegalNo = illegalNo
            return this
        }

        fun describe(describe: String): Builder {
            this.describe = describe
            return this
        }

        fun points(points: String): Builder {
            this.points = points
            return this
        }

        fun fine(fine: String): Builder {
            this.fine = fine
            return this
        }

        /**
         * Each call yields a new ViolationInfo from the builder's current values.
         */
        fun build(): ViolationInfo {
            return ViolationInfo(this)
        }
    }
}
