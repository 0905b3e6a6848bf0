package evreza.response;

import response.BaseResponse;

/**
 * Replies of the key-sharing relay (mailboxes, notification tokens, mailbox configuration) carry
 * an HTTP-style code in errCode: 200 or 201 is success.
 */
public class RelayResponse extends BaseResponse {

    @Override
    public boolean isSuccess() {
        return mErrorCode == 200 || mErrorCode == 201;
    }
}
