/*
 * Prepares the wallet at launch: makes BouncyCastle the first security provider, loads the main
 * account's mnemonic from private preferences or creates and saves one, passes it and any saved
 * rekey signer to the WalletViewModel, then shows the rekey dialog.
 */
package foundation.algorand.demo

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.algorand.algosdk.account.Account
import foundation.algorand.demo.settings.RekeyDialogFragment
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.security.Security

class MainActivity : AppCompatActivity() {
    private val wallet: WalletViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Conscrypt refuses algosdk's Ed25519 keys
        Security.removeProvider("BC")
        // Removal comes first because insertProviderAt leaves an already installed provider of the
        // same name where it is.
        Security.insertProviderAt(BouncyCastleProvider(), 1)

        val prefs = getSharedPreferences("ACCOUNT_SEEDS", MODE_PRIVATE)
        val mnemonic = prefs.getString("MAIN_ACCOUNT", null)
            ?: Account().toMnemonic().also { prefs.edit().putString("MAIN_ACCOUNT", it).apply() }
        wallet.account.value = Account(mnemonic)
        prefs.getString("SIGNER_ACCOUNT", null)?.let { wallet.setRekey(Account(it)) }

        if (savedInstanceState == null) RekeyDialogFragment().show(supportFragmentManager, RekeyDialogFragment.TAG)
    }
}
