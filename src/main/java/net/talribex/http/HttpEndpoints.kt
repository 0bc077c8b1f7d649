/*
 * Builds a latency-ordered pool of HTTP endpoints the first time it is asked, from string sources
 * that default to a resource array. Each source is read in a background task, which schedules one
 * more task per listed address. Each address becomes an HttpEndpoint that times itself on
 * construction. When checkReachable is set, an endpoint is kept only if it answers 2xx. Scheduled
 * and completed counters are compared through hasPending in AsyncExecutor.awaitWhile after each
 * source is scheduled. With keepGoing false, the search stops once one endpoint has been added.
 */
package net.talribex.http

import app.address.EndpointPool
import android.content.Context
import app.collect.ContextSource
import app.collect.ItemSource
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import commons.R
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class HttpEndpoints(

    private val ctx: Context,
    private val checkReachable: Boolean = true,

    private val sources: List<ItemSource<String>> = listOf(
        ContextSource(ctx, R.array.http_endpoints)
    ),

    private val keepGoing: Boolean = true,

    ) : EndpointPool<HttpEndpoint> {

    /**
     * The head is the endpoint with the lowest measured latency, and callers receive this same
     * queue.
     */
    private val endpoints = PriorityQueue<HttpEndpoint>(HttpEndpoint.BY_LATENCY)

    override fun clear() {

        endpoints.clear()
    }

    /**
     * A search runs only while the pool is empty, so later calls return the filled queue until
     * clear(). If nothing was added, the next call searches again.
     */
    override fun fetchEndpoints(): PriorityQueue<HttpEndpoint> {

        if (endpoints.isEmpty()) {

            val completed = AtomicInteger()
            val scheduled = AtomicInteger()
            val searching = AtomicBoolean()

            searching.set(true)

            run breaking@{

                sources.forEach {

                    if (searching.get()) {

                        // The count rises before the task is handed off, so hasPending cannot
                        // report done while this source's task is still waiting to run.
                        scheduled.incrementAndGet()

                        AsyncExecutor.execute(

                            onError = { err ->

                                onResolveError(completed, err)
                            },

                            toExecute = {

                                probeSources(it, completed, scheduled, searching, this)
                            }
                        )

                        AsyncExecutor.awaitWhile { hasPending(scheduled, completed) }

                    } else {

                        // This leaves the labelled run block, which skips all remaining sources
                        // once searching is off.
                        return@breaking
                    }
                }
            }
        }

        return endpoints
    }

    companion object {

        private fun onResolveError(completed: AtomicInteger, err: Throwable) {

            Console.error(err)
            completed.incrementAndGet()
        }

        private fun addEndpoint(

            h: HttpEndpoints, searching: AtomicBoolean, endpoint: HttpEndpoint
        ) {

            if (!h.endpoints.contains(endpoint)) {

                h.endpoints.add(endpoint)
            }

            // The flag drops as soon as the pool holds an endpoint. Probes that start later then
            // skip construction, and no further sources are scheduled.
            if (!h.keepGoing) {

                searching.set(h.endpoints.isEmpty())
            }
        }

        private fun onProbeError(completed: AtomicInteger, err: Throwable) {

            Console.error(err)
            completed.incrementAndGet()
        }

        private fun probeEndpoint(

            searching: AtomicBoolean,
            h: HttpEndpoints,
            endpoint: String,
            completed: AtomicInteger,
        ) {

            if (searching.get()) {

                try {

                    val obj = HttpEndpoint(h.ctx, endpoint.trim())

                    if (h.checkReachable) {

                        if (obj.checkHttp(h.ctx)) {

                            addEndpoint(h, searching, obj)
                        }

                    } else {

                        addEndpoint(h, searching, obj)
                    }

                } catch (ex: IllegalArgumentException) {

                    Console.error(ex)
                }
            }

            // Completion is counted whether the address was probed, skipped, or rejected with
            // IllegalArgumentException, so every scheduled probe is matched.
            completed.incrementAndGet()
        }

        private fun probeSources(

            source: ItemSource<String>,

            completed: AtomicInteger,
            scheduled: AtomicInteger,
            searching: AtomicBoolean,

            h: HttpEndpoints,

            ) {

            val eps = source.getItems()

            if (eps.isNotEmpty()) {

                eps.forEach { endpoint ->

                    scheduled.incrementAndGet()

                    AsyncExecutor.execute(

                        onError = { err ->

                            onProbeError(completed, err)
                        },

                        toExecute = {

                            probeEndpoint(searching, h, endpoint, completed)
                        }
                    )
                }
            }

            // This counts the source task itself, matching the increment made in fetchEndpoints
            // before it was scheduled.
            completed.incrementAndGet()
        }

        /**
         * For one source with two addresses, scheduled goes 1 then 3. Completed reaches 3 only
         * after the source task and both probes finish, and the result then becomes false.
         */
        private fun hasPending(scheduled: AtomicInteger, completed: AtomicInteger): Boolean {

            return scheduled.get() != completed.get()
        }
    }
}
