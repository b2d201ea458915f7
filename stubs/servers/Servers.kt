// Stand-in for the app's servers on the internet (the catalog, the file hosts and the services, which we can't
// have): one HTTPS server on this machine's port 443 answers every host of stubs/hosts, which the
// JVM resolves to this machine (-Djdk.net.hosts.file in the pom). Tests and the start call start().
// It also puts the other players' copy of the game in target/stubs/players, the engine stand-in's
// torrent swarm (FIVESTAR_SWARM in the pom), and starts GameFileServer on it.
package site.alrevo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object Servers {
    @JvmField val started: AtomicBoolean = shared(Servers::class.java, "started") { AtomicBoolean() }

    /**
     * Starts the servers once per JVM, with the archive from src/main/assets/manifest.json in
     * place under the catalog's names (FileHost.files "tzPNTqNb" and "game.zip"), and the
     * other players' copy of the game in target/stubs/players, served by GameFileServer, and the official
     * patch the catalog offers ("extra-content.zip").
     */
    fun start() = synchronized(started) {
        if (started.get()) return
        val pass = "changeit".toCharArray()
        val hosts = File(System.getProperty("jdk.net.hosts.file"))
        val store = File("target/stubs/servers.p12")
        // One self-signed certificate for every host name, made by keytool when the hosts change.
        if (store.lastModified() < hosts.lastModified()) {
            store.parentFile.mkdirs()
            store.delete()
            val names = hosts.readLines().filter { !it.startsWith("#") }.flatMap { it.trim().split(Regex("\\s+")).drop(1) }
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
                "-storepass", String(pass), "-alias", "servers", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=stand-in servers",
                "-ext", "SAN=" + names.joinToString(",") { "dns:$it" }).inheritIO().start().waitFor()
        }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        }
        // The app's own HttpsURLConnection trusts that certificate (and only it).
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        GameArchive.make(File("src/main/assets/manifest.json"), File("target/stubs/game.zip")).single().let {
            FileHost.files["tzPNTqNb"] = it
            FileHost.files["game.zip"] = it
        }
        GameFileServer.start(GameArchive.copy(File("src/main/assets/manifest.json"), File("target/stubs/players")))
        FileHost.files["extra-content.zip"] = PatchArchive.make(File("target/stubs/extra-content.zip"))
        ServicesServer.defaults()
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                exchange.use {
                    when (host(it)) {
                        "catalog.example" -> CatalogServer.handle(it)
                        "portal.example", "updates.example", "logs.example" -> ServicesServer.handle(it)
                        else -> FileHost.handle(it)
                    }
                }
            }
            start()
        }
        started.set(true)
    }

    fun host(exchange: HttpExchange): String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')

    /**
     * Robolectric loads these classes again in each sandbox, and plain tests use the system class
     * loader's copy: every copy takes the value of [field] from that copy, so the JVM has one state.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> shared(owner: Class<*>, field: String, make: () -> T): T {
        val home = ClassLoader.getSystemClassLoader().loadClass(owner.name)
        return if (home === owner) make() else home.getField(field).get(null) as T
    }
}
