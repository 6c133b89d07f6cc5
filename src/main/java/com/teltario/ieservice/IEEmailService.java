package com.teltario.ieservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEEmailService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IEEmailService {
        /**
         * Client side of the binder. Arguments are written in the same order and shape that
         * onTransact reads them back.
         */
        private static class Proxy implements IEEmailService {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            @Override public IBinder asBinder() {
                return mRemote;
            }
            @Override public String getHighlightedHtml(String html, HtmlTags tagsBean) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(html);
                    // A presence flag (1 or 0) precedes the bean, and onTransact checks it before
                    // reading. A null bean therefore reaches the service as null instead of an
                    // unreadable parcel.
                    if ((tagsBean!=null)) {
                        _data.writeInt(1);
                        tagsBean.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getHighlightedHtml, _data, _reply, 0);
                    // This rethrows any exception the service reported, and must come before
                    // reading the result.
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    // Both pooled parcels are returned even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public boolean isHasAttachment(String html) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(html);
                    mRemote.transact(Stub.TRANSACTION_isHasAttachment, _data, _reply, 0);
                    _reply.readException();
                    // The boolean travels as an int, where any nonzero value is true. This matches
                    // the 1/0 written in onTransact.
                    _result = (0!=_reply.readInt());
                }
                finally {                	
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /**
         * Both sides must use this exact string. enforceInterface rejects a call whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.teltario.ieservice.IEEmailService";
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.teltario.ieservice.IEEmailService interface,
         * generating a proxy if needed.
         */
        public static IEEmailService asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // In the same process this returns the local object, so calls skip parceling entirely.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IEEmailService))) {
                return (IEEmailService)iin;
            }
            return new Stub.Proxy(obj);
        }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers descriptor queries for this binder.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getHighlightedHtml:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    HtmlTags _arg1;
                    if ((0!=data.readInt())) {
                        _arg1 = HtmlTags.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg1 = null;
                    }
                    String _result = this.getHighlightedHtml(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isHasAttachment:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.isHasAttachment(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
            }
            // Unknown codes fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * Codes are positional. Changing an offset breaks any peer compiled against the old
         * numbering.
         */
        static final int TRANSACTION_getHighlightedHtml = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_isHasAttachment = IBinder.FIRST_CALL_TRANSACTION + 1;
    }
    public String getHighlightedHtml(String html, HtmlTags tagsBean) throws RemoteException;
    public boolean isHasAttachment(String html) throws RemoteException;
}
