/*
 * Drives IDataPort.IDataPortStub through transact with hand-built parcels, the way a remote caller
 * would. This checks the order in which the stub reads each method's arguments and what it writes
 * back. Codes FIRST_CALL_TRANSACTION plus 0, 1 and 2 select getSize, readData and writeData. Every
 * request starts with the interface token and then the plugin name, and call also checks that the
 * name reached the method.
 */
package valledor.framework.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDataPortTest {
	/**
	 * Has to equal the stub's descriptor. Otherwise the interface-token check rejects the call.
	 */
	private static final String DESCRIPTOR = "valledor.framework.sdk.IDataPort";

	/** A plugin's port: records what it is called with and answers fixed values. */
	private static class Port extends IDataPort.IDataPortStub {
		String plugin;
		byte[] written;
		int writtenSize;

		public long getSize(String plugin) {
			this.plugin = plugin;
			return 42L;
		}

		public int readData(String plugin, byte[] data) {
			this.plugin = plugin;
			// Sets only the first byte and leaves the rest of the buffer zero, so the reply shows
			// whether the stub sends the whole buffer back.
			data[0] = 7;
			return 1;
		}

		public void writeData(String plugin, byte[] data, int dataSize) {
			this.plugin = plugin;
			written = data;
			writtenSize = dataSize;
		}
	}

	private final Port port = new Port();
	private final Parcel data = Parcel.obtain();
	private final Parcel reply = Parcel.obtain();

	private Parcel call(int index) throws Exception {
		// transact returns true only when the stub handled the code.
		assertTrue(port.transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0));
		// The reply starts with an exception header. Reading it first positions the parcel at the
		// result, and it throws if the stub reported an exception.
		reply.readException();
		assertEquals("demo", port.plugin);
		return reply;
	}

	@Test
	public void getSizeWritesTheSize() throws Exception {
		data.writeInterfaceToken(DESCRIPTOR);
		data.writeString("demo");
		assertEquals(42L, call(0).readLong());
	}

	@Test
	public void readDataWritesResultAndFilledBuffer() throws Exception {
		data.writeInterfaceToken(DESCRIPTOR);
		data.writeString("demo");
		// Only the buffer length 3 is sent. The stub makes a 3-byte array and passes it to
		// readData, then replies with the result 1 and the filled array {7, 0, 0}.
		data.writeInt(3);
		Parcel reply = call(1);
		assertEquals(1, reply.readInt());
		assertArrayEquals(new byte[] {7, 0, 0}, reply.createByteArray());
	}

	@Test
	public void writeDataHandsBytesAndSize() throws Exception {
		data.writeInterfaceToken(DESCRIPTOR);
		data.writeString("demo");
		// The array comes before the size, which is the order writeData's arguments are read in.
		data.writeByteArray(new byte[] {1, 2, 3});
		data.writeInt(3);
		call(2);
		assertArrayEquals(new byte[] {1, 2, 3}, port.written);
		assertEquals(3, port.writtenSize);
	}
}
