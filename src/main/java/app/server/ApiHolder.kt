package app.server

import android.content.Context
import com.calnebex.ralnovik.ext.IRalnoVikAPIService
import retrofit2.Retrofit

class ApiHolder(context: Context){
    val client = ServerClient(context)
    /**
     * Retrofit requires baseUrl to end with a slash, otherwise build() throws.
     */
    val service: IRalnoVikAPIService = Retrofit.Builder()
        .baseUrl(client.baseUrl)
        .client(client.httpClient)
        .build()
        .create(IRalnoVikAPIService::class.java)
}
