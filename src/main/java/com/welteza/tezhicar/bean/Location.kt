/*
 * Holds one route point as five strings, copied once from the Builder by the private constructor.
 * It keeps no reference to the builder and all its properties are strings, so Java serialization
 * of a Location needs nothing beyond its own fields even though Builder is not Serializable.
 */
package com.welteza.tezhicar.bean

import java.io.Serializable

/**
 * One route point, passed between screens in an Intent. Built only through Builder; a field not set comes out as "".
 */
class Location private constructor(builder: Location.Builder) : Serializable {
    /**
     * lat and lng stay strings as set; nothing here checks that they parse as numbers.
     */
    var lat: String
    var lng: String
    var speed: String
    var direction: String
    var time: String

    init {
        this.lat = builder.lat
        this.lng = builder.lng
        this.speed = builder.speed
        this.direction = builder.direction
        this.time = builder.time
    }

    class Builder {
        var lat: String = ""
        var lng: String = ""
        var speed: String = ""
        var direction: String = ""
        var time: String = ""

        fun lat(lat: String): Builder {
            this.lat = lat
            return this
        }

        fun lng(lng: String): Builder {
            this.lng = lng
            return this
        }

        fun speed(speed: String): Builder {
            this.speed = speed
            return this
        }

        fun direction(direction: String): Builder {
            this.direction = direction
            return this
        }

        fun time(time: String): Builder {
            this.time = time
            return this
        }

        fun build(): Location {
            return Location(this)
        }
    }
}
