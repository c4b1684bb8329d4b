/*
 * Both fields start as "" and, being @JvmField, have no getters or setters on the JVM.
 */
package com.welteza.tezhicar.bean

/**
 * A picked image: its local path and the URL the server gave it on upload. Fields, because
 * ImagePickerAdapter.java reads them directly.
 */
class ImageItem {
    @JvmField var path: String = ""
    @JvmField var url: String = ""
}
