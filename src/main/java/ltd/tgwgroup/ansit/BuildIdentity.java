package ltd.tgwgroup.ansit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class BuildIdentity {
    /**
     * Returns the SHA-256 of the file as 64 lowercase hex chars. A null or non-file path throws
     * IOException.
     */
    static String digest(String installedPath) throws IOException {
        if (installedPath == null || !new File(installedPath).isFile()) {
            throw new IOException("Installed APK unavailable");
        }
        try (FileInputStream input = new FileInputStream(installedPath)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            char[] hex = new char[hash.length * 2];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int index = 0; index < hash.length; index++) {
                // The mask maps a signed byte to 0 to 255 before indexing, so -1 becomes 255 and
                // gives "ff".
                int value = hash[index] & 0xff;
                hex[index * 2] = alphabet[value >>> 4];
                hex[index * 2 + 1] = alphabet[value & 15];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private BuildIdentity() {}
}
