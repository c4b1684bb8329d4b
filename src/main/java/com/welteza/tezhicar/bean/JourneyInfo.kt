/*
 * Holds one journey's strings and its list of Location points, copied from the Builder by the
 * private constructor. The strings are copied as values, but locations is the builder's own list
 * object. For example Builder().id("3").build() gives id "3", the other strings "" and an empty
 * locations list.
 */
package com.welteza.tezhicar.bean

/**
 * Built only through Builder; a string not set comes out as "" and locations as an empty list.
 */
class JourneyInfo private constructor(builder: JourneyInfo.Builder) {
    var id: String
    var routeId: String
    var carNumber: String
    var consume: String
    var routeDate: String
    var routeTime: String
    /**
     * An ArrayList, and the same object as the builder's list, so changing one changes the other.
     */
    var locations: ArrayList<Location>

    init {
        this.id = builder.id
        this.routeId = builder.routeId
        this.carNumber = builder.carNumber
        this.consume = builder.consume
        this.routeDate = builder.routeDate
        this.routeTime = builder.routeTime
        this.locations = builder.locations
    }

    class Builder {
        var id: String = ""
        var routeId: String = ""
        var carNumber: String = ""
        var consume: String = ""
        var routeDate: String = ""
        var routeTime: String = ""
        var locations: ArrayList<Location> = ArrayList()

        fun id(id: String): Builder {
            this.id = id
            return this
        }

        fun routeId(routeId: String): Builder {
            this.routeId = routeId
            return this
        }

        fun carNumber(carNumber: String): Builder {
            this.carNumber = carNumber
            return this
        }

        fun consume(consume: String): Builder {
            this.consume = consume
            return this
        }

        fun routeDate(routeDate: String): Builder {
            this.routeDate = routeDate
            return this
        }

        fun routeTime(routeTime: String): Builder {
            this.routeTime = routeTime
            return this
        }

        /**
         * Takes the caller's list without copying it; points added to it later appear in the
         * journey.
         */
        fun locations(locations: ArrayList<Location>): Builder {
            this.locations = locations
            return this
        }

        /**
         * Each call makes a new JourneyInfo, but journeys built from one builder share its
         * locations list.
         */
        fun build(): JourneyInfo {
            return JourneyInfo(this)
        }
    }
}
