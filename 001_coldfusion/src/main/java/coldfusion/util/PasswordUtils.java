package coldfusion.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords the server keeps, with a key made from a seed. The seed lasts across
 * restarts in lib/seed.properties under the server home (CFUSION_HOME); a change of seed is
 * handed to every observer.
 */
public class PasswordUtils extends Observable {

    private static final PasswordUtils instance = new PasswordUtils();
    private static final SecureRandom random = new SecureRandom();
    private String seed;

    public static PasswordUtils getInstance() {
        return instance;
    }

    /**
     * The seed in force, read from the seed file, or made and written there on first use.
     */
    public synchronized String getSeedValue() {
        if (seed == null) {
            Properties props = new Properties();
            File file = seedFile();
            if (file.exists()) {
                try (Reader reader = new FileReader(file)) {
                    props.load(reader);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            seed = props.getProperty("seed");
            if (seed == null) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                storeSeed(Base64.getEncoder().encodeToString(bytes));
            }
        }
        return seed;
    }

    /**
     * Changes the seed, keeps it, and hands the new seed to the observers.
     */
    public void setSeedValue(String newSeed) {
        synchronized (this) {
            storeSeed(newSeed);
            setChanged();
        }
        notifyObservers(newSeed);
    }

    /**
     * A new observer is handed the current seed at once.
     */
    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        o.update(this, getSeedValue());
    }

    private void storeSeed(String newSeed) {
        Properties props = new Properties();
        props.setProperty("seed", newSeed);
        File file = seedFile();
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            props.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        seed = newSeed;
    }

    private static File seedFile() {
        String home = System.getenv().get("CFUSION_HOME");
        if (null == home) {
            home = System.getProperty("CFUSION_HOME");
        }
        return new File(home + File.separator + "lib", "seed.properties");
    }

    /**
     * AES-GCM with a key made from the seed; the result is the random IV and the cipher text, in
     * Base64.
     */
    public static String encryptPassword(String text, String seed) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(seed), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptPassword(String text, String seed) {
        try {
            byte[] bytes = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(seed), new GCMParameterSpec(128, bytes, 0, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Error: the text was not encrypted with this seed", e);
        }
    }

    private static SecretKeySpec key(String seed) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
