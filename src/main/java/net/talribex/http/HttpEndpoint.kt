/*
 * Models one HTTP server address that can be probed in three ways: a GET that must answer 2xx, a
 * host reachability test, and a timed full request. Construction itself runs pingCount timed
 * requests and stores their average as the latency that BY_LATENCY sorts on. One AtomicInteger
 * timeout, either from resources or passed in and held by reference, governs every probe. Equality
 * and hashing use the normalized URI, where port 80 is dropped, while compareTo uses the raw
 * address string.
 */
package net.talribex.http

import app.address.Address
import android.content.Context
import com.dalrovia.commons.logging.Console
import commons.R
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.util.Comparator
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class HttpEndpoint(

    ctx: Context,
    address: String,
    timeoutInMilliseconds: AtomicInteger = AtomicInteger(
        ctx.resources.getInteger(
            R.integer.http_timeout
        )
    ),

) : Address(address) {

    private var timeoutMillis: AtomicInteger = timeoutInMilliseconds
    private val latencyMillis: AtomicLong = AtomicLong(Long.MAX_VALUE)

    /**
     * Runs blocking network calls on the constructing thread, so building an endpoint can take
     * several timeouts; for example, pings of 30, 40 and 50 ms give 40.
     */
    init {

        // Average latency over pingCount measurements
        var l = 0L

        repeat(pingCount) {

            l += measureLatency(ctx)
        }

        l = l / pingCount

        latencyMillis.set(l)
    }

    /**
     * Only a 2xx status passes, by integer division: 204/100 is 2, 301/100 is 3, and the -1 for a
     * missing URL gives 0. Any exception, timeouts included, is logged and yields false.
     */
    override fun checkHttp(ctx: Context): Boolean {

        val statusCode = try {

            val url = getUrl()
            val connection = (url?.openConnection() as HttpURLConnection?)?.apply {

                requestMethod = "GET"
                readTimeout = timeoutMillis.get()
                connectTimeout = timeoutMillis.get()
                connect()
            }

            try {
                connection?.responseCode ?: -1
            } finally {
                connection?.disconnect()
            }

        } catch (ex: Exception) {

            Console.log(ex)

            return false
        }

        return (statusCode / 100) == 2
    }

    override fun getTimeout(): Int {

        return timeoutMillis.get()
    }

    override fun setTimeout(timeoutInMilliseconds: Int) {

        timeoutMillis.set(timeoutInMilliseconds)
    }

    /**
     * Resolves the host of the normalized URL, or the raw address when that can't be parsed, then
     * tests it with the current timeout. Any failure gives false.
     */
    override fun isReachable2(): Boolean {

        return try {

            val address = InetAddress.getByName(getUrl()?.host ?: address)
            val timeout = getTimeout()
            address.isReachable(timeout)

        } catch (ex: Exception) {

            Console.log(ex)

            false
        }
    }

    override fun getLatency() = latencyMillis.get()

    /**
     * Two addresses that differ only by an explicit :80 are equal, and hashCode hashes the same
     * URI.
     */
    override fun equals(other: Any?) = if (other is HttpEndpoint) {

        getNormalizedUri() == other.getNormalizedUri()

    } else {

        super.equals(other)
    }

    /**
     * Builds a new OkHttp client per call with the current timeout for connect and read. It then
     * times a blocking GET from just before execute until after the response is closed. A non-2xx
     * response or any exception gives Long.MAX_VALUE, which sorts last under BY_LATENCY.
     */
    override fun measureLatency(ctx: Context): Long {

        val result: Long

        try {

            val url = getUrl()

            val client = HttpClientSetup.prepare(
                OkHttpClient.Builder()
                    .connectTimeout(timeoutMillis.get().toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis.get().toLong(), TimeUnit.MILLISECONDS)
            ).build()

            if (url == null) {

                throw IllegalArgumentException("URL is null or empty")
            }

            val request = Request.Builder()
                .url(url)
                .build()

            val start = System.currentTimeMillis()
            val response: Response = client.newCall(request).execute()
            response.close()

            result = if (response.isSuccessful) {

                System.currentTimeMillis() - start

            } else {

                Long.MAX_VALUE // Indicate failure with a high latency
            }

        } catch (e: Exception) {

            Console.error(e)

            return Long.MAX_VALUE
        }

        return result
    }

    override fun hashCode(): Int {

        val normalizedUri = getNormalizedUri()

        return normalizedUri?.hashCode() ?: 0
    }

    /**
     * Orders by address text; latency ordering comes from BY_LATENCY instead.
     */
    override fun compareTo(other: Address) = address.compareTo(other.address)

    // Drops the default HTTP port
    fun getNormalizedUri(): URI? {

        return try {

            URL(address)?.toURI()?.normalize()?.run {

                URI(

                    scheme,

                    userInfo,

                    host,

                    if (port == 80) -1 else port,

                    path,

                    query,

                    fragment
                )
            }

        } catch (ex: MalformedURLException) {

            Console.error(ex)

            null
        }
    }

    /**
     * Every request goes to this normalized form, and null means the address could not be parsed.
     */
    fun getUrl(): URL? {

        return try {

            getNormalizedUri()?.toURL()

        } catch (ex: MalformedURLException) {

            Console.error(ex)

            null
        }
    }

    companion object {

        /**
         * This value is shared by all instances and read during each construction, so a change
         * only affects endpoints built afterwards.
         */
        var pingCount = 3

        val BY_LATENCY: Comparator<HttpEndpoint> = Comparator { a, b ->

            a.getLatency().compareTo(b.getLatency())
        }
    }
}
