package com.i2e1.swapp.util;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCrypto {

    private static KeyStoreCrypto instance;
    private String keyAlias = "RSA_I2e1_Key";
    private Context context;
    private KeyPair keyPair;

    private KeyStoreCrypto(Context context) {
        this.context = context.getApplicationContext();
    }

    public static KeyStoreCrypto getInstance(Context context) {
        if (instance == null) {
            instance = new KeyStoreCrypto(context);
        }
        return instance;
    }

    public void initKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(keyAlias)) {
            createKey(context, keyAlias);
        }
        KeyStore.PrivateKeyEntry kEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias, null);
        PrivateKey prk = kEntry.getPrivateKey();
        Certificate cert = kEntry.getCertificate();
        PublicKey puk = cert.getPublicKey();
        keyPair = new KeyPair(puk, prk);
    }

    public void deleteKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(keyAlias)) {
            ks.deleteEntry(keyAlias);
        }
    }

    private static void createKey(Context context, String alias) throws Exception {
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 10);

        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime());
        KeyPairGeneratorSpec keySpec = builder.build();

        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpGenerator.initialize(keySpec);
        KeyPair kp = kpGenerator.generateKeyPair();
    }

    public String getPublicKeyBase64() throws Exception {
        return Base64.encodeToString(((RSAPublicKey) keyPair.getPublic()).getEncoded(), Base64.DEFAULT);
    }

    public boolean verifyEncrypted(String encText, String text) {
        byte[] encData = Base64.decode(encText, Base64.DEFAULT);
        byte[] decryptData;
        String decryptedText = "";
        try {
            decryptData = rsaDecrypt(encData);
            decryptedText = new String(decryptData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.equals(decryptedText);
    }

    public String encrypt(String text) throws Exception {
        byte[] encrypted = rsaEncrypt(text.getBytes());
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public byte[] decryptBase64(String encryptedText) {
        byte[] encrypted = Base64.decode(encryptedText, Base64.DEFAULT);
        byte[] decrypted = new byte[8];
        try {
            decrypted = rsaDecrypt(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    private byte[] rsaEncrypt(byte[] secret) throws Exception {
        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        inputCipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
        cipherOutputStream.write(secret);
        cipherOutputStream.close();

        byte[] vals = outputStream.toByteArray();
        return vals;
    }

    private byte[] rsaDecrypt(byte[] encrypted) throws Exception {
        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        output.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (Byte) values.get(i);
        }
        cipherInputStream.close();
        return bytes;
    }

    public static byte[] aesEncrypt(byte[] input, byte[] key, byte[] iv) throws Exception{
        Cipher inputCipher = Cipher.getInstance("AES/CFB/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        inputCipher.init(Cipher.ENCRYPT_MODE,keySpec, ivParameterSpec);
        return inputCipher.doFinal(input);
    }

    public static byte[] aesDecrypt(byte[] input, byte[] key, byte[] iv) throws Exception{
        Cipher inputCipher = Cipher.getInstance("AES/CFB/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        inputCipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
        return inputCipher.doFinal(input);
    }
}
