/*
 * Runs a dialog that changes which key signs for the wallet's account, sharing the activity's
 * WalletViewModel. Each of the three buttons ends up calling the local submitRekey function with
 * the account whose address becomes the new signer. That function sends the rekey transaction,
 * signed by the current signer, in the fragment's lifecycleScope. Only after the transaction call
 * returns does it update the stored signer mnemonic and the view model, then close the dialog. If
 * anything fails, the dialog stays open with the error shown and the buttons enabled again.
 */
package foundation.algorand.demo.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.algorand.algosdk.account.Account
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import foundation.algorand.demo.R
import foundation.algorand.demo.WalletViewModel
import kotlinx.coroutines.launch

/**
 * Dialog for rekeying an account. Supports:
 * - Importing an existing signer (enter a mnemonic)
 * - Generating a new signer (auto-generate mnemonic to backup)
 * - Removing a rekey (rekey back to main address)
 */
class RekeyDialogFragment : DialogFragment() {
    /**
     * Scoped to the host activity, so the dialog reads and updates the same wallet state as the
     * screen that opened it.
     */
    private val wallet: WalletViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_rekey_dialog, container, false)
        val mnemonicInput = v.findViewById<TextInputEditText>(R.id.mnemonicInput)
        val btnExisting = v.findViewById<MaterialButton>(R.id.btnRekeyExisting)
        val btnGenerate = v.findViewById<MaterialButton>(R.id.btnRekeyGenerate)
        val btnRemove = v.findViewById<MaterialButton>(R.id.btnRemoveRekey)
        val progress = v.findViewById<ProgressBar>(R.id.rekeyProgress)
        val errorText = v.findViewById<TextView>(R.id.rekeyError)

        // Show remove button only if currently rekeyed
        if (wallet.isRekeyed) {
            btnRemove.visibility = View.VISIBLE
        }

        // Clears any earlier error on each call and disables all three buttons while a request
        // runs, so a second rekey cannot start in parallel.
        fun setLoading(loading: Boolean) {
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            errorText.visibility = View.GONE
            btnExisting.isEnabled = !loading
            btnGenerate.isEnabled = !loading
            btnRemove.isEnabled = !loading
        }

        // With isRemoval set, the stored signer mnemonic is deleted instead of saved, and the
        // rekey is cleared in the view model.
        fun submitRekey(newSigner: Account, isRemoval: Boolean = false) {
            setLoading(true)
            lifecycleScope.launch {
                try {
                    // A null account throws here, inside the try, so it shows up as the error
                    // text.
                    val account = wallet.account.value!!
                    val signer = wallet.signer
                    // The transaction is signed by the current signer and points the account at
                    // newSigner's address. The steps below run only if this call returns without
                    // throwing, so a failed rekey leaves the stored mnemonic unchanged.
                    val txId = wallet.rekeyAccount(account, newSigner.address, signer)

                    // Persist or remove the signer mnemonic
                    val prefs = requireContext().getSharedPreferences(SHARED_PREFERENCE_SEED_FILE, Context.MODE_PRIVATE)
                    if (isRemoval) {
                        prefs.edit().remove("SIGNER_ACCOUNT").apply()
                        wallet.clearRekey()
                        Toast.makeText(
                            requireContext(),
                            "Rekey removed (txn: ${txId.take(8)}...)",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        prefs.edit().putString("SIGNER_ACCOUNT", newSigner.toMnemonic()).apply()
                        wallet.setRekey(newSigner)
                        Toast.makeText(
                            requireContext(),
                            "Rekeyed to ${newSigner.address.toString().take(8)}... (txn: ${txId.take(8)}...)",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    dismiss()
                } catch (e: Exception) {
                    // Re-enables the buttons so the user can retry; the dialog stays open.
                    setLoading(false)
                    errorText.text = e.message ?: "Rekey failed"
                    errorText.visibility = View.VISIBLE
                } finally {
                    // Runs on success as well, before the dialog's view is gone.
                    progress.visibility = View.GONE
                }
            }
        }

        btnExisting.setOnClickListener {
            // A null or whitespace-only field becomes the empty string and is rejected below.
            val mnemonic = mnemonicInput.text?.toString()?.trim() ?: ""
            if (mnemonic.isEmpty()) {
                errorText.text = "Please enter a 25-word mnemonic"
                errorText.visibility = View.VISIBLE
                return@setOnClickListener
            }
            val signer = try {
                // Account(mnemonic) throws on an invalid phrase, and that message is shown instead
                // of submitting.
                Account(mnemonic)
            } catch (e: Exception) {
                errorText.text = "Invalid mnemonic: ${e.message}"
                errorText.visibility = View.VISIBLE
                return@setOnClickListener
            }
            submitRekey(signer)
        }

        btnGenerate.setOnClickListener {
            // A fresh random key pair, kept only in memory until the user confirms the backup.
            val signer = Account()
            val address = signer.address
            val mnemonic = signer.toMnemonic()

            AlertDialog.Builder(requireContext())
                .setTitle("Back Up Your Mnemonic")
                .setMessage("New signer address:\n$address\n\nMnemonic (save this!):\n$mnemonic")
                .setPositiveButton("I've saved it") { _, _ -> submitRekey(signer) }
                .setNegativeButton("Cancel", null)
                .show()
        }

        btnRemove.setOnClickListener {
            // Rekey back to the main account's own address
            val mainAccount = wallet.account.value!!
            // Passing the main account makes the rekey target its own address, which restores its
            // original key as signer.
            submitRekey(mainAccount, true)
        }

        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Hides the platform title bar, because the layout supplies its own content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    companion object {
        const val TAG = "RekeyDialogFragment"
        /**
         * SharedPreferences file where the signer mnemonic is kept under the SIGNER_ACCOUNT key.
         */
        private const val SHARED_PREFERENCE_SEED_FILE = "ACCOUNT_SEEDS"
    }
}
