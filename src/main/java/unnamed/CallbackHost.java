package unnamed;

/**
 * Holds two values and hands them to its callback when its CallbackRunner runs.
 */
class CallbackHost {

    interface Callback {
        void onCallback(Object firstValue, Object secondValue);
    }

    Object firstValue;
    Object secondValue;
    Callback callback;

    static void invokeCallback(CallbackHost host, Object firstValue, Object secondValue) {
        if (host.callback != null)
            host.callback.onCallback(firstValue, secondValue);
    }
}
