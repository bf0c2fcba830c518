// Stand-in for the site server, which is outside this machine: serves the files under
// stubs/site (lhl/app/version.json and the update file it names) over HTTPS on localhost, with a
// certificate made at start that this JVM's HttpsURLConnection then trusts. The app reaches it
// through its saved site host, set to the value of `host`.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.File
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection

class SiteServer(private val root: File = File("stubs/site")) {
    val server = MockWebServer()

    /** "localhost:port": the site host the app saves to reach this server. */
    val host: String get() = "localhost:${server.port}"

    fun start(): SiteServer {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val file = File(root, request.requestUrl!!.encodedPath.removePrefix("/"))
                if (!file.isFile) {
                    return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(Buffer().write(file.readBytes()))
            }
        }
        server.start(InetAddress.getByName("localhost"), 0)
        return this
    }

    fun shutdown() = server.shutdown()
}
