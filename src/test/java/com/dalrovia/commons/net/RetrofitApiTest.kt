/*
 * Checks the Retrofit plumbing against a JDK HttpServer on a free loopback port. Before each test,
 * the base URL system property points at that server and RetrofitProvider is reset. After each
 * test, the server stops, the property is cleared and the provider is reset again. GreetingApi
 * builds its service proxy from the parameters BaseApi derives, and ResponseHandler turns each
 * executed response into a call on a ResultHandler. The last test compares provider lookups for
 * equal parameters by identity.
 */
package com.dalrovia.commons.net

import android.app.Application
import android.content.Context
import app.async.ResultHandler
import com.dalrovia.commons.net.api.BaseApi
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.dalrovia.commons.net.connectivity.DefaultConnectivityHandler
import com.dalrovia.commons.net.retrofit.RetrofitConfig
import com.dalrovia.commons.net.retrofit.RetrofitFactory
import com.dalrovia.commons.net.retrofit.RetrofitParams
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.http.GET
import retrofit2.http.Path

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RetrofitApiTest {

    data class Greeting(val text: String? = null)

    interface GreetingService {

        @GET("/api/greetings/{name}")
        fun greet(@Path("name") name: String): Call<Greeting>
    }

    /** The shape the app's services have: one proxy built from the base's parameters. */
    class GreetingApi(context: Context, connectivity: ConnectivityChecker) :
        BaseApi<GreetingService>(0, "GreetingApi", false, context = context, connectivityHandler = connectivity) {

        private val service = RetrofitFactory.create(retrofitParams()).create(GreetingService::class.java)

        override fun provideService() = service
    }

    /**
     * Holds the last success and the last error apart, so a test can assert that only one of them
     * was set.
     */
    private class Result<T> : ResultHandler<T> {

        var value: T? = null
        var error: Throwable? = null

        override fun onSuccess(result: T) {
            value = result
        }

        override fun onError(error: Throwable) {
            this.error = error
        }
    }

    private lateinit var server: HttpServer

    @Before
    fun startServer() {

        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Answers only the name "ada" with 200 and a JSON greeting; any other last path segment
        // gets 404 with an error body.
        server.createContext("/api/greetings/") { exchange ->

            val name = exchange.requestURI.path.substringAfterLast('/')
            val known = name == "ada"
            val body = (if (known) "{\"text\":\"hello $name\"}" else "{\"error\":true}").toByteArray()

            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (known) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()

        // Uses the port the server actually bound, since port 0 lets the system choose it.
        System.setProperty(RetrofitConfig.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
        RetrofitProvider.reset()
    }

    @After
    fun stopServer() {

        // A delay of zero stops the server without waiting for open exchanges to finish.
        server.stop(0)
        System.clearProperty(RetrofitConfig.BASE_URL_PROPERTY)
        RetrofitProvider.reset()
    }

    @Test
    fun callReachesTheLocalServerAndItsErrorReachesTheHandler() {

        val context = RuntimeEnvironment.getApplication()
        val api = GreetingApi(context, DefaultConnectivityHandler.obtain(context, ConnectionBlockState.DO_NOT_BLOCK))

        // The property is set without a trailing slash, yet the derived parameters are expected to
        // carry one.
        assertEquals("http://127.0.0.1:${server.address.port}/", api.retrofitParams().baseUrl)
        assertTrue(api.connectivity().isNetworkAvailable(context))

        val ok = Result<Greeting>()
        ResponseHandler<Greeting>().handleResponse(api.getService().greet("ada").execute(), ok)

        assertEquals("hello ada", ok.value?.text)
        assertNull(ok.error)

        val failed = Result<Greeting>()
        ResponseHandler<Greeting>().dispatch(api.getService().greet("bob").execute(), failed)

        assertNull(failed.value)
        // The 404 reaches onError as an HttpException that keeps the status code, and onSuccess is
        // not called.
        assertEquals(404, (failed.error as HttpException).code())

        // A listed code counts as success, with the empty body it has.
        val listed = Result<Greeting>()
        ResponseHandler<Greeting>().handleResponse(api.getService().greet("bob").execute(), listed, suppressedCodes = listOf(404))

        assertNull(listed.error)
        // Retrofit leaves the body null for a non-2xx response, so the handler passes null even
        // though the server sent an error body.
        assertNull(listed.value)
    }

    @Test
    fun equalParametersShareOneRetrofit() {

        // Port 1 is never contacted; the parameters serve only as a lookup key.
        val params = RetrofitParams(1, "http://127.0.0.1:1/", "t", false, false)

        // copy() makes an equal but separate object, so getting the same instance from both calls
        // shows that lookup goes by equality and that obtain and provide return the same instance.
        assertTrue(RetrofitProvider.obtain(params) === RetrofitProvider.provide(params.copy()))
    }
}
