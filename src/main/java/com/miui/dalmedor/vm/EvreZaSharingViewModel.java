/*
 * Starts a car key sharing session for a card and publishes the outcome as a ServiceResult
 * LiveData. requestSharing first checks through CardInfoManager that the card is known and has
 * status 1, then fills a KeyConfigurationData builder. When the caller gives no validity window,
 * the window is read from an X.509 certificate on the card's secure element on an IO thread, and
 * the session is then started on the main thread. startSharingSession passes the key id, the built
 * configuration and a JSON sharing config to EvreZaClient, whose callback posts either code 0 with
 * the session or an error result. A second LiveData carries an Intent holding a boolean extra from
 * postExtraData.
 */
package com.miui.dalmedor.vm;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.EvreZaException;
import com.miui.dalmedor.evreza.ccc.api.EvreZaSharingSession;
import com.miui.dalmedor.evreza.ccc.api.KeyConfigurationData;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.viewmodel.ControlledLiveData;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.IScTerminal;
import com.dalmedor.smartcard.terminal.response.ScResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

import org.json.JSONException;
import org.json.JSONObject;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EvreZaSharingViewModel extends AndroidViewModel {

    private final MutableLiveData<ServiceResult> resultData = new ControlledLiveData<ServiceResult>();
    private final MutableLiveData<Intent> intentData = new MutableLiveData<Intent>();
    /**
     * Holds the certificate-read subscription so that onCleared can unsubscribe it and its
     * main-thread callbacks stop after the view model is gone.
     */
    private final CompositeSubscription disposables = new CompositeSubscription();

    public EvreZaSharingViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        disposables.clear();
    }

    public LiveData<ServiceResult> getSharingResult() {
        return resultData;
    }

    public LiveData<Intent> getIntentData() {
        return intentData;
    }

    public void requestSharing(CarKeyCardInfo cardInfo,
                               String sharingLabel,
                               long notBeforeTime,
                               long notAfterTime,
                               int accessProfileType,
                               int deviceType) {
        // isCardReady already posts a default ServiceResult when it fails, so returning is enough
        // to report the failure. Because it uses setValue, requestSharing must be called on the
        // main thread.
        if (!isCardReady(cardInfo)) {
            return;
        }

        KeyConfigurationData.Builder builder = new KeyConfigurationData.Builder()
                .setLabel(sharingLabel)
                .setAccessProfileType(accessProfileType);
        // Both times must be non-negative to be used. A negative value in either one, e.g.
        // notBeforeTime = -1, sends the request down the certificate path even if the other time
        // is valid.
        if (notBeforeTime >= 0 && notAfterTime >= 0) {
            final LocalDateTime notBefore = convertMillisToUtc(notBeforeTime);
            final LocalDateTime notAfter = convertMillisToUtc(notAfterTime);
            builder.setNotBefore(notBefore);
            builder.setNotAfter(notAfter);
            startSharingSession(cardInfo, builder, deviceType);
        } else {
            // no validity given: take it from the key certificate on the secure element
            disposables.add(Observable.fromCallable(() -> loadCertificateValidity(cardInfo))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Long>>() {
                        @Override
                        public void onCompleted() {
                            // do nothing
                        }

                        @Override
                        public void onNext(List<Long> validity) {
                            // Index 0 is notBefore and index 1 is notAfter, in the order
                            // readCertificateValidity adds them.
                            builder.setNotBefore(convertMillisToUtc(validity.get(0)));
                            builder.setNotAfter(convertMillisToUtc(validity.get(1)));
                            startSharingSession(cardInfo, builder, deviceType);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any failure while reading the certificate, including the bare
                            // IOException thrown for a bad status word, is reported as a default
                            // ServiceResult, and no session is started.
                            resultData.setValue(new ServiceResult());
                        }
                    }));
        }
    }

    /**
     * Builds the JSON string sent with provisionKey. If JSONObject throws, the string is empty.
     */
    private String buildSharingConfigJson(CarKeyCardInfo.SharingConfig config, int deviceType) {
        String sharingConfig = "";

        try {
            JSONObject jsonObject = new JSONObject();
            // A null config and a config that needs no activation both produce
            // isActivationRequired false with no activationOptions key.
            if (config == null || !config.isActivationRequired()) {
                jsonObject.put("isActivationRequired", false);
            } else {
                jsonObject.put("isActivationRequired", config.isActivationRequired());
                // Only the options list and the password length are copied into a fresh
                // ActivationOptions before it is serialized.
                CarKeyCardInfo.ActivationOptions options = new CarKeyCardInfo.ActivationOptions();
                options.setActivationOptionsList(config.getActivationOptions().getActivationOptionsList());
                options.setSharingPasswordLength(config.getActivationOptions().getSharingPasswordLength());
                jsonObject.put("activationOptions", options.serialize());
            }
            jsonObject.put("target", deviceType);
            // Only deviceType 1 maps to PHONE. Every other value, e.g. 0 or 2, is labelled WATCH,
            // while target keeps the raw number.
            jsonObject.put("targetDeviceType", deviceType == 1 ? "PHONE" : "WATCH");
            sharingConfig = jsonObject.toString();
        } catch (JSONException e) {
            Logger.error("an exception occurs when building sharing config", e);
        }

        return sharingConfig;
    }

    private void startSharingSession(CarKeyCardInfo cardInfo,
                                     KeyConfigurationData.Builder builder,
                                     int deviceType) {
        final String sharingConfig = buildSharingConfigJson(cardInfo.getSharingConfig(), deviceType);
        EvreZaClient.getInstance(getApplication()).provisionKey(cardInfo.getKeyId(), builder.build(),
                sharingConfig, new ResultCallback<EvreZaSharingSession>() {
                    @Override
                    public void onResult(EvreZaSharingSession sharingSession) {
                        ServiceResult result = new ServiceResult();
                        result.code = 0;
                        result.setData(sharingSession);
                        resultData.setValue(result);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ServiceResult result = new ServiceResult();
                        // Only a EvreZaException supplies an error code. Any other throwable
                        // leaves the result's default code, while success is always code 0 with
                        // the session as data.
                        if (throwable instanceof EvreZaException) {
                            EvreZaException exception = (EvreZaException) throwable;
                            result.code = exception.getErrorCode();
                        }
                        resultData.setValue(result);
                    }
                });
    }

    private LocalDateTime convertMillisToUtc(long millis) {
        final ZoneId utcZone = ZoneId.of("UTC");
        // The epoch millis name an instant. The system zone is attached and then shifted to UTC,
        // so the result is the UTC wall-clock time whatever the device zone is. For example, 0 ms
        // gives 1970-01-01T00:00 on any device.
        final LocalDateTime time = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
                .withZoneSameInstant(utcZone).toLocalDateTime();
        Logger.info("requestEvreZaSharing time " + time);
        return time;
    }

    /**
     * Typed List<Long> so it fits the List<Long> subscriber in requestSharing.
     */
    private List<Long> loadCertificateValidity(CarKeyCardInfo cardInfo) throws Exception {
        return readCertificateValidity(cardInfo);
    }

    /**
     * Opens the card's terminal, selects the applet, asks for the certificate length for this key
     * id, reads the certificate in segments and parses it as X.509. It returns notBefore and
     * notAfter in epoch millis, and the terminal is closed in finally on every path.
     */
    private List<Long> readCertificateValidity(CarKeyCardInfo cardInfo) throws IOException {
        List<Long> issuedTimeList;

        IScTerminal channel = cardInfo.getTerminal();
        try {
            channel.open();

            // select applet
            byte[] selectApdu = Coder.hexStringToBytes("00A404000DA000000809434343444B417631");
            if (!ByteArray.equals(channel.transmit(selectApdu).getStatus(), ScResponse.STATUS_OK)) {
                throw new IOException();
            }

            // get ca length
            byte[] getCertLenApdu = Coder.hexStringToBytes("8076020014" + cardInfo.getKeyId() + "00");
            ScResponse response = channel.transmit(getCertLenApdu);
            if (!ByteArray.equals(response.getStatus(), ScResponse.STATUS_OK)) {
                throw new IOException();
            }
            // The int from the response data is used directly as the certificate buffer size in
            // readCertificateBytes.
            int certLen = Coder.bytesToInt(response.getData().toBytes());

            // get ca
            byte[] certBytes = readCertificateBytes(certLen, channel);

            // get validity
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
            Date notBeforeDate = cert.getNotBefore();
            Date notAfterDate = cert.getNotAfter();
            issuedTimeList = new ArrayList<>();
            issuedTimeList.add(notBeforeDate.getTime());
            issuedTimeList.add(notAfterDate.getTime());
        } catch (IOException | InterruptedException | CertificateException e) {
            Logger.error("occurs an exception for reading CA", e);
            throw new IOException();
        } finally {
            channel.close();
        }

        return issuedTimeList;
    }

    /**
     * Reads certLen bytes in segments of at most 239. For certLen 500 the loop sends offsets 0,
     * 239 and 478 with lengths 239, 239 and 22.
     */
    private byte[] readCertificateBytes(int certLen, IScTerminal channel) throws IOException, InterruptedException {
        byte[] certBytes = new byte[certLen];
        byte[] readCertCmdApduHead = new byte[8];
        int offset = 0;
        int segmentLen = 0;
        int remainLen = certLen;
        while (remainLen > 0) {
            segmentLen = Math.min(remainLen, 239);

            readCertCmdApduHead[0] = (byte) 0x80;
            readCertCmdApduHead[1] = (byte) 0xB0;
            // Only the low 16 bits of offset are sent, high byte first. For example, offset 478
            // becomes 0x01 and 0xDE.
            readCertCmdApduHead[2] = (byte) ((offset >> 8) & 0xff);
            readCertCmdApduHead[3] = (byte) (offset & 0xff);
            readCertCmdApduHead[4] = 3;
            readCertCmdApduHead[5] = (byte) 0x80;
            readCertCmdApduHead[6] = 1;
            readCertCmdApduHead[7] = (byte) segmentLen;
            final ScResponse response = channel.transmit(readCertCmdApduHead);
            if (!ByteArray.equals(response.getStatus(), ScResponse.STATUS_OK)) {
                throw new IOException();
            }

            // Copies as many bytes as the response returned, at the current offset. The offset
            // still advances by segmentLen whatever that count is.
            System.arraycopy(response.getData().toBytes(), 0, certBytes, offset, response.getData().length());
            remainLen -= segmentLen;
            offset += segmentLen;
        }

        return certBytes;
    }

    /**
     * Checks the stored CardInfo for this key id, not the passed object. A missing entry, or a
     * status other than 1, posts a default ServiceResult and returns false.
     */
    private boolean isCardReady(CarKeyCardInfo cardInfo) {
        final String keyId = cardInfo.getKeyId();
        final CardInfo info = CardInfoManager.getInstance(getApplication()).getCardInfo(keyId);
        if (info == null) {
            resultData.setValue(new ServiceResult());
            return false;
        }

        CarKeyCardInfo keyCardInfo = (CarKeyCardInfo) info;
        if (keyCardInfo.getStatus() != 1) {
            resultData.setValue(new ServiceResult());
            return false;
        }
        return true;
    }

    /**
     * Wraps the flag in an Intent under extra_data and publishes it with setValue, so this must be
     * called on the main thread.
     */
    public void postExtraData(boolean extraData) {
        Intent intent = new Intent();
        intent.putExtra("extra_data", extraData);
        intentData.setValue(intent);
    }
}
