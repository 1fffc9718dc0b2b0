package pelravik

import com.valdano.intent.sdk.BuildConfig

/**
 * Release builds get an HttpUrlConnectionNetworkService instance, all others OkHttpNetworkService;
 * the build type match ignores case.
 */
fun createNetworkService(objectFactory: core.ObjectFactory): NetworkService = if (BuildConfig.BUILD_TYPE.equals("release", true))
    /**
     * Both services are cached, so each factory hands out one service instance.
     */
    objectFactory.get(HttpUrlConnectionNetworkService::class.java) else
    objectFactory.get(OkHttpNetworkService::class.java)
