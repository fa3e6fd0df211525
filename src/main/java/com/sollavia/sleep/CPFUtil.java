/*
 * Normalizes and checks CPF numbers: stripCPF keeps only digit characters and requires exactly
 * eleven, formatCPF lays out eleven digits as ddd.ddd.ddd-dd, and validateCPF strips the input and
 * then checks the two trailing mod-11 check digits. Format problems and wrong check digits throw
 * distinct subclasses of InvalidCPFException.
 */
package com.sollavia.sleep;

public class CPFUtil {
    private CPFUtil() {}

    public static class InvalidCPFException extends Exception {}
    public static class InvalidCPFFormatException extends InvalidCPFException {}
    public static class InvalidCPFDigitException extends InvalidCPFException {}

    public static String stripCPF(String cpf) throws InvalidCPFFormatException {
        if (cpf == null)
            throw new InvalidCPFFormatException();

        final int NUMBER_OF_DIGITS=11;
        int i=0;
        char[] digits=new char[NUMBER_OF_DIGITS];
        for (char ch: cpf.toCharArray()) {
            // Separators and all other non-digits are skipped; Character.isDigit also accepts
            // digits from other scripts, which Character.digit later reads as values.
            if (Character.isDigit(ch)) {
                if (i == NUMBER_OF_DIGITS)
                    throw new InvalidCPFFormatException();
                digits[i++]=ch;
            }
        }
        if (i != NUMBER_OF_DIGITS)
            throw new InvalidCPFFormatException();
        return new String(digits);
    }

    /**
     * Expects an already stripped string of at least 11 characters; a shorter one throws
     * StringIndexOutOfBoundsException.
     */
    public static String formatCPF(String cpf) {
        return cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9, 11);
    }

    public static void validateCPF(String cpf) throws InvalidCPFException {
        String stripped=stripCPF(cpf);

        char[] digits=stripped.toCharArray();
        // First check digit, over the first 9 digits
        int sum=0;
        // Weights run from 10 down to 2. Example: a weighted sum of 162 leaves remainder 8, so the
        // check digit must be 3; a remainder of 0 or 1 gives 0.
        for (int i=0; i < 9; i++) {
            sum+=(10 - i)*Character.digit(digits[i], 10);
        }
        int remainder=sum%11;
        int firstDigit=remainder <= 1 ? 0 : 11 - remainder;
        if (firstDigit != Character.digit(digits[9], 10))
            throw new InvalidCPFDigitException();

        // Second check digit, over the first 10 digits
        sum=0;
        // Weights run from 11 down to 2 and include the first check digit; the remainder rule is
        // the same as for the first digit.
        for (int i=0; i < 10; i++) {
            sum+=(11 - i)*Character.digit(digits[i], 10);
        }
        remainder=sum%11;
        int secondDigit=remainder > 1 ? 11 - remainder : 0;
        if (secondDigit != Character.digit(digits[10], 10))
            throw new InvalidCPFDigitException();
    }
}
