/*
 * Stand-in for the Weibo client app's SSO service interface. The real one comes with the Weibo
 * client; this one is written from WeiboSsoHandler, its only caller, in the shape of an AIDL
 * interface: the client's service returns a Stub, and the caller reads the package and activity
 * that run the SSO login.
 */
package com.sina.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteSSO extends IInterface {

    String getPackageName() throws RemoteException;

    String getActivityName() throws RemoteException;

    abstract class Stub extends Binder implements RemoteSSO {
        private static final String DESCRIPTOR = "com.sina.sso.RemoteSSO";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteSSO asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (RemoteSSO) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
