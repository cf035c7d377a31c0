/*
 * Defines a Binder IPC contract for registering DNS service callbacks for one type or a list of
 * types, removing callbacks, and querying discovered services as ParcelService lists. A caller
 * turns an IBinder into an IListenService with Stub.asInterface. In the same process it gets the
 * implementation directly; otherwise it gets a Proxy that writes each call into a Parcel, sends it
 * under a numbered transaction code, and reads back the exception status and any result list. On
 * the receiving side Stub.onTransact reads the same values in the same order and calls the
 * abstract methods that a concrete service supplies. Proxy and onTransact must agree on every code
 * and on the order of values in each Parcel.
 */
package com.evlerio.mdnssd.listener.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.aidl.ParcelService;

import java.util.ArrayList;
import java.util.List;

public interface IListenService extends IInterface{

    public static abstract class Stub extends Binder implements IListenService{
        /**
         * Every call writes this string as its interface token and enforceInterface checks it, so
         * both sides must use the identical string.
         */
        private static final String DESCRIPTOR = "com.evlerio.mdnssd.listener.aidl.IListenService";
        /**
         * These codes are the wire identity of each method: Proxy sends them and onTransact
         * switches on them, so changing or reusing a value breaks peers built with the other
         * numbering.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_registerCallbackWithTypeList = 2;
        static final int TRANSACTION_registerRCCallbackWithTypeList = 3;
        static final int TRANSACTION_removeCallback = 4;
        static final int TRANSACTION_removeRCCallback = 5;
        static final int TRANSACTION_queryService = 6;
        static final int TRANSACTION_queryRCService = 7;
        static final int TRANSACTION_queryBTService = 8;


        private static class Proxy implements IListenService{
            private IBinder mRemote;

            Proxy(IBinder remote){
                mRemote = remote;
            }

            public IBinder asBinder(){
                return mRemote;
            }

            public String getInterfaceDescriptor(){
                return DESCRIPTOR;
            }

            public void registerCallback(String type, IServiceDNSCallback cb) throws RemoteException{
                // Parcels come from a shared pool, and the finally block returns both to it even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{

                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeString(type);
                    // A null callback is sent as a null binder rather than skipped, so the stub
                    // still reads exactly one binder after the type string.
                    _data.writeStrongBinder(((cb != null)?cb.asBinder():null));

                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);

                    // Rethrows on this side any exception the service reported in the reply, which
                    // is how remote failures reach the caller.
                    _reply.readException();

                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallbackWithTypeList(List<String> typeList, IServiceDNSCallback cb)
                    throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // The list is written with writeStringList and read back with
                    // createStringArrayList; these two must stay paired or the callback binder is
                    // read from the wrong position.
                    _data.writeStringList(typeList);
                    _data.writeStrongBinder(((cb != null)?cb.asBinder():null));

                    mRemote.transact(Stub.TRANSACTION_registerCallbackWithTypeList, _data, _reply, 0);

                    _reply.readException();

                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerRCCallbackWithTypeList(List<String> typeList, IServiceDNSCallback cb)
                    throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeStringList(typeList);
                    _data.writeStrongBinder(((cb != null)?cb.asBinder():null));

                    // The payload layout matches registerCallbackWithTypeList, so the service
                    // tells the two calls apart only by the transaction code.
                    mRemote.transact(Stub.TRANSACTION_registerRCCallbackWithTypeList, _data, _reply, 0);

                    _reply.readException();

                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void removeCallback() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Only the interface token is sent; no argument names which callback to drop.
                    mRemote.transact(Stub.TRANSACTION_removeCallback, _data, _reply, 0);

                    _reply.readException();

                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeRCCallback() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(Stub.TRANSACTION_removeRCCallback, _data, _reply, 0);

                    _reply.readException();

                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void queryService(List<ParcelService> services) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(TRANSACTION_queryService, _data, _reply, 0);

                    // The status is read before the list because onTransact writes
                    // writeNoException first and the services list after it.
                    _reply.readException();

                    // The results are read into the list the caller passed in, since the method
                    // has no return value.
                    _reply.readTypedList(services, ParcelService.CREATOR);

                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void queryRCService(List<ParcelService> services) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(TRANSACTION_queryRCService, _data, _reply, 0);

                    _reply.readException();

                    _reply.readTypedList(services, ParcelService.CREATOR);

                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void queryBTService() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Unlike the other two query calls, nothing but the exception status is read
                    // back from this reply.
                    mRemote.transact(TRANSACTION_queryBTService, _data, _reply, 0);

                    _reply.readException();

                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Returns null for a null binder. If the binder belongs to this process,
         * queryLocalInterface yields the local implementation and calls skip marshalling;
         * otherwise calls go through a new Proxy.
         */
        public static IListenService asInterface(IBinder obj){

            if(obj == null) return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(iin != null && iin instanceof IListenService){
                return (IListenService)iin;
            }

            return new Proxy(obj);
        }

