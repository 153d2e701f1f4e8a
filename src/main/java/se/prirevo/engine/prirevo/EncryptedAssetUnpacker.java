/*
 * Reads unpacked content that is stored AES-encrypted. Every stream AssetUnpacker opens, the
 * manifest or any other file, is wrapped in a decrypting stream. Names ending in .xml are looked
 * up without that extension. A null from the base class, or a failed decrypt setup, comes back as
 * null.
 */
package se.prirevo.engine.prirevo;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import se.prirevo.engine.utils.PrireVoLog;

public class EncryptedAssetUnpacker extends AssetUnpacker
{
    @Override
    public InputStream openAsset(Context context, String name) throws FileNotFoundException
    {
        InputStream unencrypted = super.openAsset(context, name);
        return decrypt(unencrypted);
    }

    @Override
    public InputStream openFile(File dir, String name) throws FileNotFoundException
    {
        InputStream unencrypted = super.openFile(dir, name);
        return decrypt(unencrypted);
    }

    /**
     * For example, layout.xml resolves to layout in dir; other names are used as given.
     */
    @Override
    protected File resolveFile(File dir, String name)
    {
        if (name.endsWith(".xml"))
        {
            name = name.substring(0, name.length() - 4);
        }
        return new File(dir, name);
    }

    /**
     * Returns null for null input, a short IV read or a cipher setup failure (closing the stored
     * file), and callers read null as a missing file. With NoPadding, the ciphertext length must
     * be a multiple of 16.
     */
    private CipherInputStream decrypt(InputStream is)
    {
        if (is == null)
        {
            return null;
        }

        try
        {
            // The first 16 bytes of each file are the IV; once they are read, the stream sits at
            // the ciphertext, which the cipher stream then reads. A single read that returns fewer
            // than 16 bytes counts as failure.
            byte[] iv = new byte[16];
            if (is.read(iv) != 16)
            {
                throw new IOException("Read wrong IV size");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The key bytes come from String.getBytes with the platform default charset; AES needs
            // 16, 24 or 32 of them, or init throws InvalidKeyException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_PLACEHOLDER_32_BYTES_XXX".getBytes(), "AES"), new IvParameterSpec(iv));

            return new CipherInputStream(is, cipher);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e)
        {
            PrireVoLog.error("Unable to initialize Cipher.");
        }
        catch (IOException e)
        {
            PrireVoLog.error("Failed to read IV.");
        }

        try
        {
            is.close();
        }
        catch (IOException e)
        {
            // Nothing more to release.
        }
        return null;
    }

    /**
     * The manifest name has no extension, so the .xml stripping in resolveFile does not apply to
     * it.
     */
    @Override
    protected String getManifestName()
    {
        return "manifest";
    }
}
