package shell.adb.crypto;

import android.util.Base64;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbCrypto;

import java.io.File;

/** The app's ADB RSA key pair, made once and kept in the files dir. */
public class AdbKeys
{
	public static final AdbBase64 BASE64 = new AdbBase64()
	{
		@Override
		public String encodeToString(byte[] data)
		{
			// NO_WRAP keeps the encoded public key on a single line.
			return (Base64.encodeToString(data, Base64.NO_WRAP));
		}
	};

	public final AdbCrypto crypto;

	public AdbKeys(AdbCrypto crypto)
	{
		this.crypto = crypto;
	}

	/** Loads the stored pair; null when dir holds none. */
	public static AdbKeys load(File dir) throws Exception
	{
		File privateKey = new File(dir, "adbkey"), publicKey = new File(dir, "adbkey.pub");

		// Both files must exist; either one alone counts as no pair.
		if (!privateKey.exists() || !publicKey.exists())
			return (null);

		return (new AdbKeys(AdbCrypto.loadAdbKeyPair(BASE64, privateKey, publicKey)));
	}

	/** Makes a new pair and saves it in dir. */
	public static AdbKeys create(File dir) throws Exception
	{
		AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(BASE64);

		// These names must match the ones load reads, or a saved pair is not found.
		crypto.saveAdbKeyPair(new File(dir, "adbkey"), new File(dir, "adbkey.pub"));
		return (new AdbKeys(crypto));
	}
}