        public Stub(){
            // Registers this object under DESCRIPTOR so that asInterface in the same process finds
            // it through queryLocalInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder(){
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{

            String descriptor = DESCRIPTOR;

            switch(code){
            // Answers the framework's descriptor query without enforceInterface, because this
            // request carries no interface token.
            case INTERFACE_TRANSACTION:{
                reply.writeString(descriptor);
                return true;
            }

            case TRANSACTION_registerCallback:{
                // Throws SecurityException if the caller's token is not DESCRIPTOR, so a
                // mismatched client fails before any argument is read.
                data.enforceInterface(descriptor);

                String type = data.readString();
                // Arguments are read in the order Proxy wrote them: the type string first, then
                // the callback binder.
                IServiceDNSCallback cb = IServiceDNSCallback.Stub.asInterface(data.readStrongBinder());

                registerCallback(type, cb);

                reply.writeNoException();

                return true;
            }
            case TRANSACTION_registerCallbackWithTypeList:{
                data.enforceInterface(descriptor);

                List<String> typeList = data.createStringArrayList();
                IServiceDNSCallback cb = IServiceDNSCallback.Stub.asInterface(data.readStrongBinder());

                registerCallbackWithTypeList(typeList, cb);

                reply.writeNoException();

                return true;
            }
            case TRANSACTION_registerRCCallbackWithTypeList:{
                data.enforceInterface(descriptor);

                List<String> typeList = data.createStringArrayList();
                IServiceDNSCallback cb = IServiceDNSCallback.Stub.asInterface(data.readStrongBinder());

                registerRCCallbackWithTypeList(typeList, cb);

                reply.writeNoException();

                return true;
            }
            case TRANSACTION_removeCallback:{
                data.enforceInterface(descriptor);

                removeCallback();

                reply.writeNoException();

                return true;
            }
            case TRANSACTION_removeRCCallback:{
                data.enforceInterface(descriptor);

                removeRCCallback();

                reply.writeNoException();

                return true;
            }
            case TRANSACTION_queryService:{
                data.enforceInterface(descriptor);

                // The service fills a fresh empty list, which goes into the reply after the
                // no-exception marker so that Proxy can read the status and then the list.
                List<ParcelService> services = new ArrayList<ParcelService>();

                queryService(services);

                reply.writeNoException();

                reply.writeTypedList(services);

                return true;
            }
            case TRANSACTION_queryRCService:{
                data.enforceInterface(descriptor);

                List<ParcelService> services = new ArrayList<ParcelService>();

                queryRCService(services);

                reply.writeNoException();

                reply.writeTypedList(services);

                return true;
            }
            case TRANSACTION_queryBTService:{
                data.enforceInterface(descriptor);

                queryBTService();

                reply.writeNoException();

                return true;
            }
            }

            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    void registerCallback(String type, IServiceDNSCallback cb) throws RemoteException;

    public void registerCallbackWithTypeList(List<String> typeList, IServiceDNSCallback cb)
            throws RemoteException;

    public void registerRCCallbackWithTypeList(List<String> typeList, IServiceDNSCallback cb)
            throws RemoteException;

    public void removeCallback() throws RemoteException;

    public void removeRCCallback() throws RemoteException;

    public void queryService(List<ParcelService> services) throws RemoteException;

    public void queryRCService(List<ParcelService> services) throws RemoteException;

    public void queryBTService() throws RemoteException;
}
