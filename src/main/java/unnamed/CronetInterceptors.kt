/*
 * Adds a Cronet-backed interceptor when the provider supplies an engine; with a null engine the
 * builder comes back unchanged.
 */
@file:JvmName("CronetInterceptors")

package unnamed

import app.cronet.CronetEngineProvider
import com.google.net.cronet.okhttptransport.CronetInterceptor
import okhttp3.OkHttpClient

@Suppress("unused")
fun OkHttpClient.Builder.addCronet(): OkHttpClient.Builder {

    var result: OkHttpClient.Builder = this

    val instance = CronetEngineProvider.supply()

    if (instance != null) {

        val build = CronetInterceptor.newBuilder(instance).build()

        result = addInterceptor(build)
    }

    return result
}
