/*
 * Single-method callback that is handed a non-null FissionAmount through onFetch.
 */
package com.lorvetor.jsbridge.sharepopup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.lorvetor.jsbridge.model.FissionAmount;

@Keep
public interface IFissionAmountCallback {
    void onFetch(@NonNull FissionAmount amount);
}
