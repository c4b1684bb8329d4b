/*
 * Holds a rule's five string settings and is built the same way as the other rule types. Callers
 * chain the Builder setters and then call build, whose private constructor copies each Builder
 * field once.
 */
package com.welteza.tezhicar.bean

class RuleWeek private constructor(builder: Builder) {
    internal var week_money:String
    internal var week_limit_km:String
    internal var over_km_money:String
    internal var type:String
    internal var title:String

    /**
     * Copying happens only here, so changes to the Builder after build leave this object as it
     * was. The internal var fields can still be reassigned within the module.
     */
    init {
        this.week_money=builder.week_money
        this.week_limit_km=builder.week_limit_km
        this.over_km_money=builder.over_km_money
        this.type=builder.type
        this.title=builder.title
    }
    class Builder{
        var week_money:String=""
        var week_limit_km:String=""
        var over_km_money:String=""
        var type:String=""
        var title:String=""
        fun week_money(week_money:String):Builder{
            this.week_money=week_money
            return this
        }
        fun week_limit_km(week_limit_km:String):Builder{
            this.week_limit_km=week_limit_km
            return this
        }
        fun over_km_money(over_km_money:String):Builder{
            this.over_km_money=over_km_money
            return this
        }
        fun type(type:String):Builder{
            this.type=type
            return this
        }
        fun title(title:String):Builder{
            this.title=title
            return this
        }
        fun build():RuleWeek{
            return RuleWeek(this)
        }
    }

}
