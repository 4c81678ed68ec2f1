/*
 * Runs the SDK's one-time start-up and tracks whether it has finished. initialize records the API
 * manager and listener, and only a call that finds the state notInitialized goes on: it checks the
 * publisher id and token, resets session storage, hooks activity destruction into the memory
 * manager, then asks the server for app properties. The reply is stored and style assets are
 * parsed, and only then does the state become initialized and the cookie handler get installed.
 * Listeners gathered while a start-up is pending are notified from the server and asset callbacks.
 */
package com.cymevia.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.Toast

import com.cymevia.general.MemoryManager
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.SdkCookieManager
import com.cymevia.general.utils.StorageLife
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.server.APIManager

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.CopyOnWriteArraySet

import com.cymevia.general.assets_handling.AssetUtil
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.utils.ConstantDef
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.sdk.server.APIResultCallback
import com.cymevia.sdk.server.ResultData

class SDKContext(private val memoryManager: MemoryManager) {
    val TAG = SDKContext::class.java.simpleName
    /**
     * Set at the start of every initialize call, before validateSDK reads it.
     */
    lateinit var apiManager: APIManager
    /**
     * Written inside the synchronized methods and also inside the server and asset callbacks,
     * which are not synchronized; volatile makes each write visible to other threads.
     */
    @Volatile
    internal var state = SDKState.notInitialized
    /**
     * Listeners waiting on start-up; the copy-on-write set ignores duplicate registrations and
     * lets callbacks remove entries while a loop over the set is running.
     */
    internal val listeners = CopyOnWriteArraySet<SDKInitializationListener>()

    internal enum class SDKState {
        initialized,
        initializing,
        notInitialized
    }

    /**
     * The list of SDK Test Env.
     * [label] the SDK Label.
     * [envUrl] the client @[APIManager] base server api.
     * [waterfallUrl] the vast waterfall url.
     * [analyticsUrl] the analytics url.
     */
    enum class SDKType(
        var label: String,
        var envUrl: String,
        var waterfallUrl: String,
        var analyticsUrl: String
    ) {
        dorlebex(
            label = "Northwind",
            envUrl = "https://sdk-api.northwind.example",
            waterfallUrl = "https://v.northwind.example/api/waterfall",
            analyticsUrl = "https://a.northwind.example/api/vast/",
        ),
        prado(
            label = "Southgate",
            envUrl = "https://sdk-api.southgate.example",
            waterfallUrl = "https://v.southgate.example/api/waterfall",
            analyticsUrl = "https://a.southgate.example/api/vast/",
        );

        companion object {
            /**
             * Any name that matches no constant, for example in letter case, falls back to dorlebex
             * rather than throwing.
             */
            fun fromString(key: String): SDKType {
                return try {
                    SDKType.valueOf(key)
                } catch (ex: Exception) {
                    dorlebex
                }
            }

            /**
             * Labels are listed in declaration order, so index 0 is dorlebex's label.
             */
            val sdkLabels: ArrayList<String>
                get() {
                    val labelsList = ArrayList<String>()
                    for (env in SDKType.values()) {
                        labelsList.add(env.label)
                    }
                    return labelsList
                }
        }
    }

    /**
     * Installs a process-wide cookie store that accepts cookies from every host; here it runs only
     * once style parsing has succeeded.
     */
    internal fun initCookieManager() {
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        CookieHandler.setDefault(cookieManager)
    }

