// Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid: the
// status it posts carries, under the key the screens read, a code that clears premium. Nothing in
// the app posts a paid answer; only a test's own call on the status may.
package com.selneno.iab;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class BillingManager {

    /** The screens' billing observers clear premium on 4 and 5, and set it on 6 and 7. */
    private static final int NOT_PURCHASED = 4;

    private final MutableLiveData<Bundle> purchaseStatus = new MutableLiveData<>();

    private BillingManager() {
        Bundle unpaid = new Bundle();
        unpaid.putInt("", NOT_PURCHASED);
        purchaseStatus.postValue(unpaid);
    }

    public static BillingManager getInstance(Context context, String[] skus) {
        return new BillingManager();
    }

    public LiveData<Bundle> getPurchaseStatus() {
        return purchaseStatus;
    }
}
