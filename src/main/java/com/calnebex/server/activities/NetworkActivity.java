/*
 * Screen that shows network diagnostics: a timed test request, DNS checks against three fixed
 * addresses, the detected country code and a list built from the shared ApiHolder. The ApiHolder
 * is read from a static weak reference when the activity object is constructed, so it has to be
 * set before launch; if it is null, onCreate finishes at once. The test call and the DNS job
 * finish asynchronously and report through TestCallback and DnsTestJob.
 */
package com.calnebex.server.activities;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnebex.ralnovik.R;
import com.calnebex.core.CalnebexActivity;
import com.calnebex.server.IAPIServiceDefault;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

import retrofit2.Call;

import app.server.ApiHolder;
import app.core2.AppUtils;
import androidx.datastore.preferences.protobuf.w0_2;
import clicklisteners.ClickHandler;
import kotlinx.coroutines.Dispatchers;
import unnamed.DnsTestJob;
import unnamed.IpsAdapter;
import unnamed.TestCallback;

public final class NetworkActivity extends CalnebexActivity {

    public NetworkActivity() {
        super(3, false);
        // The weak reference is read only here, so a value set after construction is not seen by
        // this instance.
        this.appState = (ApiHolder) instanceRef.get();
    }

    @Nullable
    public final ApiHolder appState;

    @Nullable
    public RecyclerView ipsRecycler;

    /**
     * Being weak, this reference does not keep the ApiHolder alive; once it is collected, new
     * instances get null.
     */
    public static WeakReference instanceRef = new WeakReference<>(null);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiHolder appState = this.appState;
        if (appState == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_network);

        TextView callText = (TextView) this.findViewById(R.id.test_call_text);
        if (callText != null) {
            runTestCall(callText);
            callText.setOnClickListener(new ClickHandler(this, 23));
        }

        TextView dnsTest = (TextView) this.findViewById(R.id.dns_test);
        if (dnsTest != null) {
            String[] hosts = new String[] { "1.1.1.1", "8.8.4.4", "8.8.8.8" };
            // DnsTestJob runs on Dispatchers.IO through w0_2.v, with the host list and the
            // TextView it reports to.
            w0_2.v(this, Dispatchers.getIO(), new DnsTestJob(hosts, this, dnsTest));
        }

        TextView countryText = (TextView) this.findViewById(R.id.country_text);

        if (countryText != null) {
            // The code is cached in AppUtils.countryCode, so the telephony lookup runs only while
            // that is null.
            String countryCode = AppUtils.countryCode;
            if (countryCode == null) {
                // Network country of the SIM operator, falling back to the device locale
                Object service = getSystemService(Context.TELEPHONY_SERVICE);
                TelephonyManager manager = service instanceof TelephonyManager
                        ? (TelephonyManager) service : null;
                countryCode = manager != null ? manager.getNetworkCountryIso() : null;
                // Any result that is not exactly two characters falls back to the default locale's
                // country, which is then cached without a further length check.
                if (countryCode == null || countryCode.length() != 2) {
                    countryCode = Locale.getDefault().getCountry();
                }
                AppUtils.countryCode = countryCode;
            }

            countryText.setText("country: " + countryCode);
        }

        RecyclerView ipsRecycler = (RecyclerView) this.findViewById(R.id.ips_recycler);

        if (ipsRecycler != null) {
            ipsRecycler.getContext();
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            ipsRecycler.setLayoutManager(layoutManager);
            RecyclerView.Adapter adapter = new IpsAdapter(appState);
            ipsRecycler.setAdapter(adapter);
        }

        // Stored even when null, so the field shows whether the layout contained the list.
        this.ipsRecycler = ipsRecycler;
    }

    /**
     * The text reads "loading..." first and stays that way if appState, its api or the call is
     * null, because those cases return without a request.
     */
    public final void runTestCall(TextView textView) {
        textView.setText("loading...");

        // Taken before the request is built and handed to TestCallback as the start time.
        long startTime = System.currentTimeMillis();

        ApiHolder appState = this.appState;
        if (appState == null) return;

        IAPIServiceDefault api = appState.api;
        if (api == null) return;

        Call call = api.loadTestCall();
        if (call == null) return;

        TestCallback callback = new TestCallback();
        callback.textView = textView;
        callback.startTime = startTime;
        callback.activity = this;
        // enqueue runs the request off the main thread, and on Android Retrofit delivers the
        // callback on the main thread.
        call.enqueue(callback);
    }
}
