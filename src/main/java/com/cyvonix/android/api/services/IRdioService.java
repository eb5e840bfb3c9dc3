/*
 * Two calls into the Rdio app's service, with the binder plumbing for them. asInterface gives
 * callers either the in-process Stub or a Proxy. The Proxy writes the interface token and string
 * arguments into a Parcel, transacts and reads the answer. On the service side, Stub.onTransact
 * checks the token, reads the same arguments in the same order, calls the implementation and
 * writes the result. Both sides must agree on the transaction codes and the argument order.
 */
package com.cyvonix.android.api.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the service that the Rdio Android App exports for bound clients.
 */
public interface IRdioService extends IInterface {

	public String getPlaybackToken(String appKey, String appSecret) throws RemoteException;

	/**
	 * @return 0 none, 1 in trial, 2 web only, 3 unlimited; anything else is anonymous
	 */
	public int getUserSubscriptionType() throws RemoteException;

	public static abstract class Stub extends Binder implements IRdioService {
		private static final String DESCRIPTOR = "com.cyvonix.android.api.services.IRdioService";
		/**
		 * Proxy and Stub share these codes; any other code falls through to Binder's own
		 * onTransact.
		 */
		static final int TRANSACTION_getPlaybackToken = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getUserSubscriptionType = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the service runs in this process, otherwise a proxy over the binder.
		 */
		public static IRdioService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IRdioService ? (IRdioService) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_getPlaybackToken:
				data.enforceInterface(DESCRIPTOR);
				// Read in the order Proxy.call wrote them: key first, then secret.
				String token = getPlaybackToken(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeString(token);
				return true;
			case TRANSACTION_getUserSubscriptionType:
				data.enforceInterface(DESCRIPTOR);
				int type = getUserSubscriptionType();
				reply.writeNoException();
				reply.writeInt(type);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRdioService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Returns the reply still unread, for the caller to read and recycle. On a
			 * RemoteException the reply is recycled here before rethrowing. The request parcel is
			 * recycled in every case.
			 */
			private Parcel call(int code, String... args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					for (String arg : args) {
						data.writeString(arg);
					}
					remote.transact(code, data, reply, 0);
					// Throws an exception that the service wrote in place of writeNoException,
					// before any result is read.
					reply.readException();
					return reply;
				} catch (RemoteException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			@Override
			public String getPlaybackToken(String appKey, String appSecret) throws RemoteException {
				Parcel reply = call(TRANSACTION_getPlaybackToken, appKey, appSecret);
				String token = reply.readString();
				reply.recycle();
				return token;
			}

			@Override
			public int getUserSubscriptionType() throws RemoteException {
				Parcel reply = call(TRANSACTION_getUserSubscriptionType);
				int type = reply.readInt();
				reply.recycle();
				return type;
			}
		}
	}
}
