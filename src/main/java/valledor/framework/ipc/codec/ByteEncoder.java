package valledor.framework.ipc.codec;

import android.util.Base64;

public class ByteEncoder {

	// standard Base64 on one line
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
