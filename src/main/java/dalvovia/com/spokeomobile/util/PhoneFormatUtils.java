/*
 * String helpers for phone numbers, names and contact values: digit extraction, formatting by
 * length, match positions for highlighting, initials, and checks built on android.util.Patterns.
 * formatIfPhoneNumber sends digit-only strings of a suitable length to formatPhoneNumber.
 * lastTenDigits and isLongNumber both build on extractDigits.
 */
package dalvovia.com.spokeomobile.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

public class PhoneFormatUtils {

    public static boolean containsIgnoringFormatting(final String needle, final String haystack) {
        if (needle == null || haystack == null) {
            return false;
        }

        // Only parentheses and hyphens are removed from the haystack, not spaces, and the needle
        // is left as is. So needle "5551" is found in "(555)-1234" (which becomes "5551234") but
        // not in "(555) 1234".
        return haystack.replace("(", "")
                       .replace(")", "")
                       .replace("-", "")
                       .toLowerCase()
                       .contains(needle.toLowerCase());
    }

    public static List<Integer> findMatchPositions(final String needle, final String haystack) {
        final List<Integer> positions = new ArrayList<>();
        if (needle != null && haystack != null) {
            int needlePosition = 0;
            // The needle must be non-empty, since its first character is read here. Example:
            // needle "5551" in "(555) 123" gives [1, 2, 3, 6]; after index 3, the ')' and the
            // space are skipped and '1' is found at 6.
            final int firstMatchPosition = haystack.indexOf(needle.charAt(needlePosition));
            if (firstMatchPosition >= 0) {
                positions.add(firstMatchPosition);
                needlePosition++;
                // The loop ends once every needle character has a position or the haystack runs
                // out, so a list shorter than the needle means no full match was completed.
                for (int i = firstMatchPosition + 1; positions.size() < needle.length() && i < haystack.length(); i++) {
                    char ch = haystack.charAt(i);
                    if (needle.charAt(needlePosition) == ch) {
                        positions.add(i);
                        needlePosition++;
                    } else if (ch != '(' && ch != ')' && ch != ' ' && ch != '-') {
                        if (!positions.isEmpty()) {
                            // Scanning resumes one past the first matched position; because of the
                            // loop's i++, the next index examined after this one is that position
                            // plus two.
                            i = positions.get(0) + 1;
                            ch = haystack.charAt(i);
                        }
                        positions.clear();
                        needlePosition = 0;
                        // After a restart, the character after the failed match's first one is
                        // retried as the needle's first character.
                        if (ch == needle.charAt(needlePosition)) {
                            positions.add(i);
                            needlePosition++;
                        }
                    }
                }
            }
        }
        return positions;
    }

    public static String getInitials(final String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return "";
        }

        final String[] nameParts = displayName.split("\\s+");
        // A name made only of whitespace splits into no parts, and more than four parts gives the
        // marker "!!!".
        if (nameParts.length == 0) {
            return "";
        } else if (nameParts.length > 4) {
            return "!!!";
        }

        final StringBuilder initials = new StringBuilder();
        for (final String namePart : nameParts) {
            // A leading space yields an empty first part, which is skipped here.
            if (!TextUtils.isEmpty(namePart) && namePart.length() > 0) {
                initials.append(namePart.substring(0, 1));
            }
        }

        // With three or four initials, only the first and last are kept: "mary ann lee" gives MAL,
        // shortened to ML, while "ann lee" gives AL.
        if (initials.length() > 2) {
            return ("" + initials.substring(0, 1) + initials.substring(initials.length() - 1, initials.length())).toUpperCase();
        } else {
            return initials.toString().toUpperCase();
        }
    }

    public static String extractDigits(final CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }

        final StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // Codes 48 to 57 are ASCII '0' to '9', so only those digits are kept.
            if (c > 47 && c < 58) {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String lastTenDigits(final CharSequence s) {
        String digits = extractDigits(s);
        // Leading digits are dropped until ten remain: "+1 (555) 123-4567" gives 15551234567, then
        // 5551234567.
        while (digits.length() > 10)
            digits = digits.substring(1);
        return digits;
    }

    public static String formatPhoneNumber(final String number) {
        String formatted;
        // The number must be non-null. Lengths 7, 10, 11 and 12 are grouped; for example,
        // 5551234567 becomes (555) 123-4567 and 15551234567 becomes 1 (555) 123-4567. Any other
        // length is returned unchanged.
        switch (number.length()) {
            case 7:
                formatted = String.format("%s-%s", number.substring(0, 3), number.substring(3, 7));
                break;
            case 10:
                formatted = String.format("(%s) %s-%s", number.substring(0, 3), number.substring(3, 6), number.substring(6, 10));
                break;
            case 11:
                formatted = String.format("%s (%s) %s-%s", number.substring(0, 1), number.substring(1, 4), number.substring(4, 7), number.substring(7, 11));
                break;
            case 12:
                formatted = String.format("%s (%s) %s-%s", number.substring(0, 2), number.substring(2, 5), number.substring(5, 8), number.substring(8, 12));
                break;
            default:
                formatted = number;
                break;
        }
        return formatted;
    }

    public static String formatIfPhoneNumber(final String phoneOrEmail) {
        if (phoneOrEmail == null) {
            return null;
        }

        String result = phoneOrEmail;
        final int length = phoneOrEmail.trim().length();
        // The trimmed length must be 7 to 12. Of these, lengths 8 and 9 hit formatPhoneNumber's
        // default case and come back trimmed but unformatted. Strings that fail the test are
        // returned untrimmed.
        if (TextUtils.isDigitsOnly(phoneOrEmail.trim()) && length > 6 && length < 13) {
            result = PhoneFormatUtils.formatPhoneNumber(phoneOrEmail.trim());
        }
        return result;
    }

    public static String stripNonAlphanumeric(final String value) {
        return value.replaceAll("[^a-zA-Z0-9]", "");
    }

    public static boolean isValidUrl(final String value) {
        // The value is lowercased before matching, so a null value throws NullPointerException.
        return Patterns.WEB_URL.matcher(value.toLowerCase()).matches();
    }

    public static boolean isValidPhoneNumber(final String value) {
        boolean isValid = false;
        // Only values of 7 to 14 characters, formatting characters included, are checked against
        // Patterns.PHONE.
        if (value.length() >= 7 && value.length() <= 14) {
            isValid = Patterns.PHONE.matcher(value).matches();
        }
        return isValid;
    }

    public static boolean isValidEmail(final String email) {
        boolean isValid = false;
        if (!TextUtils.isEmpty(email)) {
            isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
        return isValid;
    }

    public static Boolean isLongNumber(final String input) {
        String stripped = extractDigits(input);
        // One leading 1 is dropped before counting. So 15551234567 (11 digits) is not long, while
        // 445551234567 (12 digits with no leading 1) is.
        if (!TextUtils.isEmpty(stripped) && stripped.charAt(0) == '1')
            stripped = stripped.substring(1);
        return stripped.length() > 10;
    }

}
