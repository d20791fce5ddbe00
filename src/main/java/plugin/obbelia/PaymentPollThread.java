package plugin.obbelia;

/**
 * Clears the Lua loader's paymentInProgress once the payment UI has closed, waiting as
 * PaymentWatcherThread does for the native loader.
 */
class PaymentPollThread extends Thread {

    final LuaLoader loader;

    PaymentPollThread(LuaLoader loader) {
        this.loader = loader;
        setDaemon(true);
    }

    @Override
    public void run() {
        PaymentWatcherThread.waitForUiClosed(loader.activity);
        loader.paymentInProgress = false;
    }
}
