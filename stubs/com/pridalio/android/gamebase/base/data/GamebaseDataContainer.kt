// Stand-in for the Gamebase SDK (which can't be had): a result handed on as JSON.
package com.pridalio.android.gamebase.base.data

import com.pridalio.android.gamebase.base.ValueObject

class GamebaseDataContainer(val data: String?) : ValueObject()
