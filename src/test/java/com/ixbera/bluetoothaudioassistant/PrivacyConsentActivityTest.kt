package com.ixbera.bluetoothaudioassistant

import android.app.AlertDialog
import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun launch(): PrivacyConsentActivity =
        Robolectric.buildActivity(PrivacyConsentActivity::class.java).setup().get()

    private fun views(root: View): List<View> =
        if (root !is ViewGroup) listOf(root) else listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }

    private fun content(activity: PrivacyConsentActivity): ViewGroup = activity.findViewById<ViewGroup>(android.R.id.content)!!

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    private fun textView(activity: PrivacyConsentActivity, text: String) =
        views(content(activity)).filterIsInstance<TextView>().single { it.text.toString() == text }

    private fun agree(activity: PrivacyConsentActivity) {
        views(content(activity)).filterIsInstance<CheckBox>().single().performClick()
        textView(activity, context.getString(R.string.privacy_consent_agree)).performClick()
    }

    private fun openedMainActivity(activity: PrivacyConsentActivity): Boolean =
        shadowOf(activity).nextStartedActivity?.component?.className == MAIN_ACTIVITY && activity.isFinishing

    @Test
    fun firstLaunchShowsTheConsentScreen() {
        val activity = launch()
        val shown = texts(content(activity))
        for (id in listOf(
            R.string.privacy_consent_title, R.string.privacy_consent_intro,
            R.string.privacy_consent_bluetooth_title, R.string.privacy_consent_bluetooth_description,
            R.string.privacy_consent_location_title, R.string.privacy_consent_location_description,
            R.string.privacy_consent_other_permissions, R.string.privacy_consent_commitment_title,
            R.string.privacy_consent_commitment_body, R.string.privacy_consent_agreement_required,
            R.string.privacy_consent_agree, R.string.privacy_consent_disagree
        )) assertTrue(context.getString(id), context.getString(id) in shown)
        assertTrue(shown.any { it.startsWith("I have read and agree to the User Agreement and Privacy Policy") })

        val icons = views(content(activity)).filterIsInstance<ImageView>()
        assertEquals(
            setOf(R.drawable.ic_privacy_bluetooth, R.drawable.ic_privacy_location, R.drawable.ic_privacy_info, R.drawable.ic_privacy_shield),
            icons.map { ReflectionHelpers.getField<Int>(it, "mResource") }.toSet()
        )
        icons.forEach { assertTrue(it.drawable.intrinsicWidth > 0) }
        assertFalse(textView(activity, context.getString(R.string.privacy_consent_agree)).isEnabled)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun disagreeClosesTheAppWithoutStoringConsent() {
        val activity = launch()
        textView(activity, context.getString(R.string.privacy_consent_disagree)).performClick()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(PrivacyConsentStore.hasConsent(context))
    }

    @Test
    fun documentLinksOpenTheirAssetInADialog() {
        val activity = launch()
        val links = views(content(activity)).filterIsInstance<TextView>().single { it.text is Spanned }
        val spans = (links.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        assertEquals(2, spans.size)
        val expected = listOf(
            "User Agreement" to "By using Bluetooth Audio Assistant you agree to these terms.",
            "Privacy Policy" to "We do not sell your data."
        )
        spans.sortedBy { (links.text as Spanned).getSpanStart(it) }.zip(expected).forEach { (span, doc) ->
            span.onClick(links)
            ShadowLooper.idleMainLooper()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertEquals(doc.first, shadowOf(dialog).title.toString())
            val body = texts(dialog.window!!.decorView).single { it.contains(doc.second) }
            assertTrue(body.startsWith(doc.first + "\n"))
            assertFalse(body.contains("#") || body.contains("**"))
            assertEquals(context.getString(R.string.privacy_consent_close), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
            dialog.dismiss()
        }
    }

    @Test
    fun agreeStoresConsentAndOpensMainActivity() {
        val activity = launch()
        val agreeButton = textView(activity, context.getString(R.string.privacy_consent_agree)) as Button
        views(content(activity)).filterIsInstance<CheckBox>().single().performClick()
        assertTrue(agreeButton.isEnabled)
        assertEquals(View.GONE, activity.agreementWarning.visibility)
        agreeButton.performClick()

        assertTrue(PrivacyConsentStore.hasConsent(context))
        assertEquals(0, context.getSharedPreferences(PrivacyConsentStore.FLUTTER_PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(PrivacyConsentStore.REJECT_COUNT_KEY, -1))
        assertTrue(openedMainActivity(activity))
    }

    @Test
    fun secondLaunchGoesStraightToMainActivity() {
        agree(launch())
        val second = launch()
        assertTrue(openedMainActivity(second))
        assertEquals(0, content(second).childCount)
    }

    @Test
    fun failedWriteKeepsTheScreenWithAToast() {
        // A plain file where the preferences directory should be makes the commit fail to write.
        File(context.dataDir, "shared_prefs").apply { deleteRecursively(); writeText("") }
        val activity = launch()
        agree(activity)

        assertEquals(context.getString(R.string.privacy_consent_save_error), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNotNull(textView(activity, context.getString(R.string.privacy_consent_agree)))
    }

    private companion object {
        const val MAIN_ACTIVITY = "com.ixbera.bluetoothaudioassistant.MainActivity"
    }
}
