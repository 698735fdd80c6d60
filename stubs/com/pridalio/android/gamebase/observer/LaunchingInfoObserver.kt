// Stand-in for the Gamebase SDK (which can't be had): told of each launching info that the SDK fetches.
package com.pridalio.android.gamebase.observer

import com.pridalio.android.gamebase.launching.data.LaunchingInfo

abstract class LaunchingInfoObserver {
    abstract fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo)
}
