package com.zalralor.framework;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalralor.helpers.ConfigurationManager;

/** Base of the app's services: a main-looper handler, the service as context, and the configuration once loaded. */
public abstract class AbstractService extends Service {
    protected Handler handler;
    protected Context context;
    protected ConfigurationManager confMan;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        context = this;
    }
}
