/*
 * Sends a byte payload to the service and streams the response back to a DataListener. callService
 * passes the payload, a fresh ByteResponse stub and the inherited result callback to
 * sendWithResponse. The stub forwards each of the six callback kinds (data block, range, flag,
 * index, pair and triple) unchanged to the listener, with the sender's endpoint bytes. The final
 * outcome goes to the callback. getKey names the task after the payload's hex form, so identical
 * payloads share a key.
 */
package app.remote;

import android.content.Context;
import android.os.RemoteException;

import evreza.callback.ByteResponse;
import evreza.iccoa.DataListener;
import evreza.iccoa.EvreZaService;
import evreza.iccoa.ResultCallback;

public class VehicleStatusCall<R> extends ServiceMethodTask<R> {

    private final byte[] payload;
    private final DataListener listener;

    public VehicleStatusCall(Context context, byte[] bytes, DataListener listener, ResultCallback<R> callback) {
        super(context, callback);
        payload = bytes;
        this.listener = listener;
    }

    private ByteResponse createByteResponse() {
        // The stub forwards calls straight through, so every listener method runs on whichever
        // thread the service calls back on.
        return new ByteResponse.Stub() {
            @Override
            public void onDataBlock(byte[] sourceEndpoint,
                                    int identifier,
                                    int offset,
                                    int total,
                                    byte[] dataBlock) throws RemoteException {
                listener.onDataBlock(sourceEndpoint, identifier, offset, total, dataBlock);
            }

            @Override
            public void onRange(byte[] sourceEndpoint, int type, int val) throws RemoteException {
                listener.onRange(sourceEndpoint, type, val);
            }

            @Override
            public void onFlag(byte[] sourceEndpoint, boolean flag) throws RemoteException {
                listener.onFlag(sourceEndpoint, flag);
            }

            @Override
            public void onIndex(byte[] sourceEndpoint, int val) throws RemoteException {
                listener.onIndex(sourceEndpoint, val);
            }

            @Override
            public void onPair(byte[] sourceEndpoint, byte[] dataBlock) throws RemoteException {
                listener.onPair(sourceEndpoint, dataBlock);
            }

            @Override
            public void onTriple(byte[] sourceEndpoint, int firstVal, int secondVal, int thirdVal)
                    throws RemoteException {
                listener.onTriple(sourceEndpoint, firstVal, secondVal, thirdVal);
            }
        };
    }

    @Override
    public void callService(EvreZaService service) throws RemoteException {
        // A new response stub is created on each call, so a repeated call does not reuse the stub
        // of an earlier one.
        service.sendWithResponse(payload, createByteResponse(), callback);
    }

    @Override
    public String getKey() {
        // The key is "vehicle_status_" followed by the payload bytes in hex, so two tasks get the
        // same key only when their payloads hold the same bytes.
        return String.format("vehicle_status_%s", ByteUtils.toHexString(payload));
    }
}
