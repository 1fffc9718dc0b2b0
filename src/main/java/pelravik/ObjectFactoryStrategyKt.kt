package pelravik

import com.valdano.intent.sdk.BuildConfig

/**
 * Release builds get a BackPressHandler instance, all others OkHttpNetworkService; the build type
 * match ignores case.
 */
fun createAuth(objectFactory: core.ObjectFactory): NetworkService = if (BuildConfig.BUILD_TYPE.equals("release", true))
    objectFactory.get(BackPressHandler::class.java) as NetworkService else
    objectFactory.get(OkHttpNetworkService::class.java) as NetworkService
