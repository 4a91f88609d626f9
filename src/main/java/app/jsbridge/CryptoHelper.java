/*
 * Holds two stateless helpers behind a singleton. decryptAes turns Base64 text into a string using
 * AES in CBC mode, with the key read from JsKit's remote config on each call. verifyMd5 hashes a
 * file and compares the result with an expected hex digest. Both report failure through their
 * result: null from decryptAes, false from verifyMd5, except that a read error while hashing is
 * rethrown.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.config.JsRemoteConfig;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {
    public static final CryptoHelper INSTANCE = new CryptoHelper();

    /**
     * Returns null when no key is configured or when any step throws. NoPadding means the decoded
     * data must be a whole number of 16-byte blocks, and the key bytes must be 16, 24 or 32 long;
     * otherwise doFinal or init throws and the catch returns null.
     */
    public final String decryptAes(String base64) {

        try {
            Intrinsics.checkNotNullParameter(base64, "base64");
            Charset charset = Charsets.UTF_8;
            byte[] cipherData = base64.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(cipherData, "this as java.lang.String).getBytes(charset)");
            cipherData = Base64.decode(cipherData, Base64.DEFAULT);
            Intrinsics.checkNotNullExpressionValue(cipherData, "decode(base64.toByteArra\u2026roid.util.Base64.DEFAULT)");
            // The key is the app's own, from JsRemoteConfig; without one nothing is decrypted.
            JsRemoteConfig remoteConfig = JsKit.INSTANCE.getRemoteConfig();
            String aesKey = remoteConfig != null ? remoteConfig.getAesKey() : null;
            if (aesKey == null) {
                return null;
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getBytes(charset), "AES");
            // CBC needs a 16-byte IV, and this 16-character ASCII literal encodes to exactly 16
            // UTF-8 bytes.
            IvParameterSpec iv = new IvParameterSpec("@@@@&&&&####$$$$".getBytes(charset));
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            byte[] decrypted = cipher.doFinal(cipherData);
            int size = 0;
            Intrinsics.checkNotNullExpressionValue(decrypted, "original");
            // The plaintext ends at the first zero byte of the padding
            int length = decrypted.length;
            int index = 0;
            // For example, a 16-byte block holding 5 text bytes followed by 11 zeros gives size 5.
            // If no byte is zero, size is the full length and the whole block is decoded.
            while (index < length) {
                byte value = decrypted[index];
                index++;
                if (value != 0) {
                    size++;
                } else {
                    break;
                }
            }
            return new String(decrypted, 0, size, charset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false when md5 is empty, the file is null, MD5 is unavailable or the file cannot be
     * opened; in each case no digest is computed. An IOException while reading is not turned into
     * false but rethrown as a RuntimeException.
     */
    public final boolean verifyMd5(String md5, File updateFile) {
        Intrinsics.checkNotNullParameter(md5, "md5");
        String message;
        if (!TextUtils.isEmpty(md5) && updateFile != null) {
            String content = null;
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                message = "Exception while getting digest";
                Log.e("JsBridge", message, e);
            }

            InputStream is = null;
            // Each stage runs only if the one before it succeeded, and a failure is only logged,
            // so content stays null and the method falls through to the false branch.
            if (digest != null) {
                try {
                    is = new FileInputStream(updateFile);
                } catch (FileNotFoundException e) {
                    message = "Exception while getting FileInputStream";
                    Log.e("JsBridge", message, e);
                }
            }

            if (is != null) {
                byte[] buffer = new byte[8192];
                try {
                    int count;
                    // read returns -1 at end of file, which ends the loop; each chunk of up to
                    // 8192 bytes is fed to the digest.
                    while ((count = is.read(buffer)) > 0) {
                        digest.update(buffer, 0, count);
                    }
                    byte[] md5bytes = digest.digest();
                    Intrinsics.checkNotNullExpressionValue(md5bytes, "digest.digest()");
                    // Signum 1 makes the 16 digest bytes an unsigned number. toString(16) drops
                    // leading zeros, so a digest starting with byte 0x0a yields 31 hex digits;
                    // %32s pads that to 32 with one space, and the replace turns it into a leading
                    // 0.
                    BigInteger bigInt = new BigInteger(1, md5bytes);
                    String hex = bigInt.toString(16);
                    Intrinsics.checkNotNullExpressionValue(hex, "bigInt.toString(16)");
                    String padded = String.format("%32s", Arrays.copyOf(new Object[]{hex}, 1));
                    Intrinsics.checkNotNullExpressionValue(padded, "format(format, *args)");
                    content = StringsKt.replace(padded, ' ', '0', false);
                } catch (IOException e) {
                    throw new RuntimeException("Unable to process file for MD5", e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        message = "Exception on closing MD5 input stream";
                        Log.e("JsBridge", message, e);
                    }
                }
            }

            if (content != null) {
                message = Intrinsics.stringPlus("Calculated digest: ", content);
                JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
                if (bridgeConfig != null && bridgeConfig.isDebug()) {
                    Log.v("JsBridge", message);
                }

                message = Intrinsics.stringPlus("Provided digest: ", md5);
                bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
                if (bridgeConfig != null && bridgeConfig.isDebug()) {
                    Log.v("JsBridge", message);
                }

                // The comparison ignores case, so an upper-case expected digest still matches the
                // lower-case hex computed here.
                return StringsKt.equals(content, md5, true);
            } else {
                message = "calculatedDigest null";
                Log.e("JsBridge", message, (Throwable) null);
                return false;
            }
        } else {
            message = "MD5 string empty or updateFile null";
            Log.e("JsBridge", message, (Throwable) null);
            return false;
        }
    }
}
