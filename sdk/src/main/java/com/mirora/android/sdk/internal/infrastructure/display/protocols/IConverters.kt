/*
 * Declares the contract that turns an Android View into a Model.ViewParams.
 */
package com.mirora.android.sdk.internal.infrastructure.display.protocols

import android.view.View
import com.mirora.android.sdk.internal.infrastructure.display.model.Model

internal interface IConverters {
    fun getModelViewParams(view: View): Model.ViewParams
}
