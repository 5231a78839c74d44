/*
 * Holds the working values of a suspended request on PackCatalog: response, two cache entries,
 * context, request state, session and label. When resumed, it records the incoming value and calls
 * A_2.z with itself.
 */
package app.audio;

import android.content.Context;

import com.ironsource.adqualitysdk.sdk.i.A_2;

import app.billing.PackCatalog;

import app.server.ApiHolder;

import q5.CacheEntry;

import retrofit2.Response;

import a7.ContinuationImpl;

// Continuation for the state machine of a suspend request on PackCatalog.
public final class RequestContinuation extends ContinuationImpl {
    public Object result;
    public int resultFlags;
    public Response response;
    public CacheEntry firstCache;
    public final PackCatalog owner;
    public CacheEntry secondCache;
    public Context context;
    public RequestState requestState;
    public ApiHolder session;
    public int label;

    public RequestContinuation(PackCatalog owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit keeps the lower bits of resultFlags unchanged; A_2.z then receives
        // the owning catalog, four null arguments and this same continuation.
        this.resultFlags |= Integer.MIN_VALUE;
        return A_2.z(this.owner, null, null, null, null, this);
    }
}
