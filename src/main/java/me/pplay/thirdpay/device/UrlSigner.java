/*
 * Builds an encrypted request query from a parameter map. encryptQuery sorts the keys, joins the
 * non-null values into a plain query for signing and a URL-encoded query for sending, then passes
 * the signed string through native encryption and Base64. md5 supplies the signature as lowercase
 * hex.
 */
package me.pplay.thirdpay.device;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.pplay.thirdpay.appcore.encryption.EncryptAESJni;
import me.pplay.thirdpay.log.Logger;

public class UrlSigner {

    private static final String tag = UrlSigner.class.getName();

    private static String md5(String string) {
        String value = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes by that
            // encoding; the output is 32 hex characters.
            md.update(string.getBytes());
            byte[] byteData = md.digest();
            StringBuffer hexString = new StringBuffer("");
            for (int i = 0; i < byteData.length; i++) {
                hexString.append(String.format("%02x", 0xFF & byteData[i]));
            }
            value = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e);
        }
        return value;
    }

    public static String buildSignedQuery(Map<String, String> maps) {
        return encryptQuery(maps);
    }
    
    // Sorted key=value query, signed with MD5, AES-encrypted natively and Base64-encoded.
    private static String encryptQuery(Map<String, String> maps) {
        String url = null;
        String query = "";
        String encoded = "";
        try {
            List<String> keys = new ArrayList<String>(maps.keySet());
            // Sorting fixes the parameter order, so the same map always yields the same signature
            // regardless of map iteration order.
            Collections.sort(keys);
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String value = maps.get(key);
                if (value != null) {
                    // Example: {b:"x y", a:"1"} gives plain "a=1&b=x y" and encoded "a=1&b=x+y";
                    // the signature covers the plain form.
                    query += (key + "=" + value + "&");
                    encoded += (key + "=" + URLEncoder.encode(value, "utf-8") + "&");
                }
            }
            // If every value is null or the map is empty, query is empty and substring(0, -1)
            // throws an unchecked exception that is not caught here.
            String plainQuery = query.substring(0, query.length() - 1);
            String encodedQuery = encoded.substring(0, encoded.length() - 1);
            Logger.log("getUrlString prestr = " + plainQuery);
            // The digest covers the plain query plus "&sign=" and a fixed key string, while the
            // appended sign travels with the encoded query.
            String value = encodedQuery + "&sign=" + md5(plainQuery + "&sign=SIGN_KEY_PLACEHOLDER");
            Logger.log("getUrlString default info::::" + value);
            byte[] encrypted = EncryptAESJni.EncryptAESNetwork(value.getBytes());
            Logger.log("getUrlString default info:::: test " + encrypted);
            String base64 = Base64Codec.encode(encrypted);
            Logger.log("getUrlString default info:::: ab64 " + base64);
            url = "?" + base64;
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }
}
