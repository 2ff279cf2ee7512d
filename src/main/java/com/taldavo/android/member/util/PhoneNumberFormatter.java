package com.taldavo.android.member.util;

import java.util.Locale;

/**
 * Formats and checks phone numbers against a digit pattern, where each '#' stands for one digit.
 */
public class PhoneNumberFormatter {

    /**
     * Every supported locale dials within the North American numbering plan.
     */
    private static final String NANP_FORMAT = "(###) ###-####";
    private static final char NANP_COUNTRY_CODE = '1';

    private final String format;

    private PhoneNumberFormatter(String format) {
        this.format = format;
    }

    public static PhoneNumberFormatter getInstanceForLocale(Locale locale) {
        return new PhoneNumberFormatter(NANP_FORMAT);
    }

    public int countDigitsInFormat() {
        int count = 0;
        for (int i = 0; i < format.length(); i++) {
            if (format.charAt(i) == '#') {
                count++;
            }
        }
        return count;
    }

    /**
     * The digits of the given text without punctuation and without a leading country code, e.g.
     * "+1 (555) 010-1234" gives "5550101234".
     */
    public String normalizedRawPhoneNumberForDigits(String text) {
        String digits = text.replaceAll("\\D", "");
        if (digits.length() == countDigitsInFormat() + 1 && digits.charAt(0) == NANP_COUNTRY_CODE) {
            digits = digits.substring(1);
        }
        return digits;
    }

    /**
     * An empty text is valid only when allowEmpty is set; otherwise the number needs exactly the
     * digits of the format.
     */
    public boolean isValidPhoneNumber(String text, boolean allowEmpty) {
        String digits = normalizedRawPhoneNumberForDigits(text);
        return digits.isEmpty() ? allowEmpty : digits.length() == countDigitsInFormat();
    }

    /**
     * The number laid out in the format, e.g. "5550101234" gives "(555) 010-1234". A number that
     * does not fit the format is returned as given.
     */
    public String displayStringForDigits(String text) {
        if (!isValidPhoneNumber(text, false)) {
            return text;
        }
        String digits = normalizedRawPhoneNumberForDigits(text);
        StringBuilder display = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            display.append(c == '#' ? digits.charAt(next++) : c);
        }
        return display.toString();
    }
}
