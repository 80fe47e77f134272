/*
 * Defines the service's remote API and the Binder plumbing for it. Stub is subclassed on the
 * service side. asInterface gives clients either that same object, when in the same process, or a
 * Proxy that marshals each call into a Parcel. Every call carries the interface token and runs
 * synchronously, and every reply starts with an exception header that Proxy rethrows through
 * readException. Listener arguments travel as strong binders and are rewrapped with
 * FzServiceListener.Stub.asInterface on the receiving side. Transaction codes run consecutively
 * from FIRST_CALL_TRANSACTION, and both sides depend on that order.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of FzService for the overlay view and the game (written as the aidl tool
 * would write it).
 */
public interface FzServiceInterface extends IInterface {

	boolean isLoggedIn() throws RemoteException;

	void addListener(FzServiceListener listener) throws RemoteException;

	void removeListener(FzServiceListener listener) throws RemoteException;

	String getHost() throws RemoteException;

	void onPause() throws RemoteException;

	void onResume() throws RemoteException;

	void resetCookies() throws RemoteException;

	boolean isAlive() throws RemoteException;

	boolean isPaused() throws RemoteException;

	List<String> getCookies() throws RemoteException;

	abstract class Stub extends Binder implements FzServiceInterface {
		private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceInterface";
		/**
		 * These codes must stay consecutive. onTransact checks the range from isLoggedIn to
		 * getCookies and handles getCookies in the switch's default branch.
		 */
		static final int TRANSACTION_isLoggedIn = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getHost = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_onPause = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_onResume = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_resetCookies = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_isAlive = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getCookies = IBinder.FIRST_CALL_TRANSACTION + 9;

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
			// returns it and marshalling is skipped.
			attachInterface(this, DESCRIPTOR);
		}

		public static FzServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			// A local object is returned directly, so calls run on the caller's thread with no
			// Parcels involved.
			if (local instanceof FzServiceInterface) {
				return (FzServiceInterface) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the interface's range are left to Binder's own handling.
			if (code < TRANSACTION_isLoggedIn || code > TRANSACTION_getCookies) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException if the caller did not write the matching interface token
			// first.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_isLoggedIn:
				boolean loggedIn = isLoggedIn();
				reply.writeNoException();
				// Booleans travel as ints, 1 for true and 0 for false, and Proxy reads any
				// non-zero value as true.
				reply.writeInt(loggedIn ? 1 : 0);
				break;
			case TRANSACTION_addListener:
				// A null binder becomes a null listener, which the implementation receives as it
				// is.
				addListener(FzServiceListener.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			case TRANSACTION_removeListener:
				removeListener(FzServiceListener.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			case TRANSACTION_getHost:
				String host = getHost();
				reply.writeNoException();
				reply.writeString(host);
				break;
			case TRANSACTION_onPause:
				onPause();
				reply.writeNoException();
				break;
			case TRANSACTION_onResume:
				onResume();
				reply.writeNoException();
				break;
			case TRANSACTION_resetCookies:
				resetCookies();
				reply.writeNoException();
				break;
			case TRANSACTION_isAlive:
				boolean alive = isAlive();
				reply.writeNoException();
				reply.writeInt(alive ? 1 : 0);
				break;
			case TRANSACTION_isPaused:
				boolean paused = isPaused();
				reply.writeNoException();
				reply.writeInt(paused ? 1 : 0);
				break;
			// Only TRANSACTION_getCookies can reach here, because the range check and the cases
			// above cover every other code.
			default:
				List<String> cookies = getCookies();
				reply.writeNoException();
				reply.writeStringList(cookies);
				break;
			}
			return true;
		}

		private static class Proxy implements FzServiceInterface {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private Parcel request() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			/**
			 * Sends the call and returns the reply with the exception header read; the caller
			 * reads the result and recycles the reply.
			 */
			private Parcel call(int code, Parcel data) throws RemoteException {
				// The request Parcel is recycled in every case. The reply is recycled here only on
				// failure; on success the caller owns it and must recycle it after reading.
				Parcel reply = Parcel.obtain();
				try {
					remote.transact(code, data, reply, 0);
					// Rethrows, in this process, an exception that the service side wrote into the
					// reply.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private void callVoid(int code, Parcel data) throws RemoteException {
				call(code, data).recycle();
			}

			private boolean callBoolean(int code) throws RemoteException {
				Parcel reply = call(code, request());
				try {
					// Reads the int that onTransact wrote: 0 is false and anything else is true.
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
				}
			}

			@Override
			public boolean isLoggedIn() throws RemoteException {
				return callBoolean(TRANSACTION_isLoggedIn);
			}

			@Override
			public void addListener(FzServiceListener listener) throws RemoteException {
				Parcel data = request();
				// The listener's binder is sent rather than the object. For a Stub that binder is
				// the object itself; for a Proxy it is the remote binder.
				data.writeStrongBinder(listener == null ? null : listener.asBinder());
				callVoid(TRANSACTION_addListener, data);
			}

			@Override
			public void removeListener(FzServiceListener listener) throws RemoteException {
				Parcel data = request();
				data.writeStrongBinder(listener == null ? null : listener.asBinder());
				callVoid(TRANSACTION_removeListener, data);
			}

			@Override
			public String getHost() throws RemoteException {
				Parcel reply = call(TRANSACTION_getHost, request());
				try {
					return reply.readString();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void onPause() throws RemoteException {
				callVoid(TRANSACTION_onPause, request());
			}

			@Override
			public void onResume() throws RemoteException {
				callVoid(TRANSACTION_onResume, request());
			}

			@Override
			public void resetCookies() throws RemoteException {
				callVoid(TRANSACTION_resetCookies, request());
			}

			@Override
			public boolean isAlive() throws RemoteException {
				return callBoolean(TRANSACTION_isAlive);
			}

			@Override
			public boolean isPaused() throws RemoteException {
				return callBoolean(TRANSACTION_isPaused);
			}

			@Override
			public List<String> getCookies() throws RemoteException {
				Parcel reply = call(TRANSACTION_getCookies, request());
				try {
					// Rebuilds the list written by writeStringList; a null list written by the
					// service comes back as null.
					return reply.createStringArrayList();
				} finally {
					reply.recycle();
				}
			}
		}
	}
}
