/*
 * Groups a timetype with optional daytime, day, week and month rules, assembled through a Builder
 * because the constructor is private. The Builder's setters chain, and build copies its current
 * values into a new Rule. timetype defaults to an empty string in the Builder, so a built Rule
 * starts with a non-null timetype even though the field is nullable. The four rule parts stay null
 * unless they are set.
 */
package com.welteza.tezhicar.bean

class Rule private constructor(builder: Rule.Builder) {
    var timetype: String? = null
    var daytime_rule: List<RuleDaytime>? = null
    var day_rule: RuleDay? = null
    var week_rule: RuleWeek? = null
    var month_rule: RuleMonth? = null

    init {
        this.timetype = builder.timetype
        // The list is stored by reference, not copied, so later changes to a mutable list passed
        // in also show in the Rule.
        this.daytime_rule = builder.daytime_rule
        this.day_rule = builder.day_rule
        this.week_rule = builder.week_rule
        this.month_rule = builder.month_rule
    }

    class Builder {
        var timetype: String = ""
        var daytime_rule: List<RuleDaytime>? = null
        var day_rule: RuleDay? = null
        var week_rule: RuleWeek? = null
        var month_rule: RuleMonth? = null

        fun timetype(timetype: String): Rule.Builder {
            this.timetype = timetype
            return this
        }

        /**
         * Unlike the day, week and month setters, this one takes only a non-null list, so it
         * cannot clear daytime_rule once it is set.
         */
        fun daytime_rule(daytime_rule: List<RuleDaytime>): Rule.Builder {
            this.daytime_rule = daytime_rule
            return this
        }

        fun day_rule(day_rule: RuleDay?): Rule.Builder {
            this.day_rule = day_rule
            return this
        }

        fun week_rule(week_rule: RuleWeek?): Rule.Builder {
            this.week_rule = week_rule
            return this
        }

        fun month_rule(month_rule: RuleMonth?): Rule.Builder {
            this.month_rule = month_rule
            return this
        }

        fun build(): Rule {
            return Rule(this)
        }
    }
}
