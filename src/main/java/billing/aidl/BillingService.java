/*
 * Defines the client side of a binder interface for billing calls and turns each call into a
 * Parcel transaction. Stub.asInterface returns the local object when the binder lives in the same
 * process, and otherwise a Proxy. The Proxy writes the interface token and the arguments, sends
 * them with a fixed transaction code, then reads an exception marker and the result from the
 * reply. When a transaction returns false and a static default implementation is set, the Proxy
 * forwards the same call there instead. Each Proxy method obtains two Parcels and recycles them in
 * a finally block.
 */
package billing.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * In-app billing service binder interface
 */
public interface BillingService extends IInterface {
    /**
     * Binder base whose static helpers choose between an in-process implementation and a Proxy
     * over a remote binder.
     */
    abstract class Stub extends Binder implements BillingService {
        /**
         * A null binder gives null. Otherwise queryLocalInterface with the descriptor yields the
         * in-process object, and any other binder is wrapped in a new Proxy.
         */
        public static BillingService asInterface(IBinder obj) {
            if ((obj == null)) return null;

            // The same descriptor string is written as the interface token at the start of every
            // Proxy call.
            IInterface iin = obj.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
            // The instanceof check covers a local interface of another type registered under this
            // descriptor; such a binder is wrapped in a Proxy instead of being cast.
            return ((iin != null) && (iin instanceof BillingService)) ?
                    ((BillingService) iin) : new Proxy(obj);
        }

        /**
         * Returns the fallback shared by every Proxy, which stays null until something assigns
         * Proxy.defaultImpl.
         */
        public static BillingService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        private static class Proxy implements BillingService {
            /**
             * Static, so one fallback serves all Proxy instances; it is consulted only when
             * transact returns false.
             */
            public static BillingService defaultImpl;
            /**
             * Binder that every transaction goes to; asBinder also returns it.
             */
            private IBinder remote;

            Proxy(IBinder obj) {
                remote = obj;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first, then the arguments in parameter order, and the
                    // receiver reads them in that same order, so reordering the writes breaks the
                    // call.
                    _data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(type);
                    // FIRST_CALL_TRANSACTION is code 1. A false result from transact means the
                    // code was not handled, and only then, with a fallback set, is the call
                    // delegated; with no fallback the reply is read anyway.
                    if (!remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().isBillingSupported(apiVersion, packageName, type);
                    }
                    // Rethrows an exception that the remote side wrote into the reply, before any
                    // result is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(type);
                    // A nullable Bundle is sent with a presence flag: 1 followed by its contents,
                    // or 0 alone for null.
                    if (skusBundle != null) {
                        _data.writeInt(1);
                        skusBundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 2 here. Each method has its own fixed code (isBillingSupported 1,
                    // getBuyIntent 3, getPurchases 4, consumePurchase 5, getBuyIntentToReplaceSkus
                    // 7), and these must match the receiver.
                    if (!remote.transact(2, _data, _reply, 0) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getSkuDetails(apiVersion, packageName, type, skusBundle);
                    }
                    _reply.readException();
                    // The reply mirrors the request encoding: a nonzero flag means a Bundle
                    // follows, and zero yields null.
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(type);
                    // writeString also encodes null, so a null continuation token needs no
                    // separate flag.
                    _data.writeString(continuationToken);
                    if (!remote.transact(4, _data, _reply, 0) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getPurchases(apiVersion, packageName, type, continuationToken);
                    }
                    _reply.readException();
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String productType, String developerPayload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(productId);
                    _data.writeString(productType);
                    _data.writeString(developerPayload);
                    if (!remote.transact(3, _data, _reply, 0) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getBuyIntent(apiVersion, packageName, productId, productType, developerPayload);
                    }
                    _reply.readException();
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not this Proxy.
                return remote;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(purchaseToken);
                    if (!remote.transact(5, _data, _reply, 0) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().consumePurchase(apiVersion, packageName, purchaseToken);
                    }
                    _reply.readException();
                    // The result is a plain int, read right after the exception marker.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String developerPayload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    // The old SKUs are written as one length-prefixed string list ahead of the new
                    // sku.
                    _data.writeStringList(oldSkus);
                    _data.writeString(sku);
                    _data.writeString(type);
                    _data.writeString(developerPayload);
                    if (!remote.transact(7, _data, _reply, 0) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getBuyIntentToReplaceSkus(apiVersion, packageName, oldSkus, sku, type, developerPayload);
                    }
                    _reply.readException();
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
    Bundle getBuyIntent(int apiVersion, String packageName, String productId, String productType,
                        String developerPayload) throws RemoteException;
    Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String productType,
                                     String developerPayload) throws RemoteException;
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
