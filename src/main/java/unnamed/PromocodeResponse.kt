package unnamed

/**
 * The server's answer to IAPIServiceDefault's calls (promo code and test call), read by Retrofit's Gson converter:
 * the code, whether it is valid, the packs it unlocks and whether it gives premium.
 */
class PromocodeResponse(
    val promocode: String? = null,
    val valid: Boolean = false,
    val packs: List<String>? = null,
    val premium: Boolean = false,
)
