// Stand-in for an Algorand node (algod): takes what the sender's authorizing address signs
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

    fun authAddress(address: Address) = authAddresses[address.toString()] ?: address

    init {
        val server = HttpServer.create(InetSocketAddress("localhost", 4001), 0)
        server.createContext("/v2/transactions/params") {
            it.reply(200, """{"fee":0,"genesis-id":"standin","genesis-hash":"${"A".repeat(43)}=","last-round":1}""")
        }
        server.createContext("/v2/transactions") {
            try {
                // This stub checks only one Ed25519 signature against the auth address; real algod
                // also rejects transactions over fees, balance, validity rounds, genesis hash and
                // duplicates.
                val stx = Encoder.decodeFromMsgPack(it.requestBody.readBytes(), SignedTransaction::class.java)
                val tx = stx.tx
                val signer = if (stx.authAddr == Address()) tx.sender else stx.authAddr
                check(signer == authAddress(tx.sender)) { "must be signed by ${authAddress(tx.sender)}" }
                val verifier = Signature.getInstance("Ed25519").apply { initVerify(signer.toVerifyKey()) }
                check(verifier.run { update(tx.bytesToSign()); verify(stx.sig.bytes) }) { "invalid signature" }
                if (tx.rekeyTo != Address()) authAddresses[tx.sender.toString()] = tx.rekeyTo
                it.reply(200, """{"txId":"${tx.txID()}"}""")
            } catch (e: Exception) {
                it.reply(400, """{"message":"${e.message}"}""")
            }
        }
        server.start()
    }

    private fun HttpExchange.reply(code: Int, json: String) {
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, 0)
        responseBody.use { it.write(json.toByteArray()) }
    }
}
