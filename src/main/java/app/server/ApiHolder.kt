package app.server

import android.content.Context
import com.calnebex.ralnovik.ext.IRalnoVikAPIService
import com.calnebex.server.IAPIServiceDefault
import com.calnebex.server.activities.NetworkActivity
import com.calnebex.server.activities.PromocodesActivity
import com.calnebex.server.activities.PromocodesControlActivity
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import state.ObservableValue
import unnamed.PromocodeResponse
import java.lang.ref.WeakReference

class ApiHolder(context: Context){
    val client = ServerClient(context)
    /**
     * Retrofit requires baseUrl to end with a slash, otherwise build() throws.
     */
    val service: IRalnoVikAPIService = Retrofit.Builder()
        .baseUrl(client.baseUrl)
        .client(client.httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(IRalnoVikAPIService::class.java)

    // The server screens' state (AppState in com.calnebex.server.activities): the promo-code API and the promo
    // codes applied in this session (PromocodesControlActivity lists them).
    @JvmField val api: IAPIServiceDefault = service
    @JvmField val store = ObservableValue<List<PromocodeResponse>>(emptyList())

    init {
        // The screens take their state from instanceRef when the host starts them
        NetworkActivity.instanceRef = WeakReference(this)
        PromocodesActivity.instanceRef = WeakReference(this)
        PromocodesControlActivity.instanceRef = WeakReference(this)
    }
}
