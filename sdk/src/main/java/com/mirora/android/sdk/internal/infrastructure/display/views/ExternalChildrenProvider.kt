package com.mirora.android.sdk.internal.infrastructure.display.views

import androidx.annotation.RestrictTo

/**
 * Marker interface for view metadata types whose [ViewGroupMetadata.children] are populated by
 * an external resolver and must **not** be auto-filled from the classic View tree.
 *
 * When a view class implements this interface, `ViewGroupMetadata` skips its own child-walking
 * logic, leaving `children` as a default empty list until the resolver assigns real values.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface ExternalChildrenProvider
