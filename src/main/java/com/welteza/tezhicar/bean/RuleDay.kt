/*
 * Holds five text fields of a day rule, such as day_money and day_limit_km, which can only be
 * filled through its Builder because the constructor is private. Every Builder field starts null,
 * so any field left unset stays null in the built RuleDay. The setters accept only non-null
 * strings, so chaining cannot reset a field to null; amounts are kept as unparsed text.
 */
package com.welteza.tezhicar.bean

class RuleDay private constructor(builder: RuleDay.Builder) {

    var day_money: String? = null
    var day_limit_km: String? = null
    var over_km_money: String? = null
    var type: String? = null
    var title: String? = null


    /**
     * Fields are copied once here, so later changes to the Builder do not reach this instance.
     */
    init {
        this.day_money = builder.day_money
        this.day_limit_km = builder.day_limit_km
        this.over_km_money = builder.over_km_money
        this.type = builder.type
        this.title = builder.title
    }

    class Builder {

        var day_money: String? = null
        var day_limit_km: String? = null
        var over_km_money: String? = null
        var type: String? = null
        var title: String? = null

        fun day_money(day_money: String): Builder {
            this.day_money = day_money
            return this
        }

        fun day_limit_km(day_limit_km: String): Builder {
            this.day_limit_km = day_limit_km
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
         * Each call creates a separate RuleDay from the Builder's current values.
         */
        fun build(): RuleDay {
            return RuleDay(this)
        }
    }

}
