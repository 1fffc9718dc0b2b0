/*
 * Contract for objects that an ObjectFactory initializes from an optional bundle; each object also
 * states whether it may be cached.
 */
package com.valdano.intent.sdk.core

import core.ObjectFactory
import core.ObjectFactory.InitializationBundle

interface ObjectFactoryInitializationStrategy {

    fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?)

    fun isCachingAllowed(): Boolean
}
