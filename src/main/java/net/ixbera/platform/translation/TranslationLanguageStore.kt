/*
 * Holds a fixed catalogue of translation languages, each pairing a code, a display name and an SDK
 * LanguageType, and answers lookups and language-pair checks against it. Lookups by code search
 * the full list, including "ru", while all(), toMapList() and uiCodes leave "ru" out, so Russian
 * is offered only as "ru-RU". The pair checks first map "ru" to "ru-RU". They then require both
 * codes to be selectable and different, and accept a pair only when one side is Chinese or
 * English.
 */
package net.ixbera.platform.translation

import com.pellanex.sdk.req.LanguageType

object TranslationLanguageStore {
    data class LanguageOption(
        val code: String,
        val displayName: String,
        val starburstType: LanguageType
    )

    private val autoOption = LanguageOption(
        code = "auto",
        displayName = "自动识别",
        starburstType = LanguageType.AUTO
    )

    /**
     * This order is the order that all() and toMapList() return, with autoOption first; "ru" and
     * "ru-RU" are separate entries with different LanguageTypes.
     */
    private val languages = listOf(
        autoOption,
        LanguageOption("zh-CN", "中文", LanguageType.ZH_CN),
        LanguageOption("en-US", "英文", LanguageType.EN_US),
        LanguageOption("ja-JP", "日语", LanguageType.JA_JP),
        LanguageOption("ko-KR", "韩语", LanguageType.KO_KR),
        LanguageOption("es-MX", "西班牙语", LanguageType.ES_MX),
        LanguageOption("pt-BR", "葡萄牙语", LanguageType.PT_BR),
        LanguageOption("id-ID", "印尼语", LanguageType.ID_ID),
        LanguageOption("ms-MY", "马来语", LanguageType.MS_MY),
        LanguageOption("de-DE", "德语", LanguageType.DE_DE),
        LanguageOption("fr-FR", "法语", LanguageType.FR_FR),
        LanguageOption("fil-PH", "菲律宾语", LanguageType.FIL_PH),
        LanguageOption("th-TH", "泰语", LanguageType.TH_TH),
        LanguageOption("ar-SA", "阿拉伯语", LanguageType.AR_SA),
        LanguageOption("vi", "越南语", LanguageType.VI),
                LanguageOption("ru", "俄语", LanguageType.RU),
                LanguageOption("ru-RU", "俄语", LanguageType.RU_RU),
                LanguageOption("da", "丹麦语", LanguageType.DA),
                LanguageOption("el", "希腊语", LanguageType.EL),
                LanguageOption("fi", "芬兰语", LanguageType.FI),
                LanguageOption("hi", "印地语", LanguageType.HI),
                LanguageOption("it", "意大利语", LanguageType.IT),
                LanguageOption("nl", "荷兰语", LanguageType.NL),
                LanguageOption("no", "挪威语", LanguageType.NO),
                LanguageOption("pl", "波兰语", LanguageType.PL),
                LanguageOption("sv", "瑞典语", LanguageType.SV),
                LanguageOption("sw", "斯瓦希里语", LanguageType.SW),
                LanguageOption("tr", "土耳其语", LanguageType.TR),
                LanguageOption("cant", "粤语", LanguageType.CANT),
    )

    fun auto(): LanguageOption = autoOption

    /**
     * Dropping "ru" leaves Russian listed once, as "ru-RU".
     */
    fun all(): List<LanguageOption> = languages.filterNot { it.code == "ru" }

    fun findByCode(code: String): LanguageOption? {
        // Searches the unfiltered list, so "ru" still resolves, to LanguageType.RU; an unknown or
        // empty code gives null.
        return languages.firstOrNull { it.code == code }
    }

        // "ru" is only kept for lookups; the UI works with "ru-RU"
        private fun normalizeUiCode(code: String): String {
                return when (code) {
                        "ru" -> "ru-RU"
                        else -> code
                }
        }

        /**
         * Matches by prefix, so "zh-CN" counts while "auto" does not.
         */
        private fun isChinese(code: String): Boolean = normalizeUiCode(code).startsWith("zh")

