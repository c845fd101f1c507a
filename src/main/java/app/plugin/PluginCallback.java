/*
 * Callback contract with two hooks: onSetup receives a Context, RoutedTask and PluginHost;
 * onAttach receives only the PluginHost.
 */
package app.plugin;

import embedding.PluginHost;

import app.bridge.RoutedTask;

import android.content.Context;

public interface PluginCallback {
    void onSetup(Context context, RoutedTask notification, PluginHost sessionLock);
    void onAttach(PluginHost sessionLock);
}
