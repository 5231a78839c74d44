/*
 * API client that submits telemetry data as a remote call. The static block builds the shared API
 * descriptor once from a new key and a client factory. sendTelemetry fills a task builder with the
 * data, then copies the builder's features, auto-resolve flag and method key into a new task,
 * which it submits.
 */
package telemetry;

import android.content.Context;

import apiclient.ApiClient;
import apiclient.ClientOptions;
import apiclient.ClientSettings;

import apiclients.ApiClientFactory;

import apikeys.ApiKey;

import apis.PackFile;

import com.google.android.gms.common.internal.p_2;
import com.google.android.gms.tasks.Task;

import features.ApiFeature;

import featuresets.TelemetryFeatures;

import remotecalls.RemoteCall;

import taskcalls.SideSheetTask;

public final class TelemetryClient extends ApiClient {
    public static final PackFile API;

    static {
        ApiKey apiKey = new ApiKey();
        ApiClientFactory clientFactory = new ApiClientFactory(2);
        API = new PackFile("ClientTelemetry.API", clientFactory, apiKey);
    }

    public final Task sendTelemetry(p_2 telemetryData) {
        SideSheetTask builder = new SideSheetTask();
        builder.methodKey = 0;
        // Only the client-telemetry feature is declared for this call.
        builder.features = new ApiFeature[]{TelemetryFeatures.CLIENT_TELEMETRY};
        builder.autoResolve = false;
        builder.call = new RemoteCall(telemetryData, 5);
        return submitTask(2, new SideSheetTask(builder, (ApiFeature[]) builder.features, builder.autoResolve, builder.methodKey));
    }

    public TelemetryClient(Context context, PackFile packFile, ClientOptions options, ClientSettings settings) {
        super(context, packFile, options, settings);
    }
}
