/*
 * Copies the default pack's bundled asset files into that pack's directory on disk, for the
 * agreement screen. It asks PackCatalog for the default pack, resolves the pack's directory
 * against the activity context and lists the assets under packs/<pack>. Each listed file that is
 * not yet in the directory is copied through AgreementActivity.copyAssetToFile. An IOException
 * from listing or copying is reported to Crashlytics and ends the loop, so files after the failing
 * one are not copied in this run.
 */
package app.ui;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calnebex.ralnovik.activities.AgreementActivity;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import app.billing.PackCatalog;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlin.ResultKt;

import app.pack.Pack2;

import java.io.File;
import java.io.IOException;

public final class CopyAssetsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AgreementActivity activity;

    public CopyAssetsCoroutine(AgreementActivity agreementActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = agreementActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new CopyAssetsCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CopyAssetsCoroutine copyAssetsCoroutine = (CopyAssetsCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        copyAssetsCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Context context = this.activity;
        Pack2 pack2 = PackCatalog.INSTANCE.getDefaultPack();
        try {
            File file = (File) pack2.getDir().resolve(context);
            // The asset folder name is the pack's toString: a pack that prints as p with an asset
            // a.ogg gives source packs/p/a.ogg and target <dir>/a.ogg.
            String[] list = context.getAssets().list("packs/".concat(String.valueOf(pack2)));
            // A null listing skips copying altogether; an empty listing copies nothing.
            if (list != null) {
                for (String str : list) {
                    File file2 = new File(file, str);
                    if (!file2.exists()) {
                        AgreementActivity.copyAssetToFile(context, "packs/" + pack2 + "/" + str, file2);
                    }
                }
            }
        } catch (IOException e2) {
            FirebaseCrashlytics.getInstance().recordException(e2);
        }
        return Unit.INSTANCE;
    }
}
