package app.sdk;

import android.net.Uri;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import core.ObjectFactory;

public final class ThreadPoolStrategy implements ObjectFactoryInitializationStrategy {

    public static final class UpiConstants {
        public static final Uri upiUri;

        static {
            upiUri = Uri.parse(String.format("%s://%s", "upi", "pay"));
        }
    }

    @Override
    public final void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {}

    @Override
    public final boolean isCachingAllowed() {
        return true;
    }

    /**
     * With 4 cores: 4 core threads, growing to 8 only once the 100-slot queue is full; idle extra
     * threads end after 100 seconds, and tasks beyond that are rejected.
     */
    public final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
        Runtime.getRuntime().availableProcessors(),
        Runtime.getRuntime().availableProcessors() * 2,
        100L,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue(100)
    );
}
