/*
 * Wraps one string, state, copied from the Builder at build and writable afterwards.
 */
package com.welteza.tezhicar.bean

/**
 * Built only through Builder; state comes out as "" when not set.
 */
class InvoiceInfo private constructor(builder: InvoiceInfo.Builder) {
    var state: String

    init {
        this.state = builder.state
    }

    class Builder {
        var state: String = ""

        fun state(state: String): Builder {
            this.state = state
            return this
        }

        /**
         * Builder().build() with no setter called gives state "".
         */
        fun build(): InvoiceInfo {
            return InvoiceInfo(this)
        }
    }
}
