// Stand-in for the Gamebase SDK (which can't be had): a result and its error, as one value.
package com.pridalio.android.gamebase.base.data

data class ResultData<D, E>(val data: D, val error: E)
