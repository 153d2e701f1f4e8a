// Stand-in tool for the backend's package build (not available): writes a wallpaper package in the
// format the engine reads (EncryptedAssetUnpacker) from plain wallpaper sources. Every .xml file
// (the manifest, layouts, font sheets) is stored without its ".xml" and encrypted: a 16-byte IV,
// then AES/CBC/NoPadding under the key the engine holds, the text padded with spaces to 16 bytes.
// Textures, JSON and other files are stored as they are.
package backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PackageWriter {

    /** The key literal of EncryptedAssetUnpacker. */
    private static final byte[] KEY = "AES_KEY_PLACEHOLDER_32_BYTES_XXX".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom random = new SecureRandom();

    /**
     * Writes the package as a zip whose entries lie under "src/" (unpacked into files/prirevo/<id>/).
     * Entries are stored uncompressed, so each local header carries its size.
     */
    public static void writeZip(File sourceDir, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        for (String path : list(sourceDir, "")) {
            byte[] data = encode(path, Files.readAllBytes(new File(sourceDir, path).toPath()));
            ZipEntry entry = new ZipEntry("src/" + targetName(path));
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        zip.finish();
    }

    /** Writes the package's files into a folder, e.g. the app's assets/default/src. */
    public static void writeDir(File sourceDir, File targetDir) throws IOException {
        for (String path : list(sourceDir, "")) {
            File target = new File(targetDir, targetName(path));
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), encode(path, Files.readAllBytes(new File(sourceDir, path).toPath())));
        }
    }

    private static String[] list(File dir, String prefix) {
        String[] names = dir.list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (String name : names) {
            File file = new File(dir, name);
            if (file.isDirectory()) {
                paths.addAll(Arrays.asList(list(file, prefix + name + "/")));
            } else {
                paths.add(prefix + name);
            }
        }
        return paths.toArray(new String[0]);
    }

    private static String targetName(String path) {
        return path.endsWith(".xml") ? path.substring(0, path.length() - 4) : path;
    }

    private static byte[] encode(String path, byte[] plain) throws IOException {
        if (!path.endsWith(".xml")) {
            return plain;
        }
        byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
        Arrays.fill(padded, plain.length, padded.length, (byte) ' ');
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(padded);
            byte[] result = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, result, 16, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot encrypt " + path, e);
        }
    }

    /** Usage: PackageWriter SOURCE_DIR OUT.zip|OUT_DIR */
    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        if (args[1].endsWith(".zip")) {
            try (OutputStream out = new FileOutputStream(args[1])) {
                writeZip(source, out);
            }
        } else {
            writeDir(source, new File(args[1]));
        }
        System.out.println("Wrote " + args[1] + " from " + source);
    }
}
