package cn.selvilin.tv;

import android.content.Context;

/** Hands out the one ReceiverCore of the process, created with the application context. */
final class ReceiverCoreHolder {
    private static ReceiverCore core;

    private ReceiverCoreHolder() {}

    static synchronized ReceiverCore get(Context context) {
        if (core == null) core = new ReceiverCore(context.getApplicationContext());
        return core;
    }
}