        private fun isEnglish(code: String): Boolean = normalizeUiCode(code).startsWith("en")

    fun isSupportedPair(sourceCode: String, targetCode: String): Boolean {
        // Only the case where both sides are empty or "auto" returns true here; a single "auto"
        // side goes through the checks below.
        if ((sourceCode.isEmpty() || sourceCode == "auto") &&
            (targetCode.isEmpty() || targetCode == "auto")
        ) {
            return true
        }

                val normalizedSource = normalizeUiCode(sourceCode)
                val normalizedTarget = normalizeUiCode(targetCode)

                if (normalizedSource.isEmpty() || normalizedTarget.isEmpty() || normalizedSource == normalizedTarget) {
            return false
        }
                // "auto" is in uiCodes, so ("auto", "en-US") passes this check and later returns
                // true, while ("auto", "ja-JP") fails the final check.
                if (normalizedSource !in uiCodes || normalizedTarget !in uiCodes) {
                        return false
                }

                // At least one side must be Chinese or English: ("ja-JP", "en-US") gives true,
                // ("ja-JP", "ko-KR") gives false.
                return isChinese(normalizedSource) || isEnglish(normalizedSource) ||
                                isChinese(normalizedTarget) || isEnglish(normalizedTarget)
    }

    /**
     * Applies the same rules as isSupportedPair but returns null when the pair is allowed and a
     * user-facing message otherwise. Membership is checked first, so an empty or unknown code gets
     * the unsupported-language message.
     */
    fun validatePair(sourceCode: String, targetCode: String): String? {
        if ((sourceCode.isEmpty() || sourceCode == "auto") &&
            (targetCode.isEmpty() || targetCode == "auto")
        ) {
            return null
        }

                val normalizedSource = normalizeUiCode(sourceCode)
                val normalizedTarget = normalizeUiCode(targetCode)

                if (normalizedSource !in uiCodes || normalizedTarget !in uiCodes) {
                        return "当前选定的语言暂不支持，请更换语言后重试"
                }

                // For example ("ru", "ru-RU") normalizes to "ru-RU" on both sides and gets the
                // same-language message.
                if (normalizedSource.isEmpty() || normalizedTarget.isEmpty() || normalizedSource == normalizedTarget) {
            return "源语言和目标语言不能相同"
        }

                if (isChinese(normalizedSource) || isEnglish(normalizedSource) ||
                                isChinese(normalizedTarget) || isEnglish(normalizedTarget)
                ) {
            return null
        }

                return "暂仅支持中文或英文与其他语种互译"
    }

        /**
         * Maps the selectable "ru-RU" back to "ru" on the source side; every other code passes
         * through unchanged.
         */
        fun normalizeSourceCode(code: String): String {
                return when (code) {
                        "ru-RU" -> "ru"
                        else -> code
                }
        }

        /**
         * Maps in the opposite direction to normalizeSourceCode, turning "ru" into "ru-RU"; every
         * other code passes through unchanged.
         */
        fun normalizeTargetCode(code: String): String {
                return when (code) {
                        "ru" -> "ru-RU"
                        else -> code
                }
        }

    /**
     * Falls back to the code itself, so "xx" yields "xx"; "ru" still gets a display name because
     * findByCode searches the full list.
     */
    fun displayName(code: String): String = findByCode(code)?.displayName ?: code

    /**
     * Uses the same filter as all(), so each map holds "code" and "display_name" for one
     * selectable language.
     */
    fun toMapList(): List<Map<String, String>> {
        return languages.filterNot { it.code == "ru" }.map {
            mapOf("code" to it.code, "display_name" to it.displayName)
        }
    }

        /**
         * This must stay below languages: object properties initialise in textual order, so
         * declared earlier it would read a null list. It holds the codes the UI may select, so
         * "ru" is not a member.
         */
        private val uiCodes = languages.filterNot { it.code == "ru" }.map { it.code }.toSet()
}
