package com.dalrovia.commons.net.retrofit

import com.dalrovia.commons.logging.Console
import okhttp3.logging.HttpLoggingInterceptor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Logger for HTTP requests and responses with request ID tracking.
 *
 * This logger formats and outputs HTTP traffic to [Console], including request IDs
 * and timing information when available.
 *
 * **Request ID Tracking:** Request IDs are extracted from `X-Request-ID` headers and
 * tracked per-thread, so they can be shown with the matching request and response logs.
 *
 * **Timing:** Response logs include elapsed time in milliseconds from request start
 * to response completion.
 */
class RetrofitLogger : HttpLoggingInterceptor.Logger {

    private data class RequestContext(
        val endpoint: String,
        val method: String,
        val timestamp: Long,
        var requestId: String? = null,
        val lines: MutableList<String> = mutableListOf()
    )

    /**
     * Both maps are keyed by the calling thread, so lines from calls logged on different threads
     * collect into separate contexts. A thread holds at most one open call.
     */
    private val requestContexts = ConcurrentHashMap<Thread, RequestContext>()
    private val requestIds = ConcurrentHashMap<Thread, String>()

    companion object {
        private const val TAG = "HTTP"
    }

    /**
     * Extracts request ID from HTTP headers.
     * Looks for X-Request-ID header in the log line.
     *
     * @param logMessage The log message to extract request ID from
     * @return The request ID if found, null otherwise
     */
    private fun extractRequestId(logMessage: String): String? {
        // Look for X-Request-ID header in the log message
        val requestIdPattern = Regex("X-Request-ID:\\s*([a-f0-9-]+)", RegexOption.IGNORE_CASE)
        // Group 1 holds only the hex-and-hyphen run after the colon. An ID with other characters
        // yields null, and no tag is shown.
        return requestIdPattern.find(logMessage)?.groupValues?.get(1)
    }

    override fun log(message: String) {
        val threadId = Thread.currentThread()

        // Check if this is a request ID header
        if (message.startsWith("X-Request-ID:", ignoreCase = true)) {
            // The header line comes after the "-->" start line, so the open context is updated
            // too. requestIds is what the log methods read.
            extractRequestId(message)?.let { reqId ->
                requestIds[threadId] = reqId
                // If we already have a context for this request, update it
                requestContexts[threadId]?.requestId = reqId
            }
        }

        // Route the line by its request / response marker
        when {
            // "--> END" also contains "-->", so it must be excluded here or it would open a new
            // context.
            message.contains("-->") && !message.contains("--> END") -> {
                // Start of request - create new context
                val parts = message.split(" ")
                if (parts.size >= 3) {
                    val method = parts[1]
                    val url = parts[2]
                    val context = RequestContext(
                        endpoint = url,
                        method = method,
                        timestamp = System.currentTimeMillis()
                    )
                    // Replaces any context still open on this thread, such as one whose response
                    // never reached "<-- END".
                    requestContexts[threadId] = context
                    context.lines.add(message)
                }
            }
            // Without an open context this marker is dropped, not printed.
            message.contains("--> END") -> {
                // End of request
                requestContexts[threadId]?.let { context ->
                    context.lines.add(message)
                    // The context stays open after the request is printed. Its lines are cleared
                    // so logResponse walks only the response lines.
                    logRequest(context, requestIds[threadId])
                    context.lines.clear()
                }
            }
            // A status line with no open context is printed unformatted right away.
            message.contains("<--") && !message.contains("<-- END") -> {
                // Start of response
                requestContexts[threadId]?.let { context ->
                    context.lines.add(message)
                }
                    ?: run {
                    // No context found, log as-is
                    Console.debug(message = "$TAG :: $message")
                }
            }
            // An end marker with no open context is dropped silently.
            message.contains("<-- END") -> {
                // End of response
                requestContexts[threadId]?.let { context ->
                    context.lines.add(message)
                    // Both entries are removed only here, so a call that never logs "<-- END"
                    // keeps its thread's entries until the next "-->" replaces the context.
                    logResponse(context, requestIds[threadId])
                    requestContexts.remove(threadId)
                    requestIds.remove(threadId)
                }
            }
            else -> {
                // Log line between request/response (headers, body, etc.)
                requestContexts[threadId]?.let { context ->
                    context.lines.add(message)
                } ?: run {
                    // No context found, log as-is
                    Console.debug(message = "$TAG :: $message")
                }
            }
        }
    }

    private fun logRequest(context: RequestContext, requestId: String?) {
        val requestIdTag = requestId?.let { " [req-id: $it]" } ?: ""
        // This is the time "--> END" is handled, not the time the context was created.
        val timestamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())

