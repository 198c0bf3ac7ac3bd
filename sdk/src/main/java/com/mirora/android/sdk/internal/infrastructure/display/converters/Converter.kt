/*
 * Contract for turning an Android view of type V into its view-parameter model T.
 */
package com.mirora.android.sdk.internal.infrastructure.display.converters

import com.mirora.android.sdk.internal.infrastructure.display.model.Model

internal interface Converter {
    interface View<T : Model.ViewParams, V : android.view.View> {
        fun getModel(view: V): T
    }
}
