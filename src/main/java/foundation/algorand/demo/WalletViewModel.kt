/*
 * Holds the main account and an optional rekey signer, and sends rekey transactions to an algod
 * node on the IO dispatcher. rekeyAccount uses the node's suggested parameters to build a
 * zero-amount payment from the account to itself with rekeyTo set. It signs that with the given
 * signer and returns the submitted transaction id.
 */
package foundation.algorand.demo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.algorand.algosdk.account.Account
import com.algorand.algosdk.crypto.Address
import com.algorand.algosdk.transaction.Transaction
import com.algorand.algosdk.util.Encoder
import com.algorand.algosdk.v2.client.common.AlgodClient
import com.algorand.algosdk.v2.client.common.Response
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WalletViewModel : ViewModel() {
    val account = MutableLiveData<Account>()
    private var rekeyedSigner: Account? = null
    private val algod = AlgodClient("http://localhost", 4001, "a".repeat(64)) // LocalNet's algod on this machine

    /**
     * The key that must sign for the main account; throws until account holds a value.
     */
    val signer get() = rekeyedSigner ?: account.value!!
    val isRekeyed get() = rekeyedSigner != null
    fun setRekey(newSigner: Account) { rekeyedSigner = newSigner }
    fun clearRekey() { rekeyedSigner = null }

    suspend fun rekeyAccount(account: Account, newAuthAddress: Address, signer: Account) = withContext(Dispatchers.IO) {
        val txn = Transaction.PaymentTransactionBuilder().sender(account.address).receiver(account.address).amount(0)
            .rekey(newAuthAddress).suggestedParams(algod.TransactionParams().execute().bodyOrThrow()).build()
        algod.RawTransaction().rawtxn(Encoder.encodeToMsgPack(signer.signTransaction(txn))).execute().bodyOrThrow().txId
    }

    /**
     * Any unsuccessful response, from either request, becomes an exception carrying the node's
     * message.
     */
    private fun <T> Response<T>.bodyOrThrow(): T = if (isSuccessful) body() else throw Exception(message())
}
