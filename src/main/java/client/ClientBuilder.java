/*
 * Declares the factory step that subclasses must implement: createClient takes a context, a
 * looper, settings, an untyped object and two connection listeners, and returns a Client.
 */
package client;

import base.BaseBuilder;

import service.Client;
import service.ConnectionCallbacks;
import service.ConnectionFailedListener;

import settings.ClientSettings;

import android.content.Context;
import android.os.Looper;

public abstract class ClientBuilder extends BaseBuilder {

    public abstract Client createClient(Context context, Looper looper, ClientSettings settings, Object object, ConnectionCallbacks callback, ConnectionFailedListener connectionFailedListener);
}
