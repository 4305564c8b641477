/*
 * Produces text that fits a given pixel width and encrypts strings with RSA. Both text helpers
 * take only the first line and measure characters one by one with the Paint. One shortens the line
 * in the middle and the other at the end, each around a "..." marker. publicEncrypt uses
 * rsaSplitCodec to cut the input into blocks that fit the key, and both encrypt methods return
 * Base64 text.
 */
package cn.fentelin.ufile.util;

import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class TextUtil {
    private static final String ellipsizeStr = "...";

    public static String getAdjustedEllipsizeText(Paint paint, String text, int normalWidth) {
        // Carriage returns are removed and only the first line is kept. Text made only of newlines
        // splits into an empty array and yields an empty string.
        String[] strArray = text.replaceAll("\r", "").split("\n");
        if (strArray.length == 0)
            return "";

        String firstLine = strArray[0];
        float totalWidth = paint.measureText(firstLine);
        float maxWidth = normalWidth;
        if (totalWidth <= maxWidth)
            return firstLine;

        // space is the width left after reserving room for "...". Each accepted character is
        // subtracted from it, and a character is kept only while strictly positive width remains.
        float space = maxWidth - paint.measureText(ellipsizeStr);
        float calcWidth;
        int i = 0, length = firstLine.length();
        StringBuilder newText = new StringBuilder(ellipsizeStr);
        // Characters are taken alternately from the front and the back, and the middle character
        // is never used. For example, "abcdefg" with room for four characters becomes "ab...fg".
        for (int j = length - 1; i < j; i++, j--) {
            char ch = firstLine.charAt(i);
            calcWidth = space - paint.measureText(String.valueOf(ch));
            if (calcWidth > 0) {
                newText.insert(i, ch);
                space = calcWidth;
                ch = firstLine.charAt(j);
                calcWidth = space - paint.measureText(String.valueOf(ch));
                if (calcWidth > 0) {
                    // Position i + 4 is just after "..." and the i front characters plus the one
                    // just inserted. Each new back character therefore lands before the back
                    // characters added earlier, which keeps the tail in its original order.
                    newText.insert(i + ellipsizeStr.length() + 1, ch);
                    space = calcWidth;
                } else
                    break;
            } else
                break;
        }
        return newText.toString();
    }

    public static String getAdjustedMultiLineText(Paint paint, String text, int normalWidth, int maxLine) {
        String[] strArray = text.replaceAll("\r", "").split("\n");
        if (strArray.length == 0)
            return "";

        String firstLine = strArray[0];
        float totalWidth = paint.measureText(firstLine);
        // The allowed width is the width of one line times maxLine. A line that fits is returned
        // whole, with no "...".
        float maxWidth = normalWidth * maxLine;
        if (totalWidth <= maxWidth)
            return firstLine;

        float space = maxWidth - paint.measureText(ellipsizeStr);
        float calcWidth;
        int i = 0, length = firstLine.length();
        StringBuilder newText = new StringBuilder(ellipsizeStr);
        // Only a prefix is kept, followed by "...". Because j stays at length - 1, at most length
        // - 1 characters can be copied.
        for (int j = length - 1; i < j; i++) {
            char ch = firstLine.charAt(i);
            calcWidth = space - paint.measureText(String.valueOf(ch));
            if (calcWidth > 0) {
                newText.insert(i, ch);
                space = calcWidth;
            } else
                break;
        }
        return newText.toString();
    }

    /**
     * 得到经过公钥加密后的字符串
     */
    public static String encryptByPublicKey(String data) throws GeneralSecurityException {
        // A single doFinal call means the input bytes must fit one PKCS#1 block, which is the key
        // size in bytes minus 11. The string is turned into bytes with the platform default
        // charset.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");// 创建Cipher对象
        c.init(Cipher.ENCRYPT_MODE, Contracts.getPublicKey());// 初始化模式为加密模式
        byte[] enBytes = c.doFinal(data.getBytes());// 加密
        // Base64.DEFAULT inserts line breaks into longer output and ends it with a newline.
        return Base64.encodeToString(enBytes, Base64.DEFAULT);
    }


    public static String publicEncrypt(String data, RSAPublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The input is encoded as UTF-8 and encrypted block by block, so long strings also
            // work. The encrypted blocks are joined and Base64-encoded as one text.
            return Base64.encodeToString(rsaSplitCodec(cipher, Cipher.ENCRYPT_MODE, data.getBytes("UTF-8"), publicKey.getModulus().bitLength()), Base64.DEFAULT);
        } catch (Exception e) {
            // Every checked failure, such as a bad key or an unsupported padding, is rethrown
            // unchecked.
            throw new RuntimeException("加密字符串时遇到异常", e);
        }
    }

    private static byte[] rsaSplitCodec(Cipher cipher, int opmode, byte[] datas, int keySize) {
        int maxBlock = 0;
        if (opmode == Cipher.DECRYPT_MODE) {
            // For decryption a block is the whole key size in bytes; for encryption PKCS#1 v1.5
            // padding takes 11 bytes. With a 2048-bit key that gives 256 and 245.
            maxBlock = keySize / 8;
        } else {
            maxBlock = keySize / 8 - 11;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] buff;
        int i = 0;
        try {
            // Example with a 2048-bit key and 500 input bytes: blocks of 245, 245 and 10 bytes,
            // each producing 256 output bytes, 768 in total. An empty input skips the loop and
            // returns an empty array.
            while (datas.length > offSet) {
                if (datas.length - offSet > maxBlock) {
                    buff = cipher.doFinal(datas, offSet, maxBlock);
                } else {
                    buff = cipher.doFinal(datas, offSet, datas.length - offSet);
                }
                out.write(buff, 0, buff.length);
                i++;
                offSet = i * maxBlock;
            }
        } catch (Exception e) {
            throw new RuntimeException("加解密阀值为[" + maxBlock + "]的数据时发生异常", e);
        }
        byte[] resultDatas = out.toByteArray();
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultDatas;
    }


}
