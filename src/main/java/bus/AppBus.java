package bus;

import com.squareup.otto.Bus;

/**
 * The app's one event bus (Otto). Events are posted and delivered on the main thread.
 */
public final class AppBus {

    /**
     * Every caller shares this one instance, so register and unregister must both go through it.
     */
    private static final Bus BUS = new Bus();

    private AppBus() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
