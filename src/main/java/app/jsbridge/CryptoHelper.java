package app.jsbridge;

import app.support.j_2;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;

import h9.d_2;
import h9.g_2;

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

    public final String decryptAes(String base64) {

        try {
            j_2.e(base64, "base64");
            Charset charset = d_2.b;
            byte[] cipherData = base64.getBytes(charset);
            j_2.d(cipherData, "this as java.lang.String).getBytes(charset)");
            cipherData = Base64.decode(cipherData, 0);
            j_2.d(cipherData, "decode(base64.toByteArra\u2026roid.util.Base64.DEFAULT)");
            SecretKeySpec secretKeySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(charset), "AES");
            IvParameterSpec iv = new IvParameterSpec("@@@@&&&&####$$$$".getBytes(charset));
            Cipher ecipher = Cipher.getInstance("AES/CBC/NoPadding");
            ecipher.init(2, secretKeySpec, iv);
            byte[] oldByteArray = ecipher.doFinal(cipherData);
            int size = 0;
            j_2.d(oldByteArray, "original");
            // The plaintext ends at the first zero byte of the padding
            int length = oldByteArray.length;
            int index = 0;
            while (index < length) {
                byte value = oldByteArray[index];
                index++;
                if (value != 0) {
                    size++;
                } else {
                    break;
                }
            }
            String decryptStr = new String(oldByteArray, 0, size, charset);
            return decryptStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final boolean verifyMd5(String md5, File updateFile) {
        j_2.e(md5, "md5");
        String message;
        if (!TextUtils.isEmpty(md5) && updateFile != null) {
            String content = null;
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                j_2.e("JsBridge", "tag");
                message = "Exception while getting digest";
                j_2.e(message, "message");
                Log.e("JsBridge", message, e);
            }

            InputStream is = null;
            if (digest != null) {
                try {
                    is = new FileInputStream(updateFile);
                } catch (FileNotFoundException e) {
                    j_2.e("JsBridge", "tag");
                    message = "Exception while getting FileInputStream";
                    j_2.e(message, "message");
                    Log.e("JsBridge", message, e);
                }
            }

            if (is != null) {
                byte[] buffer = new byte[8192];
                try {
                    int count;
                    while ((count = is.read(buffer)) > 0) {
                        digest.update(buffer, 0, count);
                    }
                    byte[] md5bytes = digest.digest();
                    j_2.d(md5bytes, "digest.digest()");
                    BigInteger bigInt = new BigInteger(1, md5bytes);
                    String hex = bigInt.toString(16);
                    j_2.d(hex, "bigInt.toString(16)");
                    String padded = String.format("%32s", Arrays.copyOf(new Object[]{hex}, 1));
                    j_2.d(padded, "format(format, *args)");
                    content = g_2.m(padded, ' ', '0', false, 4, null);
                } catch (IOException e) {
                    throw new RuntimeException("Unable to process file for MD5", e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        j_2.e("JsBridge", "tag");
                        message = "Exception on closing MD5 input stream";
                        j_2.e(message, "message");
                        Log.e("JsBridge", message, e);
                    }
                }
            }

            if (content != null) {
                message = j_2.l("Calculated digest: ", content);
                j_2.e("JsBridge", "tag");
                j_2.e(message, "message");
                JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
                if (bridgeConfig != null && bridgeConfig.isDebug()) {
                    Log.v("JsBridge", message);
                }

                message = j_2.l("Provided digest: ", md5);
                j_2.e("JsBridge", "tag");
                j_2.e(message, "message");
                bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
                if (bridgeConfig != null && bridgeConfig.isDebug()) {
                    Log.v("JsBridge", message);
                }

                return g_2.h(content, md5, true);
            } else {
                j_2.e("JsBridge", "tag");
                message = "calculatedDigest null";
                j_2.e(message, "message");
                Log.e("JsBridge", message, (Throwable) null);
                return false;
            }
        } else {
            j_2.e("JsBridge", "tag");
            message = "MD5 string empty or updateFile null";
            j_2.e(message, "message");
            Log.e("JsBridge", message, (Throwable) null);
            return false;
        }
    }
}
