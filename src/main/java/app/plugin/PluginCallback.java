package app.plugin;

import embedding.PluginHost;

import foreground.ForegroundCompat;

import android.content.Context;

/**
 * onSetup receives context and notification helper; onAttach receives only the host.
 */
public interface PluginCallback {
    void onSetup(Context context, ForegroundCompat notification, PluginHost sessionLock);
    void onAttach(PluginHost sessionLock);
}
