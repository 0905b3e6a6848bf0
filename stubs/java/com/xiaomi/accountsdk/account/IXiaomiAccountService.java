// Stand-in for the maker's account SDK (com.xiaomi.accountsdk): the account service's binder interface.
package com.xiaomi.accountsdk.account;

import android.os.IInterface;

public interface IXiaomiAccountService extends IInterface {
}
