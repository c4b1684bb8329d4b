/*
 * Holds one coupon's fields, which can only be filled through the nested Builder because the
 * constructor is private. Callers chain the Builder's setters, each of which returns the same
 * Builder, and then call build, which copies the current values into a new Coupon. Strings default
 * to empty and isChecked to false, so no field of a built coupon is null. After build, isChecked
 * stays public and mutable, while the other fields are visible only within the module.
 */
package com.welteza.tezhicar.bean

class Coupon private constructor(builder: Coupon.Builder) {


    var isChecked: Boolean = false
    internal var id: String
    internal var couponsType: String
    internal var couponsInstructions: String
    internal var time: String
    internal var lines: String
    internal var status: String


    /**
     * Values are copied once here, so changing the Builder after build leaves this coupon as it
     * was.
     */
    init {
        this.isChecked = builder.isChecked
        this.id = builder.id
        this.couponsType = builder.couponsType
        this.couponsInstructions = builder.couponsInstructions
        this.time = builder.time
        this.lines = builder.lines
        this.status = builder.status
    }


    /**
     * The Builder's fields are public vars, so they can also be assigned directly instead of
     * through the chained setters.
     */
    class Builder {
        var isChecked: Boolean = false
        var id: String = ""
        var couponsType: String = ""
        var couponsInstructions: String = ""
        var time: String = ""
        var lines: String = ""
        var status: String = ""


        fun isChecked(isChecked: Boolean): Builder {
            this.isChecked = isChecked
            return this
        }

        fun lines(lines: String): Builder {
            this.lines = lines
            return this
        }

        fun status(status: String): Builder {
            this.status = status
            return this
        }

        fun id(id: String): Builder {
            this.id = id
            return this
        }

        fun couponsType(couponsType: String): Builder {
            this.couponsType = couponsType
            return this
        }

        fun couponsInstructions(couponsInstructions: String): Builder {
            this.couponsInstructions = couponsInstructions
            return this
        }

        fun time(time: String): Builder {
            this.time = time
            return this
        }

        /**
         * Each call returns a new Coupon holding the Builder's values at that moment, so one
         * Builder can produce several coupons.
         */
        fun build(): Coupon {
            return Coupon(this)
        }

    }
}
