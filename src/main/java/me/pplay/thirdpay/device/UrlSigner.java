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
        String query = encryptQuery(maps);
        return query;
    }
    
    // Sorted key=value query, signed with MD5, AES-encrypted natively and Base64-encoded.
    private static String encryptQuery(Map<String, String> maps) {
        String url = null;
        String query = "";
        String temp = "";
        try {
            List<String> temp_list = new ArrayList<String>(maps.keySet());
            Collections.sort(temp_list);
            for (int i = 0; i < temp_list.size(); i++) {
                String key = temp_list.get(i);
                String value = maps.get(key);
                if (value != null) {
                    query += (key + "=" + value + "&");
                    temp += (key + "=" + URLEncoder.encode(value, "utf-8") + "&");
                }
            }
            String pre_str = query.substring(0, query.length() - 1);
            String encoded_str = temp.substring(0, temp.length() - 1);
            Logger.log("getUrlString prestr = " + pre_str);
            String value = encoded_str + "&sign=" + md5(pre_str + "&sign=SIGN_KEY_PLACEHOLDER");
            Logger.log("getUrlString default info::::" + value);
            byte[] a = EncryptAESJni.EncryptAESNetwork(value.getBytes());
            Logger.log("getUrlString default info:::: test " + a);
            String ab64 = Base64Codec.encode(a);
            Logger.log("getUrlString default info:::: ab64 " + ab64);
            url = "?" + ab64;
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }
}
