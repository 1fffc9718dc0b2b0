package app.sdk

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import core.ObjectFactory
import java.util.Collections

/** Package manager queries about the wallet app and the UPI apps on the device. */
object PackageResolver {

    private const val WALLET_PACKAGE = "com.valdano.app"

    /** Factories of the web checkouts now open, from WebPaymentActivity's start to WebFragment's end. */
    private val registered: MutableSet<ObjectFactory> = Collections.synchronizedSet(HashSet())

    /**
     * Always the fixed wallet package; the answer does not depend on objectFactory.
     */
    fun getPhonePePackageName(objectFactory: ObjectFactory): String = WALLET_PACKAGE

    /**
     * MATCH_DEFAULT_ONLY keeps activities that accept CATEGORY_DEFAULT, the ones an implicit
     * startActivity can reach.
     */
    fun queryIntentActivities(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        ObjectFactory.appContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

    fun getAppIcon(objectFactory: ObjectFactory, packageName: String): Drawable? = try {
        // Null when the package is not installed or not visible to this app.
        ObjectFactory.appContext.packageManager.getApplicationIcon(packageName)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    fun register(objectFactory: ObjectFactory) {
        registered.add(objectFactory)
    }

    fun unregister(objectFactory: ObjectFactory) {
        registered.remove(objectFactory)
    }
}
