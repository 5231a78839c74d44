package app.billing2

/** Ids of every product the store reports purchased, and the same ids split by product type. */
class PurchaseIdSet : HashSet<String>() {
    val subscriptionIds = HashSet<String>()
    val inAppIds = HashSet<String>()
}
