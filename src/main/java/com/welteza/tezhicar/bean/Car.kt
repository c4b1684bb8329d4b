/*
 * Holds one car's data as strings plus its rule list, filled through the chained Builder whose
 * build hands every value to a new Car. The constructor is private, so Builder is the only way in,
 * and every property stays writable afterwards. For example
 * Car.Builder().id("7").lat("1.5").build() gives id "7", lat "1.5", every other string "" and an
 * empty rule list.
 */
package com.welteza.tezhicar.bean

/**
 * Built only through Builder; a string not set comes out as "" and rule as an empty list.
 */
class Car private constructor(builder: Car.Builder) {
    /**
     * A public JVM field, so Java reads and writes car.markerId directly; setMarkerId below does
     * the same write.
     */
    @JvmField var markerId: String
    var id: String
    var battery: String
    var carStyle: String
    /**
     * lat and lng are kept as the strings that were set; nothing here checks that they are
     * numbers.
     */
    var lat: String
    var lng: String
    var renewal: String
    var car_type: String
    var carNumber: String
    var img: String
    var type: String
    var title: String
    var days: String
    var freetime: String
    var is_special_car: String
    var price: String
    /**
     * Also a field: as a property, its generated getter would have the same JVM signature as
     * getStarttime below, and the two declarations would clash.
     */
    @JvmField var starttime: String
    var maintenancefee: String
    var chargeType: String
    var routeTime: String
    var routeId: String
    var address: String
    var time: String
    var money: String
    var status: String
    /**
     * The same list object the builder held, not a copy, so changes made through either one reach
     * both.
     */
    var rule: MutableList<Rule>

    /**
     * Copies each builder value once; reassigning a builder string later does not reach this Car.
     */
    init {
        this.markerId = builder.markerId
        this.id = builder.id
        this.battery = builder.battery
        this.carStyle = builder.carStyle
        this.lat = builder.lat
        this.lng = builder.lng
        this.renewal = builder.renewal
        this.car_type = builder.car_type
        this.carNumber = builder.carNumber
        this.img = builder.img
        this.type = builder.type
        this.title = builder.title
        this.days = builder.days
        this.freetime = builder.freetime
        this.is_special_car = builder.is_special_car
        this.price = builder.price
        this.starttime = builder.starttime
        this.maintenancefee = builder.maintenancefee
        this.chargeType = builder.chargeType
        this.routeTime = builder.routeTime
        this.routeId = builder.routeId
        this.address = builder.address
        this.time = builder.time
        this.money = builder.money
        this.status = builder.status
        this.rule = builder.rule
    }

    // starttime and markerId are fields so that these two can keep the names MainActivity calls.
    fun getStarttime(): String = starttime

    fun setMarkerId(markerId: String) {
        this.markerId = markerId
    }

    /**
     * Every setter stores its value and returns the same builder, so calls chain. The vars are
     * public too, so a value can also be assigned directly.
     */
    class Builder {
        /**
         * With these "" defaults, an unset field reads as an empty string, never null.
         */
        var markerId: String = ""
        var id: String = ""
        var battery: String = ""
        var carStyle: String = ""
        var lat: String = ""
        var lng: String = ""
        var renewal: String = ""
        var car_type: String = ""
        var carNumber: String = ""
        var img: String = ""
        var type: String = ""
        var title: String = ""
        var days: String = ""
        var freetime: String = ""
        var is_special_car: String = ""
        var price: String = ""
        var starttime: String = ""
        var maintenancefee: String = ""
        var chargeType: String = ""
        var routeTime: String = ""
        var routeId: String = ""
        var address: String = ""
        var time: String = ""
        var money: String = ""
        var status: String = ""
        /**
         * Each builder starts its own empty list; building twice from one builder gives two cars
         * that share it.
         */
        var rule: MutableList<Rule> = ArrayList()

        fun markerId(markerId: String): Builder {
            this.markerId = markerId
            return this
        }

        fun id(id: String): Builder {
            this.id = id
            return this
        }

        fun battery(battery: String): Builder {
            this.battery = battery
            return this
        }

        fun carStyle(carStyle: String): Builder {
            this.carStyle = carStyle
            return this
        }

        fun lat(lat: String): Builder {
            this.lat = lat
            return this
        }

        fun lng(lng: String): Builder {
            this.lng = lng
            return this
        }

        fun renewal(renewal: String): Builder {
            this.renewal = renewal
            return this
        }

        fun car_type(car_type: String): Builder {
            this.car_type = car_type
            return this
        }

        fun carNumber(carNumber: String): Builder {
            this.carNumber = carNumber
            return this
        }

        fun img(img: String): Builder {
            this.img = img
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

        fun days(days: String): Builder {
            this.days = days
            return this
        }

        fun freetime(freetime: String): Builder {
            this.freetime = freetime
            return this
        }

        fun is_special_car(is_special_car: String): Builder {
            this.is_special_car = is_special_car
            return this
        }

        fun price(price: String): Builder {
            this.price = price
            return this
        }

        fun starttime(starttime: String): Builder {
            this.starttime = starttime
            return this
        }

        fun maintenancefee(maintenancefee: String): Builder {
            this.maintenancefee = maintenancefee
            return this
        }

        fun chargeType(chargeType: String): Builder {
            this.chargeType = chargeType
            return this
        }

        fun routeTime(routeTime: String): Builder {
            this.routeTime = routeTime
            return this
        }

        fun routeId(routeId: String): Builder {
            this.routeId = routeId
            return this
        }

        fun address(address: String): Builder {
            this.address = address
            return this
        }

        fun time(time: String): Builder {
            this.time = time
            return this
        }

        fun money(money: String): Builder {
            this.money = money
            return this
        }

        fun status(status: String): Builder {
            this.status = status
            return this
        }

        /**
         * Stores the given list itself; whatever the caller adds to it later shows up in the built
         * car's rule.
         */
        fun rule(rule: MutableList<Rule>): Builder {
            this.rule = rule
            return this
        }

        /**
         * Can be called more than once; each call makes a separate Car from the builder's current
         * values.
         */
        fun build(): Car {
            return Car(this)
        }
    }
}
