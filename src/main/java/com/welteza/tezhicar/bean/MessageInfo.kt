/*
 * Holds one message's six strings, copied from the Builder by the private constructor and writable
 * afterwards. For example Builder().title("t").build() gives title "t" and id, time, content,
 * alertImage and image as "".
 */
package com.welteza.tezhicar.bean

/**
 * Built only through Builder; a field not set comes out as "".
 */
class MessageInfo private constructor(builder: MessageInfo.Builder) {
    var id: String
    var title: String
    var time: String
    var content: String
    var alertImage: String
    var image: String

    /**
     * The strings are copied as values, so changing the builder after build does not touch this
     * message.
     */
    init {
        this.id = builder.id
        this.title = builder.title
        this.time = builder.time
        this.content = builder.content
        this.alertImage = builder.alertImage
        this.image = builder.image
    }

    /**
     * Each setter returns the same builder so calls chain; the vars are public and can also be set
     * directly.
     */
    class Builder {
        var id: String = ""
        var title: String = ""
        var time: String = ""
        var content: String = ""
        var alertImage: String = ""
        var image: String = ""

        fun id(id: String): Builder {
            this.id = id
            return this
        }

        fun title(title: String): Builder {
            this.title = title
            return this
        }

        fun time(time: String): Builder {
            this.time = time
            return this
        }

        fun content(content: String): Builder {
            this.content = content
            return this
        }

        fun alertImage(alertImage: String): Builder {
            this.alertImage = alertImage
            return this
        }

        fun image(image: String): Builder {
            this.image = image
            return this
        }

        fun build(): MessageInfo {
            return MessageInfo(this)
        }
    }
}
