// Stand-in for the Gamebase SDK (which can't be had): what the customer-centre page is opened with.
package com.pridalio.android.gamebase.contact

data class ContactConfiguration(val userName: String? = null) {
    class Builder internal constructor() {
        private var configuration = ContactConfiguration()
        fun setUserName(userName: String) = apply { configuration = configuration.copy(userName = userName) }
        fun build() = configuration
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
