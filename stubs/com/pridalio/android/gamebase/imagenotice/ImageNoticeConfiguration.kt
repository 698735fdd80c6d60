// Stand-in for the Gamebase SDK (which can't be had): how image notices show (nothing to set here).
package com.pridalio.android.gamebase.imagenotice

class ImageNoticeConfiguration private constructor() {
    class Builder internal constructor() {
        fun build() = ImageNoticeConfiguration()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
