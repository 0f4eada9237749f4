// Stand-in for an Algorand node (algod): takes a transaction signed by the sender's authorizing address.
package foundation.algorand.demo

import com.algorand.algosdk.crypto.Address
import com.algorand.algosdk.transaction.SignedTransaction
import com.algorand.algosdk.util.Encoder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.Signature

class AlgodStandIn {
    private val authAddresses = mutableMapOf<String, Address>()
    private val server = HttpServer.create(InetSocketAddress("localhost", WalletViewModel.ALGOD_PORT), 0)

    fun authAddress(address: Address) = authAddresses[address.toString()] ?: address

    init {
        server.createContext("/v2/transactions/params") {
            it.reply(200, """{"fee":0,"genesis-id":"standin","genesis-hash":"${"A".repeat(43)}=","last-round":1}""")
        }
        server.createContext("/v2/transactions") {
            try {
                val stx = Encoder.decodeFromMsgPack(it.requestBody.readBytes(), SignedTransaction::class.java)
                val tx = stx.tx
                val signer = if (stx.authAddr == Address()) tx.sender else stx.authAddr
                check(signer == authAddress(tx.sender)) { "should have been authorized by ${authAddress(tx.sender)}" }
                val verifier = Signature.getInstance("Ed25519").apply { initVerify(signer.toVerifyKey()) }
                verifier.update(tx.bytesToSign())
                check(verifier.verify(stx.sig.bytes)) { "invalid signature" }
                // a rekey to the sender itself clears it
                if (tx.rekeyTo != Address()) authAddresses[tx.sender.toString()] = tx.rekeyTo
                it.reply(200, """{"txId":"${tx.txID()}"}""")
            } catch (e: Exception) {
                it.reply(400, """{"message":"${e.message}"}""")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun HttpExchange.reply(code: Int, json: String) {
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, 0)
        responseBody.use { it.write(json.toByteArray()) }
    }
}
