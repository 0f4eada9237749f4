package foundation.algorand.demo

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.algorand.algosdk.account.Account
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

@RunWith(RobolectricTestRunner::class)
class RekeyTest {
    private val algod = AlgodStandIn()
    private val prefs = getApplication().getSharedPreferences("ACCOUNT_SEEDS", 0)
    private val main get() = Account(prefs.getString("MAIN_ACCOUNT", null)).address
    private val signer get() = Account(prefs.getString("SIGNER_ACCOUNT", null))
    private lateinit var dialog: View

    @After
    fun stop() = algod.stop()

    private fun start() {
        dialog = buildActivity(MainActivity::class.java).setup().get().supportFragmentManager.fragments[0].requireView()
    }

    private fun view(id: Int) = dialog.findViewById<TextView>(id)

    // Clicks, then runs the main looper until the rekey's IO work is done
    private fun click(button: View) {
        button.performClick()
        repeat(500) {
            shadowOf(getMainLooper()).idle()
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
        val mnemonic = Account().toMnemonic()
        rekeyTo(mnemonic)
        assertEquals(mnemonic, signer.toMnemonic())
        assertEquals(signer.address, algod.authAddress(main))
        assertTrue(getTextOfLatestToast().startsWith("Rekeyed to") && !dialog.isAttachedToWindow)
    }

    @Test
    fun generatesNewSigner() {
        start()
        click(view(R.id.btnRekeyGenerate))
        click(getLatestAlertDialog().getButton(BUTTON_NEGATIVE))
        assertFalse(prefs.contains("SIGNER_ACCOUNT"))
        click(view(R.id.btnRekeyGenerate))
        val backup = getLatestAlertDialog()
        click(backup.getButton(BUTTON_POSITIVE))
        assertEquals(signer.address, algod.authAddress(main))
        assertTrue(shadowOf(backup).message.contains(signer.toMnemonic()))
    }

    @Test
    fun removesRekey() {
        start()
        rekeyTo(Account().toMnemonic())
        start()
        click(view(R.id.btnRemoveRekey))
        assertEquals(main, algod.authAddress(main))
        assertFalse(prefs.contains("SIGNER_ACCOUNT"))
        assertTrue(getTextOfLatestToast().startsWith("Rekey removed"))
    }

    @Test
    fun errorsLeaveTheWalletAsItWas() {
        // algod refuses a removal signed by a saved signer that it never took
        prefs.edit().putString("SIGNER_ACCOUNT", Account().toMnemonic()).commit()
        start()
        click(view(R.id.btnRemoveRekey))
        assertTrue(view(R.id.rekeyError).text.contains("authorized by $main"))
        assertTrue(prefs.contains("SIGNER_ACCOUNT") && dialog.isAttachedToWindow)
        rekeyTo(" ")
        assertEquals("Please enter a 25-word mnemonic", view(R.id.rekeyError).text)
        rekeyTo("not a mnemonic")
        assertTrue(view(R.id.rekeyError).text.startsWith("Invalid mnemonic: "))
    }
}
