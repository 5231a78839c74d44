/*
 * Publishes the application context in a static field when the process starts, and marks the code
 * cache directory read-only.
 */
package com.calnebex.ralnovik;

import actions.EmptyAction;

import kotlin.Lazy;

import android.app.Application;
import android.content.Context;

import androidx.datastore.preferences.protobuf.w0_2;

import java.io.File;

import app.util2.CommonUtils;


/**
 * Класс - синглтон приложения. Хранит в себе ссылку на контекст приложения.
 * */
public final class RalnoVik extends Application {
    public static Context appContext;

    public static final Lazy lazyOne = CommonUtils.createSynchronizedLazy(new EmptyAction(6));
    public static final Lazy lazyTwo = CommonUtils.createSynchronizedLazy(new EmptyAction(7));

    static {
        // A static initializer runs when the class loads, before onCreate.
        w0_2.s(10);
    }

    @Override
    public void onCreate() {
        // appContext stays null until this line runs.
        appContext = getApplicationContext();
        super.onCreate();

        File codeCacheDir = getCodeCacheDir();
        codeCacheDir.setReadOnly();
    }
}
