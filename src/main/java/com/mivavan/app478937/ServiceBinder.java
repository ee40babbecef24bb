package com.mivavan.app478937;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to their clients: it keeps a weak reference to the
 * service, which the clients read back after binding.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * Weak, so a client that keeps the binder does not keep the service alive; get() may return
     * null.
     */
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
