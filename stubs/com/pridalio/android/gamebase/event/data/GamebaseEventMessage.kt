// Stand-in for the Gamebase SDK (which can't be had): one SDK event, its category and its JSON data.
package com.pridalio.android.gamebase.event.data

import com.pridalio.android.gamebase.base.ValueObject

class GamebaseEventMessage(val category: String, val data: String) : ValueObject()
