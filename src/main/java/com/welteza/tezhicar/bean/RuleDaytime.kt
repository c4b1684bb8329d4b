/*
 * Holds one rule's ten settings as strings, and only the nested Builder can create it because the
 * constructor is private. Callers chain the Builder's setters, each of which stores its argument
 * and returns the same Builder, then call build. The constructor copies every Builder field into
 * the new object without parsing or checking any value.
 */
package com.welteza.tezhicar.bean

class RuleDaytime private constructor(builder: Builder) {
    /**
     * The fields are internal var, so code in the same module can still reassign them after
     * construction.
     */
    internal var starttime: String
    internal var endtime: String
    internal var premin_money: String
    internal var prekm_money: String
    internal var start_money: String
    internal var enable_min_short: String
    internal var enable_start_free: String
    internal var start_free_min: String
    internal var type: String
    internal var title: String

    /**
     * The Builder is read only here, so later setter calls on the same Builder do not change an
     * object that was already built.
     */
    init {
        this.starttime = builder.starttime
        this.endtime = builder.endtime
        this.premin_money = builder.premin_money
        this.prekm_money = builder.prekm_money
        this.start_money = builder.start_money
        this.enable_min_short = builder.enable_min_short
        this.enable_start_free = builder.enable_start_free
        this.start_free_min = builder.start_free_min
        this.type = builder.type
        this.title = builder.title
    }

    /**
     * Every field starts as an empty string, so any setter left uncalled gives an empty string in
     * the built object rather than null.
     */
    class Builder {
        var starttime: String=""
        var endtime: String=""
        var premin_money: String=""
        var prekm_money: String=""
        var start_money: String=""
        var enable_min_short: String =""
        var enable_start_free: String =""
        var start_free_min: String=""
        var type: String=""
        var title: String=""

        fun starttime(starttime: String): Builder {
            this.starttime = starttime
            return this
        }

        fun endtime(endtime: String): Builder {
            this.endtime = endtime
            return this
        }

        fun premin_money(premin_money: String): Builder {
            this.premin_money = premin_money
            return this
        }

        fun prekm_money(prekm_money: String): Builder {
            this.prekm_money = prekm_money
            return this
        }

        fun start_money(start_money: String): Builder {
            this.start_money = start_money
            return this
        }

        fun enable_min_short(enable_min_short: String): Builder {
            this.enable_min_short = enable_min_short
            return this
        }

        fun enable_start_free(enable_start_free: String): Builder {
            this.enable_start_free = enable_start_free
            return this
        }

        fun start_free_min(start_free_min: String): Builder {
            this.start_free_min = start_free_min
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
         * Each call creates a new RuleDaytime from the Builder's current values, so one Builder
         * can produce several independent objects.
         */
        fun build(): RuleDaytime {
            return RuleDaytime(this)
        }
    }
}
