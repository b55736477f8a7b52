package cn.dravinia.maoapplication.common.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that passes messages to a host it holds only weakly, so the host can be collected.
 */
public class SafeHandler extends Handler {

    /**
     * Receives the messages of a SafeHandler.
     */
    public interface IHandlerHost {
        void handleMessage(Message msg);
    }

    /**
     * Weak, so a queued message does not keep the host alive. The host must be held strongly
     * elsewhere, or its messages are dropped.
     */
    private final WeakReference<IHandlerHost> mHost;

    /**
     * Uses the calling thread's looper. That thread must have one, or Handler's constructor
     * throws.
     */
    public SafeHandler(IHandlerHost host) {
        mHost = new WeakReference<>(host);
    }

    public SafeHandler(IHandlerHost host, Looper looper) {
        super(looper);
        mHost = new WeakReference<>(host);
    }

    /**
     * Messages that arrive after the host is gone are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        IHandlerHost host = mHost.get();
        if (host != null) {
            host.handleMessage(msg);
        }
    }
}
