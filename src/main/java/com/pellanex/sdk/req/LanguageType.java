/*
 * Maps each supported language to the code string it is sent as, and fromString turns a code back
 * into its constant.
 */
package com.pellanex.sdk.req;

public enum LanguageType {

    AUTO(""),
    ZH_CN("zh-CN"),
    // Cantonese
    CANT("cant"),
    // Sichuan dialect
    SICHUAN("sc"),
    EN_US("en-US"),

    // Japanese
    JA_JP("ja-JP"),
    KO_KR("ko-KR"),
    FR_FR("fr-FR"),
    ES_MX("es-MX"),
    PT_BR("pt-BR"),
    ID_ID("id-ID"),
    MS_MY("ms-MY"),
    DE_DE("de-DE"),
    // Filipino
    FIL_PH("fil-PH"),
    TH_TH("th-TH"),
    // Arabic - Saudi Arabia dialect
    AR_SA("ar-SA"),
    // Vietnamese
    VI("vi"),
    // Russian
    RU_RU("ru-RU"),
    /**
     * Kept apart from RU_RU, so "ru" resolves here and "ru-RU" resolves to RU_RU.
     */
    RU("ru"),
    // Danish
    DA("da"),
    // Greek
    EL("el"),
    // Finnish
    FI("fi"),
    // Hebrew
    HE("he"),
    // Hindi
    HI("hi"),
    // Italian
    IT("it"),
    // Dutch
    NL("nl"),
    // Norwegian
    NO("no"),
    // Polish
    PL("pl"),
    // Swedish
    SV("sv"),
    // Swahili
    SW("sw"),
    // Turkish
    TR("tr");

    public final String mLanguage;

    LanguageType(String language) {
        this.mLanguage = language;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument exactly, so matching is case-sensitive: "en-US" gives EN_US but "en-us" gives null.
     * A null argument is compared as the empty code and so resolves to AUTO, while any unknown
     * code returns null.
     */
    public static LanguageType fromString(String language) {
        if (language == null) {
            language = "";
        }
        for (LanguageType type : values()) {
            if (type.mLanguage.equals(language)) {
                return type;
            }
        }
        return null;
    }

    public String getLanguage() {
        return mLanguage;
    }
}
