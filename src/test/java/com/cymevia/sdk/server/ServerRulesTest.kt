/*
 * Checks request rules of the server layer end to end. Waterfall requests are signed with SHA-1
 * over the sorted query values, the timestamp and the token. A start whose connections drop is
 * tried again. Plain http gets 461 from HttpClient while multi-env is off. One failed start
 * reaches every listener that was waiting for it, once each. Most tests use SdkTestHost's server
 * and record its requests; one runs its own socket.
 */
package com.cymevia.sdk.server

import android.app.Application
import android.net.Uri
import com.cymevia.general.MemoryManager
import com.cymevia.general.structure.ContentData
import com.cymevia.general.utils.EncoderUtils
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.sdk.SDKContext
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidLoader
import com.cymevia.sdk.rtb.KPBidManager
import com.cymevia.sdk.utils.TestUtils
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import net.dorlebex.SdkTestHost
import net.dorlebex.SdkTestHost.PUBLISHER_ID
import net.dorlebex.SdkTestHost.TOKEN
import net.dorlebex.SdkTestHost.server
import net.dorlebex.sdk.DorlebexAPIConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The configuration always holds the real TOKEN, so only the token given to APIManager varies
     * between managers.
     */
    private fun apiManager(token: String) = APIManager(app, DorlebexAPIConfiguration(PUBLISHER_ID, TOKEN), PUBLISHER_ID, token)

    /** Loads the interstitial waterfall; the response code, or 200 with the data. */
    private fun loadWaterfall(apiManager: APIManager): Int {
        // Set by either callback; SdkTestHost.idleUntil waits until it is set.
        var code: Int? = null
        apiManager.loadWaterfall("12", "interstitial", "0", object : APIResultCallback<ContentData?> {
            override fun onServerResult(resultData: ResultData<*>) { code = resultData.responseCode }
            override fun onFailed(errorCode: Int) { code = errorCode }
        })
        SdkTestHost.idleUntil { code != null }
        return code!!
    }

    @Test
    fun waterfallRequestIsSignedWithSortedValuesTimestampAndToken() {
        SdkTestHost.pointAtStandIn(app)
        assertEquals(200, loadWaterfall(apiManager(TOKEN)))

        val request = Uri.parse(server.requests().last { it.contains("/waterfall?") })
        // All names but hash and User-Agent, sorted. ts is one of them, so its value appears in
        // the joined values and is appended once more: with a=y, b=x and ts=5, the input is "yx5"
        // + "5" + token.
        val signed = request.queryParameterNames.filter { it != "hash" && it != "User-Agent" }.sorted()
        val values = signed.joinToString("") { request.getQueryParameter(it)!! }
        val ts = request.getQueryParameter("ts")!!
        assertEquals(EncoderUtils.SHA1(values + ts + TOKEN), request.getQueryParameter("hash"))

        // A hash made with another token is refused by the server.
        assertEquals(403, loadWaterfall(apiManager("another-token")))
    }

    @Test
    fun aDroppedConnectionIsTriedAgain() {
        // Drops every connection of the first attempt, then refuses the request.
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // A daemon thread, so the endless accept loop does not keep the JVM running.
        thread(isDaemon = true) {
            var first = 0L
            // use closes each connection after handling it. During the first 300 ms after the
            // first request nothing is written, so the client sees the connection dropped.
            while (true) socket.accept().use { connection ->
                val request = connection.getInputStream().bufferedReader()
                // Reads the request headers up to the blank line, or until the stream ends.
                while (!request.readLine().isNullOrEmpty()) { }
                if (first == 0L) first = System.currentTimeMillis()
                // Requests after the first 300 ms get an empty 403, which the start can only
                // receive by trying again.
                if (System.currentTimeMillis() - first > 300) connection.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }
        SdkTestHost.pointAtStandIn(app)
        // Sends the initSDK request to this socket instead of the server.
        TestUtils.setEnvApiUrl(app, "http://127.0.0.1:${socket.localPort}/api")
        var code: Int? = null
        apiManager(TOKEN).initSDK(object : APIResultCallback<PropertiesObj> {
            override fun onServerResult(resultData: ResultData<*>) { code = resultData.responseCode }
            override fun onFailed(errorCode: Int) { code = errorCode }
        })
        SdkTestHost.idleUntil { code != null }
        assertEquals(403, code)
    }

    @Test
    fun plainHttpIsRefusedOutsideMultiEnv() {
        // Without the multi-env property, plain http URLs are refused.
        System.clearProperty("cymevia.multi_env")
        // Both GET and POST answer 461 for an http URL.
        assertEquals(461, HttpClient.instance.makeGetConnection("http://127.0.0.1:9/initSDK", null, false).responseCode)
        assertEquals(461, HttpClient.instance.makePostConnection("http://127.0.0.1:9/initSDK", android.content.ContentValues()).responseCode)
    }

    @Test
    fun failedInitReachesEveryPendingListenerOnce() {
        SdkTestHost.pointAtStandIn(app)
        // The wrong token is in both the configuration and the manager, so the server refuses the
        // start.
        val refusingManager = APIManager(app, DorlebexAPIConfiguration(PUBLISHER_ID, "not-the-token"), PUBLISHER_ID, "not-the-token")
        val bidLoader = object : KPBidLoader(refusingManager) {
            // Bids are not used here; the loader only has to exist for MemoryManager.
            override fun getNewBidInstance(bidManager: KPBidManager): KPBid = KPBid()
        }
        // No ad loaders, so only the start itself is under test.
        val sdkContext = SDKContext(MemoryManager(emptyList(), bidLoader))
        val first = SdkTestHost.InitResult()
        val second = SdkTestHost.InitResult()
        sdkContext.initialize(app, refusingManager, first)
        // The second call comes while the first start is still pending.
        sdkContext.initialize(app, refusingManager, second)
        SdkTestHost.idleUntil { first.results.isNotEmpty() && second.results.isNotEmpty() }
        // Waits and idles once more, so a late second delivery would show up as an extra result.
        Thread.sleep(100)
        SdkTestHost.idleUntil { true }

        assertEquals(listOf("Server response:403"), first.results)
        assertEquals(listOf("Server response:403"), second.results)
        // A failed start leaves the context uninitialized.
        assertFalse(sdkContext.isInitialized())
    }
}
