/*
 * Shows a first-run consent screen before the main activity, or skips straight to it when consent
 * is already stored. onCreate checks PrivacyConsentStore, then builds the whole layout in code: a
 * fixed header, a scrolling body of permission explanations and a commitment card, and a footer
 * with the agree and disagree controls. Toggling the checkbox enables the agree button and hides
 * the warning through the two lateinit fields set while the footer is built. Tapping a document
 * link reads a bundled Markdown asset chosen by locale and shows it as plain text in a dialog.
 * Agreeing commits the flag and opens MainActivity.
 */
package com.ixbera.bluetoothaudioassistant

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.text.Regex

class PrivacyConsentActivity : Activity() {
    /**
     * Assigned while buildFooter runs and read by updateAgreementState. The checkbox listener only
     * fires on later toggles, after setContentView, so both fields are set by the time it runs.
     */
    lateinit var agreeButton: Button
    lateinit var agreementWarning: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When consent is already stored, no UI is built, and the return keeps the consent layout
        // from being created behind the launched activity.
        if (PrivacyConsentStore.hasConsent(this)) {
            launchFlutter()
            return
        }

        // The header colour continues into the status bar, and the light-navigation flag gives
        // dark navigation icons on the white bar.
        window.statusBarColor = PRIMARY
        window.navigationBarColor = Color.WHITE
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        setContentView(buildConsentView())
    }

    /**
     * The header and footer take their own heights. The scroll area gets height 0 with weight 1,
     * so it fills whatever is left and the footer buttons stay on screen however long the text is.
     */
    fun buildConsentView(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        addView(buildHeader())
        addView(buildScrollableContent(), weightedMatchParent())
        addView(buildFooter())
    }

    fun buildHeader(): View = FrameLayout(this).apply {
        setBackgroundColor(PRIMARY)
        addView(
            TextView(this@PrivacyConsentActivity).apply {
                text = getString(R.string.privacy_consent_title)
                textSize = 22f
                setTextColor(TEXT_PRIMARY)
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // Set on the view itself because buildConsentView adds the header without layout params,
        // so the parent keeps this 64dp height.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            getDp(64)
        )
    }

    /**
     * The content column is built first and then wrapped, since a ScrollView holds a single child.
     */
    fun buildScrollableContent(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(getDp(24), getDp(28), getDp(24), getDp(28))
        addView(bodyText(R.string.privacy_consent_intro, 17f))
        addSpace(22)
        addView(
            buildPermissionItem(
                R.drawable.ic_privacy_bluetooth,
                R.string.privacy_consent_bluetooth_title,
                R.string.privacy_consent_bluetooth_description
            )
        )
        addView(
            buildPermissionItem(
                R.drawable.ic_privacy_location,
                R.string.privacy_consent_location_title,
                R.string.privacy_consent_location_description
            )
        )
        addSpace(10)
        addView(buildOtherPermissionsNotice())
        addSpace(24)
        addView(buildCommitmentCard())
    }.let { content ->
        ScrollView(this).apply {
            // Stretches the column to the viewport height when the content is shorter than the
            // screen.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            addView(content)
        }
    }


    fun buildPermissionItem(iconResId: Int, titleResId: Int, descriptionResId: Int): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            setPadding(0, 0, 0, getDp(18))
            // The badge's real size comes from these params; its own minimum sizes only match
            // them.
            addView(buildIconBadge(iconResId, 44), fixedSize(44, 44))
            addSpace(widthDp = 14)
            // With width 0 and a weight, the text column takes the row width left after the 44dp
            // badge and the 14dp gap, so long descriptions wrap instead of running past the edge.
            addView(
                LinearLayout(this@PrivacyConsentActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(
                        TextView(this@PrivacyConsentActivity).apply {
                            text = getString(titleResId)
                            textSize = 16f
                            setTextColor(TEXT_PRIMARY)
                            setTypeface(typeface, Typeface.BOLD)
                        }
                    )
                    addView(
                        TextView(this@PrivacyConsentActivity).apply {
                            text = getString(descriptionResId)
                            textSize = 14f
                            setTextColor(TEXT_SECONDARY)
                            setLineSpacing(getDp(2).toFloat(), 1.25f)
                            setPadding(0, getDp(5), 0, 0)
                        }
                    )
                },
                weightedWrapContent()
            )
        }

    fun buildOtherPermissionsNotice(): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        setPadding(getDp(12), getDp(12), getDp(12), getDp(12))
        background = roundedBackground(Color.rgb(248, 248, 250), radiusDp = 8)
        addView(
            ImageView(this@PrivacyConsentActivity).apply {
                setImageResource(R.drawable.ic_privacy_info)
                setColorFilter(PRIMARY)
                contentDescription = getString(R.string.privacy_consent_other_permissions)
            },
            fixedSize(22, 22)
        )
        addSpace(widthDp = 10)
        addView(
            TextView(this@PrivacyConsentActivity).apply {
                text = getString(R.string.privacy_consent_other_permissions)
                textSize = 13f
                setTextColor(TEXT_SECONDARY)
                setLineSpacing(getDp(1).toFloat(), 1.25f)
            },
            weightedWrapContent()
        )
    }

    fun buildCommitmentCard(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        background = roundedBackground(
            fillColor = CARD_BACKGROUND,
            radiusDp = 14,
            strokeColor = Color.rgb(245, 192, 202)
        )
        addView(
            LinearLayout(this@PrivacyConsentActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ImageView(this@PrivacyConsentActivity).apply {
                        setImageResource(R.drawable.ic_privacy_shield)
                        setColorFilter(PRIMARY)
                        contentDescription = getString(R.string.privacy_consent_commitment_title)
                    },
                    fixedSize(24, 24)
                )
                addSpace(widthDp = 9)
                addView(
                    TextView(this@PrivacyConsentActivity).apply {
                        text = getString(R.string.privacy_consent_commitment_title)
                        textSize = 16f
                        setTextColor(PRIMARY)
                        setTypeface(typeface, Typeface.BOLD)
                    }
                )
            }
        )
        addView(
            TextView(this@PrivacyConsentActivity).apply {
                text = getString(R.string.privacy_consent_commitment_body)
                textSize = 14f
                setTextColor(TEXT_PRIMARY)
                setLineSpacing(getDp(3).toFloat(), 1.25f)
                setPadding(0, getDp(14), 0, getDp(10))
            }
        )
        addView(buildAgreementRow())
    }

    fun buildAgreementRow(): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        setPadding(0, getDp(4), 0, 0)
        addView(
            CheckBox(this@PrivacyConsentActivity).apply {
                // ColorStateList uses the first state set that matches, and the empty set matches
                // anything, so the checked entry must stay first.
                buttonTintList = ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf()
                    ),
                    intArrayOf(PRIMARY, TEXT_SECONDARY)
                )
                setPadding(0, 0, getDp(6), 0)
                // The box starts unchecked, which matches the disabled button and visible warning
                // set up in buildFooter. Only later toggles call updateAgreementState.
                setOnCheckedChangeListener { _, checked -> updateAgreementState(checked) }
            },
            fixedSize(30, 30)
        )
        addView(
            buildDocumentLinks(),
            weightedWrapContent()
        )
    }

    fun buildDocumentLinks(): TextView {
        val prefix = getString(R.string.privacy_consent_links_prefix)
        val userAgreement = getString(R.string.privacy_consent_user_agreement)
        val connector = getString(R.string.privacy_consent_links_connector)
        val privacyPolicy = getString(R.string.privacy_consent_privacy_policy)
        // Languages other than English join the pieces with no spaces. The offsets below must add
        // separator.length at exactly the places where the concatenation puts it.
        val separator = if (isEnglishLocale()) " " else ""
        val message = prefix + separator +
            userAgreement + separator +
            connector + separator +
            privacyPolicy
        val spannable = SpannableString(message)
        // Offsets follow the concatenation order. For example, a 10-char prefix with an English
        // space separator puts a 14-char agreement title at [11, 25).
        val userAgreementStart = prefix.length + separator.length
        val userAgreementEnd = userAgreementStart + userAgreement.length
        spannable.setSpan(
            documentSpan(
                R.string.privacy_consent_user_agreement,
                localizedAsset(USER_AGREEMENT_ASSET, USER_AGREEMENT_ASSET_EN)
            ),
            userAgreementStart,
            userAgreementEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Continuing that example with a 3-char connector gives 25 + 1 + 3 + 1 = 30, so the policy
        // title starts at 30.
        val privacyStart = userAgreementEnd + separator.length + connector.length + separator.length
        val privacyEnd = privacyStart + privacyPolicy.length
        spannable.setSpan(
            documentSpan(
                R.string.privacy_consent_privacy_policy,
                localizedAsset(PRIVACY_POLICY_ASSET, PRIVACY_POLICY_ASSET_EN)
            ),
            privacyStart,
            privacyEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return TextView(this).apply {
            text = spannable
            textSize = 13f
            setTextColor(TEXT_PRIMARY)
            setLinkTextColor(PRIMARY)
            setLineSpacing(getDp(1).toFloat(), 1.2f)
            // Without LinkMovementMethod the ClickableSpans draw but never receive taps. The
            // transparent highlight stops a coloured block from flashing over the tapped text.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            setPadding(0, getDp(3), 0, 0)
        }
    }

    fun buildFooter(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(getDp(24), getDp(14), getDp(24), getDp(16))
        setBackgroundColor(Color.WHITE)
        // Elevation lifts the white footer so it casts a shadow against the scrolling content
        // above it.
        elevation = getDp(10).toFloat()

        addView(
            LinearLayout(this@PrivacyConsentActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, getDp(11))
                addView(
                    ImageView(this@PrivacyConsentActivity).apply {
                        setImageResource(R.drawable.ic_privacy_info)
                        setColorFilter(PRIMARY)
                        // A null description leaves the icon unannounced by accessibility
                        // services; the warning text beside it is read instead.
                        contentDescription = null
                    },
                    fixedSize(17, 17)
                )
                addSpace(widthDp = 6)
                addView(
                    TextView(this@PrivacyConsentActivity).apply {
                        text = getString(R.string.privacy_consent_agreement_required)
                        textSize = 13f
                        setTextColor(PRIMARY)
                        gravity = Gravity.CENTER
                    },
                    weightedWrapContent()
                )
            }.also { agreementWarning = it }
        )
        addView(
            Button(this@PrivacyConsentActivity).apply {
                text = getString(R.string.privacy_consent_agree)
                textSize = 16f
                isAllCaps = false
                // The button starts disabled, and only updateAgreementState enables it.
                isEnabled = false
                // Removing the animator drops the default press elevation, so the flat state-list
                // background is shown as is.
                stateListAnimator = null
                background = consentButtonBackground()
                setTextColor(consentButtonTextColors())
                setOnClickListener { persistConsentAndLaunch() }
            }.also { agreeButton = it },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getDp(52)
            )
        )
        addView(
            TextView(this@PrivacyConsentActivity).apply {
                text = getString(R.string.privacy_consent_disagree)
                textSize = 16f
                setTextColor(TEXT_SECONDARY)
                gravity = Gravity.CENTER
                // finishAffinity closes this activity and those below it in the task without
                // writing anything, so this screen appears again on the next launch.
                setOnClickListener { finishAffinity() }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getDp(48)
            ).apply { topMargin = getDp(7) }
        )
    }

    /**
     * Keeps the button and the warning in opposite states. Checked gives an enabled button and a
     * warning set to GONE, which keeps no space; unchecked reverses both.
     */
    fun updateAgreementState(checked: Boolean) {
        agreeButton.isEnabled = checked
        agreementWarning.visibility = if (checked) View.GONE else View.VISIBLE
    }

    fun buildIconBadge(iconResId: Int, sizeDp: Int): View = FrameLayout(this).apply {
        background = roundedBackground(PRIMARY_CONTAINER, radiusDp = 10)
        addView(
            ImageView(this@PrivacyConsentActivity).apply {
                setImageResource(iconResId)
                setColorFilter(PRIMARY)
            },
            FrameLayout.LayoutParams(getDp(24), getDp(24), Gravity.CENTER)
        )
        // These are minimums only; callers fix the real size through layout params such as
        // fixedSize(44, 44).
        minimumWidth = getDp(sizeDp)
        minimumHeight = getDp(sizeDp)
    }

    fun bodyText(textResId: Int, sizeSp: Float): TextView = TextView(this).apply {
        text = getString(textResId)
        textSize = sizeSp
        setTextColor(TEXT_PRIMARY)
        setLineSpacing(getDp(2).toFloat(), 1.2f)
    }


    /**
     * Each span captures its title resource and asset path, so the dialog opens the document
     * resolved for the locale at the time the text was built.
     */
    fun documentSpan(titleResId: Int, assetName: String): ClickableSpan =
        object : ClickableSpan() {
        override fun onClick(widget: View) {
            showDocument(getString(titleResId), assetName)
        }

        // Replaces the default link style, so both links render bold, underlined and in the
        // primary colour regardless of linkTextColor.
        override fun updateDrawState(paint: TextPaint) {
            paint.color = PRIMARY
            paint.isUnderlineText = true
            paint.typeface = Typeface.create(paint.typeface, Typeface.BOLD)
        }
    }

    fun showDocument(title: String, assetName: String) {
        // Any failure while opening or reading the asset is caught and replaced by the localized
        // error message. That message then goes through the same Markdown stripping and dialog.
        val text = runCatching {
            assets.open(assetName).bufferedReader().use { it.readText() }
        }.getOrElse {
            getString(R.string.privacy_consent_document_error)
        }
        val content = TextView(this).apply {
            this.text = text.toReadableDocument()
            textSize = 14f
            setTextColor(TEXT_PRIMARY)
            setLineSpacing(0f, 1.35f)
            setPadding(getDp(20), getDp(8), getDp(20), getDp(8))
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(ScrollView(this).apply { addView(content) })
            .setPositiveButton(R.string.privacy_consent_close, null)
            .show()
    }

    /**
     * grantConsent reports whether the write reached storage. On false the user stays here with a
     * toast and can tap again, and MainActivity is not opened.
     */
    fun persistConsentAndLaunch() {
        if (!PrivacyConsentStore.grantConsent(this)) {
            Toast.makeText(this, R.string.privacy_consent_save_error, Toast.LENGTH_SHORT).show()
            return
        }
        launchFlutter()
    }

    fun launchFlutter() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the consent screen from the back stack, so Back from MainActivity does
        // not return to it.
        finish()
    }

    /**
     * StateListDrawable also picks the first matching state, so the enabled entry comes before the
     * empty catch-all that shows the grey disabled look.
     */
    fun consentButtonBackground(): StateListDrawable = StateListDrawable().apply {
        addState(
            intArrayOf(android.R.attr.state_enabled),
            roundedBackground(fillColor = PRIMARY, radiusDp = 14)
        )
        addState(
            intArrayOf(),
            roundedBackground(
                fillColor = DISABLED_BACKGROUND,
                radiusDp = 14
            )
        )
    }

    /**
     * Uses the same first-match order: white text when enabled, grey otherwise.
     */
    fun consentButtonTextColors(): ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf()
        ),
        intArrayOf(Color.WHITE, DISABLED_TEXT)
    )

    fun roundedBackground(
        fillColor: Int,
        radiusDp: Int,
        strokeColor: Int? = null
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(fillColor)
        cornerRadius = getDp(radiusDp).toFloat()
        // A 1dp border is drawn only when a stroke colour is passed, and the commitment card is
        // the only caller that passes one.
        strokeColor?.let { setStroke(getDp(1), it) }
    }

    fun fixedSize(widthDp: Int, heightDp: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(getDp(widthDp), getDp(heightDp))

    /**
     * Height 0 with weight 1 means that in a vertical parent the child receives all remaining
     * height.
     */
    fun weightedMatchParent(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        )

    /**
     * Width 0 with weight 1 means that in a horizontal row the child fills the width left by its
     * fixed-size siblings.
     */
    fun weightedWrapContent(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )

    // Adds an empty spacer view of the given size in dp.
    fun LinearLayout.addSpace(heightDp: Int = 0, widthDp: Int = 0) {
        // One of the two sizes is normally left at 0, so the spacer adds height in vertical
        // columns or width in horizontal rows.
        addView(View(this@PrivacyConsentActivity), LinearLayout.LayoutParams(getDp(widthDp), getDp(heightDp)))
    }

    /**
     * The result truncates toward zero; for example, at density 2.75, 22dp gives 60.5, which
     * becomes 60px.
     */
    fun getDp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    // Strips Markdown headings and bold markers and turns links into "text（url）".
    fun String.toReadableDocument(): String =
        lineSequence()
            .map { it.replace(Regex("^#{1,6}\\s*"), "") }
            .joinToString("\n")
            .replace("**", "")
            .replace(Regex("""\[([^]]+)]\(([^)]+)\)""")) { match ->
                "${match.groupValues[1]}（${match.groupValues[2]}）"
            }

    /**
     * English locales get the _EN asset, and every other language falls back to the one passed as
     * chineseAsset.
     */
    fun localizedAsset(chineseAsset: String, englishAsset: String): String =
        if (isEnglishLocale()) englishAsset else chineseAsset

    /**
     * Only the first configured locale counts, and only its language, so en-US and en-GB both
     * match.
     */
    fun isEnglishLocale(): Boolean =
        resources.configuration.locales[0].language.equals("en", ignoreCase = true)

    companion object {
        // These are paths inside the APK assets, where Flutter bundles the app's declared assets,
        // so native code opens the same Markdown files through AssetManager.
        const val USER_AGREEMENT_ASSET =
            "flutter_assets/assets/md/legal.md"
        const val USER_AGREEMENT_ASSET_EN =
            "flutter_assets/assets/md/legal_en.md"
        const val PRIVACY_POLICY_ASSET =
            "flutter_assets/assets/md/privacy.md"
        const val PRIVACY_POLICY_ASSET_EN =
            "flutter_assets/assets/md/privacy_en.md"

        val PRIMARY = Color.rgb(235, 59, 90)
        val TEXT_PRIMARY = Color.rgb(29, 29, 31)
        val TEXT_SECONDARY = Color.rgb(110, 110, 115)
        val PRIMARY_CONTAINER = Color.rgb(234, 244, 255)
        val CARD_BACKGROUND = Color.rgb(247, 250, 255)
        val DISABLED_BACKGROUND = Color.rgb(229, 229, 234)
        val DISABLED_TEXT = Color.rgb(184, 184, 189)
    }
}
