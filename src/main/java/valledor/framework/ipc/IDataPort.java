/*
 * Binder interface through which a client reads a plugin's size and exchanges byte buffers with a
 * service. The stub unpacks each incoming transaction code, calls the matching abstract method and
 * writes the result to the reply parcel.
 */
package valledor.framework.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IDataPort extends IInterface {

	public long getSize(String plugin);

	public int readData(String plugin, byte data[]);

	public void writeData(String plugin, byte[] data,
			int dataSize);
	
	
	/**
	 * Subclasses supply getSize, readData and writeData. The constructor registers the descriptor
	 * so local callers can get this object back.
	 */
	public abstract static class IDataPortStub extends Binder implements IDataPort {
		public IDataPortStub() {
			attachInterface(this, "valledor.framework.sdk.IDataPort");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws android.os.RemoteException {
			// Must equal the descriptor passed to attachInterface. enforceInterface rejects
			// callers that used a different one.
			String DESCRIPTOR = "valledor.framework.sdk.IDataPort";
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getSize: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0 = data.readString();
					long _result = this.getSize(_arg0);
					reply.writeNoException();
					reply.writeLong(_result);
					return true;
				}
				case TRANSACTION_readData: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					byte[] _arg1s = null;
					int _arg1_len;
					// Only the buffer length comes from the caller. A negative length passes null
					// to readData, otherwise a zeroed array of that size.
					_arg1_len = data.readInt();
					if (_arg1_len < 0) {
						_arg1s = null;
					} else {
						_arg1s = new byte[_arg1_len];
					}
					int _result = this.readData(_arg0, _arg1s);
					reply.writeNoException();
					reply.writeInt(_result);
					// The array that readData filled is written after the int result, so the
					// caller must read in that same order.
					reply.writeByteArray(_arg1s);
					return true;
				}
				case TRANSACTION_writeData: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					byte[] _arg1s;
					// Unlike readData, the full contents are copied from the caller here, followed
					// by a separate size int.
					_arg1s = data.createByteArray();
					int _arg2;
					_arg2 = data.readInt();					
					this.writeData(_arg0, _arg1s, _arg2);
					reply.writeNoException();
					return true;
				}
			
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static final int TRANSACTION_getSize = (IBinder.FIRST_CALL_TRANSACTION + 0);
		private static final int TRANSACTION_readData = (IBinder.FIRST_CALL_TRANSACTION + 1);
		private static final int TRANSACTION_writeData = (IBinder.FIRST_CALL_TRANSACTION + 2);

		
	}

}
