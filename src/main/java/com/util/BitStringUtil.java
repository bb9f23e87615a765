/*
 * Static helpers that turn bytes into upper-case hex and back, and hex digits into four-bit groups
 * and back.
 */
package com.util;

/**
 * Conversions between device bytes, hex text and bit strings: 0x12 0x34 is "1234", or "12 34"
 * from bytesToHexString, and the hex digit "7" is the bit string "0111".
 */
public class BitStringUtil {

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives 0 to 255, so each byte is exactly two digits: -1 becomes FF.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Pairs of digits are read in order; an odd last digit is left out because the length
        // halves downward.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hexToBinary(String hex) {
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            String digit = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
            // Pads each digit to four bits: A gives 1010, 1 gives 0001.
            bits.append("0000".substring(digit.length())).append(digit);
        }
        return bits.toString();
    }

    public static String binaryToHex(String bits) {
        StringBuilder hex = new StringBuilder(Integer.toHexString(Integer.parseInt(bits, 2)).toUpperCase());
        // Restores the leading zeros the number dropped: 00000001 parses to 1, then pads to 8 / 4
        // = 2 digits, giving 01.
        while (hex.length() < bits.length() / 4) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }
}
