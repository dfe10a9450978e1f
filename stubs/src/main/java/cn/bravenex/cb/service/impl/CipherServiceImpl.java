package cn.bravenex.cb.service.impl;

import cn.bravenex.cb.util.AddressUtils;
import cn.bravenex.cb.util.IOUtils;
import cn.bravenex.cb.util.JsonUtils;
import cn.bravenex.cb.util.TdcbConfig;
import cn.bravenex.cipher.Cipher;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's cipher service (not available here), done with javax.crypto. A
 * keystore file is JSON holding the public key and the private key sealed with AES-GCM under a
 * key derived from the password. Keys travel as Base64 text; an unknown crypto gives null.
 */
public class CipherServiceImpl {

    private static final Base64.Encoder ENCODER = Base64.getEncoder();

    private static final Base64.Decoder DECODER = Base64.getDecoder();

    private static final String RSA_PADDING = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    /**
     * Makes a key pair, writes its keystore file and returns the account address.
     */
    public String generateKeyStore(String crypto, String password) {
        if (!known(crypto)) {
            return null;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(crypto);
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            javax.crypto.Cipher aes = sealer(javax.crypto.Cipher.ENCRYPT_MODE, password, salt, iv);
            JSONObject keyStore = new JSONObject();
            keyStore.put("crypto", crypto);
            keyStore.put("publicKey", ENCODER.encodeToString(pair.getPublic().getEncoded()));
            keyStore.put("salt", ENCODER.encodeToString(salt));
            keyStore.put("iv", ENCODER.encodeToString(iv));
            keyStore.put("sealedKey",
                ENCODER.encodeToString(aes.doFinal(pair.getPrivate().getEncoded())));
            String address = getAddress(crypto, keyStore.getString("publicKey"));
            IOUtils.generateFile(ENCODER.encodeToString(keyStore.toJSONString()
                    .getBytes(StandardCharsets.UTF_8)), TdcbConfig.getInstance().getAccountKsPath(),
                AddressUtils.getKsFilePath(address));
            return address;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * The keystore's public key, or null when the password does not open it.
     */
    public String getPublicKeyStr(String crypto, String path, String password) {
        JSONObject keyStore = open(crypto, path, password);
        return keyStore == null ? null : keyStore.getString("publicKey");
    }

    /**
     * The keystore's private key, or null when the password does not open it.
     */
    public String getPrivateKeyStr(String crypto, String path, String password) {
        JSONObject keyStore = open(crypto, path, password);
        return keyStore == null ? null : keyStore.getString("privateKey");
    }

    /**
     * The first 40 hex digits of the SHA-256 of the public key.
     */
    public String getAddress(String crypto, String publicKey) {
        if (!known(crypto)) {
            return null;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(DECODER.decode(publicKey))).substring(0, 40);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public String encrypt(String crypto, String text, String publicKey) {
        if (!known(crypto)) {
            return null;
        }
        try {
            return ENCODER.encodeToString(rsa(javax.crypto.Cipher.ENCRYPT_MODE, KeyFactory
                .getInstance(crypto).generatePublic(new X509EncodedKeySpec(DECODER.decode(publicKey))))
                .doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public String decrypt(String crypto, String text, String privateKey) {
        if (!known(crypto)) {
            return null;
        }
        try {
            return new String(rsa(javax.crypto.Cipher.DECRYPT_MODE, KeyFactory.getInstance(crypto)
                .generatePrivate(new PKCS8EncodedKeySpec(DECODER.decode(privateKey))))
                .doFinal(DECODER.decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static javax.crypto.Cipher rsa(int mode, java.security.Key key)
        throws GeneralSecurityException {
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance(RSA_PADDING);
        rsa.init(mode, key);
        return rsa;
    }

    private static boolean known(String crypto) {
        return Cipher.Type.RSA.name().equals(crypto);
    }

    /**
     * The keystore file with its private key unsealed, or null when it can't be read or opened.
     */
    private JSONObject open(String crypto, String path, String password) {
        String content = IOUtils.getBytes(path);
        if (!known(crypto) || content == null) {
            return null;
        }
        JSONObject keyStore = JsonUtils.fromJson(
            new String(DECODER.decode(content), StandardCharsets.UTF_8), JSONObject.class);
        if (keyStore == null) {
            return null;
        }
        try {
            javax.crypto.Cipher aes = sealer(javax.crypto.Cipher.DECRYPT_MODE, password,
                DECODER.decode(keyStore.getString("salt")), DECODER.decode(keyStore.getString("iv")));
            keyStore.put("privateKey", ENCODER.encodeToString(
                aes.doFinal(DECODER.decode(keyStore.getString("sealedKey")))));
            return keyStore;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static javax.crypto.Cipher sealer(int mode, String password, byte[] salt, byte[] iv)
        throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return aes;
    }

}