        buildString {
            appendLine()
            appendLine("╔═════════════════════════════════════════════════════════════════════════════════")
            appendLine("║ 🔵 REQUEST$requestIdTag")
            appendLine("╠═════════════════════════════════════════════════════════════════════════════════")
            appendLine("║ ${context.method} ${context.endpoint}")
            appendLine("║ Time: $timestamp")
            appendLine("╠═════════════════════════════════════════════════════════════════════════════════")

            // Process headers and body
            val bodyLines = StringBuilder()
            var inBody = false

            context.lines.forEach { logLine ->
                when {
                    logLine.contains("-->") || logLine.contains("--> END") -> {
                        // Skip the request start and end markers
                    }
                    // Any line containing "{" or "[" starts the body, and inBody never resets.
                    // Every later line goes to the body, even header-like ones.
                    logLine.trim().contains("{") || logLine.trim().contains("[") -> {
                        // Start of body
                        inBody = true
                        bodyLines.appendLine(logLine)
                    }
                    // Checked before the header branches, so once the body starts no header is
                    // highlighted.
                    inBody -> {
                        // Body content
                        bodyLines.appendLine(logLine)
                    }
                    logLine.startsWith("Authorization:", ignoreCase = true) -> {
                        // Highlight Authorization header, masking its credentials
                        val masked = logLine.replace(Regex("Bearer [^ ]+", RegexOption.IGNORE_CASE), "Bearer ***")
                        // A Bearer token becomes "Bearer ***". Any other value is replaced whole,
                        // so "Authorization: Basic abc" prints as "Authorization: ***".
                        appendLine("║ 🔑 ${if (masked == logLine) logLine.substringBefore(':') + ": ***" else masked}")
                    }
                    logLine.startsWith("X-Request-ID:", ignoreCase = true) -> {
                        // Highlight Request ID
                        appendLine("║ 🆔 $logLine")
                    }
                    logLine.startsWith("Content-Type:", ignoreCase = true) -> {
                        // Highlight Content-Type
                        appendLine("║ 📄 $logLine")
                    }
                    else -> {
                        // Other headers
                        appendLine("║ $logLine")
                    }
                }
            }

            // Add body if present
            if (bodyLines.isNotEmpty()) {
                appendLine("║")
                appendLine("║ 📦 REQUEST BODY:")
                append(bodyLines.toString())
            }

            appendLine("╚═════════════════════════════════════════════════════════════════════════════════")
        }.let { output ->
            Console.debug(message = "$TAG :: $output")
        }
    }

    private fun logResponse(context: RequestContext, requestId: String?) {
        val requestIdTag = requestId?.let { " [req-id: $it]" } ?: ""
        val endTimeMillis = System.currentTimeMillis()
        // Measured from the "-->" line to the "<-- END" line. A context created at 1000 and ended
        // at 1250 shows 250 ms.
        val elapsedTime = endTimeMillis - context.timestamp
        val timestamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())

        // Extract status code from first response line
        val statusLine = context.lines.firstOrNull { it.contains("<--") && !it.contains("<-- END") }
        val statusParts = statusLine?.split(" ") ?: emptyList()
        // With no status line, the code shows "???" and the text is empty.
        val statusCode = statusParts.getOrNull(1) ?: "???"
        val statusText = statusParts.getOrNull(2) ?: ""

        buildString {
            appendLine()
            appendLine("╔═════════════════════════════════════════════════════════════════════════════════")
            appendLine("║ 🟢 RESPONSE (${elapsedTime} ms)$requestIdTag")
            appendLine("╠═════════════════════════════════════════════════════════════════════════════════")
            appendLine("║ Status: $statusCode $statusText")
            appendLine("║ ${context.method} ${context.endpoint}")
            appendLine("║ Time: $timestamp")
            appendLine("╠═════════════════════════════════════════════════════════════════════════════════")

            // Process headers and body
            val bodyLines = StringBuilder()
            var inBody = false

            context.lines.forEach { logLine ->
                when {
                    logLine.contains("<--") && !logLine.contains("<-- END") -> {
                        // Skip the status line itself (already displayed)
                    }
                    logLine.contains("<-- END") -> {
                        // Skip the end marker
                    }
                    logLine.trim().contains("{") || logLine.trim().contains("[") -> {
                        // Start of body
                        inBody = true
                        bodyLines.appendLine(logLine)
                    }
                    inBody -> {
                        // Body content
                        bodyLines.appendLine(logLine)
                    }
                    logLine.startsWith("Content-Type:", ignoreCase = true) -> {
                        // Highlight Content-Type
                        appendLine("║ 📄 $logLine")
                    }
                    else -> {
                        // Other headers
                        appendLine("║ $logLine")
                    }
                }
            }

            // Add body if present
            if (bodyLines.isNotEmpty()) {
                appendLine("║")
                appendLine("║ 📦 RESPONSE BODY:")
                append(bodyLines.toString())
            }

            appendLine("╚═════════════════════════════════════════════════════════════════════════════════")
        }.let { output ->
            Console.debug(message = "$TAG :: $output")
        }
    }
}
