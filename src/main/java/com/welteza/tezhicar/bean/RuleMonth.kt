/*
 * Holds a rule's five string settings, and only the nested Builder can create it because the
 * constructor is private. The chained setters fill the Builder, and build copies its fields into
 * the new object.
 */
package com.welteza.tezhicar.bean

class RuleMonth private constructor(builder: Builder) {
    internal var month_money: String
    internal var month_limit_km: String
    internal var over_km_money: String
    internal var type: String
    internal var title: String

    init {

        this.month_money = builder.month_money
        this.month_limit_km = builder.month_limit_km
        this.over_km_money = builder.over_km_money
        this.type = builder.type
        this.title = builder.title
    }

    /**
     * Unset fields stay as empty strings and no setter checks its input, so any text, including an
     * amount that is not a number, reaches the built object.
     */
    class Builder {
        var month_money: String=""
        var month_limit_km: String=""
        var over_km_money: String=""
        var type: String =""
        var title: String =""

        fun month_money(month_money: String): Builder {
            this.month_money = month_money
            return this
        }

        fun month_limit_km(month_limit_km: String): Builder {
            this.month_limit_km = month_limit_km
            return this
        }

        fun over_km_money(over_km_money: String): Builder {
            this.over_km_money = over_km_money
            return this
        }

        fun type(type: String): Builder {
            this.type = type
            return this
        }

        fun title(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * Each call returns a new instance that holds the Builder's values at that moment.
         */
        fun build(): RuleMonth {
            return RuleMonth(this)
        }
    }

}
