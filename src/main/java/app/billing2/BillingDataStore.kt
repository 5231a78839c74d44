/*
 * Keeps a set of products for Play Billing and ties them to one BillingClient that is built on
 * first use. Construction creates the network watcher and posts the first connect() to the main
 * thread. After that, BillingSetupListener publishes readiness and queries owned purchases. Those
 * purchases come back through onQueryPurchasesResponse into the same path as new ones. Products
 * added through addAll have their billing items indexed in productsById and, once readyState is
 * true, their one-time product details fetched. Purchases are acknowledged if needed, then
 * recorded in purchaseIds and handed to the product with the same id.
 */
package app.billing2

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.util.Log
import android.widget.Toast
import app.util2.CommonUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import state.ObservableValue

/**
 * Elements are typed Any? to fit HashSet, but only BaseProduct is accepted. add and addAll cast
 * their input and throw ClassCastException on any other value, while contains and remove just
 * return false.
 */
abstract class BillingDataStore(
    val context: Context,
): HashSet<Any?>(), PurchasesUpdatedListener, PurchasesResponseListener {
    
    override fun add(element: Any?): Boolean {
        return add(element as BaseProduct)
    }
    
    /**
     * Returns false and does nothing more for a product already in the set. For a new product,
     * each billing item is indexed by productId, and a repeated id replaces the earlier entry.
     * Unlike addAll, this path starts no product-details query.
     */
    fun add(element: BaseProduct): Boolean =
        with (element) {
            if (super.add(element)) {
                productsById.putAll(billingProducts().map { it.productId to it })
                if (items.firstOrNull() is BillingProduct) Log.d("BillingData", "Added product: $name: is Product")
                else Log.d("BillingData", "Added product $name: is not purchases")
                attachTo(this@BillingDataStore)
                true
            }
            else false
        }
    
    /**
     * Only the task posted in init sets this, so NetworkStateCallback cannot start a connection
     * before that task has run.
     */
    var ready: Boolean = false
    
    val productsById = hashMapOf<String, Any?>()
    /**
     * Mode 1 builds the client on first access, with this store as its purchase listener. The
     * synchronized lazy keeps concurrent first reads to a single client.
     */
    val billingClientLazy: Lazy<Any?> = CommonUtils.createSynchronizedLazy(ClientInitializer(this, 1))
    val billingClient: BillingClient get() = billingClientLazy.value as BillingClient
    
    
    val connectingState = ObservableValue(false)
    val purchaseIds = PurchaseIdSet()
    val readyState = ObservableValue(false)
    /**
     * Counts failed or dropped connections since the last successful setup. BillingSetupListener
     * uses it to decide whether to reconnect.
     */
    var retryCount = 0
    val networkCallback: NetworkStateCallback
    
    val cacheName: String = "memo"
    val sharedPrefsLazy: Lazy<Any?> = CommonUtils.createSynchronizedLazy(ClientInitializer(this, 0))
    val preferences: SharedPreferences get() = sharedPrefsLazy.value as SharedPreferences
    
    init {
        networkCallback = NetworkStateCallback(this, context)
        Log.d("BillingData", "Is init")
        // Posting defers the first connect until the main looper runs it, which is after this
        // object and any subclass have finished constructing.
        Handler(context.mainLooper).post { ready = true; connect() }
    }
    
    /**
     * Each product id of the purchase is added to the chosen id set. If a BillingProduct with that
     * id is indexed, that product also receives the purchase; unknown ids are only stored.
     */
    fun handlePurchase(purchase: Purchase) {
        purchase.products.forEach { productId ->
            val type: String? = null
            val target: HashSet<in String> = when (type) {
                "subs" -> purchaseIds.subscriptionIds
                "inapp" -> purchaseIds.inAppIds
                else -> purchaseIds
            }
            target.add(productId)
            (productsById[productId] as BillingProduct?)?.onPurchased(purchase)
        }
    }
    
    override fun contains(element: Any?): Boolean {
        if (element !is BaseProduct) return false
        return super.contains(element)
    }
    
    override fun remove(element: Any?): Boolean {
        if (element !is BaseProduct) return false
        return super.remove(element)
    }
    
    /**
     * Only products new to the set contribute, and their billing items are gathered, indexed by id
     * and queued for a details query. Returns true only if at least one billing item was gathered,
     * so products without billing items return false even though they joined the set.
     */
    override fun addAll(elements: Collection<Any?>): Boolean {
        val result = arrayListOf<BillingProduct>()
        elements.forEach { product ->
            product as BaseProduct
            if (super.add(product)) {
                product.registerWith(this)
                val name = product.name
                val products = product.billingProducts()
                result.addAll(products)
                productsById.putAll(products.map { it.productId to it })
                if (product.items.firstOrNull() is BillingProduct) Log.d("BillingData", "Added product: $name: is Product")
                else Log.d("BillingData", "Added product $name: is not purchases")
            }
        }
        
        // When the client is already ready, the query runs at once; otherwise a listener waits for
        // readyState to report true. That listener is never removed here. A repeated run is
        // harmless because queryProductDetails skips products whose flag is already set.
        with(readyState) {
            if (value as Boolean) queryProductDetails(result)
            else listeners.add { ready: Boolean -> if (ready) queryProductDetails(result) }
        }
        
        return result.isNotEmpty()
    }
    
    
    /**
     * Starts a connection only when there is a network, no ready client and no attempt in
     * progress. connectingState is set first, so a retry or network callback that arrives in the
     * meantime only logs. Any other case logs the reasons, as a warning when offline.
     */
    fun connect() {
        if (networkCallback.connected && !(readyState.value as Boolean) && !(connectingState.value as Boolean)) {
            connectingState.update(true)
            Log.d("BillingData", "Client start setup")
            billingClient.startConnection(BillingSetupListener(this))
            return
        }
        var offline = false
        val states = arrayListOf<String>()
        if (readyState.value as Boolean) states.add("ready")
        if (connectingState.value as Boolean) states.add("already start connected")
        if (!networkCallback.connected) {
            states.add("internet not connection")
            offline = true
        }
        val b = "Client is " + states.joinToString(" and ")
        if (offline) Log.w("BillingData", b)
        else Log.i("BillingData", b)
    }
    
    /**
     * Picks INAPP products that have no details yet and whose purchasedFlag is false, and sets
     * that flag as each one is picked. This way a product is requested at most once across calls,
     * and subscriptions never pass the filter. Returned details are matched back to their products
     * by productId.
     */
    fun queryProductDetails(productsWithFetch: ArrayList<BillingProduct>) {
        val updatedList = productsWithFetch.filter { product ->
            val flowHost = product.productDetails
            val purchasedFlag = product.purchasedFlag
            (
                flowHost.value == null &&
                !(purchasedFlag.value as Boolean) &&
                product.productType == ProductType.INAPP
            ).also { s ->
                if (s) {
                    purchasedFlag.update(true)
                }
            }
        }
        
        if (updatedList.isNotEmpty()) {
            Log.d("BillingData", "Purchases list will be init: " + updatedList.joinToString { it.productId })
            
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    updatedList.map { product ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product.productId)
                            .setProductType(product.productType)
                            .build()
                    }
                )
                .build()
            billingClient.queryProductDetailsAsync(params,
                { _, details -> details.forEach { d -> updatedList.find { it.productId == d.productId }?.onProductDetails(this, d) } }
            )
        }
    }
    
    /**
     * The whole batch is ignored on a non-OK code or a null list, and pending purchases only show
     * a toast. Purchased items that are already acknowledged go straight to handlePurchase. The
     * rest are acknowledged first and recorded only when that call returns OK.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        if (billingResult.responseCode != BillingResponseCode.OK || list == null) return
        list.forEach { purchase ->
            if (purchase.purchaseState == PurchaseState.PENDING) {
                Toast.makeText(context, "Your purchase is pending, it may take some time...", Toast.LENGTH_LONG).show()
            }
            Log.d("BillingData", "onPurchasesUpdated purchase: ${purchase.products}")
            if (purchase.purchaseState == PurchaseState.PURCHASED) {
                if (purchase.isAcknowledged) handlePurchase(purchase)
                else {
                    billingClient.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build(),
                        { result -> if (result.responseCode == BillingResponseCode.OK) handlePurchase(purchase) }
                    )
                }
            }
        }
    }
    
    /**
     * Owned purchases restored after setup take the same path as new ones, including
     * acknowledgement and the pending toast.
     */
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        onPurchasesUpdated(billingResult, purchases)
    }
    
}
