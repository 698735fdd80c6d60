// Stand-in for the Gamebase SDK (which can't be had): its IAP requests to the Gamebase server.
package com.pridalio.android.gamebase.iap.requests

import com.pridalio.android.gamebase.GamebaseRequest
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap.GamebaseProduct
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap.GamebaseProductListResponse
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap.GamebaseProductResponse
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap.GamebaseProductWithMarketResponse
import org.json.JSONObject

/** The project's Gamebase products. */
internal class ProductListRequest : GamebaseRequest<List<GamebaseProduct>>("iap.products") {
    override fun parse(response: String) = GamebaseProductListResponse.from(response)?.products
}

/** One Gamebase product by its id. */
internal class ProductRequest(gamebaseProductId: String?) :
    GamebaseRequest<GamebaseProduct>("iap.product", JSONObject().put("gamebaseProductId", gamebaseProductId)) {
    override fun parse(response: String) = GamebaseProductResponse.from(response)?.product
}

/** The Gamebase products sold as one store item. */
internal class ProductsWithMarketItemIdRequest(marketItemId: String) :
    GamebaseRequest<List<GamebaseProduct>>("iap.productsWithMarketItemId", JSONObject().put("marketItemId", marketItemId)) {
    override fun parse(response: String) = GamebaseProductWithMarketResponse.from(response)?.products
}
