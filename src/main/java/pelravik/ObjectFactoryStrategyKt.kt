package pelravik

/**
 * Release builds get a BackPressHandler instance, all others OkHttpNetworkService; the build type
 * match ignores case.
 */
fun createAuth(objectFactory: Core.ObjectFactory): NetworkService = if (BuildConfig.BUILD_TYPE.equals("release", true))
    objectFactory.initializationStrategy(BackPressHandler::class.java) as NetworkService else
    objectFactory.initializationStrategy(OkHttpNetworkService::class.java) as NetworkService
