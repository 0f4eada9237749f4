/*
 * Drives the rekey dialog that MainActivity opens, under Robolectric, against the HTTP node in
 * AlgodStandIn, then checks the node's recorded auth address and the saved preferences. Each test
 * calls start to build a fresh activity, which reads the seeds saved so far, and takes the
 * dialog's view from the first fragment. Button presses go through click, which waits for the
 * background request to finish before any assertion runs.
 */
package foundation.algorand.demo

import android.app.AlertDialog.BUTTON_POSITIVE
import android.view.View
import android.widget.TextView
import com.algorand.algosdk.account.Account
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class RekeyTest {
    private val prefs = getApplication().getSharedPreferences("ACCOUNT_SEEDS", 0)
    private val main get() = Account(prefs.getString("MAIN_ACCOUNT", null)).address
    private lateinit var dialog: View

    private fun start() {
        // setup runs onCreate through resume, so the dialog shown in onCreate is already at
        // fragments[0].
        dialog = buildActivity(MainActivity::class.java).setup().get().supportFragmentManager.fragments[0].requireView()
    }

    private fun view(id: Int) = dialog.findViewById<TextView>(id)

    // Clicks, then idles the main looper until the rekey's IO work is done
    private fun click(button: View) {
        button.performClick()
        // At most 500 rounds of about 10 ms each, so a request that never ends stops the wait
        // after roughly five seconds and the assertions run anyway.
        repeat(500) {
            idleMainLooper()
            if (!dialog.findViewById<View>(R.id.rekeyProgress).isShown) return
            Thread.sleep(10)
        }
    }

    private fun rekeyTo(mnemonic: String) {
        view(R.id.mnemonicInput).text = mnemonic
        click(view(R.id.btnRekeyExisting))
    }

    @Test
    fun rekeysToExistingSigner() {
        start()
        assertFalse(view(R.id.btnRemoveRekey).isShown)
        val signer = Account()
        rekeyTo(signer.toMnemonic())
        assertEquals(signer.address, algod.authAddress(main))
    }

    @Test
    fun generatesNewSigner() {
        start()
        click(view(R.id.btnRekeyGenerate))
        val backup = getLatestAlertDialog()
        click(backup.getButton(BUTTON_POSITIVE))
        val signer = Account(prefs.getString("SIGNER_ACCOUNT", null))
        assertEquals(signer.address, algod.authAddress(main))
        assertTrue(shadowOf(backup).message.contains(signer.toMnemonic()))
    }

    @Test
    fun removesRekey() {
        start()
        rekeyTo(Account().toMnemonic())
        // A second start reloads the saved signer, so the dialog now offers removal.
        start()
        assertTrue(view(R.id.btnRemoveRekey).isShown)
        click(view(R.id.btnRemoveRekey))
        assertEquals(main, algod.authAddress(main))
        assertFalse(prefs.contains("SIGNER_ACCOUNT"))
    }

    @Test
    fun errorsLeaveTheWalletAsItWas() {
        // A random signer is saved without any rekey on the node, so the node still expects the
        // main account and rejects the removal.
        prefs.edit().putString("SIGNER_ACCOUNT", Account().toMnemonic()).commit()
        start()
        click(view(R.id.btnRemoveRekey))
        assertTrue(view(R.id.rekeyError).text.contains("signed by $main"))
        assertTrue(prefs.contains("SIGNER_ACCOUNT") && dialog.isAttachedToWindow)
        rekeyTo("not a mnemonic")
        assertTrue(view(R.id.rekeyError).text.startsWith("Invalid mnemonic: "))
    }

    companion object {
        private val algod = AlgodStandIn()
    }
}
