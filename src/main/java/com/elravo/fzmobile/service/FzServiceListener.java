/*
 * Callback API the service uses to notify its clients, built with the same Binder layout as the
 * service interface. The client implements Stub, and the service reaches it through Proxy. Each
 * callback is a synchronous transaction whose reply carries only the exception header, and onError
 * passes its code as a single int.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which FzService tells its clients about login, errors and push
 * tokens (written as the aidl tool would write it).
 */
public interface FzServiceListener extends IInterface {

	void onError(int errorCode) throws RemoteException;

	void onInit() throws RemoteException;

	void onPushTokenUpdated() throws RemoteException;

	abstract class Stub extends Binder implements FzServiceListener {
		private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceListener";
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onInit = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onPushTokenUpdated = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static FzServiceListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof FzServiceListener) {
				return (FzServiceListener) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case checks the interface token itself, and unknown codes fall through to
			// Binder's own handling in the default branch.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onError:
				data.enforceInterface(DESCRIPTOR);
				onError(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_onInit:
				data.enforceInterface(DESCRIPTOR);
				onInit();
				reply.writeNoException();
				return true;
			case TRANSACTION_onPushTokenUpdated:
				data.enforceInterface(DESCRIPTOR);
				onPushTokenUpdated();
				reply.writeNoException();
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements FzServiceListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onError(int errorCode) throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(errorCode);
				// Flags 0 make this a two-way transaction, so the call blocks until the client's
				// callback has returned.
				call(TRANSACTION_onError, data);
			}

			@Override
			public void onInit() throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				call(TRANSACTION_onInit, data);
			}

			@Override
			public void onPushTokenUpdated() throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				call(TRANSACTION_onPushTokenUpdated, data);
			}

			/**
			 * Both Parcels are recycled in the finally block whether transact or readException
			 * throws. Nothing is returned because the callbacks have no results.
			 */
			private void call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