    /**
     * Warns when the publisher id is one of the listed demo ids: a long toast on the UI thread
     * when given an Activity, otherwise an error log line; any other id does nothing.
     */
    private fun notifyUserUsingDemoPublisherID(context: Context, publisherId: String) {
        KPLogger.d(TAG, "notifyUserUsingDemoPublisherID")
        when (publisherId) {
            "8", "7", "5", "14428" -> {
                // show message for user to adjust demo publisherID
                if (context is Activity) {
                    context.runOnUiThread {
                        Toast.makeText(
                            context,
                            "Notice ! You are using Demo PUBLISHER ID ! " + context.getPackageName(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    KPLogger.e("Notice ! You are using Demo PUBLISHER ID ! , Package Name :" + context.getPackageName())
                }
            }
        }
    }

    /**
     * Of all lifecycle events only activity destruction is forwarded to the memory manager; the
     * other callbacks are empty.
     */
    private fun registerActivityLifecycleCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                memoryManager.onActivityDestroyed(activity)
            }
        })
    }

    /**
     * Throws RuntimeException unless context is set, the token is non-null and at most 48
     * characters, and the publisher id parses as a Long: "12345" with a 40-character token passes,
     * while "12a" or a 49-character token fails.
     */
    private fun validateParameters(context: Context?, publisherId: String?, token: String?) {
        KPLogger.d(TAG, "validateParameters")
        if (context == null) throw RuntimeException("Context can't be null!")
        if (token != null && token.length <= 48) {
            if (publisherId != null) {
                try {
                    java.lang.Long.parseLong(publisherId)
                } catch (nfe: NumberFormatException) {
                    throw RuntimeException("Invalid publisher id! Please check you publisher id..")
                }
            } else
                throw RuntimeException("Invalid publisher id! Please check you publisher id..")
        } else throw RuntimeException("Invalid Security Token! Please recheck you security token..")
    }

    /**
     * Asks the server for app properties; success needs a successful status and data of type
     * PropertiesObj, and anything else goes to onFailed with the response code.
     */
    private fun validateSDK(context: Context) {
        KPLogger.d(TAG, "validateSDK")
        try {
            apiManager.initSDK(object : APIResultCallback<PropertiesObj> {
                override fun onServerResult(resultData: ResultData<*>) {
                    if (resultData.responseStatus != null && resultData.responseStatus!!
                            .isSuccessful && resultData.data != null && resultData.data is PropertiesObj
                    ) {
                        val currentAppProperties = resultData.data as PropertiesObj
                        // turn chrome debugging according to server reply
                        ConstantDef.setDGM(
                            currentAppProperties.shouldEnableChromeDebug
                        )

                        // store app properties
                        ServerConfigStorage.getInstance().insertAppProperties(currentAppProperties)
                        // The state turns initialized only once style parsing reports success, so
                        // isInitialized stays false until then even though the properties are
                        // already stored.
                        AssetUtil.parseStyleAsync(
                            context
                        ) { success ->
                            if (success) {
                                state = SDKState.initialized
                                initCookieManager()
                                for (l in listeners) {
                                    l.onInitSuccess()
                                }

                            } else {     //error parsing style
                                state = SDKState.notInitialized
                                for (l in listeners) {
                                    onFailed(KPError.SDK_INIT_PARSING_ERROR_CODE)
                                }
                            }
                        }
                    } else {
                        onFailed(resultData.responseCode)
                    }
                }

                // Resets the state so a later initialize call starts over, and removes each
                // listener before reporting to it so it is not notified by a later start-up unless
                // registered again.
                override fun onFailed(errorCode: Int) {
                    state = SDKState.notInitialized
                    for (l in listeners) {
                        listeners.remove(l)
                        l.onInitError("Server response:$errorCode")
                    }
                }
            })
        } catch (e: Exception) {
            // Exceptions thrown while issuing the request are logged and reported to each
            // listener; the state and the listener set are left as they were.
            KPLogger.e(TAG, "Error when trying to validateSDK: " + e.message)
            // notify listeners for init of failure
            for (l in listeners) {
                l.onInitError("SDK init failed: Validation exception.")
            }
        }
    }

    /**
     * Synchronized so only one caller moves the state from notInitialized to initializing; the API
     * manager and listener are recorded before the state check, so a caller during a pending
     * start-up waits for its outcome and one after success is answered at once.
     */
    @Synchronized
    fun initialize(
        context: Context,
        apiManager: APIManager,
        listener: SDKInitializationListener,
    ) {
        this.apiManager = apiManager
        listeners.add(listener)
        when (state) {
            SDKState.initializing -> return
            SDKState.initialized -> {
                listener.onInitSuccess()
                return
            }

            SDKState.notInitialized -> {
                state = SDKState.initializing
            }
        }
        val pub = apiManager.publisherId
        val token = apiManager.token
        try {
            validateParameters(context, pub, token)
        } catch (e: RuntimeException) {
            // A refused call leaves nothing pending, so the next call starts anew.
            state = SDKState.notInitialized
            listeners.remove(listener)
            throw e
        }
        notifyUserUsingDemoPublisherID(context, pub)
        // Exceptions from these steps are only logged here; the state stays initializing and
        // listeners get no callback from this path.
        try {
            Utils.preInitiate(context)
            SdkCookieManager.resetStorage(context, null, StorageLife.SESSION)
            memoryManager.resetSession()
            // The application context must be an Application, otherwise the cast throws and is
            // caught below.
            registerActivityLifecycleCallbacks(context.applicationContext as Application)
            validateSDK(context)
        } catch (e: Exception) {
            KPLogger.e(TAG, "Error when trying to init SDK: " + e.message)
        }
    }

    /**
     * True only after style parsing has succeeded; initializing counts as false.
     */
    @Synchronized
    fun isInitialized(): Boolean {
        return SDKState.initialized == state
    }
}
