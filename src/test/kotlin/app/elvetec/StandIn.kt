/*
 * Runs stubs/server/standin.py as one python3 process shared by every test in the JVM, on port
 * 443, with certificates and work files under target/standin. Tests choose what it serves by
 * rewriting state.json through state(), so a later start() only replaces the state.
 */
package app.elvetec

import java.io.File
import java.io.IOException
import java.net.Socket

/** Starts stubs/server/standin.py on port 443 once per test JVM; tests set who is live through its state file. */
object StandIn {
    private val dir = File("target/standin").absoluteFile
    private val stateFile = File(dir, "state.json")
    private var proc: Process? = null

    fun start(stateJson: String = "{}") {
        state(stateJson)
        if (proc?.isAlive == true) return
        proc = ProcessBuilder(
            "python3", "stubs/server/standin.py", "--port", "443", "--state", stateFile.path,
            "--certs", dir.path, "--work", File(dir, "work").path,
        ).redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc?.destroy(); proc?.waitFor() })
        // Tries a TCP connect up to 150 times at 100 ms intervals, about 15 s in all, before
        // failing with the server log.
        repeat(150) {
            try { Socket("127.0.0.1", 443).close(); return } catch (_: IOException) { Thread.sleep(100) }
        }
        error("stand-in server did not start: " + File(dir, "server.log").readText())
    }

    fun state(json: String) = stateFile.writeText(json)
}
