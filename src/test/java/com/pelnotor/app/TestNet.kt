package com.pelnotor.app

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * The network of the tests: a local https server that the JVM's proxy settings point at. It
 * tunnels CONNECT, so the app keeps its own https URLs (portal.example), and it answers with
 * [handler]. The test certificate is trusted through javax.net.ssl.trustStore, set before the
 * app's OkHttp client is first built.
 */
object TestNet {
    val requests = LinkedBlockingQueue<RecordedRequest>()
    @Volatile var handler: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }

    private val server: MockWebServer by lazy {
        // One certificate for the whole JVM, kept in a property so that every sandbox shares it.
        val pem = System.getProperty("test.cert.pem") ?: HeldCertificate.Builder()
            .addSubjectAlternativeName("portal.example").addSubjectAlternativeName("localhost")
            .build().let { it.certificatePem() + it.privateKeyPkcs8Pem() }
            .also { System.setProperty("test.cert.pem", it) }
        val cert = HeldCertificate.decode(pem)
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("test", cert.certificate) }
            val file = File.createTempFile("test-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { ks.store(it, "secret".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "secret")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
            dispatcher = object : Dispatcher() {
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                    // The app's own config load at each start is no request of the test's.
                    if (request.path != "/app-config.json") requests.add(request)
                    return handler(request)
                }
            }
            start(InetAddress.getLoopbackAddress(), 0)
            System.setProperty("https.proxyHost", hostName)
            System.setProperty("https.proxyPort", port.toString())
        }
    }

    /** Starts the server (once) and answers every request with [answer] from now on. */
    fun serve(answer: (RecordedRequest) -> MockResponse) {
        server
        requests.clear()
        handler = answer
    }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
}
