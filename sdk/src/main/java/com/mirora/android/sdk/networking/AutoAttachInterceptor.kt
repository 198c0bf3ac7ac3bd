/*
 * The interceptor that CxNetAutoAttach adds; its events are marked as auto-attached.
 */
package com.mirora.android.sdk.networking

class AutoAttachInterceptor : MiroraOkHttpInterceptor(autoAttached = true)
