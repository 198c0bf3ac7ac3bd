/*
 * Singleton holding one IMiroraRum instance; set replaces any earlier value, and get returns null
 * until set is called or after clear.
 */
package com.mirora.android.sdk.internal.providers

import com.mirora.android.sdk.protocols.IMiroraRum

internal object RumInstanceProvider : IProvider<IMiroraRum> {
    private var instance: IMiroraRum? = null

    override fun set(instance: IMiroraRum) {
        this.instance = instance
    }

    override fun get(): IMiroraRum? = this.instance

    override fun clear() {
        this.instance = null
    }
}
