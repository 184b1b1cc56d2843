/*
 * Sends JSON requests to the school service over HttpURLConnection and attaches the current
 * session's access token and tenant code as headers. saveSession stores a session through the
 * LearnerStore and then makes it current, so every later openConnection call uses it.
 * executeRequest opens the connection and writes an optional UTF-8 JSON body. It then reads the
 * success or error stream, parses it, and turns any non-2xx status into an ApiException. request
 * narrows that result to a JSONObject, and the connection is disconnected in every case.
 */
package app.learner.ui

import app.learner.LearnerStore
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * The LearnerStore given here provides the starting session and receives every session passed to
 * saveSession.
 */
class ApiClient(@JvmField val storage: LearnerStore) {
    // Session loaded from the store at construction and replaced by saveSession;
    // every request reads the current value.
    @JvmField @Volatile var session: JSONObject? = storage.readSession()

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The store is written before the field is set. If writeSession throws any of the declared IO,
     * key store or cipher exceptions, the in-memory session keeps its old value.
     */
    fun saveSession(value: JSONObject) {
        storage.writeSession(value)
        session = value
    }

    fun openConnection(path: String): HttpURLConnection {
        // Only relative API routes are accepted; absolute and protocol-relative ("//host") paths are rejected.
        require(path.startsWith("/") && !path.startsWith("//"))

        // The path is appended to the base as-is, e.g. "/courses" becomes ".../api/courses". The
        // setting schoolos.api.base (read on every request) points the app at another school service.
        val connection = URL(System.getProperty("schoolos.api.base", API_BASE) + path).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx reply reaches executeRequest as a non-2xx code and
        // ends in ApiException.
        connection.instanceFollowRedirects = false
        // Timeouts are in milliseconds: 15 seconds to connect and 20 seconds between reads.
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        // optString returns an empty string for a missing key, and takeIf drops it, so the header
        // is sent only for a non-empty token. The tenant code below follows the same rule.
        session?.optString("accessToken")?.takeIf(String::isNotEmpty)?.let {
            connection.setRequestProperty("Authorization", "Bearer $it")
        }
        session?.optJSONObject("tenant")?.optString("code")?.takeIf(String::isNotEmpty)?.let {
            connection.setRequestProperty("X-School-Code", it)
        }
        return connection
    }

    @JvmOverloads
    fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        return executeRequest(path, method, body) as JSONObject
    }

    fun executeRequest(path: String, method: String, body: JSONObject?): Any {
                val connection = openConnection(path)
                try {
                    connection.requestMethod = method
                    if (body != null) {
                        // doOutput has to be set before outputStream is opened. The body is
                        // serialized once and sent as UTF-8 bytes.
                        connection.doOutput = true
                        connection.outputStream.use { output ->
                            output.write(body.toString().toByteArray(Charsets.UTF_8))
                        }
                    }
                    // Reading responseCode performs the exchange. A status from 200 to 299 selects
                    // inputStream and any other status selects errorStream.
                    val code = connection.responseCode
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    // errorStream can be null when the server sends no body, and a null stream
                    // becomes "{}". For example, a 204 with an empty body gives "{}" here.
                    val rawBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
                    // JSONTokener handles both object and array roots; fall back to an empty object
                    // when the body is not valid JSON.
                    val parsed: Any = try {
                        JSONTokener(rawBody).nextValue()
                    } catch (e: Exception) {
                        JSONObject()
                    }
                    if (code !in 200..299) {
                        // If the error body was an array, messageObject is null. If the body was
                        // not JSON, the fallback object is empty. Either way the exception carries
                        // an empty code and the default message.
                        val messageObject = parsed as? JSONObject
                        // Non-2xx responses raise the server's error code and message.
                        throw ApiException(
                            code,
                            messageObject?.optString("code").orEmpty(),
                            messageObject?.opt("message")?.toString()
                                ?: "The school service is unavailable. Please try again.",
                        )
                    }
                    return parsed
                } finally {
                    // Runs on every path, including when ApiException is thrown, so each call
                    // releases its connection.
                    connection.disconnect()
                }
            }

    companion object {
        private const val API_BASE = "https://api.school-service.example/api"
    }
}
